/*
 * Serves as a base activity that performs process-wide setup on first creation and ties each
 * screen's lifecycle to analytics, attribution and the native map renderer. onCreate integrates
 * analytics, starts the map service, tints the system bars and records app starts. Unless a
 * subclass passes false, it then runs setupApp, and every kind of setup failure ends in an error
 * message and the activity closing. setupApp is guarded by the static setupDone flag, so its work
 * runs once per process; that work includes loading downloaded maps into MapRendererGL through
 * setupMaps. onResume and onPause pair up receiver registration and analytics sessions, and the
 * renderer reports native errors back through reportError.
 */
package com.elbedor.android.lib.ui.activities.supertypes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.localytics.android.Localytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.ExternalStorageMissingException;
import com.elbedor.android.lib.common.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.exceptions.SetupFailed;
import com.elbedor.android.lib.common.helpers.DbHelper;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.AdjustListener;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.activities.ListHelpActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.entities.Stylesheet;
import com.elbedor.android.maprenderergl.interfaces.ErrorListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ElbedorActivity extends ActionBarActivity implements ErrorListener {
    /**
     * Static, so it is shared by every instance in the process. It becomes true only at the end of
     * a setupApp call that completed without throwing, so a failed setup is tried again by the
     * next activity created with setup enabled.
     */
    private static Boolean setupDone = false;

    /**
     * Created in onCreate and null before that, so subclasses calling getTintManager must wait
     * until after super.onCreate.
     */
    protected SystemBarTintManager tintManager;

    /**
     * Relays every broadcast it receives, with the same intent, to the in-process
     * LocalBroadcastManager, so local listeners see the lock state and feature popup actions. It
     * is registered only between onResume and onPause.
     */
    private BroadcastReceiver broadcastReceiver =  new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    };

    @Override
    protected void onStart() {
        Logger.v("ElbedorActivity.onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.v("ElbedorActivity.onStop()");
        super.onStop();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Registered on every resume and unregistered in onPause; the two calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Const.BROADCAST_LOCKSTATE_CHANGED);
        intentFilter.addAction(Const.BROADCAST_FEATURE_POPUP_AVAILABLE);
        registerReceiver(broadcastReceiver, intentFilter);

        super.onResume();
        // Makes this activity the renderer's error listener on every resume, so the most recently
        // resumed screen receives reportError calls.
        MapRendererGL.setErrorListener(this);

        // Opens an analytics session and requests an upload; onPause closes the session and
        // uploads again, so each foreground period forms one session. The in-app message host is
        // set here and cleared in onPause, which keeps messages off a paused screen.
        Localytics.openSession();
        Localytics.upload();
        Localytics.setInAppMessageDisplayActivity(this);

        //Adjust
        Adjust.onResume(this);
        // The finished listener is set on every resume and is built from the application context
        // rather than from the activity.
        Adjust.setOnFinishedListener(AdjustListener.getInstance(getApplicationContext()));

        // In every build type other than release, reads private fields of the Adjust SDK's static
        // activity handler through reflection and logs them. The field names must match the SDK's
        // internals: a missing field throws NoSuchFieldException, which the catch below logs, so
        // the resume carries on.
        if (!Const.BUILD_TYPE_RELEASE.equals(BuildConfig.BUILD_TYPE)) {
            try {
                Field f = Adjust.class.getDeclaredField("activityHandler");
                f.setAccessible(true);
                ActivityHandler ah = (ActivityHandler) f.get(null);

                // The handler field is static, which is why it is read with a null instance; while
                // it is null, nothing is logged.
                if (ah != null) {
                    f = ActivityHandler.class.getDeclaredField("appToken");

                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.appToken=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("clientSdk");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.clientSdk=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("androidId");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.androidId=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("macSha1");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.macSha1=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("macShortMd5");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.macShortMd5=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("fbAttributionId");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.fbAttributionId=" + f.get(ah));

                    f = ActivityHandler.class.getDeclaredField("userAgent");
                    f.setAccessible(true);
                    Logger.i("Adjust activityHandler.userAgent=" + f.get(ah));
                }
            } catch (Throwable t) {
                Logger.e("ElbedorActivity.onResume", "could not print Adjust Activity Handler", t);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Undoes onResume: unregisters the receiver, dismisses and detaches in-app messages before
        // the session closes, and calls super last.
        unregisterReceiver(broadcastReceiver);

        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();
        Localytics.closeSession();
        Localytics.upload();

        //Adjust
        Adjust.onPause();

        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The standard entry point always runs full setup. Subclasses that must not trigger
        // setupApp call the two-argument overload with false.
        onCreate(savedInstanceState, true);
    }

    /*
     * application wide initialization and configuration
     */
    protected void onCreate(Bundle savedInstanceState, boolean doSetup) {
        Logger.v("ElbedorActivity.onCreate(" + savedInstanceState + ", " + doSetup + ")");
        // Must run before anything that touches the window, such as the tint manager below.
        super.onCreate(savedInstanceState);

        final CityMaps2GoApplication app = CityMaps2GoApplication.get();

        // Runs on every activity creation, not only once per process. Analytics logging is enabled
        // for every build type except release.
        Localytics.integrate(app);
        Localytics.setLoggingEnabled(!Const.BUILD_TYPE_RELEASE.equals(BuildConfig.BUILD_TYPE));
        Localytics.addAnalyticsListener(LocalyticsListener.getInstance());
        String gcmProjectNumber = app.getGcmProjectNumber();

        // Push registration needs a GCM project number; when the application has none, push is
        // disabled instead.
        if (gcmProjectNumber != null) {
            Localytics.registerPush(app.getGcmProjectNumber());
        } else {
            Localytics.setPushDisabled(true);
        }

        // the map service takes the download requests of every screen
        startService(new Intent(this, MapManageService.class));

        // Tints the status bar fully opaque with a fixed colour and the navigation bar fully
        // transparent (alpha 0). Subclasses can change this through getTintManager.
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarAlpha(1f);
        tintManager.setStatusBarTintColor(Color.parseColor("#ef4f3d"));
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarAlpha(0);


        // record app start statistics once per process
        synchronized (setupDone) {
            if (!setupDone) {

                PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(this);
                preferenceHelper.recordFirstAppstart();
                preferenceHelper.incrementNumAppstarts();
            }
        }

        // Every setup exception type leads to the same storage error message and the activity
        // closing; passing false skips setup entirely.
        if (doSetup) {
            try {
                setupApp();
            } catch (SetupFailed e) {
                showErrorAndQuit(R.string.external_storage_error);
            } catch (ExternalStorageMissingException e) {
                showErrorAndQuit(R.string.external_storage_error);
            } catch (ExternalStorageWriteException e) {
                showErrorAndQuit(R.string.external_storage_error);
            } catch (NotAvailableException e) {
                showErrorAndQuit(R.string.external_storage_error);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.elbedor.android.maprenderergl.interfaces.ErrorListener#reportError(java.lang.String, boolean)
     */
    @Override
    public void reportError(final String error, boolean fatal) {
        // log native error to google analytics + show dialog to the user so that he can send us a report
        String errorString = "NativeError:" + error.replace("\n", ";");
        // Newlines become semicolons so the whole native message stays on one line, e.g. "a\nb"
        // becomes "NativeError:a;b". Non-fatal errors are only tracked and logged.
        GoogleAnalyticsTracking.exception(errorString, fatal);
        Logger.e(errorString, true);
        // runOnUiThread makes the dialog work run on the UI thread, whichever thread the renderer
        // calls from.
        if (fatal) {
            final String appName = CityMaps2GoApplication.get().getAppName();
            try {
                runOnUiThread(new  Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ElbedorActivity.this);

                        builder.setMessage(getString(R.string.native_crash, appName)).
                                setPositiveButton(R.string.contact_elbedor_support, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The support intent carries the raw native error text,
                                        // not the semicolon-joined version. Unlike the cancel
                                        // button, this one does not finish the activity.
                                        DeviceHelper.startImplicitIntent(ElbedorActivity.this, DeviceHelper.getSupportIntent(ElbedorActivity.this, null, error));
                                    }
                                }).
                                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        ElbedorActivity.this.finish();
                                    }
                                }).
                                setCancelable(false);
                        // Because the builder is not cancelable, back cannot close the dialog; the
                        // user has to choose one of the two buttons.
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } catch (Exception e) {
                // Any failure to post the dialog is only logged as a warning, because the error
                // itself was already tracked and logged above.
                Logger.w("reportError", "Failed to show dialog to the user on native error: " + e);
            }
        }
    }

    public void showErrorAndQuit(final int errorId) {
        // Resolves the string resource, then leaves NotificationHelper to show the message and
        // finish this activity.
        NotificationHelper.showErrorAndFinish(getString(errorId), this);
    }

    /**
     * Builds one renderer Map per row of the downloaded maps table, using FILE_NAME plus ".ulmbin"
     * under the local map directory, and passes the collected list to MapRendererGL in a single
     * addMaps call. A map is left out if its support status ranks above partially supported or if
     * its database cannot be opened; the loop then moves on to the next row.
     */
    public void setupMaps() throws NotAvailableException {
        // add maps to native renderer
        List<Map> maps = new ArrayList<Map>();

        // get map base directory
        String mapDirectory = MapProvider.getInstance().getLocalMapDirectoryPath();
        // get download map status db in order to retrieve the file names of the maps
        SQLiteDatabase downloadedMapsDb = MapProvider.getInstance().getDownloadedMapsDb();

        // Opened read-only for the per-country NON_LATIN lookup, and closed after the loop within
        // this same method.
        SQLiteDatabase availableMapsDb = SQLiteDatabase.openDatabase(
                MapProvider.getInstance().getAvailableMapsDbPath(),
                null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        Map m;
        final String [] cols = {"MAP_ID", "COUNTRY", "FILE_NAME"};
        Cursor c = downloadedMapsDb.query("maps", cols, null, null, null, null, null, null);
        // The row count drives the loop, with moveToNext at the end of each pass. With no
        // downloaded maps the loop is skipped, and an empty list is still passed to the renderer.
        int mapCount = c.getCount();
        c.moveToFirst();
        MapProvider mapProvider = MapProvider.getInstance();

        Cursor cIsLatin;
        DownloadedMap dlMap;
        for (int i = 0; i < mapCount; i++) {
            m = new Map();
            m.setUlmbin(new File(mapDirectory, c.getString(c.getColumnIndexOrThrow("FILE_NAME")) + ".ulmbin"));
            m.setMapID(c.getInt(c.getColumnIndexOrThrow("MAP_ID")));

            try {
                // The country comes from the available-maps entry for this id, and only the first
                // row is read. A null NON_LATIN selects localized labels; any other value selects
                // both language styles.
                cIsLatin = availableMapsDb.rawQuery("SELECT NON_LATIN FROM COUNTRIES WHERE COUNTRY_ID=? LIMIT 1;", new String[]{
                        MapProvider.getInstance().getAvailableMap(m.getMapID()).getCountry()
                });

                cIsLatin.moveToFirst();

                Logger.d("setupMaps", "cIsLatin columnCount " + cIsLatin.getColumnCount() + " rowCount " + cIsLatin.getCount());

                m.setLanguageStyle(cIsLatin.isNull(0) ? Map.LanguageStyle.LANGUAGE_STYLE_LOCALIZED : Map.LanguageStyle.LANGUAGE_STYLE_BOTH);

                cIsLatin.close();

                dlMap = mapProvider.getDownloadedMap(m.getMapID());

                // The ordinal comparison relies on the declaration order of
                // Const.MapSupportStatus: every status declared at or before
                // MAP_PARTIALLY_SUPPORTED is loaded.
                if (dlMap.getSupportStatus().ordinal() <= Const.MapSupportStatus.MAP_PARTIALLY_SUPPORTED.ordinal()) {
                    SQLiteDatabase mapDB = mapProvider.getDownloadedMapDb(dlMap, false);
                    Cursor cMapDB = null;
                    boolean okMapDBMovedToFirst = false;
                    // A map database may lack these columns, so the query depends on which ones
                    // exist: both columns, only the name, or neither. In the last case no cursor
                    // is opened.
                    if (DbHelper.hasColumn(mapDB, "MAP_CONFIG", "STYLESHEET_CREATED_AT")) {
                        cMapDB = mapDB.rawQuery("SELECT STYLESHEET_CREATED_AT, STYLESHEET_NAME FROM MAP_CONFIG LIMIT 1;", null);
                    } else if(DbHelper.hasColumn(mapDB, "MAP_CONFIG", "STYLESHEET_NAME")){
                        cMapDB = mapDB.rawQuery("SELECT STYLESHEET_NAME FROM MAP_CONFIG LIMIT 1;", null);
                    }

                    if (cMapDB != null){
                        okMapDBMovedToFirst = cMapDB.moveToFirst();
                    }

                    // Any missing value falls back to stylesheet "original" or timestamp 0. For
                    // example, a MAP_CONFIG with only STYLESHEET_NAME gives that name with 0, and
                    // an empty table gives "original" with 0.
                    m.setStyle(
                            new Stylesheet(
                                    okMapDBMovedToFirst && DbHelper.hasColumn(cMapDB, "STYLESHEET_NAME") ? cMapDB.getString(cMapDB.getColumnIndex("STYLESHEET_NAME")) : "original",
                                    okMapDBMovedToFirst && DbHelper.hasColumn(cMapDB, "STYLESHEET_CREATED_AT") ? cMapDB.getLong(cMapDB.getColumnIndex("STYLESHEET_CREATED_AT")) : 0
                            )
                    );

                    if (cMapDB != null){
                        cMapDB.close();
                    }

                    // Each map's database is opened and closed within its own pass of the loop.
                    mapDB.close();
                    Logger.d("setupMaps", "Adding map " + m);
                    maps.add(m);
                }
            } catch (NotAvailableException e) {
                // A database that is not available drops only this map; the cursor still advances
                // below.
                Logger.d("setupMaps", "couldn't open downloaded map database for mapID " + m.getMapID() + ", reason " + e);
            }

            c.moveToNext();
        }
        c.close();

        availableMapsDb.close();

        // The renderer instance is obtained with this activity as its context.
        MapRendererGL.getInstance(this).addMaps(maps);
    }

    /**
     * This will take care of all app wide setup operations
     * @throws SetupFailed
     * @throws ExternalStorageMissingException
     * @throws ExternalStorageWriteException
     * @throws NotAvailableException
     */
    public void setupApp() throws SetupFailed, ExternalStorageMissingException, ExternalStorageWriteException, NotAvailableException {
        Logger.v("ElbedorActivity.setupApp");

        // Returns early once a previous call has finished. setupDone is set only at the very end,
        // so any exception thrown below leaves it false, and the next call repeats the whole
        // sequence.
        synchronized (setupDone) {
            if (setupDone) {
                Logger.d("ElbedorActivity.setupApp", "skipping setup, already done");
                return;
            }
        }

        final CityMaps2GoApplication app = CityMaps2GoApplication.get();

        // The guide map copy runs before setupMaps, so it is complete before the downloaded maps
        // are loaded.
        if (app.isGuideApp()) {
            int guideAppMapId = app.getGuideAppMapId();

            MapProvider.getInstance().copyGuideAppMapIfNecessary(guideAppMapId);
        }

        // add maps to native renderer
        setupMaps();

        // Runs synchronously on the calling thread, before the id-update thread is started.
        LegacyHelper.copyLocalDbToHubDb(getApplicationContext());
        // saved places may still carry old object ids: they are checked against the maps, off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread is never joined: setupApp returns, and setupDone becomes true, while
                // ids may still be updating map by map.
                for (int mapId : MapProvider.getInstance().getDownloadedMapIds()) {
                    LegacyHelper.updateElbedorIdsToUniqueIds(mapId, getApplicationContext());
                }
            }
        }).start();

        // delete old cache files
        File cacheDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and the cache
        // folder is deleted only if it exists.
        if (cacheDir != null && FileHelper.exists(cacheDir + "/cache/")){
            FileHelper.deleteRecursive(cacheDir+"/cache/");
        }

        synchronized (setupDone) {
            setupDone = true;
        }

        Logger.d("ElbedorActivity.setupApp", "done");
    }

    /**
     * @return Allows subclasses to influence the status and navigation bar tint.
     */
    public SystemBarTintManager getTintManager() {
        return tintManager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_default, menu);
        // Inflates the shared default menu into every subclass's options menu; subclasses that
        // override this method should call super to keep it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen, settings and help open their activities and count as handled,
        // and any other item falls through to the superclass result.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_help) {
            Intent intent = new Intent(getApplicationContext(), ListHelpActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
