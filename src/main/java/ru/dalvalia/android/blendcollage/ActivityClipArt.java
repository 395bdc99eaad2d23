/*
 * Lets the user pick a clip-art picture or a stamp character from four tabbed grids, and hands the
 * pick back to the calling activity as result extras. ClipArtPagerAdapter builds one tab per title
 * and keeps the tabs and the ViewPager pages in step. Pages 0 to 2 are ClipArtFragment grids over
 * categories 1 to 3, and page 3 is a StampFragment grid. A tap puts resource ids, or one
 * character, into an Intent, stores the tab index in BlendCollageMaker.page.document.selectedPage
 * so the next opening starts on that tab, and finishes. The static applyClipArtResult and
 * applyTextResult read those extras back and add a layer to the shared BlendCollageMaker.page
 * document.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.collage.assets.ClipartResources;
import app.collage.assets.FontLoader;
import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;
import app.ads.banner.AdBannerManager;
import libs.picture.core.SvgParser;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.PathShape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.SvgShape;

public class ActivityClipArt extends AppCompatActivity {
    /**
     * Grid of stamp characters for the last tab. Its position is the tab index plus one, and it is
     * also kept in the arguments so that a recreated fragment can rebuild its adapter.
     */
    public static class StampFragment extends Fragment {
        private Activity activity;
        private StampAdapter adapter;
        private int position;

        public StampFragment() {
        }

        /**
         * Called by ClipArtPagerAdapter.getItem right after construction, before the fragment is
         * added. It replaces any earlier arguments with a new bundle that holds only "Position".
         */
        public void initialize(Activity activity, int position) {
            this.position = position;
            this.activity = activity;
            adapter = new StampAdapter(this.activity);
            setArguments(new Bundle());
            getArguments().putInt("Position", position);
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A fragment rebuilt after recreation has only its arguments.
            if (adapter == null)
                initialize(getActivity(), getArguments().getInt("Position"));
            GridView grid = new GridView(getActivity(), null, android.R.attr.gridViewStyle);
            grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The same column-count resource is used by the clip-art grids, so all four tabs share
            // one layout.
            grid.setNumColumns(getResources().getInteger(R.integer.stamps_collums_count));
            grid.setSelector(R.drawable.selectable_background_main);
            grid.setGravity(Gravity.CENTER);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(itemClickListener);
            return grid;
        }

        public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            private boolean clicked = false;

            @SuppressWarnings("unused")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clicked ignores further taps while one is handled. The finally block clears it
                // and finishes the activity even if building the result throws, so a failed pick
                // closes the screen without setting a result.
                if (!clicked) {
                    clicked = true;

                    try {
                        Intent intent = new Intent();
                        // The character code is position plus 33, which matches what StampAdapter
                        // draws in that cell: position 0 gives '!' (33) and position 32 gives 'A'
                        // (65).
                        intent.putExtra("Text", Character.toString((char) (33 + position)));
                        activity.setResult(Activity.RESULT_OK, intent);

                        // Stored as a tab index so that ClipArtPagerAdapter reopens this tab next
                        // time. The stamp fragment has position 4, so selectedPage becomes 3.
                        BlendCollageMaker.page.document.selectedPage = StampFragment.this.position - 1;
                    } finally {
                        clicked = false;
                        activity.finish();
                    }
                }
            }
        };
    }

    /**
     * Grid for one clip-art category. Position 1, 2 or 3 picks the category in ClipArtAdapter and
     * is also the tab index plus one.
     */
    public static class ClipArtFragment extends Fragment {
        private Activity activity;
        private ClipArtAdapter adapter;
        private int position;

        public ClipArtFragment() {
        }

        public void initialize(Activity activity, int position) {
            this.position = position;
            this.activity = activity;
            adapter = new ClipArtAdapter(this.activity, this.position);
            setArguments(new Bundle());
            getArguments().putInt("Position", position);
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This is the same rebuild from arguments as in StampFragment, for a fragment restored
            // without initialize.
            if (adapter == null)
                initialize(getActivity(), getArguments().getInt("Position"));
            GridView grid = new GridView(getActivity(), null, android.R.attr.gridViewStyle);
            grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            grid.setNumColumns(getResources().getInteger(R.integer.stamps_collums_count));
            grid.setSelector(R.drawable.selectable_background_main);
            grid.setGravity(Gravity.CENTER);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(itemClickListener);
            return grid;
        }

        public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            private boolean clicked = false;

            @SuppressWarnings("unused")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!clicked) {
                    clicked = true;

                    try {
                        Intent intent = new Intent();
                        // The three arrays are indexed by the grid position, so bgIds, and
                        // bgOffsets when present, must be at least as long as primaryIds, which
                        // sets the cell count. The bitmap flag tells applyClipArtResult which kind
                        // of layer to build.
                        intent.putExtra("ClipArtId", adapter.primaryIds[position]);
                        intent.putExtra("ClipArtBgId", adapter.bgIds[position]);
                        intent.putExtra("ClipArtIsBitmap", adapter.bitmapMode);
                        // Only category 1 has offsets. Without this extra, applyClipArtResult
                        // falls back to zero offsets.
                        if (adapter.bgOffsets != null)
                            intent.putExtra("ClipArtBgDxDy", adapter.bgOffsets[position]);
                        activity.setResult(Activity.RESULT_OK, intent);

                        BlendCollageMaker.page.document.selectedPage = ClipArtFragment.this.position - 1;
                    } finally {
                        clicked = false;
                        activity.finish();
                    }
                }
            }
        };
    }

    /**
     * Supplies one TextView per stamp cell, drawing the character with code position plus 33 in
     * the "stamps" typeface.
     */
    private static class StampAdapter extends BaseAdapter {
        private Activity activity;
        private final Typeface typeface;
        private final int textSizePx;
        private final int textColor;
        private final int padding;

        private StampAdapter(Activity activity) {
            this.activity = activity;
            this.textSizePx = this.activity.getResources().getDimensionPixelSize(R.dimen.stamps_font_size);
            this.textColor = this.activity.getResources().getColor(R.color.stamps_color);
            this.padding = this.activity.getResources().getDimensionPixelSize(R.dimen.template_preview_border);
            // This may be null. Cells are then created with padding and gravity but without text,
            // size or colour.
            this.typeface = FontLoader.findTypeface("stamps");
        }

        public int getCount() {
            // The parts sum to 74 cells, so the character codes run from 33 to 106.
            return 0 + 10 + 26 + 9 + 15 + 14;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                TextView textView = new TextView(this.activity);
                view = textView;
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                view.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER);

                if (this.typeface != null) {
                    // The unit is pixels because getDimensionPixelSize has already converted the
                    // dimension.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx);
                    textView.setTextColor(this.textColor);
                    textView.setTypeface(this.typeface);
                    textView.setText(Character.toString((char) (position + 33)));
                }
            } else {
                // A recycled cell keeps its old character, and it is replaced only when it differs
                // from this position's one. A blank cell stays blank.
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    char ch = text.charAt(0);
                    if (ch != (char) (position + 33))
                        ((TextView) view).setText(Character.toString((char) (position + 33)));
                }
            }
            return view;
        }
    }

    /**
     * Drives the four tabs. It acts as the pager's adapter, as its page listener and as the
     * listener of every tab, so creating it is enough to set up the screen.
     */
    private class ClipArtPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private final ActionBar actionBar;
        private final Activity activity;
        private final ViewPager pager;
        private final String[] titles;

        public ClipArtPagerAdapter(AppCompatActivity hostActivity, ViewPager pager, String[] titles) {
            super(hostActivity.getSupportFragmentManager());
            this.activity = hostActivity;
            this.titles = titles;
            this.actionBar = hostActivity.getSupportActionBar();
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            this.pager = pager;
            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);
            // Tabs are added before moving to the saved page, so the onPageSelected call from
            // setCurrentItem finds a navigation item to select.
            addTabs();
            if (BlendCollageMaker.page != null) {
                int page = BlendCollageMaker.page.document.selectedPage;
                // Page 0 is already shown after setAdapter, so only later pages need moving to.
                // page may be null here; onCreate checks it only afterwards.
                if (page > 0)
                    this.pager.setCurrentItem(page);
            }
        }

        public int getCount() {
            return this.titles.length;
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Swiping selects the matching tab, and onTabSelected moves the pager when a tab is
         * chosen, so the two stay in step.
         */
        public void onPageSelected(int position) {
            this.actionBar.setSelectedNavigationItem(position);
        }

        /**
         * Tab indexes 0 to 2 map to clip-art categories 1 to 3, and index 3 maps to the stamps.
         * Any other index returns null, so titles must hold at most four entries.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ClipArtFragment();
                    ((ClipArtFragment) fragment).initialize(this.activity, position + 1);
                    return fragment;
                case 1:
                    fragment = new ClipArtFragment();
                    ((ClipArtFragment) fragment).initialize(this.activity, position + 1);
                    return fragment;
                case 2:
                    fragment = new ClipArtFragment();
                    ((ClipArtFragment) fragment).initialize(this.activity, position + 1);
                    return fragment;
                case 3:
                    fragment = new StampFragment();
                    ((StampFragment) fragment).initialize(this.activity, position + 1);
                    return fragment;
                default:
                    return fragment;
            }
        }

        public void addTabs() {
            for (int i = 0; i < this.titles.length; i++) {
                ActionBar.Tab tab = this.actionBar.newTab();
                tab.setText(this.titles[i]);
                tab.setTabListener(this);
                this.actionBar.addTab(tab);
            }
            // Makes the pager read getCount again now that the tabs exist.
            notifyDataSetChanged();
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            this.pager.setCurrentItem(tab.getPosition());
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Set in onCreate and passed to AdBannerManager on every resume and stop.
     */
    private FrameLayout adContainer;

    /**
     * Applies a clip-art pick. The bitmap flag selects the path layer; otherwise the SVG layer
     * gets both resource ids. Missing extras default to 0, false and zero offsets. Returns
     * silently when there is no data or no matching layer, and errors inside are logged, not
     * thrown. Requires BlendCollageMaker.page to be set.
     */
    public static void applyClipArtResult(Intent data) {
        boolean isBitmap = false;

        if (data != null) {
            int resId = data.getIntExtra("ClipArtId", 0);
            int resBgId = data.getIntExtra("ClipArtBgId", 0);
            isBitmap = data.getBooleanExtra("ClipArtIsBitmap", false);
            // Zero offsets are used when the pick carries none, as with categories 2 and 3.
            float[] dxdy = {0.0f, 0.0f};
            if (data.hasExtra("ClipArtBgDxDy"))
                dxdy = data.getFloatArrayExtra("ClipArtBgDxDy");

            if (!isBitmap) {
                SvgShape svgLayer = BlendCollageMaker.page.document.createSvg();
                if (svgLayer == null)
                    return;

                try {
                    // resId is the picture and resBgId its background. The layer is then centred
                    // on the surface and its bounds are recomputed from the new content.
                    svgLayer.setResource(resId, resBgId);
                    svgLayer.centerInSurface();
                    svgLayer.updateBounds();
                    BlendCollageMaker.page.modified = true;
                    // Clearing the selector leaves no layer selected when the page redraws.
                    BlendCollageMaker.page.document.selector.setLayer(null);
                    BlendCollageMaker.page.refresh();
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            } else {
                PathShape pathLayer = BlendCollageMaker.page.document.createImage();
                if (pathLayer == null)
                    return;

                try {
                    pathLayer.bitmap.loadResource(resId);
                    // The outline comes from the background resource, shifted by the category
                    // offset. It is then fitted to the loaded image, and the bitmap is scaled to
                    // 0.72 of its size.
                    pathLayer.setPath(resBgId, dxdy[0], dxdy[1]);
                    pathLayer.fitPathToImage();
                    pathLayer.scaleBitmap(0.72f);
                    BlendCollageMaker.page.modified = true;
                    BlendCollageMaker.page.document.selector.setLayer(null);
                    BlendCollageMaker.page.refresh();
                    BlendCollageMaker.page.modified = true;
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Adds a stamp layer built from the "Text" extra, which is a single character when it comes
     * from StampFragment. It does nothing for null data or when no layer is created, and it logs
     * errors thrown during layout. BlendCollageMaker.page must be set.
     */
    public static void applyTextResult(Intent data) {
        if (data != null) {
            String text = data.getStringExtra("Text");

            StampLayer stampLayer = BlendCollageMaker.page.document.createTextFromString(text);

            if (stampLayer != null) {
                try {
                    // The layout is computed before the page is marked modified and redrawn.
                    stampLayer.updateLayout();
                    BlendCollageMaker.page.modified = true;
                    BlendCollageMaker.page.document.selector.setLayer(null);
                    BlendCollageMaker.page.refresh();
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Builds the tab titles, creates the pager, then closes the screen if the editor state is
     * missing. Any throwable is logged and also closes the screen.
     */
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_clipart);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The title order must match ClipArtPagerAdapter.getItem: three clip-art categories,
            // then the stamps.
            String[] titles = new String[4];
            titles[0] = getResources().getString(R.string.caption_clipart_category_christmas);
            titles[1] = getResources().getString(R.string.caption_clipart_category_1);
            titles[2] = getResources().getString(R.string.caption_clipart_category_2);
            titles[3] = getResources().getString(R.string.caption_clipart_category_stamps);

            final LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutClipArt);
            adContainer = (FrameLayout) findViewById(R.id.FrameLayoutAds4);
            // The adapter is not stored, because the pager and the tabs keep references to it as
            // adapter and listener.
            new ClipArtPagerAdapter(this, (ViewPager) findViewById(R.id.PagerClipArt), titles);

            // This check runs after the pager is built, and finish does not stop the rest of
            // onCreate from running.
            if ((BlendCollageMaker.editorActions == null) || (BlendCollageMaker.page == null))
                finish();

            System.gc();

        } catch (Throwable e) {
            Logger.logException(e);
            finish();
        }
    }

    /**
     * Up navigation closes the picker without a result. Every item, including unknown ones, is
     * reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is shown on every resume and hidden in onStop, so it returns when the screen
        // comes back from the background.
        AdBannerManager.show(this, adContainer);
    }

    @Override
    protected void onStop() {
        AdBannerManager.hide(this, adContainer);
        super.onStop();
    }

    /**
     * Maps a category number to parallel arrays of preview resource ids, background ids and
     * optional offsets, and draws each preview in an ImageView.
     */
    private static class ClipArtAdapter extends BaseAdapter {
        private Activity activity;
        /**
         * True only for category 1. It switches previews to plain image resources and is sent back
         * as ClipArtIsBitmap.
         */
        private boolean bitmapMode;
        private int[] bgIds;
        private float[][] bgOffsets;
        private LayoutInflater inflater;
        private int[] primaryIds;

        class ViewHolder {
            ImageView preview;

            ViewHolder() {
            }
        }

        private ClipArtAdapter(Activity activity, int cathegoryPosition) {
            this.activity = activity;

            this.bitmapMode = false;
            // Category 1 uses the clipart3 arrays with offsets, 2 uses clipart1 and 3 uses
            // clipart2. Any other value gives an empty grid.
            switch (cathegoryPosition) {
                case 1:
                    this.bitmapMode = true;
                    this.primaryIds = ClipartResources.clipart3Ids;
                    this.bgIds = ClipartResources.clipart3BgIds;
                    this.bgOffsets = ClipartResources.offsets;
                    break;
                case 2:
                    this.primaryIds = ClipartResources.clipart1Ids;
                    this.bgIds = ClipartResources.clipart1BgIds;
                    this.bgOffsets = null;
                    break;
                case 3:
                    this.primaryIds = ClipartResources.clipart2Ids;
                    this.bgIds = ClipartResources.clipart2BgIds;
                    this.bgOffsets = null;
                    break;
                default:
                    this.primaryIds = new int[0];
                    this.bgIds = new int[0];
                    this.bgOffsets = null;
                    break;
            }
            this.inflater = this.activity.getLayoutInflater();
        }

        public int getCount() {
            return this.primaryIds.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup container) {
            // Only new cells are inflated and get a ViewHolder tag. Recycled cells reuse the
            // cached ImageView.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_clipart, container, false);
                ViewHolder holder = new ViewHolder();
                holder.preview = (ImageView) view.findViewById(R.id.ClipArtPreview);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (!this.bitmapMode) {
                // Each bind calls SvgParser.fromResource again and sets a new PictureDrawable,
                // even on a recycled cell.
                PictureDrawable pictureDrawable = SvgParser.fromResource(this.activity.getResources(), this.primaryIds[position]).toDrawable();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    MediaQueries.enableSoftwareLayer(holder.preview);
                holder.preview.setImageDrawable(pictureDrawable);
            } else {
                // In bitmap mode, the id is set directly as an image resource, with no SVG step.
                holder.preview.setImageResource(this.primaryIds[position]);
            }

            return view;
        }
    }
}
