/*
 * Asks the media scanner to index one file. The constructor picks a MIME type, connect starts the
 * binding, the connected callback requests the scan and the completion callback disconnects.
 */
package app.bitmap;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection scanner;
    private String filePath;
    private String mimeType = "*/*";

    public MediaScanClient(Context context, String filePath) {
        // Suffix match ignores case, so "Photo.JPG" gives image/jpeg. A null path, one of three
        // characters or fewer, or any other suffix keeps the wildcard type.
        if ((filePath != null) && (filePath.length() > 3)) {
            String fp = filePath.toLowerCase();
            if (fp.endsWith(".jpg") || fp.endsWith(".jpeg")) {
                this.mimeType = "image/jpeg";
            } else if (fp.endsWith(".png")) {
                this.mimeType = "image/png";
            }
        }
        this.filePath = filePath;
        scanner = new MediaScannerConnection(context, this);
    }

    public void connect() {
        scanner.connect();
    }

    // методы MediaScannerConnectionClient

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(filePath, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
        // After this the instance cannot connect again, so each client serves a single scan.
        scanner = null;
    }

}
