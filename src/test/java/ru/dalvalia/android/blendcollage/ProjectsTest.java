/*
 * Checks how saved projects move between the editor, the store and the screens that list them.
 * Projects come either from the editor's Back or from projects, which saves one real template
 * through ProjectStore and copies it with its .preview file under chosen names and modification
 * times. reenterMain then cycles the main screen so it reads the store again. Tests click the main
 * screen's four preview frames and the Recent and Favorites grids of ActivityProjects, then check
 * the files on disk, BlendCollageMaker.page and store().recentPaths.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.collage.assets.DataUtils;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.storage.ProjectStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/** Jobs 3, 4 and 20: projects kept under Recent and Favorites, the main screen's previews, My collages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProjectsTest {

    /**
     * Built fresh for each test after freshStart; started and reenterMain act on it.
     */
    private ActivityController<ActivityMain> main;

    @Before
    public void setUp() {
        AppSteps.freshStart();
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
    }

    private Intent started(Class<?> cls) {
        Intent i;
        // Pulls started intents off the main screen's queue until one names the given class; any
        // passed over are dropped, and null means none matched.
        while ((i = shadowOf(main.get()).getNextStartedActivity()) != null) {
            if ((i.getComponent() != null) && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        }
        return null;
    }

    private ProjectStore store() {
        return BlendCollageMaker.storage;
    }

    /** A real project saved as the editor's Back saves it, then copied under the given names and times. */
    private String[] projects(boolean fav, long... times) throws Exception {
        CollagePage page = BlendCollageMaker.page;
        // The template resource is loaded as a real page, so the seed file and its preview are
        // what saveProject really writes.
        assertTrue(page.loadFromString(DataUtils.readRawText(main.get().getResources(), R.raw.template, false), 1, false));
        assertTrue(store().saveProject(page, null, false));
        // saveProject puts the new file first in recentPaths.
        File seed = new File(store().recentPaths.get(0));
        File seedPreview = new File(seed.getPath() + ".preview");
        String[] paths = new String[times.length];
        for (int i = 0; i < times.length; i++) {
            // Names are eight digits, an underscore and six digits, like the store's own; the
            // eighth digit is 1 for Recent and 2 for Favorites, and the last two count up from 10.
            File f = new File(store().getProjectsDir(fav), "2020010" + (fav ? 2 : 1) + "_1000" + (10 + i) + ".blpr");
            File p = new File(f.getPath() + ".preview");
            Files.copy(seed.toPath(), f.toPath());
            Files.copy(seedPreview.toPath(), p.toPath());
            // The project and its preview both get the given time, which sets their order in the
            // lists.
            f.setLastModified(times[i]);
            p.setLastModified(times[i]);
            paths[i] = f.getPath();
        }
        // The seed is removed so only the copies are listed, and fileName is cleared so the page
        // is no longer tied to a deleted file.
        seed.delete();
        seedPreview.delete();
        page.fileName = null;
        return paths;
    }

    private void reenterMain() {
        // A full stop and restart runs the main screen's resume path again, so its previews are
        // rebuilt from the store.
        main.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void editorBackKeepsProjectThenMainPreviewOpensIt() {
        ActivityEditor editor = AppSteps.newCollage(main.get()).get();
        idle();
        int w = BlendCollageMaker.page.pageWidth, h = BlendCollageMaker.page.pageHeight;
        BlendCollageMaker.page.modified = true; // an edit was made
        // Back with a modified page must save it under Recent and finish the editor.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());

        File recent = new File(store().getProjectsDir(false));
        String[] names = recent.list((d, n) -> n.endsWith(".blpr"));
        assertEquals(1, names.length);
        assertTrue(names[0].matches("\\d{8}_\\d{6}\\.blpr"));
        String path = new File(recent, names[0]).getPath();
        // Only the preview's header is decoded; it must be a square of project_preview_size
        // pixels.
        int thumb = editor.getResources().getDimensionPixelSize(R.dimen.project_preview_size);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path + ".preview", o);
        assertEquals(thumb, o.outWidth);
        assertEquals(thumb, o.outHeight);

        reenterMain();
        View frame = main.get().findViewById(R.id.frame_last_project4);
        // With one project only frame 4, the newest slot, is shown; frame 3 is left invisible, not
        // gone.
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.frame_last_project3).getVisibility());
        assertTrue(((ImageView) main.get().findViewById(R.id.image_last_project4)).getDrawable() instanceof BitmapDrawable);

        // Clicking the preview loads that file into the shared page at its saved size and starts
        // the editor.
        frame.performClick();
        idle();
        assertNotNull(started(ActivityEditor.class));
        assertEquals(path, BlendCollageMaker.page.fileName);
        assertFalse(BlendCollageMaker.page.favorite);
        assertEquals(w, BlendCollageMaker.page.pageWidth);
        assertEquals(h, BlendCollageMaker.page.pageHeight);
    }

    /** A red background, Back to the main screen, then New collage opens on a plain white page. */
    @Test
    public void newCollageStartsOnAPlainBackground() {
        ActivityEditor editor = AppSteps.newCollage(main.get()).get();
        idle();
        editor.backgroundButton.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Colour
        idle();
        // Swatch 7 is the red one, as the assert after Done shows.
        editor.patternEditor.swatches.getChildAt(7).performClick();
        RoboMenu m = new RoboMenu(editor);
        editor.onCreateOptionsMenu(m);
        editor.onOptionsItemSelected(m.getItem(1)); // Done
        assertEquals(0xFFFF0000, BlendCollageMaker.page.background.fillStyle.color);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reenterMain();
        AppSteps.newCollage(main.get());
        // The new collage must not inherit the red: the fill is back to type 0 and white.
        assertEquals(0, BlendCollageMaker.page.background.fillStyle.type);
        assertEquals(Color.WHITE, BlendCollageMaker.page.background.fillStyle.color);
    }

    @Test
    public void mainPreviewsShowFourNewestOfBothLists() throws Exception {
        // The times interleave the lists: Recent at 10, 30 and 50 million ms, Favorites at 20 and
        // 40 million. Newest first that gives r[2], f[1], r[1], f[0] in frames 4 down to 1, and
        // r[0], the oldest, gets no frame.
        String[] r = projects(false, 10000000L, 30000000L, 50000000L);
        String[] f = projects(true, 20000000L, 40000000L);
        reenterMain();
        int[] frames = {R.id.frame_last_project4, R.id.frame_last_project3, R.id.frame_last_project2, R.id.frame_last_project1};
        String[] expected = {r[2], f[1], r[1], f[0]};
        for (int i = 0; i < 4; i++) {
            // Each frame's tag is the ProjectItem it opens; here the favourites fall on the odd
            // slots.
            ProjectStore.ProjectItem it = (ProjectStore.ProjectItem) main.get().findViewById(frames[i]).getTag();
            assertEquals(expected[i], it.path);
            assertEquals(i % 2 == 1, it.favorite);
        }
        // Frame 3 holds f[1], so opening it must load that path and mark the page as a favourite.
        main.get().findViewById(R.id.frame_last_project3).performClick();
        idle();
        assertEquals(f[1], BlendCollageMaker.page.fileName);
        assertTrue(BlendCollageMaker.page.favorite);
    }

    private GridView grid(ActivityProjects a, boolean fav) {
        // The two tab fragments are told apart by their Favorites argument; null means no such
        // fragment exists yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if ((f.getArguments() != null) && (f.getArguments().getBoolean("Favorites") == fav))
                return (GridView) f.getView().findViewById(R.id.GridViewProjects);
        }
        return null;
    }

    private ListView menu(GridView g, int position) {
        // The long-click listener is called directly, which opens the item menu as an alert dialog
        // whose list is returned.
        g.getOnItemLongClickListener().onItemLongClick(g, null, position, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static String label(ListView menu, int row) {
        // The adapter builds the row view on demand, so its text can be read without the list
        // being laid out.
        View v = menu.getAdapter().getView(row, null, menu);
        return ((TextView) v.findViewById(R.id.list_item_text)).getText().toString();
    }

    @Test
    public void myCollagesListsMovesCopiesDeletesAndOpens() throws Exception {
        String p = projects(false, 10000000L)[0];
        // A move keeps the file name, so this is where the favourite copy must appear.
        File fav = new File(store().getProjectsDir(true), new File(p).getName());
        reenterMain();
        main.get().findViewById(R.id.ButtonMyCollages).performClick();
        Intent in = started(ActivityProjects.class);
        ActivityProjects a = Robolectric.buildActivity(ActivityProjects.class, in).setup().get();
        idle();
        ActionBar bar = a.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Recent", bar.getTabAt(0).getText());
        assertEquals("Favorites", bar.getTabAt(1).getText());
        assertEquals(1, grid(a, false).getAdapter().getCount());
        View favPage = (View) grid(a, true).getParent();
        assertEquals(View.VISIBLE, favPage.findViewById(R.id.TextViewEmptyProjects).getVisibility());

        ListView m = menu(grid(a, false), 0);
        assertEquals("Move to Favorites", label(m, 0));
        // Row 0 moves the project: the file and its preview leave Recent for Favorites, and the
        // Recent grid turns empty and shows its empty text.
        m.performItemClick(null, 0, 0);
        idle();
        assertFalse(new File(p).exists());
        assertTrue(fav.exists());
        assertTrue(new File(fav.getPath() + ".preview").exists());
        assertEquals(View.VISIBLE, ((View) grid(a, false).getParent()).findViewById(R.id.TextViewEmptyProjects).getVisibility());

        bar.getTabAt(1).select();
        idle();
        assertEquals(1, grid(a, true).getAdapter().getCount());
        m = menu(grid(a, true), 0);
        assertEquals("Move to Recent", label(m, 0));
        m.performItemClick(null, 0, 0);
        idle();
        assertTrue(new File(p).exists());
        assertTrue(new File(p + ".preview").exists());
        assertFalse(fav.exists());

        bar.getTabAt(0).select();
        idle();
        // Row 3 copies the project; the copy goes first in recentPaths, with a new name and the
        // same length.
        menu(grid(a, false), 0).performItemClick(null, 3, 3);
        idle();
        assertEquals(2, store().recentPaths.size());
        assertEquals(2, grid(a, false).getAdapter().getCount());
        String copy = store().recentPaths.get(0);
        assertNotEquals(p, copy);
        assertEquals(new File(p).length(), new File(copy).length());

        // Row 2 deletes, but only after the confirm dialog's positive button.
        menu(grid(a, false), 0).performItemClick(null, 2, 2);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(copy).exists());
        assertEquals(1, grid(a, false).getAdapter().getCount());

        // A grid click loads the project into the shared page and finishes with OK; the main
        // screen starts the editor once it gets that result.
        grid(a, false).performItemClick(null, 0, 0);
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(p, BlendCollageMaker.page.fileName);
        shadowOf(main.get()).receiveResult(in, Activity.RESULT_OK, null);
        assertNotNull(started(ActivityEditor.class));
    }

    /** Projects copied as the move from another storage folder copies them; clashing names get a number. */
    @Test
    public void copyOntoExistingFilesKeepsBoth() throws Exception {
        File p = new File(projects(false, 10000000L)[0]);
        File recent = p.getParentFile();
        // A non-project file shows that the copy takes every file in the folder, not only
        // projects.
        assertTrue(new File(recent, "notes").createNewFile());
        File to = new File(recent.getParentFile(), "Recent 1.0");
        // The folder holds the project, its preview and notes; copying it twice gives six entries,
        // and the second copy of each gets the (1) prefix.
        app.io.files.FileUtils.copyFile(recent, to);
        app.io.files.FileUtils.copyFile(recent, to);
        assertTrue(new File(to, "(1) " + p.getName()).exists());
        assertTrue(new File(to, "(1) notes").exists());
        assertEquals(6, to.list().length);
    }

    @Test
    public void recentIsTrimmedToItsLimitOnSave() throws Exception {
        long[] times = new long[23];
        // 23 times one million ms apart, oldest first.
        for (int i = 0; i < times.length; i++)
            times[i] = 10000000L + i * 1000000L;
        String[] r = projects(false, times);
        reenterMain();
        // 23 before the save and still 23 after, so the save pushes one out: the oldest, r[0],
        // along with its preview.
        assertEquals(23, store().recentPaths.size());
        assertTrue(store().saveProject(BlendCollageMaker.page, null, false));
        assertEquals(23, store().recentPaths.size());
        assertFalse(new File(r[0]).exists());
        assertFalse(new File(r[0] + ".preview").exists());
        assertTrue(new File(r[1]).exists());
        // The new save heads the list, and r[1] is now its oldest entry.
        assertEquals(r[1], store().recentPaths.lastElement());
        assertEquals(BlendCollageMaker.page.fileName, store().recentPaths.firstElement());
    }
}
