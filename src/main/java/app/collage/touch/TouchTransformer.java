/*
 * Turns the touch stream of one view into a translation, scale and rotation held in public fields
 * that the listener reads back. handleTouch is fed every MotionEvent. A first finger down picks a
 * mode through beginTouch, and each move then updates the fields relative to snapshots taken at
 * that down. A finger going up ends the gesture and calls the listener. Every touch point is
 * shifted by touchOffset before use.
 */
package app.collage.touch;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.collage.assets.GeometryUtils;

import ru.dalvalia.android.blendcollage.free.R;

public class TouchTransformer {

	/**
	 * 0 means no gesture, 1 dragging the item, and 2 rotating and scaling around translation.
	 */
	public byte touchMode;
	/**
	 * bounds is in the item's own space and is tested against points mapped through the inverse of
	 * baseMatrix.
	 */
	public RectF bounds, tempBounds;
	public Matrix baseMatrix;
	public Matrix matrix;
	public boolean locked;
	/**
	 * Centre of the rotate/scale handle in view coordinates, tested against the unmapped touch
	 * point.
	 */
	public float[] handlePoint;
	public float handleRadius, slop;
	public View view;
	public GestureDetector gestureDetector;
	public TouchListener listener;

	public PointF scale, translation;
	public PointF scaleAtDown, translationAtDown;
	public PointF touchDownPoint;
	public float rotation, rotationAtDown;

	public PointF touchOffset;

	public float startDistance, startAngle, minSize;
	/**
	 * Movement below this many pixels, per axis or in distance, still counts as a tap; the
	 * constructor loads it from a dimension resource when the view has resources, otherwise it
	 * stays 10.
	 */
	public float minMoveDistance;
	/**
	 * True until the first move past the isSmallMove thresholds; nothing in this class sets it
	 * back.
	 */
	public boolean tapOnly;
    
	public TouchTransformer(View view, TouchListener listener, GestureDetector gestureDetector) {
		this.view = view;
		this.gestureDetector = gestureDetector;
		this.listener = listener;
		this.enabled = true;
		this.locked = false;
		this.rotation = 0.0f;
		this.rotationAtDown = 0.0f;
		this.tapOnly = true;
		matrix = new Matrix();
		baseMatrix = new Matrix();
		bounds = new RectF();
		tempBounds = new RectF();
		scale = new PointF(1.0f, 1.0f);
		translation = new PointF(0.0f, 0.0f);
		scaleAtDown = new PointF(1.0f, 1.0f);
		translationAtDown = new PointF(0.0f, 0.0f);
		touchDownPoint = new PointF();
		touchOffset = new PointF(0.0f, 0.0f);
		handlePoint = new float[2];
		handleRadius = 0.0f;
		slop = 0.0f;
		minSize = 0.0f;
		touchMode = 0;
		minMoveDistance = 10.0f;
		if (view != null) {
			Resources res = view.getResources();
			if (res != null)
				minMoveDistance = res.getDimensionPixelSize(R.dimen.project_min_move_touch);
		}
	}

	/**
	 * Snapshots rotation, translation and scale, then picks a mode. When not locked, the handle is
	 * tested first and then a band of width 2*slop around the edge of bounds, either starting
	 * rotate/scale. A point inside bounds starts a drag, and a point outside everything clears
	 * locked without changing touchMode.
	 */
	private void beginTouch(float x, float y) {
		rotationAtDown = rotation;
		translationAtDown.set(translation);
		scaleAtDown.set(scale);
		RectF r = new RectF();
		Matrix m = new Matrix();
		// Inverting baseMatrix takes the view point into the item's own space so it can be
		// compared with bounds.
		baseMatrix.invert(m);
		float[] xy = {x, y};
		m.mapPoints(xy);
		if (!locked) {
			r.set(handlePoint[0] - handleRadius, handlePoint[1] - handleRadius, 
					handlePoint[0] + handleRadius, handlePoint[1] + handleRadius);
			if (r.contains(x, y)) {
				// Baselines are measured from translation, which acts as the pivot for later moves
				// in this mode.
				startDistance = GeometryUtils.distance(translation.x, translation.y, x, y);
				startAngle = GeometryUtils.angle(translation.x, translation.y, x, y);
				touchMode = 2;
				return;
			}
		}
		if (!locked) {
			r.set(bounds);
			// Example: with bounds 0..100 and slop 5, local x in -5..105 passes here but 5..95
			// fails the shrunken test below, leaving the edge band for rotate/scale.
			r.inset(-slop, -slop);
			if (r.contains(xy[0], xy[1])) {
				r.set(bounds);
				r.inset(+slop, +slop);
				if (!r.contains(xy[0], xy[1])) {
					startDistance = GeometryUtils.distance(translation.x, translation.y, x, y);
					startAngle = GeometryUtils.angle(translation.x, translation.y, x, y);
					touchMode = 2;
					return;
				}
			}
		}
		if (bounds.contains(xy[0], xy[1])) {
			touchDownPoint.set(x, y);
			touchMode = 1;
		} else
			locked = false;
	}

