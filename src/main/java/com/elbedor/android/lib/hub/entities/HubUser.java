/*
 * Holds one hub user profile in three forms. Gson reads and writes the @Expose fields as JSON, the
 * Cursor constructor rebuilds the object from a database row, and getContentValues turns it back
 * into column values for an insert or an update. The local row id and the self flag have no
 * @Expose, so they exist only in the database, while hubId travels under the JSON key "id". Every
 * exposed field is a boxed type, so an absent JSON key or a NULL column stays null instead of
 * becoming zero or false. getContentUri only works once the row id has been set by the Cursor
 * constructor or by setId.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.db.HubDescriptor;

public class HubUser {

    /*
        "name": String,
        "about": String,
        "website": String,
        "location": String,
        "gender": Integer, (optional / unknown 0, male 1, female 2)
        "standardPicture": Integer, (optional)
        "deleted": Boolean,
        "picUrlPreview": String (optional, read-only),
        "picUrlLarge": String (optional, read-only),
        "authenticated": Integer (optional, read-only),
        "meta": String (optional, read-only)
     */

    public static final int GENDER_UNKNOWN = 0;
    /**
     * These are the gender values from the JSON list above; nothing in this class checks that
     * gender holds one of them.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /**
     * Local database row id, 0 until it is loaded or set; getContentUri treats any value of 0 or
     * below as an unsaved user.
     */
    private long id;
    /**
     * Stored as 1 or 0 in the SELF column and never written to or read from JSON.
     */
    private boolean self;

    /**
     * The JSON key "id" carries the hub's id for this user, kept apart from the local row id
     * above.
     */
    @Expose
    @SerializedName("id")
    Long hubId;

    @Expose
    String name;

    @Expose
    String about;

    @Expose
    String website;

    @Expose
    String location;

    @Expose
    Integer gender;

    @Expose
    Integer standardPicture;

    @Expose
    Boolean deleted;

    /**
     * The fields the JSON list marks read-only are still copied into ContentValues, so the
     * server's values are cached in the local row.
     */
    @Expose
    String picUrlPreview;

    @Expose
    String picUrlLarge;

    @Expose
    Integer authenticated;

    @Expose
    String meta;

    @Expose
    String email;

    @Expose
    String phone;

    @Expose
    Integer noOfDevices;

    // for simple deserializing
    public HubUser() {
    }

    /**
     * The cursor must be positioned on a row whose projection contains every column read here.
     * Each column except _ID is checked for NULL first, so a NULL column leaves its field null, or
     * false for self, rather than coercing it to 0.
     */
    public HubUser(Cursor c) {
        int columnIndex;

        // _ID is read without a NULL check because every row read here is expected to have a row
        // id.
        columnIndex = c.getColumnIndex(BaseColumns._ID);
        this.id = c.getLong(columnIndex);

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.HUB_ID);
        if (!c.isNull(columnIndex)) {
            hubId = c.getLong(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.NAME);
        if (!c.isNull(columnIndex)) {
            name = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.ABOUT);
        if (!c.isNull(columnIndex)) {
            about = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.WEBSITE);
        if (!c.isNull(columnIndex)) {
            website = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.LOCATION);
        if (!c.isNull(columnIndex)) {
            location = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.GENDER);
        if (!c.isNull(columnIndex)) {
            gender = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.STANDARD_PICTURE);
        if (!c.isNull(columnIndex)) {
            standardPicture = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.PIC_URL_PREVIEW);
        if (!c.isNull(columnIndex)) {
            picUrlPreview = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.PIC_URL_LARGE);
        if (!c.isNull(columnIndex)) {
            picUrlLarge = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.AUTHENTICATED);
        if (!c.isNull(columnIndex)) {
            authenticated = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.META);
        if (!c.isNull(columnIndex)) {
            meta = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.EMAIL);
        if (!c.isNull(columnIndex)) {
            email = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.PHONE);
        if (!c.isNull(columnIndex)) {
            phone = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.NO_OF_DEVICES);
        if (!c.isNull(columnIndex)) {
            noOfDevices = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.SELF);
        if (!c.isNull(columnIndex)) {
            // SQLite has no boolean type, so flags are stored as integers and any nonzero value
            // reads as true, e.g. 1 gives true and 0 gives false.
            self = c.getInt(columnIndex) != 0;
        }

        columnIndex = c.getColumnIndex(HubDescriptor.User.Cols.DELETED);
        if (!c.isNull(columnIndex)) {
            // The deleted field is restored here, but getContentValues never writes it back; the
            // DELETED column takes its value from the markDeleted argument instead.
            deleted = (c.getInt(columnIndex) != 0);
        }

    }

    // public getters and setters

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getHubId() {
        return hubId;
    }

    public void setHubId(Long hubId) {
        this.hubId = hubId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getStandardPicture() {
        return standardPicture;
    }

    public void setStandardPicture(Integer standardPicture) {
        this.standardPicture = standardPicture;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getPicUrlPreview() {
        return picUrlPreview;
    }

    public void setPicUrlPreview(String picUrlPreview) {
        this.picUrlPreview = picUrlPreview;
    }

    public String getPicUrlLarge() {
        return picUrlLarge;
    }

    public void setPicUrlLarge(String picUrlLarge) {
        this.picUrlLarge = picUrlLarge;
    }

    public Integer getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(Integer authenticated) {
        this.authenticated = authenticated;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getNoOfDevices() {
        return noOfDevices;
    }

    public void setNoOfDevices(Integer noOfDevices) {
        this.noOfDevices = noOfDevices;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    /**
     * Returns null for a user that has not been stored yet, so a caller must check the result
     * before using it for an update or delete through the URI.
     */
    public Uri getContentUri() {
        if( id > 0 ) {
            return HubDescriptor.User.getContentUriForId(id);
        } else {
            return null;
        }
    }

    /**
     * Builds the column values for an insert or update. For an insert with setSyncDate false,
     * CREATE_DATE and MODIFY_DATE are both now, DELETED is 0 and SYNC_DATE is 0. For an update,
     * only MODIFY_DATE and DELETED are added, so the row keeps its CREATE_DATE and SYNC_DATE
     * unless setSyncDate is true.
     */
    public ContentValues getContentValues( boolean forUpdate, boolean markDeleted, boolean setSyncDate ) {

        ContentValues cv = new ContentValues();
        // The clock is read once, so every date column written in this call gets the same
        // millisecond value.
        long now = System.currentTimeMillis();

        // Null boxed fields are put as null, which writes NULL into the column rather than leaving
        // it out, so an update clears any column whose field was never filled.
        cv.put(HubDescriptor.User.Cols.HUB_ID, hubId);
        cv.put(HubDescriptor.User.Cols.NAME, name);
        cv.put(HubDescriptor.User.Cols.ABOUT, about);
        cv.put(HubDescriptor.User.Cols.WEBSITE, website);
        cv.put(HubDescriptor.User.Cols.LOCATION, location);
        cv.put(HubDescriptor.User.Cols.GENDER, gender);
        cv.put(HubDescriptor.User.Cols.STANDARD_PICTURE, standardPicture);
        cv.put(HubDescriptor.User.Cols.PIC_URL_PREVIEW, picUrlPreview);
        cv.put(HubDescriptor.User.Cols.PIC_URL_LARGE, picUrlLarge);
        cv.put(HubDescriptor.User.Cols.AUTHENTICATED, authenticated);
        cv.put(HubDescriptor.User.Cols.META, meta);
        cv.put(HubDescriptor.User.Cols.EMAIL, email);
        cv.put(HubDescriptor.User.Cols.PHONE, phone);
        cv.put(HubDescriptor.User.Cols.NO_OF_DEVICES, noOfDevices);
        cv.put(HubDescriptor.User.Cols.SELF, self ? 1 : 0);

        if( forUpdate ) {
            cv.put(HubDescriptor.User.Cols.MODIFY_DATE, now);
            // Only markDeleted decides this value, so an update with markDeleted false writes 0
            // even for a row that was marked deleted before.
            cv.put(HubDescriptor.User.Cols.DELETED, (markDeleted ? 1 : 0));
        } else {
            cv.put(HubDescriptor.User.Cols.CREATE_DATE, now);
            cv.put(HubDescriptor.User.Cols.MODIFY_DATE, now);
            cv.put(HubDescriptor.User.Cols.DELETED, 0);
            // A SYNC_DATE of 0 marks a newly inserted row as never synced.
            cv.put(HubDescriptor.User.Cols.SYNC_DATE, 0);
        }

        if( setSyncDate ) {
            // This comes after the branch, so on an insert it replaces the 0 written above,
            // because a later put replaces the earlier value for the same key.
            cv.put(HubDescriptor.User.Cols.SYNC_DATE, now);
        }

        return cv;
    }

    @Override
    public String toString() {
        return "HubUser{" +
                "id=" + id +
                ", self=" + self +
                ", hubId=" + hubId +
                ", name='" + name + '\'' +
                ", about='" + about + '\'' +
                ", website='" + website + '\'' +
                ", location='" + location + '\'' +
                ", gender=" + gender +
                ", standardPicture=" + standardPicture +
                ", deleted=" + deleted +
                ", picUrlPreview='" + picUrlPreview + '\'' +
                ", picUrlLarge='" + picUrlLarge + '\'' +
                ", authenticated=" + authenticated +
                ", meta='" + meta + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", noOfDevices=" + noOfDevices +
                '}';
    }

    /**
     * Compares the local id, self and every exposed field except deleted, so two copies of the
     * same hub user stored under different row ids are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain HubUser.
        if (o == null || getClass() != o.getClass()) return false;

        HubUser hubUser = (HubUser) o;

        if (id != hubUser.id) return false;
        if (self != hubUser.self) return false;
        if (about != null ? !about.equals(hubUser.about) : hubUser.about != null) return false;
        if (authenticated != null ? !authenticated.equals(hubUser.authenticated) : hubUser.authenticated != null)
            return false;
        if (email != null ? !email.equals(hubUser.email) : hubUser.email != null) return false;
        if (gender != null ? !gender.equals(hubUser.gender) : hubUser.gender != null) return false;
        if (hubId != null ? !hubId.equals(hubUser.hubId) : hubUser.hubId != null) return false;
        if (location != null ? !location.equals(hubUser.location) : hubUser.location != null)
            return false;
        if (meta != null ? !meta.equals(hubUser.meta) : hubUser.meta != null) return false;
        if (name != null ? !name.equals(hubUser.name) : hubUser.name != null) return false;
        if (noOfDevices != null ? !noOfDevices.equals(hubUser.noOfDevices) : hubUser.noOfDevices != null)
            return false;
        if (phone != null ? !phone.equals(hubUser.phone) : hubUser.phone != null) return false;
        if (picUrlLarge != null ? !picUrlLarge.equals(hubUser.picUrlLarge) : hubUser.picUrlLarge != null)
            return false;
        if (picUrlPreview != null ? !picUrlPreview.equals(hubUser.picUrlPreview) : hubUser.picUrlPreview != null)
            return false;
        if (standardPicture != null ? !standardPicture.equals(hubUser.standardPicture) : hubUser.standardPicture != null)
            return false;
        if (website != null ? !website.equals(hubUser.website) : hubUser.website != null) return false;

        return true;
    }

    /**
     * Mixes exactly the fields that equals compares, so equal objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: id 5 gives 5, and id 2^32 gives 1.
        int result = (int) (id ^ (id >>> 32));
        // Each step multiplies the running result by 31 and adds the next field's hash, using 0
        // for a null field.
        result = 31 * result + (self ? 1 : 0);
        result = 31 * result + (hubId != null ? hubId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (about != null ? about.hashCode() : 0);
        result = 31 * result + (website != null ? website.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (standardPicture != null ? standardPicture.hashCode() : 0);
        result = 31 * result + (picUrlPreview != null ? picUrlPreview.hashCode() : 0);
        result = 31 * result + (picUrlLarge != null ? picUrlLarge.hashCode() : 0);
        result = 31 * result + (authenticated != null ? authenticated.hashCode() : 0);
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (noOfDevices != null ? noOfDevices.hashCode() : 0);
        return result;
    }
}
