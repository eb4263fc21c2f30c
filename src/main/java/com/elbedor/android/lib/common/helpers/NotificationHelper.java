/*
 * Builds and shows the app's dialogs. showError and showErrorAndFinish display a modal alert with
 * a single OK button, falling back to a generic error text when none is given. getErrorDialog only
 * builds the alert; it returns null when building throws, and reports that exception to analytics.
 * ProgressDialogFragment shows a non-cancelable progress dialog whose text travels in its
 * arguments.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmDialogFragment;

public class NotificationHelper {

	/**
	 * The text is kept in the arguments Bundle rather than a field, so it is still there when the
	 * dialog is created.
	 */
	public static class ProgressDialogFragment extends UlmDialogFragment{
		// The system re-creates the fragment through this constructor and hands the text back in
		// its arguments.
		public ProgressDialogFragment(){
		}

		public ProgressDialogFragment(String text){
			Bundle args = new Bundle();
			args.putString("text", text);
			setArguments(args);
		}
		
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Reads the text stored by the one-argument constructor under the key "text".
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setTitle("");
		    pd.setMessage(getArguments().getString("text"));
		    pd.setCancelable(false);
		    // the fragment's own flag is applied to the dialog when it is shown
		    setCancelable(false);
		    
		    return pd;
		}		
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside touch, so OK, which finishes the activity,
	 * is the only way out.
	 */
	public static void showErrorAndFinish(String text, final Activity activity){
		if(text == null)
			text = activity.getResources().getString(R.string.common_error_occured);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(text)
			   .setCancelable(false)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(final DialogInterface dialog, final int id) {
					   activity.finish();
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void showError(final int resId, final Context context){
		showError(context.getResources().getString(resId), context);
	}
	
    /**
     * A null alert from getErrorDialog is skipped. Exceptions while showing, such as a
     * BadTokenException when the activity's window is gone, are logged and the dialog is dropped.
     */
    public static void showError(final String text, final Context context){
    	Logger.d("NotificationHelper.showError");
    	try{
    		AlertDialog alert = getErrorDialog(text, context);
    		if(alert != null)
    			alert.show();
		}catch(WindowManager.BadTokenException e){
			Logger.w("NotificationHelper.showError", "BadTokenException - activity probably dead. Skipping alert dialog:" + e);
		}catch(Exception e){
			Logger.w("NotificationHelper.showError", "Something went wrong - activity probably stale. Skipping alert dialog:" + e);
    	}
	}

	public static AlertDialog getErrorDialog(final int resId, final Context context){
		return getErrorDialog(context.getResources().getString(resId), context);
	}

    /**
     * A null context is only logged here; the exception that building then throws is reported and
     * logged, and null is returned. OK just dismisses the dialog.
     */
    public static AlertDialog getErrorDialog(final String text, final Context context){
    	AlertDialog alert = null;
    	try{
	    	if(context == null){
	    		Logger.e("NotifacationHelper.showError", "context was null");
	    	}
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setMessage(text == null ? context.getResources().getString(R.string.common_error_occured) : text)
		           .setCancelable(false)
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                    //do nothing
		               }
		           });
		    alert = builder.create();
		    
    	}catch(Exception ex){
    		GoogleAnalyticsTracking.exception(ex, false);
    		Logger.e("NotificationHelper.showError", ex);
    	}
	    
    	return alert;
	}

    /**
     * Returns a new fragment each call; the caller must show and dismiss it.
     */
    public static ProgressDialogFragment getProgressDialogFragment(final String text){
    	return new ProgressDialogFragment(text);
	}
    
}
