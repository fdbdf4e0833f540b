package de.lanvizo.teamchat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Finds the name a shared file goes up under: the provider's display name, else the uri's last
 * path segment. The result is never null or empty.
 */
public final class FileNameResolver {
    private static final String FALLBACK_NAME = "upload";

    private FileNameResolver() {
    }

    public static String resolve(Context context, Uri uri) {
        // Providers such as the gallery hide the real name behind an id, so they are asked first.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name.trim();
                }
            }
        } catch (Exception ignored) {
            // A file:// uri or a provider that refuses the query falls back to the path.
        }
        String segment = uri.getLastPathSegment();
        return segment == null || segment.trim().isEmpty() ? FALLBACK_NAME : segment.trim();
    }
}
