/*
 * Manual Robolectric harness that downloads a real URL. It builds the launcher activity, registers
 * StatFs figures for the files dir, builds a Movix and FilePlayer from system properties, and
 * starts DownloadService. It then polls for up to 6000 steps of 100 ms, about ten minutes, and
 * prints each notification whenever its rendered text changes. At the end it lists the files saved
 * in getFilesDir().
 */
package com.facebook.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.network.model.Movix;
import com.facebook.m.services.DownloadService;
import com.facebook.m.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Runs the app in its host and downloads -Durl (see the README); not part of the tests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLauncher {

    @Test
    public void download() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Registers StatFs figures of 1 << 20 blocks, all free and available, for the directory
        // the download is written to.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Missing properties fall back to defaults; a missing poster stays null, so no poster is
        // fetched.
        Movix movix = new Movix(System.getProperty("title", "Movie"), System.getProperty("year", ""), System.getProperty("poster"));
        // url has no default, so the run needs -Durl.
        FilePlayer filePlayer = new FilePlayer(System.getProperty("url"), System.getProperty("resolution", "720p"), movix);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                DownloadService.getIntentDownload(app, filePlayer)).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Map<Integer, String> shown = new HashMap<>();
        boolean running = true;
        // The stop state is read at the start of each step, so the step in which the stop is seen
        // still runs and prints the final notifications.
        for (int i = 0; running && i < 6000; i++) {
            running = !shadowOf(service.get()).isStoppedBySelf();
            // The app's clock runs with the real one.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                String text = describe(app, posted.getNotification());
                // put returns the previous text for that id, so a line is printed only when a
                // notification is new or its text changed.
                if (!text.equals(shown.put(posted.getId(), text))) System.out.println(text);
            }
        }
        for (File file : app.getFilesDir().listFiles()) {
            System.out.println("Saved " + file + " (" + file.length() + " bytes)");
        }
    }

    /** The channel, title and text, then the texts of the custom view's visible views. */
    private static String describe(Application app, Notification notification) {
        StringBuilder text = new StringBuilder("[" + notification.getChannelId() + "] "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The custom layout is inflated into a throwaway FrameLayout so that its TextViews can be
        // read.
        if (notification.contentView != null) appendTexts(notification.contentView.apply(app, new FrameLayout(app)), text);
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text) {
        // A hidden view and all its children are skipped, so text inside gone or invisible parents
        // never prints.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) text.append("\n    ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
