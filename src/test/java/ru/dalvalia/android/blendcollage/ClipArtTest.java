/*
 * Each test opens a new collage, then takes the add menu's Clipart row to get the picker's request
 * intent. It builds the picker from that intent, picks a tab and taps a cell. The picker's result
 * intent is handed to the editor with receiveResult. The fields are filled in that order by
 * newCollage, openPicker and openTab, so pick and grid only work after openTab. Results are
 * checked by drawing the page document into a bitmap and reading pixels. The last tests call the
 * outline path parser and SvgShape directly.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.collage.assets.ClipartResources;
import app.collage.assets.DataUtils;
import app.collage.assets.FontLoader;
import app.svgpath.SvgPathLoader;
import libs.picture.core.WrappedException;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.PathShape;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.SvgShape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/**
 * Job 18: the editor's add menu opens ActivityClipArt; a tap on one of its four tabs returns the
 * pick, and the editor's result handler puts it on the page as a layer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipArtTest {
    private ActivityEditor ed;
    private CollagePage page;
    /**
     * The intent the editor started the picker with. It rebuilds pickers in later steps and routes
     * results back to the editor's handler.
     */
    private Intent request;
    private ActivityController<ActivityClipArt> picker;
    /**
     * The picker shown by the last openTab or rebuilt by a test; pick reads its finishing state
     * and result from it.
     */
    private ActivityClipArt clip;

    @Before
    public void newCollage() {
        ed = AppSteps.newCollage().get();
        page = BlendCollageMaker.page;
        // One draw binds the page to its view. Math.max keeps the bitmap at least 1x1 when the
        // view has no size yet.
        idle();
        ed.projectView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, ed.projectView.getWidth()),
                Math.max(1, ed.projectView.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Add menu, Clipart. */
    private void openPicker() {
        ed.addLayerButton.performClick();
        // idle lets the add dialog appear; row 3 of its list is Clipart.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        // The editor started the picker for a result, so its intent is kept in request for
        // receiveResult.
        request = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(ActivityClipArt.class.getName(), request.getComponent().getClassName());
    }

    /** The picker shows its tabs; returns the grid of the one selected. */
    private GridView openTab(int tab) {
        openPicker();
        picker = Robolectric.buildActivity(ActivityClipArt.class, request).setup();
        clip = picker.get();
        assertEquals(4, clip.getSupportActionBar().getTabCount());
        assertNotNull(clip.findViewById(R.id.FrameLayoutAds4));
        // Selecting an action bar tab must move the pager to the same page, which the next assert
        // checks.
        clip.getSupportActionBar().setSelectedNavigationItem(tab);
        idle();
        assertEquals(tab, ((ViewPager) clip.findViewById(R.id.PagerClipArt)).getCurrentItem());
        return grid(tab);
    }

    private GridView grid(int tab) {
        // Page fragments are found by the "android:switcher:<pager id>:<position>" tag form of the
        // pager's adapter. A page the pager has not made has no such fragment, and getView then
        // fails.
        return (GridView) clip.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.PagerClipArt + ":" + tab).getView();
    }

    /** Taps a grid cell; the picker finishes with its result, which the editor applies. */
    private Shape pick(GridView grid, int position) {
        // The new layer is expected at index before, that is, appended last.
        int before = page.document.shapes.size();
        grid.performItemClick(null, position, position);
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // Nothing routes the picker's result to the editor by itself. receiveResult calls the
        // editor's onActivityResult with the original request and the picker's result intent.
        shadowOf(ed).receiveResult(request, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
        idle();
        assertEquals(before + 1, page.document.shapes.size());
        assertNull(page.getSelected());
        assertTrue(page.modified);
        return page.document.getShape(before);
    }

    /** The page as the editor draws it. */
    private Bitmap drawPage() {
        // The bitmap is the page's pixel size, so a shape's centre and bounds can be read directly
        // as pixel coordinates.
        Bitmap b = Bitmap.createBitmap(page.pixelWidth, page.pixelHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        page.document.drawAll(c, c);
        return b;
    }

    @Test
    public void bitmapClipartBecomesPathShapeWithItsOutline() {
        // Tab 0, item 1: clipart_3_2 (a square), outline clipart_3_2_bg moved by (-2, 0).
        Shape s = pick(openTab(0), 1);
        assertEquals(6, s.type);
        PathShape p = (PathShape) s;
        // the outline is scaled to the bitmap (decoded at the screen density), then moved
        int w = p.bitmap.bitmap.getWidth();
        assertEquals(w, p.bitmap.bitmap.getHeight());
        RectF r = new RectF();
        p.stylePath.computeBounds(r, false);
        // A square of side w moved by (-2, 0) has bounds left -2, top 0, right w - 2, bottom w.
        // For example, w 96 gives (-2, 0, 94, 96).
        assertEquals(new RectF(-2, 0, w - 2, w), r);
        // Picking from tab 0 stores 0 as the document's selected picker page.
        assertEquals(0, page.document.selectedPage);
        assertEquals(0xff4cb9bf, drawPage().getPixel((int) s.center[0], (int) s.center[1]));
    }

    /** The picked clipart is restyled in ActivityEditText: a gallery style adds its outline. */
    @Test
    public void clipartStyleIsEditedInTheTextEditor() {
        PathShape s = (PathShape) pick(openTab(0), 1);
        // x is two pixels left of the shape's bounds, where an outline would show. Before
        // restyling that pixel is not black.
        int x = (int) s.bounds.left - 2, y = (int) s.center[1];
        assertNotEquals(Color.BLACK, drawPage().getPixel(x, y));
        page.setSelected(s);
        // With the clipart selected, the edit button starts ActivityEditText for a result. The
        // intent goes back with that activity's Done result.
        ed.textEditor.editTextButton.performClick();
        Intent start = shadowOf(ed).getNextStartedActivityForResult().intent;
        ActivityEditText text = Robolectric.buildActivity(ActivityEditText.class, start).setup().get();
        // Row 2 of the style grid is the gallery style that adds the black outer stroke.
        idle();
        ((GridView) text.findViewById(R.id.layoutGridView)).performItemClick(null, 2, 2);
        RoboMenu menu = new RoboMenu(text);
        text.onCreateOptionsMenu(menu);
        text.onOptionsItemSelected(menu.getItem(1)); // Done
        shadowOf(ed).receiveResult(start, Activity.RESULT_OK, shadowOf(text).getResultIntent());
        idle();
        // raw/styles_svg style 2: outer stroke 0.04, black
        assertEquals(0.04f, s.font.outerStrokeWidth, 1e-6);
        page.setSelected(null);
        assertEquals(Color.BLACK, drawPage().getPixel(x, y));
    }

    @Test
    public void svgClipartBecomesSvgShapeAndTheTabIsRemembered() {
        GridView grid = openTab(1);
        // Each SVG cell previews its drawing as a PictureDrawable, 100 pixels wide here.
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.ClipArtPreview);
        assertEquals(100, ((PictureDrawable) cell.getDrawable()).getIntrinsicWidth());
        Shape s = pick(grid, 0);
        assertEquals(5, s.type);
        // clipart_1_1: a 100x100 circle, fitted into the middle third of the page.
        assertEquals(100, s.getWidth(), 0.01);
        assertEquals(page.pixelWidth / 2f, s.bounds.centerX(), 1);
        assertEquals(Math.min(page.pixelWidth, page.pixelHeight) / 3f, s.bounds.height(), 1);
        // The expected colour is read from the first fill attribute of the SVG text, so the check
        // follows the resource instead of a written-in value.
        Matcher fill = Pattern.compile("fill=\"(#\\w+)\"").matcher(
                DataUtils.readRawText(ed.getResources(), R.raw.clipart_1_1, false));
        assertTrue(fill.find());
        assertEquals(Color.parseColor(fill.group(1)), drawPage().getPixel((int) s.center[0], (int) s.center[1]));

        // Tab 1 is now remembered. A new picker built from the same request opens on it in both
        // the pager and the action bar.
        assertEquals(1, page.document.selectedPage);
        clip = Robolectric.buildActivity(ActivityClipArt.class, request).setup().get();
        assertEquals(1, ((ViewPager) clip.findViewById(R.id.PagerClipArt)).getCurrentItem());
        assertEquals(1, clip.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void stampBecomesStampLayerInTheStampsFont() {
        GridView grid = openTab(3);
        // The stamps tab has 74 cells, and cell 9 shows "*", the text the StampLayer gets.
        assertEquals(74, grid.getAdapter().getCount());
        TextView cell = (TextView) grid.getAdapter().getView(9, null, grid);
        assertEquals("*", cell.getText().toString());
        Shape s = pick(grid, 9);
        assertEquals(4, s.type);
        assertEquals("*", ((StampLayer) s).lines[0]);
        assertTrue(s.getWidth() > 0);
        Bitmap b = drawPage();
        // Counts pixels inside the stamp's bounds that differ from the background sample at (2,
        // 2). Any such pixel shows the glyph was drawn.
        int ink = 0;
        for (int y = (int) s.bounds.top; y < s.bounds.bottom; y++)
            for (int x = (int) s.bounds.left; x < s.bounds.right; x++)
                if (b.getPixel(x, y) != b.getPixel(2, 2))
                    ink++;
        assertTrue(ink > 0);
        assertEquals(3, page.document.selectedPage);
    }

    /** Stamp cells are sized by the dimension in pixels; without the stamps font a blank cell is reused. */
    @Test
    public void stampCellSizeAndBlankCellReuse() {
        GridView grid = openTab(3);
        TextView cell = (TextView) grid.getAdapter().getView(0, null, grid);
        // getTextSize is in pixels, so it must match the pixel dimension within half a pixel of
        // rounding.
        assertEquals(clip.getResources().getDimensionPixelSize(R.dimen.stamps_font_size), cell.getTextSize(), 0.5f);
        String[] files = FontLoader.fontFiles;
        FontLoader.fontFiles = null; // the stamps font is not found
        // finally puts the static list back, so later tests in the same process still find the
        // stamps font.
        try {
            clip = Robolectric.buildActivity(ActivityClipArt.class, request).setup().get();
            clip.getSupportActionBar().setSelectedNavigationItem(3);
            idle();
            grid = grid(3);
            // The cell made for position 0 is reused as convertView for position 1, and its text
            // must come back empty.
            View blank = grid.getAdapter().getView(0, null, grid);
            assertEquals("", ((TextView) grid.getAdapter().getView(1, blank, grid)).getText().toString());
        } finally {
            FontLoader.fontFiles = files;
        }
    }

    /** After rotation the shown tabs, clipart and stamps, are filled again and still pick. */
    @Test
    public void tabsAreFilledAfterRotation() {
        openTab(3);
        // recreate() saves, destroys and builds the picker again on the same controller, as a
        // rotation does.
        clip = picker.recreate().get();
        idle();
        assertEquals(3, ((ViewPager) clip.findViewById(R.id.PagerClipArt)).getCurrentItem());
        // Tab 2 is filled again after recreation, with one cell per clipart2Ids entry, and a stamp
        // tap still yields a type 4 layer.
        assertEquals(ClipartResources.clipart2Ids.length, grid(2).getAdapter().getCount());
        assertEquals(4, pick(grid(3), 9).type);
    }

    /** Outline data: relative commands, numbers packed without separators, exponents. */
    @Test
    public void pathDataRelativeCommandsAndPackedNumbers() {
        RectF r = new RectF();
        // M(10,20) l(30,0) implied l(.5,-10) H10 z
        SvgPathLoader.parsePathData("M1e1,20l30 0 .5-10H10z").computeBounds(r, false);
        // The points run (10,20), (40,20), (40.5,10), (10,10), which gives bounds (10, 10, 40.5,
        // 20).
        assertEquals(new RectF(10, 10, 40.5f, 20), r);
        // a relative move after z starts from the closed subpath's start
        SvgPathLoader.parsePathData("m0 0h10v10h-10zm20 0h5v5h-5z").computeBounds(r, false);
        assertEquals(new RectF(0, 0, 25, 10), r);
        // relative arcs with packed numbers: the 100x100 circle outline of clipart_1_1
        SvgPathLoader.loadPath(ed.getResources(), R.raw.clipart_1_1_bg).computeBounds(r, false);
        // Only left, right and bottom are checked, each within 0.01 to allow for arc flattening.
        assertEquals(0, r.left, 0.01);
        assertEquals(100, r.right, 0.01);
        assertEquals(100, r.bottom, 0.01);
        // a missing number fails the whole path
        assertNull(SvgPathLoader.parsePathData("M10 20L30"));
    }

    /** Outline data: repeated arguments without their letter, arcs inside a contour, a turned ellipse. */
    @Test
    public void pathDataRepeatsAndArcs() {
        RectF r = new RectF();
        // H10 20 and V5 10: the second values draw too
        SvgPathLoader.parsePathData("M0 0H10 20V5 10").computeBounds(r, false);
        // H10 20 goes to x 10 and then x 20, and V5 10 goes to y 5 and then y 10, so the bounds
        // reach (20, 10).
        assertEquals(new RectF(0, 0, 20, 10), r);
        // a line, an arc and the close make one filled outline, not the arc alone
        Path d = SvgPathLoader.parsePathData("M0 0H100A100 100 0 0 1 100 200H0Z");
        Region region = new Region();
        // The clip region encloses the whole path, so contains tests whether a point is filled.
        region.setPath(d, new Region(-300, -300, 300, 300));
        // (30, 50) lies in the part left of x 100, and (150, 100) lies in the half circle bulging
        // right, centred at (100, 100). Both filled proves a single closed outline.
        assertTrue(region.contains(30, 50));
        assertTrue(region.contains(150, 100));
        // an ellipse 20 by 10 turned by 90 degrees: the half from (0,0) to (0,40) is 10 wide
        SvgPathLoader.parsePathData("M0 0A20 10 90 0 1 0 40").computeBounds(r, false);
        assertEquals(0, r.left, 0.01);
        assertEquals(0, r.top, 0.01);
        // Turned 90 degrees, the 20 radius runs vertically and the 10 radius horizontally. The
        // half from (0,0) to (0,40) therefore spans x 0 to 10 and y 0 to 40.
        assertEquals(10, r.right, 0.01);
        assertEquals(40, r.bottom, 0.01);
    }

    /** A resource that is not SVG: the layer throws the parser's error, the editor logs it. */
    @Test
    public void svgParseError() {
        // Built with a null argument and used here only for setText.
        SvgShape s = new SvgShape(null);
        try {
            // Both ids name the same path-data resource, which the SVG parser rejects. The error
            // comes out as a WrappedException with a cause.
            s.setText(R.raw.clipart_1_1_bg + "/" + R.raw.clipart_1_1_bg);
            fail();
        } catch (WrappedException e) {
            assertNotNull(e.getCause());
        }
        // After the failed parse the shape reports width 0.
        assertEquals(0, s.getWidth(), 0);
        // The same bad ids sent as a picker result must leave the page blank, so the centre pixel
        // matches the background sample at (2, 2).
        Intent bad = new Intent().putExtra("ClipArtId", R.raw.clipart_1_1_bg).putExtra("ClipArtBgId", R.raw.clipart_1_1_bg);
        openPicker();
        shadowOf(ed).receiveResult(request, Activity.RESULT_OK, bad);
        idle();
        Bitmap b = drawPage();
        assertEquals(b.getPixel(2, 2), b.getPixel(page.pixelWidth / 2, page.pixelHeight / 2));
    }
}
