/*
 * Lists the device's image folders (MediaStore buckets) as a scrolling list, one row per bucket
 * showing its name, image count, parent path, the date of its newest image and a thumbnail, and
 * opens ActivityBucketImages for a tapped bucket. setGallery must run before the view is created,
 * because it stores the ActivityGallery and builds the adapter, which queries MediaStore at once.
 * Each row hands its thumbnail ImageView, tagged with a GalleryImage, to the activity's
 * thumbnailLoader. loadVisibleThumbnails later re-queues on-screen thumbnails that still show the
 * placeholder. The max count, background mode and last opened bucket are shared with other screens
 * through fields on the activity.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;
import ru.dalvalia.android.blendcollage.free.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

final public class BucketListFragment extends Fragment {

	private ActivityGallery activity;
	private ListView bucketList;
	private BucketAdapter adapter;	

	/**
	 * One entry per distinct bucket id; every field except count comes from the first cursor row
	 * seen for that bucket, which under the newest-first sort is its most recently taken image.
	 */
	private class BucketItem {
		Long bucketId;
		String name;
		String path;
		String date;
		int count;
		GalleryImage imageInfo;
	}

	private class BucketAdapter extends BaseAdapter {

		/**
		 * Buckets are kept in order of first appearance, so the list is ordered by each bucket's
		 * newest image.
		 */
		public Vector<BucketItem> items = new Vector<BucketItem>();
		private LayoutInflater inflater;
		
		/**
		 * Reads the enclosing fragment's activity, so that field must already be set, as
		 * setGallery does before constructing this.
		 */
		public BucketAdapter() {
			inflater = activity.getLayoutInflater();
			loadBuckets();
		}
		
		/**
		 * Rebuilds items from scratch; any exception is only logged, so items may be left partly
		 * filled or empty.
		 */
		public void loadBuckets() {		
			try {
				items.clear();
				String[] projection = { MediaStore.Images.Media._ID,
										MediaStore.Images.Media.BUCKET_ID,
										MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
										MediaStore.Images.Media.DATE_TAKEN,
										MediaStore.Images.Media.DATA,
										MediaStore.Images.Media.ORIENTATION };
				Cursor cursor;			
				// Both branches run the same query with no selection filter, sorted newest first;
				// API 11 and later go through MediaQueries, older versions use the activity's
				// managedQuery.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					cursor = MediaQueries.queryMedia(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, "", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
				else
					cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, 
							"", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
				if (cursor != null && cursor.moveToFirst()) {
					boolean add;
					int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
					int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
					DateFormat df = SimpleDateFormat.getDateTimeInstance();
					do {
						Long bucketId = cursor.getLong(bucketIdColumn);
						// Count images of an already known bucket, otherwise add a new one
						add = true;
						// Linear search over known buckets for each image row, so cost grows with
						// images times buckets.
						for (BucketItem item : items) {
							// equals compares the Long values; == would compare boxed references
							// and could miss matches.
							if (item.bucketId.equals(bucketId)) {						
								item.count++;
								add = false;
								break;
							}
						}
						if (add) {
							BucketItem item = new BucketItem();
							item.bucketId = cursor.getLong(bucketIdColumn);
							item.name = cursor.getString(nameColumn);
							item.date = df.format(new Date(cursor.getLong(dateColumn)));
							item.path = cursor.getString(pathColumn);				
							item.count = 1;
							item.imageInfo = new GalleryImage();
							item.imageInfo.id = cursor.getLong(imageIdColumn);
							item.imageInfo.orientation = cursor.getInt(orientationColumn);
							// Example: path "/storage/DCIM/Camera/a.jpg" with name "Camera" is cut
							// to "/storage/DCIM/Camera", then to "/storage/DCIM"; if the folder
							// does not end with the bucket name, the folder path itself is kept.
							if (item.path != null && item.name != null) {
								// Cut off the file name and the bucket folder itself to get the parent path
								int i = item.path.lastIndexOf(File.separatorChar);
								// With no separator, or only a leading one, the path is left
								// whole.
								if (i > 0)
									item.path = item.path.substring(0, i);
								if (item.path.endsWith(item.name)) {
									item.path = item.path.substring(0, item.path.length() - item.name.length() - 1);
								}
							}
							items.add(item);
						}
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		
		private class BucketViewHolder {
			BucketItem item;
			TextView titleView;
			TextView countView;
			TextView pathView;
			TextView dateView;
			ImageView thumbView;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; clicks read the real bucket id from the row's view holder
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BucketViewHolder holder;
			// Recycled rows reuse their stored holder, so findViewById runs only once per inflated
			// row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gallery_bucket, parent, false);
				holder = new BucketViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.TextBucketName);
				holder.countView = (TextView)convertView.findViewById(R.id.TextBucketCount);
				holder.pathView = (TextView)convertView.findViewById(R.id.TextBucketPath);
				holder.dateView = (TextView)convertView.findViewById(R.id.TextBucketDate);
				holder.thumbView = (ImageView)convertView.findViewById(R.id.ImageBucket);
				convertView.setTag(holder);
			} else
				holder = (BucketViewHolder)convertView.getTag();
			BucketItem item = (BucketItem)getItem(position);
			holder.titleView.setText(item.name);
			holder.countView.setText(Integer.toString(item.count));
			holder.pathView.setText(item.path);
			holder.dateView.setText(item.date);
			// The placeholder with CENTER scaling marks the thumbnail as not yet loaded, which
			// loadVisibleThumbnails checks; the GalleryImage tag gives the loader the image id and
			// orientation.
			holder.thumbView.setImageResource(R.drawable.ic_gallery_empty);
			holder.thumbView.setScaleType(ScaleType.CENTER);
			holder.thumbView.setTag(item.imageInfo);
			holder.item = item;
			if (activity.thumbnailLoader != null)
				activity.thumbnailLoader.enqueue(holder.thumbView);
			return convertView;
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no adapter or no buckets, a centered message is shown instead and bucketList stays
    	// null, so loadVisibleThumbnails then does nothing.
    	if (adapter == null || adapter.getCount() <= 0) {
    		TextView textView = new TextView(getActivity());
    		textView.setGravity(Gravity.CENTER);
    		textView.setText(R.string.caption_gallery_none_baskets);
    		textView.setTextColor(getResources().getColor(R.color.stamps_color));
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    		LinearLayout ll = new LinearLayout(getActivity());
    		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		ll.setGravity(Gravity.CENTER);
    		ll.addView(textView);
    		return ll;
    	}
        bucketList = (ListView)inflater.inflate(R.layout.activity_gallery_buckets, container, false);
        // Transparent header and footer spacers of gallery_list_view_padding height, added as
        // non-selectable so they ignore clicks; the header shifts adapter positions by one.
        View header = new View(activity);
        header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 
        		activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
        header.setBackgroundColor(Color.TRANSPARENT);
        bucketList.addHeaderView(header, null, false);
        View footer = new View(activity);
        footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 
        		activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
        footer.setBackgroundColor(Color.TRANSPARENT);
        bucketList.addFooterView(footer, null, false);
        bucketList.setAdapter(adapter);
        bucketList.setOnItemClickListener(itemClickListener); 
        return bucketList;
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Bucket id comes from the clicked view's tag, not from position, which the header
			// offsets.
			openBucket(getBucketId(view));			
		}    	
    };
	
	/**
	 * A bucketId of 0, which getBucketId returns for views without a holder, does nothing. The
	 * chosen bucket, limits and other-apps data travel as intent extras; the result arrives on the
	 * activity under request code 1.
	 */
	public void openBucket(long bucketId) {
		if (bucketId != 0) {
			Intent intent = new Intent();
			intent.setClass(activity, ActivityBucketImages.class);
			intent.putExtra("BucketID", bucketId);
			intent.putExtra("MaxCount", activity.maxCount);
			intent.putExtra("SelectBgMode", activity.selectBgMode);
			activity.otherApps.saveToIntent(intent);
			activity.startActivityForResult(intent, 1);
			activity.lastBucketId = bucketId;
		}
	}
	
	/**
	 * Builds the adapter and runs the MediaStore query synchronously on the calling thread.
	 */
	public void setGallery(ActivityGallery gallery) {
		this.activity = gallery;
		adapter = new BucketAdapter();
	}
	
	public long getBucketId(View view) {
		// Returns 0 for null views and for views the adapter did not create, such as the header
		// and footer spacers.
		if (view != null && view.getTag() != null && view.getTag() instanceof BucketAdapter.BucketViewHolder) {
			BucketAdapter.BucketViewHolder holder = (BucketAdapter.BucketViewHolder)view.getTag();
			return holder.item.bucketId;
		} else
			return 0;
	}
	
	/**
	 * Only on-screen children are visited; the spacer views have no ImageBucket and are skipped by
	 * the null check, and only thumbnails still CENTER-scaled get priority requeueing.
	 */
	public void loadVisibleThumbnails() {
		if (bucketList != null) {
			int count = bucketList.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = bucketList.getChildAt(i);
				ImageView thumbView = (ImageView)view.findViewById(R.id.ImageBucket);
				if (thumbView != null && thumbView.getScaleType() == ScaleType.CENTER) {
					if (activity.thumbnailLoader != null)
						activity.thumbnailLoader.enqueuePriority(thumbView);
				}
			}
		}
	}
}
