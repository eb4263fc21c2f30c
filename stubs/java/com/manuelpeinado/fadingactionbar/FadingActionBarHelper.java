/*
 * Stand-in for the fading action bar library's helper (see FadingActionBarHelperBase.java): it
 * gives the activity's action bar (the support one for an AppCompat activity) the background
 * that fades.
 */
package com.manuelpeinado.fadingactionbar;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

public class FadingActionBarHelper extends FadingActionBarHelperBase {

    public void initActionBar(Activity activity) {
        actionBarBackground = activity.getResources().getDrawable(actionBarBackgroundResId).mutate();
        actionBarBackground.setAlpha(0);
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().setBackgroundDrawable(actionBarBackground);
        }
    }
}
