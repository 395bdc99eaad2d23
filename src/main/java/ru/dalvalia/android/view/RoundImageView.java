/*
 * Draws an oval filled with a solid colour, a vertical gradient or a tiled texture, outlined by a
 * stroke. In select mode, a translucent tint and a centred bitmap are added under a differently
 * coloured outline. initialize builds the paints, shape and selection bitmap. onSizeChanged calls
 * updateShape, which builds the fill shader, sizes the oval and places the bitmap, and onDraw only
 * paints these. The background setters change fields alone, so a new background reaches the fill
 * when updateShape next runs.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;

/**
 * Round view with a colour, gradient or texture background.
 */
public class RoundImageView extends View
{
  /**
   * Values for setDrawMode; onDraw treats any other value as DRAW_SIMPLE.
   */
  private static final byte DRAW_SIMPLE = 0;
  private static final byte DRAW_SELECT = 1;

  /**
   * Values for bgMode; updateShape treats any other value as a colour fill.
   */
  private static final byte BG_COLOR = 0;
  private static final byte BG_GRADIENT = 1;
  private static final byte BG_TEXTURE = 2;

  private Bitmap selectBitmap;
  /**
   * Top-left corner for selectBitmap, centred by updateShape with integer division; negative when
   * the bitmap is larger than the view.
   */
  private int bitmapX, bitmapY;
  private float strokeWidth;

  private ShapeDrawable shapeDrawable;
  /**
   * Oval inset by half the stroke width; it is filled with the overlay and stroked as the border,
   * and never used to clip.
   */
  private Path clipPath;
  private Paint borderPaint;
  private Paint selectedBorderPaint;
  private Paint overlayPaint;

  private byte drawMode;

  // background
  private byte bgMode;
  private int bgColor;
  private int gradientColors[];
  private Bitmap textureBitmap;

  // constructors
  public RoundImageView (Context context, AttributeSet attrs, int defStyle)
  {
    super (context, attrs, defStyle);
    initialize ();
  }

  public RoundImageView (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    initialize ();
  }

  public RoundImageView (Context context)
  {
    super (context);
    initialize ();
  }

  /**
   * Every background setter calls this first, so at most one decoded texture is held. The fill
   * shader goes with it, so no draw reaches the recycled bitmap.
   */
  private void recycleTexture ()
  {
    if (textureBitmap != null)
    {
      shapeDrawable.getPaint ().setShader (null);
      textureBitmap.recycle ();
      textureBitmap = null;
    }
  }

  private void updateShape (int w, int h)
  {
    Shader shader = null;
    Paint p = shapeDrawable.getPaint ();
    switch (bgMode) {
    default:
    case BG_COLOR:
      p.setShader (null);
      p.setColor (bgColor);
      break;
    case BG_GRADIENT:
      // Vertical gradient over the view height with evenly spaced colours, since positions are
      // null; the defaults run from white at the top to light grey at the bottom.
      shader = new LinearGradient (0, 0, 0, h, gradientColors, null, Shader.TileMode.REPEAT);
      p.setShader (shader);
      break;
    case BG_TEXTURE:
      shader = new BitmapShader (textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      p.setShader (shader);
      break;
    }

    // The fill covers the full view while the path is inset, e.g. width 100 and stroke 4 put the
    // oval outline between 2 and 98, so the stroke stays inside the view.
    shapeDrawable.setBounds (0, 0, w, h);

    clipPath.reset ();
    clipPath.addOval (new RectF (strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2),
        Path.Direction.CW);

    // selectBitmap
    bitmapX = (w - selectBitmap.getWidth ()) / 2;
    bitmapY = (h - selectBitmap.getHeight ()) / 2;
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // private methods

  private void initialize ()
  {
    bgMode = BG_COLOR;
    bgColor = Color.YELLOW;
    gradientColors = new int[] { Color.WHITE, Color.LTGRAY };
    textureBitmap = null;

    shapeDrawable = new ShapeDrawable ();
    shapeDrawable.setShape (new OvalShape ());

    clipPath = new Path ();

    strokeWidth = getResources ().getDimensionPixelSize (R.dimen.round_image_stroke);
    borderPaint = new Paint ();
    borderPaint.setAntiAlias (true);
    borderPaint.setStrokeWidth (strokeWidth);
    borderPaint.setStyle (Paint.Style.STROKE);
    borderPaint.setColor (0xEEFFFFFF);

    selectedBorderPaint = new Paint ();
    selectedBorderPaint.setAntiAlias (true);
    selectedBorderPaint.setStrokeWidth (strokeWidth);
    selectedBorderPaint.setStyle (Paint.Style.STROKE);
    selectedBorderPaint.setColor (0xFF56BEE5);

    // selectBitmap
    selectBitmap = BitmapFactory.decodeResource (getResources (), R.drawable.ic_bg_select);

    overlayPaint = new Paint ();
    overlayPaint.setAntiAlias (true);
    overlayPaint.setColor (0x4456BEE5);

    drawMode = DRAW_SIMPLE;
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // public methods

  @Override
  public void onDraw (Canvas canvas)
  {
    Paint p = null;
    switch (drawMode) {
    default:
    case DRAW_SIMPLE:
      // Order matters: fill, then overlay and bitmap in select mode, and the border last so it
      // sits on top.
      shapeDrawable.draw (canvas);
      p = borderPaint;
      break;
    case DRAW_SELECT:
      shapeDrawable.draw (canvas);
      canvas.drawPath (clipPath, overlayPaint);
      canvas.drawBitmap (selectBitmap, bitmapX, bitmapY, null);
      p = selectedBorderPaint;
      break;
    }

    canvas.drawPath (clipPath, p);
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged (w, h, oldw, oldh);
    // The only caller of updateShape, so shader, path and bitmap position follow the size.
    updateShape (w, h);
  }

  public void setBgColor (int color)
  {
    recycleTexture ();
    bgColor = color;
    bgMode = BG_COLOR;
  }

  public void setBgGradient (int[] colors)
  {
    recycleTexture ();
    gradientColors = colors;
    bgMode = BG_GRADIENT;
  }

  public void setBgTexture (int resId)
  {
    recycleTexture ();
    try
    {
      // Catching Throwable also covers an OutOfMemoryError while decoding; textureBitmap then
      // stays null, as recycleTexture already cleared it.
      textureBitmap = BitmapFactory.decodeResource (getResources (), resId);
      bgMode = BG_TEXTURE;
    }
    catch (Throwable e)
    {
      // The exception is logged and not rethrown, and the colour background is used.
      Logger.logException (e);
      bgMode = BG_COLOR;
    }
  }

  public void setDrawMode (byte mode)
  {
    // Only the field changes; the new mode shows at the next redraw.
    drawMode = mode;
  }
}
