/*
 * Shows one media-store bucket as a grid of thumbnails and toggles images in a selection list of
 * encoded GalleryImage strings. onCreate reads the limit, the mode and the incoming list, then
 * queries the bucket's images, newest first. It starts a ThumbnailLoadTask on the thread pool, and
 * getView hands every bound cell to that task. Taps add or remove encodings up to MaxCount.
 * returnSelection sends the whole list back with RESULT_OK and finishes.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;
import ru.dalvalia.android.blendcollage.free.R;

import java.util.Arrays;
import java.util.Vector;

/**
 * The images of one bucket. A tap picks or drops an image; "SelectedList" (encoded GalleryImages,
 * other buckets' picks included) comes in and goes back on Done or Back.
 */
public class ActivityBucketImages extends AppCompatActivity {

	/**
	 * -1, the default when the extra is missing, means no limit.
	 */
	private int maxCount;
	private boolean selectBgMode;
	private int cellSize;
	private Vector<String> selected = new Vector<String>();
	private Vector<GalleryImage> images = new Vector<GalleryImage>();
	private ThumbnailLoadTask thumbnailLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra("MaxCount", -1);
		selectBgMode = intent.getBooleanExtra("SelectBgMode", false);
		// After recreation the saved list wins over the intent's, so picks made on this screen
		// survive rotation.
		String[] list = savedInstanceState != null ? savedInstanceState.getStringArray("SelectedList") : intent.getStringArrayExtra("SelectedList");
		if (list != null)
			selected.addAll(Arrays.asList(list));
		loadImages(intent.getLongExtra("BucketID", 0));
		cellSize = getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size);
		// thumbnailLoader must be set before setContentView shows the grid, since getView enqueues
		// into it.
		thumbnailLoader = new ThumbnailLoadTask(this);
		thumbnailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		GridView grid = new GridView(this);
		grid.setColumnWidth(cellSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(itemClickListener);
		setContentView(grid);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the worker, so thumbnail work is asked to stop along with the
		// activity.
		thumbnailLoader.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("SelectedList", selected.toArray(new String[selected.size()]));
	}

	private void loadImages(long bucketId) {
		try {
			String[] projection = { MediaStore.Images.Media._ID,
									MediaStore.Images.Media.DATA,
									MediaStore.Images.Media.ORIENTATION };
			Cursor cursor = MediaQueries.queryMedia(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { Long.toString(bucketId) },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			// A null cursor leaves the grid empty; an exception is logged, and images read before
			// it are kept.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					GalleryImage image = new GalleryImage();
					image.id = cursor.getLong(0);
					// the form GalleryImage.fromMediaId gives, which the thumbnail loader can decode
					image.path = "file://" + cursor.getString(1);
					image.orientation = cursor.getInt(2);
					images.add(image);
				}
				cursor.close();
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}

	/**
	 * Picks are matched by media id, since the other apps' picks encode the same image with another
	 * path.
	 */
	private int indexOf(GalleryImage image) {
		// One scratch GalleryImage is reused for every parse, so a lookup allocates once however
		// long the list is.
		GalleryImage item = new GalleryImage();
		for (int i = 0; i < selected.size(); i++) {
			GalleryImage.parse(item, selected.get(i));
			// The first match wins, so duplicate encodings of one id are removed one tap at a
			// time.
			if (item.id == image.id)
				return i;
		}
		return -1;
	}

	private int getMarkColor(GalleryImage image) {
		return indexOf(image) >= 0 ? getResources().getColor(R.color.selected_background) : Color.TRANSPARENT;
	}

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView)convertView;
			if (view == null) {
				view = new ImageView(ActivityBucketImages.this);
				view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				// Padding of a sixteenth on each side leaves a frame where the background mark
				// colour shows: cellSize 160 gives 10 px.
				view.setPadding(cellSize / 16, cellSize / 16, cellSize / 16, cellSize / 16);
			}
			GalleryImage image = images.get(position);
			// placeholder until the loader sets the thumbnail for this tag
			view.setImageResource(R.drawable.ic_gallery_empty);
			view.setScaleType(ScaleType.CENTER);
			// convertView is recycled, so the tag is reset on every bind to the image now shown at
			// this position.
			view.setTag(image);
			view.setBackgroundColor(getMarkColor(image));
			thumbnailLoader.enqueue(view);
			return view;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GalleryImage image = images.get(position);
			int i = indexOf(image);
			// A tap on a picked image removes it. A new pick is added only below maxCount;
			// otherwise a toast appears and nothing changes. With maxCount 3 and three picks, a
			// fourth image is refused, but a picked one can still be dropped.
			if (i >= 0)
				selected.remove(i);
			else if (maxCount == -1 || selected.size() < maxCount)
				selected.add(GalleryImage.toEncoded(image));
			else
				FileUtils.showToast(ActivityBucketImages.this, getString(R.string.msg_gallery_max_count), Toast.LENGTH_SHORT);
			// a background is a single image, so its pick completes at once
			if (selectBgMode && selected.size() > 0)
				returnSelection();
			else
				view.setBackgroundColor(getMarkColor(image));
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.caption_done);
		item.setIcon(R.drawable.ic_action_done);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done is the only item added, so any item returns the selection; true marks the event as
		// handled.
		returnSelection();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back returns the selection with RESULT_OK instead of cancelling, so changes made here
		// are kept.
		returnSelection();
	}

	private void returnSelection() {
		Intent intent = new Intent();
		intent.putExtra("SelectedList", selected.toArray(new String[selected.size()]));
		setResult(RESULT_OK, intent);
		finish();
	}
}
