package de.lanvizo.teamchat;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the teamchat in a WebView. The chat page reaches the notification sound settings through
 * the TeamchatAndroid JavaScript interface.
 */
public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationSoundHelper.ensureMessageChannels(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The chat and its login stay inside the app, so MultipartUploader finds this session's
        // cookies.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new TeamchatBridge(), "TeamchatAndroid");
        setContentView(webView);
        webView.loadUrl(MultipartUploader.TEAMCHAT_HOME_URL);
    }

    final class TeamchatBridge {
        @JavascriptInterface
        public String getNotificationSoundProfile() {
            return NotificationSoundHelper.getProfile(MainActivity.this);
        }

        @JavascriptInterface
        public String setNotificationSoundProfile(String profile) {
            return NotificationSoundHelper.setProfile(MainActivity.this, profile);
        }

        @JavascriptInterface
        public void previewNotificationSound(String profile) {
            NotificationSoundHelper.previewSound(MainActivity.this, profile);
        }
    }
}
