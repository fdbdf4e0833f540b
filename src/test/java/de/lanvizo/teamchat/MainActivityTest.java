/*
 * Drives MainActivity under Robolectric from a plain start and from share intents. Shares go to a
 * local ChatServer that routeHttpsTo puts behind the app's https URLs, and a test provider serves
 * a named document. awaitLoad waits for the background upload and its main-thread page load. The
 * tests check the page opened, the fields and file bytes the server kept, the cookie change, and
 * the notification channels and sound profile reached through the JavaScript bridge.
 */
package de.lanvizo.teamchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://www.chatportal.example/teamchat/";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup runs the activity through create, start and resume; MainActivity makes the WebView its
     * whole content view, so it is child 0 of android.R.id.content. A null intent has no action,
     * so no share is read.
     */
    private static WebView start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Another app's provider: it names its document 7781 "Bericht Q3.txt" and opens the notes file. */
    public static class DocsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same single display-name row for any uri, so the shared document goes up
         * under that name rather than the uri's last segment 7781.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Bericht Q3.txt"});
            return cursor;
        }
        /**
         * Every uri opens the notes file that the share test writes to the cache dir first.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "notes.txt"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits for the background upload and returns what the WebView then opened. */
    private static String awaitLoad(WebView webView) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s; idling the main looper runs the
        // runOnUiThread block that loads the page. Gives null if nothing loaded in time.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startOpensChatMakesChannelsAndKeepsSoundProfile() {
        WebView webView = start(null);

        // With no shared payload the home page loads directly.
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String profile : new String[]{"standard", "loud", "alarm"}) {
            assertNotNull(manager.getNotificationChannel("teamchat_messages_" + profile).getSound());
        }
        // The silent profile's channel exists but has no sound.
        assertNull(manager.getNotificationChannel("teamchat_messages_silent").getSound());

        MainActivity.TeamchatBridge bridge = (MainActivity.TeamchatBridge) shadowOf(webView).getJavascriptInterface("TeamchatAndroid");
        // The setter returns the normalized profile: spaces and case are ignored and the alias
        // maps to loud.
        assertEquals("loud", bridge.setNotificationSoundProfile(" LAUT "));

        // A second activity reads the profile back, so the choice outlives the first instance.
        bridge = (MainActivity.TeamchatBridge) shadowOf(start(null)).getJavascriptInterface("TeamchatAndroid");
        assertEquals("loud", bridge.getNotificationSoundProfile());
        assertEquals("teamchat_messages_loud", NotificationSoundHelper.messageChannelId(context));
    }

    @Test
    public void shareGoesUpInTheSessionAndOpensTheSharedMessage() throws Exception {
        try (ChatServer server = new ChatServer()) {
            ChatServer.routeHttpsTo(server.port());
            // The server only checks that a teamchat_session cookie is sent, so any value counts
            // as a session.
            CookieManager.getInstance().setCookie(HOME, "teamchat_session=old");
            // The notes hold CRLF, a line starting with -- and quotes, all of which could confuse
            // multipart parsing; the byte comparison further down expects them to arrive
            // unchanged.
            byte[] notes = "Zeile 1\r\n--Zeile \"2\"\r\n".getBytes(StandardCharsets.UTF_8);
            File notesFile = new File(context.getCacheDir(), "notes.txt");
            Files.write(notesFile.toPath(), notes);
            Robolectric.setupContentProvider(DocsProvider.class, "com.example.docs");
            File photo = ImageCompressorTest.photo(context, "photo.jpeg", 3000, 2000, ExifInterface.ORIENTATION_NORMAL);
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putExtra(Intent.EXTRA_SUBJECT, "Übergabe")
                    .putExtra(Intent.EXTRA_TEXT, "Plan: https://example.org/plan?id=4 bitte lesen")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.parse("content://com.example.docs/document/7781"), Uri.fromFile(photo))));

            // The server redirects to the relative chat.php?share=1 for the first share it keeps,
            // which resolves against the teamchat path.
            assertEquals(HOME + "chat.php?share=1", awaitLoad(start(share)));

            ChatServer.Share kept = server.shares.get(0);
            assertEquals("Übergabe", kept.fields.get("title"));
            assertEquals("Plan: https://example.org/plan?id=4 bitte lesen", kept.fields.get("text"));
            assertEquals("https://example.org/plan?id=4", kept.fields.get("url"));
            // Files stay in intent order; the name comes from the provider's display name and the
            // type from its getType.
            assertEquals("Bericht Q3.txt", kept.files.get(0).name());
            assertEquals("text/plain", kept.files.get(0).contentType());
            assertArrayEquals(notes, kept.files.get(0).bytes());
            // The 3000 px photo is over the limit, so the resized copy goes up with its extension
            // replaced.
            assertEquals("photo.jpg", kept.files.get(1).name());
            assertEquals("image/jpeg", kept.files.get(1).contentType());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(kept.files.get(1).bytes(), 0, kept.files.get(1).bytes().length, bounds);
            // 2048/3000 scales 3000×2000 to 2048 wide, and the normal orientation tag leaves it
            // unrotated.
            assertEquals(2048, bounds.outWidth);
            String cookie = CookieManager.getInstance().getCookie(HOME);
            assertTrue(cookie.startsWith("teamchat_session="));
            // The server's Set-Cookie carries a fresh random id, so a changed cookie shows the
            // response cookies were stored in the WebView's cookie store.
            assertNotEquals("teamchat_session=old", cookie);
        }
    }

    @Test
    public void shareWithoutSessionAsksToLogInAndOpensHome() throws Exception {
        try (ChatServer server = new ChatServer()) {
            ChatServer.routeHttpsTo(server.port());

            // Without a session cookie the server answers 200 with its login page; the test
            // expects a toast asking to log in and the home page to open.
            assertEquals(HOME, awaitLoad(start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Hallo"))));
            assertEquals("Bitte zuerst im Teamchat anmelden und dann erneut hochladen.", ShadowToast.getTextOfLatestToast());
            // Nothing is kept, because the server checks the cookie before it reads the form.
            assertTrue(server.shares.isEmpty());
        }
    }
}
