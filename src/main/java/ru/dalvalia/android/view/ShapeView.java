/*
 * Draws a stored path filled light grey with a darker grey outline, over a full-view highlight
 * rectangle while active. initialize creates the path and three paints. setPath copies a caller's
 * path into the owned one. onDraw paints the highlight, then the fill, then the stroke, so the
 * outline stays on top.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ru.dalvalia.android.blendcollage.free.R;

public class ShapeView extends View
{
  protected Path path;
  protected Paint fillPaint;
  protected Paint strokePaint;
  protected Paint activePaint;
  private boolean active;

  // constructors
  public ShapeView (Context context, AttributeSet attrs, int defStyle)
  {
    super (context, attrs, defStyle);
    initialize ();
  }

  public ShapeView (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    initialize ();
  }

  public ShapeView (Context context)
  {
    super (context);
    initialize ();
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // initialization

  public void initialize ()
  {
    active = false;
    path = new Path ();

    fillPaint = new Paint ();
    fillPaint.setAntiAlias (true);
    fillPaint.setColor (0xFFDDDDDD);

    strokePaint = new Paint ();
    strokePaint.setStyle (Paint.Style.STROKE);
    strokePaint.setStrokeWidth (getResources ().getDimensionPixelSize (R.dimen.mask_editor_preview_shape_stroke_width));
    strokePaint.setColor (0xFFAAAAAA);
    strokePaint.setAntiAlias (true);

    activePaint = new Paint ();
    activePaint.setAntiAlias (true);
    activePaint.setColor (0xFFE0E0E0);
  }

  @Override
  public void onDraw (Canvas canvas)
  {
    super.onDraw (canvas);

    if (active)
      canvas.drawRect (0, 0, getWidth (), getHeight (), activePaint);

    canvas.drawPath (path, fillPaint);
    canvas.drawPath (path, strokePaint);
  }

  public void setActive (boolean active)
  {
    // Only the flag changes; it shows at the next redraw.
    this.active = active;
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // public methods

  public void setPath (Path newPath)
  {
    // A null path is ignored and the previous shape is kept.
    if (newPath != null)
    {
      path.reset ();
      // The path is copied into the owned instance, so later changes to the caller's Path do not
      // affect this view.
      path.set (newPath);
    }
  }

}
