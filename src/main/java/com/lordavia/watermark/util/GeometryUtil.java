/*
 * Euclidean helpers for PointF: distance between two points, and perpendicular distance from a
 * point to a line.
 */
package com.lordavia.watermark.util;

import android.graphics.PointF;

public class GeometryUtil {

    public static final double distance(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    public static final double distanceToLine(PointF p1, PointF p2,  PointF p) {
        float dx = (p2.x - p1.x);
        float dy = (p2.y - p1.y);
        double length = Math.sqrt(dx * dx + dy * dy);
        // Divides the cross-product magnitude by the segment length: p1(0,0), p2(4,0) and p(1,3)
        // give 12/4 = 3. Equal p1 and p2 divide by zero.
        double area = Math.abs((p.x - p1.x) * (p2.y - p1.y) - (p.y - p1.y) * (p2.x - p1.x));
        return area / length;
    }
}
