/*
 * Drives the main screen and its side screens under Robolectric and checks what they leave behind:
 * started intents, dialogs, toasts, views and stored preferences. setUp clears NewsDialog's static
 * cache, and Robolectric gives each test a fresh application and preferences. startMain writes a
 * run counter before setup, so the main screen opens without starting the tutorial. News tests run
 * a loopback HttpServer that serves a text file and an image, then poll news_lastdate because the
 * fetch ends on a background thread. The helpers back, click and choose end with idle, so work
 * posted to the main looper runs before the assertions.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import app.collage.assets.NewsDialog;
import ru.dalvalia.android.blendcollage.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalvalia.android.blendcollage.AppSteps.idle;

/** Jobs 5 to 11: tutorial, preferences, about, news, thanks, banner, storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MainExtrasTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by serveNews; tests that never start it leave it null, which tearDown checks.
     */
    private HttpServer server;
    /**
     * Text the server returns as news.txt: the first line is the id that ends up in news_lastid (7
     * here), the second is the dialog title, the third its body, and the positive button opens the
     * first URL. It is volatile because the server's handler thread reads it while a test thread
     * replaces it.
     */
    private volatile String newsText = "7\r\nNews title\r\nNews body\r\nOpen\r\nLater\r\nhttp://127.0.0.1:8089/ok\r\nhttp://127.0.0.1:8089/later\r\n";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // NewsDialog keeps its download in static fields, which outlive a test.
        for (String name : new String[] {"fetchTask", "newsText", "newsImage"}) {
            // getDeclaredField throws if a name no longer exists, so setUp fails instead of
            // letting a test run against a stale download.
            Field f = NewsDialog.class.getDeclaredField(name);
            f.setAccessible(true);
            // The target is null because the fields are static.
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // stop(0) waits no time for open exchanges and frees port 8089 for the next test's
        // serveNews.
        if (server != null)
            server.stop(0);
    }

    /** Starts the main screen after the first run, so the tutorial does not open. */
    private ActivityController<ActivityMain> startMain() {
        // commit rather than apply, so the value is stored before setup reads it; every call
        // writes 5 again, so repeated starts never advance this key from the test side.
        prefs.edit().putInt("counter_run", 5).commit();
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning the controller.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return c;
    }

    private static void back(Activity activity) {
        // onKeyDown is called directly; the tests check whether Back shows a news or thanks dialog
        // or only finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void click(AlertDialog dialog, int which) {
        // getButton returns null until the dialog is shown, so this only works on a dialog that is
        // already open.
        dialog.getButton(which).performClick();
        idle();
    }

    private static Menu menuOf(Activity activity) {
        // A RoboMenu filled by the activity's own onCreateOptionsMenu; tests pick items by
        // position: on the main screen 0 is About and 1 is Preferences, and on the tutorial 0 is
        // Next.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private byte[] png() throws Exception {
        // Raw bytes of a real PNG, used both as the news image and as the content of saved project
        // files.
        InputStream in = app.getResources().openRawResource(R.drawable.tutorial1_240);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which stops the loop; with a 4096-byte buffer it does
        // not return 0 before then.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void serveNews() throws Exception {
        final byte[] image = png();
        // A fixed loopback port that matches the URLs in newsText; fetchAgain passes the
        // url_check_news strings to fetchNews, and these tests expect them to reach this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/news.txt", ex -> {
            // The body starts with a U+FEFF byte order mark, three bytes in UTF-8, so the reader
            // has to skip it before parsing the id; the length is sent in bytes, not characters.
            byte[] body = ("\uFEFF" + newsText).getBytes("utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/news.png", ex -> {
            // A known length in sendResponseHeaders gives a fixed-length response; close ends the
            // exchange.
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
            ex.close();
        });
        server.start();
    }

    /** The fetch runs on a background thread; its end writes news_lastdate. */
    private void waitForFetch() throws Exception {
        // At most 200 polls of 25 ms, about 5 seconds; each round runs idle so results posted back
        // to the main thread are delivered. A failed fetch also writes the date, and the no-server
        // test relies on that.
        for (int i = 0; i < 200 && prefs.getLong("news_lastdate", 0) == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(prefs.getLong("news_lastdate", 0) != 0);
    }

    private void fetchAgain() throws Exception {
        // Zeroing the date first makes waitForFetch wait for this fetch instead of passing at once
        // on the previous one's timestamp.
        prefs.edit().putLong("news_lastdate", 0).commit();
        NewsDialog.fetchNews(app, app.getString(R.string.url_check_news_1), app.getString(R.string.url_check_news_2));
        waitForFetch();
    }

    /**
     * w360dp at xhdpi, a factor of 2, gives a screen 720 pixels wide, which the check on page one
     * relies on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tutorialOpensOnFirstRunShowsFivePagesAndFinishCloses() {
        // No counter_run is written here, so this is a first run and the main screen starts the
        // tutorial.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTutorial.class.getName(), intent.getComponent().getClassName());

        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class, intent).setup().get();
        idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tutorial.findViewById(R.id.PagerTutorial);
        assertEquals(5, pager.getAdapter().getCount());
        // 720 pixels wide: the 720 images.
        ImageView page1 = (ImageView) tutorial.findViewById(R.id.ImageViewTutorial1);
        assertEquals(tutorial.getResources().getDrawable(R.drawable.tutorial1_720).getIntrinsicWidth(), page1.getDrawable().getIntrinsicWidth());

        android.view.MenuItem next = menuOf(tutorial).getItem(0);
        assertEquals(tutorial.getString(R.string.caption_tutorial_next), next.getTitle().toString());
        // Four taps move from page 0 to page 4, the last of five; the same MenuItem object is read
        // afterwards, so the tutorial retitles it in place to Finish, and only the fifth tap
        // finishes.
        for (int i = 0; i < 4; i++)
            tutorial.onOptionsItemSelected(next);
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.caption_tutorial_finish), next.getTitle().toString());
        assertFalse(tutorial.isFinishing());
        tutorial.onOptionsItemSelected(next);
        assertTrue(tutorial.isFinishing());
    }

    /** After rotation the tutorial's pages are shown again, with their pictures. */
    @Test
    public void tutorialPagesAfterRotation() {
        ActivityController<ActivityTutorial> c = Robolectric.buildActivity(ActivityTutorial.class).setup();
        idle();
        // recreate destroys the activity and builds a new one, as a rotation does, so the pages
        // must be restored rather than kept.
        ActivityTutorial tutorial = c.recreate().get();
        idle();
        ImageView page1 = (ImageView) tutorial.findViewById(R.id.ImageViewTutorial1);
        assertNotNull(page1.getDrawable());
        // Page two is checked through its background, not its drawable.
        assertNotNull(((ImageView) tutorial.findViewById(R.id.ImageViewTutorial2)).getBackground());
    }

    private ActivityPreferences openPreferences() {
        ActivityMain main = startMain().get();
        Menu menu = menuOf(main);
        // Item 1 on the main screen starts the preferences screen; its intent is reused to build
        // that activity.
        main.onOptionsItemSelected(menu.getItem(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityPreferences p = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        idle();
        return p;
    }

    /** Taps the entry on the preference list. */
    private static void tap(ActivityPreferences p, Preference pref) {
        // Entries are matched by identity, and performItemClick gets a null view with position and
        // id both set to i; a preference that is not listed fails with its title.
        ListView list = p.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("not listed: " + pref.getTitle());
    }

    private static void choose(ActivityPreferences p, String key, int index) {
        tap(p, p.findPreference(key));
        // Tapping a ListPreference opens its choice dialog, and clickOnItem picks an entry by its
        // index in that list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    @Test
    public void preferencesShowEveryEntryAndStoreWhatSettingsReads() {
        ActivityPreferences p = openPreferences();
        assertNotNull(p.getSupportActionBar());
        // 5 categories, thanks, gallery, ratio, format, quality, recents, reset, licences.
        assertEquals(13, p.getListView().getAdapter().getCount());

        // Picking index 1 stores "PNG" and disables the JPEG quality entry.
        choose(p, "image_format", 1);
        assertEquals("PNG", prefs.getString("image_format", null));
        assertFalse(p.findPreference("quality_jpeg").isEnabled());
        // Index 3 of the ratio list is read back below as 1.7777.
        choose(p, "ratio_collage", 3);
        choose(p, "gallery_type", 1);
        tap(p, p.findPreference("show_recents"));
        // JPEG is chosen again before the quality is set, because with PNG the quality entry is
        // disabled.
        choose(p, "image_format", 0);
        choose(p, "quality_jpeg", 4);

        // Settings.load fills static fields from the stored preferences, so the checks below read
        // what the preference screen wrote.
        Settings.load(p);
        assertTrue(Settings.jpegFormat);
        assertEquals(60, Settings.jpegQuality);
        assertEquals(1.7777f, Settings.ratioValue, 0.0001f);
        assertFalse(Settings.kdGalleryType);
        // show_recents is on by default, so the single tap above turned it off.
        assertFalse(Settings.showRecents);
    }

    @Test
    public void preferencesResetThanksAndLicences() {
        ActivityPreferences p = openPreferences();
        // Every value is changed first so the reset below has something to undo.
        choose(p, "quality_jpeg", 2);
        choose(p, "image_format", 1);
        choose(p, "ratio_collage", 1);
        tap(p, p.findPreference("show_recents"));

        Preference reset = null, thanks = null, licences = null;
        ListView list = p.getListView();
        // Reset, thanks and licences are found by their titles, since none of them is looked up by
        // key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference pref = (Preference) list.getAdapter().getItem(i);
            String title = String.valueOf(pref.getTitle());
            if (title.equals(p.getString(R.string.caption_pref_reset))) reset = pref;
            if (title.equals(p.getString(R.string.caption_thanks_pref))) thanks = pref;
            if (title.equals(p.getString(R.string.caption_licenses))) licences = pref;
        }
        tap(p, reset);
        assertEquals(p.getString(R.string.msg_inf_pref_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(p.findPreference("quality_jpeg").isEnabled());
        Settings.load(p);
        // After reset: JPEG, quality 90, recents shown and the default gallery type, all of which
        // differ from the values chosen above.
        assertTrue(Settings.jpegFormat);
        assertEquals(90, Settings.jpegQuality);
        assertTrue(Settings.showRecents);
        assertTrue(Settings.kdGalleryType);
        assertEquals(1.5f, Settings.ratioValue, 0.0001f); // the ratio is kept

        tap(p, licences);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) dialog.findViewById(R.id.textLicenses);
        assertTrue(text.getText().toString().contains("Apache License, Version 2.0"));
        assertTrue(text.getText().toString().contains("AmbilWarna"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        tap(p, thanks);
        // Thanks opens a share chooser and also stores dont_show_thanks.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("dont_show_thanks", false));
    }

    @Test
    public void settingsReadStoredPreferencesAndFallBackToDefaults() {
        // A plain Activity that is never set up serves only as a Context for Settings.load; with
        // nothing stored, the defaults are JPEG, quality 90, ratio 1 and run count 0.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        Settings.load(a);
        assertTrue(Settings.jpegFormat);
        assertEquals(90, Settings.jpegQuality);
        assertEquals(1f, Settings.ratioValue, 0f);
        assertEquals(0, Settings.counterRun);

        // Values are stored as strings, as the list preferences write them; ratio "7" is read back
        // as 0.75 and quality "40" as 40.
        prefs.edit().putString("image_format", "PNG").putString("quality_jpeg", "40").putBoolean("show_recents", false)
                .putString("gallery_type", "androidgallery").putString("ratio_collage", "7").putInt("counter_run", 3).commit();
        Settings.load(a);
        assertFalse(Settings.jpegFormat);
        assertEquals(40, Settings.jpegQuality);
        assertFalse(Settings.showRecents);
        assertFalse(Settings.kdGalleryType);
        assertEquals(0.75f, Settings.ratioValue, 0f);
        assertEquals(3, Settings.counterRun);

        // A ratio number out of the list keeps 1:1.
        prefs.edit().putString("ratio_collage", "8").commit();
        Settings.load(a);
        assertEquals(1f, Settings.ratioValue, 0f);
    }

    @Test
    public void aboutShowsFreeVersionAndBuyOpensStore() {
        ActivityMain main = startMain().get();
        // Item 0 opens the About dialog.
        main.onOptionsItemSelected(menuOf(main).getItem(0));
        idle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blend Collage", ((TextView) about.findViewById(R.id.textAppName)).getText().toString());
        assertEquals(main.getString(R.string.caption_version) + ": 2.4 (Free)", ((TextView) about.findViewById(R.id.textAppVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.textAppAuthor)).getText().length() > 0);
        // The negative button is the buy option and opens the store page of the pro package.
        click(about, DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=ru.dalvalia.android.blendcollage.pro"));
    }

    @Test
    public void newsFromLocalServerShowsOnBackWithItsImage() throws Exception {
        // The server must be listening before startMain, because the fetch begins while the main
        // screen starts.
        serveNews();
        ActivityMain main = startMain().get();
        waitForFetch();
        // With news waiting, Back shows the news dialog instead of just closing.
        back(main);
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News title", shadowOf(news).getTitle().toString());
        assertEquals("News body", ((TextView) news.findViewById(R.id.textNews)).getText().toString());
        assertNotNull(((ImageView) news.findViewById(R.id.imageNews)).getDrawable());
        // Showing the news stores its id 7, so the same news is not shown again.
        assertEquals(7, prefs.getInt("news_lastid", 0));
        // The positive button opens the first URL from the news text and finishes the main screen.
        click(news, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:8089/ok", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void newsIsShownOncePerIdAndNothingWithoutServer() throws Exception {
        // No server: the fetch fails quietly and Back shows no news.
        ActivityMain main = startMain().get();
        // Nothing listens on the port here, so the connection fails, yet news_lastdate is still
        // written.
        waitForFetch();
        assertFalse(NewsDialog.hasNewNews(app));
        // The latest dialog is compared by identity: if Back had opened a dialog, it would replace
        // this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        back(main);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        serveNews();
        // The stored id equals the served id 7, so a successful fetch still counts as nothing new.
        prefs.edit().putInt("news_lastid", 7).commit();
        fetchAgain();
        assertFalse(NewsDialog.hasNewNews(app));

        // replaceFirst changes only the leading id at index 0, which comes before the 7 inside
        // 127.0.0.1.
        newsText = newsText.replaceFirst("7", "8");
        fetchAgain();
        assertTrue(NewsDialog.hasNewNews(app));
        // Building the dialog uses up the news: it stores id 8, after which hasNewNews is false
        // and a second build returns null.
        assertNotNull(NewsDialog.buildNewsDialog(main));
        assertEquals(8, prefs.getInt("news_lastid", 0));
        assertFalse(NewsDialog.hasNewNews(app));
        assertNull(NewsDialog.buildNewsDialog(main));
    }

    @Test
    public void thanksOnBackOffersShareAndIsRemembered() {
        // With these counters preset, Back on this start shows the share-with-friends message.
        prefs.edit().putInt("thanks_run", 4).putInt("thanks_day", 14).commit();
        ActivityMain main = startMain().get();
        back(main);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_thanks_friends), shadowOf(thanks).getMessage().toString());
        click(thanks, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());

        // The dialog open right after start is kept; if Back opened a thanks dialog, it would
        // become the latest one.
        ActivityMain again = startMain().get();
        AlertDialog signature = ShadowAlertDialog.getLatestAlertDialog();
        back(again);
        assertEquals(signature, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thanksComesFromTheFourthRunAndRateIsRemembered() {
        // Each startMain writes counter_run 5 again, so the fourth run differs from the first
        // three only through state the app writes itself.
        prefs.edit().putInt("thanks_day", 15).commit();
        for (int run = 1; run <= 3; run++) {
            ActivityMain main = startMain().get();
            AlertDialog signature = ShadowAlertDialog.getLatestAlertDialog();
            back(main);
            assertEquals(signature, ShadowAlertDialog.getLatestAlertDialog());
        }
        ActivityMain fourth = startMain().get();
        back(fourth);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fourth.getString(R.string.msg_thanks_rating), shadowOf(thanks).getMessage().toString());
        click(thanks, DialogInterface.BUTTON_POSITIVE);
        // The rating button opens the store page of the free package and stores dont_show_thanks,
        // so the fifth run shows nothing.
        assertEquals("market://details?id=ru.dalvalia.android.blendcollage.free", shadowOf(fourth).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dont_show_thanks", false));

        ActivityMain fifth = startMain().get();
        AlertDialog signature = ShadowAlertDialog.getLatestAlertDialog();
        back(fifth);
        assertEquals(signature, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerShowsInMainFrameAndIsRemovedOnStop() {
        ActivityController<ActivityMain> c = startMain();
        FrameLayout frame = (FrameLayout) c.get().findViewById(R.id.FrameLayoutAds1);
        assertEquals(1, frame.getChildCount());
        View banner = frame.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is a FrameLayout whose first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) ((FrameLayout) banner).getChildAt(0)).getText().toString());
        // Stopping removes the banner from the frame and starting adds it back; frame is the same
        // view object throughout, because the activity is not recreated.
        c.pause().stop();
        assertEquals(0, frame.getChildCount());
        c.start().resume();
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void storagePermissionRequestDeniedToastAndReloadOnGrant() throws Exception {
        // With no rationale to show, the main screen asks for the permission at start with request
        // code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        ActivityMain main = startMain().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial is answered with the rationale text as a toast.
        main.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.msg_permission_write_storage_rationale), ShadowToast.getTextOfLatestToast());

        // The fourth recent-project slot stays hidden while no project can be read.
        View slot = main.findViewById(R.id.frame_last_project4);
        assertEquals(View.INVISIBLE, slot.getVisibility());
        String dir = BlendCollageMaker.storage.getProjectsDir(false);
        // A project file and its preview, both PNG bytes, are written into the projects folder
        // before the grant.
        for (String name : new String[] {"saved.blpr", "saved.blpr.preview"}) {
            OutputStream out = new FileOutputStream(new File(dir, name));
            out.write(png());
            out.close();
        }
        // The grant reloads the recent projects, so the slot becomes visible and shows the preview
        // image.
        main.onRequestPermissionsResult(1, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(((ImageView) main.findViewById(R.id.image_last_project4)).getDrawable() != null);
    }

    @Test
    public void storagePermissionRationaleSnackbarOkRequests() {
        // When a rationale should be shown, nothing is requested at start; a snackbar carries the
        // rationale instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ActivityMain main = startMain().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
        TextView text = (TextView) main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(main.getString(R.string.msg_permission_write_storage_rationale), text.getText().toString());
        // The snackbar action makes the request, with the same code 1 as a direct request.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }
}
