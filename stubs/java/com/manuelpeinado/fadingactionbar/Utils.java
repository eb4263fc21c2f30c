/*
 * Stand-in for the fading action bar library's utilities (see FadingActionBarHelperBase.java).
 */
package com.manuelpeinado.fadingactionbar;

import android.content.Context;

public class Utils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
