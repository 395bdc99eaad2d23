/*
 * Keeps an ordered list of TextRenderer presets read from a raw XML resource and renders preview
 * bitmaps of them for a gallery. The constructor loads straight away, choosing one of two
 * resources by its flag. Entries are fetched by index, and an out-of-range index gives null
 * instead of throwing. renderStyleBitmap dispatches on the shape type: text and stamp shapes are
 * laid out and drawn with the renderer here, while types 5 and 6 pass the style to the shape's own
 * createBitmap. Failures while loading or rendering are logged, which leaves a null bitmap or a
 * shorter list.
 */
package ru.dalvalia.android.blendcollage.k.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.Vector;

import app.collage.assets.Logger;
import app.xml.XmlDocument;
import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.PathShape;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.SvgShape;

public class StyleLibrary {
	//--- Private fields:
	private Vector<TextRenderer> styles;
	/**
	 * Supplies resources for loading and for preview sizes. When it is null, every preview returns
	 * null, and load fails inside its catch block, so the failure is logged and the list is left
	 * empty.
	 */
	private Context context;
	//--- Constructor:
	public StyleLibrary(Context context, boolean onlyTruType) {
		this.context = context;
		this.styles = new Vector<TextRenderer>();
		this.load(onlyTruType);
	}
	//--- Public methods:
	public int size() {
		return this.styles.size();
	}
	public Bitmap renderStyleBitmap(int idx, Shape shape) {
		Bitmap result = null;
		if ((shape != null))
			try {
				// Type 3 is the text layer, and type 4 is cast to StampLayer.
				if ((shape.type == 3) || (shape.type == 4)) {
					String[] lines;
					final TextRenderer style;
					if ((shape.type == 4)) {
						// A stamp preview draws the layer's own text with a copy of the style, so
						// the typeface change does not touch the library's shared entry.
						lines = new String[]{((StampLayer)shape).getText()};
						style = new TextRenderer();
						style.copyFrom(this.get(idx));
						style.setTypefaceName("stamps");
					}
					else {
						// Text-layer previews use a fixed sample word.
						lines = new String[]{"Abc"};
						style = this.get(idx);
					}
					if ((style != null) && (this.context != null)) {
						RectF rect = new RectF();
						// layout stores the text's extent in rect, and the bitmap below is sized
						// from it.
						style.layout(lines, this.context.getResources().getDimensionPixelSize(R.dimen.gallery_text_style_size), Paint.Align.CENTER, rect);
						// Gradients are placed at 0,0 because the bitmap's origin is the text's
						// top-left corner.
						style.createGradients(lines, 0, 0);
						result = Bitmap.createBitmap(Math.round(rect.width()), Math.round(rect.height()), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(result);
						result.eraseColor(Color.TRANSPARENT);
						style.draw(canvas, lines, Paint.Align.CENTER, rect, 0, 0);
					}
				}
				else if ((shape.type == 5)) {
					final TextRenderer style = this.get(idx);
					if ((style != null) && (this.context != null)) {
						// SVG and path previews are squares twice the gallery text-style size.
						final int styleSize = Math.round(this.context.getResources().getDimensionPixelSize(R.dimen.gallery_text_style_size) * 2);
						result = ((SvgShape)shape).createBitmap(styleSize, styleSize, style);
					}
				}
				else if ((shape.type == 6)) {
					final TextRenderer style = this.get(idx);
					if ((style != null) && (this.context != null)) {
						final int styleSize = Math.round(this.context.getResources().getDimensionPixelSize(R.dimen.gallery_text_style_size) * 2);
						result = ((PathShape)shape).createBitmap(styleSize, styleSize, style);
					}
				}
			}
			catch (Throwable exc) {
				// An exception in any branch is logged and the result stays null, unless the
				// bitmap was already created before the failure.
				Logger.logException(exc);
			}
		return result;
	}
	public TextRenderer get(int idx) {
		return (((idx >= 0) && (idx < this.styles.size()))?this.styles.elementAt(idx):null);
	}
	/**
	 * The library stores its own copy, so later edits to the caller's style do not reach the list.
	 */
	public void add(TextStyle style) {
		if ((style != null)) {
			final TextRenderer value = new TextRenderer();
			value.copyFrom(style);
			this.styles.add(value);
		}
	}
	public void load(boolean onlyTruType) {
		this.styles.clear();
		InputStream rs = null;
		try {
			try {
				// onlyTruType selects the styles_svg resource; otherwise the styles resource is
				// used.
				rs = (!onlyTruType?this.context.getResources().openRawResource(R.raw.styles):this.context.getResources().openRawResource(R.raw.styles_svg));
				// The buffer is sized from available() and filled with a single read call; an
				// empty resource leaves the list empty.
				final byte[] buffer = new byte[rs.available()];
				if ((buffer.length > 0)) {
					rs.read(buffer);
					final XmlDocument doc = new XmlDocument();
					doc.parse(new String(buffer, "utf-8"));
					// The expected layout is a TextStyles node holding Count and the entries
					// Style0 through Style(Count-1).
					if ((doc.root.children != null) && (doc.root.children.length > 0)) {
						XmlNode node = doc.root.getChild("TextStyles");
						final int count = node.getIntChild("Count", 0);
						for (int t = 0; t < count; ++t) {
							final TextRenderer sty = new TextRenderer();
							sty.loadFrom(node.getChild("Style"+t));
							// add makes another copy, so sty is dropped after this call.
							this.add(sty);
						}
					}
					// The parsed tree is cleared and a collection is requested once the styles
					// have been copied out.
					doc.root.clear();
					System.gc();
				}
			}
			finally {
				if ((rs != null))
					rs.close();
			}
		}
		catch (Throwable exc) {
			Logger.logException(exc);
		}
	}
}
