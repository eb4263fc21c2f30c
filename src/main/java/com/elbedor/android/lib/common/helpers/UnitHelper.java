/*
 * Reads the unit choice from PreferenceHelper on every call and formats with the device locale, so
 * a change in the settings shows on the next call.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import java.util.Locale;

/**
 * Distances in the unit the user chose in the settings.
 */
public class UnitHelper {

    private static final double METERS_PER_MILE = 1609.344;
    private static final double FEET_PER_METER = 3.28084;

    /**
     * "" for an unknown (negative) distance. Metric: "850 m" below one kilometre, then "1.2 km";
     * imperial: "500 ft" below a tenth of a mile, then "1.4 mi".
     */
    public static String getFormattedDistance(Context context, double meters) {
        if (meters < 0) {
            return "";
        }
        if (PreferenceHelper.getInstance(context).isMetricUnit()) {
            if (meters < 1000) {
                return String.format(Locale.getDefault(), "%d m", Math.round(meters));
            }
            // 1,234 m gives "1.2 km". 999.6 m gives "1000 m", because the switch to kilometres
            // tests the value before rounding.
            return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
        }
        double miles = meters / METERS_PER_MILE;
        // A tenth of a mile is about 161 m, so 150 m shows as "492 ft" and 200 m as "0.1 mi".
        if (miles < 0.1) {
            return String.format(Locale.getDefault(), "%d ft", Math.round(meters * FEET_PER_METER));
        }
        return String.format(Locale.getDefault(), "%.1f mi", miles);
    }
}
