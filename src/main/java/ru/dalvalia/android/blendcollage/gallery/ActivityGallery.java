/*
 * Runs an image picker whose selection lives in the other-apps fragment. Both fragments get a
 * reference back to this activity. The selection is saved with the instance state, grows from the
 * results of bucket screens and other picker apps, and leaves through completeSelection. Each
 * resume starts a new thumbnail loader and asks both fragments to refresh their thumbnails; each
 * pause cancels that loader. Tests pass MaxCount -1 when adding photos and 1 when picking a
 * background.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ru.dalvalia.android.blendcollage.free.R;

/**
 * Image folders above, other picker apps and the strip of selected images below. Done returns the
 * selected images as file paths in "ImagesList". "MaxCount" 1 picks a background and completes on
 * the first pick.
 */
public class ActivityGallery extends AppCompatActivity {

	/**
	 * Read from the "MaxCount" extra; when the caller sets none, it is -1, which is not 1, so
	 * background mode stays off.
	 */
	public int maxCount;
	public boolean selectBgMode;
	public long lastBucketId;
	/**
	 * Set in onResume and cleared in onPause, so it is null whenever the activity is not resumed.
	 */
	public ThumbnailLoadTask thumbnailLoader;
	public OtherAppsFragment otherApps;
	private BucketListFragment buckets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		maxCount = getIntent().getIntExtra("MaxCount", -1);
		selectBgMode = maxCount == 1;
		FragmentManager fm = getSupportFragmentManager();
		buckets = (BucketListFragment)fm.findFragmentById(R.id.GalleryBuckets);
		otherApps = (OtherAppsFragment)fm.findFragmentById(R.id.GalleryOthers);
		// After a recreation the fragment manager has restored both fragments already. If either
		// is missing, both are replaced in one transaction so the pair never mixes old and new
		// instances.
		if (buckets == null || otherApps == null) {
			buckets = new BucketListFragment();
			otherApps = new OtherAppsFragment();
			fm.beginTransaction().replace(R.id.GalleryBuckets, buckets).replace(R.id.GalleryOthers, otherApps).commit();
		}
		// Both fragments read this activity when their views are built, which comes later.
		otherApps.setActivity(this);
		buckets.setGallery(this);
		// This pairs with onSaveInstanceState, which stores the selection under the same key.
		if (savedInstanceState != null)
			otherApps.restoreSelection(savedInstanceState.getStringArray("SelectedList"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("SelectedList", otherApps.getSelectedEncoded());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loader loops until cancelled, so it gets a pool thread rather than the serial queue.
		thumbnailLoader = new ThumbnailLoadTask(this);
		thumbnailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		buckets.loadVisibleThumbnails();
		otherApps.refreshPlaceholders();
	}

	@Override
	protected void onPause() {
		// cancel(true) may interrupt the loader's pool thread, and the next onResume builds a
		// fresh task because an AsyncTask runs only once.
		thumbnailLoader.cancel(true);
		thumbnailLoader = null;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		// 1 is a bucket (ActivityBucketImages), 2 another picker app
		if (requestCode == 1)
			otherApps.restoreFromIntent(data);
		else if (requestCode == 2)
			otherApps.addFromIntent(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.caption_done);
		item.setIcon(R.drawable.ic_action_done);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done is the only item onCreateOptionsMenu adds, so any item selected here completes the
		// pick.
		completeSelection();
		return true;
	}

	public void completeSelection() {
		Intent intent = new Intent();
		// The caller gets file paths as a string array under "ImagesList", and finish() follows
		// setResult at once.
		intent.putExtra("ImagesList", otherApps.getSelectedPaths());
		setResult(RESULT_OK, intent);
		finish();
	}
}
