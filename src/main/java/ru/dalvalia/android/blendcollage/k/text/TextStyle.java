/*
 * Describes how text looks (outer and inner strokes, a shadow, a highlight flag and a FillStyle)
 * and builds Android Paints from that at a given base size. Stroke widths and the shadow radius
 * are stored as fractions of the base size. buildPaints multiplies them out into up to three
 * paints, and getStrokeRadius reads those paints to measure how far the drawing spreads past the
 * glyph outline, so buildPaints must run first for that result to be nonzero. saveTo and loadFrom
 * share one set of XML keys, and copyFrom goes through them by saving the source into a scratch
 * node and loading it back. A field left out of either method is therefore lost in copies.
 */
package ru.dalvalia.android.blendcollage.k.text;

import android.graphics.Color;
import android.graphics.Paint;

import app.xml.XmlDocument;
import app.xml.XmlNode;

public class TextStyle {
	//--- Public fields:
	public int outerStrokeColor;
	public int innerStrokeColor;
	public int shadowColor;
	/**
	 * The width is a fraction of the base size: the default 0.08 at a base of 50 gives a 4 px
	 * stroke.
	 */
	public float outerStrokeWidth;
	public float innerStrokeWidth;
	public float shadowRadius;
	public boolean hasHighlight;
	public FillStyle fill;
	/**
	 * Each paint is null until buildPaints runs, and stays null when its width or radius is zero
	 * or less.
	 */
	public Paint outerStrokePaint;
	public Paint innerStrokePaint;
	public Paint shadowPaint;
	/**
	 * Holds the shadow blur in pixels from the last buildPaints call, or 0 when there is no
	 * shadow.
	 */
	public float shadowLayerRadius;
	//--- Constructor:
	public TextStyle() {
		this.outerStrokeColor = Color.DKGRAY;
		this.innerStrokeColor = Color.WHITE;
		this.outerStrokeWidth = 0.08f;
		this.innerStrokeWidth = 0;
		this.shadowColor = Color.BLACK;
		this.shadowRadius = 0;
		this.hasHighlight = false;
		this.shadowLayerRadius = 0;
		this.fill = new FillStyle();
		// Type 1 with white at both ends draws as plain white while keeping the fill in gradient
		// form.
		this.fill.type = 1;
		this.fill.gradientColors = new int[2];
		this.fill.gradientColors[0] = this.fill.gradientColors[1] = Color.WHITE;				
	}
	//--- Public methods:
	public float getStrokeRadius() {
		// The result is half the wider stroke plus the shadow blur. For example, at base 50 with
		// an outer width of 0.08, no inner stroke and a shadow radius of 0.1, it is 4 / 2 + 5 = 7.
		float result = 0.0f;
		if ((this.innerStrokePaint != null)) {
			result = this.innerStrokePaint.getStrokeWidth();
		}
		if ((this.outerStrokePaint != null)) {
			result = Math.max(result, this.outerStrokePaint.getStrokeWidth());
		}
		result /= 2;
		if ((this.shadowPaint != null))
			result += this.shadowLayerRadius;
		return result;
	}
	public void buildPaints(final float baseSize) {
	    // Everything is reset first, so paints from an earlier call do not survive once a width
	    // drops to zero.
	    this.outerStrokePaint = this.innerStrokePaint = this.shadowPaint = null;
	    this.shadowLayerRadius = 0;
	    if ((this.outerStrokeWidth > 0)) {
	    	this.outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	        this.outerStrokePaint.setColor(this.outerStrokeColor);
	        this.outerStrokePaint.setStrokeWidth(baseSize * this.outerStrokeWidth);
	        // FILL_AND_STROKE makes the stroke paint fill the glyph interior as well as widen its
	        // outline.
	        this.outerStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        this.outerStrokePaint.setStrokeCap(Paint.Cap.ROUND);
	        this.outerStrokePaint.setStrokeJoin(Paint.Join.ROUND);
	        this.outerStrokePaint.setTextAlign(Paint.Align.CENTER);
	    }
	    if ((this.innerStrokeWidth > 0)) {
	    	this.innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	        this.innerStrokePaint.setColor(this.innerStrokeColor);
	        this.innerStrokePaint.setStrokeWidth(baseSize * this.innerStrokeWidth);
	        this.innerStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        this.innerStrokePaint.setStrokeCap(Paint.Cap.ROUND);
	        this.innerStrokePaint.setStrokeJoin(Paint.Join.ROUND);
	        this.innerStrokePaint.setTextAlign(Paint.Align.CENTER);
	    }
	    if ((this.shadowRadius > 0)) {
	    	this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	    	this.shadowPaint.setColor(this.shadowColor);
	    	this.shadowPaint.setTextAlign(Paint.Align.CENTER);
	        this.shadowPaint.setStrokeCap(Paint.Cap.ROUND);
	        this.shadowPaint.setStrokeJoin(Paint.Join.ROUND);
	    	// The shadow is stroked as wide as the wider of the two strokes, so it follows the
	    	// outermost outline.
	    	this.shadowPaint.setStrokeWidth(Math.max(baseSize * this.innerStrokeWidth, baseSize * this.outerStrokeWidth));
	    	this.shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    	// Zero offsets center the shadow on the text as a glow.
	    	this.shadowPaint.setShadowLayer(baseSize * this.shadowRadius, 0.0f, 0.0f, this.shadowColor);
	    	this.shadowLayerRadius = baseSize * this.shadowRadius;
	    }
	}
	public void loadFrom(XmlNode from) {	
		// Every key except HMS is required; Fill goes to FillStyle.load, which ignores a null
		// node.
		this.shadowRadius = Float.parseFloat(from.getChild("ShS").text);
		this.shadowColor = Integer.parseInt(from.getChild("ShC").text);
		this.outerStrokeWidth = Float.parseFloat(from.getChild("S1W").text);
		this.outerStrokeColor = Integer.parseInt(from.getChild("S1C").text);
		this.innerStrokeWidth = Float.parseFloat(from.getChild("S2W").text);
		this.innerStrokeColor = Integer.parseInt(from.getChild("S2C").text);
		XmlNode node = from.getChild("HMS");
		this.hasHighlight = (node != null?Boolean.parseBoolean(node.text):false);
		this.fill.load(from.getChild("Fill"));
	}
	public void loadFromString(String from) {
		if ((from != null)) {
			final XmlDocument doc = new XmlDocument();
			doc.parse(from);
			this.loadFrom(doc.root);
			// The parsed tree is cleared and a collection is requested once the values have been
			// read.
			doc.root.clear();
			System.gc();
		}
	}
	public void copyFrom(TextStyle source) {
		if ((source != null)) {
			// The node only serves as a scratch container; loadFrom never reads its name.
			XmlNode node = new XmlNode("assign", null);
			source.saveTo(node);
			this.loadFrom(node);
		}
	}
	/**
	 * Produces text that loadFromString reads back.
	 */
	public String serialize() {
		XmlDocument doc = new XmlDocument();
		this.saveTo(doc.root);
		String result = doc.toXmlString();
		doc.root.clear();
		return result;
	}
	public void saveTo(XmlNode to) {
		to.addChild("ShS").text = Float.toString(this.shadowRadius);
		to.addChild("ShC").text = Integer.toString(this.shadowColor);
		to.addChild("S1W").text = Float.toString(this.outerStrokeWidth);
		to.addChild("S1C").text = Integer.toString(this.outerStrokeColor);
		to.addChild("S2W").text = Float.toString(this.innerStrokeWidth);
		to.addChild("S2C").text = Integer.toString(this.innerStrokeColor);
		to.addChild("HMS").text = Boolean.toString(this.hasHighlight);
		this.fill.save(to.addChild("Fill"));
	}
	/**
	 * Compares stroke and shadow values, fill type and the gradient colors, and ignores
	 * hasHighlight, the fill's solid color and its texture. Two styles are equal only when both
	 * fills hold exactly two gradient colors.
	 */
	@Override public boolean equals(Object o) {
		if ((o == this))
			return true;
		if ((o == null))
			return false;
		TextStyle obj = (TextStyle)o;
		return (obj.outerStrokeWidth == this.outerStrokeWidth)
			&& (obj.innerStrokeWidth == this.innerStrokeWidth)
			&& (obj.shadowRadius == this.shadowRadius)
			&& (obj.outerStrokeColor == this.outerStrokeColor)
			&& (obj.innerStrokeColor == this.innerStrokeColor)
			&& (obj.shadowColor == this.shadowColor)
			&& (obj.fill.type == this.fill.type)
			&& (obj.fill.gradientColors.length == this.fill.gradientColors.length)
			&& (obj.fill.gradientColors.length == 2)			
			&& (obj.fill.gradientColors[0] == this.fill.gradientColors[0])
			&& (obj.fill.gradientColors[1] == this.fill.gradientColors[1])
			;
	}
}