	/**
	 * Always returns true so the view keeps receiving the rest of the stream, and forwards each
	 * event to gestureDetector after updating the transform.
	 */
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			beginTouch(event.getX() - touchOffset.x, event.getY() - touchOffset.y);
			break;
		// A second finger switches to rotate/scale from any mode, rebasing the snapshots on the
		// two-finger spacing and rotation.
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = 2;
			rotationAtDown = rotation;
			translationAtDown.set(translation);
			scaleAtDown.set(scale);
			startAngle = GeometryUtils.rotation(event);
			startDistance = GeometryUtils.spacing(event);
			break;
		case MotionEvent.ACTION_MOVE: {
			float dist, angle;
			if (touchMode == 1) {
				if (!isSmallMove(event, 0.0f, 0.0f)) {
					tapOnly = false;
					// Example: down at x 50, finger now at x 80, translation at down 200 gives
					// 230.
					translation.x = translationAtDown.x - (touchDownPoint.x - (event.getX() - touchOffset.x));
					translation.y = translationAtDown.y - (touchDownPoint.y - (event.getY() - touchOffset.y));
				}
			} else if (touchMode == 2) {
				if (event.getPointerCount() == 1) {
					dist = GeometryUtils.distance(translation.x, translation.y, event.getX() - touchOffset.x, event.getY() - touchOffset.y);
					angle = GeometryUtils.angle(translation.x, translation.y, event.getX() - touchOffset.x, event.getY() - touchOffset.y);
				} else if (event.getPointerCount() >= 2) {
					dist = GeometryUtils.spacing(event);
					angle = GeometryUtils.rotation(event);
				} else {
					return true;
				}
				if (!isSmallMove(event, dist, angle)) {
					tapOnly = false;
					// Below 10 px the ratio is skipped, so a finger right on the pivot cannot
					// collapse the scale; e.g. startDistance 100, dist 150 and scaleAtDown 1 give
					// 1.5.
					if (dist > 10) {
						scale.x = scaleAtDown.x * (dist / startDistance);
						scale.y = scaleAtDown.y * (dist / startDistance);
					}
					// Snaps to a multiple of 90 within about 2 degrees, for example 89 becomes 90,
					// -89 becomes -90 and 181 becomes 180.
					rotation = rotationAtDown - (startAngle - angle);
					// Стыкуем повороты
					if (Math.round(rotation) % 90 >= 88)
						rotation = (1 + (Math.round(rotation) / 90)) * 90;
					else if (Math.round(rotation) % 90 <= -88)
						rotation = ((Math.round(rotation) / 90) - 1) * 90;
					else if (Math.abs(Math.round(rotation) % 90) <= 2)
						rotation = (Math.round(rotation) / 90) * 90;
				}
			}
			// This runs on every move, even with no gesture active, so the listener and view
			// refresh regardless.
			if (listener != null)
				listener.onTransformChanged();
			if (view != null)
				view.invalidate();
			break;
		}
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, and a remaining finger moves nothing until a new
		// down.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			if (listener != null)
				listener.onTransformEnd();
			break;
		}
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Returns true only while tapOnly holds and the motion stays under the thresholds. In a drag,
	 * both axis offsets must be under minMoveDistance; with 10, a move of 6 px in x and 12 px in y
	 * is not small. In rotate/scale, the distance change must stay under minMoveDistance and the
	 * angle change under 8.
	 */
	public boolean isSmallMove(MotionEvent event, float dist, float angle) {
		if (!tapOnly)
			return false;
		if (touchMode == 1) { // Перемещение
			return Math.abs(touchDownPoint.x - (event.getX() - touchOffset.x)) < minMoveDistance &&
					Math.abs(touchDownPoint.y - (event.getY() - touchOffset.y)) < minMoveDistance;
		} else if (touchMode == 2) { // Поворот/масштабирование
			return Math.abs(dist - startDistance) < minMoveDistance && Math.abs(startAngle - angle) < 8.0f;
		}
		return false;
	}

	/**
	 * Ends any gesture in progress, unlocks, and re-reads the item's transform like update().
	 */
	public void reset() {
		touchMode = 0;
		locked = false;
		update();
	}

	/**
	 * Re-reads the item's transform through the listener, as at the end of a gesture.
	 */
	public void update() {
		if (listener != null)
			listener.onTransformEnd();
	}

	public boolean enabled;
}
