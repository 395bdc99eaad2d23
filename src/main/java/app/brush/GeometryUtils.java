/*
 * Plane geometry for two points: their Euclidean distance and the direction from one to the other
 * in degrees.
 */
package app.brush;

public class GeometryUtils {

    public static float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Angle in degrees (0 - 360) of the line between the points; lineLength is their distance
    public static float angleTo(float x0, float y0, float x1, float y1, float lineLength) {
        float angle = 0;
        // Reference angle from 0 to 90 degrees, based on the horizontal gap; a lineLength of 0
        // makes the ratio NaN, and so the result.
        float angRad = (float) Math.acos(Math.abs(x0 - x1) / lineLength);
        angle = (float) Math.toDegrees(angRad);
        // Quadrant adjustments, for example (0,0) to (1,-1): 45 here, then 90 - 45 + 270 = 315;
        // when x0 < x1 and y0 < y1 the reference angle is kept.
        if (x0 < x1 && y0 >= y1) {
            angle = 90f - angle + 270f;
        }
        else if (x0 > x1 && y0 < y1) {
            angle = 90f - angle + 90f;
        }
        else if (x0 >= x1 && y0 >= y1) {
            angle += 180f;
        }
        return angle;
    }


}
