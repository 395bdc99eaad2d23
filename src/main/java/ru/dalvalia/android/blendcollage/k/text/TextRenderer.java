/*
 * Draws multi-line text as glyph outlines, layering up to three optional inherited paints (shadow,
 * inner stroke, outer stroke) under a base fill paint for each line. layout must run first: it
 * sizes and aligns every existing paint and derives lineHeight, horzMargin and shiftY, which
 * createGradients and draw both read. createGradients then builds one vertical shader per line for
 * the base paint. The typeface name is stored as a "Typeface" XML child, resolved through
 * FontLoader and copied from the base paint to the other paints.
 */
package ru.dalvalia.android.blendcollage.k.text;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;

import app.collage.assets.FontLoader;
import app.xml.XmlNode;

public class TextRenderer extends TextStyle {
	
	public Paint basePaint;
	/**
	 * Scratch path shared by every draw pass; it is reset after each use so glyphs of one pass
	 * never carry into the next.
	 */
	public Path textPath;
	
	/**
	 * One gradient per line, indexed like the lines passed to draw; null until createGradients
	 * runs.
	 */
	public Shader[] shaders;
	
	private float lineHeight;
	private float horzMargin;
	private float shiftY;

	private String typefaceName;
	
	
	public TextRenderer() {
		super();
		
		basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		basePaint.setTextAlign(Align.CENTER);

		textPath = new Path();
		
		typefaceName = null;
	}
	
	/**
	 * The horizontal anchor depends on align; for RIGHT with bounds.right 100 and horzMargin 5, cx
	 * becomes x + 95.
	 */
	public void draw(Canvas canvas, String[] lines, Align align, RectF bounds, float x, float y) {
		float cx = x;
		switch (align) {
		case LEFT:
			cx += horzMargin;
			break;

		case RIGHT:
			cx += bounds.right - horzMargin;
			break;
			
		case CENTER:
			cx += bounds.width() / 2;
			break;

		default:
			break;
		}
		
		for (int i = 0; i < lines.length; i++) {
			// y advances before drawing, so line i sits on baseline y + (i + 1) * lineHeight -
			// shiftY; a null line is skipped but still uses its line slot.
			y += lineHeight;
			
			if (lines[i] != null) {
				// Passes run shadow, inner stroke, outer stroke, then fill, so each later pass
				// paints over the earlier ones.
				if (shadowPaint != null) {
					shadowPaint.getTextPath(lines[i], 0, lines[i].length(), cx, y - shiftY, textPath);
					canvas.drawPath(textPath, shadowPaint);
					textPath.reset();
				}
				
				if (innerStrokePaint != null) {
					innerStrokePaint.getTextPath(lines[i], 0, lines[i].length(), cx, y - shiftY, textPath);
					canvas.drawPath(textPath, innerStrokePaint);
					textPath.reset();
				}

				if (outerStrokePaint != null) {
					outerStrokePaint.getTextPath(lines[i], 0, lines[i].length(), cx, y - shiftY, textPath);
					canvas.drawPath(textPath, outerStrokePaint);
					textPath.reset();
				}
				
				// The shader is only replaced when one exists for this index, so with fewer
				// shaders than lines the base paint keeps the last one it was given.
				if (shaders != null && i < shaders.length) {
					basePaint.setShader(shaders[i]);
				}
				basePaint.getTextPath(lines[i], 0, lines[i].length(), cx, y - shiftY, textPath);
				canvas.drawPath(textPath, basePaint);
				textPath.reset();
			}
		}
	}
	
	@Override
	public void loadFrom(XmlNode source) {
		if (source != null) {
			// A missing "Typeface" child passes null, which setTypefaceName ignores, so the
			// current typeface is kept.
			super.loadFrom(source);
			
			XmlNode node = source.getChild("Typeface");
			setTypefaceName(node != null ? node.text : null);
		}
	}
	
