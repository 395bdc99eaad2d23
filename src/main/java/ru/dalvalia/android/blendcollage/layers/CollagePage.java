/*
 * Holds one collage page: its stored page size, the page and shadow bitmaps sized to fit the view,
 * the background style, the shape document and the on-screen rectangle the page is drawn into. All
 * saving and loading goes through the XML tree built by saveSettings and read by loadSettings; the
 * stream, string, file, serialize and reload helpers wrap these two. Drawing has two stages:
 * draw(null, true) repaints the off-screen buffers, and draw(canvas, false) composites them into
 * the view at pageRect. Exports either scale the current buffer (exportBitmap) or free the
 * buffers, render at full size with renderInto and then rebuild the page from the XML that
 * releaseBuffers stored. Touches are turned into page coordinates with pageRect and zoom before
 * reaching the selector, the shapes or the background.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.collage.assets.FileUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.bitmap.BitmapPool;
import app.xml.XmlDocument;
import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.Settings;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.k.text.TextRenderer;
import ru.dalvalia.android.blendcollage.view.ProjectView;

public class CollagePage
{
  public String title;
  public Context context;
  public ShapeCanvas document;
  /**
   * Set by loadSettings from the saved flag, but the page's width and height override it whenever
   * they differ.
   */
  public boolean portrait;
  public boolean modified;
  /**
   * Starts at 10 and is set back to 10 on each load unless the XML holds DefBlurSize.
   */
  public int defBlurSize;
  // size of view port (device display region)
  public int viewWidth, viewHeight;
  // page real size (in pixels)
  public int pixelWidth, pixelHeight;
  // current zoom
  public float zoom;
  // page virtual size stored in project XML (in pixels)
  public int pageWidth, pageHeight;
  // template file name (if template was selected)
  public String templateName;
  // project file name (if loaded from file)
  public String fileName;
  /**
   * Set only by a loadProject call that succeeds.
   */
  public boolean favorite;
  // source view and location of page in view
  public ProjectView view;
  /**
   * Where the page bitmap is drawn, in view coordinates and at the zoomed size; when zoomed in it
   * can be larger than viewRect, with negative left and top. onTouch subtracts its left and top.
   */
  public Rect pageRect;
  /**
   * Always spans (0, 0) to the view's size; updateViewport resets it on each call.
   */
  public Rect viewRect;
  // page background properties
  public ShapeStyle background;
  /**
   * Kept within 0..100 by setCornerSize.
   */
  public int cornerSize;
  // border settings
  public int borderSize, borderVersion;
  
  /**
   * Told which shape was touched on each ACTION_DOWN that the selector does not keep.
   */
  private ShapeListener listener;
  /**
   * Project XML taken by releaseBuffers and replayed by reloadSaved; null until the first release.
   */
  private String savedState;
  /**
   * While drawing is true, draw ignores new calls and invalidateView and refresh do nothing;
   * suspended, when true, also blocks the last two.
   */
  private boolean drawing, suspended;
  
  /**
   * Both bitmaps are pixelWidth by pixelHeight ARGB_8888; draw paints shadowBitmap over pageBitmap
   * and over the selector overlay.
   */
  private Bitmap pageBitmap, shadowBitmap;
  private Canvas pageCanvas, shadowCanvas;
  /**
   * shadowPaint gets its color and shadow layer in updateViewport; bitmapPaint stays default.
   */
  private Paint bitmapPaint, shadowPaint;
  
  // constructor
  public CollagePage(Context context, ProjectView view)
  {
    this.context = context;
    // A size of -1 means the view size is not yet known, so createBuffers fits the page to the
    // display instead.
    this.viewWidth = -1;
    this.viewHeight = -1;
    this.fileName = null;
    this.templateName = null;
    this.favorite = false;
    pageRect = new Rect();
    viewRect = new Rect();
    this.view = view;
    // The paints come before createBuffers, whose updateViewport uses the shadow paint.
    this.bitmapPaint = new Paint();
    this.shadowPaint = new Paint();
    // The buffers exist from here on, as a 100 by 100 page; updateViewport skips redrawLayers
    // while document is still null.
    createBuffers(100, 100);
    this.portrait = false;
    this.drawing = false;
    this.suspended = false;
    this.zoom = 1.0f;
    this.document = new ShapeCanvas(this);
    this.background = new ShapeStyle(this);
    this.borderVersion = 1;
    // setCornerSize writes background.corners, so it has to come after background is created.
    setCornerSize(0);
    modified = false;
    defBlurSize = 10;
  }
  
  /**
   * Returns a new bitmap the caller owns (saveImage recycles it), or null if any step throws. The
   * buffers are repainted with no selection, and the output size comes from fitRect applied to the
   * requested box and the buffer's size, so it can differ from width by height. The selection is
   * not restored; with repaintCollage the finally block repaints and invalidates the view whether
   * or not the export worked.
   */
  public Bitmap exportBitmap(int width, int height, boolean repaintCollage)
  {
    try
    {
      // remove selection
      document.selector.setLayer(null);
      draw(null, true);
      Rect rect = new Rect(0, 0, width, height);
      GeometryUtils.fitRect(rect, rect, pageBitmap.getWidth(), pageBitmap.getHeight());
      return Bitmap.createScaledBitmap(pageBitmap, rect.width(), rect.height(), true);
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
    }
    finally
    {
      if (repaintCollage) refresh();
    }
    return null;
  }
  
  /**
   * Shrinks the buffers to 1 by 1 and clears the shapes, so little memory is held before a new
   * project is loaded.
   */
  public void reset()
  {
    zoom = 1.0f;
    createBuffers(1, 1);
    document.clearAll();
  }
  
  public void setZoom(float scale)
  {
    // Only a changed value in 0.1..18 is taken. updateViewport(true) calls this with its fitted
    // scale, and the updateViewport(false) run here then keeps the new size centred on the old
    // centre; the equality check stops any further round.
    if (zoom != scale && scale >= 0.1 && scale <= 18)
    {
      zoom = scale;
      invalidateView();
      updateViewport(false);
    }
  }
  
  public void setCornerSize(int value)
  {
    // Clamped, e.g. -5 gives 0 and 250 gives 100; background.corners is then dropped.
    if (value < 0) value = 0;
    this.cornerSize = value > 100 ? 100 : value;
    background.corners = null;
  }
  
  /**
   * width and height are the page size as kept in XML; the pixel size is what fitRect makes of
   * them inside the view (or the display while the view size is unknown), less four shadow sizes
   * per axis.
   */
  public void createBuffers(int width, int height)
  {
    // The old bitmaps are recycled and nulled first, so if a later createBitmap fails both fields
    // stay null; draw and updateViewport check for that.
    if (pageBitmap != null) pageBitmap.recycle();
    if (shadowBitmap != null) shadowBitmap.recycle();
    pageCanvas = null;
    shadowCanvas = null;
    pageBitmap = null;
    shadowBitmap = null;
    int shadow = context != null ? context.getResources().getDimensionPixelSize(R.dimen.project_shadow_size) : 0;
    Rect rect;
    // E.g. a shadow size of 8 and a 1080 by 1920 view give a 1048 by 1888 box before fitting.
    if (viewWidth <= 0 || viewHeight <= 0)
      rect = new Rect(0, 0, FileUtils.displayWidth - (shadow << 2), FileUtils.displayHeight - (shadow << 2));
    else
      rect = new Rect(0, 0, viewWidth - (shadow << 2), viewHeight - (shadow << 2));
    GeometryUtils.fitRect(rect, rect, width, height);
    this.pageWidth = width;
    this.pageHeight = height;
    this.pixelWidth = rect.width();
    this.pixelHeight = rect.height();
    // create source bitmap
    System.gc(); // do garbage collection manually just before creating
    this.pageBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
    this.pageBitmap.prepareToDraw();
    System.gc();
    pageCanvas = new Canvas(pageBitmap);
    // create shadow bitmap
    shadowBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
    shadowBitmap.prepareToDraw();
    shadowCanvas = new Canvas(shadowBitmap);
    // Re-centres the page in the view at the new pixel size and derives zoom from it.
    updateViewport(true);
  }
  
  /**
   * Paints the background and every shape straight into bitmap at width by height, without the
   * page buffers, so it still works after releaseBuffers has freed them.
   */
  public void renderInto(Bitmap bitmap, int width, int height)
  {
    System.gc();
    try
    {
      if (bitmap != null)
      {
        int count = document.shapes.size();
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        background.updateSize(width, height);
        // First background pass, drawn under everything with the flag set to true.
        background.drawOutline(canvas, width, height, true);
        // One identity matrix is shared by all layers.
        Matrix matrix = new Matrix();
        boolean drawBackground = true;
        // background overlay goes under the first unclipped layer, or after the last layer
        for (int i = 0; i < count; i++)
        {
          if (document.getShape(i).clipPoints == null)
          {
            if (drawBackground)
            {
              background.rebuildPath(false, width, height);
              background.drawOutline(canvas, width, height, false);
              drawBackground = false;
            }
            document.getShape(i).onDrawOverlay(canvas, width, height, matrix);
          }
          else
          {
            document.getShape(i).onDrawOverlay(canvas, width, height, matrix);
            if (drawBackground && i == count - 1)
            {
              background.rebuildPath(false, width, height);
              background.drawOutline(canvas, width, height, false);
              drawBackground = false;
            }
          }
        }
      }
    }
    catch (Throwable ex)
    {
      // On failure the target bitmap is recycled here, not by the caller.
      bitmap.recycle();
      Logger.logException(ex);
    }
  }
  
  /**
   * With redrawBuffers set, the off-screen buffers are repainted and canvas is ignored. Otherwise the
   * buffers are composited onto canvas. The drawing flag stops re-entrant calls, for example
   * through invalidateView.
   */
  public void draw(Canvas canvas, boolean redrawBuffers)
  {
    if (!drawing)
    {
      drawing = true;
      try
      {
        // Buffer order: erase both, rebuild the background path at pixel size, paint the
        // background style into the page canvas, then drawAll paints the layers into the page and
        // shadow canvases.
        if (redrawBuffers && pageBitmap != null && shadowBitmap != null && pageCanvas != null && shadowCanvas != null)
        {
          pageBitmap.eraseColor(Color.TRANSPARENT);
          shadowBitmap.eraseColor(Color.TRANSPARENT);
          background.rebuildPath(false, pixelWidth, pixelHeight);
          background.drawStyled(pageCanvas, true);
          document.drawAll(pageCanvas, shadowCanvas);
        }
        else if (canvas != null)
        {
          // A right edge below 1 means pageRect was never laid out, so it is placed before use.
          if (pageRect.right < 1) updateViewport(true);
          // The shadow paint's blurred shadow layer shows around the page's edges before the page
          // covers the inside.
          canvas.drawRect(pageRect, shadowPaint);
          // update page bitmap
          canvas.save();
          canvas.clipRect(pageRect);
          // The buffer is stretched from pixel size to pageRect; the clip keeps the selector
          // overlay and shadow layer inside the page.
          canvas.drawBitmap(pageBitmap, null, pageRect, bitmapPaint);
          // overlaid selector
          document.selector.draw(canvas, true);
          // draw shadows and borders
          canvas.drawBitmap(shadowBitmap, null, pageRect, bitmapPaint);
          canvas.restore();
          // draw controls
          document.selector.draw(canvas, false);
        }
      }
      catch (Throwable ex)
      {
        Logger.logException(ex);
      }
      // Reset outside the try, so a failed draw does not block later ones.
      drawing = false;
    }
  }
  
  public void onTouch(MotionEvent ev)
  {
    // convert touch coordinates
    int action = ev.getAction();
    float vx = ev.getX(), vy = ev.getY();
    // E.g. pageRect.left 40, zoom 2 and a touch at x 240 give page x 100.
    float x = (vx - pageRect.left) / zoom;
    float y = (vy - pageRect.top) / zoom;
    // check which layer was selected
    Shape target = document.findShapeAt(x, y);
    boolean processed = false;
    // selector has first touch processed
    if (action == MotionEvent.ACTION_DOWN && document.selector.onTouch(ev))
    {
      // The selector keeps an ACTION_DOWN it accepted when its touchMode is 2, no shape is under
      // the finger, or the hit shape's index is not above the selected layer's.
      if (document.selector.state.touchMode == 2 || target == null
          || (document.selector.layer != null && target.getIndex() <= document.selector.layer.getIndex()))
      {
        document.selector.state.handleTouch(ev);
        processed = true;
      }
    }
    if (!processed)
    {
      // In hand mode shapes get no event and target stays what findShapeAt found; with no target
      // the background drags using raw view coordinates.
      if (view != null && !view.getHandMode()) target = document.onTouch(ev, x, y);
      if (target == null) background.dragTouch(action, vx, vy);
      if (action == MotionEvent.ACTION_DOWN)
      {
        if (listener != null) listener.onShapeSelected(target);
        // The canvas argument is ignored, since redrawBuffers is true.
        draw(pageCanvas, true);
        invalidateView();
      }
    }
  }
  
  /**
   * Clears root and rebuilds it as a BlendCollage tree: one Settings node, one Bg node and one
   * Layer node per shape in document order, the tags loadSettings reads. TemplateName and the
   * three style definitions are written only when set. An exception is logged and leaves root
   * partly filled.
   */
  public void saveSettings(XmlNode root)
  {
    if (root != null)
    {
      try
      {
        root.clear();
        root.tagName = "BlendCollage";
        XmlNode node, settings = root.addChild("Settings");
        settings.addChild("PageW").text = Integer.toString(pageWidth);
        settings.addChild("PageH").text = Integer.toString(pageHeight);
        settings.addChild("Portrait").text = Boolean.toString(portrait);
        settings.addChild("BorderVersion").text = Integer.toString(borderVersion);
        settings.addChild("BorderSize").text = Integer.toString(borderSize);
        settings.addChild("CornerSize").text = Integer.toString(cornerSize);
        settings.addChild("DefBlurSize").text = Integer.toString(defBlurSize);
        if (templateName != null) 
          settings.addChild("TemplateName").text = templateName;
        background.save(root.addChild("Bg"));
        if (document.textStyle != null)
        {
          node = settings.addChild("TextStyleDef");
          document.textStyle.saveTo(node);
        }
        if (document.stampStyle != null)
        {
          node = settings.addChild("StampStyleDef");
          document.stampStyle.saveTo(node);
        }
        if (document.clipartStyle != null)
        {
          node = settings.addChild("SVGStyleDef");
          document.clipartStyle.saveTo(node);
        }
        settings.addChild("ClipArtCat").text = Integer.toString(document.selectedPage);
        for (int i = 0; i < document.shapes.size(); i++)
          document.getShape(i).writeTo(root.addChild("Layer"));
      }
      catch (Throwable ex)
      {
        Logger.logException(ex);
      }
    }
  }
  
  public void setSelected(Shape layer)
  {
    document.selector.setLayer(layer);
  }
  
  public void setListener(ShapeListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * For each shape, the clipRect height is read before resetScale and again after it. Unless
   * resetLayout is set, a clipped shape that is not shrunk has scale[0] divided by the old-to-new
   * height ratio and copied to scale[1]; e.g. heights 200 then 100 give ratio 2 and a scale of 1.0
   * becomes 0.5. loadSettings passes its isBuffered flag here.
   */
  public void updateLayers(boolean resetLayout)
  {
    int count = document.shapes.size();
    for (int i = 0; i < count; i++)
    { 
      Shape layer = document.getShape(i);
      int shapeHeight = layer.clipRect.height();
      layer.resetScale();
      if (!resetLayout && layer.clipPoints != null && layer.clipPoints.length > 0 && !layer.isShrunk())
      {
        float ratio = 1.0f;
        if (shapeHeight != 0) ratio = (float)shapeHeight / layer.clipRect.height();
        layer.scale[0] = layer.scale[0] / ratio;
        layer.scale[1] = layer.scale[0];
      }
      layer.updateBounds();
    }
  }
  
  /**
   * Frees the buffers (their XML is kept in savedState), renders at width by height into a pool
   * bitmap and hands it to setWallpaper. The pool is always recycled and the project is reloaded
   * once release has run; true only when setWallpaper did not throw.
   */
  public boolean setAsWallpaper(Activity activity, int width, int height)
  {
    boolean result = false;
    try
    {
      if (releaseBuffers())
      {
        try
        {
          BitmapPool bitmaps = new BitmapPool();
          try
          {
            Bitmap bitmap = bitmaps.createBitmap(width, height);
            renderInto(bitmap, width, height);
            if (bitmap != null && activity != null)
            {
              try
              {
                activity.getApplicationContext().setWallpaper(bitmap);
                result = true;
              }
              catch (Throwable ex)
              {
                Logger.logException(ex);
              }
            }
          }
          finally
          {
            bitmaps.recycleAll();
          }
        }
        finally
        {
          System.gc();
          reloadSaved();
        }
      }
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
      result = false;
    }
    return result;
  }
  
  /**
   * With isBuffered the shapes already in document are updated in place at matching indices
   * instead of created, as updateViewport does when the view resizes. Returns true only when a
   * Settings node exists and both buffers exist after the redraw; a missing PageW or a bad number
   * is caught and gives false, leaving the page partly loaded.
   */
  public boolean loadSettings(XmlNode root, float resizeRatio, boolean isBuffered)
  {
    if (root != null)
    {
      try
      {
        XmlNode settings = root.getChild("Settings");
        if (settings != null)
        {
          // 0. free buffers
          if (!isBuffered) reset();
          // 1. load size and create pages buffers
          int w = Integer.parseInt(settings.getChild("PageW").text);
          int h = Integer.parseInt(settings.getChild("PageH").text);
          // A positive ratio replaces the width, e.g. height 1000 and ratio 0.75 give width 750;
          // loaders that pass -1 keep the saved width.
          if (resizeRatio > 0) w = Math.round(h * resizeRatio);
          createBuffers(w, h);
          // 2. load orientation and border version
          XmlNode node = settings.getChild("Portrait");
          if (node != null) portrait = Boolean.parseBoolean(node.text);
          else portrait = false;
          // The size decides orientation; only a square page keeps the saved flag.
          if (w > h) portrait = false;
          if (w < h) portrait = true;
          node = settings.getChild("BorderVersion");
          if (node != null) borderVersion = Integer.parseInt(node.text);
          else borderVersion = 1;
          // 3. load templates name
          templateName = null;
          node = settings.getChild("TemplateName");
          if (node != null)
            templateName = node.text;
          // 4. load settings
          node = settings.getChild("CornerSize");
          if (node != null) setCornerSize(Integer.parseInt(node.text));
          else setCornerSize(0);
          // Defaults are set before reading, so values from a previous project do not carry over
          // when a tag is missing.
          defBlurSize = 10;
          node = settings.getChild("DefBlurSize"); 
          if (node != null) defBlurSize = Integer.parseInt(node.text);
          // 5. load background settings
          background.load(root.getChild("Bg"), isBuffered);
          background.updateStyle();
          // 6. load text styles
          document.textStyle = null;
          document.stampStyle = null;
          document.clipartStyle = null;
          if (settings.getChild("TextStyleDef") != null)
          {
            document.textStyle = new TextRenderer();
            document.textStyle.loadFrom(settings.getChild("TextStyleDef"));
          }
          if (settings.getChild("StampStyleDef") != null)
          {
            document.stampStyle = new TextRenderer();
            document.stampStyle.loadFrom(settings.getChild("StampStyleDef"));
          }
          if (settings.getChild("SVGStyleDef") != null)
          {
            document.clipartStyle = new TextRenderer();
            document.clipartStyle.loadFrom(settings.getChild("SVGStyleDef"));
          } 
          document.selectedPage = 0;
          node = settings.getChild("ClipArtCat");
          if (node != null) document.selectedPage = Integer.parseInt(node.text);
          // 7. load layers
          XmlNode[] shapes = root.getChildren("Layer");
          if (shapes != null)
          {
            // index counts only known layer types, so with isBuffered the n-th known Layer node
            // updates the document's n-th shape.
            int index = 0;
            int type;
            for (int i = 0; i < shapes.length; i++)
            {
              // Type codes: 2 BitmapLayer, 3 TextLayer2, 4 StampLayer, 5 SvgShape, 6 PathShape.
              type = Byte.parseByte(shapes[i].getChild("Type").text);
              switch (type)
              {
                case 2:
                  (isBuffered ? (BitmapLayer)document.getShape(index) : new BitmapLayer(document)).readFrom(shapes[i], isBuffered);
                  break;
                case 5:
                  (isBuffered ? (SvgShape)document.getShape(index) : new SvgShape(document)).readFrom(shapes[i], isBuffered);
                  break;
                case 3:
                  (isBuffered ? (TextLayer2)document.getShape(index) : new TextLayer2(document)).readFrom(shapes[i], isBuffered);
                  break;
                case 4:
                  (isBuffered ? (StampLayer)document.getShape(index) : new StampLayer(document)).readFrom(shapes[i], isBuffered);
                  break;
                case 6:
                  (isBuffered ? (PathShape)document.getShape(index) : new PathShape(document)).readFrom(shapes[i], isBuffered);
                  break;
                default:
                  // unknown layer types are skipped
                  continue;
              }
              index++;
            }
          }
          // 8. update elements
          updateLayers(isBuffered);
          document.verify();
          // 9. update page bitmap
          draw(null, true);
          invalidateView();
          return pageBitmap != null && shadowBitmap != null;
        }
      }
      catch (Throwable ex)
      {
        Logger.logException(ex);
      }
    }
    return false;
  }
  
  /**
   * Reads available() bytes in one read, decodes them as UTF-8 and loads only when the parsed root
   * has children; an empty stream gives false without parsing. Layers are created anew at the
   * saved width.
   */
  public boolean loadFromStream(InputStream stream)
  {
    boolean okay = false;
    try
    {
      XmlDocument xmldoc;
      byte[] buffer;
      int count = stream.available();
      buffer = new byte[count];
      if (buffer.length > 0)
      {
        stream.read(buffer);
        String xmlText = new String(buffer, "utf-8");
        xmldoc = new XmlDocument();
        xmldoc.parse(xmlText);
        if (xmldoc.root.children != null && xmldoc.root.children.length > 0) okay = loadSettings(xmldoc.root, -1, false);
        // The parsed tree is cleared once loaded, since only the page keeps the data.
        xmldoc.root.clear();
        System.gc();
      }
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
    }
    return okay;
  }
  
  /**
   * Writes only when saveSettings produced children; the stream is flushed but left open for the
   * caller.
   */
  public boolean saveToStream(OutputStream stream) 
  {
    boolean okay = false;
    try
    {
      XmlDocument xmldoc = new XmlDocument();
      saveSettings(xmldoc.root);
      if (xmldoc.root.children != null && xmldoc.root.children.length > 0)
      {
        stream.write(xmldoc.toXmlString().getBytes("utf-8"));
        stream.flush();
        okay = true;
      }
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
    }
    return okay;
  }
  
  /**
   * Null XML gives false. reloadSaved uses this for a full rebuild and updateViewport for an
   * in-place one.
   */
  public boolean loadFromString(String xml, float resizeRatio, boolean isBuffered)
  {
    boolean okay = false;
    if (xml != null)
    {
      try
      {
        XmlDocument xmldoc = new XmlDocument();
        xmldoc.parse(xml);
        okay = loadSettings(xmldoc.root, resizeRatio, isBuffered);
        xmldoc.root.clear();
      }
      catch (Throwable ex)
      {
        System.gc();
        Logger.logException(ex);
      }
    }
    return okay;
  }

  /**
   * If the target cannot be opened, the file goes into a "Blend Collage" storage folder instead,
   * keeping only the last name part when path was null. Without collageRepaint the buffers are
   * freed and the page is rendered at exactly width by height, then reloaded; with it the current
   * buffer is scaled by exportBitmap and may be smaller. Any failure gives false.
   */
  public boolean saveImage(String path, String filename, int width, int height, boolean collageRepaint, ContentResolver resolver)
  {
    boolean result = false; 
    OutputStream stream = null;
    try
    {
      try
      {
        stream = app.io.files.FileUtils.openOutputStream(path != null ? new File(path, filename) : new File(filename), resolver);
      }
      catch (Throwable ex)
      {
        if (path == null) 
        {
          int position = filename.lastIndexOf(File.separator);
          if (position >= 0) filename = filename.substring(position + 1);
        }
        path = FileUtils.findStorageDir("Blend Collage", true);
        stream = app.io.files.FileUtils.openOutputStream(new File(path, filename), resolver);
      }
      if (!collageRepaint)
      {
        try
        {
          if (releaseBuffers())
          {
            BitmapPool bitmaps = new BitmapPool();
            try
            {
              Bitmap bitmap = bitmaps.createBitmap(width, height);
              renderInto(bitmap, width, height);
              if (bitmap != null)
              {
                // Only a lowercase ".jpg" ending selects JPEG at Settings.jpegQuality; any other
                // name, such as "X.JPG", is written as PNG.
                if (filename.endsWith(".jpg")) result = bitmap.compress(CompressFormat.JPEG, Settings.jpegQuality, stream);
                else result = bitmap.compress(CompressFormat.PNG, 100, stream);
              }
            }
            finally
            {
              bitmaps.recycleAll();
            }
          }
        }
        finally
        {
          System.gc();
          reloadSaved();
        }
      }
      else
      {
        // false stops exportBitmap from repainting; the buffers keep the repaint with no
        // selection.
        Bitmap bitmap = exportBitmap(width, height, false);
        try
        {
          if (filename.endsWith(".jpg")) result = bitmap.compress(CompressFormat.JPEG, Settings.jpegQuality, stream);
          else result = bitmap.compress(CompressFormat.PNG, 100, stream);
        }
        finally
        {
          if (bitmap != null) bitmap.recycle();
        }
      }
      stream.flush();
      stream.close();
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
      result = false;
    }
    finally
    {
      try
      {
        if (stream != null) stream.close();
      }
      catch (Throwable ex)
      {
        Logger.logException(ex);
        result = false;
      }
    }
    return result;
  }
  
  /**
   * Needs document and its shapes; the result is saveToStream's, and any open or write failure
   * gives false.
   */
  public boolean saveProject(String path, String filename, ContentResolver resolver)
  {
    boolean result = false; 
    if (document != null && document.shapes != null)
    {
      OutputStream stream = null;
      try
      {
        stream = app.io.files.FileUtils.openOutputStream(path != null ? new File(path, filename) : new File(filename), resolver);
        try
        {
          result = saveToStream(stream);
        }
        finally
        {
          stream.flush();
          stream.close();
        }
      }
      catch (Throwable ex)
      {
        Logger.logException(ex);
        result = false;
      }
      finally
      {
        try
        {
          if (stream != null) stream.close();
        }
        catch (Throwable ex)
        {
          Logger.logException(ex);
          result = false;
        }
      }
    }
    return result;
  }
  
  /**
   * fileName and favorite change only when loading succeeds; fileName keeps the name as passed,
   * without path.
   */
  public boolean loadProject(String path, String filename, boolean favorite)
  {
    boolean result = false;
    InputStream stream = null;
    try
    {
      File file = path != null ? new File(path, filename) : new File(filename);
      stream = new FileInputStream(file);
      result = loadFromStream(stream);
      if (result)
      {
        this.fileName = filename;
        this.favorite = favorite;
      }
      stream.close();
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (Throwable ex)
        {
          Logger.logException(ex);
        }
      }
    }
    return result;
  }
  
  public void deselect()
  {
    // Repaints only when a layer was selected.
    if (getSelected() != null) 
    {
      document.selector.setLayer(null);
      refresh();
    }
  }
  
  public void selectLayer(int index)
  {
    document.selector.setLayer(document.getShape(index));
  }

  @SuppressWarnings("deprecation")
  public void updateViewport(boolean centered)
  {
    if (view != null && pageBitmap != null && shadowBitmap != null)
    {
      //update view size in case of it was changed
      if (view != null && view.getWidth() > 0 && (view.getWidth() != viewWidth || view.getHeight() != viewHeight)) 
      {
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        loadFromString(serialize(), -1, true);
      }
      else 
      {
        viewWidth = -1;
        viewHeight = -1;
      }
      int shadowSize = view.getResources().getDimensionPixelSize(R.dimen.project_shadow_size);
      shadowPaint.setColor(view.getResources().getColor(R.color.project_shadow));
      // The shadow radius is the shadow dimension, with no offset, in the project shadow color.
      shadowPaint.setShadowLayer(shadowSize, 0, 0, shadowPaint.getColor());
      viewRect.set(0, 0, view.getWidth(), view.getHeight());
      // E.g. a 1000-pixel-wide bitmap at zoom 1.5 covers 1500 view pixels.
      int actualWidth = (int) (pageBitmap.getWidth() * zoom);
      int actualHeight = (int) (pageBitmap.getHeight() * zoom);
      // center display image
      if (centered)
      {
        // The page is fitted into the view less two shadow sizes per side, then zoom is set so the
        // bitmap height maps onto pageRect; e.g. 900 over 600 gives 1.5.
        pageRect.set(viewRect);
        pageRect.inset(shadowSize << 1, shadowSize << 1);
        GeometryUtils.fitRect(pageRect, pageRect, actualWidth, actualHeight);
        setZoom(pageRect.height() / (float)pageBitmap.getHeight());
      }
      else
      {
        // center the rect relative to its center
        pageRect.inset((pageRect.width() - actualWidth) / 2, (pageRect.height() - actualHeight) / 2);
        // correct viewport position after zoom
        int visibleWidth = pageRect.width();
        int visibleHeight = pageRect.height();
        // For a page larger than the view, these shifts keep it covering the view: left and top no
        // further in than 0, right and bottom no further in than the view's edges.
        if (pageRect.left > 0) pageRect.offset(-pageRect.left, 0);
        if (pageRect.top > 0) pageRect.offset(0, -pageRect.top);
        if (pageRect.right < viewRect.right) pageRect.offset(viewRect.right - pageRect.right, 0);
        if (pageRect.bottom < viewRect.bottom) pageRect.offset(0, viewRect.bottom - pageRect.bottom);
        // provide center position for small collages
        if (viewRect.width() > visibleWidth) pageRect.left = (viewRect.width() - visibleWidth) / 2;
        if (viewRect.width() > visibleWidth) pageRect.right = pageRect.left + visibleWidth;
        if (viewRect.height() > visibleHeight) pageRect.top = (viewRect.height() - visibleHeight) / 2;
        if (viewRect.height() > visibleHeight) pageRect.bottom = pageRect.top + visibleHeight;
      }
      if (document != null)
      {
        // Re-applies the current selection after the page has moved or changed size.
        redrawLayers();
      }
    }
  }
  
  /**
   * Counts type 2 layers, the type loadSettings reads as BitmapLayer; null entries are skipped.
   */
  public int countImageLayers()
  {
    int count = 0;
    int size = document.shapes.size();
    for (int i = 0; i < size; i++)
    {
      Shape layer = document.getShape(i);
      if (layer != null)
        if (layer.type == 2)
          count++;
    }
    return count;
  }

  /**
   * Fits the page size into a landscape box made from the display's long and short sides less four
   * shadow sizes each, e.g. 1888 by 1048 for a 1080 by 1920 display with shadow 8; the current
   * view and zoom play no part.
   */
  @SuppressWarnings("deprecation")
  public float[] getPageSize()
  {
    float[] size = new float[2];
    float width = Math.max(FileUtils.displayWidth, FileUtils.displayHeight);
    float height = Math.min(FileUtils.displayWidth, FileUtils.displayHeight);
    float shadowSize = context != null ? context.getResources().getDimensionPixelSize(R.dimen.project_shadow_size) : 0;
    RectF rect = new RectF(0, 0, width - (shadowSize * 4), height - (shadowSize * 4));
    GeometryUtils.fitRectCrop(rect, rect, pageWidth, pageHeight);
    size[0] = rect.width();
    size[1] = rect.height();
    return size;
  }
  
  public Shape getSelected()
  {
    return document.selector.layer;
  }
  
  public int getSelectedIndex()
  {
    // -1 when the selected layer is not in shapes.
    return document.shapes.indexOf(document.selector.layer);
  }
  
  public boolean isSquare()
  {
    // Sizes within 3 pixels count as square, e.g. 1000 by 1003 is square but 1000 by 1004 is not.
    return Math.abs(pixelWidth - pixelHeight) < 4;
  }
  
  /**
   * Serializes first, since after this the buffers and layer resources are gone and reloadSaved
   * rebuilds from savedState. The selection is cleared directly with no repaint; false when either
   * the bitmaps (e.g. already null) or a layer release throws.
   */
  public boolean releaseBuffers()
  {
    savedState = serialize();
    // release stuff
    boolean okay = false;
    try
    {
      pageCanvas = null;
      shadowCanvas = null;
      pageBitmap.recycle();
      shadowBitmap.recycle();
      pageBitmap = null;
      shadowBitmap = null;
      okay = true;
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
      okay = false;
    }
    // release layer resources
    try
    {
      document.selector.layer = null;
      for (int i = 0; i < document.shapes.size(); i++)
        document.shapes.elementAt(i).onRelease();
    }
    catch (Throwable ex)
    {
      Logger.logException(ex);
      okay = false;
    }
    return okay;
  }
  
  public void invalidateView()
  {
    // Skipped while drawing, so calls made during draw do not queue invalidations; only a shown
    // view is invalidated.
    if (!suspended && !drawing)
      if (view != null && view.isShown()) view.invalidate();
  }
  
  public void refresh()
  {
    if (!suspended && !drawing && view != null)
    {
      draw(null, true);
      if (view.isShown()) view.invalidate();
    }
  }
  
  /**
   * Gives the same XML saveToStream writes, or null if building it throws.
   */
  public String serialize()
  {
    String result = null;
    try
    {
      XmlDocument xmldoc = new XmlDocument();
      saveSettings(xmldoc.root);
      result = xmldoc.toXmlString();
      xmldoc.root.clear();
    }
    catch (Throwable ex)
    {
      result = null;
    }
    return result;
  }

  public boolean isImageSelected()
  {
    if (document.selector.layer != null)
      return document.selector.layer.type == 2;
    return false;
  }

  public boolean isStyledSelected()
  {
    // Types 3 to 6 are the text, stamp, SVG and path layers of loadSettings.
    if (document.selector.layer != null)
      return 
          document.selector.layer.type == 3 
          || document.selector.layer.type == 4 
          || document.selector.layer.type == 5 
          || document.selector.layer.type == 6;
    else return false;
  }

  /**
   * A full rebuild with new layers; true is returned whatever the load does.
   */
  public boolean reloadSaved()
  {
    loadFromString(savedState, -1, false);
    return true;
  }
  
  public void redrawLayers()
  {
    document.selector.reselectLayer();
  }
}
