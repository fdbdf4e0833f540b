/*
 * Keeps the user's notification sound profile in shared preferences and maps it to one of four
 * message notification channels, each with its own sound and vibration. normalizeProfile folds
 * free-form input, including German and alias spellings, into the four profile constants. Both
 * reading and writing pass through it, so every stored or returned value is one of them.
 * setProfile saves the profile and re-registers the channels; senders pick a channel through
 * messageChannelId. previewSound plays a profile's sound briefly, using static state shared with
 * stopPreview, and each new preview stops the one before it.
 */
package de.lanvizo.teamchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public final class NotificationSoundHelper {
    public static final String PROFILE_SILENT = "silent";
    public static final String PROFILE_STANDARD = "standard";
    public static final String PROFILE_LOUD = "loud";
    public static final String PROFILE_ALARM = "alarm";

    private static final String PREFS_NAME = "teamchat_device_settings";
    private static final String KEY_SOUND_PROFILE = "notification_sound_profile";
    /**
     * Bound to the main looper, so the delayed stop runs on the main thread whatever thread
     * started the preview.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // One instance, so removeCallbacks finds the stop that an earlier preview posted.
    private static final Runnable STOP_PREVIEW = NotificationSoundHelper::stopPreview;
    /**
     * The ringtone currently previewing. It is null when no preview has been started or after
     * stopPreview.
     */
    private static Ringtone previewRingtone;

    private NotificationSoundHelper() {
    }

    public static String normalizeProfile(String profile) {
        // Example: " Stumm " becomes "stumm" and maps to silent. Null, blank or unknown input maps
        // to standard.
        String value = profile == null ? "" : profile.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (PROFILE_LOUD.equals(value) || "laut".equals(value)) {
            return PROFILE_LOUD;
        }
        if (PROFILE_ALARM.equals(value) || "ring".equals(value) || "ringtone".equals(value)) {
            return PROFILE_ALARM;
        }
        if (PROFILE_SILENT.equals(value) || "stumm".equals(value) || "mute".equals(value) || "off".equals(value)) {
            return PROFILE_SILENT;
        }
        return PROFILE_STANDARD;
    }

    public static String getProfile(Context context) {
        if (context == null) {
            return PROFILE_STANDARD;
        }
        // A missing key yields the standard profile. The application context is used, so no
        // Activity is held by the preferences lookup.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return normalizeProfile(preferences.getString(KEY_SOUND_PROFILE, PROFILE_STANDARD));
    }

    public static String setProfile(Context context, String profile) {
        String normalized = normalizeProfile(profile);
        if (context == null) {
            return normalized;
        }
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but a following getProfile already sees the new
        // value in memory.
        preferences.edit().putString(KEY_SOUND_PROFILE, normalized).apply();
        // Makes sure all four channels exist before a notification uses the channel for the new
        // profile.
        ensureMessageChannels(context.getApplicationContext());
        return normalized;
    }

    /**
     * These IDs must match the ones registered in ensureMessageChannels, or notifications would
     * name a channel that does not exist.
     */
    public static String messageChannelId(Context context) {
        String profile = getProfile(context);
        if (PROFILE_LOUD.equals(profile)) {
            return "teamchat_messages_loud";
        }
        if (PROFILE_ALARM.equals(profile)) {
            return "teamchat_messages_alarm";
        }
        if (PROFILE_SILENT.equals(profile)) {
            return "teamchat_messages_silent";
        }
        return "teamchat_messages_standard";
    }

    /**
     * Fallback chain: alarm tries the default alarm sound, loud tries the ringtone, and both then
     * fall to the notification sound. That ends with the ringtone only when no notification
     * default exists. Silent returns null, so there is no sound.
     */
    public static Uri soundUriForProfile(String profile) {
        String normalized = normalizeProfile(profile);
        if (PROFILE_SILENT.equals(normalized)) {
            return null;
        }
        if (PROFILE_ALARM.equals(normalized)) {
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarm != null) {
                return alarm;
            }
            // Ohne Standard-Alarmton geht es mit dem Benachrichtigungston weiter.
        }
        if (PROFILE_LOUD.equals(normalized)) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtone != null) {
                return ringtone;
            }
        }
        Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (standard != null) {
            return standard;
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    public static void ensureMessageChannels(Context context) {
        // Notification channels exist only from Android 8.0 (API 26). Below that, nothing is
        // registered.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Vibration patterns alternate off and on durations in milliseconds, starting with a 0 ms
        // delay. Standard, for example, is two 180 ms pulses 70 ms apart.
        createMessageChannel(manager, "teamchat_messages_standard", "Teamchat Nachrichten", "Normale Teamchat-Nachrichten",
                soundUriForProfile(PROFILE_STANDARD), true, new long[]{0, 180, 70, 180});
        createMessageChannel(manager, "teamchat_messages_loud", "Teamchat Nachrichten Laut", "Praegnantere Teamchat-Hinweise",
                soundUriForProfile(PROFILE_LOUD), true, new long[]{0, 240, 90, 240});
        createMessageChannel(manager, "teamchat_messages_alarm", "Teamchat Nachrichten Alarm", "Sehr deutliche Teamchat-Hinweise",
                soundUriForProfile(PROFILE_ALARM), true, new long[]{0, 320, 120, 320, 120, 420});
        // The silent channel has no sound and no vibration but keeps high importance, so its
        // notifications still appear prominently.
        createMessageChannel(manager, "teamchat_messages_silent", "Teamchat Nachrichten Stumm", "Sichtbare Teamchat-Hinweise ohne Ton",
                null, false, null);
    }

    private static void createMessageChannel(NotificationManager manager, String id, String name, String description, Uri soundUri,
                                             boolean vibrate, long[] pattern) {
        NotificationChannel channel = ApiCompat.newNotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(description);
        channel.enableVibration(vibrate);
        if (pattern != null) {
            channel.setVibrationPattern(pattern);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        if (soundUri != null) {
            channel.setSound(soundUri, audioAttributes);
        } else {
            // Passing null removes the sound Android would otherwise give the channel by default.
            channel.setSound(null, null);
        }
        // For an existing ID, Android keeps the channel's sound and vibration settings and updates
        // only name and description.
        manager.createNotificationChannel(channel);
    }

    /**
     * Any running preview is stopped first, even when nothing new will play. So choosing the
     * silent profile just ends the current preview.
     */
    public static void previewSound(Context context, String profile) {
        Uri soundUri = soundUriForProfile(profile);
        stopPreview();
        if (context == null || soundUri == null) {
            return;
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
            if (ringtone == null) {
                return;
            }
            previewRingtone = ringtone;
            ringtone.play();
            // Cancels the pending stop of an earlier preview, so this one gets its full 2800 ms
            // before stopPreview cuts it off.
            MAIN_HANDLER.removeCallbacks(STOP_PREVIEW);
            MAIN_HANDLER.postDelayed(STOP_PREVIEW, 2800L);
        } catch (Throwable ignored) {
            // Fehler bei der Sound-Vorschau werden ignoriert.
        }
    }

    /**
     * The field is cleared even if stopping throws, so a later call finds nothing to stop.
     */
    public static void stopPreview() {
        try {
            if (previewRingtone != null && previewRingtone.isPlaying()) {
                previewRingtone.stop();
            }
        } catch (Throwable ignored) {
        } finally {
            previewRingtone = null;
        }
    }
}
