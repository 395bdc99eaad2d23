package app.svgpath;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import app.collage.assets.DataUtils;
import app.collage.assets.Logger;

public class SvgPathLoader {

    /**
     * Each line of the raw resource is parsed as its own path and appended to the first. Returns
     * null for null resources, no lines, or any exception.
     */
    public static Path loadPath(Resources resources, int resId) {
        Path result = null;

        if (resources != null) {
            try {
                String[] strArray = DataUtils.readRawLines(resources, resId, false);

                if (strArray != null) {
                    int i, count = strArray.length;
                    for (i = 0; i < count; ++i) {
                        // While result is null, a later line replaces it rather than being
                        // appended. A null path from a later line makes addPath throw, which
                        // discards the whole result.
                        if ((i == 0) || (result == null)) {
                            result = parsePathData(strArray[i]);
                        } else if (resources != null) {
                            Path path = parsePathData(strArray[i]);
                            result.addPath(path);
                        }
                    }
                }

            } catch (Throwable e) {
                Logger.logException(e);
                result = null;
            }
        }

        return result;
    }

    /**
     * Draws M, L, H, V, C, S, A and Z in both cases. Other command letters draw nothing. Returns
     * null if parsing throws.
     */
    public static Path parsePathData(String svgPathData) {

        try {
            int length = svgPathData.length();
            PathReader reader = new PathReader(svgPathData, 0);
            // Skip leading whitespace.
            reader.skipSeparators();

            Path path = new Path();

            // With no command seen yet, a leading number is treated as invalid and skipped.
            char previousPathOp = 0; // mark as invalid

            // current point, start of the current subpath and last curve control point
            float x = 0, y = 0, x0 = 0, y0 = 0, ctrlX = 0, ctrlY = 0;

            while (reader.pos < length) {
                char next = svgPathData.charAt(reader.pos);
                char pathOp = next;

                switch (next) {
                    case '+':
                    case '-':
                    case '.':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Implied command. This is only legal after a drawing command other than
                        // 'closepath'. The current command is then repeated. Repeated points for
                        // 'm' are treated as 'l'.
                        if (previousPathOp == 'm' || previousPathOp == 'M') {
                            // 'M' - 1 is 'L' and 'm' - 1 is 'l', so extra coordinate pairs after a
                            // moveto draw lines of the same absolute or relative kind.
                            pathOp = (char)(previousPathOp - 1);
                        } else if ("cClLhHvVsSaA".indexOf(previousPathOp) != -1) {
                            pathOp = previousPathOp;
                        } else {
                            // Invalid implicit command.
                            reader.skipInvalid();
                            // Recording the digit as the previous command keeps the following
                            // numbers invalid as well, until a command letter appears.
                            previousPathOp = pathOp;
                        }
                        break;
                    default:
                        reader.skipInvalid();
                        previousPathOp = pathOp;
                        break;
                }

                // curves keep their second control point for a following smooth curve
                boolean keepCtrlPoint = false;

                switch (pathOp) {
                    case 'A':
                    case 'a': {
                        // rx ry x-axis-rotation large-arc-flag sweep-flag x y
                        float rx = reader.readFloat();
                        float ry = reader.readFloat();
                        float rotate = reader.readFloat();
                        // The flags are read as floats and truncated, so only a value in [1, 2)
                        // counts as set.
                        int arcLarge = (int) reader.readFloat();
                        int arcSweep = (int) reader.readFloat();
                        float px = reader.readFloat();
                        float py = reader.readFloat();

                        // Only the end point is relative. Radii and rotation are always taken as
                        // given.
                        if (pathOp == 'a') {
                            px += x;
                            py += y;
                        }
                        appendArc(path, x, y, px, py, rx, ry, rotate, arcLarge == 1, arcSweep == 1);

                        x = px;
                        y = py;
                    }
                    break;

                    case 'C':
                    case 'c': {
                        float p1 = reader.readFloat();
                        float p2 = reader.readFloat();
                        float p3 = reader.readFloat();
                        float p4 = reader.readFloat();
                        float p5 = reader.readFloat();
                        float p6 = reader.readFloat();
                        if (pathOp == 'c') {
                            p1 += x;
                            p3 += x;
                            p5 += x;
                            p2 += y;
                            p4 += y;
                            p6 += y;
                        }
                        path.cubicTo(p1, p2, p3, p4, p5, p6);
                        ctrlX = p3;
                        ctrlY = p4;
                        x = p5;
                        y = p6;
                        keepCtrlPoint = true;
                    }
                    break;

                    case 'H':
                    case 'h': {
                        float p = reader.readFloat();
                        if (pathOp == 'h') {
                            path.rLineTo(p, 0);
                            x += p;
                        } else {
                            path.lineTo(p, y);
                            x = p;
                        }
                    }
                    break;

                    case 'L':
                    case 'l': {
                        float px = reader.readFloat();
                        float py = reader.readFloat();
                        if (pathOp == 'l') {
                            path.rLineTo(px, py);
                            x += px;
                            y += py;
                        } else {
                            path.lineTo(px, py);
                            x = px;
                            y = py;
                        }
                    }
                    break;

                    case 'M':
                    case 'm': {
                        float px = reader.readFloat();
                        float py = reader.readFloat();
                        if (pathOp == 'm') {
                            path.rMoveTo(px, py);
                            x += px;
                            y += py;
                        } else {
                            path.moveTo(px, py);
                            x = px;
                            y = py;
                        }
                        // Both 'M' and 'm' start a new subpath, which 'Z' later returns to.
                        x0 = x;
                        y0 = y;
                    }
                    break;

                    case 'S':
                    case 's': {
                        // Worked example: current point (10,10) after a curve whose second control
                        // point was (6,8) gives a reflected first control point of (14,12).
                        float p3 = reader.readFloat();
                        float p4 = reader.readFloat();
                        float p5 = reader.readFloat();
                        float p6 = reader.readFloat();
                        if (pathOp == 's') {
                            p3 += x;
                            p5 += x;
                            p4 += y;
                            p6 += y;
                        }
                        // first control point is the reflection of the previous one
                        path.cubicTo(x * 2 - ctrlX, y * 2 - ctrlY, p3, p4, p5, p6);
                        ctrlX = p3;
                        ctrlY = p4;
                        x = p5;
                        y = p6;
                        keepCtrlPoint = true;
                    }
                    break;

                    case 'V':
                    case 'v': {
                        float p = reader.readFloat();
                        if (pathOp == 'v') {
                            path.rLineTo(0, p);
                            y += p;
                        } else {
                            path.lineTo(x, p);
                            y = p;
                        }
                    }
                    break;

                    case 'Z':
                    case 'z':
                        path.close();
                        // After closing, the pen moves back to the subpath start so the next
                        // relative command is measured from there.
                        path.moveTo(x0, y0);
                        x = x0;
                        y = y0;
                        break;

                    default:
                        break;
                }

                // After any non-curve command the stored control point is the current point. An S
                // that follows then uses the current point as its first control point.
                if (!keepCtrlPoint) {
                    ctrlX = x;
                    ctrlY = y;
                }

                // Skip separators until next command letter.
                reader.skipSeparators();
            }

            return path;

        } catch (Throwable e) {
            Logger.logException(e);
        }

        return null;
    }

