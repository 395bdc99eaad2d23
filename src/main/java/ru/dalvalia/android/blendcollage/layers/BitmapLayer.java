/*
 * Keeps one image as a movable collage layer. Position, scale, angle, flips and bounds come from
 * TextLayer, and an ImageItem holds the pixels. fitBounds, scaleBitmap and reset set center and
 * scale from the bitmap size and a target rectangle, and draw paints the bitmap with those values.
 * onDrawOverlay repeats that drawing at another output size after reloading the source at a
 * matching resolution. Hit tests also check pixel alpha, and the image settings are saved under a
 * Bitmap XML child.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import app.collage.assets.GeometryUtils;
import app.collage.assets.ImageItem;
import app.collage.assets.Logger;
import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.k.text.TextStyle;

public class BitmapLayer extends TextLayer {
	
	public ImageItem bitmap;
	

	public BitmapLayer(ShapeCanvas owner) {
		super(owner);
		this.type = 2;
	}

	@Override
	public boolean init() {
		this.bitmap = new ImageItem();
		return super.init();
	}

	@Override
	public void onRelease() {
		// Frees only the pixel data and keeps the ImageItem, whereas release drops the ImageItem
		// as well.
		if (bitmap.bitmap != null) {
			bitmap.bitmap.recycle();
			bitmap.bitmap = null;
		}
	}

	@Override
	public boolean release() {
		if (this.bitmap != null) {
			this.bitmap.recycleBitmap();
			this.bitmap = null;
		}
		return super.release();
	}

	public void reset() {
		if (bitmap.bitmap == null) return;
		scaleBitmap(1.0f);
	}
	
	public void scaleBitmap(float scaleFactor) {
		if (bitmap.bitmap == null) return;
		// A box with no width first gets the default placement, so that there is a rectangle to
		// fill.
		if (bounds.width() < 1) fitBounds(null);
		RectF clipRect = new RectF();
		RectF fitRect = new RectF();
		clipRect.set(bounds);
		// For a rotated layer, the box is mapped back through the inverse matrix, so the fit is
		// done in the layer's unrotated space.
		if (angle != 0) {
			Matrix inverse = new Matrix();
			if (matrix.invert(inverse)) inverse.mapRect(clipRect);
		}
		GeometryUtils.fitRectCrop(clipRect, fitRect, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
		if (fitRect.width() > 0) {
			center[0] = fitRect.centerX();
			center[1] = fitRect.centerY();
			// For example, a fitted width of 400 on an 800-pixel bitmap with factor 1 gives a
			// scale of 0.5.
			scale[0] = fitRect.width() / bitmap.bitmap.getWidth() * scaleFactor;
			scale[1] = fitRect.height() / bitmap.bitmap.getHeight() * scaleFactor;
		}
		updateBounds();
	}

	@Override
	public float getWidth() {
		if (bitmap != null && bitmap.bitmap != null) return bitmap.bitmap.getWidth();
		return 0f;
	}

	@Override
	public float getHeight() {
		if (bitmap != null && bitmap.bitmap != null) return bitmap.bitmap.getHeight();
		return 0f;
	}

	public void prepare() {
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		try {
			drawBitmapTransformed(canvas, angle, scale[0], scale[1], bounds, font);
		} finally {
			canvas.restore();
		}
	}

	public void drawBitmapTransformed(Canvas canvas, float angle, float xScale, float yScale, RectF bounds, TextStyle textStyle) {
		Bitmap bitmap = this.bitmap.bitmap;
		if (bitmap == null) return;
		// A flip moves the origin to the far edge of the box and scales negatively, so the
		// mirrored image lands in the same box: left 100, width 200 and xScale 0.5 translate to
		// 200 and map bitmap x 0..200 onto 200..100. A mirror on one axis reverses the turning
		// direction, so the angle is negated; flipping both axes keeps it.
		if (flipX && flipY) {
			canvas.translate(bounds.left + bitmap.getWidth() * xScale, bounds.top + this.bitmap.bitmap.getHeight() * yScale);
			xScale *= -1;
			yScale *= -1;
			canvas.scale(xScale, yScale);
		} else if (flipX) {
			canvas.translate(bounds.left + bitmap.getWidth() * xScale, bounds.top);
			xScale *= -1;
			canvas.scale(xScale, yScale);
			angle *= -1;
		} else if (flipY) {
			canvas.translate(bounds.left, bounds.top + this.bitmap.bitmap.getHeight() * yScale);
			yScale *= -1;
			canvas.scale(xScale, yScale);
			angle *= -1;
		} else {
			canvas.translate(bounds.left, bounds.top);
			canvas.scale(xScale, yScale);
		}
		canvas.rotate(angle, this.bitmap.bitmap.getWidth() / 2, this.bitmap.bitmap.getHeight() / 2);
		canvas.drawBitmap(this.bitmap.bitmap, 0, 0, paint);
	}
	
	@Override
	public void onDrawOverlay(Canvas canvas, int clipWidth, int clipHeight, Matrix newMatrix) {
		System.gc();
		// These are the ratios from the on-screen surface to the output size. Clip, centre and
		// bounds are scaled by them, with the bounds rounded outward to whole pixels.
		float scaleX = ((float)clipWidth / owner.surface.pixelWidth);
		float scaleY = ((float)clipHeight / owner.surface.pixelHeight);
		if (clipPoints != null) update(scaleX, scaleY, null);
		PointF newCenter = new PointF(center[0] * scaleX, center[1] * scaleY);
		RectF newBounds = new RectF(
				(float)Math.floor(bounds.left * scaleX), (float)Math.floor(bounds.top * scaleY),
				(float)Math.ceil(bounds.right * scaleX), (float)Math.ceil(bounds.bottom * scaleY));
		
		// The source is requested at 1.5 times the longer output side: bounds of 800 by 600 give
		// 1200. Each failed attempt cuts an eighth, giving 1050 and then 919, until the limit
		// falls below 100.
		this.bitmap.maxImageSize = (int)(Math.max(newBounds.width(), newBounds.height()) * 1.5d);
		boolean loaded = false;
		// reload the source image, shrinking the size limit until it fits into memory
		while (!loaded) {
			try {
				System.gc();
				loaded = this.bitmap.reload(false);
			} catch (Throwable e) {
				Logger.logException(e);
			}
			if (!loaded) {
				this.bitmap.maxImageSize -= (this.bitmap.maxImageSize / 8);
				if (this.bitmap.maxImageSize < 100) break;
			}
		}
		if (loaded && this.bitmap.bitmap != null) {
			try {
	        	prepare();
	    		canvas.save();
		    	try {
		    		paint.setFilterBitmap(true);
					// The scale comes from the reloaded bitmap's own size, so whatever resolution
					// loaded still fills newBounds.
					drawBitmapTransformed(canvas, angle, newBounds.width() / getWidth(), newBounds.height() / getHeight(), newBounds, font);
		    	} finally {
		    		canvas.restore();
		    	}
			} catch (Throwable e) {
				Logger.logException(e);
			}
	        // Once drawn, the large copy is freed, leaving the layer with no pixel data.
	        this.bitmap.bitmap.recycle();
	        this.bitmap.bitmap = null;
		}
	    this.bitmap.maxImageSize = 640;
	}
	
	public void fitBounds(RectF rect) {
		RectF clipRect = new RectF();
		RectF fitRect = new RectF();
		if (rect != null) {
			clipRect.set(rect);
		} else if (clipPoints != null && this.clipRect != null && bitmap.bitmap != null) {
			clipRect.set(this.clipRect);
		} else {
			int width = owner.surface.pixelWidth;
			int height = owner.surface.pixelHeight;
			// The default target is the surface inset by 1/3.6 on each side: a 1080-pixel width
			// gives margins of 300 and a box 480 wide.
			float xOffset = width / 3.6f;
			float yOffset = height / 3.6f;
			clipRect.set(xOffset, yOffset, width - xOffset, height - yOffset);
		}
		if (angle != 0 && rect == null) {
			Matrix inverse = new Matrix();
			if (matrix.invert(inverse)) inverse.mapRect(clipRect);
		}
		if (clipRect.width() > 0 && bitmap.bitmap != null) {
			GeometryUtils.fitRectF(clipRect, fitRect, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
			if (fitRect.width() > 0) {
				center[0] = fitRect.centerX();
				center[1] = fitRect.centerY();
				scale[0] = fitRect.width() / bitmap.bitmap.getWidth();
				scale[1] = fitRect.height() / bitmap.bitmap.getHeight();
			}
		}
		updateBounds();
	}
	
	@Override
	public void writeTo(XmlNode node) {
		if (node == null) return;
		super.writeTo(node);
		bitmap.saveTo(node.addChild("Bitmap"));
	}

	@Override
	public void readFrom(XmlNode node, boolean forReset) {
		if (node == null) return;
		bitmap.loadFrom(node.getChild("Bitmap"), forReset);
		super.readFrom(node, forReset);
	}
	
	@Override
	public void readFromStyle(XmlNode node, boolean forReset, CollagePage source) {
		if (node == null) return;
		XmlNode bitmapNode = node.getChild("Bitmap");
		// Without a Bitmap child the whole style is skipped, including the inherited part.
		if (bitmapNode != null) {
			bitmap.loadFrom(bitmapNode, forReset);
			super.readFromStyle(node, forReset, source);
		}
	}
	
	@Override
	public boolean contains(Matrix matrix, float touchX, float touchY) {
		// The matrix passed in receives the inverse of the layer matrix and maps the touch into
		// unrotated layer space; the method returns false if the matrix is null or cannot be
		// inverted.
		if (matrix != null && this.matrix.invert(matrix)) {
			float w2 = bounds.width() / 2f;
			float h2 = bounds.height() / 2f;
			float[] p = new float[]{touchX, touchY};
			matrix.mapPoints(p);
			boolean isInside = (p[0] >= center[0] - w2 && p[0] <= center[0] + w2 && p[1] >= center[1] - h2 && p[1] <= center[1] + h2);
			if (isInside && bitmap.bitmap != null) {
				// Converts layer coordinates to bitmap pixels: with bounds.left 100 and scale 0.5,
				// x 150 becomes pixel 100. Points that round to outside the bitmap keep the result
				// of the box test.
				p[0] = (p[0] - bounds.left) / scale[0];
				p[1] = (p[1] - bounds.top) / scale[1];
				int x = Math.round(p[0]);
				int y = Math.round(p[1]);
				if (x >= 0 && y >= 0 && x < bitmap.bitmap.getWidth() && y < bitmap.bitmap.getHeight()) {
					// mostly transparent pixels don't count as a hit
					int alpha = Color.alpha(bitmap.bitmap.getPixel(x, y));
					isInside = (alpha >= 64);
				}
			}
			return isInside;
		}
		return false;
	}
	
}
