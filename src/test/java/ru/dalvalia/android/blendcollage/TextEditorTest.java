/*
 * Drives the text-editing activity the way the collage editor uses it, and checks what reaches the
 * page document. Each test starts from a new collage: the main screen's New Collage button starts
 * the editor, and every controller is kept so teardown can end it. Results go from
 * ActivityEditText back to the editor through a menu Done and receiveResult, so the editor's own
 * result handling updates BlendCollageMaker.page, the static page the assertions read. Style rules
 * are also checked directly on TextRenderer and StyleLibrary, without an activity.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.collage.assets.FontLoader;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.k.text.StyleLibrary;
import ru.dalvalia.android.blendcollage.k.text.TextRenderer;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.TextLayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the text editor (ActivityEditText) started from the editor, and the style rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorTest {
    /**
     * Editor opened by openNewCollage. Text editors are started from it, and their results are
     * delivered back to it.
     */
    private ActivityEditor editor;
    /**
     * Every controller built here, including one set up outside open(), so closeAll can take each
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void openNewCollage() {
        // a Spinner reports a selection once it changes, at layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The page is static and outlives a test. Clearing it leaves the new-collage flow to
        // create the page these tests read.
        BlendCollageMaker.page = null;
        ActivityMain main = open(Robolectric.buildActivity(ActivityMain.class));
        main.findViewById(R.id.ButtonNewCollage).performClick();
        // The click may start the editor only after posted or background work, so this polls until
        // a started activity is recorded. getNextStartedActivity then consumes that intent to
        // build the editor.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        editor = open(Robolectric.buildActivity(ActivityEditor.class, shadowOf(main).getNextStartedActivity()));
    }

    @After
    public void closeAll() {
        // Ends every opened activity in lifecycle order, then idles to run what those callbacks
        // posted. The spinner property is cleared last so it does not carry into other test
        // classes.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        idle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void addTextLayerWithGalleryStyle() {
        editor.addLayerButton.performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Text"
        // The editor starts the text editor for a result. This same intent is handed to done(), so
        // the result is matched to the request that produced it.
        Intent start = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityEditText text = open(Robolectric.buildActivity(ActivityEditText.class, start));
        GridView gallery = (GridView) text.findViewById(R.id.layoutGridView);
        // Six gallery styles are expected. Picking position 1 sets the typeface spinner, which is
        // why Serif Bold is selected below.
        assertEquals(6, gallery.getAdapter().getCount());
        gallery.performItemClick(null, 1, 1);
        ((EditText) text.findViewById(R.id.EditTextEditor)).setText("Hello\nthere");
        Spinner faces = (Spinner) text.findViewById(R.id.SpinnerTypefaces);
        assertEquals("DejaVu Sans Mono", faces.getItemAtPosition(0));
        assertEquals("Serif Bold", faces.getSelectedItem());
        assertNotNull(((ImageView) text.findViewById(R.id.ImageTextPreview)).getDrawable());
        done(text, start);

        // A new text layer is appended, so it is the last shape.
        List<Shape> shapes = BlendCollageMaker.page.document.shapes;
        TextLayer2 layer = (TextLayer2) shapes.get(shapes.size() - 1);
        assertEquals("Hello\nthere", layer.text);
        assertEquals(2, layer.lines.length);
        assertEquals("Serif Bold", layer.renderer.getTypefaceName());
        assertEquals(Color.YELLOW, layer.font.fill.gradientColors[0]);
        assertTrue(layer.getWidth() > 0);
        // the style stays the default of the next text
        assertEquals("Serif Bold", BlendCollageMaker.page.document.textStyle.getTypefaceName());
        // Compared with TextRenderer.equals. The layer's font and the document's textStyle must
        // match in value, whether or not they are one object.
        assertEquals(layer.font, BlendCollageMaker.page.document.textStyle);
    }

    /** A text with the characters that mark XML tags reads back from the saved project as typed. */
    @Test
    public void textWithTagCharactersIsSavedAsTyped() {
        // Round-trips the editor's page through saveToStream and loadFromStream into a second
        // CollagePage.
        CollagePage page = BlendCollageMaker.page;
        // The text holds a less-than sign, an ampersand and a closing Text tag. Written unescaped,
        // these would break or end the saved element.
        page.document.createShapeFromString("I <3 you & me</Text>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(page.saveToStream(out));
        // A fresh page built with the editor as context, which then receives the saved shapes.
        CollagePage back = new CollagePage(editor, null);
        assertTrue(back.loadFromStream(new ByteArrayInputStream(out.toByteArray())));
        // Equal shape counts come first, so a text that split or vanished on reload fails here
        // rather than on the cast below.
        assertEquals(page.document.shapes.size(), back.document.shapes.size());
        assertEquals("I <3 you & me</Text>", ((TextLayer2) back.document.getShape(back.document.shapes.size() - 1)).text);
    }

    @Test
    public void editSelectedTextLayer() {
        // createShapeFromString adds a text layer. Its style is then replaced by library style 2,
        // whose typeface the spinner must show as Sans Serif.
        TextLayer2 layer = BlendCollageMaker.page.document.createShapeFromString("Hi");
        layer.font.copyFrom(new StyleLibrary(editor, false).get(2));
        // Editing must change the layer in place, so the shape count is kept for comparison.
        int count = BlendCollageMaker.page.document.shapes.size();
        // The edit button acts on the selected layer, so selecting it decides what the editor
        // passes to ActivityEditText.
        BlendCollageMaker.page.setSelected(layer);
        editor.textEditor.editTextButton.performClick();
        Intent start = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityEditText text = open(Robolectric.buildActivity(ActivityEditText.class, start));
        // Started for an existing layer, the activity shows the edit-text caption as its title.
        assertEquals(text.getString(R.string.caption_edit_text), text.getTitle().toString());
        assertEquals("Hi", ((EditText) text.findViewById(R.id.EditTextEditor)).getText().toString());
        Spinner faces = (Spinner) text.findViewById(R.id.SpinnerTypefaces);
        assertEquals("Sans Serif", faces.getSelectedItem());

        // fill colour 1 through the colour picker: the top-right corner of the square is full
        // saturation and brightness of the current hue
        text.findViewById(R.id.buttonBgColor1).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at x equal to the measured width and y 0, with no down or move
        // events. The positive button then commits the colour to fill colour 1.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square.getMeasuredWidth(), 0, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // indexOfFont gives Serif's spinner position. The idle lets the spinner report the change,
        // which relies on the real-selection property set in openNewCollage.
        faces.setSelection(FontLoader.indexOfFont("Serif"));
        idle();
        ((EditText) text.findViewById(R.id.EditTextEditor)).setText("Hey");
        done(text, start);

        // Editing must not add a shape.
        assertEquals(count, BlendCollageMaker.page.document.shapes.size());
        assertEquals("Hey", layer.text);
        assertEquals("Serif", layer.renderer.getTypefaceName());
        int fill = layer.font.fill.gradientColors[0];
        // Expected fill 1 keeps the hue of 0xff2060ff with saturation and value at 1, matching the
        // tapped corner. Colour 2 and the outer stroke width are not edited and must come through
        // unchanged.
        assertEquals(Color.HSVToColor(new float[] {hue(0xff2060ff), 1, 1}), fill);
        assertEquals(0xff00e0ff, layer.font.fill.gradientColors[1]);
        assertEquals(0.2f, layer.font.outerStrokeWidth, 0);
        // the selection shows the edited text as it is now
        assertEquals(layer.font, BlendCollageMaker.page.document.selector.textRenderer);
    }

    @Test
    public void newTextSurvivesRecreation() {
        // A plain intent with no layer data, so the activity edits a new text.
        Intent start = new Intent(editor, ActivityEditText.class);
        ActivityController<ActivityEditText> c = Robolectric.buildActivity(ActivityEditText.class, start);
        opened.add(c);
        // The controller is kept so the same activity can be recreated. It also goes into opened
        // so teardown ends it.
        ActivityEditText text = c.setup().get();
        ((GridView) text.findViewById(R.id.layoutGridView)).performItemClick(null, 4, 4);
        ((EditText) text.findViewById(R.id.EditTextEditor)).setText("Kept");
        // recreate() destroys and rebuilds the activity as on a configuration change, and returns
        // the new instance. Gallery choice 4 and the typed text must survive through saved state.
        text = c.recreate().get();
        idle();
        // The Done result is read here instead of being delivered. Its Text extra holds the text,
        // and its TextStyle extra holds the serialized style.
        Intent result = finishWithDone(text);
        TextRenderer style = new TextRenderer();
        style.loadFromString(result.getStringExtra("TextStyle"));
        assertEquals("Kept", result.getStringExtra("Text"));
        // Gallery style 4 is expected to give DejaVu Sans Mono and a shadow radius of 0.08.
        assertEquals("DejaVu Sans Mono", style.getTypefaceName());
        assertEquals(0.08f, style.shadowRadius, 0);
    }

    /** A new text confirmed empty adds nothing and leaves the layer that is selected as it was. */
    @Test
    public void emptyNewTextLeavesTheSelectedLayer() {
        // A selected existing layer whose style is serialized beforehand. Any change to its text
        // or style then shows as a different string.
        TextLayer2 layer = BlendCollageMaker.page.document.createShapeFromString("Hi");
        String style = layer.font.serialize();
        int count = BlendCollageMaker.page.document.shapes.size();
        BlendCollageMaker.page.setSelected(layer);
        // A plain intent makes this a new text while the layer above stays selected.
        ActivityEditText text = open(Robolectric.buildActivity(ActivityEditText.class, new Intent(editor, ActivityEditText.class)));
        ((GridView) text.findViewById(R.id.layoutGridView)).performItemClick(null, 4, 4);
        ((EditText) text.findViewById(R.id.EditTextEditor)).setText("");
        // The result goes straight to onActivityResult with request code 5, instead of through
        // receiveResult. Count, text and style must then match what they were.
        editor.onActivityResult(5, Activity.RESULT_OK, finishWithDone(text));
        idle();
        assertEquals(count, BlendCollageMaker.page.document.shapes.size());
        assertEquals("Hi", layer.text);
        assertEquals(style, layer.font.serialize());
    }

    @Test
    public void styleXmlKeepsTypefaceAndGradient() {
        // A named typeface, a two-colour gradient and no outer stroke, round-tripped through
        // serialize and loadFromString.
        TextRenderer style = new TextRenderer();
        style.setTypefaceName("Sans Serif Bold");
        style.fill.gradientColors = new int[] {Color.RED, Color.BLUE};
        style.outerStrokeWidth = 0;
        TextRenderer back = new TextRenderer();
        back.loadFromString(style.serialize());
        assertEquals("Sans Serif Bold", back.getTypefaceName());
        // The name alone is not enough: loading must also put a Typeface on basePaint.
        assertNotNull(back.basePaint.getTypeface());
        // Full equality checks that every serialized field came back.
        assertEquals(style, back);
        TextRenderer copy = new TextRenderer();
        copy.copyFrom(back);
        assertEquals("Sans Serif Bold", copy.getTypefaceName());

        // the text is painted with the fill gradient: red at the top of a glyph, blue at its foot
        TextLayer2 layer = new TextLayer2(null);
        layer.setText("I");
        layer.font.copyFrom(back);
        // Draws the one-letter text with the layer's font into a 200 by 200 bitmap.
        Bitmap b = layer.createBitmap(200, 200, layer.font);
        // Scans the middle column from top to bottom and records the first and last fully opaque
        // rows. With the outer stroke at 0, those pixels are expected to be fill.
        int top = -1, bottom = -1, x = b.getWidth() / 2;
        for (int y = 0; y < b.getHeight(); y++) {
            if (Color.alpha(b.getPixel(x, y)) == 255) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        // More than ten opaque rows are required, so rows one pixel in from each end still lie on
        // the glyph. For example, top 40 and bottom 150 compare rows 41 and 149.
        assertTrue(top >= 0 && bottom > top + 10);
        int up = b.getPixel(x, top + 1), down = b.getPixel(x, bottom - 1);
        assertTrue(Color.red(up) > Color.blue(up));
        assertTrue(Color.blue(down) > Color.red(down));
    }

    @Test
    public void stylesFromRawAreDistinctAndCancelChangesNothing() {
        // The boolean picks one of two style sets. Each must hold six styles with no two
        // neighbours equal, and index 6, one past the end, gives null instead of throwing.
        StyleLibrary library = new StyleLibrary(editor, false);
        StyleLibrary svg = new StyleLibrary(editor, true);
        assertEquals(6, library.size());
        assertEquals(6, svg.size());
        for (int i = 1; i < library.size(); i++) {
            assertTrue(!library.get(i).equals(library.get(i - 1)));
            assertTrue(!svg.get(i).equals(svg.get(i - 1)));
        }
        assertNull(library.get(6));

        int count = BlendCollageMaker.page.document.shapes.size();
        ActivityEditText text = open(Robolectric.buildActivity(ActivityEditText.class, new Intent(editor, ActivityEditText.class)));
        ((EditText) text.findViewById(R.id.EditTextEditor)).setText("Gone");
        // RoboMenu lets the test build the options menu and select item 0 directly, without an
        // action bar.
        RoboMenu menu = new RoboMenu(text);
        text.onCreateOptionsMenu(menu);
        text.onOptionsItemSelected(menu.getItem(0)); // Cancel
        assertTrue(text.isFinishing());
        // Cancel finishes with RESULT_CANCELED and nothing is delivered to the editor, so the
        // document keeps its shape count.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
        assertEquals(count, BlendCollageMaker.page.document.shapes.size());
    }

    /**
     * Hue in degrees, 0 to 360, as colorToHSV writes it into hsv[0].
     */
    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * Selects menu item 1 (Done). It asserts the activity finished with RESULT_OK before returning
     * the result intent, so callers always get an accepted result.
     */
    private Intent finishWithDone(ActivityEditText text) {
        RoboMenu menu = new RoboMenu(text);
        text.onCreateOptionsMenu(menu);
        text.onOptionsItemSelected(menu.getItem(1)); // Done
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        return shadowOf(text).getResultIntent();
    }

    /**
     * Replays the result under the original request intent so the shadow can match it to its
     * request code. The idle runs what the editor posts while applying it.
     */
    private void done(ActivityEditText text, Intent start) {
        Intent result = finishWithDone(text);
        shadowOf(editor).receiveResult(start, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Registers the controller before setup, so it is still torn down if setup or a later
     * assertion throws.
     */
    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        T a = controller.setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms and runs everything due, including delayed
        // posts within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) {
        // Up to 1000 rounds, each flushing background tasks, idling and sleeping 10 ms: about 10 s
        // of sleep at most. It returns quietly if the condition never holds, leaving the caller's
        // next step to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Robolectric.flushBackgroundThreadScheduler();
            idle();
            SystemClock.sleep(10);
        }
    }
}
