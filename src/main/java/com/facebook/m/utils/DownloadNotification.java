/*
 * Drives one ongoing download notification with a fixed id, built from custom RemoteViews that
 * reflect the current download state. The constructor prepares a base NotificationCompat builder
 * on the downloading channel and starts fetching the movie poster. Each state method (started,
 * connected, progress, pause, retry, error, completed) rebuilds the views on the shared builder
 * and re-posts it under the same id, so each call replaces the previous one. The poster arrives
 * asynchronously and appears only in views built after it lands. On completion, a separate
 * downloaded notification is posted as well.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;
import com.facebook.m.services.DownloadService;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import core.logger.Log;
import core.sdk.R;
import core.sdk.utils.BitmapManager;
import core.sdk.utils.ConvertValueUtil;

import org.joda.time.DateTime;

public class DownloadNotification {

    /**
     * Fixed id, so every post from any instance overwrites the same notification instead of
     * stacking new ones.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;
    private static final String NOTIFICATION_DOWNLOADING_GROUP = "Downloading";
    private Context context = null;
    private Movix movix = null;
    private FilePlayer filePlayer = null;

    /**
     * Shared by all state methods. getRemoteViews also changes its content title and text, so the
     * most recent state call decides what the collapsed text shows.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * Scaled poster. It stays null until the asynchronous load started in loadImage succeeds.
     */
    private Bitmap image = null;

    /**
     * With a null filePlayer, movix stays null too, so the title falls back to the app name, no
     * resolution is shown and no poster is loaded.
     */
    public DownloadNotification(@NonNull Context ctx, @Nullable FilePlayer filePlayer) {
        context = ctx;
        if (filePlayer != null) {
            this.filePlayer = filePlayer;
            this.movix = filePlayer.getMovix();
        }
        builder = getDownloadingNotificationBuilder();
        loadImage();
    }

    private NotificationCompat.Builder getDownloadingNotificationBuilder() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // From Android O onward, notifications need a channel, so the builder is recreated with
        // the downloading channel's id. Older versions keep the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelHelper.getNotificationChannelDownloading(context);
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(com.arrowee.movie.hd.R.string.prepare_download));
        builder.setGroup(NOTIFICATION_DOWNLOADING_GROUP);
        builder.setColor(ContextCompat.getColor(context, com.arrowee.movie.hd.R.color.colorPrimaryDark));
        // Tapping the notification body opens the app on the downloading page.
        builder.setContentIntent(getPendingIntentApp(context));

        return builder;
    }


    /**
     * Also used by DownloadNotificationGroup. Request code 0 with the same intent means every
     * caller resolves to the same PendingIntent. From Android S onward, FLAG_IMMUTABLE is used
     * because a mutability flag is required there. Earlier versions use FLAG_UPDATE_CURRENT, which
     * refreshes the extras of an existing one.
     */
    public static PendingIntent getPendingIntentApp(Context ctx) {
        Intent intent = new Intent(ctx, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_GO_TO_PAGE", "PAGE_DOWNLOADING");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(ctx,
                    0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(ctx,
                    0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent getPendingIntentCancel(Context ctx) {
        // Uses getForegroundService from O onward, where apps in the background cannot start plain
        // services, and getService before O. The flag choice follows the same S split as
        // getPendingIntentApp. The pause and resume builders below repeat this pattern with their
        // own intents.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getForegroundService(ctx,
                        0, DownloadService.getIntentStop(ctx),
                        PendingIntent.FLAG_IMMUTABLE)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(ctx,
                                0, DownloadService.getIntentStop(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(ctx,
                                0, DownloadService.getIntentStop(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getPendingIntentPause(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getForegroundService(ctx,
                        0, DownloadService.getIntentPause(ctx),
                        PendingIntent.FLAG_IMMUTABLE)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(ctx,
                                0, DownloadService.getIntentPause(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(ctx,
                                0, DownloadService.getIntentPause(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private PendingIntent getPendingIntentResume(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getForegroundService(ctx,
                        0, DownloadService.getIntentResume(ctx),
                        PendingIntent.FLAG_IMMUTABLE)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(ctx,
                                0, DownloadService.getIntentResume(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(ctx,
                                0, DownloadService.getIntentResume(ctx),
                                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Overload for states that carry no progress data: offsets are zero and there is no speed.
     */
    private RemoteViews getRemoteViews(@LayoutRes int notificationLayout, DownloadCause cause) {
        return getRemoteViews(notificationLayout, cause, 0, 0, null);
    }

    private RemoteViews getRemoteViews(@LayoutRes int notificationLayout, DownloadCause cause, long currentOffset, long totalLength, @Nullable SpeedCalculator speedCalculator) {
        // Builds the info line, starting with the current time on a 24-hour or 12-hour clock to
        // match the device setting, for example " | 14:05". The resolution and speed are appended
        // after it, each behind its own " | " separator.
        String info = DateFormat.is24HourFormat(context) ?
                " | " + (new DateTime()).toString("HH:mm") :
                " | " + (new DateTime()).toString("hh:mm a");

        if (filePlayer != null) info += " | " + filePlayer.getResolution();

        if (speedCalculator != null) info += " | "+speedCalculator.speed();

        builder.setContentTitle(context.getString(R.string.app_name));
        RemoteViews notificationViews = new RemoteViews(context.getPackageName(), notificationLayout);

        notificationViews.setImageViewResource(com.arrowee.movie.hd.R.id.smallIcon, R.drawable.ic_cloud_download_blue_dark_24dp);
        notificationViews.setTextViewText(com.facebook.R.id.time, info);
        notificationViews.setTextViewText(
                com.facebook.R.id.title,
                movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml());

        // Every optional view is hidden first, so the switch below only has to reveal what each
        // state needs. The poster appears only once loadImage has set image.
        notificationViews.setInt(com.facebook.R.id.image, "setVisibility", View.GONE);
        if (image != null) {
            notificationViews.setImageViewBitmap(com.facebook.R.id.image, image);
            notificationViews.setInt(com.facebook.R.id.image, "setVisibility", View.VISIBLE);
        }

        notificationViews.setInt(com.facebook.R.id.message, "setVisibility", View.GONE);

        notificationViews.setInt(com.arrowee.movie.hd.R.id.progressBar, "setVisibility", View.GONE);
        notificationViews.setInt(com.arrowee.movie.hd.R.id.downloadProgressStatus, "setVisibility", View.GONE);

        notificationViews.setInt(com.arrowee.movie.hd.R.id.actionPause, "setVisibility", View.GONE);
        notificationViews.setInt(com.arrowee.movie.hd.R.id.actionCancel, "setVisibility", View.GONE);
        notificationViews.setInt(com.arrowee.movie.hd.R.id.actionResume, "setVisibility", View.GONE);

        // COMPLETED and RETRY have no case here, so those states show only the icon, title, info
        // line and poster.
        switch (cause) {
            case PREPARE:
            case CONNECTED:
                notificationViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                notificationViews.setTextViewText(com.facebook.R.id.message, context.getString(com.arrowee.movie.hd.R.string.prepare_download));
                builder.setContentText(context.getString(com.arrowee.movie.hd.R.string.prepare_download));
                break;
            case RUNNING:
                notificationViews.setTextViewText(com.arrowee.movie.hd.R.id.downloadProgressStatus, ConvertValueUtil.getProgressDisplayLine(currentOffset, totalLength));
                // setProgressBar takes ints, so both lengths are scaled down to fit one.
                long scale = totalLength / Integer.MAX_VALUE + 1;
                // Worked example: a 5,000,000,000-byte file gives scale 5,000,000,000 /
                // 2,147,483,647 + 1 = 3. The max becomes 1,666,666,666, and an offset of
                // 3,000,000,000 becomes 1,000,000,000. Lengths up to Integer.MAX_VALUE keep scale
                // 1.
                notificationViews.setProgressBar(com.arrowee.movie.hd.R.id.progressBar, (int) (totalLength / scale), (int) (currentOffset / scale), false);

                builder.setContentText(context.getString(R.string.downloading));
                notificationViews.setInt(com.arrowee.movie.hd.R.id.progressBar, "setVisibility", View.VISIBLE);
                notificationViews.setInt(com.arrowee.movie.hd.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                notificationViews.setInt(com.arrowee.movie.hd.R.id.actionCancel, "setVisibility", View.VISIBLE);
                notificationViews.setInt(com.arrowee.movie.hd.R.id.actionPause, "setVisibility", View.VISIBLE);
                break;
            case PAUSED:
                notificationViews.setInt(com.arrowee.movie.hd.R.id.actionCancel, "setVisibility", View.VISIBLE);
                notificationViews.setInt(com.arrowee.movie.hd.R.id.actionResume, "setVisibility", View.VISIBLE);

                notificationViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                notificationViews.setTextViewText(com.facebook.R.id.message, context.getString(com.arrowee.movie.hd.R.string.download_paused));
                builder.setContentText(context.getString(com.arrowee.movie.hd.R.string.download_paused));
                break;

            case FAILED:
                notificationViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                notificationViews.setTextViewText(com.facebook.R.id.message, context.getString(com.arrowee.movie.hd.R.string.download_failed));
                builder.setContentText(context.getString(com.arrowee.movie.hd.R.string.download_failed));
                break;
        }

        // Click intents are attached to all three buttons in every state. Only the buttons the
        // switch made visible can actually be tapped.
        notificationViews.setOnClickPendingIntent(com.arrowee.movie.hd.R.id.actionPause, getPendingIntentPause(context));
        notificationViews.setOnClickPendingIntent(com.arrowee.movie.hd.R.id.actionCancel, getPendingIntentCancel(context));
        notificationViews.setOnClickPendingIntent(com.arrowee.movie.hd.R.id.actionResume, getPendingIntentResume(context));

        return notificationViews;
    }


    /**
     * Subscribes on the UI-thread executor, so image is written on the main thread. State calls
     * made before the result arrives render without a poster, and nothing is re-posted when it
     * does arrive.
     */
    private void loadImage() {
        if (movix != null) {
            DataSource<CloseableReference<CloseableImage>> dataSource = movix.getPosterImageDataSource();
            if (dataSource != null) {
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Log.i(dataSource);
                    }

                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // Passes the decoded bitmap through BitmapManager.scaleDown with 200 as
                        // the size argument, so the RemoteViews carry a smaller bitmap than the
                        // original.
                        image = BitmapManager.scaleDown(bitmap, 200f, false);
                        Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        Log.i("Bitmap resize : " + image.getWidth() + "x" + image.getHeight());

                    }
                }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    }

    private void notifyNotification() {
        // Any Throwable from posting is logged and swallowed, so a failed notify cannot propagate
        // into the download callbacks that called the state method.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable ex) {
            Log.e(ex);
        }
    }

    public void completed() {
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.COMPLETED));
        // Clearing the big view means the expanded form shows nothing beyond the COMPLETED
        // collapsed view.
        builder.setCustomBigContentView(null);

        notifyNotification();

        // Posts the separate "downloaded" notification
        new DownloadNotificationGroup(context, movix, filePlayer, image);

    }

    public void canceled() {
    }

    public void connected() {
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.CONNECTED));
        builder.setCustomBigContentView(null);

        notifyNotification();
    }

    public void error(Exception e) {
        Log.e(e);
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.FAILED));
        builder.setCustomBigContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_big, DownloadCause.FAILED));

        notifyNotification();
    }

    /**
     * Returns the same builder the state methods change, so anything built from it reflects the
     * latest state that was applied.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void pause() {

        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.PAUSED));
        builder.setCustomBigContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_big, DownloadCause.PAUSED));

        notifyNotification();
    }

    public void progress(long currentOffset, long totalLength, SpeedCalculator speedCalculator) {
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.RUNNING, currentOffset, totalLength, speedCalculator));
        builder.setCustomBigContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_big, DownloadCause.RUNNING, currentOffset, totalLength, speedCalculator));

        notifyNotification();
    }

    public void retry() {
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.RETRY));
        builder.setCustomBigContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_big, DownloadCause.RETRY));

        notifyNotification();
    }

    public void started() {
        // Only the collapsed view is set, so on a new instance there is no custom expanded view
        // until a later state adds one.
        builder.setCustomContentView(getRemoteViews(com.arrowee.movie.hd.R.layout.notification_downloading_small, DownloadCause.PREPARE));

        notifyNotification();
    }
}
