/*
 * Lets the user save, share, set as wallpaper, or add to or remove from favorites the current
 * collage, handing the work to BlendCollageMaker.editorActions. onCreate reattaches a running save
 * task or drops the progress dialog. initViews then wires the buttons and picks three quality
 * levels from the device's memory class. Save and share open a managed list dialog built from
 * SaveOptionsAdapter, and picking a row passes the matching quality level and shareMode to
 * saveImage. Storage permission is requested on each onStart, and an ad banner is shown from
 * onResume until onStop.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import app.collage.assets.StoragePermission;
import app.ads.banner.AdBannerManager;
import ru.dalvalia.android.blendcollage.free.R;

/**
 * Screen for saving, sharing or marking as favorite the collage held in BlendCollageMaker's static
 * fields. It needs BlendCollageMaker.page to be non-null, and onCreate closes the screen when
 * it is not.
 */
public class ActivitySaver extends android.support.v7.app.AppCompatActivity {

    /**
     * Set by the save, share and wallpaper buttons, and read when a quality row is picked and when
     * the save task ends, so it must be assigned before the task starts.
     */
    public boolean shareMode;

    /**
     * Found in initViews and compared by reference in buttonClickListener to choose the action.
     */
    public Button saveButton;
    public Button shareButton;
    public Button wallpaperButton;
    public Button favoriteButton;
    public Button removeAdsButton;

    /**
     * saverLayout anchors the permission snackbar; buttonsLayout is where the remove-ads button
     * may be taken out.
     */
    public LinearLayout saverLayout;
    public LinearLayout buttonsLayout;

    /**
     * Container handed to AdBannerManager in onResume and onStop.
     */
    private FrameLayout adsLayout;
    /**
     * Three levels indexed by the row picked in the save and share dialogs and read by
     * SaveOptionsAdapter. It is null until initViews runs, so those dialogs must not be built
     * before it.
     */
    public byte[] qualityLevels;

