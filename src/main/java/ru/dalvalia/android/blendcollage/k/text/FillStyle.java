/*
 * Holds how text is filled (a solid color, a vertical gradient or a bitmap texture) and turns that
 * into an Android Shader sized for a target rectangle. createShader forwards to createShaderInRect
 * with the origin at zero, and the type byte picks the shader. An unrecognised type, or a texture
 * type without a bitmap, falls back to a LinearGradient with the solid color at both ends. load
 * and save use one set of child keys, with the gradient stored as a count followed by indexed
 * entries, so the two methods must change together.
 */
package ru.dalvalia.android.blendcollage.k.text;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import app.collage.assets.GeometryUtils;
import app.collage.assets.ImageItem;
import app.xml.XmlNode;

/**
 * The type byte selects the fill: 1 is a gradient, 2 a tiled texture, 4 a texture fitted to the
 * whole rectangle, and any other value a solid color.
 */
public class FillStyle {
	//--- Public fields:
	public byte type;
	public int color;
	/**
	 * These colors go to LinearGradient with null positions, so they are spread evenly from top to
	 * bottom.
	 */
	public int[] gradientColors;
	public ImageItem texture;
	/**
	 * Multiplies the tile width for type 2; load sets it to 1 when the saved data has no TexSc
	 * entry.
	 */
	public float textureScale;
	//--- Constructor:
	public FillStyle() {
		this.type = 0;
		this.color = Color.WHITE;
		this.gradientColors = new int[2];
		this.gradientColors[0] = Color.YELLOW;
		// The second stop copies color as it is at construction (white); later changes to color do
		// not update it.
		this.gradientColors[1] = this.color;
		this.texture = new ImageItem();
		this.textureScale = 1;
	}
	//--- Public methods:
	public Shader createShader(final int width, final int height) {
		return this.createShaderInRect(0, 0, width, height);
	}
	public Shader createShaderInRect(final int left, final int top, final int right, final int bottom) {
		final int width = right - left;
		final int height = bottom - top;
		Shader result;
		switch (this.type) {
			case 1:
				// The gradient runs vertically along x = left from top to bottom, and REPEAT tiles
				// it past the bottom edge.
				result = new LinearGradient(left, top, left, bottom, this.gradientColors, null, Shader.TileMode.REPEAT);
				break;
			case 2:
				// tiled texture, tile size follows the target size and texture scale
				if ((this.texture != null) && (this.texture.bitmap != null)) {
					// The tile width comes from the target size, e.g. 280x140 at scale 1 gives
					// round(420 / 14) = 30 px. The height keeps the bitmap's aspect ratio, so a
					// 200x100 bitmap gives 15 px tiles.
					final int tileWidth = Math.round(((width + height) / 14.0f) * this.textureScale);
					final int tileHeight = Math.round(tileWidth * ((float) this.texture.bitmap.getHeight() / this.texture.bitmap.getWidth()));
					result = new BitmapShader(Bitmap.createScaledBitmap(this.texture.bitmap, tileWidth, tileHeight, true), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				else
					result = new LinearGradient(left, top, left, bottom, this.color, this.color, Shader.TileMode.REPEAT);
				break;
			case 4:
				if ((this.texture != null) && (this.texture.bitmap != null)) {
					Bitmap bitmap;
					RectF src = new RectF(0, 0, width, height);
					GeometryUtils.fitRectF(src, src, this.texture.bitmap.getWidth(), this.texture.bitmap.getHeight());
					// sx and sy are bitmap pixels per target pixel along each axis, based on the
					// size of the fitted rectangle.
					float sx = (this.texture.bitmap.getWidth() / src.width());
					float sy = (this.texture.bitmap.getHeight() / src.height());
					// The fitted offset is negated and converted to bitmap pixels to become the
					// crop origin, and the crop spans the full target size in bitmap pixels. For
					// example, with a 100x100 target, a 200x100 bitmap and a fitted rectangle of
					// (-50,0,150,100), sx = sy = 1 and the crop is (50,0,150,100).
					src.left = (-src.left * sx);
					src.top = (-src.top * sy);
					src.right = ((width * sx) + src.left);
					src.bottom = ((height * sy) + src.top);
					bitmap = Bitmap.createBitmap(this.texture.bitmap, (int) src.left, (int) src.top, (int) src.width(), (int) src.height());
					// The crop is scaled back to exactly width x height. The BitmapShader has no
					// local matrix, so unlike the gradients it is anchored at the canvas origin
					// rather than at left/top.
					result = new BitmapShader(Bitmap.createScaledBitmap(bitmap, width, height, true), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				else
					result = new LinearGradient(left, top, left, bottom, this.color, this.color, Shader.TileMode.REPEAT); 
				break;
			default:
				result = new LinearGradient(left, top, left, bottom, this.color, this.color, Shader.TileMode.REPEAT);
		}
		return result;
	}
	public void load(XmlNode from) {
		if ((from != null)) {
			// T, C, GC and each G entry are parsed without defaults; only TexSc is optional.
			this.type = Byte.parseByte(from.getChild("T").text);
			this.color = Integer.parseInt(from.getChild("C").text);
			int num = Integer.parseInt(from.getChild("GC").text);
			this.gradientColors = new int[num];
			for (int t = 0; t < num; ++t)
				this.gradientColors[t] = Integer.parseInt(from.getChild("G"+t).text);
			// The current texture bitmap is recycled before the replacement is loaded into the
			// same ImageItem.
			this.texture.recycleBitmap();
			this.texture.loadFrom(from.getChild("Tex"), false);
			XmlNode node = from.getChild("TexSc");
			this.textureScale = (node != null?Float.parseFloat(node.text):1);
		}
	}
	public void save(XmlNode to) {
		if ((to != null)) {
			// Writes the keys load reads, and always includes TexSc.
			to.addChild("T").text = Byte.toString(this.type);
			to.addChild("C").text = Integer.toString(this.color);
			to.addChild("GC").text = Integer.toString(this.gradientColors.length);
			for (int t = 0; t < this.gradientColors.length; ++t)
				to.addChild("G"+t).text = Integer.toString(this.gradientColors[t]);
			this.texture.saveTo(to.addChild("Tex"));
			to.addChild("TexSc").text = Float.toString(this.textureScale);
		}
	}
}
