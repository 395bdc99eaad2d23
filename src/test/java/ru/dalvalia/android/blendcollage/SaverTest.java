/*
 * Drives ActivitySaver from a new collage and checks what each button leaves behind: image files
 * in the storage folder, the share chooser, the wallpaper size, project moves between Recent and
 * Favorites, and a store page intent. openSaver first sets the device memory class, which decides
 * the size levels the quality dialog offers, then walks through the main screen, the editor and
 * the saver. Expected sizes come from EditorActions.computeSaveSize, and files are checked by
 * their decoded size and leading bytes.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import app.collage.assets.FileUtils;
import ru.dalvalia.android.blendcollage.free.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/** Jobs 21 and 22: the editor's save item opens ActivitySaver; save, share, wallpaper, favourites, remove ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = SaverTest.WallpaperRecord.class)
public class SaverTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class SDK 35 lacks, so WallpaperManager
     * cannot load; this one only records the size of the bitmap the app hands it.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperRecord {
        /**
         * Written by setBitmap and cleared in setUp, so null means no wallpaper was set in this
         * test.
         */
        static String size;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // Only the bitmap's width and height are kept, in the same WxH form that size and
            // sizeOf return.
            size = bitmap.getWidth() + "x" + bitmap.getHeight();
            return 1;
        }
    }

    private Application app;
    private ActivityMain main;
    private ActivitySaver saver;

    @Before
    public void setUp() {
        WallpaperRecord.size = null;
        app = RuntimeEnvironment.getApplication();
        // The wallpaper permission is granted so the saver's wallpaper button can reach
        // WallpaperManager.
        AppSteps.freshStart(Manifest.permission.SET_WALLPAPER);
    }

    private Intent started(Class<?> cls) {
        Intent i;
        // With a null class the first started intent of any kind is returned; otherwise
        // non-matching ones are dropped on the way.
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            if ((cls == null) || ((i.getComponent() != null) && i.getComponent().getClassName().equals(cls.getName())))
                return i;
        }
        return null;
    }

    /** Main screen, new collage, editor, then the editor's save item. */
    private void openSaver(int memoryClass) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is set before the screens are built, so the saver sees it when it lists
        // quality levels.
        shadowOf(am).setMemoryClass(memoryClass);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ActivityEditor editor = AppSteps.newCollage(main).get();
        idle();
        editor.openSaver();
        // started reads through the main screen, where the start of ActivitySaver made by the
        // editor is found too; the saver is built from that intent.
        saver = Robolectric.buildActivity(ActivitySaver.class, started(ActivitySaver.class)).setup().get();
        idle();
        while (started(null) != null) {
            // drop what earlier screens started (the first-run tutorial)
        }
    }

    private void click(int id) {
        saver.findViewById(id).performClick();
        idle();
    }

    /** Picks a row of the quality dialog and returns the size the row shows. */
    private String pickQuality(int row) {
        // The size label is read from a freshly built row before the click, because the click is
        // what picks the row and runs the save.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        View v = list.getAdapter().getView(row, null, list);
        String size = ((TextView) v.findViewById(R.id.saverItemTitle3)).getText().toString();
        list.performItemClick(null, row, row);
        idle();
        return size;
    }

    private static File newest(File dir, String suffix) {
        // Exactly one file may end with the suffix, so each format is saved only once per test.
        File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    private static String size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    private static String sizeOf(byte level) {
        // The size the app itself computes for a level, in the same WxH text as the dialog row.
        Point p = BlendCollageMaker.editorActions.computeSaveSize(level);
        return p.x + "x" + p.y;
    }

    private static byte[] head(File f) throws Exception {
        // Only the first four bytes, enough for the JPEG and PNG signatures.
        return java.util.Arrays.copyOf(Files.readAllBytes(f.toPath()), 4);
    }

    @Test
    public void saveWritesJpegOrPngAtTheRowSize() throws Exception {
        openSaver(256);
        File dir = new File(FileUtils.findStorageDir("Blend Collage", true));
        click(R.id.saverButtonSave1);
        // With memory class 256 the dialog has three rows, and the first one is level 2.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        String shown = pickQuality(0);
        assertEquals(sizeOf((byte) 2), shown);
        File jpg = newest(dir, "-BlendCollage.jpg");
        assertEquals(shown, size(jpg));
        // A JPEG begins with FF D8 FF.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, java.util.Arrays.copyOf(head(jpg), 3));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Saved to"));

        // The format preference is switched to PNG and Settings reloaded so the next save reads
        // it; the second row is level 4 here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_format", "PNG").commit();
        Settings.load(saver);
        click(R.id.saverButtonSave1);
        shown = pickQuality(1);
        assertEquals(sizeOf((byte) 4), shown);
        File png = newest(dir, "-BlendCollage.png");
        assertEquals(shown, size(png));
        // A PNG begins with 0x89 and the letters PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head(png));
    }

    @Test
    public void shareSendsTheFileThenWallpaperSetsItWithoutSharing() throws Exception {
        openSaver(16);
        click(R.id.saverButtonSave2);
        // With memory class 16 the first row is level 0.
        String shown = pickQuality(0);
        assertEquals(sizeOf((byte) 0), shown);
        File shared = newest(new File(FileUtils.getOrCreateSubDir("Blend Collage", "Share")), ".jpg");
        // Sharing starts a chooser wrapping an ACTION_SEND of image/jpeg.
        Intent chooser = started(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, and a query on it gives the
        // shared file's name and length.
        assertEquals("com.example.app.fileprovider", stream.getAuthority());
        try (Cursor c = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(shared.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(shared.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(shown, size(shared));

        click(R.id.saverButtonSave3);
        // Setting the wallpaper must not start any other screen.
        assertNull(started(null));
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast().toString());
        // The level depends on the display: 0 when its longer side is at most 640 pixels,
        // otherwise 3.
        byte level = (byte) (Math.max(FileUtils.displayWidth, FileUtils.displayHeight) <= 640 ? 0 : 3);
        assertEquals(sizeOf(level), WallpaperRecord.size);

        // Android 7.0 (API 24) already refuses a file URI handed to another app
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 24 for one more share and put back in finally, so later tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            click(R.id.saverButtonSave2);
            pickQuality(0);
            send = started(null).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.example.app.fileprovider", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void favouriteButtonMovesProjectToFavoritesAndRemovesIt() {
        openSaver(16);
        assertTrue(BlendCollageMaker.storage.saveProject(BlendCollageMaker.page, null, false)); // kept under Recent
        // The file under Recent, whose name the favourite must keep.
        String recent = BlendCollageMaker.page.fileName;
        Button fav = (Button) saver.findViewById(R.id.saverButtonSave4);
        assertEquals("Add to Favorites", fav.getText().toString());

        // Adding moves the project and its preview into the Favorites folder under the same name,
        // takes it out of recentPaths and flips the label.
        click(R.id.saverButtonSave4);
        File favorite = new File(BlendCollageMaker.storage.getProjectsDir(true), new File(recent).getName());
        assertEquals(favorite.getPath(), BlendCollageMaker.page.fileName);
        assertTrue(favorite.exists());
        assertTrue(new File(favorite.getPath() + ".preview").exists());
        assertFalse(new File(recent).exists());
        assertFalse(BlendCollageMaker.storage.recentPaths.contains(recent));
        assertEquals("Remove from Favorites", fav.getText().toString());

        // Removing asks first; after the positive button the file is gone, the page is no longer a
        // favourite and the label is back.
        click(R.id.saverButtonSave4);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(favorite.exists());
        assertFalse(BlendCollageMaker.page.favorite);
        assertEquals("Add to Favorites", fav.getText().toString());
    }

    @Test
    public void removeAdsOpensTheStoreLink() {
        openSaver(16);
        // The button must start an ACTION_VIEW on the paid version's store page.
        click(R.id.saverButtonRemoveAds);
        Intent view = started(null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.pro", view.getDataString());
    }

    @Test
    public void saveSizeFollowsLevelsAspectAndCap() {
        openSaver(16);
        // Low memory on a square page offers levels 0, 2 and 4.
        click(R.id.saverButtonSave1);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] rows = new String[3];
        // Each row's size label is read from a freshly built row view.
        for (int i = 0; i < 3; i++)
            rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.saverItemTitle3)).getText().toString();
        assertArrayEquals(new String[] {"640x640", "1024x1024", "1280x1280"}, rows);

        EditorActions ea = BlendCollageMaker.editorActions;
        BlendCollageMaker.page.pageWidth = 1000;
        BlendCollageMaker.page.pageHeight = 1000;
        int[] sides = {640, 720, 1024, 1080, 1280, 1660, 240};
        // On a square 1000x1000 page, levels 0 to 6 give squares of the listed sides; level 6 is
        // the smallest, 240.
        for (int m = 0; m < sides.length; m++)
            assertEquals(new Point(sides[m], sides[m]), ea.computeSaveSize((byte) m));
        BlendCollageMaker.page.pageWidth = 1600;
        BlendCollageMaker.page.pageHeight = 1200;
        // At 4:3, level 2 puts 1024 on the shorter side and scales the longer one to 1364.
        assertEquals(new Point(1364, 1024), ea.computeSaveSize((byte) 2));
        BlendCollageMaker.page.pageWidth = 1000;
        BlendCollageMaker.page.pageHeight = 1778;
        // A 1000x1778 page at level 3 gives 1080 across and 1920 down.
        assertEquals(new Point(1080, 1920), ea.computeSaveSize((byte) 3));
        // Level 4 would put 1280 on the shorter side, but it comes out at 1244x2216, and level 5
        // gives the same, so the cap holds both to that size.
        assertEquals(new Point(1244, 2216), ea.computeSaveSize((byte) 4));
        assertEquals(new Point(1244, 2216), ea.computeSaveSize((byte) 5));
    }
}
