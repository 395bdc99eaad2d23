/*
 * Keeps the height from ImageView's own measuring and sets the width from the drawable's
 * minimum-size aspect ratio: content height divided by minHeight/minWidth, plus horizontal
 * padding. For example, measured height 120 with 10 px top and bottom padding and a 200 by 100
 * drawable gives ratio 0.5 and a width of 200 plus left and right padding. Without a drawable, the
 * inherited measurement stays.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class KdnImageView extends AppCompatImageView
{

  // constructors
  public KdnImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super (context, attrs, defStyle);
  }

  public KdnImageView(Context context, AttributeSet attrs)
  {
    this (context, attrs, 0);
  }

  public KdnImageView(Context context)
  {
    super (context);
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // protected methods

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
  {
    super.onMeasure (widthMeasureSpec, heightMeasureSpec);

    int h = getMeasuredHeight () - getPaddingBottom () - getPaddingTop ();
    Drawable drawable = getDrawable ();
    if (drawable != null)
    {
      float r = drawable.getMinimumHeight () / ((float)drawable.getMinimumWidth ());
      setMeasuredDimension (Math.round (h / r + getPaddingLeft () + getPaddingRight ()), getMeasuredHeight ());
    }
  }
}
