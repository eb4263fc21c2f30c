/*
 * Holds a map object's hotel booking figures and turns them into display text. The values are
 * stored as given, with no range checks; the label methods pick string resources and fill them in
 * from these fields.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.R;

/**
 * The hotel booking add-on of a map object: its booking page, star rating, guests' review score
 * (0 to 10) and price range per night.
 */
public class AddonEntry {

    /**
     * booking_reviews_count has no getter and is read only by getReviewSubLabel.
     */
    private final String booking_url;
    private final float booking_reviews_score;
    private final int booking_reviews_count;
    private final int booking_rating;
    private final float booking_price_min;
    private final float booking_price_max;

    /**
     * Copies the six booking fields of the indexed map object.
     */
    public AddonEntry(MapObjectIndexable mapObject) {
        this(mapObject.bookingURL, mapObject.bookingReviewsScore, mapObject.bookingReviewsCount, mapObject.bookingRating,
                mapObject.bookingPriceMin, mapObject.bookingPriceMax);
    }

    public AddonEntry(String booking_url, float booking_reviews_score, int booking_reviews_count, int booking_rating,
                      float booking_price_min, float booking_price_max) {
        this.booking_url = booking_url;
        this.booking_reviews_score = booking_reviews_score;
        this.booking_reviews_count = booking_reviews_count;
        this.booking_rating = booking_rating;
        this.booking_price_min = booking_price_min;
        this.booking_price_max = booking_price_max;
    }

    public String getBooking_url() {
        return booking_url;
    }

    public float getBooking_reviews_score() {
        return booking_reviews_score;
    }

    public int getBooking_rating() {
        return booking_rating;
    }

    public float getBooking_price_min() {
        return booking_price_min;
    }

    public float getBooking_price_max() {
        return booking_price_max;
    }

    /**
     * The word for the review score: superb from 9, very good from 8, good from 7, else pleasant.
     */
    public CharSequence getReviewLabel(Context context) {
        int label;
        // The bounds are inclusive and tested from the top, so 9.0 is superb, 8.6 very good and
        // 6.9 pleasant; every score below 7, even 0, gets pleasant.
        if (booking_reviews_score >= 9) {
            label = R.string.booking_review_superb;
        } else if (booking_reviews_score >= 8) {
            label = R.string.booking_review_very_good;
        } else if (booking_reviews_score >= 7) {
            label = R.string.booking_review_good;
        } else {
            label = R.string.booking_review_pleasant;
        }
        return context.getString(label);
    }

    public CharSequence getReviewSubLabel(Context context) {
        // The review count picks the plural form and, with the score, fills its format arguments:
        // score first, count second.
        return context.getResources().getQuantityString(R.plurals.booking_reviews, booking_reviews_count,
                booking_reviews_score, booking_reviews_count);
    }

    public CharSequence getPriceLabel(Context context) {
        // Minimum and maximum nightly price fill the string's two format arguments, in that order,
        // as floats.
        return context.getString(R.string.booking_price_range, booking_price_min, booking_price_max);
    }
}
