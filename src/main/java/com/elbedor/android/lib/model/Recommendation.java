/*
 * Holds an immutable recommendation text with its author's name, picture reference and hub id. It
 * implements Parcelable so it can pass between Android components. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.elbedor.android.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A traveller's recommendation of a place, with its author.
 */
public class Recommendation implements Parcelable {

    private final String message;
    private final String author_name;
    private final String author_picture;
    private final long author_hub_id;

    public Recommendation(String message, String author_name, String author_picture, long author_hub_id) {
        this.message = message;
        this.author_name = author_name;
        this.author_picture = author_picture;
        this.author_hub_id = author_hub_id;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: message, name, picture,
     * then the long id. Reordering either side would shift every value.
     */
    protected Recommendation(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readLong());
    }

    /**
     * The Parcelable contract requires this Creator; the Android framework uses it to rebuild
     * single instances and arrays from a Parcel.
     */
    public static final Creator<Recommendation> CREATOR = new Creator<Recommendation>() {
        @Override
        public Recommendation createFromParcel(Parcel in) {
            return new Recommendation(in);
        }

        @Override
        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public String getAuthor_picture() {
        return author_picture;
    }

    public long getAuthor_hub_id() {
        return author_hub_id;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(author_name);
        dest.writeString(author_picture);
        dest.writeLong(author_hub_id);
    }
}
