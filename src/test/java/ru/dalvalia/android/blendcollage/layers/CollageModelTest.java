/*
 * Robolectric tests of the collage page model on an xhdpi 360 by 640 dp screen. Pages come from
 * the raw template text at a given width-to-height ratio, either on their own or set on a
 * full-screen ProjectView that has been laid out and drawn once. Photo layers are plain blue
 * bitmaps added through the page's document. The tests check the page's size and its placement in
 * the view, a save and reload of a project that holds one layer of each kind, drag, rotate and
 * deselect gestures sent through the view as MotionEvents, and findShapeAt at the edges of plain,
 * turned and stacked layers.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.collage.assets.ClipartResources;
import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import app.collage.touch.TouchTransformer;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.view.ProjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collage model the editor jobs rest on: the template at a ratio, a project written and read
 * back, touch editing on a ProjectView and hit-testing at layer edges.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollageModelTest {
    private Activity activity;
    /**
     * Only pageOnView and pageMadeOnAView set this, and touch dispatches to it, so a test must
     * build the view before it sends events.
     */
    private ProjectView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Called with the fresh activity before any test builds a CollagePage.
        FileUtils.readDisplaySize(activity);
    }

    private CollagePage templatePage(float ratio) {
        // No view is passed, so these pages are used without a ProjectView, as in the save and
        // hit-test cases.
        CollagePage page = new CollagePage(activity, null);
        String template = DataUtils.readRawText(activity.getResources(), R.raw.template, false);
        // A template that fails to load stops the test here instead of in some later assertion on
        // the page.
        assertTrue(page.loadFromString(template, ratio, false));
        return page;
    }

    /** The template page set on a ProjectView that fills the screen, drawn once. */
    private CollagePage pageOnView(float ratio) {
        view = new ProjectView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        // Runs the pending layout on the main looper so the view has its screen size before
        // getWidth and getHeight are read; Bitmap.createBitmap below would throw on a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        CollagePage page = templatePage(ratio);
        view.setProject(page);
        // One draw onto an offscreen bitmap of the view's size, after setProject, so the page has
        // been through a drawing pass before the test reads its rectangles.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return page;
    }

    private BitmapLayer photo(CollagePage page, int width, int height) {
        BitmapLayer layer = page.document.createBitmapLayer();
        layer.bitmap.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layer.bitmap.bitmap.eraseColor(Color.BLUE);
        // Called once the bitmap is in place; callers read center and bounds as soon as this
        // helper returns.
        layer.reset();
        return layer;
    }

    /** Sends one event to the view at view coordinates. */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and the meta state is 0.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A page made for a laid-out view places itself in that view at once. */
    @Test
    public void pageMadeOnAView() {
        view = new ProjectView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        // Here the view is laid out before it goes to the constructor, so viewRect must already
        // match the view's width without any setProject call.
        CollagePage page = new CollagePage(activity, view);
        assertEquals(view.getWidth(), page.viewRect.width());
        assertTrue(page.pageRect.width() > 0);
    }

    @Test
    public void templateLoadsAtRatioAndIsDrawnInView() {
        CollagePage page = pageOnView(0.75f);
        // Both expected widths are 1000 times the ratio: 0.75 gives 750 by 1000 here, and 1.5
        // gives 1500 below.
        assertEquals(750, page.pageWidth);
        assertEquals(1000, page.pageHeight);
        assertTrue(page.portrait);
        assertSame(view, page.view);
        // pixelWidth and pixelHeight are checked only for their ratio, 0.75 within 0.01, not
        // against the 750 by 1000 page size.
        assertEquals(0.75f, page.pixelWidth / (float) page.pixelHeight, 0.01f);
        // the page sits inside the view at about screen resolution
        assertTrue(page.pageRect.left >= 0 && page.pageRect.right <= view.getWidth());
        assertTrue(page.pageRect.top >= 0 && page.pageRect.bottom <= view.getHeight());
        // zoom turns page pixels into view pixels, so pixelHeight times zoom must equal the drawn
        // height of pageRect within one pixel.
        assertEquals(page.pixelHeight * page.zoom, page.pageRect.height(), 1f);

        // A second page from the same template at a landscape ratio, not placed on a view.
        CollagePage wide = templatePage(1.5f);
        assertEquals(1500, wide.pageWidth);
        assertFalse(wide.portrait);
        // The serialized text carries the width as a PageW element, so the 1500 width must appear
        // in it.
        assertTrue(wide.serialize().contains("<PageW>1500</PageW>"));
    }

    @Test
    public void projectWithEveryLayerKindIsWrittenAndReadBack() throws Exception {
        CollagePage page = templatePage(1f);
        File image = new File(activity.getCacheDir(), "photo.png");
        // Copies the bytes of a drawable resource into a cache file so the photo layer has a real
        // path on disk, which the reloaded layer must give back.
        try (InputStream in = activity.getResources().openRawResource(R.drawable.ic_rotate);
             FileOutputStream out = new FileOutputStream(image)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each chunk is written
            // with its own length n.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        BitmapLayer photo = page.document.createBitmapLayer();
        assertTrue(photo.bitmap.loadFromPath(image.getAbsolutePath(), true));
        photo.reset();
        photo.center[0] = 100;
        photo.center[1] = 150;
        photo.angle = 30;
        photo.flipX = true;
        photo.updateBounds();
        // The kinds checked after the reload show that createShapeFromString yields the TextLayer2
        // and createTextFromString the StampLayer; the second is left where it was created.
        TextLayer2 text = page.document.createShapeFromString("Hello");
        text.center[0] = 200;
        text.updateLayout();
        page.document.createTextFromString("ab");
        SvgShape svg = page.document.createSvg();
        svg.setResource(ClipartResources.clipart1Ids[0], ClipartResources.clipart1BgIds[0]);
        svg.centerInSurface();
        svg.updateBounds();
        PathShape clip = page.document.createImage();
        clip.bitmap.loadResource(ClipartResources.clipart3Ids[0]);
        clip.setPath(ClipartResources.clipart3BgIds[0], 0, 0);
        clip.scaleBitmap(0.72f);

        File dir = activity.getCacheDir();
        assertTrue(page.saveProject(dir.getAbsolutePath(), "test.blpr", null));
        // Read back into a new page built without a view, so nothing carries over except what the
        // project file holds.
        CollagePage loaded = new CollagePage(activity, null);
        assertTrue(loaded.loadProject(dir.getAbsolutePath(), "test.blpr", false));

        // Shapes must come back in creation order: index i is checked against the i-th kind and
        // against the type codes 2 to 6.
        assertEquals(5, loaded.document.shapes.size());
        Class<?>[] kinds = {BitmapLayer.class, TextLayer2.class, StampLayer.class, SvgShape.class, PathShape.class};
        byte[] types = {2, 3, 4, 5, 6};
        for (int i = 0; i < 5; i++) {
            Shape was = page.document.getShape(i), now = loaded.document.getShape(i);
            assertSame(kinds[i], now.getClass());
            assertEquals(types[i], now.type);
            // randomId must survive the round trip; centres may drift by half a unit and angles by
            // 0.01.
            assertEquals(was.randomId, now.randomId);
            assertEquals(was.center[0], now.center[0], 0.5f);
            assertEquals(was.center[1], now.center[1], 0.5f);
            assertEquals(was.angle, now.angle, 0.01f);
            assertEquals(was.flipX, now.flipX);
        }
        BitmapLayer photoBack = (BitmapLayer) loaded.document.getShape(0);
        // The photo keeps the absolute path of the cache file and has a bitmap again after
        // loading.
        assertEquals(image.getAbsolutePath(), photoBack.bitmap.path);
        assertTrue(photoBack.bitmap.bitmap != null);
        assertEquals("Hello", ((TextLayer2) loaded.document.getShape(1)).text);
        // The clip layer keeps the resource id its bitmap was loaded from.
        assertEquals(ClipartResources.clipart3Ids[0], ((PathShape) loaded.document.getShape(4)).bitmap.resId);
    }

    @Test
    public void touchSelectsMovesScalesAndRotatesALayer() {
        CollagePage page = pageOnView(1f);
        BitmapLayer layer = photo(page, 200, 100);
        page.refresh();
        float zoom = page.zoom;
        // The layer centre is mapped from page to view coordinates through the top-left corner of
        // pageRect and zoom, so the down lands on the centre.
        float vx = page.pageRect.left + layer.center[0] * zoom;
        float vy = page.pageRect.top + layer.center[1] * zoom;
        float cx = layer.center[0], cy = layer.center[1];

        // select and drag
        touch(MotionEvent.ACTION_DOWN, vx, vy);
        assertSame(layer, page.getSelected());
        // Two moves, to 20,15 and then to 40,30 from the down point; the centre is then expected
        // to have moved by the full 40 by 30, within 1.5.
        touch(MotionEvent.ACTION_MOVE, vx + 20, vy + 15);
        touch(MotionEvent.ACTION_MOVE, vx + 40, vy + 30);
        touch(MotionEvent.ACTION_UP, vx + 40, vy + 30);
        assertEquals(cx + 40, layer.center[0], 1.5f);
        assertEquals(cy + 30, layer.center[1], 1.5f);

        // the rotate handle: moving it a quarter turn clockwise and twice as far from the centre
        TouchTransformer state = page.document.selector.state;
        // Read after the drag and used directly as view coordinates: the handle to press, and the
        // centre the turn is measured around.
        float hx = state.handlePoint[0], hy = state.handlePoint[1];
        float tx = state.translation.x, ty = state.translation.y;
        float scale = layer.scale[0];
        touch(MotionEvent.ACTION_DOWN, hx, hy);
        // touchMode is 2 once the down lands on the handle and is back to 0 after the up.
        assertEquals(2, state.touchMode);
        // Turns the handle offset (dx, dy) into (-dy, dx) and doubles it: with the handle 10 right
        // of the centre, the finger goes to 20 below it, a quarter turn clockwise with y pointing
        // down.
        float mx = tx - (hy - ty) * 2, my = ty + (hx - tx) * 2;
        touch(MotionEvent.ACTION_MOVE, mx, my);
        touch(MotionEvent.ACTION_UP, mx, my);
        // The angle is brought into 0 to 360 first, because Java's % keeps the sign and the turn
        // may be stored as -270 or 450.
        assertEquals(90f, ((layer.angle % 360) + 360) % 360, 0.01f);
        // Doubling the handle's distance doubles the scale, within 2 percent, while the centre
        // stays where the drag left it.
        assertEquals(scale * 2, layer.scale[0], scale * 0.02f);
        assertEquals(cx + 40, layer.center[0], 1.5f);
        assertEquals(0, state.touchMode);

        // a touch on the empty page drops the selection
        touch(MotionEvent.ACTION_DOWN, page.pageRect.left + 2, page.pageRect.top + 2);
        touch(MotionEvent.ACTION_UP, page.pageRect.left + 2, page.pageRect.top + 2);
        assertNull(page.getSelected());
    }

    @Test
    public void hitTestingAtLayerEdges() {
        CollagePage page = templatePage(1f);
        BitmapLayer lower = photo(page, 200, 100);
        float cx = lower.center[0], cy = lower.center[1];
        // Half extents of the unturned layer in page units; points half a unit inside or outside
        // them mark the edge.
        float halfW = lower.bounds.width() / 2, halfH = lower.bounds.height() / 2;
        ShapeCanvas doc = page.document;
        assertSame(lower, doc.findShapeAt(cx + halfW - 0.5f, cy));
        assertNull(doc.findShapeAt(cx + halfW + 0.5f, cy));
        assertSame(lower, doc.findShapeAt(cx, cy - halfH + 0.5f));
        assertNull(doc.findShapeAt(cx, cy - halfH - 0.5f));

        // turned a quarter: the long side now runs vertically
        lower.angle = 90;
        // updateBounds follows each angle change before findShapeAt is called again.
        lower.updateBounds();
        // halfW and halfH still come from the unturned layer: with 200 by 100 bounds they are 100
        // and 50, so x = cx + 99 now falls past the narrow side while y = cy + 99 lies within the
        // long one.
        assertNull(doc.findShapeAt(cx + halfW - 1, cy));
        assertSame(lower, doc.findShapeAt(cx, cy + halfW - 1));
        // Turned back so the stacking check below starts from the unturned lower layer.
        lower.angle = 0;
        lower.updateBounds();

        // a layer on top wins where it is opaque; its transparent pixels let the touch through
        BitmapLayer upper = photo(page, 200, 100);
        // Clears x 0 to 99 of the 200-wide bitmap, which is its left half.
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                upper.bitmap.bitmap.setPixel(x, y, Color.TRANSPARENT);
        // Placed on the lower layer's centre; it was created later, so it is the upper of the two.
        upper.center[0] = cx;
        upper.center[1] = cy;
        upper.updateBounds();
        float quarter = upper.bounds.width() / 4;
        // A quarter width right of the centre hits the opaque right half of the upper layer; a
        // quarter width left hits its cleared half and falls through to the lower layer.
        assertSame(upper, doc.findShapeAt(cx + quarter, cy));
        assertSame(lower, doc.findShapeAt(cx - quarter, cy));
    }
}
