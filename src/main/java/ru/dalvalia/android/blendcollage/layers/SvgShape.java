/*
 * Clipart layer that draws a parsed SVG picture with an outline path underneath for shadow and
 * strokes. setResource loads both from resource ids and takes the shape's natural size from the
 * path's bounds, so getWidth and getHeight stay zero until a picture is loaded. Every drawing path
 * goes through drawShape: draw on the page, onDrawOverlay on a scaled canvas, and createBitmap and
 * render into a new bitmap padded by the stroke width. Ids are saved as resource names and
 * restored through setResource, and getText and setText use the same "svgId/pathId" form.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.collage.assets.ClipartResources;
import app.collage.assets.FileUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.svgpath.SvgPathLoader;
import app.xml.XmlNode;
import libs.picture.core.PictureWrapper;
import libs.picture.core.SvgParser;
import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.k.text.TextStyle;

public class SvgShape extends TextLayer {

	private PictureWrapper picture;

	private int svgResId;

	private int pathResId;
	public Path outlinePath;

	public RectF pathBounds;

	public SvgShape(ShapeCanvas controller) {
		super(controller);
		this.type = 5;
	}

	@Override
	public float getHeight() {
		return (this.picture != null) ? this.pathBounds.height() : 0.0F;
	}

	@Override
	public Bitmap createBitmap(int maxWidth, int maxHeight, TextStyle style) {
		if (this.picture == null || maxWidth <= 0 || maxHeight <= 0) {
			return null;
		}

		try {
			// Compute bitmap size
			RectF bounds = new RectF(0, 0, maxWidth, maxHeight);
			RectF fitBounds = new RectF();
			// The shape's natural size is fitted into the requested box, and the fitted size sets
			// the drawing scale.
			GeometryUtils.fitRectCrop(bounds, fitBounds, getWidth(), getHeight());

			style.buildPaints(getHeight() / 1.5F);

			// The stroke radius is scaled from natural size to fitted size and padded on every
			// side; a 200x100 shape fitted to 400x200 with radius 5 gives 10 and a 420x220 bitmap.
			float clipRadius = style.getStrokeRadius() * (fitBounds.height() / getHeight());

			// Width and height are read before left and top are moved below, because moving them
			// changes width() and height().
			float x0 = fitBounds.width();
			float y0 = fitBounds.height();
			if (x0 <= 0 || y0 <= 0)
				return null;

			Bitmap bitmap = Bitmap.createBitmap(Math.round(fitBounds.width() + clipRadius * 2),
					Math.round(fitBounds.height() + clipRadius * 2), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(Color.TRANSPARENT);

			// Draw the shape
			canvas.save();
			try {
				// Offset by the stroke margin
				fitBounds.left = clipRadius;
				fitBounds.top = clipRadius;

				drawShape(canvas, 0, x0 / getWidth(), y0 / getHeight(), fitBounds, style);
			} finally {
				canvas.restore();
			}

			return bitmap;
		} catch (Throwable error) {
			Logger.logException(error);
		}
		return null;
	}

	@Override
	public Bitmap render(PointF offset) {
		if (this.picture == null) {
			return null;
		}

		try {
			// Compute bitmap size
			float maxX = Math.max(FileUtils.displayWidth / 1.7777F, 140);
			RectF bounds = new RectF(0, 0, maxX, maxX);
			RectF fitBounds = new RectF();
			GeometryUtils.fitRectCrop(bounds, fitBounds, getWidth(), getHeight());

			this.font.buildPaints(getHeight() / 1.5F);

			float clipRadius = this.font.getStrokeRadius() * (fitBounds.height() / getHeight());
			float x0 = fitBounds.width();
			float y0 = fitBounds.height();
			if (x0 <= 0 || y0 <= 0) {
				return null;
			}

			Bitmap bitmap = Bitmap.createBitmap(Math.round(fitBounds.width() + clipRadius * 2), Math.round(fitBounds.height() + clipRadius * 2), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			bitmap.eraseColor(Color.TRANSPARENT);

			// Draw the shape
			canvas.save();
			try {
				// Offset by the stroke margin
				fitBounds.left = clipRadius;
				fitBounds.top = clipRadius;
				// Tells the caller how far the shape sits from the bitmap's top-left corner
				// because of the stroke padding.
				offset.set(fitBounds.left, fitBounds.top);

				drawShape(canvas, 0, x0 / getWidth(), y0 / getHeight(), fitBounds, this.font);
			} finally {
				canvas.restore();
			}

			return bitmap;
		} catch (Throwable error) {
			Logger.logException(error);
		}
		return null;
	}

	/**
	 * Reloads only when the SVG id changes. A new path id with the same SVG id is ignored. pathBounds
	 * must already exist, which init ensures.
	 */
	public void setResource(int svgResId, int pathResId) {
		if (this.svgResId != svgResId) {
			this.picture = null;
			System.gc();

			this.svgResId = svgResId;
			this.picture = SvgParser.fromResource(BlendCollageMaker.appContext.getResources(), this.svgResId);
			this.pathResId = pathResId;
			this.outlinePath = SvgPathLoader.loadPath(BlendCollageMaker.appContext.getResources(), this.pathResId);
			// pathBounds is filled from the outline path, so the path sets the size used for
			// layout while the picture is drawn inside it.
			this.outlinePath.computeBounds(this.pathBounds, false);
			// Paints are rebuilt for the new height, with the same divisor used by the other
			// drawing paths.
			this.font.buildPaints(getHeight() / 1.5F);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		try {
			// Draws with the layer's own rotation, per-axis scale, bounds and style.
			drawShape(canvas, this.angle, this.scale[0], this.scale[1], this.bounds, this.font);
		} finally {
			canvas.restore();
		}
	}

	public void drawShape(Canvas canvas, float angle, float scaleX, float scaleY, RectF bounds, TextStyle style) {
		if (this.picture == null)
			return;

		// Setup flip
		if (this.flipX && this.flipY) {
			// Flipping negates the scale, so the origin moves to the far edge to keep the mirrored
			// shape inside the same box.
			canvas.translate(bounds.left + this.pathBounds.width() * scaleX, bounds.top + this.pathBounds.height() * scaleY);
			scaleX = -scaleX;
			scaleY = -scaleY;
		} else if (this.flipX && !this.flipY) {
			canvas.translate(bounds.left + this.pathBounds.width() * scaleX, bounds.top);
			scaleX = -scaleX;
			// A mirror on a single axis reverses the direction of rotation, so the angle is
			// negated; flipping both axes equals a half turn and keeps the angle.
			angle = -angle;
		} else if (!this.flipX && this.flipY) {
			canvas.translate(bounds.left, bounds.top + this.pathBounds.height() * scaleY);
			scaleY = -scaleY;
			angle = -angle;
		} else {
			canvas.translate(bounds.left, bounds.top);
		}

		// Setup scale
		canvas.scale(scaleX, scaleY);

		// Setup rotation
		canvas.rotate(angle, this.pathBounds.centerX(), this.pathBounds.centerY());

		// Draw the shadow
		if (style.shadowPaint != null) {
			// Shadow, inner stroke and outer stroke are drawn in that order under the picture, and
			// each is skipped when the style has no paint for it.
			canvas.drawPath(this.outlinePath, style.shadowPaint);
		}

		// Draw internal stroke
		if (style.innerStrokePaint != null) {
			canvas.drawPath(this.outlinePath, style.innerStrokePaint);
		}

		// Draw external stroke
		if (style.outerStrokePaint != null) {
			canvas.drawPath(this.outlinePath, style.outerStrokePaint);
		}

		// Draw the picture
		canvas.drawPicture(this.picture.getPicture());
	}

	@Override
	public void onDrawOverlay(Canvas canvas, int width, int height, Matrix state) {
		if (this.picture == null) {
			return;
		}
		System.gc();

		RectF bounds = new RectF();
		try {
			// Maps page pixels to the target canvas: a 1000-pixel page on a 500-pixel canvas gives
			// 0.5.
			float sx = (float) width / this.owner.surface.pixelWidth;
			float sy = (float) height / this.owner.surface.pixelHeight;
			// Left and top are floored and right and bottom rounded up so the box covers whole
			// pixels; left 101 becomes 50 and right 301 becomes 151. If this throws, bounds stays
			// empty and the shape is drawn at zero scale.
			bounds.set((float) Math.floor(this.bounds.left * sx), (float) Math.floor(this.bounds.top * sy), (float) Math.ceil(this.bounds.right * sx), (float) Math.ceil(this.bounds.bottom * sy));
		} catch (Throwable error) {
			Logger.logException(error);
		}

		try {
			canvas.save();
			try {
				drawShape(canvas, this.angle, bounds.width() / getWidth(), bounds.height() / getHeight(), bounds, this.font);
			} finally {
				canvas.restore();
			}
		} catch (Throwable error) {
			Logger.logException(error);
		}
	}

	@Override
	public void writeTo(XmlNode layer) {
		if (layer != null) {
			super.writeTo(layer);

			// Ids are stored as resource names and looked up again by name in readFrom.
			layer.addChild("SVGResId").text = ClipartResources.findResourceName(this.svgResId, ClipartResources.SECONDARY_CLIPART);
			layer.addChild("PathResId").text = ClipartResources.findResourceName(this.pathResId, ClipartResources.SECONDARY_CLIPART);

			this.font.saveTo(layer.addChild("Style"));
		}
	}

	@Override
	public void readFrom(XmlNode layer, boolean forReset) {
		if (layer != null) {
			super.readFrom(layer, forReset);
			// The style loads before setResource because setResource rebuilds the paints from it.
			this.font.loadFrom(layer.getChild("Style"));

			XmlNode svgNode = layer.getChild("SVGResId");
			XmlNode pathNode = layer.getChild("PathResId");
			// The resource is loaded only when both ids are present; otherwise the current picture
			// is kept.
			if (svgNode != null && pathNode != null) {
				int svgResId = ClipartResources.findResourceId(svgNode.text, ClipartResources.SECONDARY_CLIPART);
				int pathResId = ClipartResources.findResourceId(pathNode.text, ClipartResources.SECONDARY_CLIPART);
				this.setResource(svgResId, pathResId);
			}

			updateBounds();
		}
	}

	@Override
	public void setText(String value) {
		if (value == null)
			return;
		// Expects "svgId/pathId", the form getText produces. Fewer than two parts is
		// ignored. A non-numeric part throws NumberFormatException.
		String[] items = value.split("/");

		if (items == null || items.length <= 1)
			return;
		setResource(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
	}

	@Override
	public float getWidth() {
		return (this.picture != null) ? this.pathBounds.width() : 0;
	}

	@Override
	public boolean init() {
		super.init();

		this.paint.setColor(0xffe4e4e4);
		// An id of 0 means nothing is loaded, so the first setResource with a nonzero SVG id
		// loads; calling it with 0 does nothing.
		this.svgResId = 0;
		this.pathResId = 0;
		this.font = new TextStyle();
		// setResource writes into this rectangle, so init must run first.
		this.pathBounds = new RectF();
		// New clipart starts with no strokes and no shadow.
		this.font.outerStrokeWidth = 0;
		this.font.innerStrokeWidth = 0;
		this.font.shadowRadius = 0;
		this.outlinePath = null;

		return true;
	}

	@Override
	public void onRelease() {
	}

	@Override
	public boolean release() {
		this.font = null;
		this.picture = null;
		this.outlinePath = null;
		this.pathBounds = null;

		// After this, width and height read 0 because the picture is gone.
		return super.release();
	}

	@Override
	public String getText() {
		return this.svgResId + "/" + this.pathResId;
	}

	public void updateScale() {
		// Rebuilds the paints for the current height, as setResource does after a load.
		this.font.buildPaints(getHeight() / 1.5F);
	}

	// Fit into the middle third of the page
	public void centerInSurface() {
		if (this.picture == null) {
			return;
		}

		RectF limitBounds = new RectF();
		RectF fitBounds = new RectF();
		int width = this.owner.surface.pixelWidth;
		int height = this.owner.surface.pixelHeight;
		// For a 900-pixel-wide page the box runs from 300 to 600.
		limitBounds.set(width / 3.0F, height / 3.0F, width - width / 3.0F, height - height / 3.0F);

		// Apply the rotation
		if (this.angle != 0) {
			Matrix state = new Matrix();
			if (this.matrix.invert(state)) {
				// Maps the box through the inverse of the layer matrix, so the fit is done in the
				// layer's unrotated frame.
				state.mapRect(limitBounds);
			}
		}

		// Fit to area
		GeometryUtils.fitRectCrop(limitBounds, fitBounds, getWidth(), getHeight());
		// An empty fit leaves centre and scale as they were, but the bounds are still recomputed.
		if (fitBounds.width() > 0) {
			this.center[0] = fitBounds.centerX();
			this.center[1] = fitBounds.centerY();
			this.scale[0] = fitBounds.width() / getWidth();
			this.scale[1] = fitBounds.height() / getHeight();
		}
		updateBounds();
	}

}
