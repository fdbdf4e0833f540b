/*
 * Sends shared content to the teamchat server as one multipart/form-data POST and turns the reply
 * into a Result that holds either a URL to open or a short error text. upload builds the request
 * and copies the WebView cookies into it. It writes three base64 text fields, then one part per
 * file prepared by FileNameResolver and ImageCompressor. Any Set-Cookie headers from the reply are
 * stored back in the WebView cookie store. A 3xx Location is used only after
 * sanitizeSuccessRedirect checks it against the teamchat base URL; otherwise the status and body
 * decide between success, a login prompt and a trimmed error. Exceptions inside upload end as a
 * failed Result with code -1.
 */
package de.lanvizo.teamchat;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MultipartUploader {
    private static final String TARGET_URL = "https://www.chatportal.example/teamchat/share-target.php";
    static final String TEAMCHAT_HOME_URL = "https://www.chatportal.example/teamchat/";
    /**
     * This URL is both the default success target and the base that redirects must match in
     * protocol, host, port and path prefix.
     */
    private static final String FALLBACK_REDIRECT = "https://www.chatportal.example/teamchat/";
    private static final int CONNECT_TIMEOUT_MILLIS = 20000;
    private static final int READ_TIMEOUT_MILLIS = 60000;
    /**
     * Caps how much of the response body readBody buffers for the login check and error text.
     */
    private static final int MAX_BODY_BYTES = 65536;

    private MultipartUploader() {
    }

    public static Result upload(Context context, SharedPayload payload) {
        // A random UUID without dashes adds 32 hex characters, so the boundary is unlikely to
        // occur inside file bytes. The same value goes into the Content-Type header and into every
        // part delimiter.
        String boundary = "----ExampleTeamchat" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(TARGET_URL);
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the 3xx Location can be read and checked below
            // instead of being fetched automatically.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "ExampleTeamchatAndroid/2.0.36 TeamchatNativeAndroid");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/json;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Reuses the WebView session cookies for the teamchat URL. A null or blank cookie
            // string means no Cookie header is sent at all.
            String cookieHeader = CookieManager.getInstance().getCookie(TEAMCHAT_HOME_URL);
            if (cookieHeader != null && !cookieHeader.trim().isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }

            // Closing the stream at the end of this block completes the request body before
            // getResponseCode waits for the reply.
            try (OutputStream outputStream = connection.getOutputStream()) {
                // Null or empty values are still sent, as empty fields rather than omitted ones.
                // Base64 keeps any characters intact inside the plain-text part.
                writeField(outputStream, boundary, "title_b64", base64Field(payload.title));
                writeField(outputStream, boundary, "text_b64", base64Field(payload.text));
                writeField(outputStream, boundary, "url_b64", base64Field(payload.url));

                for (Uri uri : payload.fileUris) {
                    String originalName = FileNameResolver.resolve(context, uri);
                    // ImageCompressor may hand back a different uri, name and MIME type than the
                    // shared file. The part is written from the prepared values.
                    ImageCompressor.UploadFile prepared = ImageCompressor.prepareForMultipart(context, uri, originalName);
                    writeFilePart(context, outputStream, boundary, "share_files[]", prepared.uri, prepared.name, prepared.mimeType);
                }

                // The closing delimiter with trailing dashes ends the body. It is written even
                // when there are no files.
                write(outputStream, "--" + boundary + "--\r\n");
            }

            int responseCode = connection.getResponseCode();
            // Cookies are stored before branching, so redirect, success and error replies all
            // update the session.
            saveResponseCookies(connection);

            String location = connection.getHeaderField("Location");
            // A 3xx without a usable Location falls through to the body handling below and, not
            // being 2xx, ends as a failure.
            if (responseCode >= 300 && responseCode < 400 && location != null && !location.trim().isEmpty()) {
                return Result.ok(sanitizeSuccessRedirect(location.trim()), responseCode);
            }

            String body = readBody(connection, responseCode);

            // Bei HTTP-2xx ohne Login-Hinweis im Body wird der Teamchat geoeffnet.
            if (responseCode >= 200 && responseCode < 300) {
                String lower = body.toLowerCase();
                // Treats a 2xx page that mentions login terms as the login page. For example, a
                // body containing "Bitte anmelden" yields a failure asking the user to sign in.
                boolean looksLikeLogin = lower.contains("login") || lower.contains("anmelden");
                if (!looksLikeLogin) {
                    return Result.ok(FALLBACK_REDIRECT, responseCode);
                }
                return Result.fail("Bitte zuerst im Teamchat anmelden und dann erneut hochladen.", responseCode);
            }

            String shortError = extractShortMessage(body);
            // An empty result happens when the body is empty, unreadable or only markup. Then a
            // 413, for example, reports "... HTTP 413".
            if (shortError.isEmpty()) {
                shortError = "Upload wurde vom Teamchat-Server abgelehnt. HTTP " + responseCode;
            }
            return Result.fail(shortError, responseCode);
        } catch (Exception e) {
            // -1 marks that the failure came from an exception, whether or not a status had
            // already been received.
            return Result.fail(e.getMessage() != null ? e.getMessage() : "Upload fehlgeschlagen.", -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: "Hi" becomes the UTF-8 bytes 0x48 0x69 and encodes to "SGk=". NO_WRAP keeps the
     * result on one line so no CRLF breaks the part.
     */
    private static String base64Field(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Part layout: delimiter line, Content-Disposition, blank line, value, CRLF. That trailing
     * CRLF separates the value from the next delimiter.
     */
    private static void writeField(OutputStream outputStream, String boundary, String name, String value) throws IOException {
        String safeValue = value == null ? "" : value;
        write(outputStream, "--" + boundary + "\r\n");
        write(outputStream, "Content-Disposition: form-data; name=\"" + escapeQuotes(name) + "\"\r\n\r\n");
        write(outputStream, safeValue + "\r\n");
    }

    /**
     * Streams the file in 8 KB chunks, so the whole file is never held in memory. A read error
     * propagates and fails the whole upload.
     */
    private static void writeFilePart(Context context, OutputStream outputStream, String boundary, String fieldName, Uri uri, String fileName, String mimeType) throws IOException {
        write(outputStream, "--" + boundary + "\r\n");
        write(outputStream, "Content-Disposition: form-data; name=\"" + escapeQuotes(fieldName) + "\"; filename=\"" + escapeQuotes(fileName) + "\"\r\n");
        write(outputStream, "Content-Type: " + mimeType + "\r\n\r\n");

        try (InputStream inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(uri))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        write(outputStream, "\r\n");
    }

    private static void write(OutputStream outputStream, String text) throws IOException {
        outputStream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Backslashes are escaped first so that the backslashes added for quotes are not doubled.
     * Example: a"b\ becomes a\"b\\.
     */
    private static String escapeQuotes(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void saveResponseCookies(HttpURLConnection connection) {
        try {
            Map<String, List<String>> headers = connection.getHeaderFields();
            // The header name's case depends on the map implementation, so both spellings are
            // tried.
            List<String> setCookies = headers.get("Set-Cookie");
            if (setCookies == null) {
                setCookies = headers.get("set-cookie");
            }
            if (setCookies == null) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : setCookies) {
                cookieManager.setCookie(TEAMCHAT_HOME_URL, cookie);
            }
            // flush persists the updated cookies to storage instead of leaving them only in
            // memory.
            cookieManager.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Status 400 and above reads the error stream, which can be null and then gives "". Bytes are
     * decoded as UTF-8 whatever charset the server declares. Any read failure also returns "".
     */
    private static String readBody(HttpURLConnection connection, int responseCode) {
        try (InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (stream == null) {
                return "";
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reading stops once 65536 or more bytes are buffered, but the last 4 KB
            // chunk can push the total to at most 69631.
            while ((read = stream.read(buffer)) != -1 && output.size() < MAX_BODY_BYTES) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Drops script and style blocks, then all tags, decodes four entities and collapses
     * whitespace. Example: "<p>Datei&nbsp;zu groß</p>" becomes "Datei zu groß". Text longer than
     * 220 characters is cut to 220 and gets "...".
     */
    private static String extractShortMessage(String html) {
        if (html == null) {
            return "";
        }
        String text = html.replaceAll("(?is)<script.*?</script>", " ")
                .replaceAll("(?is)<style.*?</style>", " ")
                .replaceAll("(?s)<[^>]+>", " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .trim()
                .replaceAll("\\s+", " ");
        if (text.length() > 220) {
            return text.substring(0, 220) + "...";
        }
        return text;
    }

    /**
     * A relative Location resolves against the share-target path. Example: "chat.php?id=5" becomes
     * /teamchat/chat.php?id=5 on the same host.
     */
    private static String toAbsoluteUrl(String baseUrl, String maybeRelativeUrl) throws Exception {
        URL base = new URL(baseUrl);
        URL resolved = new URL(base, maybeRelativeUrl);
        return resolved.toString();
    }

    /**
     * A malformed Location or one outside the teamchat area falls back to the home URL, so a 3xx
     * with a Location always yields a success.
     */
    private static String sanitizeSuccessRedirect(String location) {
        try {
            String absolute = toAbsoluteUrl(TARGET_URL, location);
            if (isAllowedTeamchatRedirect(absolute)) {
                return absolute;
            }
        } catch (Exception ignored) {
        }
        return FALLBACK_REDIRECT;
    }

    /**
     * Example: on https, :443 and no port compare equal because the default port is used. A path
     * of "/teamchatx/" fails the prefix check against "/teamchat/".
     */
    private static boolean isAllowedTeamchatRedirect(String urlString) {
        if (urlString == null || urlString.trim().isEmpty()) {
            return false;
        }
        try {
            URL base = new URL(FALLBACK_REDIRECT);
            URL url = new URL(urlString.trim());
            if (!base.getProtocol().equalsIgnoreCase(url.getProtocol())) {
                return false;
            }
            if (!base.getHost().equalsIgnoreCase(url.getHost())) {
                return false;
            }
            int basePort = base.getPort() >= 0 ? base.getPort() : base.getDefaultPort();
            int targetPort = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
            if (basePort != targetPort) {
                return false;
            }
            String basePath = normalizeBasePath(base.getPath());
            // A URL without a path gives "" here, which never starts with the base path, so such a
            // URL is rejected.
            String targetPath = url.getPath() == null ? "/" : url.getPath();
            return targetPath.startsWith(basePath);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The trailing slash makes the prefix check stop at a path segment boundary.
     */
    private static String normalizeBasePath(String path) {
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Factories never return null strings: success carries an empty error, and failure carries an
     * empty redirectUrl.
     */
    public static class Result {
        public final boolean ok;
        public final String redirectUrl;
        public final String error;
        public final int responseCode;

        private Result(boolean ok, String redirectUrl, String error, int responseCode) {
            this.ok = ok;
            this.redirectUrl = redirectUrl;
            this.error = error;
            this.responseCode = responseCode;
        }

        public static Result ok(String redirectUrl, int responseCode) {
            return new Result(true, redirectUrl, "", responseCode);
        }

        public static Result fail(String error, int responseCode) {
            return new Result(false, "", error, responseCode);
        }
    }
}
