/*
 * Records freehand brush strokes as touch points and smooths them into quadratic curves, or in
 * mode 1 replaces them with a vector shape loaded from a resource and placed in a square.
 * beginStroke, addPoint and endStroke are called in that order for each gesture, and together they
 * keep the point list, bounds, endpoints and closed flag in step. State goes to and from XML
 * through save/load, and serialize/loadFromString wrap those as a string. resize scales the stored
 * coordinates, then rebuilds the geometry by serializing and reloading. renderMask crops a bitmap
 * to the blurred path to make a soft-edged cutout.
 */
package app.brush;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import app.collage.assets.ClipartResources;
import app.collage.assets.DataUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.svgpath.SvgPathLoader;
import app.xml.XmlDocument;
import app.xml.XmlNode;

import java.util.ArrayList;

import ru.dalvalia.android.blendcollage.BlendCollageMaker;

/**
 * Extends Path, so the instance itself is the drawable geometry, while the points list is kept so
 * that geometry can be rebuilt after a mode change, load or resize.
 */
public class BrushPath extends Path {
    /**
     * Static, so setTolerance changes it for every BrushPath; moves smaller than this on both axes
     * are dropped, and updateClosed uses three times it.
     */
    private static float tolerance = 4.0f;              // touch / move tolerance
    /**
     * Static; a touch within this distance of endX/endY on both axes continues the current stroke,
     * and on a fresh path that end point is (0,0).
     */
    private static float hitRadius = 16;                // radius to click endpoints to continue stroke

    public int     startX = 0;                          // begin of the path
    public int     startY = 0;                          // begin of the path
    public int     endX = 0;                            // end of the path
    public int     endY = 0;                            // end of the path
    /**
     * Size of the canvas the stored coordinates refer to; resize and renderMask scale by it.
     */
    public int     width = 0;                           // original width
    public int     height = 0;                          // original height
    public boolean closed = false;
    /**
     * True after beginStroke starts a fresh stroke until addPoint accepts its first point, which
     * then resets the path and starts it at the stroke origin.
     */
    private boolean newStroke = true;
    private int    lastX;
    private int    lastY;
    private int    blur = 10;
    /**
     * 0 builds curves from points and 1 builds the resource shape; the starting value 2 matches
     * neither case in applyMode.
     */
    private byte   mode = 2;
    /**
     * Each entry is a two-element {x, y} array; mode 0 rebuilds from it and save writes it out.
     */
    private ArrayList<int[]> points = new ArrayList<>(100);
    private int rawId = 0;                              // resource ID for raw mode
    /**
     * Placement of the shape in mode 1; refreshBounds also reuses it to receive computeBounds.
     */
    private RectF rawBounds = new RectF();              // bounds of the raw shape
    /**
     * In degrees, used only by renderMask in mode 1, which rotates around the bounds centre; the
     * path itself stays unrotated.
     */
    private float angle = 0;

    /**
     * Min/max of the point coordinates, or the shape bounds in mode 1.
     */
    private RectF bounds = new RectF();                 // bounds of the path

    // =========================================================

    public BrushPath() {
        super();
        // Inverted extremes, so the first Math.min/Math.max replaces each side.
        bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
    }

    /**
     * Wipes geometry, points and endpoints but keeps mode, size, blur and the shape settings.
     */
    public void clear() {
        reset();
        points.clear();
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
    }

