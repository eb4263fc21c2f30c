/*
 * Fragments built on this share the host activity's system bar tint and report themselves to
 * Localytics on every resume, under the name getScreenName gives, which subclasses can override.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Fragment;

import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.localytics.android.Localytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base of the app's fragments, hosted by ElbedorActivity: it tags each shown screen and hands on
 * the host's system bar tint.
 */
public abstract class UlmFragment extends Fragment {

    /**
     * Casts the host, so it throws ClassCastException under any other activity; getActivity() is
     * null before attach and after detach.
     */
    public SystemBarTintManager getTintManager() {
        return ((ElbedorActivity) getActivity()).getTintManager();
    }

    /**
     * The name under which the screen is tagged.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen(getScreenName());
    }
}
