/*
 * Fills gallery ImageViews with thumbnails, one at a time, from a queue served by a background
 * loop that runs until the task is cancelled. The worker thread loads a bitmap for the queue head
 * into currentTag and currentBitmap and then publishes progress. On the UI thread,
 * onProgressUpdate puts that bitmap into the view and removes the head. The busy flag passes
 * control back and forth, so the worker never starts loading another item before the UI side has
 * taken the last one.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Vector;

import app.collage.assets.GeometryUtils;
import app.collage.assets.ImageItem;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;

public class ThumbnailLoadTask extends AsyncTask<Void, Void, Boolean> {
	
	private Activity activity;
	private ContentResolver resolver;
	private int thumbSize;
	private GalleryImage currentTag;
	private Bitmap currentBitmap;
	
	private Vector<ImageView> queue;
	private boolean busy;


	public ThumbnailLoadTask(Activity activity) {
		if (activity != null) {
			this.activity = activity;
			this.resolver = activity.getContentResolver();
			// Integer arithmetic: a 128-pixel panel size gives 128/4*3 = 96, which is also the
			// size used when no activity is given.
			this.thumbSize = activity.getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size) / 4 * 3;
		} else {
			this.activity = null;
			this.resolver = null;
			this.thumbSize = 96;
		}
		this.queue = new Vector<ImageView>();
		this.currentTag = null;
		this.currentBitmap = null;
		this.busy = false;
	}
	
	
	@Override
	protected Boolean doInBackground(Void... params) {
    	while (!isCancelled()) {
    		if (queue.size() > 0 && !busy) {
    			busy = true;
    			loadThumbnail();
    			publishProgress();
    		} else {
    			try {
					Thread.sleep(20);
				} catch (Throwable e) {
					Logger.logException(e);
				}
    		}
    	}
		return true;
	}
	
	public void loadThumbnail() {
		try {
			// The head is only read here, not removed; onProgressUpdate removes it once the result
			// has been shown.
			final ImageView view = queue.elementAt(0);
			if (view != null) {
				currentTag = (GalleryImage)view.getTag();
				currentBitmap = null;
				if (currentTag != null) {
		    		// The MediaStore micro thumbnail is tried first when there is a media id; if
		    		// that is missing or yields nothing, the file is decoded directly at about
		    		// thumbSize.
		    		if (currentTag.id != 0) {
		        		currentBitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, currentTag.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		    		}
		    		if (currentBitmap == null && currentTag.path != null) {
		    			currentBitmap = ImageItem.decodeSampled(resolver, currentTag.path, Bitmap.Config.ARGB_4444, thumbSize, true, false);
		    		} else if (currentBitmap == null) {
		    			GalleryImage image = GalleryImage.fromMediaId(activity, currentTag.id);
		    			if (image != null && image.path != null) {
		    				currentBitmap = ImageItem.decodeSampled(resolver, image.path, Bitmap.Config.ARGB_4444, thumbSize, true, false);
		    			}
		    		}
				}
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}
	
	public void enqueue(ImageView imageView) {
		if (imageView != null && queue.indexOf(imageView) == -1) queue.add(imageView);
	}
	
	public void enqueuePriority(ImageView imageView) {
		// Inserts at index 1, not 0, because the head may be loading right now and is the item
		// onProgressUpdate removes: [A,B,C] becomes [A,X,B,C]. Queues of two or fewer items just
		// append.
		if (imageView != null && queue.indexOf(imageView) == -1 && queue.size() > 2) queue.insertElementAt(imageView, 1);
		else enqueue(imageView);
	}
	
	@Override
    protected void onProgressUpdate(Void... progress) {
		try {
			if (queue.size() > 0) {
				ImageView view = queue.elementAt(0);
				// If the view was given another image after loading began, the head stays queued
				// and busy is cleared, so the worker loads it again for its new tag.
				if (view.getTag() == currentTag) {
					if (currentBitmap != null) {
						view.setImageBitmap(currentBitmap);
						if (currentTag.orientation > 0) {
							Matrix matrix = view.getImageMatrix();
			        		view.setScaleType(ImageView.ScaleType.MATRIX);
					        RectF bounds = new RectF(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
							// Rotated thumbnails use their own matrix: the bitmap is fitted into
							// the view's padded content area and scaled and moved there, and
							// preRotate turns it about its own centre before that scaling.
							GeometryUtils.fitRectF(new RectF(0, 0, view.getWidth() - view.getPaddingRight() - view.getPaddingLeft(), view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()), bounds, currentBitmap.getWidth(), currentBitmap.getHeight());
					        matrix.setScale(bounds.width() / currentBitmap.getWidth(), bounds.height() / currentBitmap.getHeight());
					        matrix.postTranslate(bounds.left, bounds.top);
					        matrix.preRotate(currentTag.orientation, currentBitmap.getWidth() / 2, currentBitmap.getHeight() / 2);
					        view.setImageMatrix(matrix);
						} else view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						view.setImageResource(R.drawable.ic_action_sad);
						view.setScaleType(ImageView.ScaleType.CENTER);
					}
					queue.remove(0);
				}
			}
		} catch (Throwable e) {
			Logger.logException(e);
		} finally {
			busy = false;
		}
    }
	
}
