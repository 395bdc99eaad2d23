/*
 * The before step opens a new collage, draws once to bind the page to its view and writes a photo
 * file. Helpers then feed menu picks and activity results back by hand, turn page points into view
 * touches and find option items by title. BlendCollageMaker.page is the page both the editor and
 * the tests read, and AppSteps clears it between tests. The tests check the ed.mode value each
 * panel sets, and that Done keeps changes while Cancel and Back put them back. They also cover
 * layer order, page ratio, backgrounds, saving on Back and rebuilding after recreation or a
 * dropped process.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.collage.assets.FileUtils;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.k.text.FillStyle;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImgButton;
import ru.dalvalia.android.view.RoundImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/**
 * The editor as the app opens it: the main screen's "new collage" button loads raw/template and
 * starts ActivityEditor; layers come in through the add menu's results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    /**
     * Kept so tests can recreate, pause, save and destroy this same editor.
     */
    private ActivityController<ActivityEditor> ctl;
    private ActivityEditor ed;
    private CollagePage page;
    private String photo;

    @Before
    public void newCollage() throws Exception {
        ctl = AppSteps.newCollage();
        ed = ctl.get();
        page = BlendCollageMaker.page;
        assertSame(page, ed.projectView.project);
        draw();
        photo = AppSteps.writeRedPhoto();
    }

    /** Binds the page to its view, as the first onDraw does. */
    private void draw() {
        idle();
        // Math.max keeps the bitmap at least 1x1 when the view has not been laid out yet.
        ed.projectView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, ed.projectView.getWidth()),
                Math.max(1, ed.projectView.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Picks an entry of the add or background menu dialog. */
    private void pick(int position) {
        idle();
        // The latest dialog is the one the add or background button just showed. Position and id
        // are passed equal when picking a row.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, position, position);
        idle();
    }

    private void menu(int title) {
        // A fresh RoboMenu is filled by the editor's own onCreateOptionsMenu, so the items depend
        // on the current mode.
        Menu m = new RoboMenu(ed);
        ed.onCreateOptionsMenu(m);
        // The first item whose title equals the string is selected, and idle lets its posted work
        // finish.
        for (int i = 0; i < m.size(); i++)
            if (ed.getString(title).contentEquals(m.getItem(i).getTitle())) {
                ed.onOptionsItemSelected(m.getItem(i));
                idle();
                return;
            }
        // Reached only when the current mode offered no item with that title.
        fail("no menu item " + ed.getString(title));
    }

    /** Add menu, Photo, the app's gallery returns one file. */
    private Shape addPhoto() {
        ed.addLayerButton.performClick();
        pick(0);
        Intent gallery = shadowOf(ed).getNextStartedActivityForResult().intent;
        // Add then Photo opens the app gallery with MaxCount -1; the background photo row uses 1.
        assertEquals(-1, gallery.getIntExtra("MaxCount", 0));
        // The result copies the gallery's completion: file paths as a string array under
        // "ImagesList".
        shadowOf(ed).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("ImagesList", new String[]{photo}));
        idle();
        // The new layer is the last in shapes, and its bitmap must already be decoded.
        Shape layer = page.document.getShape(page.document.shapes.size() - 1);
        assertNotNull(((BitmapLayer) layer).bitmap.bitmap);
        return layer;
    }

    private void tap(float x, float y) {
        drag(x, y, 0);
    }

    /** A touch at page point (x, y) that moves dx view pixels to the right before it lifts. */
    private void drag(float x, float y, float dx) {
        // Page points become view pixels by scaling with zoom and adding pageRect's top-left
        // corner. For example, x 100 at zoom 0.5 with left 20 gives view x 70.
        float vx = page.pageRect.left + x * page.zoom, vy = page.pageRect.top + y * page.zoom;
        long t = SystemClock.uptimeMillis();
        ed.projectView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // A tap sends only DOWN and UP. A drag adds one MOVE 20 ms in and lifts at the moved point
        // 50 ms after DOWN.
        if (dx != 0)
            ed.projectView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, vx + dx, vy, 0));
        ed.projectView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx + dx, vy, 0));
        idle();
    }

    private void assertOrder(Shape... order) {
        // Checks count and identity, with index 0 as the bottom layer.
        assertEquals(order.length, page.document.shapes.size());
        for (int i = 0; i < order.length; i++)
            assertSame("layer " + i, order[i], page.document.getShape(i));
    }

    @Test
    public void editLayer() {
        Shape layer = addPhoto();
        // Type 2 is the photo layer. Tapping it selects it and enters mode 3 with the photo panel
        // active.
        assertEquals(2, layer.type);
        tap(layer.center[0], layer.center[1]);
        assertSame(layer, page.getSelected());
        assertEquals(3, ed.mode);
        assertTrue(ed.photoEditor.isActive());
        float x0 = layer.center[0];
        drag(layer.center[0], layer.center[1], 60);
        // A 60 view-pixel drag moves the centre by 60 / zoom page pixels; for example, zoom 0.5
        // gives 120, checked within 6.
        assertEquals(x0 + 60 / page.zoom, layer.center[0], 6);
        assertSame(layer, page.getSelected());

        ed.photoEditor.positionButton.performClick();
        // The position button switches to mode 2, and Done later returns to mode 3.
        assertEquals(2, ed.mode);
        float cx = layer.center[0], s = layer.scale[0];
        ed.positionEditor.moveRightButton.performClick();
        ed.positionEditor.zoomInButton.performClick();
        ed.positionEditor.flipButton1.performClick();
        ed.positionEditor.rotateButton2.performClick();
        menu(R.string.caption_done);
        assertEquals(3, ed.mode);
        // One move step is displayWidth / 80, so 720 gives 9. One zoom-in multiplies scale by
        // 1.04, flip button 1 sets flipX, and rotate button 2 leaves angle 2.
        assertEquals(cx + FileUtils.displayWidth / 80, layer.center[0], 0.01);
        assertEquals(s * 1.04, layer.scale[0], 1e-4);
        assertTrue(layer.flipX);
        assertEquals(2f, layer.angle, 0);

        ed.photoEditor.deleteButton.performClick();
        idle();
        // Delete asks first; only the positive button removes the layer and ends the mode at -1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, page.document.shapes.size());
        assertEquals(-1, ed.mode);
        assertFalse(ed.photoEditor.isActive());
    }

    /** A project whose photo is cut to a diamond: a clip listed the other way round is turned, one listed this way is kept. */
    @Test
    public void clipListedEitherWayRoundIsPutInOneOrder() {
        addPhoto();
        String xml = page.serialize();
        // A new photo layer serializes an empty clip list.
        assertTrue(xml.contains("<clip></clip>"));
        // The diamond listed top, right, bottom, left, with y growing downwards, is kept as
        // written.
        float[] clockwise = {0.5f, 0.25f, 0.75f, 0.5f, 0.5f, 0.75f, 0.25f, 0.5f};
        assertTrue(page.loadFromString(xml.replace("<clip></clip>", "<clip>0.5,0.25,0.75,0.5,0.5,0.75,0.25,0.5,</clip>"), -1, false));
        assertArrayEquals(clockwise, page.document.getShape(0).clipPoints, 0);
        // Listed top, left, bottom, right, it is marked reversed and stored in reverse order:
        // right, bottom, left, top.
        assertTrue(page.loadFromString(xml.replace("<clip></clip>", "<clip>0.5,0.25,0.25,0.5,0.5,0.75,0.75,0.5,</clip>"), -1, false));
        assertTrue(page.document.getShape(0).reversed);
        assertArrayEquals(new float[] {0.75f, 0.5f, 0.5f, 0.75f, 0.25f, 0.5f, 0.5f, 0.25f}, page.document.getShape(0).clipPoints, 0);
    }

    @Test
    public void layerOrder() {
        Shape a = addPhoto(), b = addPhoto(), c = addPhoto();
        // Layer order mode is 5, and a tap chooses the layer the buttons move.
        ed.moveLayersButton.performClick();
        assertEquals(5, ed.mode);
        tap(c.center[0], c.center[1]);
        assertSame(c, page.getSelected());
        LayerMovePanel p = ed.layersEditor;
        // One step down moves c from index 2 to 1, and all the way down takes it to 0. Top and
        // top-all move it up one step or to the end.
        p.buttonMoveBottom.performClick();
        assertOrder(a, c, b);
        p.buttonMoveBottomAll.performClick();
        assertOrder(c, a, b);
        p.buttonMoveTop.performClick();
        assertOrder(a, c, b);
        p.buttonMoveTopAll.performClick();
        assertOrder(a, b, c);
        p.buttonMoveBottomAll.performClick();
        // Done keeps the last order and marks the page modified.
        menu(R.string.caption_done);
        assertEquals(-1, ed.mode);
        assertOrder(c, a, b);
        assertTrue(page.modified);
    }

    @Test
    public void layerOrderAtTheEndsAndCancel() {
        Shape a = addPhoto(), b = addPhoto(), c = addPhoto();
        ed.moveLayersButton.performClick();
        tap(c.center[0], c.center[1]);
        LayerMovePanel p = ed.layersEditor;
        // At the top both up buttons leave the order unchanged, and at the bottom both down
        // buttons do too.
        p.buttonMoveTop.performClick();
        p.buttonMoveTopAll.performClick();
        assertOrder(a, b, c);
        p.buttonMoveBottomAll.performClick();
        p.buttonMoveBottom.performClick();
        assertOrder(c, a, b);
        // Cancel brings back the order from when the mode began.
        menu(R.string.caption_cancel);
        assertEquals(-1, ed.mode);
        assertOrder(a, b, c);
    }

    @Test
    public void aspectRatio() {
        assertEquals(1000, page.pageWidth);
        assertEquals(1000, page.pageHeight);
        Shape a = addPhoto();
        // The layer is moved off centre so the position check means something. updateBounds
        // refreshes its derived bounds after the direct edit.
        a.center[0] -= page.pixelWidth / 5f;
        a.updateBounds();
        float rx = a.center[0] / page.pixelWidth, ry = a.center[1] / page.pixelHeight;
        menu(R.string.caption_ratio);
        assertEquals(1, ed.mode);
        LinearLayout bar = ed.ratioEditor.panel;
        // Ratio bar child 2 gives a 1500x1000 page, and the layer keeps its place as a fraction of
        // the page.
        bar.getChildAt(2).performClick();
        assertEquals(1500, page.pageWidth);
        assertEquals(1000, page.pageHeight);
        assertEquals(rx, a.center[0] / page.pixelWidth, 0.01);
        assertEquals(ry, a.center[1] / page.pixelHeight, 0.01);
        // The last child gives the portrait 1000x1500 page.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals(1000, page.pageWidth);
        assertEquals(1500, page.pageHeight);
        assertTrue(page.portrait);
        assertEquals(rx, a.center[0] / page.pixelWidth, 0.01);
        menu(R.string.caption_done);
        assertEquals(-1, ed.mode);
        assertEquals(1500, page.pageHeight);
    }

    /** Type 3 is a TextLayer2: a ratio change with a text layer on the page, then Cancel. */
    @Test
    public void textLayerPanelAndRatioCancel() {
        ed.addLayerButton.performClick();
        // Add menu row 2 is Text, and the result carries the text under "Text".
        pick(2);
        Intent text = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEditText.class.getName(), text.getComponent().getClassName());
        shadowOf(ed).receiveResult(text, Activity.RESULT_OK, new Intent().putExtra("Text", "Hi"));
        idle();
        Shape t = page.document.getShape(0);
        assertEquals(3, t.type);
        tap(t.center[0], t.center[1]);
        // Tapping the text enters mode 4 with its panel. A tap at page point (2, 2), off the
        // layer, leaves the mode.
        assertEquals(4, ed.mode);
        assertTrue(ed.textEditor.isPanelShown());
        tap(2, 2);
        assertEquals(-1, ed.mode);
        assertFalse(ed.textEditor.isPanelShown());

        float cx = t.center[0], rx = cx / page.pixelWidth, ry = t.center[1] / page.pixelHeight;
        menu(R.string.caption_ratio);
        // Child 8 sets the width to 1778 while the layer keeps its fractional place; Cancel brings
        // back 1000 and the old centre within 1 pixel.
        ed.ratioEditor.panel.getChildAt(8).performClick();
        assertEquals(1778, page.pageWidth);
        assertEquals(rx, t.center[0] / page.pixelWidth, 0.01);
        assertEquals(ry, t.center[1] / page.pixelHeight, 0.01);
        menu(R.string.caption_cancel);
        assertEquals(-1, ed.mode);
        assertEquals(1000, page.pageWidth);
        assertEquals(cx, page.document.getShape(0).center[0], 1);
    }

    @Test
    public void background() {
        // The fill style is read once and checked after each step, so the changes must happen on
        // this same object.
        FillStyle fill = page.background.fillStyle;
        ed.backgroundButton.performClick();
        // Background menu rows 0 to 3 give fill types 0, 1, 2 and 4 in these steps; swatch 7 in
        // colour mode is red.
        pick(0);
        assertEquals(0, ed.mode);
        ed.patternEditor.swatches.getChildAt(7).performClick();
        assertEquals(0, fill.type);
        assertEquals(0xFFFF0000, fill.color);
        menu(R.string.caption_done);
        assertEquals(-1, ed.mode);
        assertTrue(page.modified);

        ed.backgroundButton.performClick();
        pick(1);
        ed.patternEditor.swatches.getChildAt(1).performClick();
        menu(R.string.caption_done);
        assertEquals(1, fill.type);
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFFC0C0C0}, fill.gradientColors);

        ed.backgroundButton.performClick();
        pick(2);
        ed.patternEditor.swatches.getChildAt(0).performClick();
        menu(R.string.caption_done);
        assertEquals(2, fill.type);
        assertEquals(R.drawable.pattern_001, fill.texture.resId);
        assertNotNull(fill.texture.bitmap);

        ed.backgroundButton.performClick();
        pick(3);
        // The photo row opens the app gallery with MaxCount 1, the gallery's background mode.
        Intent gallery = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(1, gallery.getIntExtra("MaxCount", 0));
        shadowOf(ed).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("ImagesList", new String[]{photo}));
        idle();
        assertEquals(4, fill.type);
        assertEquals(photo, fill.texture.path);

        // With kdGalleryType off, the photo row starts an ACTION_GET_CONTENT picker that answers
        // with a file Uri. The photo is renamed first, so the path check proves the new file was
        // used.
        Settings.kdGalleryType = false;
        File other = new File(new File(photo).getParent(), "other.png");
        new File(photo).renameTo(other);
        ed.backgroundButton.performClick();
        pick(3);
        Intent picker = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(ed).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        idle();
        assertEquals(4, fill.type);
        assertEquals(other.getPath(), fill.texture.path);
        assertNotNull(fill.texture.bitmap);
    }

    /** A texture swatch given another background after layout still draws. */
    @Test
    public void textureSwatchTakesAnotherBackground() {
        ed.backgroundButton.performClick();
        pick(2);
        RoundImageView swatch = (RoundImageView) ed.patternEditor.swatches.getChildAt(0);
        // The swatch must have been laid out. The draw after setBgColor passes only if it does not
        // throw.
        assertTrue(swatch.getWidth() > 0);
        swatch.setBgColor(Color.RED);
        swatch.draw(new Canvas(Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The ratio bar's icon button: an icon taller than the button is fitted into it, a new icon is drawn. */
    @Test
    public void ratioButtonIcons() {
        menu(R.string.caption_ratio);
        LinearLayout bar = ed.ratioEditor.panel;
        ImgButton button = (ImgButton) bar.getChildAt(bar.getChildCount() - 1);
        // h is the button's inner height. A 2h icon must be fitted within h, while an h/2 icon
        // keeps its own height after a draw.
        int h = button.getHeight() - button.getPaddingTop() - button.getPaddingBottom();
        assertTrue(h > 0);
        BitmapDrawable big = new BitmapDrawable(ed.getResources(), Bitmap.createBitmap(h * 2, h * 2, Bitmap.Config.ARGB_8888));
        button.setIcon(big);
        button.requestLayout();
        idle();
        assertTrue(big.getBounds().toString(), big.getBounds().height() <= h);
        BitmapDrawable other = new BitmapDrawable(ed.getResources(), Bitmap.createBitmap(h / 2, h / 2, Bitmap.Config.ARGB_8888));
        button.setIcon(other);
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(h / 2, other.getBounds().height());
    }

    @Test
    public void cancelRestoresLayerAndBackground() {
        Shape a = addPhoto();
        tap(a.center[0], a.center[1]);
        ed.photoEditor.positionButton.performClick();
        float cx = a.center[0], s = a.scale[0];
        // Three steps and then Cancel must restore position, scale and angle and return to mode 3.
        ed.positionEditor.moveLeftButton.performClick();
        ed.positionEditor.zoomOutButton.performClick();
        ed.positionEditor.rotateButton1.performClick();
        menu(R.string.caption_cancel);
        assertEquals(3, ed.mode);
        assertEquals(cx, a.center[0], 0.5);
        assertEquals(s, a.scale[0], 1e-3);
        assertEquals(0f, a.angle, 0);
        // Back from the photo panel's mode 3 leaves to mode -1.
        ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-1, ed.mode);

        FillStyle fill = page.background.fillStyle;
        ed.backgroundButton.performClick();
        pick(1);
        // A gradient swatch changes the fill type at once. Cancel brings back the white colour
        // fill.
        ed.patternEditor.swatches.getChildAt(3).performClick();
        assertEquals(1, fill.type);
        menu(R.string.caption_cancel);
        assertEquals(-1, ed.mode);
        assertEquals(0, fill.type);
        assertEquals(Color.WHITE, fill.color);
    }

    @Test
    public void backSavesTheProjectUnderRecent() {
        addPhoto();
        // Back with no panel open finishes the editor and saves one .blpr file under Blend
        // Collage/Recent, with a non-empty .preview file beside it.
        ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ed.isFinishing());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Blend Collage/Recent")
                .listFiles((dir, name) -> name.endsWith(".blpr"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(new File(saved[0].getPath() + ".preview").length() > 0);
        // A fresh page loads the saved file with its one type 2 layer.
        CollagePage copy = new CollagePage(ed, null);
        assertTrue(copy.loadProject(null, saved[0].getPath(), false));
        assertEquals(1, copy.document.shapes.size());
        assertEquals(2, copy.document.getShape(0).type);
    }

    /** Android rebuilds the editor after the app's process was dropped: the page comes back from the saved state. */
    @Test
    public void rebuiltAfterTheProcessWasDropped() {
        Shape a = addPhoto();
        tap(a.center[0], a.center[1]);
        Bundle state = new Bundle();
        // The controller's teardown writes the state into the bundle. freshStart then clears the
        // static page, as a dropped process would.
        ctl.pause().stop().saveInstanceState(state).destroy();
        AppSteps.freshStart();
        // setup(state) passes the bundle to creation, so the page, its selection and its modified
        // flag must come back from it.
        ed = Robolectric.buildActivity(ActivityEditor.class, ctl.getIntent()).setup(state).get();
        assertFalse(ed.isFinishing());
        page = BlendCollageMaker.page;
        assertSame(page, ed.projectView.project);
        assertEquals(1, page.document.shapes.size());
        assertSame(page.document.getShape(0), page.getSelected());
        assertTrue(page.modified);
    }

    /** After Layer order, Add then Photo through the system picker adds a layer and keeps the photo that was selected. */
    @Test
    public void addAfterLayerOrderAddsALayer() {
        Shape a = addPhoto();
        ed.moveLayersButton.performClick();
        tap(a.center[0], a.center[1]);
        // Done after layer order leaves nothing selected.
        menu(R.string.caption_done);
        assertNull(page.getSelected());
        Settings.kdGalleryType = false;
        ed.addLayerButton.performClick();
        pick(0);
        Intent picker = shadowOf(ed).getNextStartedActivityForResult().intent;
        // The system picker answers with a file Uri. The new layer goes on top, and a stays at
        // index 0.
        shadowOf(ed).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        idle();
        assertEquals(2, page.document.shapes.size());
        assertSame(a, page.document.getShape(0));
    }

    @Test
    public void recreationKeepsThePageAndTheOpenPanel() {
        Shape a = addPhoto();
        tap(a.center[0], a.center[1]);
        ed.photoEditor.positionButton.performClick();
        float s = a.scale[0];
        ed.positionEditor.zoomInButton.performClick();
        // recreate keeps the process, so the static page stays the same object. The editor must
        // reopen mode 2, and Cancel still undoes the zoom made before.
        ctl.recreate();
        ed = ctl.get();
        draw();
        assertSame(page, BlendCollageMaker.page);
        assertEquals(2, ed.mode);
        assertEquals(1, page.document.shapes.size());
        Shape b = page.document.getShape(0);
        assertEquals(s * 1.04, b.scale[0], 1e-4);
        menu(R.string.caption_cancel);
        assertEquals(s, b.scale[0], 1e-4);
        assertEquals(3, ed.mode);
    }
}
