/*
 * Holds the ordered list of collage layers, index 0 drawn first and the last on top, and handles
 * selection, hit testing, layer creation and drawing. Touch events pick the topmost layer under
 * the point through findShapeAt and pass the event on to the SelectionOverlay's current state.
 * drawAll splits the stack around the selected layer, drawing the layers below it to one canvas
 * and those above it to another, with the page background inserted among them. The factory methods
 * preset new layers from the page's blur size and the stored styles, and none of them calls
 * addShape.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import java.util.Vector;

import ru.dalvalia.android.blendcollage.k.text.TextRenderer;

public class ShapeCanvas {

	public ShapeCanvas(CollagePage surface) {
		this.surface = surface;
		this.verifying = false;
		this.textStyle = null;
		this.stampStyle = null;
		this.clipartStyle = null;
		this.selectedPage = 0;
		this.shapes = new Vector<Shape>();
		this.transform = new Matrix();
		this.selector = new SelectionOverlay(this);
	}

	protected CollagePage surface;

	/**
	 * Set true at the start of verify and set back to false only when its checks pass.
	 */
	public boolean verifying;

	public SelectionOverlay selector;

	public TextRenderer textStyle;
	public TextRenderer stampStyle;
	public TextRenderer clipartStyle;

	public int selectedPage;

	public Vector<Shape> shapes;

	/**
	 * Passed to each layer's hit test in findShapeAt.
	 */
	public Matrix transform;

	public BitmapLayer createBitmapLayer() {
		BitmapLayer t = new BitmapLayer(this);

		t.bitmap.clip.setBlur(this.surface.defBlurSize);

		return t;
	}

	/**
	 * The selected photo layer, or a new one added on top when no photo layer is selected.
	 */
	public BitmapLayer getSelectedBitmap() {
		if (this.selector.layer != null && this.selector.layer.type == 2) {
			return (BitmapLayer) this.selector.layer;
		}
		return createBitmapLayer();
	}

	public Shape findShapeAt(float x, float y) {
		int count = this.shapes.size();
		// Walks from the end of the list, which is the top of the stack, so the topmost layer
		// under the point wins.
		for (int i = count - 1; i >= 0; i--) {
			if (this.shapes.elementAt(i).contains(this.transform, x, y)) {
				return this.shapes.elementAt(i);
			}
		}
		return null;
	}

	public Shape getShape(int index) {
		if (index >= 0 && index < this.shapes.size()) {
			return this.shapes.elementAt(index);
		} else {
			return null;
		}
	}

	public Shape onTouch(MotionEvent event, float x, float y) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Selection changes only on ACTION_DOWN; move and up events go to whatever layer the
			// down event picked, and the result may be null.
			this.selector.setLayer(findShapeAt(x, y));
		}
		this.selector.state.handleTouch(event);
		return this.selector.layer;
	}

	public StampLayer createTextFromString(String text) {
		StampLayer t = new StampLayer(this);

		t.setText(text);
		// Integer division puts the layer at the page centre, so a 1081-pixel-wide page gives 540.
		t.center[0] = this.surface.pixelWidth / 2;
		t.center[1] = this.surface.pixelHeight / 2;

		if (this.stampStyle != null) {
			t.font.copyFrom(this.stampStyle);
		}
		// Runs after the style copy so the layout is measured with the copied font.
		t.updateLayout();

		return t;
	}

	public void drawAll(Canvas canvasBottom, Canvas canvasTop) {
		int count = this.shapes.size();
		// With nothing selected this is count, so every layer goes to the bottom canvas; if the
		// selected layer is not in the list, indexOf gives -1 and every layer goes to the top
		// canvas.
		int selected = (this.selector.layer != null) ? this.shapes.indexOf(this.selector.layer) : count;

		boolean drawnBackground = true;
		for (int i = 0; i < selected; i++) {
			// The background is drawn once, just before the first layer without clip points, so
			// clipped layers earlier in the list stay under it; for example, with a clipped layer
			// A below a plain layer B, A is drawn, then the background, then B.
			if (this.shapes.elementAt(i).clipPoints == null) {
				if (drawnBackground) {
					this.surface.background.drawStyled(canvasBottom, false);
					drawnBackground = false;
				}
				this.shapes.elementAt(i).draw(canvasBottom);
			} else {
				this.shapes.elementAt(i).draw(canvasBottom);
				if (i == count - 1) {
					this.surface.background.drawStyled(canvasBottom, false);
				}
			}
		}
		// Draw the background below the selected layer if no earlier layer did
		if (drawnBackground && this.selector.layer != null) {
			this.surface.background.drawStyled(canvasBottom, false);
			drawnBackground = false;
		}

		// Starts after the selected index, so the selected layer itself is drawn on neither
		// canvas.
		for (int i = selected + 1; i < count; i++) {
			if (this.shapes.elementAt(i).clipPoints == null) {
				if (drawnBackground) {
					this.surface.background.drawStyled(canvasTop, false);
					drawnBackground = false;
				}
				this.shapes.elementAt(i).draw(canvasTop);
			} else {
				this.shapes.elementAt(i).draw(canvasTop);
				if (i == count - 1) {
					this.surface.background.drawStyled(canvasTop, false);
				}
			}
		}
		if (drawnBackground && selected == count - 1 && this.selector.layer != null) {
			this.surface.background.drawStyled(canvasTop, false);
		}
	}

	public boolean addShape(Shape t) {
		return this.shapes.add(t);
	}

	public PathShape createImage() {
		PathShape s = new PathShape(this);

		s.bitmap.clip.setBlur(this.surface.defBlurSize);

		if (this.clipartStyle != null) {
			s.font.copyFrom(this.clipartStyle);
		}

		return s;
	}

	public TextLayer2 createShapeFromString(String text) {
		TextLayer2 s = new TextLayer2(this);

		s.setText(text);
		s.center[0] = this.surface.pixelWidth / 2;
		s.center[1] = this.surface.pixelHeight / 2;

		if (this.textStyle != null) {
			s.font.copyFrom(this.textStyle);
		}
		s.updateLayout();

		return s;
	}

	public void removeShape(Shape layer) {
		// Clears the selection first so the overlay never keeps a removed layer; a layer not in
		// the list gives index -1, which removeShapeAt ignores.
		if (this.selector.layer == layer) {
			this.selector.setLayer(null);
		}
		int index = this.shapes.indexOf(layer);
		removeShapeAt(index);
	}

	public Shape findShapeById(int id) {
		int count = this.shapes.size();
		for (int i = 0; i < count; i++) {
			if (this.shapes.elementAt(i).randomId == id) {
				return this.shapes.elementAt(i);
			}
		}

		return null;
	}

	public SvgShape createSvg() {
		// Unlike createImage, no blur size is set here.
		SvgShape s = new SvgShape(this);

		if (this.clipartStyle != null) {
			s.font.copyFrom(this.clipartStyle);
		}

		return s;
	}

	protected void removeShapeAt(int index) {
		if (index < 0 || index >= this.shapes.size()) {
			return;
		}

		// The layer is released before it leaves the list, and the page is redrawn afterwards.
		this.shapes.elementAt(index).release();
		this.shapes.remove(index);

		this.surface.refresh();
	}

	public void clearAll() {
		int count = this.shapes.size();
		for (int i = 0; i < count; i++) {
			this.shapes.elementAt(i).release();
		}

		// Unlike removeShapeAt, this does not call refresh on the page.
		this.shapes.clear();

		this.selector.setLayer(null);
	}

	public void verify() {
		// Cleared only for a single layer or a first layer with the known clip points
		this.verifying = true;
		if (this.shapes.size() != 1) {
			if (this.shapes.size() <= 0)
				return;
			Shape shape = getShape(0);
			if (shape == null)
				return;
			float[] clipPoints = shape.clipPoints;
			// Returning when there are six values or fewer keeps the index reads below inside the
			// array.
			if (clipPoints == null || clipPoints.length <= 5)
				return;
			if (Math.round(clipPoints[0] * 10000) != 5050 || Math.round(clipPoints[1] * 10000) != 280
					|| Math.round(clipPoints[2] * 10000) != 6578 || Math.round(clipPoints[3] * 10000) != 3217
					|| Math.round(clipPoints[4] * 10000) != 9701 || Math.round(clipPoints[5] * 10000) != 3846)
				return;
		}
		this.verifying = false;
	}

}
