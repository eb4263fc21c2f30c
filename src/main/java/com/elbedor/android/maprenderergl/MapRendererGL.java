/*
 * Wraps a native map renderer reached through JNI and keeps a single process-wide instance of it.
 * getInstance(Context) builds that instance once. Its constructor loads the native library and
 * gathers the screen density, storage paths, a device description, the system language and the
 * default colours, then starts the native renderer and server in that order. The instance methods
 * turn Java objects into arrays or native codes for the matching native calls, and they send map
 * lists in batches of at most 64. Static listeners let outside code veto initialisation and
 * receive error reports; release() frees the native side so the next getInstance(Context) starts
 * fresh.
 */
package com.elbedor.android.maprenderergl;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elbedor.android.maprenderergl.entities.Language;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.interfaces.ErrorListener;
import com.elbedor.android.maprenderergl.interfaces.PreInitializationListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MapRendererGL {

    public static final String TAG = "MapRendererGL";

    // ----------------------------------------------------------------------------------------------------------------------
    // Singleton Implementation
    // ----------------------------------------------------------------------------------------------------------------------

    private static MapRendererGL instance = null;
    /**
     * Both listeners are static and outlive any instance. The pre-initialisation listener is only
     * consulted inside the constructor, so it must be set before the first getInstance(Context).
     */
    private static ErrorListener errorListener = null;
    private static PreInitializationListener preInitializationListener = null;

    /**
     * Returns null until getInstance(Context) has succeeded, and again after release().
     */
    public static synchronized MapRendererGL getInstance() {
        return instance;
    }

    /**
     * If the constructor throws, instance stays null and the error propagates, so a later call
     * runs the whole initialisation again.
     */
    public static synchronized MapRendererGL getInstance(Context context) throws InitializationError {
        if (instance == null)
            instance = new MapRendererGL(context);
        return instance;
    }

    /**
     * The native side is released before the reference is dropped; with no instance this only
     * resets the field.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.nativeReleaseRenderer();
        }
        instance = null;
    }

    /**
     * The field is read on each reportError call, so a new listener takes effect immediately, and
     * null drops all reports.
     */
    public static void setErrorListener(final ErrorListener errorListener) {
        MapRendererGL.errorListener = errorListener;
    }

    public static void setPreInitializationListener(final PreInitializationListener preInitializationListener) {
        MapRendererGL.preInitializationListener = preInitializationListener;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // Instance Data
    // ----------------------------------------------------------------------------------------------------------------------

    // objects
    private ActivityManager activityManager = null;

    // primitives
    private float scaleFactor = 1.0f;

    // ----------------------------------------------------------------------------------------------------------------------
    // Constructors etc.
    // ----------------------------------------------------------------------------------------------------------------------

    private MapRendererGL(Context context) throws InitializationError {
        // Every failure in here is caught below and rethrown wrapped in a new InitializationError.
        // That includes a missing native library and the InitializationError from the
        // pre-initialisation veto.
        try {

            // The library is loaded first because every native method called below needs it.
            System.loadLibrary(Defaults.DEFAULT_LIBRARY_MAPRENDERERGL);

            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            // density is the display scale relative to a 160 dpi baseline, for example 2.0 on an
            // xhdpi screen, and becomes the native scale.
            scaleFactor = metrics.density;

            // Crash logs go to the plain files directory, and the minidump uploader is looked up
            // by full file name in the app's native library directory.
            File file_assets = context.getDir(Defaults.DEFAULT_DIR_ASSETS, Context.MODE_PRIVATE);
            File file_crashlogs = context.getFilesDir();
            File file_minidump_uploader = new File(context.getApplicationInfo().nativeLibraryDir, Defaults.DEFAULT_FN_MINIDUMP_UPLOAD);
            File file_styles = new File(file_assets, Defaults.DEFAULT_DIR_STYLES);

            Language mapLanguage = Language.getSystemLanguage();

            Language wikiLanguage = Language.getSystemLanguage();

            // Returning false vetoes native initialisation; without a listener the check is
            // skipped.
            if (preInitializationListener != null) {
                if (! preInitializationListener.beforeNativeInitialization())
                    throw new InitializationError("beforeNativeInitialization() returned false!");
            }

            // Each colour is split into four channels cast to byte, so a channel above 127 arrives
            // negative: blue 227 becomes -29. The device description joins seven Build fields with
            // "|".
            nativeInitRenderer(
                    context.getAssets(),
                    file_crashlogs.getAbsolutePath(),
                    file_minidump_uploader.getAbsolutePath(),
                    Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" +Build.PRODUCT + "|" + Build.BOARD + "|" + Build.HARDWARE,
                    file_styles.getAbsolutePath(),
                    scaleFactor,
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    mapLanguage.toString(),
                    wikiLanguage.toString(),
                    (byte) Color.red(Defaults.COLOR_NO_MAP),
                    (byte) Color.green(Defaults.COLOR_NO_MAP),
                    (byte) Color.blue(Defaults.COLOR_NO_MAP),
                    (byte) Color.alpha(Defaults.COLOR_NO_MAP));
            // Runs only after nativeInitRenderer returned; a failure in either skips the log line
            // and ends in the catch.
            nativeInitServer();

            Log.i(TAG, "Initialized native renderer version " + getVersionName());

        } catch (final Throwable t) {
            throw new InitializationError("Could not initialize renderer", t);
        }
    }

    /**
     * Any native failure here, such as a missing JNI symbol, is turned into an
     * InitializationError.
     */
    public boolean isSane() throws InitializationError {
        try {
            return nativeIsSane();
        } catch (final Throwable t) {
            throw new InitializationError("Could not call nativeIsSane()", t);
        }
    }

    /**
     * Set once from the screen density in the constructor and not changed afterwards.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // Maps
    // ----------------------------------------------------------------------------------------------------------------------

    private static final int MAX_MAPS_TO_SEND_PER_BATCH = 64;

    /**
     * Sends the maps in chunks of up to 64, as parallel arrays in which index i of every array
     * describes the same map, with mapsSent as the offset into the list. For 150 maps the calls
     * carry 64, 64 and 22 entries. An empty list still makes one native call with count 0, because
     * the do-while body runs before its test.
     */
    public void addMaps(final List<Map> maps) {

        int mapsRemaining = maps.size();
        int mapsSent = 0;

        do {
            final int mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);
            String[] mapFileNames = new String[mapCount];
            int[] mapIDs = new int[mapCount];
            int[] languageStyles = new int[mapCount];
            long[] stylesheetCreatedAts = new long[mapCount];
            String[] mapStyleSheets = new String[mapCount];

            for (int i=0; i<mapCount; ++i) {
                Map m = maps.get(mapsSent + i);
                mapFileNames[i] = m.getUlmbin().getAbsolutePath();
                mapIDs[i] = m.getMapID();
                languageStyles[i] = m.getLanguageStyle().getStyle();
                stylesheetCreatedAts[i] = m.getStyle().getCreatedAt();
                mapStyleSheets[i] = m.getStyle().getName();
            }

            nativeAddMaps(mapFileNames, mapIDs, languageStyles, stylesheetCreatedAts, mapStyleSheets, mapCount);
            mapsRemaining -= mapCount;
            mapsSent += mapCount;

        } while (mapsRemaining > 0);
    }

    /**
     * Wraps the single map in a list so it goes through the same batching path.
     */
    public void addMap(Map m) {
        List<Map> list = new LinkedList<>();
        list.add(m);
        addMaps(list);
    }

    /**
     * Only the ulmbin file path identifies a map for removal; batch size and the empty-list case
     * work as in addMaps.
     */
    public void removeMaps(final List<Map> maps) {

        int mapsRemaining = maps.size();
        int mapsSent = 0;

        do {
            final int mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);
            String[] mapFileNames = new String[mapCount];

            for (int i=0; i<mapCount; ++i) {
                Map m = maps.get(mapsSent + i);
                mapFileNames[i] = m.getUlmbin().getAbsolutePath();
            }

            nativeRemoveMaps(mapFileNames, mapCount);
            mapsRemaining -= mapCount;
            mapsSent += mapCount;

        } while (mapsRemaining > 0);
    }

    /**
     * A null File fails on getAbsolutePath before the String overload's null check is reached.
     */
    public void removeMap(File ulmbin) {
        removeMap(ulmbin.getAbsolutePath());
    }

    /**
     * A null path is ignored; otherwise a one-element array is sent directly, without the batching
     * loop.
     */
    public void removeMap(String ulmbin) {
        if (ulmbin != null) {
            String[] mapFileNames = new String[1];
            mapFileNames[0] = ulmbin;
            nativeRemoveMaps(mapFileNames, 1);
        }
    }

    public int getMapIDForLatLng(double lat, double lng) {
        return nativeGetMapIDForLatLng(lat, lng);
    }

    /**
     * Native trim levels 0 to 7 in declaration order; each value equals the constant's ordinal,
     * and fromInt relies on that match.
     */
    public enum TrimMemoryVerbosity {
        TRIM_MEMORY_RUNNING_MODERATE(0),
        TRIM_MEMORY_RUNNING_LOW(1),
        TRIM_MEMORY_RUNNING_CRITICAL(2),
        TRIM_MEMORY_UI_HIDDEN(3),
        TRIM_MEMORY_BACKGROUND(4),
        TRIM_MEMORY_MODERATE(5),
        TRIM_MEMORY_COMPLETE(6),
        NUM_TRIM_MEMORY_VERBOSITIES(7);

        private final int verbosity;

        private TrimMemoryVerbosity(int type) {
            this.verbosity = type;
        }

        public int toInt() {
            return this.verbosity;
        }

        /**
         * Values outside 0 to 7 give null. fromInt(7) returns NUM_TRIM_MEMORY_VERBOSITIES, since
         * values() has eight entries.
         */
        public static TrimMemoryVerbosity fromInt(int type) {
            TrimMemoryVerbosity[] values = TrimMemoryVerbosity.values();
            return type >= 0 && type < values.length ? values[type] : null;
        }
    }

    /**
     * Maps an Android trim level from ComponentCallbacks2 onto the native scale 0 to 6, so
     * TRIM_MEMORY_UI_HIDDEN becomes 3. Any other level falls back to the default,
     * TRIM_MEMORY_RUNNING_LOW, sent as 1.
     */
    public void freeMemory(int level) {
        int nativeLevel;

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_MODERATE.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_CRITICAL.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_UI_HIDDEN.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_BACKGROUND.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_MODERATE.toInt();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                nativeLevel = TrimMemoryVerbosity.TRIM_MEMORY_COMPLETE.toInt();
                break;
            default:
                nativeLevel = Defaults.DEFAULT_TRIM_MEMORY_VERBOSITY.toInt();
        }

        nativeFreeMemory(nativeLevel);
    }

    public String getVersionName() {
        return nativeGetVersionName();
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // Native Methods & Callbacks
    // ----------------------------------------------------------------------------------------------------------------------

    private long availMem() {
        // Uses the ActivityManager taken in the constructor. With availMem 150 MB and threshold
        // 200 MB, the result is 0.
        final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mem);

        // available memory above the low-memory threshold, never negative
        return Math.max(mem.availMem - mem.threshold, 0);
    }

    /**
     * Forwards the message and its critical flag to the static listener when one is set.
     */
    private void reportError(final String error, final boolean critical) {
        if (errorListener != null) {
            errorListener.reportError(error, critical);
        }
    }

    /** @noinspection JniMissingFunction*/
    private native void nativeInitRenderer(
            final AssetManager assetManager,
            final String crashDumpPath,
            final String minidumpUploadPath,
            final String deviceName,
            final String styleFolderArg,
            final float scale,
            final byte centerIndicatorColorFillRed,
            final byte centerIndicatorColorFillGreen,
            final byte centerIndicatorColorFillBlue,
            final byte centerIndicatorColorFillAlpha,
            final byte centerIndicatorColorStrokeRed,
            final byte centerIndicatorColorStrokeGreen,
            final byte centerIndicatorColorStrokeBlue,
            final byte centerIndicatorColorStrokeAlpha,
            final String defaultDisplayLanguage,
            final String defaultWikipediaLanguage,
            final byte noMapColorRed,
            final byte noMapColorGreen,
            final byte noMapColorBlue,
            final byte noMapColorAlpha);

    /** @noinspection JniMissingFunction*/
    private native void nativeInitServer();

    /** @noinspection JniMissingFunction*/
    private native void nativeReleaseRenderer();

    /** @noinspection JniMissingFunction*/
    private native boolean nativeIsSane();

    /** @noinspection JniMissingFunction*/
    private native void nativeAddMaps(final String[] mapFileNameArg, final int[] mapIDArg, final int[] languageStyles,
                                      final long[] stylesheetCreatedAts, final String[] mapStyleSheets,
                                      final int count);

    /** @noinspection JniMissingFunction*/
    private native void nativeRemoveMaps(final String[] mapFileNameArg, final int count);

    /** @noinspection JniMissingFunction*/
    private native String nativeGetVersionName();

    /** @noinspection JniMissingFunction*/
    private native void nativeFreeMemory(int level);

    /** @noinspection JniMissingFunction */
    private native int nativeGetMapIDForLatLng(final double latitude, final double longitude);
}
