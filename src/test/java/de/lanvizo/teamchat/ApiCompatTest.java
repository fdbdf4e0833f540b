/*
 * Runs under Robolectric and checks two ApiCompat builders. A notification built through
 * newNotificationBuilder must carry the channel id it was given, and an audio focus request must
 * keep the focus gain passed to its builder.
 */
package de.lanvizo.teamchat;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {

    @Test
    public void buildsNotificationOnChannelAndAudioFocusRequest() {
        Notification notification = ApiCompat.newNotificationBuilder(RuntimeEnvironment.getApplication(), "teamchat_messages_loud")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .build();
        assertEquals("teamchat_messages_loud", notification.getChannelId());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                ApiCompat.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());
    }
}