	/**
	 * Reads lineHeight, so layout must run first; each gradient spans exactly one line height
	 * starting at that line's top and mirrors beyond it.
	 */
	public void createGradients(String[] lines, float x, float y) {
		shaders = null;
		
		if (lines != null && lines.length > 0) {
			shaders = new Shader[lines.length];

			// one vertical gradient per text line
			for (int i = 0; i < shaders.length; i++) {
				shaders[i] = new LinearGradient(x, y, 
						x, y + lineHeight, 
						fill.gradientColors, 
						null, TileMode.MIRROR);
				
				y += lineHeight;
			}
		}
	}

	public void applyTypeface() {
		Typeface typeface = basePaint.getTypeface();
		
		if (shadowPaint != null) {
			shadowPaint.setTypeface(typeface);
		}
		
		if (outerStrokePaint != null) {
			outerStrokePaint.setTypeface(typeface);
		}
		
		if (innerStrokePaint != null) {
			innerStrokePaint.setTypeface(typeface);
		}
	}
	
	public void layout(String[] lines, float size, Align align, RectF bounds) {
		// Bounds are zeroed first, so null or empty lines or a size of zero or less give an empty
		// box and leave the previous metrics untouched.
		bounds.set(0, 0, 0, 0);
		if (lines != null && lines.length > 0 && size > 0) {
			buildPaints(size);
			
			// Runs after buildPaints so whatever paints exist at that point receive the base
			// typeface.
			applyTypeface();
			
			basePaint.setTextSize(size);
			basePaint.setTextAlign(align);
			
			if (shadowPaint != null) {
				shadowPaint.setTextSize(size);
				shadowPaint.setTextAlign(align);
			}
			if (outerStrokePaint != null) {
				outerStrokePaint.setTextSize(size);
				outerStrokePaint.setTextAlign(align);
			}

			if (innerStrokePaint != null) {
				innerStrokePaint.setTextSize(size);
				innerStrokePaint.setTextAlign(align);
			}
			
			Paint.FontMetrics fontMetrics = basePaint.getFontMetrics();

			Rect rect = new Rect();
			// Width starts at 2 as a floor, and rect.right is used so the glyphs' left offset
			// counts toward the width.
			int width = 2;
			for (String line : lines) {
				if (line != null) {
					basePaint.getTextBounds(line, 0, line.length(), rect);
					
					if (width < rect.right) {
						width = rect.right;
					}
				}
			}
			
			// Padding is the wider stroke plus the shadow radius scaled by text size, halved:
			// inner 4, outer 6, shadowRadius 0.1 and size 40 give (6 + 4) / 2 = 5.
			float padding = 0;
			if (innerStrokePaint != null) {
				padding = innerStrokePaint.getStrokeWidth();
			}
			if (outerStrokePaint != null) {
				padding = Math.max(padding, outerStrokePaint.getStrokeWidth());
			}
			if (shadowPaint != null) {
				padding += shadowRadius * size;
			}
			
			padding /= 2;
			horzMargin = padding;
			shiftY = fontMetrics.bottom + padding;
			// Each line holds descent plus ascent plus padding on both sides; shiftY lifts the
			// baseline by descent plus one padding.
			lineHeight = fontMetrics.bottom + Math.abs(fontMetrics.top) + padding + padding;
			
			bounds.right = width + padding + padding;
			bounds.bottom = lineHeight * lines.length;
		}
	}

	@Override
	public void saveTo(XmlNode node) {
		if (node != null) {
			super.saveTo(node);
			
			node.addChild("Typeface").text = getTypefaceName();
		}
	}
	
	public void setTypefaceName(String fontName) {
		// Null and names equal to the current one ignoring case are ignored, so the font is not
		// looked up again for a change of case alone.
		if (fontName != null && !fontName.equals(typefaceName) && 
				(typefaceName == null || !typefaceName.equalsIgnoreCase(fontName))) {
			
			typefaceName = fontName;
			
			Typeface typeface = FontLoader.findTypeface(typefaceName);
			basePaint.setTypeface(typeface);
			
			applyTypeface();
		}
	}

	public String getTypefaceName() {
		return typefaceName;
	}
	

}
