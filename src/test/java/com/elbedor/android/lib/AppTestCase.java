package com.elbedor.android.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.billing.util.IabHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.sync.HubSyncService;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.standin.HostContentResolver;
import com.elbedor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in server, which is
 * started once and named by the setting elbedor.server before the app reads it. The app's
 * process-wide singletons are dropped after each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static, so every test class in the JVM shares one server, built from the stubs/server
     * directory.
     */
    protected static StandInServer server;
    /**
     * A cached pool, so nested or parallel inBackground calls never wait for a free thread.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    @BeforeClass
    public static void startServer() throws Exception {
        // Locking on the class and checking for null start the server only once, even if classes
        // start concurrently, and set the server property before any app code can read it.
        synchronized (AppTestCase.class) {
            if (server == null) {
                server = new StandInServer(new File("stubs/server"));
                System.setProperty(Const.PROPERTY_SERVER, server.getBaseUrl());
            }
        }
    }

    /**
     * The device has room for downloads: 2 GB free on the app's storage.
     */
    @Before
    public void freeSpace() {
        // Robolectric's ShadowStatFs counts 4096-byte blocks: 1<<19 = 524288 free and available
        // blocks give 2 GB, out of 1<<20 blocks, or 4 GB in all.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void dropSingletons() throws Exception {
        // the hub syncs the app asked for end with its test, so none reaches the next test's app
        await(() -> HostContentResolver.getOpenSyncs() == 0);
        // Done only after the wait above, so no running sync sees a singleton being dropped.
        MapRendererGL.release();
        IabHelper.resetStoreForTest();
        server.setDown(false);
        server.setDownloadChunkDelay(0);
        PoiDetailFragment.isWikiDownloading = false;
        // Each class's private static "instance" is cleared, so the next getInstance builds a
        // fresh one.
        for (Class<?> c : new Class<?>[]{PreferenceHelper.class, UnlockHelper.class, UserFeatureHelper.class, ElbedorHub.class, LocationEngine.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(ElbedorActivity.class, "setupDone", false);
        setStatic(HubSyncService.class, "syncAdapter", null);
        // The support library's own singleton, which holds the receivers that tests registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Throws NoSuchFieldException if the class has no field by that name; setAccessible lets
     * private statics be written.
     */
    protected static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs work off the main thread, as the app does, while the main looper keeps delivering.
     */
    protected static <T> T inBackground(Callable<T> work) throws Exception {
        Future<T> result = background.submit(work);
        // A 30 s limit turns a hung task into a failure instead of a stuck run.
        long end = System.currentTimeMillis() + 30000;
        while (!result.isDone()) {
            // Idled on each turn, so work that posts to the main thread and waits on it can
            // finish.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("background work did not finish");
            }
            Thread.sleep(5);
        }
        // One last idle delivers what the work posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Rethrows any failure inside the work, wrapped in ExecutionException.
        return result.get();
    }

    /**
     * Runs what the main looper has queued.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks for a hub sync, as the app does, and waits for it and every sync asked for before it
     * to end.
     */
    protected static void sync() throws Exception {
        ElbedorHub.getInstance().requestSync();
        await(() -> HostContentResolver.getOpenSyncs() == 0);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Lets the main looper run, a frame at a time, until the condition holds.
     */
    protected static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            // Each turn advances the main looper's clock by 16 ms, about one frame at 60 Hz, so
            // delayed messages come due. The condition is checked before the first turn, so one
            // that already holds returns at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            // The short sleep lets background threads make progress between checks.
            Thread.sleep(5);
        }
    }
}
