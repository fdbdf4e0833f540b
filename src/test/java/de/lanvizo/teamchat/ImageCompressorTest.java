/*
 * Checks ImageCompressor under Robolectric with real JPEG files in the cache dir. The photo
 * helper, which MainActivityTest also uses, writes a blank JPEG of a given size and tags its EXIF
 * orientation. One test covers the resize and rotate path, and the other covers the cases that
 * pass through unchanged and the fallback MIME types.
 */
package de.lanvizo.teamchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageCompressorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A JPEG of the given size in the cache dir, tagged with the EXIF orientation. */
    static File photo(Context context, String name, int width, int height, int orientation) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap compressed at quality 90 gives a valid JPEG of exactly the asked
            // size; its pixels don't matter here.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file with the orientation tag, which exifRotation reads
        // later.
        exif.saveAttributes();
        return file;
    }

    @Test
    public void largeRotatedPhotoBecomesUprightJpegCopy() throws Exception {
        File file = photo(context, "holiday.JPG", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90);

        ImageCompressor.UploadFile prepared = ImageCompressor.prepareForMultipart(context, Uri.fromFile(file), "holiday.JPG");

        assertEquals("holiday.jpg", prepared.name);
        assertEquals("image/jpeg", prepared.mimeType);
        assertNotEquals(Uri.fromFile(file), prepared.uri);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(prepared.uri.getPath(), bounds);
        // 4000×3000 scaled by 2048/4000 = 0.512 is 2048×1536, and the 90 degree tag swaps it to
        // 1536 wide and 2048 high.
        assertEquals(1536, bounds.outWidth);
        assertEquals(2048, bounds.outHeight);
    }

    @Test
    public void smallImageAndOtherFilesPassUnchanged() throws Exception {
        Uri small = Uri.fromFile(photo(context, "small.jpg", 800, 600, ExifInterface.ORIENTATION_ROTATE_90));
        ImageCompressor.UploadFile image = ImageCompressor.prepareForMultipart(context, small, "small.jpg");
        // 800 px is below the 2048 limit, so the same Uri object comes back and its rotation tag
        // is ignored.
        assertSame(small, image.uri);
        assertEquals("image/jpeg", image.mimeType);

        File text = new File(context.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "x".getBytes());
        ImageCompressor.UploadFile plain = ImageCompressor.prepareForMultipart(context, Uri.fromFile(text), "notes.txt");
        assertEquals("notes.txt", plain.name);
        assertEquals("text/plain", plain.mimeType);

        // The same text file under a name without an extension falls to octet-stream, so for these
        // file uris the type comes from the name, not the content.
        ImageCompressor.UploadFile unknown = ImageCompressor.prepareForMultipart(context, Uri.fromFile(text), "data");
        assertEquals("application/octet-stream", unknown.mimeType);
    }
}
