/*
 * Draws a bitmap layer with an outline path from a vector resource underneath it, painted with a
 * style's shadow and stroke paints. setPath loads the path, and fitPathToImage scales and shifts
 * it in place to the bitmap's pixel size, so the path and the bitmap share one coordinate space in
 * drawBitmapTransformed. createBitmap and render fit the layer into a target rectangle or square,
 * pad it by the style's stroke radius and draw it unrotated through drawBitmapTransformed. writeTo
 * and readFromStyle persist the resource by name, the two offsets and the style.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.xml.XmlDocument;
import app.xml.XmlNode;
import app.collage.assets.ClipartResources;
import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import app.collage.assets.GeometryUtils;
import app.svgpath.SvgPathLoader;

import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.k.text.TextStyle;

public class PathShape extends BitmapLayer {

    /**
     * Once fitted, the path is in bitmap pixels; it is transformed in place, so each fit starts
     * from the previous result.
     */
    public Path stylePath;
    /**
     * Offsets added after scaling, in bitmap pixels.
     */
    public float pathDx;
    public float pathDy;
    /**
     * A value of 0 or less makes setPath load nothing.
     */
    public int styleRes;
    public RectF pathBounds;

    public PathShape(ShapeCanvas owner) {
        super(owner);
        type = 6;
    }

    /**
     * The layer starts with no path and a style whose outer stroke, inner stroke and shadow all
     * have zero width.
     */
    @Override
    public boolean init() {
        styleRes = 0;
        pathDx = 0;
        pathDy = 0;
        pathBounds = new RectF();

        font = new TextStyle();
        font.outerStrokeWidth = 0;
        font.innerStrokeWidth = 0;
        font.shadowRadius = 0;
        stylePath = null;

        return super.init();
    }

    @Override
    public boolean release() {
        font = null;
        stylePath = null;
        pathBounds = null;
        return super.release();
    }

    /**
     * Any Throwable while writing gives null instead of propagating.
     */
    @Override
    public String getText() {
        String str = null;
        try {
            XmlDocument doc = new XmlDocument();
            writeTo(doc.root);
            str = doc.toXmlString();
            doc.root.clear();
        } catch (Throwable e) {
            str = null;
        }
        return str;
    }
    
    @Override
    public void prepare() {
        fitPathToImage();
    }
    
    // Scales the outline path to the image size and moves it by the stored offset
    public void fitPathToImage() {
        if ((stylePath == null) || (bitmap == null) || (bitmap.bitmap == null) || 
                (bitmap.bitmap.getWidth() <= 0) || (bitmap.bitmap.getHeight() <= 0)) 
            return;
        
        // The scale maps the current bounds onto the bitmap: bounds of 50 x 100 on a 200 x 100
        // bitmap give sx = 4 and sy = 1. Once fitted, the bounds already equal the bitmap size, so
        // a repeat call scales by 1.
        stylePath.computeBounds(pathBounds, false);
        float sx = bitmap.bitmap.getWidth() / pathBounds.width();
        float sy = bitmap.bitmap.getHeight() / pathBounds.height();
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        stylePath.transform(matrix);
        // Scaling about the origin also moves the left edge (10 becomes 40 with sx = 4), so the
        // bounds are read again before the shift puts the top-left corner at (pathDx, pathDy).
        stylePath.computeBounds(pathBounds, false);
        float l = pathBounds.left;
        float t = pathBounds.top;
        matrix.reset();
        matrix.setTranslate(-l + pathDx, -t + pathDy);
        stylePath.transform(matrix);
        stylePath.computeBounds(pathBounds, false);
        font.buildPaints(getHeight() / 1.5f);
    }

    public void setPath(int styleRes, float pathDx, float pathDy) {
        this.styleRes = styleRes;
        this.pathDx = pathDx;
        this.pathDy = pathDy;
        if (styleRes > 0) {
            stylePath = SvgPathLoader.loadPath(BlendCollageMaker.appContext.getResources(), styleRes);
            if (stylePath != null) {
                stylePath.computeBounds(pathBounds, false);
                fitPathToImage();
            }
        }
    }

    /**
     * The canvas maps bitmap pixels into r. A flipped axis moves the origin to the far edge and
     * negates that scale: with flipX, r.left = 10, a 100 px bitmap and sx = 0.5, x = 0 lands at 60
     * and x = 100 lands at 10. One mirror reverses the sense of rotation, so the angle is negated,
     * while a flip on both axes is a half turn and keeps it.
     */
    @Override
    public void drawBitmapTransformed(Canvas canvas, float angle, 
            float sx, float sy, RectF r, TextStyle style) {
        if (bitmap.bitmap == null) return;
        if (flipX && flipY) {
            canvas.translate(r.left + (bitmap.bitmap.getWidth() * sx), 
                    r.top + (bitmap.bitmap.getHeight() * sy));
            sx = -sx;
            sy = -sy;
            canvas.scale(sx, sy);
        } else if (flipX) {
            canvas.translate(r.left + (bitmap.bitmap.getWidth() * sx), r.top);
            sx = -sx;
            canvas.scale(sx, sy);
            angle = -angle;
        } else if (flipY) {
            canvas.translate(r.left, r.top + (bitmap.bitmap.getHeight() * sy));
            sy = -sy;
            canvas.scale(sx, sy);
            angle = -angle;
        } else {
            canvas.translate(r.left, r.top);
            canvas.scale(sx, sy);
        }        
        canvas.rotate(angle, bitmap.bitmap.getWidth() / 2, bitmap.bitmap.getHeight() / 2);
        
        // Path paints go down before the bitmap, so the shadow and strokes show only around it. A
        // null style draws the bitmap alone.
        if (style != null) {
            if (style.shadowPaint != null) 
                canvas.drawPath(stylePath, style.shadowPaint);
            if (style.innerStrokePaint != null) 
                canvas.drawPath(stylePath, style.innerStrokePaint);
            if (style.outerStrokePaint != null) 
                canvas.drawPath(stylePath, style.outerStrokePaint);
        }
        canvas.drawBitmap(bitmap.bitmap, 0, 0, paint);
    }

    /**
     * The passed style's paints are rebuilt here. dx is the stroke radius scaled from layer height
     * to output height: radius 10, layer height 300 and fitted height 150 give dx = 5, which makes
     * a bitmap of w + 10 by 160 drawn from (5, 5).
     */
    @Override
    public Bitmap createBitmap(int width, int height, TextStyle fromStyle) {
        try {
            if (bitmap.bitmap == null) return null;
            if ((width <= 0) || (height <= 0)) return null;
            
            RectF src = new RectF(0, 0, width, height);
            RectF r = new RectF();
            
            GeometryUtils.fitRectCrop(src, r, getWidth(), getHeight());
            
            fromStyle.buildPaints(getHeight() / 1.5f);
            float dx = fromStyle.getStrokeRadius() * (r.height() / getHeight());
            
            Bitmap tmp;
            Canvas canvas;
            float sx, sy;
            
            sx = r.width() / getWidth();
            sy = r.height() / getHeight(); 
            float w = r.width();
            float h = r.height();
            if ((w > 0) && (h > 0)) {
                tmp = Bitmap.createBitmap(Math.round(w + dx * 2), Math.round(r.height() + dx * 2), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(tmp);
                tmp.eraseColor(Color.TRANSPARENT);
                canvas.save();
                try {
                    r.left = dx;
                    r.top = dx;                    
                    drawBitmapTransformed(canvas, 0, sx, sy, r, fromStyle);
                } finally {
                    canvas.restore();
                }
                return tmp;
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Same as createBitmap, but fitted into a square with side displayWidth / 1.7777 and at least
     * 140 (1080 gives 607.5, 200 gives 140), using the layer's own style. topLeft receives where
     * the content starts inside the result.
     */
    @Override
    public Bitmap render(PointF topLeft) {
        try {
            if (bitmap.bitmap == null) return null;
            
            float canvasSize = Math.max(FileUtils.displayWidth / 1.7777f, 140);
                        
            RectF src = new RectF(0, 0, canvasSize, canvasSize);
            RectF r = new RectF();
            
            GeometryUtils.fitRectCrop(src, r, getWidth(), getHeight());
            
            font.buildPaints(getHeight() / 1.5f);
            float dx = font.getStrokeRadius() * (r.height() / getHeight());
            
            Bitmap tmp;
            Canvas canvas;
            float sx, sy;
            
            sx = r.width() / getWidth();
            sy = r.height() / getHeight(); 
            float w = r.width();
            float h = r.height();
            if ((w > 0) && (h > 0)) {
                tmp = Bitmap.createBitmap(Math.round(r.width() + dx * 2), Math.round(h + dx * 2), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(tmp);
                tmp.eraseColor(Color.TRANSPARENT);
                canvas.save();
                try {
                    r.left = dx;
                    r.top = dx;
                    topLeft.set(r.left, r.top);
                    drawBitmapTransformed(canvas, 0, sx, sy, r, font);
                } finally {
                    canvas.restore();
                }
                return tmp;
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return null;
    }
    
    /**
     * The resource is stored by its secondary clipart name, which readFromStyle maps back to an
     * id.
     */
    @Override
    public void writeTo(XmlNode shape) {
        if (shape == null) return;
        
        super.writeTo(shape);

        shape.addChild("StylePathRes").text = 
            ClipartResources.findResourceName(styleRes, ClipartResources.SECONDARY_CLIPART);
        shape.addChild("PathDx").text = Float.toString(pathDx);
        shape.addChild("PathDy").text = Float.toString(pathDy);

        font.saveTo(shape.addChild("Style"));
    }

    @Override
    public void readFromStyle(XmlNode shape, boolean forReset, CollagePage page) {
        if (shape == null) return;
        
        super.readFromStyle(shape, forReset, page);

        XmlNode node = shape.getChild("Style");
        if (node != null) 
            font.loadFrom(node);
        
        // Defaults are set first, so a missing node means no path or a zero offset. setPath then
        // reloads and refits the path from what was read.
        styleRes = 0;
        pathDx = 0;
        pathDy = 0;
        node = shape.getChild("StylePathRes");
        if (node != null) 
            styleRes = ClipartResources.findResourceId(node.text, ClipartResources.SECONDARY_CLIPART);
        
        node = shape.getChild("PathDx");
        if (node != null)
            pathDx = Float.parseFloat(node.text);
        
        node = shape.getChild("PathDy");
        if (node != null)
            pathDy = Float.parseFloat(node.text);
        
        setPath(styleRes, pathDx, pathDy);
    }
    
    /**
     * No page is passed on. On failure, anything read before the error stays applied.
     */
    @Override
    public void setText(String text) {
        if (text == null) return;
        try {
            XmlDocument doc = new XmlDocument();
            doc.parse(text);
            readFromStyle(doc.root, false, null);
            doc.root.clear();
        } catch (Throwable e) {
            System.gc();
            Logger.logException(e);
        }
    }
}
