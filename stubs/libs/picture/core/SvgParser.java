/*
 * Stand-in for the SVG library the app was built with, which cannot be had here. It reads the
 * plain SVG of the app's clipart: the width and height of the svg element and its path elements
 * (fill colour and path data), and records them into a real Picture.
 */
package libs.picture.core;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

import app.svgpath.SvgPathLoader;

public class SvgParser {

	/**
	 * Parses the SVG in a raw resource. Any read or parse error, or a file without an svg
	 * element, is thrown as a WrappedException.
	 */
	public static PictureWrapper fromResource(Resources resources, int resId) {
		InputStream input = null;
		try {
			input = resources.openRawResource(resId);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, null);

			Picture picture = new Picture();
			Canvas canvas = null;
			float width = 0, height = 0;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if ("svg".equals(parser.getName())) {
						width = parseLength(parser.getAttributeValue(null, "width"));
						height = parseLength(parser.getAttributeValue(null, "height"));
						canvas = picture.beginRecording((int) Math.ceil(width), (int) Math.ceil(height));
					} else if ("path".equals(parser.getName()) && canvas != null) {
						drawPath(canvas, parser.getAttributeValue(null, "d"), parser.getAttributeValue(null, "fill"));
					}
				}
				event = parser.next();
			}
			if (canvas == null)
				throw new XmlPullParserException("No svg element");
			picture.endRecording();
			return new PictureWrapper(picture, new RectF(0, 0, width, height));
		} catch (WrappedException e) {
			throw e;
		} catch (Exception e) {
			throw new WrappedException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// A missing fill is black, as in SVG; "none" draws nothing.
	private static void drawPath(Canvas canvas, String data, String fill) {
		if (data == null || "none".equals(fill))
			return;
		Path path = SvgPathLoader.parsePathData(data);
		if (path == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fill != null ? Color.parseColor(fill) : Color.BLACK);
		canvas.drawPath(path, paint);
	}

	// Reads "100", "100.5" or "100px"; other units are taken as pixels.
	private static float parseLength(String value) {
		if (value == null)
			throw new NumberFormatException("Missing width or height");
		int end = 0;
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.'))
			end++;
		return Float.parseFloat(value.substring(0, end));
	}
}
