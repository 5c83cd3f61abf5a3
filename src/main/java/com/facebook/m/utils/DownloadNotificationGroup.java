/*
 * Posts a standalone, dismissible notification for one finished download, titled with the movie
 * and naming the resolution, with the poster as large icon when one is given. Each post takes a
 * fresh id from the clock, so finished downloads accumulate in the Downloaded group instead of
 * replacing each other. Tapping it opens the app on the downloading page.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;

import core.sdk.R;

public class DownloadNotificationGroup {
    public static final String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

    /**
     * Package-private, so only code in this package can create it, and constructing it posts the
     * notification immediately.
     */
    DownloadNotificationGroup(@NonNull Context context, @NonNull Movix movix, @NonNull FilePlayer filePlayer, @Nullable Bitmap bitmap) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelHelper.getNotificationChannelDownloaded(context);
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }

        String title = movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml().toString();
        // For example, a filePlayer resolution is appended in parentheses after the downloaded
        // text, and with no filePlayer the text stands alone.
        String content = context.getString(com.arrowee.movie.hd.R.string.video_downloaded) + (filePlayer != null ? " (" + filePlayer.getResolution() + ")" : "");

        builder.setSmallIcon(R.drawable.ic_done_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setShowWhen(true);
        builder.setLargeIcon(bitmap);
        builder.setColor(ContextCompat.getColor(context, R.color.red_90));
        builder.setColorized(true);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setCategory(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));

        // Casting the millisecond clock to int keeps only its low 32 bits. Those bits differ
        // between posts made in different milliseconds, so earlier downloaded notifications stay
        // in place.
        int id = (int) System.currentTimeMillis();
        NotificationManagerCompat.from(context).notify(id, builder.build());

    }
}
