/*
 * Checks how MultipartUploader reads the server's answer. Each case starts a one-shot HttpServer
 * on loopback that gives a fixed status, Location and body, and routes the app's https URLs to it.
 * The cases cover redirects inside and outside the teamchat path, a plain success page, error
 * pages cut to short text, and a port with nothing listening.
 */
package de.lanvizo.teamchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploaderTest {
    private static final String HOME = "https://www.chatportal.example/teamchat/";

    /** Uploads a text share to a server that gives this one answer. */
    private static MultipartUploader.Result uploadAnswered(int code, String location, String html) throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before answering, so the client finishes sending.
            exchange.getRequestBody().readAllBytes();
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as no response body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ChatServer.routeHttpsTo(server.getAddress().getPort());
            return MultipartUploader.upload(RuntimeEnvironment.getApplication(), new SharedPayload("Titel", "Text", "", List.of()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void redirectsOutsideTheTeamchatPathOpenTheHome() throws Exception {
        // A relative Location resolves against the teamchat path.
        assertEquals(HOME + "chat.php?id=5", uploadAnswered(302, "chat.php?id=5", "").redirectUrl);
        // Another host, an explicit other port, plain http and a path that only starts like the
        // teamchat prefix all still count as ok but open the home page; the last case shows the
        // prefix must end at its slash.
        for (String location : new String[]{"https://evil.example/teamchat/", "https://www.chatportal.example:8443/teamchat/",
                "http://www.chatportal.example/teamchat/", "/teamchatx/chat.php"}) {
            MultipartUploader.Result result = uploadAnswered(303, location, "");
            assertTrue(result.ok);
            assertEquals(location, HOME, result.redirectUrl);
        }
    }

    @Test
    public void okPageWithoutLoginHintOpensHome() throws Exception {
        // A 200 page without a login form counts as success and opens the home page.
        MultipartUploader.Result result = uploadAnswered(200, null, "<p>Gespeichert</p>");
        assertTrue(result.ok);
        assertEquals(HOME, result.redirectUrl);
    }

    @Test
    public void errorPageBecomesShortPlainText() throws Exception {
        String page = "<html><head><style>p { color: red; }</style><script>alert('x')</script></head>"
                + "<body><p>Speicher&nbsp;voll &amp; gesperrt</p>" + "x".repeat(300) + "</body></html>";
        MultipartUploader.Result result = uploadAnswered(500, null, page);
        assertFalse(result.ok);
        assertEquals(500, result.responseCode);
        // Style and script contents are dropped, the two entities are decoded and a space stands
        // where the closing tag was. The expected message keeps 220 characters, 25 of text plus
        // 195 x, then three dots.
        assertEquals("Speicher voll & gesperrt " + "x".repeat(195) + "...", result.error);
        // An empty error body gives a fixed message that names the HTTP status.
        assertEquals("Upload wurde vom Teamchat-Server abgelehnt. HTTP 404", uploadAnswered(404, null, "").error);
    }

    @Test
    public void noServerFailsWithoutResponse() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a loopback port that was free a
        // moment ago, with nothing listening there.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        ChatServer.routeHttpsTo(port);
        MultipartUploader.Result result = MultipartUploader.upload(RuntimeEnvironment.getApplication(), new SharedPayload("", "Text", "", List.of()));
        assertFalse(result.ok);
        // -1 marks that no HTTP response came at all.
        assertEquals(-1, result.responseCode);
        assertFalse(result.error.isEmpty());
    }
}
