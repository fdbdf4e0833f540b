/*
 * Checks NotificationSoundHelper under Robolectric. One test fixes how free text maps to the four
 * profiles. The other uses ShadowMediaPlayer with a 10 s default notification sound to show three
 * things: silent creates no player, a preview stops after 2.8 s, and a new preview stops the
 * previous one and times itself from its own start.
 */
package de.lanvizo.teamchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundHelperTest {

    @Test
    public void aliasesMapToProfilesAndAnythingElseIsStandard() {
        // Input is trimmed and matched without regard to case; null and unknown words fall back to
        // standard.
        assertEquals("loud", NotificationSoundHelper.normalizeProfile(" LAUT "));
        assertEquals("alarm", NotificationSoundHelper.normalizeProfile("Ringtone"));
        assertEquals("silent", NotificationSoundHelper.normalizeProfile("stumm"));
        assertEquals("standard", NotificationSoundHelper.normalizeProfile(null));
        assertEquals("standard", NotificationSoundHelper.normalizeProfile("leise"));
    }

    @Test
    public void previewPlaysAtMost2800MillisAndSilentPlaysNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a 10 s default notification sound with no prepare delay, so a preview would
        // play well past 2.8 s if nothing stopped it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected here, so the test can count previews and check
        // each one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        NotificationSoundHelper.previewSound(context, "silent");
        assertTrue(players.isEmpty());

        // A ringtone stays quiet while its stream is muted.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        NotificationSoundHelper.previewSound(context, "standard");
        assertTrue(players.get(0).isPlaying());
        // 2000 ms is still inside the first preview's 2800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A new preview stops the last one and gets its own 2.8 s.
        NotificationSoundHelper.previewSound(context, "standard");
        assertEquals(2, players.size());
        assertFalse(players.get(0).isPlaying());
        // The second preview started 2000 ms after the first, so 2799 ms later the first one's
        // limit has long passed; the second still plays because its limit counts from its own
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2799));
        assertTrue(players.get(1).isPlaying());
        // At exactly 2800 ms the second player stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(players.get(1).isPlaying());
    }
}
