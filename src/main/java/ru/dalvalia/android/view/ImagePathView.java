/*
 * Shows a bitmap fitted inside the view's padding and lets the user edit a BrushPath over it,
 * either as a freehand contour (path mode 0), as a movable, scalable and rotatable shape (mode 1,
 * through the inner ShapeEditor), or by starting a fresh contour on the next touch (mode 2). The
 * bitmap's on-screen rectangle is computed lazily on the first draw after loading, and it feeds
 * touch clamping, path sizing and the blur radius. In mask mode, touches are ignored and the
 * bitmap is composited through the blurred path instead of being outlined.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.collage.assets.GeometryUtils;
import app.collage.assets.ImageItem;
import app.brush.BrushPath;
import app.collage.touch.TouchListener;
import app.collage.touch.TouchTransformer;

import ru.dalvalia.android.blendcollage.free.R;

public class ImagePathView extends View {
	/**
	 * Current image; null means nothing is drawn.
	 */
	private Bitmap bitmap;
	/**
	 * Rectangle in view coordinates where the bitmap is drawn; path coordinates are relative to
	 * its top-left corner.
	 */
	private Rect bounds;
	private RectF boundsF;
	/**
	 * Size of the bounds, used as the upper clamp for contour touch points.
	 */
	private int maskWidth;
	private int maskHeight;
	private Paint bitmapPaint;
	private BrushPath path;
	// кисть рисования пути
	private Paint strokePaint;
	// цвет заливки неприкрытой области
	private Paint fillPaint;
	// маска закраски
	private Paint maskPaint;
	private Paint multiplyPaint;
	private Paint filterPaint;
	
	private BlurMaskFilter blurFilter;
	
	// радиус размытия для краев маски
	private int blurRadius;
	// коэффициент альфа-прозрачности
	private int alphaMask;
	// текущий режим редактора
	private boolean drawMaskMode;
	// набрасывается ли новый путь
	private boolean drawing;
	
	private ImagePathCallback modeListener;
	
	private ShapeEditor shapeEditor;
	
	public ImagePathView(Context context) {
		super(context);
		initPaints();
	}
	
	public ImagePathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ImagePathView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}
	

	
