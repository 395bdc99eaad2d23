/*
 * Draws an optional icon drawable and an optional line of text, either side by side or, in bottom
 * mode, with the text under the icon, aligned by a Paint.Align value. Constructors set defaults
 * and then apply XML attributes. updateLayout turns size, padding and fields into iconBounds and
 * textBounds. onDraw paints the icon at its bounds and the text from textBounds.left on a baseline
 * at textBounds.bottom. One paint carries the text size, colour, shadow and typeface for both
 * measuring and drawing.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.collage.assets.GeometryUtils;

public class ImgButton extends View
{
	protected String text;
	protected Drawable icon;
	protected int textColor, textSize;
	protected int shadowColor, shadowSize;
	protected Paint paint;
	protected Paint.Align align;
	protected boolean bottomMode;

	protected Rect textBounds;
	protected Rect iconBounds;

	// /////////////////////////////////////////////////////////////////////////
	//
	// protected

	protected void initDefaults ()
	{
		// Baseline values; the attribute constructors run readAttributes after this, so any
		// recognised XML attribute overrides them.
		shadowColor = Color.BLACK;
		shadowSize = 0;
		textColor = Color.WHITE;
		textSize = 24;
		text = null;
		bottomMode = false;
		icon = null;
		align = Paint.Align.CENTER;

		iconBounds = new Rect ();
		textBounds = new Rect ();

		paint = new Paint ();
		paint.setAntiAlias (true);
		paint.setFilterBitmap (true);
	}

	protected void readAttributes (AttributeSet attrs)
	{
		// Each recognised attribute is read as a resource id via getAttributeResourceValue, so it
		// must be given as a resource reference; unmatched names are ignored, and a null set keeps
		// the defaults.
		if (attrs != null)
		{
			int count = attrs.getAttributeCount ();
			for (int i = 0; i < count; i++)
			{
				String attr = attrs.getAttributeName (i);
				if ("text".equals (attr))
					text = getResources ().getString (attrs.getAttributeResourceValue (i, 0));
				else if ("icon".equals (attr))
					icon = getResources ().getDrawable (attrs.getAttributeResourceValue (i, 0));
				else if ("textSize".equals (attr))
					textSize = getResources ().getDimensionPixelSize (attrs.getAttributeResourceValue (i, 0));
				else if ("textColor".equals (attr))
					textColor = getResources ().getColor (attrs.getAttributeResourceValue (i, 0));
				else if ("shadowColor".equals (attr))
					shadowColor = getResources ().getColor (attrs.getAttributeResourceValue (i, 0));
				else if ("shadowSize".equals (attr))
					shadowSize = getResources ().getDimensionPixelSize (attrs.getAttributeResourceValue (i, 0));
				else if ("bottomMode".equals (attr))
					bottomMode = getResources ().getBoolean (attrs.getAttributeResourceValue (i, 0));
			}
		}
	}

	/**
	 * Rebuilds both rectangles from the current size, padding and fields. Setters only invalidate
	 * (setIcon also empties iconBounds), so this runs again from onLayout, or from onDraw when a
	 * rectangle is empty.
	 */
	public void updateLayout ()
	{
		Rect workRect = new Rect (getPaddingLeft (), getPaddingTop(), getWidth() - getPaddingRight (), getHeight() - getPaddingBottom ());

		// The paint is set up before measuring, so measureText uses the current size; the same
		// paint later draws the text.
		paint.setTextSize (textSize);
		paint.setColor (textColor);
		paint.setShadowLayer (shadowSize, 0.0f, 0.0f, shadowColor);
		if (text != null)
			textBounds.set (0, 0, (int)(paint.measureText (text) + 0.5), textSize);
		else
			textBounds.set (0, 0, 0, 0);

		if (icon != null)
		{
			iconBounds.set (0, 0, icon.getMinimumWidth (), icon.getMinimumHeight ());
			// An icon taller than the content area less 2 px is replaced by the rectangle
			// GeometryUtils.fitRect produces inside a copy of workRect.
			if (iconBounds.height () > workRect.height () - 2)
  		{
  			Rect r = new Rect (workRect);
  			GeometryUtils.fitRect (r, r, iconBounds.width (), iconBounds.height ());
  			iconBounds.set (r);
  		}

			// Only these drawable types expose a paint here, so only they get the same shadow as
			// the text.
			if (icon instanceof BitmapDrawable)
			{
				BitmapDrawable d = (BitmapDrawable)icon;
				Paint p = d.getPaint ();
				p.setShadowLayer (shadowSize, 0.0f, 0.0f, shadowColor);
			}
			else if (icon instanceof NinePatchDrawable)
			{
				NinePatchDrawable d = (NinePatchDrawable)icon;
				Paint p = d.getPaint ();
				p.setShadowLayer (shadowSize, 0.0f, 0.0f, shadowColor);
			}
		}
		else
			iconBounds.set (0, 0, 0, 0);

		// Both boxes are moved back to the origin, so the offsets below give absolute positions.
		iconBounds.offset (-iconBounds.left, -iconBounds.top);
		textBounds.offset (-textBounds.left, -textBounds.top);
		if (bottomMode)
		{
			// Stacked layout centres the combined height in the whole view height and shifts it by
			// the top padding, e.g. height 100, padding 10, icon 40 and text 20 give top 30.
			int top = getPaddingTop () + (getHeight () - (iconBounds.height () + textBounds.height ())) / 2;
			int shiftIcon = 0, shiftText = 0;
			switch (align)
			{
				case RIGHT:
					break;
				case LEFT:
    			shiftIcon = getPaddingLeft ();
    			shiftText = getPaddingLeft ();
    			break;
				default:
					shiftIcon = (getWidth () - iconBounds.width ()) / 2;
					shiftText = (getWidth () - textBounds.width ()) / 2;
					break;
			}
			// right alignment leaves the bounds at the origin
			if (align != Paint.Align.RIGHT)
			{
				iconBounds.offset (shiftIcon, top);
				// Text starts 1.25 icon heights below top, leaving a quarter icon height as a gap;
				// with the example above it starts at 80.
				textBounds.offset (shiftText, (int)(top + 1.25 * iconBounds.height ()));
			}
		}
		else
		{
			int iconLeft = 0, textLeft = 0;
			int iconTop = workRect.top + (workRect.height () - iconBounds.height ()) / 2;
			int textTop = workRect.top + (workRect.height () - textBounds.height ()) / 2;
			switch (align)
			{
				case RIGHT:
					break;
				case LEFT:
					iconLeft = getPaddingLeft ();
					// Text follows the icon after three quarters of the left padding, with integer
					// division, e.g. padding 16 and icon width 32 give iconLeft 16 and textLeft
					// 60.
					textLeft = iconLeft + (getPaddingLeft () / 4) * 3 + iconBounds.width ();
					break;
				default:
					// The pair is centred as a block and clamped at 0 when wider than the view;
					// text starts 1.1 icon widths after the icon, e.g. width 200, icon 40 and text
					// 100 give 30 and 74.
					iconLeft = (getWidth () - (iconBounds.width () + textBounds.width ())) / 2;
					iconLeft = (iconLeft < 0) ? 0 : iconLeft;
					textLeft = (int)(iconLeft + 1.1 * iconBounds.width ());
					break;
			}

			// right alignment leaves the bounds at the origin
			if (align != Paint.Align.RIGHT)
			{
				iconBounds.offset (iconLeft, iconTop);
				textBounds.offset (textLeft, textTop);
			}
		}

		if (icon != null)
		{
			icon.setBounds (iconBounds);
		}

		if (text != null)
			textBounds.offset (0, -paint.getFontMetricsInt().bottom + 2);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// public

	public ImgButton (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		initDefaults ();
		readAttributes (attrs);
	}

	public ImgButton (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		initDefaults ();
		readAttributes (attrs);
	}

	public ImgButton (Context context)
	{
		super (context);
		initDefaults ();
	}

	public Drawable getIcon ()
	{
		return icon;
	}

	public int getShadowColor ()
	{
		return shadowColor;
	}

	public int getShadowSize ()
	{
		return shadowSize;
	}

	public String getText ()
	{
		return text;
	}

	public int getTextColor ()
	{
		return textColor;
	}

	public int getTextSize ()
	{
		return textSize;
	}

	public Typeface getTypeface ()
	{
		return paint.getTypeface ();
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		super.onDraw (canvas);

		if (icon != null)
		{
			// An empty icon box, as after setIcon or before the first layout, triggers a full
			// relayout before drawing.
			if (iconBounds.width () < 1)
				updateLayout ();
			icon.draw (canvas);
		}

		if (text != null)
		{
			if (textBounds.width () < 1)
				updateLayout ();
			canvas.drawText (text, textBounds.left, textBounds.bottom, paint);
		}
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout (changed, left, top, right, bottom);

		updateLayout ();
	}

	public void setAlign (Paint.Align align)
	{
		this.align = align;
	}

	public void setBottomMode (boolean bottomMode)
	{
		this.bottomMode = bottomMode;
	}

	public void setIcon (Drawable icon)
	{
		this.icon = icon;
		iconBounds.setEmpty ();
		invalidate ();
	}

	public void setShadowColor (int color)
	{
		shadowColor = color;
		invalidate ();
	}

	public void setShadowSize (int size)
	{
		shadowSize = size;
		invalidate ();
	}

	public void setText (int resid)
	{
		text = getContext ().getString (resid);
		invalidate ();
	}

	public void setText (String text)
	{
		this.text = text;
		invalidate ();
	}

	public void setTextColor (int color)
	{
		textColor = color;
		invalidate ();
	}

	public void setTextSize (int size)
	{
		textSize = size;
		invalidate ();
	}

	public void setTypeface (Typeface typeface)
	{
		paint.setTypeface (typeface);
	}
}
