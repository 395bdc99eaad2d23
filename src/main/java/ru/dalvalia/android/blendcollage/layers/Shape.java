/*
 * Holds the placement shared by collage layers: centre, scale, rotation, flips and alpha, plus an
 * optional polygon clip kept as x,y pairs in fractions of the page. update turns the clip into
 * pixel paths and a bounding Rect. updateBounds derives bounds and the rotate-and-flip matrix from
 * the intrinsic size that getWidth and getHeight report, and draw applies the clip and the matrix
 * to a canvas. Positions and sizes are divided by the page pixel size when written to XML and
 * multiplied back when read. Stacking order is the shape's index in the owner's shapes list, with
 * 0 at the back.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

import app.xml.XmlNode;
import app.collage.assets.DataUtils;
import app.collage.assets.Logger;
import app.brush.GeometryUtils;

public class Shape {
    
    protected ShapeCanvas owner;
    
    /**
     * In page pixels; scale multiplies the intrinsic size.
     */
    public float[] center;
    public float[] scale;
    public float[] size;
    /**
     * Bounds size recorded once it is non-zero, or restored from XML.
     */
    public float[] lastSize;
    public int alpha;
    public float angle;
    public RectF bounds;
    public boolean flipX;
    public boolean flipY;
    /**
     * Flat x,y pairs as page fractions; null means no clip.
     */
    public float[] clipPoints;
    protected float[] scaledPoints;
    protected float[] centroid;
    protected Matrix matrix;
    protected Paint paint;
    protected RectF tmpRect;
    /**
     * True once the clip points have been reversed; update checks their winding only while this is
     * false.
     */
    public boolean reversed;
    public Path clipPath;
    public Path path;
    public Rect clipRect;
    public byte type;
    /**
     * Saved as "Id" and read back, so it survives a save and reload.
     */
    public int randomId;
    
    /**
     * Because init is overridable, a subclass's override runs here before the subclass's field
     * initialisers and constructor body. The shape joins its owner only if init succeeds.
     */
    public Shape(ShapeCanvas owner) {
        randomId = new Random().nextInt();
        this.owner = owner;
        if (init())
           if (this.owner != null) this.owner.addShape(this); 
    }
    
    // Reverses the order of the clip points, keeping each x,y pair together
    private void reversePoints() {
        reversed = true;
        float tmp[] = new float[clipPoints.length];
        // Pairs are written from the end, so [x0, y0, x1, y1, x2, y2] becomes [x2, y2, x1, y1, x0,
        // y0]. The array must hold whole pairs.
        int k = tmp.length - 1;
        for (int i = 0; i < clipPoints.length; i++) {
            tmp[k - 1] = clipPoints[i];
            tmp[k] = clipPoints[++i];
            k--;
            k--;
        }
        System.arraycopy(tmp, 0, clipPoints, 0, tmp.length);
    }
    
    public float getHeight() {
        return 0;
    }
    
    public Bitmap render(PointF topLeft) {
        topLeft.set(0, 0);
        return null;
    }

    /**
     * Uses the given page, or the owner's page when null, and does nothing without clip points,
     * paths or a page. metricsw and metricsh scale the page: a 1000 px wide page with metricsw 0.5
     * turns x = 0.4 into 200.
     */
    public void update(float metricsw, float metricsh, CollagePage page) {
        CollagePage surface = page;
        if ((surface == null) && (owner != null))
            surface = owner.surface;
        if ((clipPath == null) || (path == null) || (clipPoints == null) || (surface == null)) return;
        clipPath.reset();
        path.reset();
        
        scaledPoints = new float[clipPoints.length];
        centroid[0] = 0;
        centroid[1] = 0;
        
        int scaledWidth = Math.round(surface.pixelWidth * metricsw);
        int scaledHeight = Math.round(surface.pixelHeight * metricsh);
        // left and top start at the largest in-page values so the minimum search below can lower
        // them; right and bottom start at 0.
        float left = Math.round(surface.pixelWidth * metricsw);
        float top = Math.round(surface.pixelHeight * metricsh);
        
        for (int i = 0; i < clipPoints.length - 1; i++) {
            scaledPoints[i] = clipPoints[i] * scaledWidth;
            i++;
            scaledPoints[i] = clipPoints[i] * scaledHeight;
        }

        // The centroid is the plain mean of the vertices, and scaledPoints.length / 2 is the
        // integer vertex count.
        for (int i = 0; i < clipPoints.length - 1; i++) {
            centroid[0] += scaledPoints[i];
            centroid[1] += scaledPoints[++i];
        }
        
        centroid[0] = centroid[0] / (scaledPoints.length / 2);
        centroid[1] = centroid[1] / (scaledPoints.length / 2);        

        float a1, a2;
        
        // Reverse the points once if the first two are not in increasing angle order around the centroid
        if (!reversed) {
            a1 = GeometryUtils.angleTo(centroid[0], centroid[1], 
                    scaledPoints[0], scaledPoints[1], 
                    GeometryUtils.distance(centroid[0], centroid[1], scaledPoints[0], scaledPoints[1]));
            a2 = GeometryUtils.angleTo(centroid[0], centroid[1], 
                    scaledPoints[2], scaledPoints[3], 
                    GeometryUtils.distance(centroid[0], centroid[1], scaledPoints[2], scaledPoints[3]));
            
            // A falling angle means reversed winding, unless it drops across the wrap, as from 350
            // to 10; a drop from 120 to 60 reverses the points. The recursive call sees reversed
            // set, so it goes only one level deep. At least two points are needed.
            if ((a1 > a2) && !((a1 > 270) && (a2 < 90))) {
                reversePoints();
                update(metricsw, metricsh, surface);
                return;
            }
        }

        float right = 0;
        float bottom = 0;
        for (int i = 0; i < scaledPoints.length - 1; i++) {
            float sx = scaledPoints[i];
            float sy = scaledPoints[++i];
            // The first pair ends with i == 1 after ++i and starts the subpath; later pairs add
            // lines, and close joins the last point back to the first.
            if (i == 1) 
                path.moveTo(sx, sy);
            else
                path.lineTo(sx, sy);
            
            if (i == 1) 
                clipPath.moveTo(sx, sy);
            else
                clipPath.lineTo(sx, sy);
            
            if (left > sx) left = sx;
            if (top > sy) top = sy;
            if (right < sx) right = sx;
            if (bottom < sy) bottom = sy;
        }
        
        clipPath.close();
        path.close();
        
        clipRect.set((int)left, (int)top, (int)right, (int)bottom);
    }
    
    /**
     * Pushes one save for the clip when clip points exist and one for the matrix, and restores
     * neither, so the caller draws in shape space and must restore the same number of times. The
     * exact path clip is used only while the owner is verifying; otherwise the bounding rectangle
     * clips.
     */
    public void draw(Canvas canvas) {
        if (clipPoints != null) {
            canvas.save();
            if (owner.verifying)
                canvas.clipPath(clipPath);
            else
                canvas.clipRect(clipRect);
        }
        
        canvas.save();
        canvas.concat(matrix);
    }
    
    public void onDrawOverlay(Canvas canvas, int width, int height, Matrix matrix) {
    }

    /**
     * Pixel values are divided by the page pixel size, so a centre of 540 on a 1080 px page is
     * stored as 0.5. Clip points are already fractions and are stored unchanged. "V2" marks this
     * format.
     */
    public void writeTo(XmlNode shape) {
        CollagePage page = owner.surface;
        float pixelW = page.pixelWidth;
        float pixelH = page.pixelHeight;

        shape.addChild("V2").text = Boolean.toString(true);
        shape.addChild("Type").text = Byte.toString(type);
        shape.addChild("An").text = Float.toString(angle);
        shape.addChild("Cx").text = Float.toString(center[0] / pixelW);
        shape.addChild("Cy").text = Float.toString(center[1] / pixelH);
        shape.addChild("Sx").text = Float.toString(scale[0] / pixelW);
        shape.addChild("Sy").text = Float.toString(scale[1] / pixelH);
        
        shape.addChild("l").text = Float.toString(bounds.left / pixelW);
        shape.addChild("t").text = Float.toString(bounds.top / pixelH);
        shape.addChild("r").text = Float.toString(bounds.right / pixelW);
        shape.addChild("b").text = Float.toString(bounds.bottom / pixelH);
        
        shape.addChild("clip").text = DataUtils.floatsToString(clipPoints);
        shape.addChild("Al").text = Integer.toString(alpha);
        
        shape.addChild("Id").text = Integer.toString(randomId);
        shape.addChild("Fx").text = Boolean.toString(flipX);
        shape.addChild("Fy").text = Boolean.toString(flipY);
        shape.addChild("LastW").text = Float.toString(lastSize[0] / pixelW);
        shape.addChild("LastH").text = Float.toString(lastSize[1] / pixelH);
    }
    
    public void readFrom(XmlNode shape, boolean forReset) {
        readFromStyle(shape, forReset, owner.surface);
    }
    
    /**
     * With no page both factors are 1 and stored fractions are kept as they are. Sx, Sy, Cx, Cy,
     * l, t, r, b, An and clip must be present, while the rest are optional, and a reset keeps the
     * current alpha. Clearing reversed makes update check the winding of the newly read points.
     */
    public void readFromStyle(XmlNode shape, boolean forReset, CollagePage page) {
        float pixelW = 1;
        float pixelH = 1;
        if (page != null) {
            pixelW = page.pixelWidth;
            pixelH = page.pixelHeight;
        }
        float sx, sy;
        reversed = false;
        
        // Files without "V2" store values relative to the page size
        if ((shape.getChild("V2") == null) && (page != null)) {
            // Older data is scaled by the ratio of pixel size to the size getPageSize returns.
            float size[] = page.getPageSize();
            sx = size[0] = pixelW / size[0];
            sy = size[1] = pixelH / size[1];
            scale[0] = Float.parseFloat(shape.getChild("Sx").text) * sx;
            scale[1] = Float.parseFloat(shape.getChild("Sy").text) * sy;
            center[0] = Float.parseFloat(shape.getChild("Cx").text) * sx;
            center[1] = Float.parseFloat(shape.getChild("Cy").text) * sy;
            
            bounds.left = Float.parseFloat(shape.getChild("l").text) * sx;
            bounds.top = Float.parseFloat(shape.getChild("t").text) * sy;
            bounds.right = Float.parseFloat(shape.getChild("r").text) * sx;
            bounds.bottom = Float.parseFloat(shape.getChild("b").text) * sy;
        } else {
            scale[0] = Float.parseFloat(shape.getChild("Sx").text) * pixelW;
            scale[1] = Float.parseFloat(shape.getChild("Sy").text) * pixelH;
            center[0] = Float.parseFloat(shape.getChild("Cx").text) * pixelW;
            center[1] = Float.parseFloat(shape.getChild("Cy").text) * pixelH;
        
            bounds.left = Float.parseFloat(shape.getChild("l").text) * pixelW;
            bounds.top = Float.parseFloat(shape.getChild("t").text) * pixelH;
            bounds.right = Float.parseFloat(shape.getChild("r").text) * pixelW;
            bounds.bottom = Float.parseFloat(shape.getChild("b").text) * pixelH;
        }
        
        angle = Float.parseFloat(shape.getChild("An").text);

        clipPoints = DataUtils.parseFloats(shape.getChild("clip").text, ",");

        XmlNode node;
                        
        if (!forReset) {
            node = shape.getChild("Al");
            if (node != null) alpha = Integer.parseInt(node.text);
        }
                
        node = shape.getChild("Id");
        if (node != null) randomId = Integer.parseInt(node.text);
        
        node = shape.getChild("Fx");
        if (node != null) flipX = Boolean.parseBoolean(node.text);        
        
        node = shape.getChild("Fy");
        if (node != null) flipY = Boolean.parseBoolean(node.text);        

        node = shape.getChild("LastW");
        // Without a stored size, the bounds just read supply it.
        if (node != null) lastSize[0] = Float.parseFloat(node.text) * pixelW; else lastSize[0] = bounds.width(); 
        node = shape.getChild("LastH");
        if (node != null) lastSize[1] = Float.parseFloat(node.text) * pixelH; else lastSize[1] = bounds.height(); 
    }

    /**
     * this.matrix is inverted into the passed matrix, overwriting it, and the point is mapped
     * through that inverse to undo rotation and flips. The result is then tested against an
     * axis-aligned box of the bounds' size around center. A null or non-invertible matrix gives
     * false.
     */
    public boolean contains(Matrix matrix, float x, float y) {
        if (matrix != null) {
            if (this.matrix.invert(matrix)) {
                float hw = bounds.width() / 2;
                float hh = bounds.height() / 2;
                float xy[] = new float[2];
                xy[0] = x;
                xy[1] = y;
                matrix.mapPoints(xy);
                
                return (xy[0] >= (center[0] - hw) && xy[0] <= (center[0] + hw) &&
                        xy[1] >= (center[1] - hh) && xy[1] <= (center[1] + hh));
            } else 
                Logger.log("not matrix invert " + (matrix != null));
        }
        return false;
    }
    
    /**
     * -1 when there is no owner or the shape is not in its list.
     */
    public int getIndex() {
        if (owner != null) 
            return owner.shapes.indexOf(this);
        return -1;
    }
    
    public float getWidth() {
        return 0;
    }
    
    /**
     * With clipPoints null, resetScale changes nothing, and the base sizes of 0 give empty bounds
     * at center. A failure is logged and returns false, which keeps the constructor from
     * registering the shape.
     */
    public boolean init() {
        try {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAlpha(255);
            
            center = new float[2];
            scale = new float[2];
            size = new float[2];
            lastSize = new float[2];
            if (owner != null) {
                center[0] = owner.surface.pixelWidth / 2;
                center[1] = owner.surface.pixelHeight / 2;
            }
            scale[0] = 1;
            scale[1] = 1;
            lastSize[0] = 0;
            lastSize[1] = 0;
            alpha = 255;
            flipX = flipY = false;
            angle = 0;
            matrix = new Matrix();
            bounds = new RectF();
            tmpRect = new RectF();
            reversed = false;
            clipPath = new Path();
            path = new Path();
            clipRect = new Rect();
            clipPath.reset();
            path.reset();
            
            centroid = new float[2];
            clipPoints = null;
            resetScale();
            updateBounds();
            return true;
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return false;
    }

    public boolean hasClip() {
        return (clipPoints != null) && (clipPoints.length > 2);
    }

    /**
     * The base getWidth and getHeight return 0, so a plain Shape always counts as shrunk.
     */
    public boolean isShrunk() {
        return (getWidth() < 1) || (getHeight() < 1);
    }
    
    /**
     * Index 0 is the back. Each move does nothing at its end of the list or when indexOf gives -1.
     */
    public void moveBackward() {
        int i = owner.shapes.indexOf(this);
        if ((i > 0) && (i < owner.shapes.size())) {
            Shape other = owner.shapes.elementAt(i - 1);
            owner.shapes.setElementAt(this, i - 1);
            owner.shapes.setElementAt(other, i);
        }
    }
    
    public void sendToBack() {
        int i = owner.shapes.indexOf(this);
        if ((i > 0) && (i < owner.shapes.size())) {
            owner.shapes.remove(i);
            owner.shapes.insertElementAt(this, 0);
        }
    }
    
    public void bringToFront() {
        int i = owner.shapes.indexOf(this);
        if ((i >= 0) && (i < owner.shapes.size()-1)) {
            owner.shapes.remove(i);
            owner.shapes.add(this);
        }
    }
    
    public void moveForward() {
        int i = owner.shapes.indexOf(this);
        if ((i >= 0) && (i < owner.shapes.size()-1)) {
            Shape other = owner.shapes.elementAt(i + 1);
            owner.shapes.setElementAt(this, i + 1);
            owner.shapes.setElementAt(other, i);
        }
    }

    public void onRelease() {
    }
    
    /**
     * Matrix, paint, paths and clipRect become null, so the shape can no longer be drawn, updated
     * or hit-tested.
     */
    public boolean release() {
        try {
            matrix.reset();
            matrix = null;
            paint.reset();
            paint = null;
            center = null;
            scale = null;
            bounds = null;
            tmpRect = null;
            clipPath.reset();
            path.reset();
            clipPath = null;
            path = null;
            clipRect = null;
            return true;
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return false;
    }
    
    public void resetScale() {
        update(1, 1, null);
    }
    
    /**
     * Intrinsic width 200 with scale 0.5 and centre x 300 gives a width of 100 and bounds from 250
     * to 350. The flip is pre-concatenated after the rotation, so points are mirrored about the
     * centre first and then rotated. tmpRect receives the axis-aligned box of the transformed
     * bounds.
     */
    public void updateBounds() {
        size[0] = getWidth() * scale[0];
        size[1] = getHeight() * scale[1];
        bounds.set(center[0] - size[0] / 2, center[1] - size[1] / 2, 
                center[0] + size[0] / 2, center[1] + size[1] / 2);
        matrix.reset();
        matrix.preRotate(angle, center[0], center[1]);
        if (flipX && flipY)
            matrix.preScale(-1, -1, center[0], center[1]);
        else if (flipX && !flipY)
            matrix.preScale(-1, 1, center[0], center[1]);
        else if (!flipX && flipY)
            matrix.preScale(1, -1, center[0], center[1]);
        matrix.mapRect(tmpRect, bounds);
        
        // Only fills a zero entry, so the first non-empty bounds stay recorded.
        if ((lastSize[0] == 0) || (lastSize[1] == 0)) {
            lastSize[0] = bounds.width();
            lastSize[1] = bounds.height();
        }
        paint.setAlpha(alpha);
    }
}
