/*
 * Supplies the two notification channels used by the download notifications. Each channel is
 * looked up by its fixed id and created only when the NotificationManager has none, so repeated
 * calls return the one registered channel.
 */
package com.facebook.m.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.StringRes;

import com.arrowee.movie.hd.R;

/**
 * The app's notification channels, each created on first use.
 */
public class NotificationChannelHelper {
    public static final String CHANNEL_DOWNLOADING = "downloading";
    public static final String CHANNEL_DOWNLOADED = "downloaded";

    public static NotificationChannel getNotificationChannelDownloading(Context context) {
        // Low importance: progress updates make no sound.
        return getNotificationChannel(context, CHANNEL_DOWNLOADING, R.string.downloading, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNotificationChannelDownloaded(Context context) {
        return getNotificationChannel(context, CHANNEL_DOWNLOADED, R.string.channel_downloaded, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * When the channel already exists the create branch is skipped, so later changes to the name
     * string or importance here never reach a channel that was already registered.
     */
    private static NotificationChannel getNotificationChannel(Context context, String id, @StringRes int name, int importance) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(id);
        // Null means no channel with this id is registered yet; it is then created with the
        // localized name and the given importance.
        if (channel == null) {
            channel = new NotificationChannel(id, context.getString(name), importance);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}
