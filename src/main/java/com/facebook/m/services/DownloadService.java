/*
 * Foreground service that runs one okdownload task at a time. A start intent with no action
 * carries the FilePlayer; it builds the notification, enters the foreground and enqueues a
 * download into getFilesDir(). Later intents with the pause, resume or stop action act on that
 * same task. The listener passes each okdownload callback to DownloadNotification and ends the
 * service on completion, on error, or on a cancel that did not come from pause. The paused flag,
 * set before any cancel, is how canceled() tells a pause from a stop.
 */
package com.facebook.m.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.utils.DownloadNotification;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

/**
 * Downloads a FilePlayer's file into the app's storage, in the foreground under DownloadNotification,
 * whose buttons send the pause, resume and stop actions.
 */
public class DownloadService extends Service {
    public static final String EXTRA_FILE_PLAYER = "EXTRA_FILE_PLAYER";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String ACTION_RESUME = "ACTION_RESUME";

    /**
     * Created by the action-less start; the pause, resume and stop branches expect that start to
     * have run earlier in this service instance.
     */
    private DownloadNotification notification;
    private DownloadTask task;
    /**
     * Read by canceled() to decide whether to keep the service alive with a resume button or to
     * end it.
     */
    private boolean paused = false;

    public static Intent getIntentDownload(Context ctx, FilePlayer filePlayer) {
        return new Intent(ctx, DownloadService.class).putExtra(EXTRA_FILE_PLAYER, filePlayer);
    }

    public static Intent getIntentStop(Context ctx) {
        return new Intent(ctx, DownloadService.class).setAction(ACTION_STOP);
    }

    public static Intent getIntentPause(Context ctx) {
        return new Intent(ctx, DownloadService.class).setAction(ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context ctx) {
        return new Intent(ctx, DownloadService.class).setAction(ACTION_RESUME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            FilePlayer filePlayer = (FilePlayer) intent.getSerializableExtra(EXTRA_FILE_PLAYER);
            notification = new DownloadNotification(this, filePlayer);
            startForeground(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, notification.getBuilder().build());
            // okdownload picks the file name; the tests find the download of /movie.mp4 saved as
            // movie.mp4 in getFilesDir().
            task = new DownloadTask.Builder(filePlayer.getUrl(), getFilesDir()).build();
            task.enqueue(listener);
        } else if (ACTION_PAUSE.equals(action)) {
            // The flag is set before cancel() so that canceled() already sees it and shows the
            // paused state instead of ending the service.
            paused = true;
            task.cancel();
        } else if (ACTION_RESUME.equals(action)) {
            paused = false;
            // Re-enqueuing the same task lets okdownload continue from its stored offset; the
            // tests see the resumed request start strictly inside the file.
            task.enqueue(listener);
        } else if (ACTION_STOP.equals(action)) {
            paused = false;
            // A running task ends in canceled(); a paused one has nothing left to cancel.
            if (!OkDownload.with().downloadDispatcher().cancel(task)) end(ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent, which this method would not handle.
        return START_NOT_STICKY;
    }

    /** Leaves the foreground, keeping (detach) or taking away (remove) the notification. */
    private void end(int stopForegroundFlags) {
        ServiceCompat.stopForeground(this, stopForegroundFlags);
        stopSelf();
    }

    private final DownloadListener3 listener = new DownloadListener3() {
        private final SpeedCalculator speedCalculator = new SpeedCalculator();
        // Offset seen at the previous callback, so that only newly received bytes are fed to the
        // speed calculator.
        private long lastOffset;

        @Override
        protected void started(DownloadTask task) {
            notification.started();
        }

        @Override
        public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            // Reset on every connection, including after a resume, so the paused time and the
            // bytes fetched earlier do not count toward the speed.
            speedCalculator.reset();
            lastOffset = currentOffset;
            notification.connected();
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, long totalLength) {
            // Only the difference is counted: offsets 8192 then 12288 add 4096 bytes to the speed
            // sample.
            speedCalculator.downloading(currentOffset - lastOffset);
            lastOffset = currentOffset;
            notification.progress(currentOffset, totalLength, speedCalculator);
        }

        @Override
        public void retry(DownloadTask task, ResumeFailedCause cause) {
            notification.retry();
        }

        @Override
        protected void completed(DownloadTask task) {
            notification.completed();
            // Detach keeps the completed notification on screen after the service stops.
            end(ServiceCompat.STOP_FOREGROUND_DETACH);
        }

        @Override
        protected void canceled(DownloadTask task) {
            // Pausing cancels the task too: the notification then offers to resume it.
            if (paused) {
                notification.pause();
            } else {
                notification.canceled();
                end(ServiceCompat.STOP_FOREGROUND_REMOVE);
            }
        }

        @Override
        protected void error(DownloadTask task, Exception e) {
            notification.error(e);
            // As on completion, detach leaves the failure notification visible after the service
            // stops.
            end(ServiceCompat.STOP_FOREGROUND_DETACH);
        }

        @Override
        protected void warn(DownloadTask task) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
