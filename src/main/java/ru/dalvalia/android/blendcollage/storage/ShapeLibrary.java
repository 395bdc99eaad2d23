/*
 * Loads a fixed list of raw SVG path resources into Path objects and fits each one into the same
 * square preview box taken from dimension resources. Shapes are read by index, and resourceIds
 * maps between an index and its resource id. loadPaths runs from the constructor and can be called
 * again to rebuild all shapes.
 */
package ru.dalvalia.android.blendcollage.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import app.collage.assets.GeometryUtils;
import app.svgpath.SvgPathLoader;

import java.util.Vector;

import ru.dalvalia.android.blendcollage.free.R;

public class ShapeLibrary {
	
	private Context context;
	
	/**
	 * The order here sets each shape's index as used by getPath, getResourceId and
	 * indexOfResource.
	 */
	private final int[] resourceIds = new int[] {
			R.raw.path001, R.raw.path002, R.raw.path003, R.raw.path004,
			R.raw.path005, R.raw.path008, R.raw.path006, R.raw.path007,
			R.raw.path034, R.raw.path035, R.raw.path036, R.raw.path037,
			R.raw.path038, R.raw.path039, R.raw.path040,
			R.raw.path010, R.raw.path011, R.raw.path012, R.raw.path013,
			R.raw.path014, R.raw.path015, R.raw.path016, R.raw.path017,
			R.raw.path018, R.raw.path019, R.raw.path020, R.raw.path021,
			R.raw.path022, R.raw.path023, R.raw.path024, R.raw.path025,
			R.raw.path026, R.raw.path027, R.raw.path028, R.raw.path029,
			R.raw.path030, R.raw.path031, R.raw.path032, R.raw.path033,
			R.raw.path009
	};
	private Vector<Path> paths;

	
	public ShapeLibrary(Context context) {
		this.context = context;
		
		paths = new Vector<Path>();
		loadPaths();
	}
	
	/**
	 * Scales the path by the ratios fitRectCrop gives, then recomputes its bounds, since scaling
	 * moves the centre, and shifts it to the rect's centre; a path with zero width or height is
	 * left unchanged.
	 */
	public static void fitToRect(Path path, RectF rect) {
		if (path != null) {
			RectF rectPath = new RectF();
			
			path.computeBounds(rectPath, false);
			if (rectPath.width() > 0 && rectPath.height() > 0) {
				RectF rectSource = new RectF();
				GeometryUtils.fitRectCrop(rect, rectSource, rectPath.width(), rectPath.height());
	
				Matrix matrix = new Matrix();
				matrix.preScale(rectSource.width() / rectPath.width(), 
								rectSource.height() / rectPath.height());
				
				path.transform(matrix);
				path.computeBounds(rectPath, false);
	
				if (rectPath.width() > 0 && rectPath.height() > 0) {
					matrix.reset();
					matrix.preTranslate(rect.centerX() - rectPath.centerX(), 
										rect.centerY() - rectPath.centerY());
					
					path.transform(matrix);
				}
			}
		}
	}

	public int count() {
		return paths.size();
	}
	
	/**
	 * Returns -1 when the id is not in the list.
	 */
	public int indexOfResource(int resId) {
		int index = -1;
		
		for (int i = 0; i < resourceIds.length; i++) {
			if (resId == resourceIds[i]) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public Path getPath(int index) {
		return paths.elementAt(index);
	}
	
	public void loadPaths() {
		// Old paths are reset before the list is cleared so they hold no geometry afterward.
		for (Path path : paths) {
			path.reset();
		}
		paths.clear();
		
		Resources res = context.getResources();
		for (int id : resourceIds) {
			Path path = SvgPathLoader.loadPath(res, id);
			if (path != null) {
				paths.add(path);
			}
		}
		
		RectF rect = new RectF();
		
		// The box is square with an inset of three margins on every side: margin 4 and preview
		// size 100 give left and top 12 and right and bottom 88.
		rect.left = 3 * context.getResources().getDimensionPixelSize(R.dimen.mask_editor_preview_shape_margins);
		
		rect.right = context.getResources().getDimensionPixelSize(R.dimen.mask_editor_preview_shape);
		rect.right -= rect.left;
		
		rect.top = rect.left;
		rect.bottom = rect.right;
		
		for (Path path : paths) {
			fitToRect(path, rect);
		}
	}
	
	public int getResourceId(int index) {
		return resourceIds[index];
	}
}
