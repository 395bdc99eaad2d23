/*
 * Keeps a text layer's lines, size and alignment, and draws them through its TextRenderer both on
 * the live canvas and into standalone bitmaps. updateLayout folds the vertical scale factor into
 * textSize, lays the lines out again into textBounds, rebuilds gradients at the layer's top-left
 * and resets the scale to 1, so a scale gesture becomes a larger font rather than a stretched
 * image. render and createBitmap lay the text out for an off-screen rectangle, draw it and then
 * call updateLayout to restore textBounds, which the layer's width and height are read from. The
 * saved size is divided by the surface pixel height and multiplied back on read, so a layer keeps
 * its proportion on surfaces of other heights.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.collage.assets.FileUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.k.text.TextRenderer;
import ru.dalvalia.android.blendcollage.k.text.TextStyle;

/**
 * Text layer of type 3. Its lines are laid out by a TextRenderer into textBounds, and the same
 * renderer is also used as the layer's font style.
 */
public class TextLayer2 extends TextLayer {
	//--- Public fields:
	public String[] lines;
	/**
	 * Filled by renderer.layout; getWidth and getHeight read it.
	 */
	public RectF textBounds;
	public TextRenderer renderer;
	/**
	 * Font size in surface pixels; init sets it from the display, e.g. (1080 + 1920) / 30 = 100.
	 */
	public float textSize;
	public Paint.Align align;
	//--- Constructor:
	public TextLayer2(ShapeCanvas owner) {
		super(owner);
		this.type = 3;
	}
	//--- Public methods:
	@Override public void onRelease() {
		//
	}
	public void updateLayout() {
		// scale[1] is the vertical factor, so a size of 100 at scale 1.5 becomes 150. The scale is
		// reset below so that the factor is not applied twice.
		this.textSize *= this.scale[1];
		this.renderer.layout(this.lines, this.textSize, this.align, this.textBounds);
		// Gradients are placed at the layer's top-left because draw passes those same offsets to
		// the renderer.
		this.renderer.createGradients(this.lines, this.bounds.left, this.bounds.top);
		this.scale[1] = this.scale[0] = 1.0f;
		this.updateBounds();
	}
	@Override public boolean init() {
		this.lines = null;
		this.textBounds = new RectF();
		this.textSize = (FileUtils.displayWidth + FileUtils.displayHeight) / 30;
		this.renderer = new TextRenderer();
		this.font = this.renderer;
		this.align = Paint.Align.CENTER;
		return super.init();
	}
	@Override public boolean release() {
		this.font = null;
		this.lines = null;
		this.textBounds = null;
		return super.release();
	}
	@Override public String getText() {
		return this.text;
	}
	/**
	 * A null value clears the text but leaves the previous lines in place.
	 */
	@Override public void setText(String value) {
		this.text = value;
		if ((this.text != null))
			this.lines = this.text.split("\n");
	}
	@Override public float getWidth() {
		if ((this.textBounds.width() > 0))
			return this.textBounds.width();
		else
			return 0;
	}
	/**
	 * Falls back to the layer bounds, then to 40, so a layer with no laid-out text still has a
	 * nonzero height.
	 */
	@Override public float getHeight() {
		if ((this.textBounds.height() > 0))
			return this.textBounds.height();
		else if ((this.bounds.width() > 0))
			return this.bounds.height();
		else
			return 40;
	}
	@Override public Bitmap render(PointF offsetPtr) {
		Bitmap result = null;
		offsetPtr.set(0, 0);
		try {
			if ((this.lines != null)) {
				// The preview square is the display width divided by 1.7777, with a minimum of
				// 140; a 1080 px display gives about 607.5. Text larger than that square is fitted
				// into it, and smaller text keeps its own bounds.
				final float size = Math.max((FileUtils.displayWidth / 1.7777f), 140);
				RectF area = new RectF(0, 0, size, size);
				RectF rect = new RectF();
				if ((this.textBounds.width() > size) || (this.textBounds.height() > size))
					GeometryUtils.fitRectCrop(area, rect, this.getWidth(), this.getHeight());
				else
					rect.set(this.textBounds);
				final float w = rect.width();
				final float h = rect.height();
				if ((w > 0) && (h > 0)) {
					// The font size is the rectangle height shared across the lines, e.g. 600 / 3
					// lines = 200.
					this.renderer.layout(this.lines, (rect.height() / this.lines.length), this.align, rect);
					this.renderer.createGradients(this.lines, 0, 0);
					result = Bitmap.createBitmap(Math.round(rect.width()), Math.round(rect.height()), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(result);
					result.eraseColor(Color.TRANSPARENT);
					this.renderer.draw(canvas, this.lines, this.align, rect, 0, 0);
					// The layout above targeted the preview rectangle, so this lays the text out
					// into textBounds again.
					this.updateLayout();
				}
			}
		}
		catch (Throwable exc) {
			Logger.logException(exc);
			// Any failure returns null, even when a bitmap was created before the exception.
			result = null;
		}
		return result;
	}
	@Override public Bitmap createBitmap(int width, int height, TextStyle style) {
		Bitmap result = null;
		try {
			if ((this.lines != null) && (width > 0) && (height > 0)) {
				// shift is taken from the height used for the font size and grows by 8% of the
				// requested height on each pass; it is added after each layout, so the first
				// attempt uses the full height. For example, for a request of 200x100 the area is
				// 200x80. With two lines the font tries 40, then 36, and so on, until the width is
				// under 220 and the height under 110.
				float shift = 0;
				RectF area = new RectF(0, 0, width, (height * 0.8f));
				RectF rect = new RectF();
				GeometryUtils.fitRectCrop(area, rect, this.getWidth(), this.getHeight());
				float w = rect.width();
				float h = rect.height();
				if ((w > 0) && (h > 0)) {
					// shrink the text until it fits into 110% of the requested size
					do {
						do {
							this.renderer.layout(this.lines, ((h - shift) / this.lines.length), this.align, rect);
							shift += (0.08f * height);
						}
						while ((rect.width() >= (1.1f * width)));
					}
					while ((rect.height() >= (1.1 * height)));
					this.renderer.createGradients(this.lines, 0, 0);
					result = Bitmap.createBitmap(Math.round(rect.width()), Math.round(rect.height()), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(result);
					result.eraseColor(Color.TRANSPARENT);
					this.renderer.draw(canvas, this.lines, this.align, rect, 0, 0);
					// Restores textBounds and the live font size after laying out for the bitmap.
					this.updateLayout();
				}
			}
		}
		catch (Throwable exc) {
			Logger.logException(exc);
			result = null;
		}
		return result;
	}
	@Override public void draw(Canvas canvas) {
		if ((this.textBounds.width() > 0) && (this.textBounds.height() > 0)) {
			super.draw(canvas);
			// The renderer draws at the layer's top-left, matching the gradient origin set in
			// updateLayout.
			this.renderer.draw(canvas, this.lines, this.align, this.textBounds, this.bounds.left, this.bounds.top);
			canvas.restore();
			if ((this.clipPoints != null))
				canvas.restore();
		}
	}
	@Override public void onDrawOverlay(Canvas canvas, int width, int height, Matrix matrix) {
		System.gc();
		try {
			// Converts from surface pixels to the overlay size; a surface 2000 high drawn into
			// 1000 gives sy = 0.5, so a size of 100 becomes 50. The scaled values stay on the
			// layer afterwards.
			final float sx = ((float) width / this.owner.surface.pixelWidth);
			final float sy = ((float) height / this.owner.surface.pixelHeight);
			this.center[0] *= sx;
			this.center[1] *= sy;
			this.bounds.set((this.bounds.left * sx), (this.bounds.top * sy), (this.bounds.right * sx), (this.bounds.bottom * sy));
			this.textSize *= sy;
		}
		catch (Throwable exc) {
			Logger.logException(exc);
		}
		// The layout is redone even if the scaling step failed, so textBounds match the current
		// fields before drawing.
		this.updateLayout();
		this.draw(canvas);
	}
	@Override public void writeTo(XmlNode node) {
		if ((node != null)) {
			super.writeTo(node);
			node.addChild("Text").text = this.getText();
			// The size is stored relative to the surface pixel height, e.g. 150 / 3000 = 0.05.
			node.addChild("Size").text = Float.toString(this.textSize / this.owner.surface.pixelHeight);
			node.addChild("Align").text = this.align.toString();
			this.font.saveTo(node.addChild("Style"));
		}
	}
	@Override public void readFrom(XmlNode node, boolean forReset) {
		if ((node != null)) {
			super.readFrom(node, forReset);
			// The scale is reset before updateLayout so that a leftover factor does not multiply
			// the loaded size.
			this.scale[1] = this.scale[0] = 1;
			this.setText(node.getChild("Text").text);
			this.textSize = Float.parseFloat(node.getChild("Size").text) * this.owner.surface.pixelHeight;
			this.align = Paint.Align.valueOf(node.getChild("Align").text);
			this.font.loadFrom(node.getChild("Style"));
			// Layout runs after the style is loaded, so textBounds reflect the loaded style's
			// strokes and fill.
			this.updateLayout();
		}
	}
}
