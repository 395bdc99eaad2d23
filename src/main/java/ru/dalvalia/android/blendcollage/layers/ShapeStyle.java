/*
 * Holds the paints that fill and outline the page's shapes, the combined path they are drawn
 * along, and the logic that pans the page inside its view. updateStyle fits the shadows and the
 * fill shader to the page size, and updateSize does the same for an output size. rebuildPath
 * gathers the shape paths. drawOutline and drawStyled then paint that path, or the whole area when
 * the path is empty or a rectangle is forced.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.k.text.FillStyle;

public class ShapeStyle {

	public CollagePage collage;

	// 1: shadow layer on the fill paint, 2: extra outline paint drawn below the fill
	public byte glowMode;

	public Paint fillPaint;
	public Paint shadowPaint;
	public FillStyle fillStyle;

	/**
	 * Corner rounding for both paints; while it is null, setPathEffect clears any effect and
	 * corners stay sharp.
	 */
	public CornerPathEffect corners;
	
	private Path path;
	private PointF lastTouch;
	private int pathCount;


	public ShapeStyle(CollagePage collage) {
		
		this.collage = collage;
		this.glowMode = 1;
		
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.fillStyle = new FillStyle();
		
		this.path = new Path();
		this.lastTouch = new PointF();
		this.pathCount = 0;
		
		updateStyle();
	}
	
	public void updateStyle() {
		shadowPaint.setColor(0xFFFFFFFF);
		shadowPaint.setPathEffect(corners);
		// Blur radii grow with the page size: 1000 plus 1500 pixels gives 10 for the outline
		// shadow and round(12.5) = 13 for the fill glow.
		shadowPaint.setShadowLayer(Math.round((collage.pixelWidth + collage.pixelHeight) * 0.004d), 0, 0, 0xFF222222);
		fillPaint.setPathEffect(corners);
        fillPaint.setShader(fillStyle.createShader(collage.pixelWidth, collage.pixelHeight));
		if (glowMode == 1) fillPaint.setShadowLayer(Math.round((collage.pixelWidth + collage.pixelHeight) * 0.005d), 0, 0, 0xFF000000);
		else fillPaint.setShadowLayer(0, 0, 0, 0xFF000000);
	}

	public void updateSize(int clipWidth, int clipHeight) {
		shadowPaint.setColor(0xFFFFFFFF);
		shadowPaint.setShadowLayer(Math.round((clipWidth * 1.005d + clipHeight * 1.005d) * 0.004d), 0, 0, 0xFF222222);
        // The shader uses the output size enlarged by 0.5%, the same factor drawOutline draws its
        // rectangles with, so the fill covers the whole drawn area.
        fillPaint.setShader(fillStyle.createShader((int)(clipWidth * 1.005d), (int)(clipHeight * 1.005d)));
		if (glowMode == 1) fillPaint.setShadowLayer(Math.round((clipWidth * 1.005d + clipHeight * 1.005d) * 0.005d), 0, 0, 0xFF000000);
		else fillPaint.setShadowLayer(0, 0, 0, 0xFF000000);
	}

	public void drawOutline(Canvas canvas, int clipWidth, int clipHeight, boolean alwaysDrawRect) {
		if (collage == null || canvas == null) return;
		// Path effects are left as they were last set, unlike drawStyled, which sets them in each
		// branch.
		if (pathCount < 1 || alwaysDrawRect) {
			if (glowMode == 2) canvas.drawRect(0, 0, (int)(clipWidth * 1.005d), (int)(clipHeight * 1.005d), shadowPaint);
			canvas.drawRect(0, 0, (int)(clipWidth * 1.005d), (int)(clipHeight * 1.005d), fillPaint);
		} else {
			if (glowMode == 2) canvas.drawPath(path, shadowPaint);
			canvas.drawPath(path, fillPaint);
		}
	}

	public void drawStyled(Canvas canvas, boolean alwaysDrawRect) {
		if (collage == null || canvas == null) return;
		if (pathCount < 1 || alwaysDrawRect) {
			if (glowMode == 2) {
				shadowPaint.setPathEffect(null);
				canvas.drawRect(0, 0, collage.pixelWidth, collage.pixelHeight, shadowPaint);
			}
			// Rectangles are drawn without corner rounding, and the path branch puts it back.
			fillPaint.setPathEffect(null);
			canvas.drawRect(0, 0, collage.pixelWidth, collage.pixelHeight, fillPaint);
		} else {
			if (glowMode == 2) {
				shadowPaint.setPathEffect(corners);
				canvas.drawPath(path, shadowPaint);
			}
			fillPaint.setPathEffect(corners);
			canvas.drawPath(path, fillPaint);
		}
	}

	public void save(XmlNode node) {
		if (node == null) return;
		XmlNode fill = node.addChild("Fill");
		XmlNode glow = fill.addChild("Glow");
		glow.text = Byte.toString(glowMode);
		fillStyle.save(fill);
	}

	public void load(XmlNode node, boolean isUndo) {
		if (node == null) return;
		XmlNode fill = node.getChild("Fill");
		if (fill != null) {
			XmlNode glow = fill.getChild("Glow");
			// A missing Glow falls back to 2, not the constructor's 1, and non-numeric text throws
			// NumberFormatException. On undo, the current fill style is kept.
			glowMode = (glow != null ? Byte.parseByte(glow.text) : (byte) 2);
			if (!isUndo) fillStyle.load(fill);
		}
	}
	
	public void rebuildPath(boolean skipHidden, int clipWidth, int clipHeight) {
		pathCount = 0;
        path.reset();
        // EVEN_ODD leaves any area covered by an even number of shapes unfilled, such as the
        // overlap of two shapes.
        path.setFillType(Path.FillType.EVEN_ODD);
        int n = collage.document.shapes.size();
        for (int i = 0; i < n; i++) {
        	if (collage.document.getShape(i).clipPoints != null) {
        		// Only shapes with clip points are added, and with skipHidden shrunk shapes are
        		// left out too. pathCount then decides whether the draw methods use the path or a
        		// rectangle.
        		if (!skipHidden || !collage.document.getShape(i).isShrunk()) {
        			path.addPath(collage.document.getShape(i).path);
        			pathCount++;
        		}
        	}
        }
	}

	public void dragTouch(int action, float x, float y) {
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// Down and up only record the point, and the move branch measures its delta from
				// it.
				lastTouch.x = x;
				lastTouch.y = y;
			break;
			case MotionEvent.ACTION_MOVE:
				// pan the page inside the view, keeping its edges from moving inside the view bounds
				if (!collage.viewRect.contains(collage.pageRect) && (lastTouch.x != x || lastTouch.y != y)) {
					int dx = (int)(x - lastTouch.x);
					int dy = (int)(y - lastTouch.y);
					// For example, with the left edge at -30 a dx of 50 would open a gap, so dx is
					// cut to 30 and the edge stops at 0.
					if (collage.pageRect.left >= 0 && dx > 0) dx = 0;
					if (collage.pageRect.top >= 0 && dy > 0) dy = 0;
					if (collage.pageRect.right <= collage.viewRect.right && dx < 0) dx = 0;
					if (collage.pageRect.bottom <= collage.viewRect.bottom && dy < 0) dy = 0;
					if (collage.pageRect.left + dx > 0 && dx > 0) dx -= (collage.pageRect.left + dx);
					if (collage.pageRect.top + dy > 0 && dy > 0) dy -= (collage.pageRect.top + dy);
					if (collage.pageRect.right + dx < collage.viewRect.right && dx < 0) dx += (collage.viewRect.right - (collage.pageRect.right + dx));
					if (collage.pageRect.bottom + dy < collage.viewRect.bottom && dy < 0) dy += (collage.viewRect.bottom - (collage.pageRect.bottom + dy));
					collage.pageRect.offset(dx, dy);
					lastTouch.x = x;
					lastTouch.y = y;
					collage.invalidateView();
				}
			break;
		}
	}
	
}
