/*
 * Loads gallery image files into the current collage page off the UI thread, either as new bitmap
 * layers or as the page background texture. The constructor derives an offset step and a shrink
 * factor from the page size and the image count, and doInBackground then decodes and places each
 * image. onPreExecute and onPostExecute run on the UI thread around that work: the first shows
 * dialog 4, the second refreshes the page and removes the dialog, and running is true between
 * them.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.app.Activity;
import android.os.AsyncTask;

import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.k.text.FillStyle;

public class ImageLoadTask extends AsyncTask<Void, Integer, Boolean> {
	
	public static ImageLoadTask instance;
	
	private Activity activity;
	private String[] paths;
	public boolean running;
	private boolean asBackground;
	private float spacing;
	private float scaleFactor;


	public ImageLoadTask(Activity activity, String[] paths, boolean asBackground) {
		this.activity = activity;
		this.paths = paths;
		this.asBackground = asBackground;
		this.running = false;
		this.spacing = 0;
		this.scaleFactor = 1;
		if (BlendCollageMaker.page != null) {
			// Past five images, each extra one shrinks layers by another 7%, up to ten extras: 8
			// paths give 1 - 3*0.07 = 0.79, and 15 or more give 0.3.
			if (paths.length > 5) this.scaleFactor = 1f - Math.min(10, paths.length - 5) * 0.07f;
			// The step is a quarter of the page's shorter side, divided by the image count (or by
			// 8 for four or fewer) and then scaled: a 1000-pixel side with 8 paths gives
			// 250/8*0.79 ≈ 24.7.
			this.spacing = (((float)Math.min(BlendCollageMaker.page.pixelWidth, BlendCollageMaker.page.pixelHeight) * 0.25f) / (float)(paths.length > 4 ? paths.length : 8)) * this.scaleFactor;
		}
	}
	
	
	@Override
	public Boolean doInBackground(Void... params) {
    	// Returns true on every path, and onPostExecute still refreshes the page whatever the
    	// result.
    	if (BlendCollageMaker.page == null || paths == null || paths.length < 1) return true;
    	BitmapLayer layer = null;
    	if (!asBackground) {
	    	for (int i = 0; i < paths.length; i++) {
	    		if (paths[i] != null && paths[i].length() > 0) {
	    			layer = BlendCollageMaker.page.document.createBitmapLayer();
	    			if (layer != null) {
	    				layer.bitmap.autoRotate = true;
	    				layer.bitmap.loadFromPath(paths[i], true);
	    				layer.resetScale();
		    			if (layer.hasClip()) layer.fitBounds(null); else layer.reset();
		    			// shift each new layer so the added images don't cover each other completely
		    			layer.center[0] += spacing * i;
		    			layer.center[1] += spacing * i;
		    			layer.scale[0] *= scaleFactor;
		    			layer.scale[1] *= scaleFactor;
		    			layer.updateBounds();
	    			}
	    		}
	    	}
    	} else {
    		// Only the first path becomes the background, and any further paths are ignored.
    		if (paths[0] != null && paths[0].length() > 0) {
    			FillStyle style = BlendCollageMaker.page.background.fillStyle;
    			style.type = 4;
    			style.texture.autoRotate = true;
    			style.texture.loadFromPath(paths[0], true);
    		}
    	}
		return true;
	}
	
	@Override
    public void onPreExecute() {
		try {
			running = true;
			this.activity.showDialog(4);
		} catch (Throwable e) {
			Logger.logException(e);
		}
    }
	
	@Override
    public void onPostExecute(Boolean result) {
		if (BlendCollageMaker.page != null) {
			BlendCollageMaker.page.modified = true;
	    	BlendCollageMaker.page.background.updateStyle();
	    	BlendCollageMaker.page.updateLayers(true);
	    	BlendCollageMaker.page.refresh();
		}
		try {
			this.activity.removeDialog(4);
	    	running = false;
		} catch (Throwable e) {
			Logger.logException(e);
		}
    }
	
}
