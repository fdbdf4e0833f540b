/*
 * Creates notification builders, notification channels, audio focus request builders and EXIF
 * readers by calling each platform constructor directly. Callers get one static entry point per
 * type. The class holds no state and caches nothing.
 */
package de.lanvizo.teamchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zentrale Stelle fuer die Erzeugung von Notification.Builder, NotificationChannel,
 * AudioFocusRequest.Builder und ExifInterface.
 */
public final class ApiCompat {

    /**
     * The builder only records channelId. The channel itself is registered separately, as
     * NotificationSoundHelper does.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Any IOException from the constructor reaches the caller unchanged.
     */
    public static ExifInterface newExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