    /**
     * Converts SVG endpoint-form arc parameters to a center and radii, then adds the arc using the
     * ellipse's bounding box, turned by the x-axis rotation.
     */
    private static void appendArc(Path dst, double x0, double y0, double x, double y,
                                  double rx, double ry, double rotateD,
                                  boolean large, boolean sweep) {
        // Per SVG, an arc to its own start point draws nothing, and a zero radius draws a line.
        if (x0 == x && y0 == y)
            return;
        if (rx == 0 || ry == 0) {
            dst.lineTo((float) x, (float) y);
            return;
        }
        double dx2 = (x0 - x) / 2.0;
        double dy2 = (y0 - y) / 2.0;
        double rotate = Math.toRadians(rotateD % 360);
        double cosA = Math.cos(rotate);
        double sinA = Math.sin(rotate);

        // Rotates the half-chord into the ellipse's own axes, giving (x1, y1).
        double x1 = cosA * dx2 + sinA * dy2;
        double y1 = -sinA * dx2 + cosA * dy2;
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        //Compute lambda, and scale radii
        double lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
        // lambda > 1 means the radii are too small to reach the end point, so both radii are
        // scaled until the ellipse just fits. For example, a horizontal chord of 4 with rx = ry =
        // 1 gives x1 = 2 and lambda = 4, so the radii become 2.
        if (lambda > 1.0) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        //To compute the center of the ellipsis
        //First compute the (cx1, cy1)
        double sign = (large == sweep) ? -1 : 1;
        //All the square roots are guarenteed to be positive
        double rx2 = (rx * rx);
        double ry2 = (ry * ry);
        double x12 = (x1 * x1);
        double y12 = (y1 * y1);
        double q = (rx2 * ry2 - rx2 * y12 - ry2 * x12) /
                (rx2 * y12 + ry2 * x12);
        //q sometimes is a very small negative number, which should be truncated to zero
        if (q < 0) {
            q = 0;
        }
        // When the radii were scaled to fit, q is 0 and the center lies on the chord midpoint.
        double coef = sign * Math.sqrt(q);

        double cx1 = coef * ((rx * y1) / ry);
        double cy1 = coef * -((ry * x1) / rx);
        //Second compute (cx, cy) using (cx1, cy1)
        double cx = ((x0 + x) / 2.0) + (cosA * cx1 - sinA * cy1);
        double cy = ((y0 + y) / 2.0) + (sinA * cx1 + cosA * cy1);

        //Finally, compute the start angle and the sweep angle
        //ux = (x1 - cx1) / rx, uy=(y1 - cy1)/ry
        double ux = (x1 - cx1) / rx;
        double uy = (y1 - cy1) / ry;
        //vx=(-x1 - cx1) / rx, vy=(-y1 - cy1)/ry
        double vx = (-x1 - cx1) / rx;
        double vy = (-y1 - cy1) / ry;

        //The start angle a1 = angle(1,0, ux,uy).
        //the sweep angle da=
        //  angle(ux,uy,vx,vy)-2PI*floor(angle(ux,uy,vx,vy)/(2PI)).
        double p, n;
        //Compute the start angle
        n = Math.sqrt((ux * ux) + (uy * uy));
        p = ux; //(1 * ux) + (0 * uy)
        sign = (uy < 0) ? -1.0 : 1.0;
        // acos alone gives 0..180 degrees. The sign of uy extends the start angle to -180..180.
        double a1 = Math.toDegrees(sign * Math.acos(p / n));

        //Compute the sweep angle
        n = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        p = ux * vx + uy * vy;
        // The sign of the cross product gives the turning direction from u to v.
        sign = (ux * vy - uy * vx < 0) ? -1.0 : 1.0;
        double da = Math.toDegrees(sign * Math.acos(p / n));
        // A full turn is added or subtracted so the sweep is negative when sweep is off and
        // positive when it is on.
        if (!sweep && da > 0) {
            da -= 360;
        } else if (sweep && da < 0) {
            da += 360;
        }

        // bw and bh are the right and bottom edges that RectF expects, not a width and height.
        double bx = cx - rx;
        double by = cy - ry;
        double bw = cx + rx;
        double bh = cy + ry;
        RectF bounds = new RectF((float) bx, (float) by, (float) bw, (float) bh);
        // The arc continues the current contour. Its ellipse is axis-aligned in its own frame, so
        // the path is turned into that frame for the arc and back afterwards.
        Matrix matrix = new Matrix();
        matrix.setRotate((float) -rotateD, (float) cx, (float) cy);
        dst.transform(matrix);
        dst.arcTo(bounds, (float) (a1 % 360), (float) (da % 360), false);
        matrix.setRotate((float) rotateD, (float) cx, (float) cy);
        dst.transform(matrix);
    }

}
