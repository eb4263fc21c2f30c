/*
 * Maps numeric ids from data to Android resource ids for avatars and for POI category headers,
 * pins and colours, plus a by-name drawable lookup. Each mapping is a fixed switch with a fallback
 * for unknown ids: avatar_255 for avatars, -1 for headers and pins, and the default white colour
 * for colours. Callers of the header and pin lookups must test for -1 before using the value as a
 * resource id.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import com.elbedor.android.lib.R;

public class ResourcesHelper {
    /**
     * Known ids are 1–10 and 101–110. Everything else, including 0, negative ids and 255, maps to
     * avatar_255, so a new avatar drawable needs its own case or it silently shows the fallback.
     */
    public static int getAvatarResource(int avatarId) {
        int result;

        switch (avatarId) {
            case 1:
                result = R.drawable.avatar_1;
                break;
            case 2:
                result = R.drawable.avatar_2;
                break;
            case 3:
                result = R.drawable.avatar_3;
                break;
            case 4:
                result = R.drawable.avatar_4;
                break;
            case 5:
                result = R.drawable.avatar_5;
                break;
            case 6:
                result = R.drawable.avatar_6;
                break;
            case 7:
                result = R.drawable.avatar_7;
                break;
            case 8:
                result = R.drawable.avatar_8;
                break;
            case 9:
                result = R.drawable.avatar_9;
                break;
            case 10:
                result = R.drawable.avatar_10;
                break;
            case 101:
                result = R.drawable.avatar_101;
                break;
            case 102:
                result = R.drawable.avatar_102;
                break;
            case 103:
                result = R.drawable.avatar_103;
                break;
            case 104:
                result = R.drawable.avatar_104;
                break;
            case 105:
                result = R.drawable.avatar_105;
                break;
            case 106:
                result = R.drawable.avatar_106;
                break;
            case 107:
                result = R.drawable.avatar_107;
                break;
            case 108:
                result = R.drawable.avatar_108;
                break;
            case 109:
                result = R.drawable.avatar_109;
                break;
            case 110:
                result = R.drawable.avatar_110;
                break;
            case 255:
            default:
                result = R.drawable.avatar_255;
                break;
        }

        return result;
    }

    /**
     * Headers exist only for ids 1–11 and 14. For example, 12 or 15 returns -1, not a drawable.
     */
    public static int getPoiCategoryHeaderResource(int poiCategoryId) {
        int result;

        switch (poiCategoryId) {
            case 1:
                result = R.drawable.mapcat_1_header;
                break;
            case 2:
                result = R.drawable.mapcat_2_header;
                break;
            case 3:
                result = R.drawable.mapcat_3_header;
                break;
            case 4:
                result = R.drawable.mapcat_4_header;
                break;
            case 5:
                result = R.drawable.mapcat_5_header;
                break;
            case 6:
                result = R.drawable.mapcat_6_header;
                break;
            case 7:
                result = R.drawable.mapcat_7_header;
                break;
            case 8:
                result = R.drawable.mapcat_8_header;
                break;
            case 9:
                result = R.drawable.mapcat_9_header;
                break;
            case 10:
                result = R.drawable.mapcat_10_header;
                break;
            case 11:
                result = R.drawable.mapcat_11_header;
                break;
            case 14:
                result = R.drawable.mapcat_14_header;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }

    /**
     * Ids 11 and 14 share the category 11 pin. So id 14 gets ic_poisave_cat11_selected even though
     * its header is mapcat_14_header. Other unknown ids return -1.
     */
    public static int getPoiCategoryPinResource(int poiCategoryId) {
        int result;

        switch (poiCategoryId) {
            case 1:
                result = R.drawable.ic_poisave_cat01_selected;
                break;
            case 2:
                result = R.drawable.ic_poisave_cat02_selected;
                break;
            case 3:
                result = R.drawable.ic_poisave_cat03_selected;
                break;
            case 4:
                result = R.drawable.ic_poisave_cat04_selected;
                break;
            case 5:
                result = R.drawable.ic_poisave_cat05_selected;
                break;
            case 6:
                result = R.drawable.ic_poisave_cat06_selected;
                break;
            case 7:
                result = R.drawable.ic_poisave_cat07_selected;
                break;
            case 8:
                result = R.drawable.ic_poisave_cat08_selected;
                break;
            case 9:
                result = R.drawable.ic_poisave_cat09_selected;
                break;
            case 10:
                result = R.drawable.ic_poisave_cat10_selected;
                break;
            case 11:
            case 14:
                result = R.drawable.ic_poisave_cat11_selected;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }

    /**
     * Groups ids 1–27 into eleven colours, so several ids share one; for example 2, 24 and 25 all
     * map to the food colour. The value is a colour resource id, not an ARGB value, and must be
     * resolved through resources before drawing. Unknown ids fall back to default white.
     */
    public static int getPoiCategoryColor(int poiCategoryId) {
        int result;

        switch (poiCategoryId) {
            case 1:
            case 15:
                result = R.color.color_poi_category_orientation;
                break;
            case 2:
            case 24:
            case 25:
                result = R.color.color_poi_category_food;
                break;
            case 3:
                result = R.color.color_poi_category_health;
                break;
            case 4:
            case 23:
                result = R.color.color_poi_category_outdoor;
                break;
            case 5:
            case 11:
            case 17:
            case 18:
            case 20:
            case 26:
            case 27:
                result = R.color.color_poi_category_shop;
                break;
            case 6:
            case 16:
                result = R.color.color_poi_category_travel;
                break;
            case 7:
            case 12:
            case 13:
                result = R.color.color_poi_category_nightlife;
                break;
            case 8:
                result = R.color.color_poi_category_college;
                break;
            case 9:
            case 19:
                result = R.color.color_poi_category_entertainment;
                break;
            case 10:
            case 21:
            case 22:
                result = R.color.color_poi_category_architecture;
                break;
            case 14:
                result = R.color.color_poi_category_hotel;
                break;
            default:
                result = R.color.color_default_white;
                break;
        }

        return result;
    }

    /**
     * Null arguments fail at once with a message instead of failing inside the lookup. name is the
     * drawable's entry name, so "avatar_3" resolves to the same id as R.drawable.avatar_3.
     * getIdentifier returns 0 when the app package has no drawable with that name, and that 0 is
     * replaced by defaultRes.
     */
    public static int getDrawableResource(Context ctx, String name, int defaultRes) {
        if (ctx == null) {
            throw new NullPointerException("Context cannot be null");
        } else if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }

        int result = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        if (result == 0) {
            result = defaultRes;
        }
        return result;
    }
}
