/*
 * Stamp text layer limited to one character, drawn at twice the base text size with the "stamps"
 * typeface, centred.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Paint;

public class StampLayer extends TextLayer2 {
	@Override
	public void setText( String value ) {
		String text = value;
		// Only the first char is kept, and null or empty text passes through unchanged.
		if( text != null && text.length() > 1 ) {
			text = text.substring( 0, 1 );
		}
		super.setText( text );
	}
	public StampLayer( final ShapeCanvas parent ) {
		super( parent );
		this.type = 4;
		this.textSize = this.textSize * 2.0f;
	}
	@Override
	public void updateLayout() {
		// Typeface and alignment are forced before every layout.
		this.renderer.setTypefaceName( "stamps" );
		this.align = Paint.Align.CENTER;
		super.updateLayout();
	}
}
