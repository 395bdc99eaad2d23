/*
 * Thin wrappers over Android media APIs: a content query run through CursorLoader, the
 * external-volume Files URI, and switching a view to software rendering.
 */
package app.collage.assets;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

public class MediaQueries
{
    public static Cursor queryMedia(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // loadInBackground runs the query on the calling thread and returns its cursor directly.
        CursorLoader loader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
        // Executing query
        return loader.loadInBackground();
    }

    public static Uri getFilesUri()
    {
        return MediaStore.Files.getContentUri("external");
    }

    public static void enableSoftwareLayer(View view)
    {
        if (view != null)
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
