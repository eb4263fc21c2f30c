package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.ElbedorException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.model.WikipediaEntry;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.activities.ViewHelpActivity;
import com.elbedor.android.lib.ui.activities.ViewRatingsActivity;
import com.elbedor.android.lib.ui.activities.ViewTocActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.fragments.ElbedorMapFragment;
import com.elbedor.android.lib.ui.fragments.ViewRatingsFragment;
import com.elbedor.android.lib.ui.fragments.ViewTocFragment;
import com.elbedor.android.maprenderergl.entities.CamProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.util.ArrayList;

public class FrameworkHelper {


	/**
	 *
	 * @param bundle the bundle to be converted to a string for logging
	 * @return a string listing the bundle's keys and values
	 */
    public static String bundle2string(Bundle bundle) {
    	// A null bundle gives "null"; an empty one gives "Bundle{ }".
    	String s;
    	if(bundle==null){
    		s = "null";
    	} else {
    		s = "Bundle{";
	        for (String key : bundle.keySet()) {
	        	s += " " + key + " => " + bundle.get(key) + ";";
	        }
	        s += " }";
    	}
		return s;
    }

	/**
	 * The id must exist in the menu: findItem returns null otherwise and the next line throws.
	 */
	public static void showAsMenuAction(int id, Menu menu) {
        MenuItem item = menu.findItem(id);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	public static void hideAsMenuAction(int id, Menu menu) {
        MenuItem item = menu.findItem(id);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	public static void askRatingQuestions(final MapActivity activity) {
		FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q1, null, null, null);
	}

	/**
	 * Step-wise dialog flow: Q1 checks and asks question 1, Q2A and Q2B ask question 2 (Q2A right
	 * after a "yes", Q2B on a later run), Q3 asks the follow-up after a "no", CLEANUP saves and
	 * acts. The editor and answers array are shared by every step.
	 */
	private static void askRatingQuestions(final MapActivity activity, int stage, final SharedPreferences.Editor editor, final Date now, final int[] answers) {
		switch (stage) {
		case Const.RATING_QUESTION_STAGE_Q1:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor my_editor = prefs.edit();
			final Date my_now = new Date(System.currentTimeMillis());
			boolean isGuideApp = CityMaps2GoApplication.get().isGuideApp();

			// check three conditions:
			// 1: is now at least X days later than the first installation?
			// 2: have there been at least Y app starts?
			// (X and Y depend on the app type)
			// 3: is the device online?
			Date initialDaysAgo = new Date(my_now.getTime() - ((isGuideApp ? Const.NUM_DAYS_BEFORE_RATING_QUESTION_GUIDE : Const.NUM_DAYS_BEFORE_RATING_QUESTION) * 24 * 60 * 60 * 1000));
			// minimum time to wait before asking again after a "maybe"
			final Date betweenDaysAgo = new Date(my_now.getTime() - ((isGuideApp ? Const.NUM_DAYS_BETWEEN_RATING_QUESTIONS_GUIDE : Const.NUM_DAYS_BETWEEN_RATING_QUESTIONS) * 24 * 60 * 60 * 1000));
			
			PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(activity);
			int appstarts = preferenceHelper.getNumAppstarts();
			Date firstStart = new Date(preferenceHelper.getFirstAppstart());
			
			final int[] my_answers = new int[3];
			// only go on if the app has been used long and often enough and the device is online,
			// then check whether to ask question 1 or 2
			if (	firstStart.before(initialDaysAgo) 
				&& 	appstarts >= (isGuideApp ? Const.NUM_STARTS_BEFORE_RATING_QUESTION_GUIDE : Const.NUM_STARTS_BEFORE_RATING_QUESTION) 
				&&	DeviceHelper.isOnline(activity)
			) {

				// 1 means "liked the app", 2 means "might like the app", -1 means "does not like the app"
				// 0 means - did not answer yet, and also - did not ask yet!!
				int q1_lastAnswer  		= prefs.getInt(Const.PREF_RATING_Q1_LASTANSWER, Const.PREF_VALUE_UNDEF);
				// Defaulting to now matters only when the answer is 2, and then the time was
				// stored along with it.
				Date q1_lastAsked 		= new Date(prefs.getLong(Const.PREF_RATING_Q1_LASTASKED, my_now.getTime()));
				boolean askQuestion1 	= false;

				// should only ask question 1 if had never done so before or answer was "maybe" (= "2")
				// in the latter case, also need X additional days (see above) after the last asking for it.
				if (q1_lastAnswer == Const.PREF_VALUE_UNDEF || (q1_lastAnswer == Const.PREF_VALUE_MAYBE && q1_lastAsked.before(betweenDaysAgo))) {
					askQuestion1 = true;
				}

				// Stored answers seed the array so that the cleanup stage can act on question 1 even when
				// only question 2 is asked in this run.
				my_answers[0] = q1_lastAnswer;
				
				// 1 means "will review the app", 2 means "maybe later"
				// 0 means - did not answer yet, and also - did not ask yet!!
				int q2_lastAnswer  		= prefs.getInt(Const.PREF_RATING_Q2_LASTANSWER, Const.PREF_VALUE_UNDEF);
				Date q2_lastAsked 		= new Date(prefs.getLong(Const.PREF_RATING_Q2_LASTASKED, my_now.getTime()));
				boolean askQuestion2 	= false;
				// should only ask question 2 if
				// a) user already liked the app -- question 1 was answered "likes the app"
				// b)		had never done so before _or_ answer was "maybe" (= "2")
				// c) 		in the latter case, also need X additional days (see above) after the last asking for it.

				if (	my_answers[0] 	== Const.PREF_VALUE_YES
					&&	(	q2_lastAnswer 	==  Const.PREF_VALUE_UNDEF 
						|| 	(
								q2_lastAnswer == Const.PREF_VALUE_MAYBE 
							&& 	q2_lastAsked.before(betweenDaysAgo)
							)
						)
				) {
					askQuestion2 = true;
				}

				my_answers[1] = q2_lastAnswer;
				
				if (askQuestion1) {
					// Only queued in the editor; nothing is written until the cleanup stage applies it.
					// Leaving a dialog without pressing a button keeps the stored prefs unchanged,
					// so the same question can come up again.
					my_editor.putLong(Const.PREF_RATING_Q1_LASTASKED, my_now.getTime());
					int versionCode = CityMaps2GoApplication.get().getAppVersionCode();
					my_editor.putInt(Const.PREF_RATING_Q1_VERSION, versionCode);
					String appName = CityMaps2GoApplication.get().getAppName();
					AlertDialog dialog =
					new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.rating_q1, appName))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = Const.PREF_VALUE_YES;
							my_editor.putInt(Const.PREF_RATING_Q1_LASTANSWER, my_answers[0]);
							// Goes straight to question 2 without the spacing check that the Q1 stage
							// applies to it.
							askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q2A, my_editor, my_now, my_answers);
						}
					})
					.setNeutralButton(R.string.rating_q1_maybe, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = Const.PREF_VALUE_MAYBE;
							my_editor.putInt(Const.PREF_RATING_Q1_LASTANSWER, my_answers[0]);
							// "Maybe" skips further questions and just saves; the cleanup stage does not use
							// "now", hence null.
							askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, my_editor, null, my_answers);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							my_answers[0] = Const.PREF_VALUE_NO;
							my_editor.putInt(Const.PREF_RATING_Q1_LASTANSWER, my_answers[0]);
							askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q3, my_editor, my_now, my_answers);
						}          
					}).create(); 
					dialog.show();          
				}
				else if (askQuestion2) {
					// Reached only when question 1 was answered "yes" on an earlier run, so the
					// Q2B wording is used.
					FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q2B, my_editor, my_now, my_answers);
				}				
			}
			// otherwise nothing to do here, app not used often enough yet

			break;

		case Const.RATING_QUESTION_STAGE_Q2A:
		case Const.RATING_QUESTION_STAGE_Q2B:
			// Both entry paths pass a non-null "now" and editor; the Q1 stage runs with nulls and must
			// never fall through here.
			editor.putLong(Const.PREF_RATING_Q2_LASTASKED, now.getTime());
			String appName = CityMaps2GoApplication.get().getAppName();
			AlertDialog dialog =
		     new AlertDialog.Builder(activity)
		     .setMessage(activity.getString((stage == Const.RATING_QUESTION_STAGE_Q2A) ? R.string.rating_q2a : R.string.rating_q2b, appName))
		     .setPositiveButton(R.string.rating_q2_yes, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 answers[1] = Const.PREF_VALUE_YES;
		        	 editor.putInt(Const.PREF_RATING_Q2_LASTANSWER, answers[1]);
		        	 FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);		        	 
		         }
             })
		     .setNegativeButton(R.string.rating_q2_maybe, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	answers[1] = Const.PREF_VALUE_MAYBE;
			    	editor.putInt(Const.PREF_RATING_Q2_LASTANSWER, answers[1]);
			    	FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
			    }
			}).create();
			dialog.show();
			break;

		case Const.RATING_QUESTION_STAGE_Q3:
			editor.putLong(Const.PREF_RATING_Q3_LASTASKED, now.getTime());
		     dialog =
		     new AlertDialog.Builder(activity)
		     .setMessage(R.string.rating_q3)
		     .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 answers[2] = Const.PREF_VALUE_YES;
				    	editor.putInt(Const.PREF_RATING_Q3_LASTANSWER, answers[2]);
				    	FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
		         }
             })
		     .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        answers[2] = Const.PREF_VALUE_NO;
					 editor.putInt(Const.PREF_RATING_Q3_LASTANSWER, answers[2]);
					 FrameworkHelper.askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
			    }
			}).create();
			dialog.show();
			break;

		case Const.RATING_QUESTION_STAGE_CLEANUP:
			// finally we are at this point
			// finish recording the user's response and then
			// depending on the results, send the user to
			// share an email or to post a review on the app store
			editor.apply();
			// The support email follows any "no" to question 1, whatever question 3 got. The store
			// opens only when both questions got "yes" in this run, because a stored q2 answer of
			// 1 never reaches the cleanup stage.
			if (answers[0] == Const.PREF_VALUE_NO) {
				// user does not like the app, send the
				// user to a support email where he can provide feedback
				DeviceHelper.startImplicitIntent(activity, DeviceHelper.getSupportIntent(activity, activity.getString(R.string.rating_feedback_email_subject), activity.getString(R.string.rating_feedback_email_body)));
			}
			else if (answers[0] == Const.PREF_VALUE_YES && answers[1] == Const.PREF_VALUE_YES) {
				// user liked the app, send the user to the app store
				// to post a review
				DeviceHelper.openStoreForReview(activity);
			}
			break;
		}		
	}



    public static void uploadTombstones(final ApplicationInfo appInfo, final File tombStonesDir) {
    	try {		
			// Nothing is uploaded unless the helper binary is shipped in the native library dir
			// and executable.
			final File minidump_upload = new File(appInfo.nativeLibraryDir + "/libminidump_upload.so");		
			if(minidump_upload.canExecute()){
				// listFiles returns null when the directory is missing or unreadable; the loop
				// then throws and the outer catch logs it.
				File[] tombStones = tombStonesDir.listFiles(new FilenameFilter() {					
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".dmp");
					}
				});
				// Each dump gets its own task running upload then delete.
				for(File f:tombStones){
					ArrayList<String> uploadCommand = new ArrayList<String>();
					uploadCommand.add(minidump_upload.getAbsolutePath());
					uploadCommand.add("-p");
					uploadCommand.add("libMapRendererGL.so");
					uploadCommand.add("-v");
					uploadCommand.add("java.unknown");
					uploadCommand.add(f.getAbsolutePath());
					uploadCommand.add("http://crashes.example/androidtombstone.php");
					// Runs only after the upload exits with 0, so a failed upload leaves the dump
					// for the next call.
					ArrayList<String> removeCommand = new ArrayList<String>();
					removeCommand.add("rm");
					removeCommand.add("-f");
					removeCommand.add(f.getAbsolutePath());
					
					// runs the commands one after the other, stopping at the first failing one
					new AsyncTask<ArrayList<String>,Integer,Integer>(){

						@Override
						protected Integer doInBackground(ArrayList<String>... commands) {
							// The empty command is replaced on every iteration; only directory and
							// stream settings carry over.
							ProcessBuilder pb = new ProcessBuilder("");
							pb.directory(new File("/"));							
							// Merges stderr into stdout so that one stream holds all of the
							// process output.
							pb.redirectErrorStream(true);
							int returnValue = 0;
							int i = 0;
							try {
								// Stops at the first non-zero exit code, which is also what the
								// task returns.
								while (returnValue == 0 && i < commands.length) {
									pb.command(commands[i]);
									Process p = pb.start();
									p.waitFor();
									returnValue = p.exitValue();
									// closes the process's streams
									p.destroy();
									if(returnValue!=0){
										Logger.w("NativeCommandAsyncTask", "command '" + commands[i] + "' returned " + returnValue);
									}
									publishProgress(i);
									i++;
								}
							} catch(Throwable t) {
								GoogleAnalyticsTracking.exception(t, false);
								Logger.e("NativeCommandAsyncTask.doInBackground", t);
								// 255 marks a failure to start or wait for a command, as opposed
								// to its exit code.
								return 255;
							}
							return returnValue;
						}
						
					}.execute(uploadCommand, removeCommand);				
				}				
			}
		} catch(Throwable t) {
			GoogleAnalyticsTracking.exception(t, false);
			Logger.e("uploadTombstones", t);
		}
    }

    public static void startListSavesActivity(Activity act, int currentMapId) {
    	Intent intent = new Intent(act, SavesActivity.class);
    	intent.putExtra("EXTRA_MAP_ID", currentMapId);
    	act.startActivity(intent);
    }

	public static void startHelpActivity(Activity act, String helpfile) {
		Intent intent = new Intent(act, ViewHelpActivity.class);
		intent.putExtra(ViewHelpActivity.EXTRA_HELPFILE, helpfile);
		Logger.d("FrameworkHelper.startHelpActivity", "class:" + intent.getClass() + ", actoin:" + intent.getAction() + ", file:" + helpfile);
		act.startActivity(intent);
	}

    public static void startViewMapActivity(Activity act, int GoToMapId) {
    	FrameworkHelper.startViewMapActivity(act, GoToMapId, null);
    }
    
    public static void startViewMapActivity(Activity act, int GoToMapId, Bundle mapActivityInputExtrasBundle) {
    	Logger.v("FrameworkHelper.startViewMapActivity");
    	Intent intent = new Intent(act, MapActivity.class);
    	intent.setAction(ElbedorMapFragment.ACTION_VIEWMAP);
    	
    	// 0 means no map to focus, so the extra is left out.
    	if(GoToMapId != 0) {
    		intent.putExtra(MapActivity.EXTRA_FOCUS_MAP_ID, GoToMapId);
    	}
    	
    	if(mapActivityInputExtrasBundle != null) {
    		// Added after the focus id, so a bundle key "EXTRA_FOCUS_MAP_ID" overrides it.
    		intent.putExtras(mapActivityInputExtrasBundle);
    	}
    	
    	act.startActivity(intent);    	
    }

    public static void startViewPoiDetailActivity(Activity act, int currentMapId, MapObject mo, String came_from) {
    	Logger.v("FrameworkHelper.startViewPoiDetailActivity: "+mo.toString());
    	Intent intent = new Intent(act, PoiDetailActivity.class);
    	intent.putExtra("EXTRA_CURRENT_MAP_ID",currentMapId);
    	intent.putExtra("EXTRA_MAP_OBJECT", mo);
    	intent.putExtra("EXTRA_CAME_FROM", came_from);
    	// The caller's onActivityResult gets this request code back.
    	act.startActivityForResult(intent, MapActivity.REQUEST_POI_DETAIL);    	    
    }

	public static void startFocusSaveActivity(Activity act, int mapIdToFocus, MapObject mapObject) {
		Logger.v("FrameworkHelper.startFocusSaveActivity");
		Intent intent = new Intent(act, MapActivity.class);
		intent.setAction(ElbedorMapFragment.ACTION_FOCUS_MAP_OBJECT);
		intent.putExtra(MapActivity.EXTRA_FOCUS_MAP_ID, mapIdToFocus);
		intent.putExtra(MapActivity.EXTRA_MAP_OBJECT, mapObject);
		act.startActivity(intent);

	}    
	
	public static void startViewRatingsActivity(Activity act, ArrayList<Recommendation> ratings) {
		Logger.v("FrameworkHelper.startViewRatingsActivity");
		Intent intent = new Intent(act, ViewRatingsActivity.class);
		intent.putParcelableArrayListExtra(ViewRatingsFragment.EXTRA_RECOMMENDATIONS, ratings);
		act.startActivity(intent);
	}
	

	public static void startListPoiActivity(Activity act, int currentMapId, CamProperties camProp) {
		// 0 means no map is centered; nothing starts and only an error is logged.
		if(currentMapId == 0) {
			// without a map the search cannot be started
			Logger.e("FrameworkHelper.startListPoiActivity", "no map centered in mapview");
		} else {							
			Intent intent = new Intent(act, InGuideSearchActivity.class);
			intent.putExtra("EXTRA_MAP_ID", currentMapId);
			// Without camera properties the search gets no position extras.
			if(camProp !=null){
				intent.putExtra("EXTRA_LAT", camProp.getLat());
				intent.putExtra("EXTRA_LON", camProp.getLon());
			}
			act.startActivity(intent);
		}		
	}

	
	
	public static Intent getViewTocIntent(Activity act, String html, String wikientry_uri){
		
		Logger.v("FrameworkHelper.getViewTocIntent");
		
		Intent intent = new Intent(act, ViewTocActivity.class);
		intent.putExtra(ViewTocFragment.EXTRA_HTML, html);
		intent.putExtra(ViewTocFragment.EXTRA_WIKIENTRY_URI, wikientry_uri);
		
		return intent;
	}
	
	public static void startViewWikiActivity(Activity act, int currentMapId, long clickedPoiId, MapObject mapObj) {
		Logger.v("FrameworkHelper.startViewWikiActivity: mapId: " + currentMapId + " poiId: " + clickedPoiId + " mapObj: " + mapObj);
		Intent intent = new Intent(act, ViewWikiActivity.class);
		intent.putExtra(ViewWikiActivity.EXTRA_ACITVE_MAP_ID, currentMapId);
		
		// Fills in the wiki entry first so the target activity receives it inside the map object;
		// mapObj must not be null.
		if(mapObj.getWikipediaEntry() == null) {
			try {
				WikipediaEntry wikiEntry = PoiProvider.getInstance(act).getWikipediaEntry(currentMapId, clickedPoiId, null);
				mapObj.setWiki(wikiEntry.getId(), wikiEntry);
			} catch (ElbedorException e) {
				GoogleAnalyticsTracking.exception(e, false);
		    	Logger.e("FrameworkHelper.startViewWikiActivity", e);
			}	
		}
		
		intent.putExtra(ViewWikiActivity.EXTRA_MAP_OBJECT, mapObj);
		act.startActivity(intent);
	}
}
