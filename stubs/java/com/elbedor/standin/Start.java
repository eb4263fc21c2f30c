/*
 * The app's start on this machine, where Robolectric is its host (stubs/start.sh runs it): starts
 * the stand-in server, names it in the setting elbedor.server, starts the launcher activity that
 * the manifest names, follows the screens and services the app starts while it runs for a few
 * seconds, then prints what the screen shows and saves a screenshot to target/start-screen.png.
 */
package com.elbedor.standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class Start {

    private static final int RUN_SECONDS = 5;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("stubs/server"));
        System.setProperty("elbedor.server", server.getBaseUrl());
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {HostAccountManager.class, HostContentResolver.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        private final Map<String, ActivityController<? extends Activity>> screens = new HashMap<>();
        private Activity top;

        @Test
        public void runTheApp() throws Exception {
            File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            // The app's storage gets this disk's usable space counted in 4096-byte blocks, with
            // the total twice that, each clamped to int.
            long free = new File(".").getUsableSpace() / 4096;
            ShadowStatFs.registerStats(storage, (int) Math.min(free * 2, Integer.MAX_VALUE), (int) Math.min(free, Integer.MAX_VALUE),
                    (int) Math.min(free, Integer.MAX_VALUE));

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));

            long end = System.currentTimeMillis() + RUN_SECONDS * 1000L;
            while (System.currentTimeMillis() < end) {
                HostServices.startRequested();
                Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    open(next);
                }
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
                screenshot();
                Thread.sleep(10);
            }
            report();
        }

        /**
         * A screen already running gets the new intent (the map screen is single-task); another
         * is created and the one before it paused.
         */
        private void open(Intent intent) throws Exception {
            String name = intent.getComponent().getClassName();
            ActivityController<? extends Activity> screen = screens.get(name);
            if (screen != null && !screen.get().isFinishing()) {
                screen.pause().newIntent(intent).resume();
            } else {
                if (top != null && !top.isFinishing()) {
                    screens.get(top.getClass().getName()).pause();
                }
                screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                screens.put(name, screen);
            }
            if (!screen.get().isFinishing()) {
                top = screen.get();
            }
        }

        private Bitmap screenshot() {
            View root = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            return bitmap;
        }

        private void report() throws Exception {
            System.out.println("Screen: " + top.getClass().getSimpleName());
            printTexts(top.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
