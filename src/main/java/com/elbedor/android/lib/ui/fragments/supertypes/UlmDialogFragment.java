package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public abstract class UlmDialogFragment extends DialogFragment {
}
