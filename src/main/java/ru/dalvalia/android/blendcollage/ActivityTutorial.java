/*
 * Shows a five-page illustrated tutorial in a ViewPager, with an action bar item that steps
 * forward and finishes on the last page. Each page is a TutorialPageFragment that inflates one of
 * five layouts and fills its image with a drawable chosen by display width. TutorialPagerAdapter
 * creates those fragments, registers itself on the pager in its constructor, and keeps the action
 * item's caption in step with the current page. pager must be found before the adapter is built,
 * and nextMenuItem exists only once the options menu is created.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;

public class ActivityTutorial extends AppCompatActivity {

    /**
     * One tutorial page, numbered 1 to 5. setPage must run before the fragment is shown, because
     * onCreateView and applyTutorialImage read the page number and host activity.
     */
    public static class TutorialPageFragment extends android.support.v4.app.Fragment  {
        private int pageIndex;
        private Activity hostActivity;

        // Creates the page view
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;

            // A fragment rebuilt after recreation has only its arguments.
            if (hostActivity == null)
                setPage(getArguments().getInt("Page"), getActivity());
            // A page outside 1 to 5 leaves view null, and the fragment then returns no view.
            switch (pageIndex) {
                case 1: view = inflater.inflate(R.layout.layout_tutorial_1, null); break;
                case 2: view = inflater.inflate(R.layout.layout_tutorial_2, null); break;
                case 3: view = inflater.inflate(R.layout.layout_tutorial_3, null); break;
                case 4: view = inflater.inflate(R.layout.layout_tutorial_4, null); break;
                case 5: view = inflater.inflate(R.layout.layout_tutorial_5, null); break;
            }
            applyTutorialImage(view);
            return view;
        }

        /**
         * Stores the page in fields and in the arguments bundle; only the bundle survives when the
         * system recreates the fragment. The activity is kept for display size and resources.
         */
        public void setPage(int page, Activity activity) {
            pageIndex = page;
            hostActivity = activity;
            setArguments(new Bundle());
            getArguments().putInt("Page", page);
        }

        /**
         * Finds the page's image view by its own id, then sorts the display width into four sizes
         * that index the arrays below.
         */
        public void applyTutorialImage(View view) {
            if (view == null)
                return;

            ImageView imageView = null;
            switch (pageIndex) {
                case 1: imageView = (ImageView) view.findViewById(R.id.ImageViewTutorial1); break;
                case 2: imageView = (ImageView) view.findViewById(R.id.ImageViewTutorial2); break;
                case 3: imageView = (ImageView) view.findViewById(R.id.ImageViewTutorial3); break;
                case 4: imageView = (ImageView) view.findViewById(R.id.ImageViewTutorial4); break;
                case 5: imageView = (ImageView) view.findViewById(R.id.ImageViewTutorial5); break;
            }

            if (imageView == null)
                return;

            // Each array lists the same image at four sizes, in the order of the type index below,
            // 0 to 3.
            int[] tutorial1Images = {
                    R.drawable.tutorial1_240,
                    R.drawable.tutorial1_320,
                    R.drawable.tutorial1_480,
                    R.drawable.tutorial1_720
            };

            int[] tutorial2Images = {
                    R.drawable.tutorial2_240,
                    R.drawable.tutorial2_320,
                    R.drawable.tutorial2_480,
                    R.drawable.tutorial2_720
            };

            int[] tutorial3Images = {
                    R.drawable.tutorial3_240,
                    R.drawable.tutorial3_320,
                    R.drawable.tutorial3_480,
                    R.drawable.tutorial3_720
            };

            int[] tutorial4Images = {
                    R.drawable.tutorial4_240,
                    R.drawable.tutorial4_320,
                    R.drawable.tutorial4_480,
                    R.drawable.tutorial4_720
            };

            int[] tutorial5Images = {
                    R.drawable.tutorial5_240,
                    R.drawable.tutorial5_320,
                    R.drawable.tutorial5_480,
                    R.drawable.tutorial5_720
            };

            // Background images at the same four sizes, used for pages 2 to 5; page 1 gets only
            // its foreground image.
            int[] nexus4Images = {
                    R.drawable.nexus4_240,
                    R.drawable.nexus4_320,
                    R.drawable.nexus4_480,
                    R.drawable.nexus4_720
            };

            // Refreshes FileUtils.displayWidth from the host before it is read, so the host must
            // be non-null.
            FileUtils.readDisplaySize(hostActivity);

            // Up to 300 gives 0, 301 to 450 gives 1, 451 to 700 gives 2, and above 700 gives 3. A
            // width of 480 selects index 2, the _480 images, and 720 selects index 3.
            int type = 0;
            int width = FileUtils.displayWidth;
            if ((width > 300) && (width <= 450)) {
                type = 1;
            }
            else if ((width > 450) && (width <= 700)) {
                type = 2;
            }
            else if (width > 700) {
                type = 3;
            }

            switch (pageIndex) {
                case 1:
                    imageView.setImageResource(tutorial1Images[type]);
                    break;
                case 2:
                    imageView.setImageResource(tutorial2Images[type]);
                    // The shared background goes behind the page image.
                    imageView.setBackgroundDrawable(hostActivity.getResources().getDrawable(nexus4Images[type]));
                    break;
                case 3:
                    imageView.setImageResource(tutorial3Images[type]);
                    imageView.setBackgroundDrawable(hostActivity.getResources().getDrawable(nexus4Images[type]));
                    break;
                case 4:
                    imageView.setImageResource(tutorial4Images[type]);
                    imageView.setBackgroundDrawable(hostActivity.getResources().getDrawable(nexus4Images[type]));
                    break;
                case 5:
                    imageView.setImageResource(tutorial5Images[type]);
                    imageView.setBackgroundDrawable(hostActivity.getResources().getDrawable(nexus4Images[type]));
                    break;
            }
        }
    }

    /**
     * Supplies the page fragments and, as the pager's page-change listener, updates the action
     * item's caption. The tab callbacks are empty.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private Activity activity;

        /**
         * Registers itself on pager as adapter and listener, so the outer pager field must already
         * be set. The caller need not keep the new object.
         */
        public TutorialPagerAdapter(Activity activity) {
            super(ActivityTutorial.this.getSupportFragmentManager());
            this.activity = activity;
            pager.setAdapter(this);
            pager.setOnPageChangeListener(this);
        }

        // Number of tutorial pages
        @Override
        public int getCount() {
            // Must stay at 5, because onPageSelected and onOptionsItemSelected treat position 4 as
            // the last page.
            return 5;
        }

        // Fragment for the page at the given position
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // position 0 becomes page 1.
            TutorialPageFragment fr = new TutorialPageFragment();
            fr.setPage(position + 1, activity);
            return fr;
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        // Page selected: the last page shows the finish caption
        @Override
        public void onPageSelected(int position) {
            // Position 4 is the last of the five pages. nextMenuItem must already exist, as it
            // comes from onCreateOptionsMenu.
            if (position == 4) {
                nextMenuItem.setTitle(R.string.caption_tutorial_finish);
            }
            else {
                nextMenuItem.setTitle(R.string.caption_tutorial_next);
            }
        }
    }

    /**
     * Set in onCreate and onCreateOptionsMenu, and read by the adapter and the menu handler.
     */
    private ViewPager pager;
    private ActionBar actionBar;
    private MenuItem nextMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged and the screen closes.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tutorial);

            // Display size is read here, and each page reads it again before choosing its images.
            FileUtils.readDisplaySize(this);

            pager = (ViewPager) findViewById(R.id.PagerTutorial);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The adapter is kept reachable only through the pager it registers with.
            new TutorialPagerAdapter(this);

            // The tutorial title is set only when Settings.counterRun is not 1; otherwise the
            // default title stays.
            if (ru.dalvalia.android.blendcollage.Settings.counterRun != 1) {
                actionBar.setTitle(R.string.caption_tutorial_title);
            }
        } catch (Throwable e) {
            Logger.logException(e);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Steps one page forward until the last page: from position 2 it moves to 3. On position
        // 4, or for any other item such as home, the screen finishes.
        if ((item == nextMenuItem) && (pager.getCurrentItem() != 4)) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        else {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Starts with the next caption; onPageSelected swaps it for the finish caption on the last
        // page.
        nextMenuItem = menu.add(R.string.caption_tutorial_next);
        MenuItemCompat.setShowAsAction(nextMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Any Throwable from the superclass teardown is swallowed.
        try {
            super.onDestroy();
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
