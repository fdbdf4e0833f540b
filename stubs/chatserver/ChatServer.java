package chatserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the teamchat web server and its sign-in, which can't be had here. It listens on
 * 127.0.0.1 with plain sockets (so header names go out as written, such as Set-Cookie) and does the
 * share target's work: it reads the multipart form, decodes the Base64 fields, keeps the files and
 * redirects to the shared message's page, or shows its login page when no session cookie came.
 */
public final class ChatServer implements AutoCloseable {
    public static final String SESSION_COOKIE = "teamchat_session";

    /** One share as the server kept it. */
    public static final class Share {
        public final Map<String, String> fields = new HashMap<>();
        public final List<SharedFile> files = new ArrayList<>();
    }

    public record SharedFile(String name, String contentType, byte[] bytes) {
    }

    public final List<Share> shares = new ArrayList<>();
    private final ServerSocket serverSocket;

    public ChatServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "chat-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /**
     * The app's URLs are fixed at https://www.chatportal.example/; from now on every https URL of
     * this JVM goes to http://127.0.0.1:port with the same path and query. The factory can be set
     * only once per JVM, so the port lives in a system property that a later call changes.
     */
    public static synchronized void routeHttpsTo(int port) {
        if (System.getProperty("chatserver.port") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("chatserver.port"), url.getFile()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        }
        System.setProperty("chatserver.port", String.valueOf(port));
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                // Header lines are ISO-8859-1, which DataInputStream.readLine reads byte for byte.
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String[] requestLine = in.readLine().split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                respond(socket.getOutputStream(), requestLine[0], requestLine[1], headers, body);
            } catch (IOException | RuntimeException ignored) {
                // A broken request or a closed socket ends only that connection.
            }
        }
    }

    private void respond(OutputStream out, String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        if (method.equals("POST") && target.equals("/teamchat/share-target.php")) {
            if (!headers.getOrDefault("cookie", "").contains(SESSION_COOKIE + "=")) {
                send(out, "200 OK", "", "<html><body><h1>Anmelden</h1><form method=\"post\" action=\"login.php\">"
                        + "<input name=\"user\"><input name=\"password\" type=\"password\"></form></body></html>");
                return;
            }
            Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(headers.getOrDefault("content-type", ""));
            Share share = boundary.find() ? parseForm(body, boundary.group(1)) : new Share();
            if (share.files.isEmpty() && String.join("", share.fields.values()).isEmpty()) {
                send(out, "400 Bad Request", "", "<html><body><h1>Fehler</h1><p>Nichts zum Teilen erhalten.</p></body></html>");
                return;
            }
            int number;
            synchronized (shares) {
                shares.add(share);
                number = shares.size();
            }
            send(out, "303 See Other", "Location: chat.php?share=" + number + "\r\nSet-Cookie: " + SESSION_COOKIE + "="
                    + UUID.randomUUID() + "; Path=/teamchat/\r\n", "");
            return;
        }
        Matcher page = Pattern.compile("/teamchat/chat\\.php\\?share=([1-9]\\d*)").matcher(target);
        if (method.equals("GET") && page.matches() && Integer.parseInt(page.group(1)) <= shares.size()) {
            Share share = shares.get(Integer.parseInt(page.group(1)) - 1);
            StringBuilder html = new StringBuilder("<html><body><h1>" + share.fields.get("title") + "</h1><p>"
                    + share.fields.get("text") + "</p><p>" + share.fields.get("url") + "</p>");
            for (SharedFile file : share.files) {
                html.append("<p>").append(file.name).append(" (").append(file.contentType).append(")</p>");
            }
            send(out, "200 OK", "", html.append("</body></html>").toString());
            return;
        }
        send(out, "404 Not Found", "", "<html><body>Nicht gefunden</body></html>");
    }

    /** Splits the form at its boundary; text fields come Base64-encoded with a _b64 suffix. */
    private static Share parseForm(byte[] body, String boundary) {
        Share share = new Share();
        // ISO-8859-1 maps each byte to one char, so file bytes survive the round trip.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                Matcher type = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(head);
                share.files.add(new SharedFile(fileName, type.find() ? type.group(1) : "application/octet-stream", content));
            } else if (name != null && name.endsWith("_b64")) {
                share.fields.put(name.substring(0, name.length() - 4), new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8));
            }
        }
        return share;
    }

    private static String attribute(String head, String key) {
        Matcher matcher = Pattern.compile("[; ]" + key + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(head);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void send(OutputStream out, String status, String extraHeaders, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
