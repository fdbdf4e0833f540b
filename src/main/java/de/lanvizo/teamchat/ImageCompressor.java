/*
 * Decides how one shared file goes into the multipart upload. It settles a MIME type, then passes
 * through unchanged any non-image and any image whose longer edge is at most 2048 px. A larger
 * JPEG, PNG or WebP is decoded subsampled, scaled so its longer edge is about 2048, turned upright
 * by its EXIF orientation and written as a JPEG temp file in the cache dir. The uri's stream is
 * opened up to three times (bounds, pixels, EXIF), so it must be readable more than once, and any
 * failure yields the unchanged original.
 */
package de.lanvizo.teamchat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Replaces a large photo by a smaller upright JPEG copy in the cache dir before it is uploaded.
 * Every other file goes up as it is.
 */
public final class ImageCompressor {
    /**
     * Longest edge in pixels of the copy; a photo whose longer edge is at most this is not touched
     * at all.
     */
    private static final int MAX_EDGE = 2048;
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private static final int JPEG_QUALITY = 85;

    private ImageCompressor() {
    }

    public static UploadFile prepareForMultipart(Context context, Uri uri, String originalName) {
        ContentResolver resolver = context.getContentResolver();
        // The provider's type wins and the name guess runs only when it gives null; octet-stream
        // is the last resort, so mimeType is never null.
        String mimeType = resolver.getType(uri);
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(originalName);
        }
        UploadFile original = new UploadFile(uri, originalName, mimeType == null ? "application/octet-stream" : mimeType);
        // Only these three types are resized; any other type, other image types included, returns
        // the original.
        if (!original.mimeType.equals("image/jpeg") && !original.mimeType.equals("image/png") && !original.mimeType.equals("image/webp")) {
            return original;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                // With inJustDecodeBounds the decode returns no pixels and only fills outWidth and
                // outHeight; a stream it can't parse leaves them at -1, so longerEdge is -1 and
                // the original comes back below.
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            int longerEdge = Math.max(options.outWidth, options.outHeight);
            if (longerEdge <= MAX_EDGE) {
                return original;
            }
            // Sampling while decoding keeps a huge photo out of memory; the exact size comes from
            // the scaling below.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved result would still reach MAX_EDGE, so the
            // decoded bitmap keeps a longer edge of at least 2048 and the scale below only
            // shrinks. For 8000 px: 8000/2 = 4000 gives 2, then 8000/4 = 2000 < 2048 stops; for
            // 4000 px the size stays 1.
            while (longerEdge / (options.inSampleSize * 2) >= MAX_EDGE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (bitmap == null) {
                return original;
            }
            Matrix matrix = new Matrix();
            // For a 4000×3000 decode the scale is 2048/4000 = 0.512, giving 2048×1536 before
            // rotation.
            float scale = (float) MAX_EDGE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            matrix.postScale(scale, scale);
            // The rotation follows the scale in the same matrix, and createBitmap shifts the
            // rotated result back to the origin, so a 90 or 270 degree tag swaps width and height:
            // 2048×1536 becomes 1536×2048.
            matrix.postRotate(exifRotation(resolver, uri));
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // createTempFile picks a unique name, so several images of one share don't overwrite
            // each other's copy.
            File copy = File.createTempFile("share_", ".jpg", context.getCacheDir());
            try (OutputStream outputStream = new FileOutputStream(copy)) {
                upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
            }
            int dot = originalName.lastIndexOf('.');
            // Only a dot after the first character counts as an extension: holiday.JPG becomes
            // holiday.jpg, while .hidden or data keep the whole name and get .jpg appended.
            String name = (dot > 0 ? originalName.substring(0, dot) : originalName) + ".jpg";
            return new UploadFile(Uri.fromFile(copy), name, "image/jpeg");
        } catch (Exception e) {
            // An image that can't be read or written goes up unchanged.
            return original;
        }
    }

    /**
     * Returns the clockwise degrees the EXIF orientation tag asks for, read from a fresh stream of
     * the uri. Only the three pure rotations count, so mirrored orientations, a missing tag or an
     * unreadable stream give 0.
     */
    private static int exifRotation(ContentResolver resolver, Uri uri) {
        // ApiCompat.newExifInterface needs API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            int orientation = ApiCompat.newExifInterface(inputStream)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            return orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The uri, name and MIME type that a multipart file part uses.
     */
    public static class UploadFile {
        public final Uri uri;
        public final String name;
        public final String mimeType;

        /**
         * prepareForMultipart builds one of these for the original and, when it resizes, another
         * that points at the cache copy's file uri.
         */
        public UploadFile(Uri uri, String name, String mimeType) {
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
        }
    }
}
