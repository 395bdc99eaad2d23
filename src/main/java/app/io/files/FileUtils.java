/*
 * Helpers for files on device storage: shareable URIs, output streams with a MediaStore fallback,
 * path-string parsing, recursive copying that never overwrites, deletion, and a newest-first
 * directory listing. The path helpers split strings on '/' only, and uniquePath combines them;
 * copyFile uses it to pick a free name when the destination already exists. deleteFile and
 * listFilesByDate log failures through Logger and return a default. openOutputStream returns null
 * when both of its ways fail, and copyFile lets IOException through.
 */
package app.io.files;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import app.collage.assets.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Authority passed to FileProvider.getUriForFile on API 24 and above.
     */
    private static final String FILE_PROVIDER = "com.example.app.fileprovider";

    /**
     * Parallel arrays filled by listFilesByDate: the same index holds one entry's full path and
     * its modified time, newest first.
     */
    public static class FileListing {
        public String[] paths;
        public long[] modifiedTimes;
    }

    /**
     * From API 24 on, this is a content URI from the FileProvider authority; below that, a plain
     * file URI.
     */
    public static Uri getFileUri(Activity activity, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }


    /**
     * The file is deleted first so that append mode starts on an empty file. If anything throws,
     * the stream comes from MediaFileWriter on API above 18 when a resolver is given; otherwise
     * null is returned.
     */
    public static OutputStream openOutputStream(File file, ContentResolver resolver) throws IOException {
        OutputStream out = null;
        try {
            file.delete();
            out = new FileOutputStream(file, true);
        } catch (Throwable e) {
            if (Build.VERSION.SDK_INT > 18 && resolver != null) {
                out = MediaFileWriter.openMediaOutputStream(file, resolver);
            }
        }
        return out;
    }

    /**
     * For example, "a/b/c.jpg" gives "a/b" and "/x" gives "". A path with no slash, an empty path
     * or null is returned unchanged.
     */
    public static String getParentPath(String path) {
        String parent = path;
        if (parent != null && parent.length() > 0) {
            int ind = parent.lastIndexOf('/');
            if (ind != -1)
                parent = parent.substring(0, ind);
        }
        return parent;
    }

    /**
     * Directories are copied recursively, and a missing source does nothing. When a destination
     * file exists, the copy goes to a new name instead, for example "out/a.png" becomes "out/(1)
     * a.png".
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (src.exists()) {
            if (src.isDirectory()) {
                if (!dest.exists())
                    dest.mkdir();
                String[] fileNames = src.list();
                for (String name : fileNames) {
                    File source = new File(src, name);
                    File target = new File(dest, name);
                    copyFile(source, target);
                }
            } else {
                if (dest.exists()) {
                    String newPath = uniquePath(dest.getPath());
                    dest = new File(newPath);
                }
                InputStream in = new FileInputStream(src);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(dest);
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; only the bytes
                    // actually read are written.
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                } finally {
                    // The nested finally still closes out even if closing in throws.
                    try {
                        in.close();
                    } finally {
                        if (out != null)
                            out.close();
                    }
                }
                // Carries over the source's time, so listFilesByDate places the copy where the
                // original would be.
                dest.setLastModified(src.lastModified());
            }
        }
    }

    /**
     * Returns true when there is nothing to delete: a null name, a missing file, a directory, or a
     * thrown exception. It returns false only when delete itself fails.
     */
    public static boolean deleteFile(String rootPath, String outFileName) {
        boolean success = true;
        try {
            if (outFileName != null) {
                File file;
                if (rootPath != null)
                    file = new File(rootPath + File.separator + outFileName);
                else
                    file = new File(outFileName);
                if (file.exists() && !file.isDirectory()) {
                    success = file.delete();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return success;
    }

    /**
     * For example, "photo.jpg" gives ".jpg", with the dot included. A name with no dot gives "",
     * and so does a dot only in a folder name.
     */
    public static String getExtension(String fileName) {
        String ext = "";
        if (fileName != null && fileName.length() > 0) {
            int ind = fileName.lastIndexOf('.');
            // With no dot, -1 is never greater than lastIndexOf('/'), so "" is kept; "dir.v2/file"
            // gives "" as well.
            if (ind > fileName.lastIndexOf('/'))
                ext = fileName.substring(ind, fileName.length());
        }
        return ext;
    }

    /**
     * For example, "a/b.jpg" gives "b.jpg", and a trailing slash gives "". Null, empty or
     * slash-free input is returned unchanged.
     */
    public static String getFileName(String path) {
        String filename = path;
        if (filename != null && filename.length() > 0) {
            int ind = filename.lastIndexOf('/');
            if (ind != -1)
                filename = filename.substring(ind + 1, filename.length());
        }
        return filename;
    }

    /**
     * For example, "dir/photo.jpg" gives "photo". A name with no dot is given whole.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        String filename = "";
        if (fileName != null && fileName.length() > 0) {
            int ind = fileName.lastIndexOf('.');
            int indPath = fileName.lastIndexOf('/');
            // With no dot, or a dot only in a folder name, the name runs to the end of the string.
            if (ind <= indPath)
                ind = fileName.length();
            filename = fileName.substring(indPath + 1, ind);
        }
        return filename;
    }

    /**
     * Always adds a number prefix, even when the given path is free. For example, "dir/a.jpg"
     * tries "dir/(1) a.jpg", then "(2)" and so on, until one does not exist, and returns that
     * file's absolute path.
     */
    public static String uniquePath(String path) {
        String ext = getExtension(path);
        String parent = getParentPath(path);
        String fileName = getFileNameWithoutExtension(path);
        File file;
        int num = 1;
        do {
            file = new File(parent, "(" + num + ") " + fileName + ext);
            num++;
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Returns null for a null path, a missing, unreadable or empty directory, or any thrown
     * exception. Paths come from File.toString, so they include the given path.
     */
    public static FileListing listFilesByDate(String path) {
        if (path != null) {
            try {
                String[] names = new String[0];
                long[] modifiedDates = new long[0];
                File file = new File(path);
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    String[] currNames = new String[files.length];
                    long[] currDates = new long[files.length];
                    for (int i = 0; i < files.length; i++) {
                        currNames[i] = files[i].toString();
                        currDates[i] = files[i].lastModified();
                    }
                    // names starts empty, so the merged arrays end up holding exactly this
                    // directory's entries.
                    String[] newNames = new String[names.length + currNames.length];
                    System.arraycopy(names, 0, newNames, 0, newNames.length - currNames.length);
                    System.arraycopy(currNames, 0, newNames, newNames.length - currNames.length,
                            currNames.length);
                    names = newNames;
                    long[] newDates = new long[modifiedDates.length + currDates.length];
                    System.arraycopy(modifiedDates, 0, newDates, 0, newDates.length - currDates.length);
                    System.arraycopy(currDates, 0, newDates, newDates.length - currDates.length, currDates.length);
                    modifiedDates = newDates;
                }
                if (names.length > 0 && modifiedDates.length > 0) {
                    // sort by modified dates, newest first
                    for (int i = 0; i < names.length - 1; i++) {
                        for (int j = i + 1; j < names.length; j++) {
                            if (modifiedDates[i] <= modifiedDates[j]) {
                                long tmpMod = modifiedDates[i];
                                modifiedDates[i] = modifiedDates[j];
                                modifiedDates[j] = tmpMod;
                                String tmpFile = names[i];
                                names[i] = names[j];
                                names[j] = tmpFile;
                            }
                        }
                    }
                    if (names.length > 0) {
                        FileListing fListing = new FileListing();
                        fListing.paths = names;
                        fListing.modifiedTimes = modifiedDates;
                        return fListing;
                    }
                }
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
        return null;
    }

}
