/*
 * Drives the photo mask editor end to end. Setup builds a collage holding one 300x200 red photo
 * and selects it. openMaskEditor follows the mask button into ActivityMaskEdit, touch and the page
 * buttons edit the mask, and menu or closed finish the screen and hand a result back to the
 * editor. The checks then read the layer's BrushPath clip and its cut bitmap, and saved and
 * readBack round-trip the project through its XML. The fields hold the editor, page and layer from
 * setup and the mask screen from the latest openMaskEditor, so helpers that use act must run after
 * it.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.brush.BrushPath;
import app.collage.assets.GeometryUtils;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.view.ImagePathView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/**
 * Job 19: a photo layer selected in the editor, EditPhotoPanel's mask button, ActivityMaskEdit,
 * Done (or Cancel/Up), and the mask as the saved project carries it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MaskEditTest {
    private ActivityEditor ed;
    private CollagePage page;
    private BitmapLayer layer;
    /**
     * Kept so shapeKeepsItsPlaceWhenTheScreenTurns can recreate the same mask screen under a new
     * configuration.
     */
    private ActivityController<ActivityMaskEdit> ctl;
    private ActivityMaskEdit act;
    /**
     * The intent the editor sent to the mask screen; closed hands the result back against it, so
     * it must come from the latest openMaskEditor.
     */
    private Intent started;

    /** New collage from the main screen, a 300x200 red photo added and selected by a tap. */
    @Before
    public void photoLayer() throws Exception {
        ed = AppSteps.newCollage().get();
        page = BlendCollageMaker.page;
        idle();
        // The editor's view is drawn once off-screen before the photo goes in, so the page has
        // been drawn at the view's size before pageRect and zoom are used for the tap.
        ed.projectView.draw(new Canvas(Bitmap.createBitmap(ed.projectView.getWidth(), ed.projectView.getHeight(), Bitmap.Config.ARGB_8888)));
        String photo = AppSteps.writeRedPhoto();
        ed.addLayerButton.performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // The first row of the add-layer dialog leads to the photo picker, whose start is taken
        // here and answered below.
        Intent gallery = shadowOf(ed).getNextStartedActivityForResult().intent;
        // The picker's answer is faked: an OK result whose ImagesList extra holds the one written
        // photo path, so the editor adds it as shape 0.
        shadowOf(ed).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("ImagesList", new String[]{photo}));
        idle();
        layer = (BitmapLayer) page.document.getShape(0);
        // Page coordinates become view coordinates by scaling with zoom and offsetting by
        // pageRect; a centre of (150, 100) with zoom 0.5 and pageRect at (10, 40) gives a tap at
        // (85, 90).
        float x = page.pageRect.left + layer.center[0] * page.zoom, y = page.pageRect.top + layer.center[1] * page.zoom;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the layer, which must open
        // the photo panel.
        ed.projectView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ed.projectView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(ed.photoEditor.isActive());
    }

    /** The mask button of EditPhotoPanel; the started screen is built and drawn once. */
    private void openMaskEditor() {
        ed.photoEditor.maskButton.performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(ed).getNextStartedActivityForResult();
        // The editor must start the mask screen for a result with request code 10; the intent is
        // kept for closed.
        assertEquals(10, forResult.requestCode);
        started = forResult.intent;
        assertEquals(ActivityMaskEdit.class.getName(), started.getComponent().getClassName());
        // setup takes the screen through create, start and resume with the editor's own intent, so
        // it sees the selected layer as a real launch would.
        ctl = Robolectric.buildActivity(ActivityMaskEdit.class, started).setup();
        act = ctl.get();
        // Drawing the window lays out and draws the mask view; the assert then checks that the
        // view holds the photo bitmap.
        drawScreen();
        assertNotNull(act.maskView.getBitmap());
    }

    private void drawScreen() {
        idle();
        View d = act.getWindow().getDecorView();
        d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Picks an action bar item by its title, then hands the (cancelled) result to the editor. */
    private void menu(int title) {
        Menu m = new RoboMenu(act);
        act.onCreateOptionsMenu(m);
        // The menu is built fresh and every item whose title text equals the given string is
        // selected; a title that matches nothing selects nothing, and closed then fails.
        for (int i = 0; i < m.size(); i++)
            if (act.getString(title).contentEquals(m.getItem(i).getTitle()))
                act.onOptionsItemSelected(m.getItem(i));
        closed();
    }

    private void closed() {
        assertTrue(act.isFinishing());
        // The editor always gets RESULT_CANCELED here, even after Done, so the layer checks in the
        // tests rest on what the mask screen left on the layer, not on the result code.
        shadowOf(ed).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event goes straight to the mask view with equal down and event times; coordinates
        // are view pixels.
        act.maskView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Where ImagePathView shows the photo. */
    private Rect imageRect() {
        ImagePathView v = act.maskView;
        // Starts from the view's padded content box and lets fitRect narrow it to the photo's
        // width and height; touch coordinates are measured against this box.
        Rect r = new Rect(v.getPaddingLeft(), v.getPaddingTop(), v.getWidth() - v.getPaddingRight(), v.getHeight() - v.getPaddingBottom());
        GeometryUtils.fitRect(r, r, v.getBitmap().getWidth(), v.getBitmap().getHeight());
        return r;
    }

    /** A closed oval contour over the middle 60% of the photo. */
    private void drawContour() {
        Rect r = imageRect();
        // The radii are 30% of the image box on each side, so the oval spans its middle 60%.
        float cx = r.exactCenterX(), cy = r.exactCenterY(), rx = r.width() * 0.3f, ry = r.height() * 0.3f;
        touch(MotionEvent.ACTION_DOWN, cx + rx, cy);
        // Steps of π/12 go once round: i = 24 is angle 2π, back at the starting point on the
        // right, so the contour ends where it began.
        for (int i = 1; i <= 24; i++)
            touch(MotionEvent.ACTION_MOVE, cx + rx * (float) Math.cos(Math.PI * i / 12), cy + ry * (float) Math.sin(Math.PI * i / 12));
        touch(MotionEvent.ACTION_UP, cx + rx, cy);
        assertTrue(act.maskView.getPath().closed);
    }

    /** The project as it is written to its file, read into a new page. */
    private BitmapLayer readBack(String xml) {
        CollagePage p = new CollagePage(RuntimeEnvironment.getApplication(), null);
        // getBytes and saved's toString both use the platform default charset, so the text reads
        // back unchanged.
        p.loadFromStream(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(1, p.document.shapes.size());
        return (BitmapLayer) p.document.getShape(0);
    }

    private String saved() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // saveToStream must report success; the XML comes back as text so tests can search or edit
        // it.
        assertTrue(page.saveToStream(out));
        return out.toString();
    }

    private static void assertOpaqueRed(int pixel) {
        assertEquals(255, Color.alpha(pixel));
        // A small tolerance on red and green allows for rounding in native drawing; the pixel in
        // hex is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 250 && Color.green(pixel) < 5);
    }

    @Test
    public void drawnContourMasksTheLayer() {
        // The centre is taken before editing, to show that cutting the bitmap does not move the
        // layer.
        float cx = layer.center[0], cy = layer.center[1];
        openMaskEditor();
        drawContour();
        menu(R.string.caption_done);

        BrushPath clip = layer.bitmap.clip;
        // Mode 0 is what a drawn contour gives; the shapes page gives mode 1.
        assertEquals(0, clip.getMode());
        assertFalse(clip.isEmpty());
        Bitmap b = layer.bitmap.bitmap;
        // The oval covers about 180 of the photo's 300 pixels across, so the layer bitmap is cut
        // narrower than the full photo but stays wider than half of it.
        assertTrue("cut to the contour: " + b.getWidth(), b.getWidth() > 150 && b.getWidth() < 300);
        // The corner lies outside the oval and must be transparent, while the centre keeps the
        // photo's red.
        assertEquals(0, Color.alpha(b.getPixel(0, 0)));
        assertOpaqueRed(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        assertEquals(cx, layer.center[0], 0.5);
        assertEquals(cy, layer.center[1], 0.5);
        assertTrue(page.modified);

        BitmapLayer back = readBack(saved());
        // The mask's serialized text and the cut bitmap's size must both survive writing and
        // reading the project.
        assertEquals(clip.serialize(), back.bitmap.clip.serialize());
        assertEquals(b.getWidth(), back.bitmap.bitmap.getWidth());
        assertEquals(b.getHeight(), back.bitmap.bitmap.getHeight());
    }

    /** A drawn mask opened again and left with Done stays as it was. */
    @Test
    public void reopenedContourStaysOnDone() {
        openMaskEditor();
        drawContour();
        menu(R.string.caption_done);
        // The first mask's text and cut width are kept to compare against after the second pass.
        String mask = layer.bitmap.clip.serialize();
        int width = layer.bitmap.bitmap.getWidth();
        // Reopening without drawing must load the existing contour, so Done writes it back
        // unchanged.
        openMaskEditor();
        menu(R.string.caption_done);
        assertFalse(layer.bitmap.clip.isEmpty());
        assertEquals(mask, layer.bitmap.clip.serialize());
        assertEquals(width, layer.bitmap.bitmap.getWidth());
    }

    @Test
    public void shapeMovedAndRotatedMasksTheLayer() {
        openMaskEditor();
        // The shapes page switches the path to mode 1 and starts on the first raw shape.
        act.findViewById(R.id.ButtonShapesPage).performClick();
        BrushPath p = act.maskView.getPath();
        assertEquals(1, p.getMode());
        assertEquals(R.raw.path001, p.getRawId());
        Gallery g = (Gallery) act.findViewById(R.id.GalleryPaths);
        // The gallery lists 40 shapes; position 4 is the fifth, path005.
        assertEquals(40, g.getAdapter().getCount());
        g.performItemClick(null, 4, 0);
        assertEquals(R.raw.path005, p.getRawId());
        // Redrawn so the new shape's bounds are in place before they are read for the drag.
        drawScreen();

        // drag the shape by (40, 20), then turn its corner handle a quarter round
        Rect r = imageRect();
        // Raw bounds are relative to the image box, so r.left and r.top are added to get view
        // coordinates.
        RectF s = new RectF(p.getRawBounds());
        touch(MotionEvent.ACTION_DOWN, r.left + s.centerX(), r.top + s.centerY());
        touch(MotionEvent.ACTION_MOVE, r.left + s.centerX() + 40, r.top + s.centerY() + 20);
        touch(MotionEvent.ACTION_UP, r.left + s.centerX() + 40, r.top + s.centerY() + 20);
        // The expected bounds move by the same 40 and 20, and the shape's centre must follow
        // within a pixel.
        s.offset(40, 20);
        assertEquals(s.centerX(), p.getRawBounds().centerX(), 1);
        assertEquals(s.centerY(), p.getRawBounds().centerY(), 1);
        // The rotate handle sits half the ic_rotate icon's width beyond the bottom-right corner.
        float hr = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_rotate).getWidth() / 2;
        float hx = s.right + hr, hy = s.bottom + hr;
        touch(MotionEvent.ACTION_DOWN, r.left + hx, r.top + hy);
        // The handle moves to its own position turned a quarter round the centre: an offset (dx,
        // dy) becomes (-dy, dx), so a handle d right and d below ends d left and d below, which
        // the view must read as 90 degrees.
        touch(MotionEvent.ACTION_MOVE, r.left + s.centerX() - (hy - s.centerY()), r.top + s.centerY() + (hx - s.centerX()));
        touch(MotionEvent.ACTION_UP, r.left + s.centerX() - (hy - s.centerY()), r.top + s.centerY() + (hx - s.centerX()));
        assertEquals(90f, p.getAngle(), 0.5f);
        drawScreen();
        menu(R.string.caption_done);

        // Done must copy the shape, its angle and its place into the layer's clip.
        BrushPath clip = layer.bitmap.clip;
        assertEquals(1, clip.getMode());
        assertEquals(R.raw.path005, clip.getRawId());
        assertEquals(90f, clip.getAngle(), 0.5f);
        assertEquals(s.centerX(), clip.getRawBounds().centerX(), 1);
        Bitmap b = layer.bitmap.bitmap;
        assertTrue("cut to the shape: " + b.getWidth(), b.getWidth() < 300);
        assertEquals(0, Color.alpha(b.getPixel(0, 0)));
        assertOpaqueRed(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));

        String xml = saved();
        // The shape is saved by resource name rather than by the generated id, and it reads back
        // to the same id.
        assertTrue(xml.contains("<RawId>raw.path005</RawId>"));
        BrushPath back = readBack(xml).bitmap.clip;
        assertEquals(1, back.getMode());
        assertEquals(R.raw.path005, back.getRawId());
        assertEquals(90f, back.getAngle(), 0.5f);
        assertEquals(clip.getRawBounds().centerX(), back.getRawBounds().centerX(), 1);
        assertEquals(clip.getRawBounds().width(), back.getRawBounds().width(), 1);
    }

    /** A shape being placed keeps its place on the photo when the screen turns. */
    @Test
    public void shapeKeepsItsPlaceWhenTheScreenTurns() {
        openMaskEditor();
        act.findViewById(R.id.ButtonShapesPage).performClick();
        drawScreen();
        Rect r = imageRect();
        RectF s = new RectF(act.maskView.getPath().getRawBounds());
        // Landscape plus recreate rebuilds the screen at another size; the image box width must
        // change for the check to mean anything.
        RuntimeEnvironment.setQualifiers("+land");
        act = ctl.recreate().get();
        drawScreen();
        Rect r2 = imageRect();
        assertNotEquals(r.width(), r2.width());
        RectF s2 = act.maskView.getPath().getRawBounds();
        assertEquals(1, act.maskView.getPath().getMode());
        // Centre and width as fractions of the image box stay within 1%, so the shape keeps its
        // place relative to the photo across the rebuild.
        assertEquals(s.centerX() / r.width(), s2.centerX() / r2.width(), 0.01);
        assertEquals(s.centerY() / r.height(), s2.centerY() / r2.height(), 0.01);
        assertEquals(s.width() / r.width(), s2.width() / r2.width(), 0.01);
    }

    @Test
    public void blurAndAlphaApplyAndAreSaved() {
        openMaskEditor();
        drawContour();
        // The blur page puts the view into mask drawing mode.
        act.findViewById(R.id.ButtonBlurPage).performClick();
        assertTrue(act.maskView.getDrawMaskMode());
        SeekBar blur = (SeekBar) act.findViewById(R.id.SeekBarBlur);
        blur.setProgress(20);
        // setProgress alone never calls onStopTrackingTouch, so the test calls it as a finger lift
        // would.
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        act.findViewById(R.id.ButtonAlphaPage).performClick();
        SeekBar alpha = (SeekBar) act.findViewById(R.id.SeekBarAlpha);
        alpha.setProgress(120);
        shadowOf(alpha).getOnSeekBarChangeListener().onStopTrackingTouch(alpha);
        // A progress of 120 on the alpha bar shows as 128 on the view.
        assertEquals(128, act.maskView.getAlphaMask());
        drawScreen();
        menu(R.string.caption_done);

        assertEquals(128, layer.alpha);
        // The blur goes into the clip and also becomes the page's default blur size.
        assertEquals(20, layer.bitmap.clip.getBlur());
        assertEquals(20, page.defBlurSize);
        // a soft edge: along the middle row the alpha climbs through many steps
        Bitmap b = layer.bitmap.bitmap;
        int soft = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            int a = Color.alpha(b.getPixel(x, b.getHeight() / 2));
            if (a > 0 && a < 255) soft++;
        }
        // At least 20 partly transparent pixels on the middle row show a graded edge rather than a
        // hard cut.
        assertTrue("soft edge pixels: " + soft, soft >= 20);

        BitmapLayer back = readBack(saved());
        assertEquals(128, back.alpha);
        assertEquals(20, back.bitmap.clip.getBlur());
    }

    @Test
    public void cancelAndUpKeepTheMask() {
        // a mask saved on a larger screen: points in a 1000x600 frame
        layer.bitmap.clip.parsePoints("100,100,900,100,900,500,100,500,100,110,10,1000,600", false, true);
        // parsePoints sets the clip directly, and reload rebuilds the layer bitmap from it before
        // the reference values are taken.
        layer.bitmap.reload(true);
        String mask = layer.bitmap.clip.serialize();
        int width = layer.bitmap.bitmap.getWidth();

        openMaskEditor();
        drawContour();
        // Cancel must leave the older mask and bitmap as they were, even though a new contour was
        // drawn.
        menu(R.string.caption_cancel);
        assertEquals(mask, layer.bitmap.clip.serialize());
        assertEquals(width, layer.bitmap.bitmap.getWidth());

        openMaskEditor();
        drawContour();
        // android.R.id.home is the Up button, which must act like Cancel.
        act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        closed();
        assertEquals(mask, layer.bitmap.clip.serialize());
        assertEquals(width, layer.bitmap.bitmap.getWidth());
    }

    /** The mask view gives the canvas back with the saves it had, in each mode and in the mask preview. */
    @Test
    public void maskViewKeepsTheCanvasSaves() {
        openMaskEditor();
        drawContour();
        assertSavesKept();
        act.findViewById(R.id.ButtonBlurPage).performClick();
        assertTrue(act.maskView.getDrawMaskMode());
        assertSavesKept();
        // Going to the shapes page turns mask mode off and going back to blur turns it on, so each
        // drawing path gets checked.
        act.findViewById(R.id.ButtonShapesPage).performClick();
        assertEquals(1, act.maskView.getPath().getMode());
        assertFalse(act.maskView.getDrawMaskMode());
        assertSavesKept();
        act.findViewById(R.id.ButtonBlurPage).performClick();
        assertTrue(act.maskView.getDrawMaskMode());
        assertSavesKept();
    }

    private void assertSavesKept() {
        ImagePathView v = act.maskView;
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        // A fresh canvas has a save count of 1 and one save makes it 2; it must still be 2 after
        // drawing, so the view restores every save it makes.
        c.save();
        v.draw(c);
        assertEquals(2, c.getSaveCount());
    }

    /** A second photo of another shape is fitted anew, not stretched into the first one's place. */
    @Test
    public void secondPhotoIsFittedAnew() throws Exception {
        openMaskEditor();
        Bitmap tall = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The second photo replaces the first in the same view: 100x300 against 300x200.
        act.maskView.loadBitmap(f.getPath(), false);
        // imageRect is worked out afresh from the new bitmap's size.
        Rect r = imageRect();
        Bitmap shot = Bitmap.createBitmap(act.maskView.getWidth(), act.maskView.getHeight(), Bitmap.Config.ARGB_8888);
        act.maskView.draw(new Canvas(shot));
        assertEquals(Color.BLUE, shot.getPixel(r.centerX(), r.centerY()));
        // Halfway between the view's left edge and the image box lies outside the tall photo, so
        // nothing may be drawn there.
        assertEquals(0, Color.alpha(shot.getPixel(r.left / 2, r.centerY())));
    }

    @Test
    public void contourOfFourPointsReadsBackAsNoMask() {
        String xml = saved();
        // A MaskExt block for the 300x200 photo with mode 0 and blur 10, with the points filled in
        // and the raw-shape fields empty or zero.
        String mask = "<MaskExt><Mode>0</Mode><W>300</W><H>200</H><Blur>10</Blur><Points>%s</Points><RawId></RawId>"
                + "<RawAngle>0.0</RawAngle><RawL>0.0</RawL><RawT>0.0</RawT><RawR>0.0</RawR><RawB>0.0</RawB></MaskExt>";
        String four = "50,50,250,50,250,150,50,150,";
        // The regex keeps everything from <Bitmap> up to the first mask block and swaps that block
        // for the built one.
        BitmapLayer back = readBack(xml.replaceFirst("(<Bitmap>.*?)<MaskExt>.*?</MaskExt>", "$1" + String.format(mask, four)));
        assertTrue(back.bitmap.clip.isEmpty());
        assertEquals(300, back.bitmap.bitmap.getWidth());

        // Four points read back as no mask and the full 300-pixel photo; one more point, 50,60,
        // makes it a mask and cuts the bitmap.
        back = readBack(xml.replaceFirst("(<Bitmap>.*?)<MaskExt>.*?</MaskExt>", "$1" + String.format(mask, four + "50,60,")));
        assertFalse(back.bitmap.clip.isEmpty());
        assertTrue(back.bitmap.bitmap.getWidth() < 300);
    }
}