    public void load(XmlNode xmlNode) {
        // Resets everything first, so parsePoints with append adds to an empty list; any missing
        // child or bad number throws, is logged, and leaves the fields set before it.
        copyFrom(null);
        if (xmlNode != null) {
            try {
                mode = Byte.parseByte(xmlNode.getChild("Mode").text);
                width = Integer.parseInt(xmlNode.getChild("W").text);
                height = Integer.parseInt(xmlNode.getChild("H").text);
                blur = Integer.parseInt(xmlNode.getChild("Blur").text);
                // In mode 1 the points are stored but no segments are built, because applyMode
                // builds the shape instead.
                parsePoints(xmlNode.getChild("Points").text, true, mode != 1);
                rawId = ClipartResources.findResourceId(xmlNode.getChild("RawId").text, ClipartResources.PRIMARY_CLIPART);
                angle = Float.parseFloat(xmlNode.getChild("RawAngle").text);
                rawBounds.left = Float.parseFloat(xmlNode.getChild("RawL").text);
                rawBounds.top = Float.parseFloat(xmlNode.getChild("RawT").text);
                rawBounds.right = Float.parseFloat(xmlNode.getChild("RawR").text);
                rawBounds.bottom = Float.parseFloat(xmlNode.getChild("RawB").text);
                // With prevMode equal to 1, applyMode places the shape into the rawBounds just
                // read.
                if (mode == 1)
                    applyMode(mode, mode);
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Points are written as "x,y," pairs with a trailing comma and no blur/width/height tail,
     * which is why load parses them with append set.
     */
    public void save(XmlNode xmlNode) {
        if (xmlNode != null) {
            xmlNode.addChild("Mode").text = Byte.toString(mode);
            xmlNode.addChild("W").text = Integer.toString(width);
            xmlNode.addChild("H").text = Integer.toString(height);
            xmlNode.addChild("Blur").text = Integer.toString(blur);
            int count = points.size();
            int[] pts;
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < count; i++) {
                pts = points.get(i);
                output.append(pts[0]).append(',').append(pts[1]).append(',');
            }
            xmlNode.addChild("Points").text = output.toString();
            xmlNode.addChild("RawId").text = ClipartResources.findResourceName(rawId, ClipartResources.PRIMARY_CLIPART);
            xmlNode.addChild("RawAngle").text = Float.toString(angle);
            xmlNode.addChild("RawL").text = Float.toString(rawBounds.left);
            xmlNode.addChild("RawT").text = Float.toString(rawBounds.top);
            xmlNode.addChild("RawR").text = Float.toString(rawBounds.right);
            xmlNode.addChild("RawB").text = Float.toString(rawBounds.bottom);
        }
    }

    /**
     * Returns false only for null input or a parse failure; load logs its own errors, so a partly
     * read document still returns true.
     */
    public boolean loadFromString(String serialized) {
        if (serialized == null)
            return false;
        try {
            XmlDocument xmlDocument = new XmlDocument();
            xmlDocument.parse(serialized);
            load(xmlDocument.root);
            // The tree is cleared once load has copied its values into the fields.
            xmlDocument.root.clear();
            return true;
        } catch (Throwable e) {
            System.gc();
            Logger.logException(e);
        }
        return false;
    }

    /**
     * Returns null on any failure, and loadFromString then returns false without touching the
     * path.
     */
    public String serialize() {
        try {
            XmlDocument xmlDocument = new XmlDocument();
            save(xmlDocument.root);
            String serialized = xmlDocument.toXmlString();
            xmlDocument.root.clear();
            return serialized;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null resets every field to defaults, with mode 0 and newStroke false, but leaves blur
     * unchanged; lastX/lastY are never copied.
     */
    public void copyFrom(BrushPath source) {
        reset();
        points.clear();
        if (source != null) {
            // The fields are copied after addPath, so the source's segments sit in the emptied
            // path first.
            addPath(source);
            newStroke = source.newStroke;
            startX = source.startX;
            startY = source.startY;
            endX = source.endX;
            endY = source.endY;
            closed = source.closed;
            width = source.width;
            height = source.height;
            blur = source.blur;
            bounds.set(source.bounds);
            // The int[] points are copied, since resize changes them in place.
            for (int[] pts : source.points)
                points.add(pts.clone());
            rawId = source.rawId;
            rawBounds.set(source.rawBounds);
            angle = source.angle;
            mode = source.mode;
        } else {
            newStroke = false;
            startX = 0;
            startY = 0;
            endX = 0;
            endY = 0;
            closed = false;
            width = 0;
            height = 0;
            bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
            rawId = 0;
            rawBounds.set(0, 0, 0, 0);
            angle = 0;
            mode = 0;
        }
    }

    public void updateClosed() {
        // With tolerance 4 the limit is 12 per axis, so a start of (100,100) and an end of
        // (110,95) counts as closed.
        closed = !isEmpty()  &&  Math.abs(startX - endX) <= tolerance * 3  &&  Math.abs(startY - endY) <= tolerance * 3;
    }

    public byte getMode() {
        return mode;
    }

    public void refreshBounds() {
        // The path's actual geometry replaces both rawBounds and bounds, overwriting any stored
        // shape placement.
        computeBounds(rawBounds, false);
        bounds.set(rawBounds);
    }

    // =========================================================

    public void beginStroke(int x, int y) {
        // Example with hitRadius 16: if the end is (200,200), a touch at (210,190) continues from
        // (200,200), while a touch at (220,200) clears the path and starts over.
        int dx = Math.abs(x - endX);
        int dy = Math.abs(y - endY);
        closed = false;
        if (dx <= hitRadius  &&  dy <= hitRadius) {
            newStroke = false;
            lastX = endX;
            lastY = endY;
        } else {
            clear();
            startX = x;
            startY = y;
            lastX = x;
            lastY = y;
            // The reset and the switch to mode 0 wait until addPoint accepts a point.
            newStroke = true;
        }
    }

    /**
     * Each accepted point adds a quadratic with the previous point as control and the midpoint as
     * end, so the curve runs through midpoints. For example, last (10,10) and new (20,14) give
     * quadTo(10,10,15,12).
     */
    public void addPoint(int x, int y) {
        int dx = Math.abs(x - lastX);
        int dy = Math.abs(y - lastY);
        // Movement on either axis counts, so a purely horizontal drag of 4 is accepted.
        if (dx >= tolerance  ||  dy >= tolerance) {
            if (newStroke) {
                newStroke = false;
                reset();
                // Drawing a stroke always returns the path to freehand mode.
                mode = 0;
                points.clear();
                bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
                moveTo(lastX, lastY);
                int[] pts = new int[] {lastX, lastY};
                points.add(pts);
            }
            // Integer division truncates, so (15 + 20) / 2 gives 17.
            int cX = (x + lastX) / 2;
            int cY = (y + lastY) / 2;
            quadTo(lastX, lastY, cX, cY);
            lastX = x;
            lastY = y;
            int[] pts = new int[] {x, y};
            points.add(pts);
            bounds.left = Math.min(bounds.left, x);
            bounds.top = Math.min(bounds.top, y);
            bounds.right = Math.max(bounds.right, x);
            bounds.bottom = Math.max(bounds.bottom, y);
        }
    }

    /**
     * lineTo covers the last half segment from the final midpoint to the last accepted point;
     * endX/endY come from the argument, so they can differ from that point by less than tolerance.
     */
    public void endStroke(int x, int y) {
        // If no point was accepted since a fresh beginStroke, the path and end point are left as
        // they were.
        if (!newStroke) {
            lineTo(lastX, lastY);
            endX = x;
            endY = y;
        }
        updateClosed();
    }

    // =========================================================

    public void setMode(byte newMode) {
        // The old mode must be passed to applyMode before the field changes, since it decides
        // whether rawBounds is reused.
        if (mode == newMode)
            return;
        applyMode(mode, newMode);
        mode = newMode;
    }

    public void applyMode(byte prevMode, byte newMode) {
        // Does not set the mode field itself, and values other than 0 and 1 leave the path empty.
        reset();
        switch (newMode) {
            case 0: {
                bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
                // Rebuilds with the same midpoint curves as addPoint and recomputes bounds from
                // every point.
                int count = points.size();
                int[] pts, prevPts;
                for (int i = 0; i < count; i++) {
                    pts = points.get(i);
                    if (i == 0)
                        moveTo(pts[0], pts[1]);
                    else {
                        prevPts = points.get(i - 1);
                        quadTo(prevPts[0], prevPts[1],
                                (pts[0] + prevPts[0]) / 2,
                                (pts[1] + prevPts[1]) / 2);
                    }
                    bounds.left = Math.min(bounds.left, pts[0]);
                    bounds.top = Math.min(bounds.top, pts[1]);
                    bounds.right = Math.max(bounds.right, pts[0]);
                    bounds.bottom = Math.max(bounds.bottom, pts[1]);
                }
                break;
            } case 1: {
                // A null result leaves the path empty after reset and keeps the old bounds and
                // rawBounds.
                Path path = SvgPathLoader.loadPath(BlendCollageMaker.appContext.getResources(), rawId);
                if (path != null) {
                    RectF targetRect = new RectF();
                    // keep the previous raw placement when coming from raw mode, or from stroke mode if one exists
                    if (prevMode != 0 ? prevMode == 1 : rawBounds.width() != 0  &&  rawBounds.height() != 0)
                        targetRect.set(rawBounds);
                    else
                        targetRect.set(width / 4, height / 4, 3 * width / 4, 3 * height / 4);
                    // Squares the target around its centre: 400x300 gives size 400 and the square
                    // (200,100,600,500).
                    float size = Math.max(targetRect.width(), targetRect.height());
                    targetRect.set(targetRect.centerX() - size / 2, targetRect.centerY() - size / 2,
                            targetRect.centerX() + size / 2, targetRect.centerY() + size / 2);
                    RectF pathRect = new RectF();
                    RectF newPathRect = new RectF();
                    path.computeBounds(pathRect, false);
                    if (pathRect.width() > 0  &&  pathRect.height() > 0) {
                        newPathRect.set(targetRect);
                        // The scale factors come from newPathRect as adjusted by fitRectCrop for
                        // the shape's own width and height.
                        GeometryUtils.fitRectCrop(newPathRect, newPathRect, pathRect.width(), pathRect.height());
                        Matrix matrix = new Matrix();
                        matrix.preScale(newPathRect.width() / pathRect.width(), newPathRect.height() / pathRect.height());
                        path.transform(matrix);
                        path.computeBounds(pathRect, false);
                        if (pathRect.width() > 0  &&  pathRect.height() > 0) {
                            matrix.reset();
                            // Centres the scaled shape in the square: the offset is target left
                            // plus half the leftover width, minus the shape's current left, and
                            // likewise vertically.
                            matrix.preTranslate(-pathRect.left + (targetRect.width() - pathRect.width()) / 2 + targetRect.left,
                                    -pathRect.top + (targetRect.height() - pathRect.height()) / 2 + targetRect.top);
                            path.transform(matrix);
                        }
                    }
                    set(path);
                    // Bounds are measured from the placed geometry, so rawBounds holds the shape's
                    // real box rather than the square.
                    computeBounds(pathRect, false);
                    rawBounds.set(pathRect);
                    bounds.set(pathRect);
                }
                break;
            }
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float newAngle) {
        angle = newAngle;
    }

    public int getBlur() {
        return blur;
    }

    public void setBlur(int newBlur) {
        blur = newBlur;
    }

    public void setRawId(int id) {
        if (rawId != id) {
            rawId = id;
            // Rebuilding with prevMode 1 keeps the new shape in the old placement.
            if (mode == 1)
                applyMode(mode, mode);
        }
    }

    public int getRawId() {
        return rawId;
    }

    /**
     * Returns the field itself, so a caller's edits change the stored placement.
     */
    public RectF getRawBounds() {
        return rawBounds;
    }

    // =========================================================

    public void resize(Rect rect) {
        // Points, raw bounds and blur are scaled into the new size, and blur uses only the
        // horizontal factor.
        // For example, 800→400 wide turns x 301 into 151.
        if (rect.width() != width  ||  rect.height() != height) {
            // Without a previous size no scale can be derived, so the new size is just adopted.
            if (width > 0  &&  height > 0) {
                float scaleX = (float) rect.width() / width;
                float scaleY = (float) rect.height() / height;
                bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE);
                int count = points.size();
                int[] pts;
                for (int i = 0; i < count; i++) {
                    pts = points.get(i);
                    pts[0] = Math.round(pts[0] * scaleX);
                    pts[1] = Math.round(pts[1] * scaleY);
                    bounds.left = Math.min(bounds.left, pts[0]);
                    bounds.top = Math.min(bounds.top, pts[1]);
                    bounds.right = Math.max(bounds.right, pts[0]);
                    bounds.bottom = Math.max(bounds.bottom, pts[1]);
                }
                blur = Math.round(blur * scaleX);
                // Only the stored numbers change here; the Path segments still hold the old
                // coordinates.
                rawBounds.set(rawBounds.left * scaleX, rawBounds.top * scaleY, rawBounds.right * scaleX, rawBounds.bottom * scaleY);
            }
            width = rect.width();
            height = rect.height();
            // The round trip through serialize and load rebuilds the segments from the scaled
            // points, or places the shape in the scaled rawBounds in mode 1; load also resets
            // newStroke and closed is recomputed.
            if (!isEmpty())
                loadFromString(serialize());
        }
    }

    // =========================================================

    public Bitmap renderMask(Bitmap original) {
        // Returns null when there is nothing to draw or no bitmap.
        if (original == null  ||  isEmpty())
            return null;
        try {
            // Where a stroke crosses itself, the overlap is left unfilled under even-odd filling.
            setFillType(FillType.EVEN_ODD);
            float scaleX = (float) original.getWidth() / width;
            float scaleY = (float) original.getHeight() / height;
            // Blur padding in bitmap pixels: an 800x400 bitmap with blur 10 gives 1200 / 24 × 0.5
            // = 25.
            float maxInset = (original.getWidth() + original.getHeight()) / 24f * (blur / 20f);
            Matrix matrix = new Matrix();
            RectF desiredBounds = new RectF(bounds);
            RectF maskBounds = new RectF();
            desiredBounds.left *= scaleX;
            desiredBounds.top *= scaleY;
            desiredBounds.right *= scaleX;
            desiredBounds.bottom *= scaleY;
            // Bounds grow by the padding on every side so the blurred edge fits.
            desiredBounds.inset(-maxInset, -maxInset);
            if (getMode() == 1) {
                matrix.setRotate(getAngle(), desiredBounds.centerX(), desiredBounds.centerY());
                // mapRect turns the rotated box into the axis-aligned box that holds it.
                matrix.mapRect(desiredBounds);
            }

            maskBounds.set(desiredBounds);
            // Only mode 1 is clipped to the bitmap; in mode 0 the mask may extend past its edges.
            if (getMode() == 1) {
                maskBounds.left = Math.max(maskBounds.left, 0);
                maskBounds.top = Math.max(maskBounds.top, 0);
                maskBounds.right = Math.min(maskBounds.right, original.getWidth());
                maskBounds.bottom = Math.min(maskBounds.bottom, original.getHeight());
            }

            // A zero or negative size makes createBitmap throw, and the outer catch then returns
            // null.
            Bitmap result = Bitmap.createBitmap(Math.round(maskBounds.width()), Math.round(maskBounds.height()), Bitmap.Config.ARGB_8888);
            try {
                matrix.reset();
                // Scales path coordinates to bitmap pixels, then shifts them so desiredBounds
                // starts at the origin.
                matrix.preScale((float) original.getWidth() / width, (float) original.getHeight() / height);
                matrix.postTranslate(-desiredBounds.left, -desiredBounds.top);
                if (getMode() == 1) {
                    matrix.postRotate(getAngle(), desiredBounds.width() / 2, desiredBounds.height() / 2);
                    // Rotates about the centre of the unclipped box, then moves by the amount
                    // clipping removed from its left and top.
                    matrix.postTranslate(-(maskBounds.left - desiredBounds.left), -(maskBounds.top - desiredBounds.top));
                }

                Canvas canvas = new Canvas(result);
                canvas.drawColor(Color.TRANSPARENT);
                // Copies the bitmap region under the mask into the result.
                canvas.drawBitmap(original, Math.round(-maskBounds.left), Math.round(-maskBounds.top), null);

                RectF dst = new RectF(0, 0, result.getWidth(), result.getHeight());
                Paint brush = new Paint();
                brush.setColor(Color.WHITE);
                // The radius is the padding divided by scaleX, at least 1; with the example above
                // and scaleX 2 it is 12.5.
                brush.setMaskFilter(new BlurMaskFilter(Math.max(1, maxInset / scaleX), BlurMaskFilter.Blur.NORMAL));
                Paint drawPaint = new Paint();
                drawPaint.setColor(Color.WHITE);
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                // On restore this layer is multiplied into the bitmap, so pixels stay only where
                // the white blurred path was drawn and fade at its edge.
                canvas.saveLayer(dst, drawPaint, Canvas.ALL_SAVE_FLAG);
                canvas.setMatrix(matrix);
                canvas.drawPath(this, brush);
                canvas.restore();
            } catch (Throwable ex) {
                Logger.logException(ex);
                // The partly drawn bitmap is released before null is returned.
                result.recycle();
                result = null;
            }
            return result;
        } catch (Throwable ex) {
            Logger.logException(ex);
            return null;
        }
    }

    // =========================================================

    public void setTolerance(int value) {
        // Static, so it affects stroke filtering and closing for all instances.
        tolerance = value;
    }

    public void setHitRadius(int value) {
        hitRadius = value;
    }

    // =========================================================

    public void parsePoints(String strPoints, boolean append, boolean moveTo) {
        if (!append)
            copyFrom(null);
        if (strPoints == null  ||  strPoints.length() <= 4)
            return;
        int[] pts = DataUtils.parseInts(strPoints, 10, ",");
        if (pts == null  ||  pts.length <= 8)
            return;
        // without append the last three values are blur, width and height
        int count = pts.length;
        if (append)
            count += 3;
        int[] point;
        int i = 0;
        // Without append, 9 values give pairs at 0, 2 and 4 and leave three for the tail; with
        // append, 10 values give five points.
        while (i < count - 3) {
            point = new int[] {pts[i], pts[i + 1]};
            if (moveTo) {
                if (i == 0)
                    moveTo(point[0], point[1]);
                else {
                    // The previous pair sits at i-2 and i-1 in the flat array.
                    int cX = (point[0] + pts[i - 2]) / 2;
                    int cY = (point[1] + pts[i - 1]) / 2;
                    quadTo(pts[i - 2], pts[i - 1], cX, cY);
                }
            }
            points.add(point);
            bounds.left = Math.min(bounds.left, point[0]);
            bounds.top = Math.min(bounds.top, point[1]);
            bounds.right = Math.max(bounds.right, point[0]);
            bounds.bottom = Math.max(bounds.bottom, point[1]);
            i += 2;
        }
        // Start and end are updated only when there are at least two points.
        if (points.size() > 1) {
            point = points.get(0);
            if (point != null  &&  point.length > 1) {
                startX = point[0];
                startY = point[1];
            }
            point = points.get(points.size() - 1);
            if (point != null  &&  point.length > 1) {
                endX = point[0];
                endY = point[1];
            }
        }
        if (!append) {
            // The tail is read from the end of the array: blur, width, then height.
            height = pts[count - 1];
            width = pts[count - 2];
            blur = pts[count - 3];
        }
        updateClosed();
    }
}
