package de.lanvizo.teamchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Shows the teamchat in a WebView and posts what other apps share to it. The chat page reaches
 * the notification sound settings through the TeamchatAndroid JavaScript interface.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationSoundHelper.ensureMessageChannels(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The chat and its login stay inside the app, so MultipartUploader finds this session's
        // cookies.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new TeamchatBridge(), "TeamchatAndroid");
        setContentView(webView);

        SharedPayload payload = sharedPayload(getIntent());
        if (payload == null) {
            webView.loadUrl(MultipartUploader.TEAMCHAT_HOME_URL);
            return;
        }
        // The upload is network I/O, so it runs off the main thread; its result opens on it.
        new Thread(() -> {
            MultipartUploader.Result result = MultipartUploader.upload(getApplicationContext(), payload);
            runOnUiThread(() -> {
                if (!result.ok) {
                    Toast.makeText(this, result.error, Toast.LENGTH_LONG).show();
                }
                webView.loadUrl(result.ok ? result.redirectUrl : MultipartUploader.TEAMCHAT_HOME_URL);
            });
        }).start();
    }

    /**
     * Reads an ACTION_SEND or ACTION_SEND_MULTIPLE intent; any other intent gives null.
     */
    private static SharedPayload sharedPayload(Intent intent) {
        String action = intent.getAction();
        List<Uri> fileUris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                fileUris.add(stream);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                fileUris.addAll(streams);
            }
        } else {
            return null;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The first web link in the text becomes the url field.
        Matcher link = Patterns.WEB_URL.matcher(text == null ? "" : text);
        return new SharedPayload(intent.getStringExtra(Intent.EXTRA_SUBJECT), text, link.find() ? link.group() : "", fileUris);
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
