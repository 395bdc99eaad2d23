package libs.picture.core;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

public class PictureWrapper {
	/**
	 * The wrapped picture.
	 */
	private Picture picture;

	/**
	 * bounds is not stored; only the picture is kept.
	 */
	PictureWrapper(Picture picture, RectF bounds) {
		this.picture = picture;
	}

	/**
	 * Put the picture data to a PictureDrawable.
	 *
	 * @return the PictureDrawable that displays the picture.
	 */
	public PictureDrawable toDrawable() {
		// Each call returns a new drawable over the same Picture instance.
		return new PictureDrawable(picture);
	}

	// Bounds are ignored.
	void setBounds(RectF bounds) {
	}

	/**
	 * Get the picture.
	 *
	 * @return the underlying {@link Picture}.
	 */
	public Picture getPicture() {
		return picture;
	}
}
