/*
 * Opens an output stream for a file through MediaStore instead of direct file access. Any existing
 * MediaStore row for the path is deleted, a new row is inserted, and the stream writes through
 * that row's content URI. It throws IOException when the path is a directory or the insert gives
 * no URI.
 */
package app.io.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaFileWriter {

    public static OutputStream openMediaOutputStream(File file, ContentResolver resolver) throws IOException {
        if (file.exists() && file.isDirectory())
            throw new IOException("File is a directory");
        // Just double sanity check that there's not already a MediaStore entry
        // for this file
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // Matches rows on the DATA column by absolute path, so the insert below is the only row
        // for the file.
        resolver.delete(contentUri,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(contentUri, contentValues);
        if (uri == null)
            throw new IOException("ContentResolver insert error");
        // Writes go through the content provider using the newly inserted row's URI.
        return resolver.openOutputStream(uri);
    }
}
