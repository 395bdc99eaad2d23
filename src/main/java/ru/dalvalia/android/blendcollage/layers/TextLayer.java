/*
 * Abstract shape layer that holds a text string and a TextStyle. Its bitmap, setter and getter
 * defaults do nothing or return null.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;

import ru.dalvalia.android.blendcollage.k.text.TextStyle;

public abstract class TextLayer extends Shape {
	public String text;
	public TextStyle font;
	public TextLayer( final ShapeCanvas parent ) {
		super( parent );
	}
	public Bitmap createBitmap( final int widthPixels, final int heightPixels, TextStyle style ) {
		return null;
	}
	public void setText( final String value ) {
	}
	public String getText() {
		return null;
	}
}
