/*
 * Starts the app the way the launcher does and checks the main screen and the dialog it opens at
 * start. startFromLauncher resolves the launcher intent through the package manager to confirm the
 * application class and that ActivityMain is the entry point, then builds ActivityMain with that
 * intent and drains the main looper. Both tests go through it and read the dialog that the start
 * leaves open.
 */
package ru.dalvalia.android.blendcollage;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dalvalia.android.blendcollage.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app starts from its launcher to the main screen; the signature check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityMain startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BlendCollageMaker);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if no activity answers the launcher intent, which fails the test.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<?> launcher = Class.forName(info.activityInfo.name);
        assertEquals(ActivityMain.class, launcher);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        // Draining the main looper runs work posted during startup, so the start-up dialog exists
        // before the tests read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherStartsMainScreenWithButtonsAndAdFrame() throws Exception {
        ActivityMain activity = startFromLauncher();
        Button newCollage = (Button) activity.findViewById(R.id.ButtonNewCollage);
        assertEquals(activity.getString(R.string.caption_new_collage), newCollage.getText().toString());
        assertEquals(View.VISIBLE, newCollage.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonMyCollages).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonTutorial).getVisibility());
        // One child in the ad frame means a banner was added on start.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.FrameLayoutAds1)).getChildCount());
    }

    @Test
    public void unmatchedSignatureShowsDialog18WhoseButtonsCloseTheApp() throws Exception {
        ActivityMain activity = startFromLauncher();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_err_apk_file), shadowOf(dialog).getMessage().toString());
        // No run counter is stored here, so the start also launched the tutorial; clearing that
        // lets the next read return the intent from the button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=ru.dalvalia.android.blendcollage.free"));
        assertTrue(activity.isFinishing());

        // A second start shows the same dialog, and its negative button finishes without opening
        // the store.
        ActivityMain second = startFromLauncher();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