//--- public override methods
	
	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(bitmap != null) {
			// Bounds stay empty from loading a bitmap until the next draw, which computes them from
			// the view size.
			if(bounds.width() < 1)
				updateBounds();
			
			if(drawMaskMode && !path.isEmpty()) {
				// The outer layer holds the bitmap at alphaMask opacity. The inner layer,
				// composited with MULTIPLY, keeps the layer's pixels only where the white blurred
				// path has alpha, because MULTIPLY's result alpha is the source alpha times the
				// destination alpha. The bitmap therefore fades out along the blurred edge and
				// disappears outside the path.
				canvas.saveLayer(boundsF, null, Canvas.ALL_SAVE_FLAG);
				try {
					canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
					canvas.saveLayer(boundsF, multiplyPaint, Canvas.ALL_SAVE_FLAG);
					try {
						// Path coordinates are image-relative, so the origin moves to the bitmap's
						// corner before the path is drawn.
						canvas.translate(bounds.left, bounds.top);
						// режим фигуры
						if(path.getMode() == 1)
							shapeEditor.draw(canvas, true);
						else {
							canvas.drawPath(path, maskPaint);
						}
					}
					finally { canvas.restore(); }
				}
				finally { canvas.restore(); }
			}
			else {
				canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
				switch(path.getMode()) {
				// режим рисования контура
				case 0:
					canvas.save();
					canvas.clipRect(bounds);
					canvas.translate(bounds.left, bounds.top);
					// While a stroke is still being drawn, or the contour is open, only the line
					// is shown. Once the contour is closed, the inverse fill darkens everything
					// outside it.
					if(!drawing && path.closed) {
						path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
						canvas.drawPath(path, fillPaint);
					}
					// Fill type is shared state on the path, so it is reset to EVEN_ODD before the
					// stroke and before any later mask draw.
					path.setFillType(Path.FillType.EVEN_ODD);
					canvas.drawPath(path, strokePaint);
					canvas.restore();
					break;
				// режим фигуры
				case 1:
					shapeEditor.draw(canvas, false);
					break;
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(!drawMaskMode) {
			// Converts to image-relative coordinates. With bounds.left at 40, a touch at x = 30
			// gives -10, which the contour branch clamps to 0.
			int x = Math.round(event.getX() - bounds.left);
			int y = Math.round(event.getY() - bounds.top);
			
			// новый путь: очищаем и переходим к рисованию контура
			if(path.getMode() == 2) {
				// Mode 2 is handled on the first touch after it is set: the path is cleared and
				// switched to contour mode. The same event then falls through into the contour
				// branch and starts the stroke.
				path.clear();
				path.setMode((byte) 0);
				if(modeListener != null)
					modeListener.onPathReady(this);
			}
			
			if(path.getMode() == 0) {
				if(x < 0) x = 0;
				if(y < 0) y = 0;
				if(x > maskWidth) x = maskWidth;
				if(y > maskHeight) y = maskHeight;
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					drawing = true;
					path.beginStroke(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					path.addPoint(x, y);
					break;
				case MotionEvent.ACTION_UP:
					path.endStroke(x, y);
					drawing = false;
					break;
				// Actions other than down, move and up (for example cancel) change nothing and
				// skip the redraw.
				default:
					return true;
				}
			}
			else if(path.getMode() == 1) {
				// The transformer receives the image origin as its offset so that shape touches
				// line up with the image-relative path.
				shapeEditor.shape.touchOffset.set(bounds.left, bounds.top);
				shapeEditor.shape.handleTouch(event);
			}
			else
				return true;
			invalidate();
		}
		return true;
	}
	
//--- private methods

	private void initPaints() {
		modeListener = null;
		maskWidth = 0;
		maskHeight = 0;
		bounds = new Rect();
		boundsF = new RectF();
		bitmapPaint = new Paint();
		bitmap = null;
		filterPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAlpha(255);
		filterPaint.setAntiAlias(true);
		filterPaint.setFilterBitmap(true);
		
		path = new BrushPath();
		// Tolerance and hit radius come from dimension resources in pixels.
		path.setTolerance(getResources().getDimensionPixelSize(R.dimen.path_view_touch_tolerance));
		path.setHitRadius(getResources().getDimensionPixelSize(R.dimen.path_view_tolerance_radius));
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Integer division runs first, so a 7 px dimension gives 7 / 5 * 4 = 4. Any result below 2
		// is raised to 2.
		strokePaint.setStrokeWidth(Math.max(2, 
			getResources().getDimensionPixelSize(R.dimen.path_view_line_width) / 5 * 4));
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setAlpha(108);
		
		maskPaint = new Paint();
		maskPaint.setColor(Color.WHITE);
		
		multiplyPaint = new Paint();
		multiplyPaint.setColor(Color.WHITE);
		multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
		blurRadius = 0;
		alphaMask = 255;
		drawMaskMode = false;
		drawing = false;

		// blurRadius was just set to 0, so this updates the mask blur only when the path carries a
		// nonzero blur. Even then, updateBlur does nothing until the bounds are known.
		setBlurRadius(path.getBlur());
		
		shapeEditor = new ShapeEditor(getContext());
	}
	
	private void updateBounds() {
		Rect rect = new Rect(getPaddingLeft(), getPaddingTop(),
			getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		if(bitmap != null) {
			bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect fitted = new Rect(rect);
			// The padded view area is fitted to the bitmap's width and height. The result becomes
			// the drawing bounds, the clamp limits and the size passed to path.resize.
			GeometryUtils.fitRect(fitted, fitted, bounds.width(), bounds.height());
			bounds.set(fitted);
			boundsF.set(bounds);
			maskWidth = bounds.width();
			maskHeight = bounds.height();
			path.resize(bounds);
			updateBlur();
		}
	}
	
	private void updateBlur() {
		final int sourceWidth = bounds.width();
		final int sourceHeight = bounds.height();
		if(sourceWidth > 0 && sourceHeight > 0) {
			blurFilter = null;
			// The sigma scales with the bitmap's on-screen size: (w + h) / 24 uses integer
			// division, and the result is multiplied by blurRadius / 20. For 600 x 480 bounds and
			// a blurRadius of 10, that gives 1080 / 24 = 45, then 45 * 0.5 = 22.5. A blurRadius of
			// 0 is raised to the minimum of 1.
			blurFilter = new BlurMaskFilter(Math.max(1, (sourceWidth + sourceHeight) / 24 * (blurRadius / 20f)), BlurMaskFilter.Blur.NORMAL);
			maskPaint.setMaskFilter(blurFilter);
		}
	}

//--- public methods
	
	public void refreshShape() {
		shapeEditor.refreshFromPath();
	}
	
	// загружает bitmap по указанному пути, либо освобождает текущий при пустом пути
	public void loadBitmap(final String imagePath, final boolean adjustSize) {
		if(imagePath != null) {
			// The bounds are emptied so the next onDraw refits them to the new bitmap's size.
			bitmap = ImageItem.decodeSampled(null, imagePath, Bitmap.Config.ARGB_8888,
					640, true, adjustSize);
			bounds.setEmpty();
			invalidate();
		}
		else if(bitmap != null) {
			// A null path releases the current bitmap without requesting a redraw.
			try { 
				bitmap.recycle();
				bitmap = null;
			}
			catch(Throwable e) { }
		}
	}
	
//--- public methods
	
	public int getAlphaMask() {
		return alphaMask;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public boolean getDrawMaskMode() {
		return drawMaskMode;
	}
	public BrushPath getPath() {
		return path;
	}


	
	public void setAlphaMask(int value) {
		if(alphaMask != value) {
			alphaMask = value;
			// alphaMask affects the bitmap only in mask mode; outside it, the bitmap stays fully
			// opaque.
			bitmapPaint.setAlpha(drawMaskMode ? value : 255);
			invalidate();
		}
	}
	
	public void setBlurRadius(int value) {
		if(blurRadius != value) {
			// The blur is stored on the path as well, so it travels with the path data. The redraw
			// happens only when the value actually changes.
			path.setBlur(value);
			blurRadius = value;
			updateBlur();
			invalidate();
		}
	}
	
	public void setDrawMaskMode(boolean value) {
		drawMaskMode = value;
		bitmapPaint.setAlpha(drawMaskMode ? alphaMask : 255);
		invalidate();
	}
	
	public void setOnPathViewModeListener(ImagePathCallback listener) {
		modeListener = listener;
	}
	
	public void setPath(BrushPath sourcePath) {
		// After the path is replaced, its own blur is reapplied and the shape transformer is
		// reseeded from it.
		path.copyFrom(sourcePath);
		setBlurRadius(path.getBlur());
		shapeEditor.refreshFromPath();
	}
	
	public void setPathData(String pathData) {
		path.loadFromString(pathData);
		setBlurRadius(path.getBlur());
		shapeEditor.refreshFromPath();
	}
	
	
	/**
	 * Keeps a TouchTransformer in sync with the path in shape mode. Scale and translation are
	 * baked into the path geometry, and rotation is kept in the transformer's matrix and the
	 * path's angle.
	 */
	class ShapeEditor {
		public Bitmap rotateIcon;
		public TouchTransformer shape; 
		private Paint borderPaint;
		
		public TouchListener handler = new TouchListener() {
			
			/** {@inheritDoc} */
			@Override
			public void onTransformEnd() {
				path.refreshBounds();
				updateCorner();
			}
			
			/** {@inheritDoc} */
			@Override
			public void onTransformChanged() {
				updateShapeTransform();
			}
		};
		
		public ShapeEditor(Context context) {
			rotateIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_rotate);
			shape = new TouchTransformer(ImagePathView.this, handler, null);
			// The grab radius is half the rotate icon's width, and the touch slop is a quarter of
			// that radius.
			shape.handleRadius = rotateIcon.getWidth() / 2;
			shape.slop = shape.handleRadius / 4f;
			shape.minSize = context.getResources().getDimensionPixelSize(R.dimen.mask_editor_shape_min_size);
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(0xffffa73d);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(strokePaint.getStrokeWidth());
			final int interval = context.getResources().getDimensionPixelSize(R.dimen.project_selection_intervals);
			borderPaint.setPathEffect(new DashPathEffect(new float[] { interval, interval }, 1));
		}
		
		public void draw(Canvas canvas, boolean asMask) {
			// When asMask is true, the caller has already moved the canvas into image
			// coordinates. Only the rotation matrix and the blurred mask paint are applied then.
			if(!asMask) {
				canvas.save();
				canvas.clipRect(bounds);
				// переносим точку отсчёта в начало оригинального изображения
				canvas.translate(bounds.left, bounds.top);
				// The rotation matrix is applied after moving to image coordinates, so the shape
				// rotates around its own center in image space.
				canvas.concat(shape.matrix);
				path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
				canvas.drawPath(path, fillPaint);
				path.setFillType(Path.FillType.EVEN_ODD);
				canvas.drawPath(path, strokePaint);
				// восстанавливаем значения оригинального холста
				canvas.restore();

				// The dashed border is drawn in a second pass without the clip, so it and the
				// rotate icon can extend past the image edges.
				canvas.save();
				try {
					// переносим начало координат в начало затрагиваемого изображения
					canvas.translate(bounds.left, bounds.top);
					canvas.concat(shape.matrix);
					canvas.drawRect(shape.bounds, borderPaint);
				}
				finally { canvas.restore(); }
				
				// The handle point is in image coordinates, so the bounds origin is added and half
				// the icon size is subtracted to center the icon.
				if(shape.touchMode == 0 && rotateIcon != null)
					canvas.drawBitmap(rotateIcon, 
						shape.handlePoint[0] - shape.handleRadius + bounds.left, 
						shape.handlePoint[1] - shape.handleRadius + bounds.top, null);
			}
			else {
				canvas.save();
				canvas.concat(shape.matrix);
				try {
					path.setFillType(Path.FillType.EVEN_ODD);
					canvas.drawPath(path, maskPaint);
				}
				finally { canvas.restore(); }
			}
		}

		public void refreshFromPath() {
			// In contour mode the transformer is left untouched. Otherwise it is seeded from the
			// path's stored angle and raw bounds, centered on them, and given unit scale.
			if(path.getMode() != 0) {
				shape.rotation = path.getAngle();
				shape.tempBounds.set(path.getRawBounds());
				shape.translation.x = shape.tempBounds.centerX();
				shape.translation.y = shape.tempBounds.centerY();
				shape.scale.set(1f, 1f);
				updateShapeTransform();
			}
		}
		
		private void updateCorner() {
			final float[] arr = shape.handlePoint;
			// The bottom-right corner of the border rectangle, which is already padded by
			// handleRadius, is rotated into place as the rotate handle.
			arr[0] = shape.bounds.right;
			arr[1] = shape.bounds.bottom;
			shape.matrix.mapPoints(arr);
		}
		
		private void updateShapeTransform() {
			float width = shape.tempBounds.width() * shape.scale.x;
			float height = shape.tempBounds.height() * shape.scale.y;
			// проверяем на поведеняние ограничений
			if(width < shape.minSize || height < shape.minSize) {
				if (width < shape.minSize) {
					shape.scale.x = shape.minSize / shape.tempBounds.width();
					shape.scale.y = shape.scale.x;
				} else if (height < shape.minSize) {
					shape.scale.x = shape.minSize / shape.tempBounds.height();
					shape.scale.y = shape.scale.x;
				}
				width = shape.tempBounds.width() * shape.scale.x;
				height = shape.tempBounds.height() * shape.scale.y;
			}

			shape.bounds.set(shape.translation.x - width / 2f, 
				shape.translation.y - height / 2f,
				shape.translation.x + width / 2f, 
				shape.translation.y + height / 2f);
			
			shape.matrix.reset();
			// The matrix is used as scratch: first the path is scaled so its bounds match width x
			// height, then it is translated so its top-left corner meets shape.bounds.
			final RectF pathBounds = new RectF();
			path.computeBounds(pathBounds, false);
			shape.matrix.setScale(width / pathBounds.width(), height / pathBounds.height());
			path.transform(shape.matrix);
			path.computeBounds(pathBounds, false);
			shape.matrix.setTranslate(shape.bounds.left - pathBounds.left, shape.bounds.top - pathBounds.top);
			path.transform(shape.matrix);
			path.setAngle(shape.rotation);
			shape.matrix.reset();
			// Only the rotation around the shape's center stays in the matrix, and draw applies
			// it.
			shape.matrix.setRotate(shape.rotation, shape.translation.x, shape.translation.y);
			// The border is grown by the handle radius on every side so that the corner handle
			// sits outside the shape.
			shape.bounds.inset(-shape.handleRadius, -shape.handleRadius);
			updateCorner();
		}
		
	} 

}
