/*
 * Tests call freshStart before building any activity; newCollage() does it itself. That way the
 * static page from an earlier test is gone and the executor override is in place. After each click
 * or result they call idle, because the paused main looper queues posted work instead of running
 * it. writeRedPhoto supplies the image file the photo and background tests hand over as a gallery
 * result.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.dalvalia.android.blendcollage.free.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps the app's tests take alike: a fresh start, a new collage opened from the main screen, a photo to add. */
public final class AppSteps {
    private AppSteps() {
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        // Only tasks due at the current fake time run. Work posted with a delay stays queued until
        // the clock moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the page, saver and store an earlier test left in BlendCollageMaker, grants the storage
     * permissions (and the other ones given) and runs AsyncTasks at once on the calling thread.
     */
    static void freshStart(String... otherPermissions) {
        // These fields are static and outlive each test, so without this a test would start with
        // the previous test's page, saver and store.
        BlendCollageMaker.page = null;
        BlendCollageMaker.editorActions = null;
        BlendCollageMaker.storage = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(otherPermissions);
        // Background work now runs inline on the caller. Anything an AsyncTask posts back to the
        // main looper still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A fresh start, the main screen set up, then its "new collage" button: see {@link #newCollage(ActivityMain)}. */
    static ActivityController<ActivityEditor> newCollage() {
        freshStart();
        return newCollage(Robolectric.buildActivity(ActivityMain.class).setup().get());
    }

    /** The main screen's "new collage" button loads raw/template and starts ActivityEditor, set up here. */
    static ActivityController<ActivityEditor> newCollage(ActivityMain main) {
        main.findViewById(R.id.ButtonNewCollage).performClick();
        idle();
        Intent intent;
        // The click may start other activities before the editor. Intents are drained until one
        // names ActivityEditor or the queue is empty, which the assert then reports.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !ActivityEditor.class.getName().equals(intent.getComponent().getClassName())));
        assertNotNull("the editor opens", intent);
        // setup() takes the editor through create, start, resume and visible, so its views exist
        // for clicks.
        return Robolectric.buildActivity(ActivityEditor.class, intent).setup();
    }

    /** Writes a 300x200 red PNG into the app's cache dir, as the gallery hands a photo over; returns its path. */
    static String writeRedPhoto() throws IOException {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value. The 300x200 size gives a photo that
            // is not square.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }
}