    /**
     * Sends the named file through the system share chooser. It returns quietly when the file does
     * not exist, and it logs and swallows any Throwable, so callers get no error back.
     */
    public void shareFile(String dirName, String fileName) {
        try {
            final File file = new File(dirName, fileName);
            if(!file.exists())
                return;

            String path = file.toString();
            if (path != null && path.startsWith("/mnt")) {
                path = path.substring(4);
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type comes from Settings.jpegFormat alone, not from the file's extension,
            // so it matches only when the file was written in the format that flag names.
            shareIntent.setType(ru.dalvalia.android.blendcollage.Settings.jpegFormat ? "image/jpeg" : "image/png");
            // The stream URI is built by the FileUtils in app.io.files, not by the imported
            // app.collage.assets one.
            shareIntent.putExtra(Intent.EXTRA_STREAM, app.io.files.FileUtils.getFileUri(this, file));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.caption_save_share)));
        }
        catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * Rows for the save and share dialogs: one per quality tier, each with a title, hint, icon and
     * the pixel size that tier's level yields. A row's position is the index into qualityLevels
     * that dialogClickListener uses.
     */
    public class SaveOptionsAdapter extends BaseAdapter {

        /**
         * Keeps the row's child views in the row's tag, so a recycled row skips findViewById.
         */
        private class OptionViewHolder {
            TextView titleText;
            TextView subtitleText;
            TextView detailText;
            ImageView iconView;
        }

        private LayoutInflater inflater;
        private int[] titles;
        private int[] hints;
        private int[] icons;
        /**
         * Size strings for each row, computed once in the constructor.
         */
        private String[] sizes;
        private boolean isModernApi;

        public SaveOptionsAdapter() {
            // Evaluated once; true only above API 11, so API 11 itself also gets the light text
            // colors set in getView.
            isModernApi = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
            inflater = getLayoutInflater();
            titles = new int[]{
                    R.string.caption_quality_normal,
                    R.string.caption_quality_high,
                    R.string.caption_quality_max
            };

            hints = new int[]{
                    R.string.caption_quality_normal_hint,
                    R.string.caption_quality_high_hint,
                    R.string.caption_quality_max_hint
            };
            // The high and max rows share the same icon.
            icons = new int[] {
                    R.drawable.ic_save_sd,
                    R.drawable.ic_save_hd,
                    R.drawable.ic_save_hd
            };

            // Fixed at three to match titles, hints, icons and qualityLevels.
            sizes = new String[3];

            for(int i = 0; i < 3; i++) {
                // Needs qualityLevels set and editorActions non-null. If computeSaveSize returned
                // a point of 1600 by 1200, the row would read 1600x1200.
                Point sz = BlendCollageMaker.editorActions.computeSaveSize(qualityLevels[i]);
                sizes[i] = sz.x + "x" + sz.y;
            }
        }

        @Override
        public int getCount() {
            // Three rows, so all four arrays must keep this length or getView indexes past one of
            // them.
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            // There is no backing item object; the dialog listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionViewHolder holder;

            // Inflate and look up children only for a new row; a recycled row brings its holder in
            // its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_save_item, parent, false);
                holder = new OptionViewHolder();
                holder.titleText = (TextView)convertView.findViewById(R.id.saverItemTitle1);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.saverItemTitle2);
                holder.detailText = (TextView) convertView.findViewById(R.id.saverItemTitle3);
                holder.iconView = (ImageView) convertView.findViewById(R.id.saverItemVersion);
                if (!isModernApi) {
                    // Older Android versions: use light theme text colors
                    Resources res = getResources();
                    holder.titleText.setTextColor(res.getColor(android.R.color.primary_text_light));
                    holder.subtitleText.setTextColor(res.getColor(android.R.color.secondary_text_light));
                    holder.detailText.setTextColor(res.getColor(android.R.color.secondary_text_light));
                }
                convertView.setTag(holder);
            }
            else {
                holder = (OptionViewHolder) convertView.getTag();
            }

            holder.titleText.setText(titles[position]);
            holder.subtitleText.setText(hints[position]);
            holder.detailText.setText(sizes[position]);
            holder.iconView.setImageResource(icons[position]);

            return convertView;
        }

    }

    /**
     * Receives the row index picked in dialog 1 or 2. The index selects the quality level, and
     * shareMode, set when the button was pressed, decides between save and share. The third
     * argument is false here and true only in setCollageAsWallpaper.
     */
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            BlendCollageMaker.editorActions.saveImage(ActivitySaver.this, shareMode, false, qualityLevels[item]);
        }
    };

    /**
     * With a favorite present (page.favorite), deletion waits for confirmation in dialog 4, whose
     * handler refreshes the button again. Otherwise the favorite is saved at once.
     */
    public void toggleFavorites() {
        // Reads page.favorite, so the page must be non-null.
        if (BlendCollageMaker.page.favorite) {
            showDialog(4);
        }
        else {
            BlendCollageMaker.editorActions.saveFavorite(this);
        }
        // Runs as soon as showDialog returns, before the user answers. On the delete path the
        // label therefore stays the same until the dialog's positive button refreshes it.
        updateFavoriteButton();
    }

    public void initViews() {
        // Defaults to save until a button sets it.
        shareMode = false;

        saveButton = (Button)findViewById(R.id.saverButtonSave1);
        shareButton = (Button)findViewById(R.id.saverButtonSave2);
        wallpaperButton = (Button)findViewById(R.id.saverButtonSave3);
        favoriteButton = (Button)findViewById(R.id.saverButtonSave4);
        removeAdsButton = (Button)findViewById(R.id.saverButtonRemoveAds);
        saverLayout = (LinearLayout)findViewById(R.id.layoutSaver);
        buttonsLayout = (LinearLayout)findViewById(R.id.SaverLayoutButtons);
        adsLayout = (FrameLayout)findViewById(R.id.FrameLayoutAds2);

        saveButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);
        wallpaperButton.setOnClickListener(buttonClickListener);
        favoriteButton.setOnClickListener(buttonClickListener);
        removeAdsButton.setOnClickListener(buttonClickListener);

        // When the package name's hash equals this constant, the remove-ads button is taken out of
        // the layout. Its listener stays attached, but the button can no longer be clicked.
        if (getPackageName().hashCode() == 910825210) {
            buttonsLayout.removeView(removeAdsButton);
        }

        // Devices with little memory get smaller output sizes
        ActivityManager activityManager = (ActivityManager)ActivitySaver.this.getSystemService(Context.ACTIVITY_SERVICE);
        // Memory class is in megabytes. At 48 with a square page the rows use levels 0, 2 and 4,
        // and at 48 with a non-square page they use 0, 1 and 3. At 64, or when the service is
        // unavailable, they use 2, 4 and 5.
        if ((activityManager != null) && (activityManager.getMemoryClass() <= 48) && (BlendCollageMaker.page != null) && (BlendCollageMaker.page.isSquare())) {
            qualityLevels = new byte[] {0, 2, 4};
        }
        else if ((activityManager != null) && (activityManager.getMemoryClass() <= 48)) {
            qualityLevels = new byte[] {0, 1, 3};
        }
        else {
            qualityLevels = new byte[] {2, 4, 5};
        }
        // Needs favoriteButton found above and a non-null page, which onCreate checks before
        // calling initViews.
        updateFavoriteButton();
    }

    /**
     * Picks a fixed level from the larger display side instead of offering a choice. A 480 by 800
     * display gives 800, which is above 640, so level 3; a 320 by 480 display gives 480, so level
     * 0. It reads FileUtils' display size fields as they stand at call time.
     */
    public void setCollageAsWallpaper() {
        int maxDim = Math.max(FileUtils.displayWidth, FileUtils.displayHeight);
        if (maxDim <= 640) {
            // shareMode false together with the third argument true marks the wallpaper path.
            BlendCollageMaker.editorActions.saveImage(ActivitySaver.this, false, true, (byte) 0);
        }
        else {
            BlendCollageMaker.editorActions.saveImage(ActivitySaver.this, false, true, (byte) 3);
        }
    }

    /**
     * Shows the add label and icon when the page is not a favorite, and the remove label and icon
     * when it is.
     */
    public void updateFavoriteButton() {
        // Guards calls made before initViews has found the button.
        if (favoriteButton == null) {
            return;
        }

        if (!BlendCollageMaker.page.favorite) {
            favoriteButton.setText(R.string.caption_save_mode_4);
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_collages, 0, 0, 0);
        }
        else {
            favoriteButton.setText(R.string.caption_save_mode_5);
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favdel, 0, 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saver);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A save task still running is given this instance as its activity. With no task, the
        // non-cancelable progress dialog 3 is removed.
        if(BlendCollageMaker.editorActions != null) {
            if (BlendCollageMaker.editorActions.saveTask != null)
                BlendCollageMaker.editorActions.saveTask.activity = this;
            else
                removeDialog(3);
        }

        // initViews reads the page, so without it the screen closes instead.
        if (BlendCollageMaker.page == null) {
            finish();
        }
        else {
            initViews();
        }
    }

    /**
     * Builds each managed dialog the first time its id is shown; the Activity keeps and reuses it
     * afterwards. As a result, the sizes in SaveOptionsAdapter are computed once per activity
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        Resources res;

        switch (id) {
            case 1:
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Ids 1 and 2 differ only in title; whether the pick saves or shares comes from
                // shareMode.
                builder.setTitle(id == 1 ? R.string.caption_save_save : R.string.caption_save_share);
                builder.setAdapter(new SaveOptionsAdapter(), dialogClickListener);
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                res = getResources();
                progress.setMessage(res.getString(R.string.msg_inf_saving));
                progress.setIndeterminate(true);
                // Not cancelable, so only code that dismisses or removes id 3 can close it.
                progress.setCancelable(false);
                dialog = progress;
                break;
            case 4:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.caption_collage);
                builder1.setMessage(R.string.msg_que_del_favorites);
                builder1.setPositiveButton(R.string.caption_del, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Refreshes the button after the deletion, since toggleFavorites updated
                        // it before the user answered.
                        BlendCollageMaker.editorActions.deleteFavorite(ActivitySaver.this);
                        updateFavoriteButton();
                    }
                });
                // Cancel only closes the dialog, leaving the favorite and the button as they were.
                builder1.setNegativeButton(R.string.caption_cancel, null);
                dialog = builder1.create();
                break;
            default:
                // Unknown ids fall through to the platform default.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * One listener serves all five buttons, matched by reference. shareMode is set before the save
     * or share dialog opens because dialogClickListener reads it when a row is picked.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == saveButton) {
                shareMode = false;
                showDialog(1);
            }
            else if (view == shareButton) {
                shareMode = true;
                showDialog(2);
            }
            else if (view == wallpaperButton) {
                shareMode = false;
                setCollageAsWallpaper();
            }
            else if (view == favoriteButton) {
                toggleFavorites();
            }
            else if (view == removeAdsButton) {
                // Opens a fixed store page through FileUtils.openUrl.
                FileUtils.openUrl(ActivitySaver.this, "https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.pro");
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the home item finishes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Hooks for StoragePermission. onPrepare and onResult do nothing, so a granted request needs
     * no further step here.
     */
    public StoragePermission.PermissionCallback permissionCallback = new StoragePermission.PermissionCallback() {
        @Override
        public void onPrepare() {
        }

        @Override
        public void onRationale() {
            // The indefinite snackbar stays until the user taps OK. That tap issues the request
            // with code 1, which onRequestPermissionsResult matches.
            Snackbar s = Snackbar.make(saverLayout, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE);
            s.setAction(R.string.caption_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.ActivityCompat.requestPermissions(ActivitySaver.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            s.show();
        }

        @Override
        public void onResult(boolean denied) {
        }

        @Override
        public void onComplete() {
            // Reached on denial; it shows the rationale text again as a long toast.
            FileUtils.showToast(ActivitySaver.this, getResources().getString(R.string.msg_permission_write_storage_rationale), Toast.LENGTH_LONG);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                permissionCallback.onResult(false);
            }
            else {
                permissionCallback.onComplete();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown here and hidden in onStop, so the banner is present only while the screen is
        // started.
        AdBannerManager.show(this, adsLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calls StoragePermission on every start, and the outcome comes back through
        // permissionCallback.
        StoragePermission.requestStoragePermission(this, permissionCallback);
    }

    @Override
    protected void onStop() {
        // Hidden before super.onStop, mirroring onResume.
        AdBannerManager.hide(this, adsLayout);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
