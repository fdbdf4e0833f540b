package de.lanvizo.teamchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startOpensChatMakesChannelsAndKeepsSoundProfile() {
        WebView webView = start(null);

        assertEquals("https://www.chatportal.example/teamchat/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());
        NotificationManager manager = webView.getContext().getSystemService(NotificationManager.class);
        for (String profile : new String[]{"standard", "loud", "alarm"}) {
            assertNotNull(manager.getNotificationChannel("teamchat_messages_" + profile).getSound());
        }
        assertNull(manager.getNotificationChannel("teamchat_messages_silent").getSound());

        MainActivity.TeamchatBridge bridge = (MainActivity.TeamchatBridge) shadowOf(webView).getJavascriptInterface("TeamchatAndroid");
        assertEquals("loud", bridge.setNotificationSoundProfile(" LAUT "));

        WebView restarted = start(null);
        bridge = (MainActivity.TeamchatBridge) shadowOf(restarted).getJavascriptInterface("TeamchatAndroid");
        assertEquals("loud", bridge.getNotificationSoundProfile());
        assertEquals("teamchat_messages_loud", NotificationSoundHelper.messageChannelId(restarted.getContext()));
    }
}
