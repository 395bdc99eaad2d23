/*
 * Saves and restores the editor's shared project across activity recreation, renders the collage
 * to an image file or wallpaper on a background task, and reshapes the page for a new aspect ratio
 * or orientation. Everything works on the static page, editorActions and storage held by
 * BlendCollageMaker, which restoreProject creates on demand. The Bundle keys written by
 * saveProject are the ones restoreProject reads. applyAspectRatio and rotateProject rebuild the
 * page buffers first and then refit every layer into rectangles supplied by the caller. saveImage
 * fills a SaveImageTask and starts it; the task reports the outcome through toasts or sharing once
 * it finishes.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import app.collage.assets.FontLoader;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.bitmap.MediaScanClient;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.TextLayer2;
import ru.dalvalia.android.blendcollage.storage.ProjectStore;

public class EditorActions {

    /**
     * Returns true only when a saved project string was found and loaded. Any exception is logged
     * and gives false. Display size and fonts are reloaded on every call, before the page is used.
     */
    public static boolean restoreProject(Activity owner, Bundle savedInstanceState) {
        boolean res, applied;
        // Records whether a page already existed before this call. A page that survived recreation
        // keeps its own name, favorite and modified flags and only needs a redraw. A freshly
        // created page takes those values from the Bundle.
        applied = BlendCollageMaker.page != null;
        FileUtils.readDisplaySize(owner);
        FontLoader.init(owner);
        if (BlendCollageMaker.page == null) {
            BlendCollageMaker.page = new CollagePage(owner, null);
        }
        if (BlendCollageMaker.editorActions == null) {
            BlendCollageMaker.editorActions = new EditorActions();
        }
        if (BlendCollageMaker.storage == null) {
            BlendCollageMaker.storage = new ProjectStore(owner);
        }
        res = false;
        try {
            if ((savedInstanceState != null) && savedInstanceState.containsKey("key_project")) {
                // The same applied flag is passed on to loadFromString, so loading can tell a
                // surviving page from a new one.
                res = BlendCollageMaker.page.loadFromString(savedInstanceState.getString("key_project"), -1, applied);
                if (res) {
                    if (applied) {
                        BlendCollageMaker.page.redrawLayers();
                    } else {
                        BlendCollageMaker.page.fileName = savedInstanceState.getString("key_project_name");
                        BlendCollageMaker.page.favorite = savedInstanceState.getBoolean("key_project_fav");
                        BlendCollageMaker.page.modified = savedInstanceState.getBoolean("key_project_mod");
                        BlendCollageMaker.page.selectLayer(savedInstanceState.getInt("key_project_SEL"));
                    }
                }
            }
        } catch (Throwable ee) {
            Logger.logException(ee);
        }
        return res;
    }

    /**
     * Writes the serialized page plus its name, favorite flag, modified flag and selected layer
     * index. Returns false when there is no page or serializing throws.
     */
    public static boolean saveProject(Activity owner, Bundle outState) {
        boolean res = false;
        if (BlendCollageMaker.page != null) {
            try {
                outState.putString("key_project", BlendCollageMaker.page.serialize());
                outState.putString("key_project_name", BlendCollageMaker.page.fileName);
                outState.putBoolean("key_project_fav", BlendCollageMaker.page.favorite);
                outState.putBoolean("key_project_mod", BlendCollageMaker.page.modified);
                outState.putInt("key_project_SEL", BlendCollageMaker.page.getSelectedIndex());
                res = true;
            } catch (Throwable ee) {
                Logger.logException(ee);
            }
        }
        return res;
    }

    /**
     * Picks the long side of the output image from mode and derives the other side from the page
     * aspect ratio. Modes 0 to 5 map to 640, 720, 1024, 1080, 1280 and 1660; any other value keeps
     * 240. Example: a 1200x900 page in mode 2 has asp 1.333, so i = round(1365.3)+2 = 1367 and j =
     * 1024. Rounding down to multiples of 4 gives 1364x1024, returned in landscape order.
     */
    public Point computeSaveSize(byte mode) {
        Point res = new Point();
        float asp;
        int i, j;
        int side = 240;
        int wd = BlendCollageMaker.page.pageWidth;
        int hi = BlendCollageMaker.page.pageHeight;
        // asp is always at least 1, whichever way the page is oriented.
        if (wd > hi) {
            asp = (float) wd / (float) hi;
        } else {
            asp = (float) hi / (float) wd;
        }
        switch (mode) {
            case 0:
                side = 640;
                break;
            case 1:
                side = 720;
                break;
            case 2:
                side = 1024;
                break;
            case 3:
                side = 1080;
                break;
            case 4:
                side = 1280;
                break;
            case 5:
                side = 1660;
                break;
        }
        // i is the long side and j the short side until the final swap below.
        i = Math.round(side * asp) + 2;
        j = side;
        // Keep both sides within the maximum output size
        if ((i >= 2215) || (j >= 2215)) {
            Rect rs = new Rect();
            rs.set(0, 0, 2216, 2216);
            GeometryUtils.fitRect(rs, rs, i, j);
            i = rs.width();
            j = rs.height();
        }
        // Integer division truncates both sides down to a multiple of 4.
        i = i / 4 * 4;
        j = j / 4 * 4;
        // The long side is put back on the page's longer axis.
        if (BlendCollageMaker.page.pageWidth > BlendCollageMaker.page.pageHeight) {
            res.set(i, j);
        } else {
            res.set(j, i);
        }
        return res;
    }

    /**
     * Resizes the page to ratio asp, where asp is long side over short side, and refits each
     * layer. Nothing happens if data is null or the ratio differs from the current one by no more
     * than 0.01.
     */
    public void applyAspectRatio(float asp, RectF[] data) {
        float oldAsp;
        int i, j;

        if (data == null) {
            return;
        }
        CollagePage p = BlendCollageMaker.page;
        i = p.pageWidth;
        j = p.pageHeight;
        if (i > j) {
            oldAsp = (float) i / (float) j;
        } else {
            oldAsp = (float) j / (float) i;
        }
        if (Math.abs(oldAsp - asp) <= 0.01) {
            return;
        }
        System.gc();

        // The selection is cleared before the buffers are replaced.
        p.setSelected(null);
        // A landscape, non-portrait page keeps its height and widens. Otherwise the width is kept
        // and the height becomes width*asp.
        if ((p.pageWidth >= p.pageHeight) && (!p.portrait)) {
            p.createBuffers(Math.round(p.pageHeight * asp), p.pageHeight);
        } else {
            p.createBuffers(p.pageWidth, Math.round(p.pageWidth * asp));
        }
        p.background.updateStyle();

        RectF r = new RectF();
        int k = 0;
        // data is read through its own index k, which advances only when a non-null shape has a
        // non-null entry. The entries must therefore follow the order of the non-null shapes.
        for (int ii = 0, jj = p.document.shapes.size(); ii<jj; ii++) {
            Shape s = p.document.getShape(ii);
            if (s != null) {
                if (data[k] != null) {
                    r.set(data[k]);
                    // The stored rectangle is scaled by pixelWidth/pixelHeight, which are read
                    // after createBuffers, so it follows the new page size.
                    r.left *= p.pixelWidth;
                    r.top *= p.pixelHeight;
                    r.right *= p.pixelWidth;
                    r.bottom *= p.pixelHeight;

                    // Type 2 shapes are fitted inside the target rectangle with fitRectF. All
                    // other types are cropped to fill it with fitRectCrop.
                    if (s.type == 2) {
                        GeometryUtils.fitRectF(r, s.bounds, s.getWidth(), s.getHeight());
                    } else {
                        GeometryUtils.fitRectCrop(r, s.bounds, s.getWidth(), s.getHeight());
                    }

                    s.center[0] = s.bounds.centerX();
                    s.center[1] = s.bounds.centerY();
                    // The scale comes from the fitted height alone and is copied to x, so each
                    // layer keeps its own proportions.
                    s.scale[1] = s.bounds.height() / s.getHeight();
                    s.scale[0] = s.scale[1];

                    s.updateBounds();
                    // Text and stamp layers also rebuild their layout after the new bounds are
                    // set.
                    switch (s.type) {
                        case 3:
                            ((TextLayer2) s).updateLayout(); break;
                        case 4:
                            ((StampLayer) s).updateLayout(); break;
                    }
                    k++;
                }
            }
        }
        p.updateViewport(true);
        p.refresh();
    }

    /**
     * Swaps the page width and height, flips the portrait flag and refits each layer from data.
     * Layer refitting works the same way as in applyAspectRatio. Nothing happens when data is
     * null.
     */
    public void rotateProject(boolean ccw, RectF[] data) {
        int k = 0;

        if (data == null) {
            return;
        }
        CollagePage p = BlendCollageMaker.page;

        p.createBuffers(p.pageHeight, p.pageWidth);
        System.gc();
        p.setSelected(null);
        // portrait is toggled before background.updateStyle, so the background is restyled for the
        // new orientation.
        p.portrait = !p.portrait;
        p.background.updateStyle();

        RectF r = new RectF();
        int ii, jj;
        for (ii = 0, jj = p.document.shapes.size(); ii<jj; ii++) {
            Shape s = p.document.getShape(ii);
            if (s != null) {
                if (data[k] != null) {
                    r.set(data[k]);

                    r.left *= p.pixelWidth;
                    r.top *= p.pixelHeight;
                    r.right *= p.pixelWidth;
                    r.bottom *= p.pixelHeight;

                    if (s.type == 2) {
                        GeometryUtils.fitRectF(r, s.bounds, s.getWidth(), s.getHeight());
                    } else {
                        GeometryUtils.fitRectCrop(r, s.bounds, s.getWidth(), s.getHeight());
                    }

                    s.center[0] = s.bounds.centerX();
                    s.center[1] = s.bounds.centerY();
                    s.scale[1] = s.bounds.height() / s.getHeight();
                    s.scale[0] = s.scale[1];
                    s.updateBounds();
                    switch (s.type) {
                        case 3:
                            ((TextLayer2) s).updateLayout(); break;
                        case 4:
                            ((StampLayer) s).updateLayout(); break;
                    }
                    k++;
                }
            }
        }
        p.updateViewport(true);
        p.refresh();
    }

    /**
     * Chooses the Share subfolder when sharing and the main storage folder otherwise, then names
     * the file from a timestamp and the format setting. If no folder is available, a toast is
     * shown and no task starts. The outcome is reported by the task, and this method returns false
     * in every case.
     */
    public boolean saveImage(ActivitySaver activity, boolean shareAfter, boolean setAsWallpaper, byte sizeMode) {
        String folder, name;

        folder = FileUtils.findStorageDir("Blend Collage", true);
        if (shareAfter) {
            folder = FileUtils.getOrCreateSubDir("Blend Collage", "Share");
        }
        if (folder != null) {
            name = DataUtils.timestamp(true, true);
            if (Settings.jpegFormat) {
                name = name + "-BlendCollage.jpg";
            } else {
                name = name + "-BlendCollage.png";
            }
            saveTask = new SaveImageTask();
            saveTask.activity = activity;
            saveTask.folderName = folder;
            saveTask.fileName = name;
            saveTask.size = computeSaveSize(sizeMode);
            saveTask.toWallpaper = setAsWallpaper;
            saveTask.resolver = activity.getContentResolver();
            // Dialog 3 stays up until onPostExecute removes it.
            activity.showDialog(3);
            saveTask.execute();
        } else {
            FileUtils.showToast(activity, activity.getResources().getString(R.string.msg_no_create_dir), Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Holds the running save task; onPostExecute sets it back to null.
     */
    public SaveImageTask saveTask = null;
    /**
     * Runs the render on a background thread. activity, folderName, fileName, size, toWallpaper
     * and resolver must all be set before execute.
     */
    public class SaveImageTask extends AsyncTask<Void, Integer, Boolean> {

        public ActivitySaver activity;
        public String folderName, fileName;
        public Point size;
        public boolean toWallpaper;
        public ContentResolver resolver;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean res = false;
            CollagePage p = BlendCollageMaker.page;
            // The page title is cleared before rendering.
            p.title = null;
            if (!toWallpaper) {
                // The final false argument and the resolver go to CollagePage.saveImage unchanged.
                res = p.saveImage(folderName, fileName, size.x, size.y, false, resolver);
            } else {
                res = p.setAsWallpaper(activity, size.x, size.y);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            activity.removeDialog(3);
            saveTask = null;
            if (result) {
                // The media scan and sharing run only after a successful save; a failed share
                // shows the error toast.
                new MediaScanClient(activity, folderName + File.separator + fileName).connect();
            }
            // A successful save in share mode hands the file to shareFile and shows no toast.
            // Every other case shows a toast.
            if (activity.shareMode && result) {
                activity.shareFile(folderName, fileName);
            } else {
                String s;
                int len = Toast.LENGTH_SHORT;
                if (toWallpaper) {
                    if (result) {
                        s = activity.getResources().getString(R.string.msg_saving_wallpaper_complete);
                    } else {
                        s = activity.getResources().getString(R.string.msg_saving_wallpaper_error);
                    }
                } else if (result) {
                    // The success message shows the folder name and file name, not the full
                    // storage path, and stays up longer.
                    s = activity.getResources().getString(R.string.msg_saving_complete) +
                        "\n" + File.separator + "Blend Collage" +
                        File.separator + fileName;
                    len = Toast.LENGTH_LONG;
                } else {
                    s = activity.getResources().getString(R.string.msg_saving_error);
                }
                FileUtils.showToast(activity, s, len);
            }
            // References to the activity and file data are released once the result has been
            // reported.
            size = null;
            activity = null;
            folderName = null;
            fileName = null;
        }
    }

    /**
     * Saves the page under its current name as a favorite. It then removes the entry under the
     * name read before the save, and shows a toast with the outcome.
     */
    public void saveFavorite(ActivitySaver owner) {
        boolean op_ok = false;
        String old;
        // The name is read before saveProject. After a successful save, the project stored
        // under that earlier name is removed.
        old = BlendCollageMaker.page.fileName;
        if (BlendCollageMaker.storage.saveProject(BlendCollageMaker.page, BlendCollageMaker.page.fileName, true)) {
            BlendCollageMaker.storage.removeProject(null, old, false);
            op_ok = true;
        }
        FileUtils.showToast(owner, op_ok ? owner.getResources().getString(R.string.msg_saving_favorites_complete) : owner.getResources().getString(R.string.msg_saving_favorites_error), Toast.LENGTH_SHORT);
        BlendCollageMaker.page.refresh();
    }

    /**
     * Removes the current page from favorites by name and shows a toast with the outcome. The page
     * itself is not redrawn here.
     */
    public void deleteFavorite(ActivitySaver owner) {
        boolean op_ok = false;
        if (BlendCollageMaker.storage.removeProject(BlendCollageMaker.page, BlendCollageMaker.page.fileName, true)) {
            op_ok = true;
        }
        FileUtils.showToast(owner, op_ok ? owner.getResources().getString(R.string.msg_saving_favorites_del_complete) : owner.getResources().getString(R.string.msg_saving_favorites_del_error), Toast.LENGTH_SHORT);
    }
}
