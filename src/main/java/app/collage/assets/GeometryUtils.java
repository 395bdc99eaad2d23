/*
 * Plane geometry helpers for touch gestures and aspect-ratio fitting. distance and spacing give
 * Euclidean lengths, and angle and rotation give directions in degrees. The three fit methods copy
 * rect into fillRect. When the target width and height are both positive, they then resize one
 * axis, centred on rect, so fillRect takes the target aspect ratio. fitRect and fitRectCrop stay
 * inside rect, fitRect rounding to whole pixels. fitRectF instead grows one axis so the result
 * covers rect.
 */
package app.collage.assets;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class GeometryUtils {
	public static final float distance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Needs an event with at least two pointers, and measures between pointers 0 and 1.
	 */
	public static final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Example: rect 0,0,200,100 (ratio 2) and target 100x100 (ratio 1) take the else branch.
	 * newWidth = 100, left = 0 + round(50) = 50, and the result is 50,0,150,100.
	 */
	public static void fitRect(Rect rect, Rect fillRect, float width, float height) {
		float srcWidth, srcHeight, newWidth, newHeight;
		fillRect.set(rect);
		srcWidth = rect.width();
		srcHeight = rect.height();
		// A zero or negative width or height leaves fillRect as an exact copy of rect.
		if ((width > 0) && (height > 0)) {
			float ratio = width / height, srcRatio = srcWidth / srcHeight;
			if (ratio > srcRatio) {
				fillRect.left = rect.left;
				newHeight = srcWidth / ratio;
				fillRect.top = rect.top + Math.round((srcHeight - newHeight) / 2f);
				fillRect.right = fillRect.left + Math.round(srcWidth);
				fillRect.bottom = fillRect.top + Math.round(newHeight);
			} else {
				newWidth = srcHeight / (height / width);
				fillRect.left = rect.left + Math.round((srcWidth - newWidth) / 2f);
				fillRect.top = rect.top;
				fillRect.right = fillRect.left + Math.round(newWidth);
				fillRect.bottom = fillRect.top + Math.round(srcHeight);
			}
		}
	}

	/**
	 * Example: rect 0,0,200,100 with a 1:1 target gives ratio 1 < 2, so newHeight = 200 and top =
	 * (100 - 200) / 2 = -50. The result is 0,-50,200,150, which extends beyond rect vertically.
	 */
	public static void fitRectF(RectF rect, RectF fillRect, float width, float height) {
		float srcWidth, srcHeight, newWidth, newHeight;
		fillRect.set(rect);
		srcWidth = rect.width();
		srcHeight = rect.height();
		if ((width > 0) && (height > 0)) {
			float ratio = width / height, srcRatio = srcWidth / srcHeight;
			if (ratio < srcRatio) {
				fillRect.left = rect.left;
				newHeight = srcWidth / ratio;
				fillRect.top = rect.top + ((srcHeight - newHeight) / 2f);
				fillRect.right = fillRect.left + srcWidth;
				fillRect.bottom = fillRect.top + newHeight;
			} else {
				newWidth = srcHeight / (height / width);
				fillRect.left = rect.left + ((srcWidth - newWidth) / 2f);
				fillRect.top = rect.top;
				fillRect.right = fillRect.left + newWidth;
				fillRect.bottom = fillRect.top + srcHeight;
			}
		}
	}

	/**
	 * acos of the x component gives 0 to 180 degrees. When y2 > y1 the value is mapped to 360
	 * minus it, and the sign is then flipped. Example: (0,0) to (0,1) gives acos(0) = 90, then 360
	 * - 90 = 270, and returns -270. Equal points give a zero distance and a NaN result.
	 */
	public static final float angle(float x1, float y1, float x2, float y2) {
		float x = x2 - x1, y = y2 - y1;
		double distance = Math.sqrt(x * x + y * y);
		float result = (float) Math.toDegrees(Math.acos(x / distance));
		return -(y1 < y2 ? 360f - result : result);
	}

	/**
	 * Returns the atan2 direction of the vector from pointer 1 to pointer 0, in degrees from -180
	 * to 180. The event needs two pointers.
	 */
	public static final float rotation(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		double radians = Math.atan2(y, x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Same branch choice as fitRect but without rounding. A 200x100 rect with a 1:1 target yields
	 * 50,0,150,100.
	 */
	public static void fitRectCrop(RectF rect, RectF fillRect, float width, float height) {
		float srcWidth, srcHeight, newWidth, newHeight;
		fillRect.set(rect);
		srcWidth = rect.width();
		srcHeight = rect.height();
		if ((width > 0) && (height > 0)) {
			float ratio = width / height, srcRatio = srcWidth / srcHeight;
			if (ratio > srcRatio) {
				fillRect.left = rect.left;
				newHeight = srcWidth / ratio;
				fillRect.top = rect.top + ((srcHeight - newHeight) / 2f);
				fillRect.right = fillRect.left + srcWidth;
				fillRect.bottom = fillRect.top + newHeight;
			} else {
				newWidth = srcHeight / (height / width);
				fillRect.left = rect.left + ((srcWidth - newWidth) / 2f);
				fillRect.top = rect.top;
				fillRect.right = fillRect.left + newWidth;
				fillRect.bottom = fillRect.top + srcHeight;
			}
		}
	}
}
