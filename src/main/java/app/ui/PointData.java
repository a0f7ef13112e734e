/*
 * Mutable holder grouping three floats and three PointF positions, with no behaviour.
 */
package app.ui;

import android.graphics.PointF;

public final class PointData {
    public float spread;
    public float offset;
    public float scale;
    public PointF control;
    public PointF end;
    public PointF target;
}
