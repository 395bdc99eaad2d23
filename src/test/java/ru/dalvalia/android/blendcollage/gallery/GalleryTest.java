/*
 * Walks the collage editor's add and background menus through each image source, and checks the
 * layers or background that end up on BlendCollageMaker.page. setUp builds an in-memory images
 * table served by a content provider, clears FileProvider's static root cache, loads the template
 * page and opens the editor. Tests write JPEGs to external storage and rows to the table, then
 * chain screens by hand: pick a menu row, start the next screen, click rows, and return each
 * result to the screen that asked for it. Decoding runs off the main thread, so tests wait on
 * ImageLoadTask before reading layers.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import ru.dalvalia.android.blendcollage.ActivityEditor;
import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.Settings;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/**
 * Job 12: the editor's add menu to photo layers, through the own gallery (buckets, bucket images,
 * other apps), the system picker and the camera. Images are real JPEG files in external storage,
 * listed by a MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** MediaStore stand-in: one table answers every media uri. */
    public static class Media extends ContentProvider {
        /**
         * Shared by setUp, the provider and addImage. It is recreated in every setUp and closed in
         * tearDown.
         */
        static SQLiteDatabase db;

        @Override public boolean onCreate() { return true; }
        /**
         * The uri is ignored, so every query reads the images table. Grouping and having are
         * always null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("images", projection, selection, args, null, null, sort);
        }
        /**
         * Insert, delete and update do nothing; rows are added straight through db.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityEditor editor;
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A null path gives an in-memory database, so each test starts with an empty table.
        Media.db = SQLiteDatabase.create(null);
        // The column names are MediaStore's image column names, so the gallery's queries run
        // against this table unchanged.
        Media.db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                + " datetaken INTEGER, _data TEXT, orientation INTEGER)");
        // Registers the provider under the authority MediaStore uris use, so media queries reach
        // this table.
        Robolectric.setupContentProvider(Media.class, "media");
        // FileProvider keeps its roots in a static cache, while each test has its own storage dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // True makes the add menu open the app's own gallery. The system-picker test sets it to
        // false.
        Settings.kdGalleryType = true;
        // Drops a load task left by an earlier test, so waitForImageLoad only watches loads
        // started in this test.
        ImageLoadTask.instance = null;
        // A plain activity gives the context for reading the display size and building the page.
        // The template must load before the editor opens, since all results are read from this
        // page.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileUtils.readDisplaySize(host);
        BlendCollageMaker.page = new CollagePage(host, null);
        assertTrue(BlendCollageMaker.page.loadFromString(DataUtils.readRawText(host.getResources(), R.raw.template, false), 1f, false));
        // The editor's controller is not added to open; tearDown only ends screens opened through
        // start().
        editor = Robolectric.buildActivity(ActivityEditor.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // stops the thumbnail loaders
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        Media.db.close();
    }

    /**
     * Writes a solid-colour JPEG of the given size, creating its folders. Tests later use the
     * width to tell which file a layer came from.
     */
    private File writeJpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (OutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return file;
    }

    /** A JPEG in DCIM/bucket, listed in the MediaStore stand-in. */
    private File addImage(long id, long bucketId, String bucket, int w, int h) throws Exception {
        File f = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/img" + id + ".jpg"), w, h);
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        // datetaken is 1000 times the id, so a larger id is a newer image. Bucket and layer order
        // in the tests follow from this.
        v.put("datetaken", 1000L * id);
        v.put("_data", f.getPath());
        v.put("orientation", 0);
        // Inserted straight into the table, bypassing the provider.
        Media.db.insert("images", null, v);
        return f;
    }

    /** Taps an editor button, then the menu row, and returns the activity started for a result. */
    private IntentForResult menuPick(int buttonId, int row) {
        // The dialog row is clicked through its ListView with a null view. The second idle lets
        // the editor start the next screen before it is read.
        editor.findViewById(buttonId).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, 0);
        idle();
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // The controller goes into open so tearDown can stop the screen's thumbnail loaders.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        open.add(c);
        idle();
        return c.get();
    }

    /** Clicks the row at position (list rows as laid out, headers included). */
    private static void click(AbsListView list, int position) {
        // Maps an adapter position to its on-screen child. If that row has not been laid out,
        // getChildAt returns null and the click carries no view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
    }

    private static AbsListView bucketList(ActivityGallery gallery) {
        // The bucket list is the first child of the GalleryBuckets container.
        return (AbsListView) ((ViewGroup) gallery.findViewById(R.id.GalleryBuckets)).getChildAt(0);
    }

    private IntentForResult openFirstBucket(ActivityGallery gallery) {
        click(bucketList(gallery), 1); // row 0 is the spacer header
        return shadowOf(gallery).getNextStartedActivityForResult();
    }

    private static void returnResult(Activity from, IntentForResult request, Activity to) {
        // The sending screen must already be finishing. Its recorded code and intent are replayed
        // on the receiver under the request's intent, which is how the receiver's onActivityResult
        // sees them.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private static void waitForImageLoad() throws InterruptedException {
        // Polls every 10 ms, idling so the task's main-thread callbacks run, for about 10 s at
        // most. The assert then fails if the task is still running.
        for (int i = 0; i < 1000 && ImageLoadTask.instance != null && ImageLoadTask.instance.running; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ImageLoadTask.instance == null || !ImageLoadTask.instance.running);
    }

    private static List<BitmapLayer> imageLayers() {
        List<BitmapLayer> result = new ArrayList<>();
        // Shapes of type 2 are collected as bitmap layers, in document order.
        for (Shape s : BlendCollageMaker.page.document.shapes)
            if (s.type == 2) result.add((BitmapLayer) s);
        return result;
    }

    @Test
    public void galleryBucketWithTwoPicksBecomesTwoPhotoLayers() throws Exception {
        // Bucket 77 holds a (400 by 300) and b (300 by 400). Bucket 88 holds one newer image, id
        // 3.
        File a = addImage(1, 77, "Camera", 400, 300);
        File b = addImage(2, 77, "Camera", 300, 400);
        addImage(3, 88, "Other", 200, 200);
        IntentForResult toGallery = menuPick(R.id.ButtonAddLayer, 0);
        // Adding layers uses request code 1 and MaxCount -1. The background pick further down uses
        // request code 2 and MaxCount 1.
        assertEquals(1, toGallery.requestCode);
        assertEquals(-1, toGallery.intent.getIntExtra("MaxCount", 0));
        ActivityGallery gallery = start(ActivityGallery.class, toGallery.intent);
        // The adapter count includes a spacer row at each end, so subtracting two leaves the
        // buckets.
        assertEquals(2, bucketList(gallery).getAdapter().getCount() - 2); // two buckets between the spacers

        // buckets are ordered by their newest image: "Other" (id 3) first, so take the second row
        click(bucketList(gallery), 2);
        IntentForResult toBucket = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(77L, toBucket.intent.getLongExtra("BucketID", 0));
        ActivityBucketImages bucket = start(ActivityBucketImages.class, toBucket.intent);
        AbsListView grid = (AbsListView) ((ViewGroup) bucket.findViewById(android.R.id.content)).getChildAt(0);
        // Only bucket 77's two images are listed.
        assertEquals(2, grid.getAdapter().getCount());
        click(grid, 0);
        click(grid, 1);
        // Back finishes the bucket screen with the picks as its result. Returned to the gallery,
        // they fill its selection strip with two entries.
        bucket.onBackPressed();
        returnResult(bucket, toBucket, gallery);
        assertEquals(2, ((LinearLayout) gallery.findViewById(R.id.LayoutSelectedList1)).getChildCount());

        RoboMenu menu = new RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);
        // Menu item 0 is Done here; its result carries the chosen paths in ImagesList.
        gallery.onOptionsItemSelected(menu.getItem(0)); // Done
        String[] paths = shadowOf(gallery).getResultIntent().getStringArrayExtra("ImagesList");
        assertEquals(2, paths.length);
        returnResult(gallery, toGallery, editor);
        // Layers are created only after the images decode in the background.
        waitForImageLoad();

        List<BitmapLayer> layers = imageLayers();
        assertEquals(2, layers.size());
        // newest first: b (id 2) then a
        assertEquals(b.getPath(), layers.get(0).bitmap.path);
        assertEquals(a.getPath(), layers.get(1).bitmap.path);
        // Widths tell the files apart: b was written 300 wide, a 400 wide.
        assertEquals(300, layers.get(0).bitmap.bitmap.getWidth());
        assertEquals(400, layers.get(1).bitmap.bitmap.getWidth());
    }

    /** Short lists, buckets and other apps, show a spacer above and below their rows. */
    @Test
    public void shortListsShowBothSpacers() throws Exception {
        addImage(1, 77, "Camera", 100, 100);
        // One image gives one bucket, so both lists are short enough to lay out every row.
        ActivityGallery gallery = start(ActivityGallery.class, menuPick(R.id.ButtonAddLayer, 0).intent);
        for (AbsListView list : new AbsListView[] {bucketList(gallery), (AbsListView) gallery.findViewById(R.id.ListViewOtherApps)}) {
            int n = list.getChildCount();
            // Each adapter row is a laid-out child, so nothing scrolls. The first child sits at
            // the top padding, and the last starts at or below the one before it.
            assertEquals(list.getAdapter().getCount(), n);
            assertEquals(list.getPaddingTop(), list.getChildAt(0).getTop());
            assertTrue(list.getChildAt(n - 1).getTop() >= list.getChildAt(n - 2).getBottom());
        }
    }

    /** A queued view with no image gets the failure icon and leaves the queue, so the next one loads. */
    @Test
    public void thumbnailQueuePassesAViewWithoutImage() throws Exception {
        // The task is driven by hand, without being executed. Each loadThumbnail and
        // onProgressUpdate pair is expected to finish one queued view, in enqueue order.
        ThumbnailLoadTask task = new ThumbnailLoadTask(editor);
        ImageView[] views = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            views[i] = new ImageView(editor);
            // The middle view gets no GalleryImage tag, which is the case under test.
            if (i != 1) {
                GalleryImage image = new GalleryImage();
                // The image path is given as a file uri.
                image.path = "file://" + writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/t" + i + ".jpg"), 64, 48).getPath();
                views[i].setTag(image);
            }
            task.enqueue(views[i]);
        }
        for (int i = 0; i < 3; i++) {
            task.loadThumbnail();
            task.onProgressUpdate();
        }
        // View 2 getting a bitmap shows the untagged view 1 left the queue. View 1 is recognised
        // by the CENTER scale type of the failure icon.
        assertTrue(views[2].getDrawable() instanceof BitmapDrawable);
        assertEquals(ImageView.ScaleType.CENTER, views[1].getScaleType()); // the failure icon
    }

    @Test
    public void systemPickerUriBecomesAPhotoLayer() throws Exception {
        Settings.kdGalleryType = false;
        File picked = writeJpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/picked.jpg"), 320, 240);
        IntentForResult toPicker = menuPick(R.id.ButtonAddLayer, 0);
        assertEquals(3, toPicker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, toPicker.intent.getAction());
        assertEquals("image/*", toPicker.intent.getType());

        // a document uri (not a media id), served by the picker's provider: the image is copied in
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // The resolver shadow serves the file's bytes for this uri. Nothing passes the file's
        // path, so the layer must come from a copy.
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        List<BitmapLayer> layers = imageLayers();
        assertEquals(1, layers.size());
        assertEquals(320, layers.get(0).bitmap.bitmap.getWidth());
        // The copy lies under an images directory, not at the picked file's path.
        assertTrue(layers.get(0).bitmap.path.contains(File.separator + "images" + File.separator));
        assertFalse(layers.get(0).bitmap.path.equals(picked.getPath()));
    }

    @Test
    public void cameraFileBecomesAPhotoLayer() throws Exception {
        IntentForResult toCamera = menuPick(R.id.ButtonAddLayer, 1);
        // Row 1 of the add menu launches the camera with request code 8.
        assertEquals(8, toCamera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
        // The editor picks the photo file before launching and keeps its path in cameraFilePath
        // for when the result comes back.
        assertTrue(editor.cameraFilePath.contains("Blend Collage" + File.separator + "Camera" + File.separator));

        // the FileProvider uri handed to the camera names that file; the camera writes the photo there
        Uri out = toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.app.fileprovider", out.getAuthority());
        // The uri path is "/external" followed by the file's path below external storage, as the
        // FileProvider root maps it.
        String relative = editor.cameraFilePath.substring(Environment.getExternalStorageDirectory().getPath().length());
        assertEquals("/external" + relative, out.getPath());
        // The photo is written at that path before the result arrives. The result intent is null,
        // as a camera given EXTRA_OUTPUT may return.
        writeJpeg(new File(editor.cameraFilePath), 480, 360);
        shadowOf(editor).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
        idle();

        List<BitmapLayer> layers = imageLayers();
        assertEquals(1, layers.size());
        assertEquals(editor.cameraFilePath, layers.get(0).bitmap.path);
        // The layer reads the very file the editor named, 480 wide.
        assertEquals(480, layers.get(0).bitmap.bitmap.getWidth());
    }

    @Test
    public void backgroundPickWithMaxCountOneCompletesOnTheFirstPick() throws Exception {
        File a = addImage(1, 77, "Camera", 400, 300);
        addImage(2, 77, "Camera", 300, 400);
        // Row 3 of the background menu opens the gallery for one pick: request code 2, MaxCount 1,
        // and the selection strip invisible.
        IntentForResult toGallery = menuPick(R.id.ButtonBackground, 3);
        assertEquals(2, toGallery.requestCode);
        assertEquals(1, toGallery.intent.getIntExtra("MaxCount", 0));
        ActivityGallery gallery = start(ActivityGallery.class, toGallery.intent);
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.LayoutSelected1).getVisibility());

        IntentForResult toBucket = openFirstBucket(gallery);
        // The gallery passes single-pick mode on to the bucket screen as SelectBgMode.
        assertTrue(toBucket.intent.getBooleanExtra("SelectBgMode", false));
        ActivityBucketImages bucket = start(ActivityBucketImages.class, toBucket.intent);
        AbsListView grid = (AbsListView) ((ViewGroup) bucket.findViewById(android.R.id.content)).getChildAt(0);
        // Grid position 1 is expected to be a, the older image, as the texture check below
        // confirms.
        click(grid, 1);
        // the first pick closes both screens
        assertEquals(1, shadowOf(bucket).getResultIntent().getStringArrayExtra("SelectedList").length);
        returnResult(bucket, toBucket, gallery);
        assertEquals(1, shadowOf(gallery).getResultIntent().getStringArrayExtra("ImagesList").length);
        returnResult(gallery, toGallery, editor);
        waitForImageLoad();

        assertEquals(0, imageLayers().size());
        // No layer is added. The background fill switches to type 4, with a's file decoded as its
        // texture.
        assertEquals(4, BlendCollageMaker.page.background.fillStyle.type);
        assertEquals(a.getPath(), BlendCollageMaker.page.background.fillStyle.texture.path);
        assertNotNull(BlendCollageMaker.page.background.fillStyle.texture.bitmap);
    }

    @Test
    public void otherAppPicksWarnOnlyPastTwentyImageLayers() throws Exception {
        addImage(5, 77, "Camera", 100, 100);
        // Nineteen bitmap layers exist before any pick.
        for (int i = 0; i < 19; i++) BlendCollageMaker.page.document.createBitmapLayer();
        // A picker app registered in the package manager shadow for image GET_CONTENT, so the
        // gallery's other-apps list shows it as row 1, after the spacer.
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Photos";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.Pick";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), app);
        ActivityGallery gallery = start(ActivityGallery.class, menuPick(R.id.ButtonAddLayer, 0).intent);
        AbsListView apps = (AbsListView) gallery.findViewById(R.id.ListViewOtherApps);
        // Both picks answer with the media uri of image 5, which resolves through the images
        // table.
        Intent answer = new Intent().setData(Uri.parse("content://media/external/images/media/5"));
        // Toasts shown so far, so only toasts from these picks are counted.
        int toasts = ShadowToast.shownToastCount();

        // 19 layers + 1 pick = 20: no warning
        click(apps, 1);
        IntentForResult toApp = shadowOf(gallery).getNextStartedActivityForResult();
        // The app is started with request code 2, addressed to its own package.
        assertEquals(2, toApp.requestCode);
        assertEquals("com.example.photos", toApp.intent.getPackage());
        shadowOf(gallery).receiveResult(toApp.intent, Activity.RESULT_OK, answer);
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a second pick makes 21: the code's toast
        click(apps, 1);
        toApp = shadowOf(gallery).getNextStartedActivityForResult();
        shadowOf(gallery).receiveResult(toApp.intent, Activity.RESULT_OK, answer);
        idle();
        // Both picks are listed even though the second passes twenty. The toast only warns.
        assertEquals(2, ((LinearLayout) gallery.findViewById(R.id.LayoutSelectedList1)).getChildCount());
        assertEquals(gallery.getString(R.string.msg_gallery_max_count), ShadowToast.getTextOfLatestToast());
    }
}
