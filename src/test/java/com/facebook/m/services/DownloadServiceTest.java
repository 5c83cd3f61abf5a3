/*
 * Robolectric tests that run DownloadService against LocalServer and check the downloading
 * notification by inflating its RemoteViews. Helpers start the service with a FilePlayer, find
 * views in the posted notification, and pass button clicks back to the service as intents. await
 * moves the test along: each loop releases one server chunk and idles the main looper 100 ms,
 * until a condition holds or 30 real seconds pass. Each test gets a fresh server holding a
 * 200,000-byte body from a fixed seed; the last two tests call DownloadNotification directly to
 * check large-file progress and the case with no FilePlayer.
 */
package com.facebook.m.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arrowee.movie.hd.R;
import com.facebook.ads.model.FilePlayer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.m.LocalServer;
import com.facebook.m.network.model.Movix;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.facebook.m.utils.DownloadNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** J1-J7: DownloadService downloads from a local server, driven through its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Static, but refilled from seed 1 in every setUp, so each test compares against the same
     * bytes.
     */
    private static final byte[] BODY = new byte[200_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private LocalServer server;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(BODY);
        // Registers StatFs figures of 100,000 blocks, all free and available, for the download
        // directory.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        server = new LocalServer();
        // The saved file takes its name from this path; downloaded() reads it back as movie.mp4.
        server.files.put("/movie.mp4", BODY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String path, String poster) {
        FilePlayer filePlayer = new FilePlayer(server.url(path), "720p", new Movix("Heat", "1995", poster));
        // startCommand(0, 1) delivers the download intent with no flags and start id 1, as the
        // first start of the service.
        service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentDownload(app, filePlayer)).create().startCommand(0, 1);
    }

    private Notification downloading() {
        return shadowOf(manager).getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID);
    }

    private View view(int id) {
        Notification notification = downloading();
        // Returns null when no downloading notification or custom view is posted, so shows()
        // reports false instead of throwing.
        return notification == null || notification.contentView == null ? null : notification.contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private boolean shows(int id) {
        View view = view(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a notification button: Android hands its intent to the service. */
    private void click(int id) {
        // performClick fires the button's PendingIntent, which Robolectric records as a started
        // service; that intent is then handed to the same service instance.
        view(id).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    /** Steps the clock, a chunk of the download a step, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // One permit lets the server send one more 4096-byte chunk, so the download advances
            // at most one chunk per step.
            server.chunks.release();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private Notification downloaded() throws Exception {
        // Waits for the service to stop first, because completed() ends the service only after the
        // whole body is written.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertArrayEquals(BODY, Files.readAllBytes(new File(app.getFilesDir(), "movie.mp4").toPath()));
        // The completion notification is found by its channel id; get() fails the test if none was
        // posted.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "downloaded".equals(n.getChannelId())).findFirst().get();
    }

    @Test
    public void downloadCompletes() throws Exception {
        start("/movie.mp4", null);
        await(() -> shows(R.id.progressBar));
        assertEquals(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("downloading", downloading().getChannelId());
        assertEquals("Heat (1995)", text(R.id.title));
        // The current size may be in B or kB depending on how far the download got, for example
        // "8.2 kB / 200.0 kB".
        assertTrue(text(R.id.downloadProgressStatus).matches("[\\d.]+ k?B / 200.0 kB"));
        assertTrue(shows(R.id.actionPause) && shows(R.id.actionCancel) && !shows(R.id.actionResume));
        // No poster was given, so the image view stays hidden and, later, there is no large icon.
        assertFalse(shows(R.id.image));
        Notification done = downloaded();
        assertEquals("Heat (1995)", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Video downloaded (720p)", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(done.getLargeIcon());
    }

    @Test
    public void pauseAndResume() throws Exception {
        start("/movie.mp4", null);
        await(() -> shows(R.id.actionPause));
        click(R.id.actionPause);
        await(() -> shows(R.id.actionResume));
        // Paused state: a paused message, Cancel still offered, and Resume in place of Pause.
        assertEquals(app.getString(R.string.download_paused), text(R.id.message));
        assertTrue(shows(R.id.actionCancel) && !shows(R.id.actionPause));
        click(R.id.actionResume);
        downloaded();
        // The last range start is where the resumed request began; being strictly between 0 and
        // the length shows the download continued mid-file.
        int resumedAt = server.rangeStarts.get(server.rangeStarts.size() - 1);
        assertTrue(resumedAt > 0 && resumedAt < BODY.length);
    }

    @Test
    public void cancel() throws Exception {
        start("/movie.mp4", null);
        await(() -> shows(R.id.actionCancel));
        click(R.id.actionCancel);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // Stop removes the downloading notification, matching STOP_FOREGROUND_REMOVE in the
        // service.
        assertNull(downloading());
    }

    @Test
    public void failedDownload() throws Exception {
        start("/missing", null);
        // The server answers /missing with 404, so the task ends in error and the service stops,
        // leaving the failure notification in place.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.download_failed), text(R.id.message));
        // The expanded layout must show the same failure message as the collapsed one.
        View big = downloading().bigContentView.apply(app, new FrameLayout(app));
        assertEquals(text(R.id.message), ((TextView) big.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void tapOpensDownloadingPage() {
        start("/movie.mp4", null);
        // Only the PendingIntent's saved intent is checked; no activity is launched.
        Intent intent = shadowOf(downloading().contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PAGE_DOWNLOADING", intent.getStringExtra("EXTRA_GO_TO_PAGE"));
    }

    /** J7: the poster, once loaded, shows from the next update, its longer side 200 px. */
    @Test
    public void posterShows() throws Exception {
        String poster = server.url("/poster.png");
        start("/movie.mp4", poster);
        // Waits in real time, up to 6000 x 5 ms, for Fresco to cache the poster, because the
        // notification picks it up only at a later update.
        for (int i = 0; i < 6000 && !Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(poster)); i++) Thread.sleep(5);
        await(() -> shows(R.id.image));
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.image)).getDrawable()).getBitmap();
        // 133 x 200: the height, the longer side, is 200 px and the width keeps the poster's
        // aspect ratio.
        assertEquals(133, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertNotNull(downloaded().getLargeIcon());
    }

    /** Over 2 GB: half the file, half the bar. */
    @Test
    public void bigFileProgress() {
        // 3e9 and 6e9 exceed the int range, so only the ratio of progress to max is checked,
        // within 0.01; a null FilePlayer and a null speed calculator are accepted.
        new DownloadNotification(app, null).progress(3_000_000_000L, 6_000_000_000L, null);
        ProgressBar bar = (ProgressBar) view(R.id.progressBar);
        assertEquals(0.5, (double) bar.getProgress() / bar.getMax(), 0.01);
    }

    /** J7: without a FilePlayer the title is the app's name and there is no image. */
    @Test
    public void noFilePlayer() {
        new DownloadNotification(app, null).progress(1, 2, null);
        // With no FilePlayer, the title falls back to the app name.
        assertEquals(app.getString(R.string.app_name), text(R.id.title));
        assertFalse(shows(R.id.image));
    }
}
