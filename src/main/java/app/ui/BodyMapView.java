/*
 * Draws a body image with numbered site dots and shades the sites that logged entries used
 * recently, fading each mark with its age. setCallback reads entries from the entries table into
 * entryMarks as (site index, age in milliseconds) pairs. render picks the bitmap for the current
 * mode and body flag, which sets scale, and then layoutDots places the dots using that scale.
 * onDraw fits the bitmap into the view, can number every dot, and then paints the marks, the
 * pressed dot and the selected dot in that order. Front dots carry indexes from 0 and back dots
 * from 1000, and that split decides which dots each mode shows. setIsBody should be called before
 * render and setCallback, since both read the body flag.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.TimeRange;
import app.ui2.AppUtils;
import app.ui2.BitmapCache;
import app.ui2.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class BodyMapView extends AppCompatImageView implements TimePeriodView {

    /**
     * Bitmap pixels per layout unit, where one side of the figure is 500 units wide; loadBitmap
     * sets it, and dot layout and drawing read it, so it stays 0 until render has run.
     */
    public float scale;
    /**
     * Chooses between the two bitmap sets and dot layouts, and in setCallback between the
     * sortOrder/recordOrder fields and the tagOrder field.
     */
    public boolean body;
    /**
     * Syringe shows only front dots (index below 1000), infusion set only back dots (1000 and up),
     * and both shows the two halves side by side; render overwrites this field.
     */
    public int mode = MODE_SYRINGE;
    final static int MODE_SYRINGE = 0;
    final static int MODE_INFUSION_SET = 1;
    final static int MODE_BOTH = 2;

    /**
     * Each pair holds a dot index and the entry's age in milliseconds at query time; ages are not
     * recomputed when drawing, so they grow stale until setCallback runs again.
     */
    public final ArrayList<Pair<Integer, Long>> entryMarks = new ArrayList<Pair<Integer, Long>>();
    /**
     * Used for every entry mark; onDraw rewrites its alpha for each mark.
     */
    public final Paint bolusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints only the selected dot.
     */
    public final Paint basalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawn over the marks with pressedPaint; drawDot still hides it if it lies on the side the
     * mode excludes.
     */
    public ScaledPair pressedDot;
    /**
     * Set through selectDot, which refuses dots from the hidden side; drawn last so it stays on
     * top.
     */
    public ScaledPair selectedDot;
    /**
     * When true, onDraw strokes an outline around the whole view; refresh clears it.
     */
    public boolean highlighted = false;
    public boolean showLabels = false;
    /**
     * Bitmap from the last loadBitmap call; onDraw draws nothing while it is null or recycled.
     */
    public Bitmap bitmap;
    private final int lightPaperColor = Color.argb(255, 255, 230, 191);
    /**
     * Interval index that onDraw passes to AppUtils.intervalDays to get the fade window in days.
     */
    public int period = 0;
    /**
     * Dot positions as drawDot uses them, in bitmap pixels, rebuilt by layoutDots; each front
     * dot's index equals its list position and each back dot's index is its position plus 1000,
     * which getDot relies on.
     */
    public final ArrayList<ScaledPair> frontDots = new ArrayList<ScaledPair>();
    public final ArrayList<ScaledPair> backDots = new ArrayList<ScaledPair>();

    /**
     * Passes no attribute set, so no XML attributes apply; the view is configured through its
     * fields, setIsBody and render.
     */
    public BodyMapView(Context context) {
        super(context, null);
    }

    @Override
    public void refresh() {
        highlighted = false;
    }

    @Override
    public void setCallback(TimeRange r) {
        EntryStore es = EntryStore.getInstance(getContext());
        Date d;
        if (r.endOrNow() == 0L) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            long today = cal.getTimeInMillis();
            long ms = today - // 23:59 today, minus dayCount + 1 days
                    ((r.dayCount + 1) * 86400000L);
            d = new Date(ms);
        } else {
            d = new Date(r.startFromDayCount());
        }
        // Fetches only rows not marked deleted that have at least one site index; the start time
        // is written into the SQL as a number, and EntryStore's user filter clause is appended.
        final String q =
                (body
                        ?
                        "SELECT * FROM entries_table"
                        + " WHERE entry_datetime >= " + d.getTime()
                        + " AND deleted IS NULL" +
                        " AND (bolus_site_index IS NOT NULL OR basal_site_index IS NOT NULL)" +
                        EntryStore.andUserFilter()
                        :
                        "SELECT * FROM entries_table"
                        + " WHERE entry_datetime >= " + d.getTime()
                        + " AND deleted IS NULL" +
                        " AND (bolus_site_index IS NOT NULL OR basal_site_index IS NOT NULL)" +
                        EntryStore.andUserFilter());
        final ArrayList<LogEntry> arrayList = new ArrayList<LogEntry>();
        // The database handle is used directly below, so it must be open before rawQuery.
        es.ensureOpen();
        Cursor cursor = null;
        try {
            cursor = es.database.rawQuery(q, null);
            // On an empty result isAfterLast is already true, so the loop adds nothing and
            // entryMarks ends up empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                arrayList.add(EntryStore.entryFromCursor(cursor));
                cursor.moveToNext();
            }
        } finally {
            // Runs even if reading a row throws; cursor is still null if rawQuery itself failed.
            EntryStore.closeCursor(cursor);
        }
        // Cleared only after the query has succeeded, so an exception above leaves the previous
        // marks in place.
        entryMarks.clear();
        // One clock reading for all entries, so every age is measured from the same instant.
        final long now = System.currentTimeMillis();
        for (LogEntry entry : arrayList) {
            if (body) {
                // A value of -1 means no site; in body mode one entry can add two marks, one per
                // field, both with the same age.
                if (entry.sortOrder > -1) {
                    entryMarks.add(new Pair<Integer, Long>(entry.sortOrder, now - entry.timestamp));
                }
                if (entry.recordOrder > -1) {
                    entryMarks.add(new Pair<Integer, Long>(entry.recordOrder, now - entry.timestamp));
                }
            } else {
                if (entry.tagOrder > -1) {
                    entryMarks.add(new Pair<Integer, Long>(entry.tagOrder, now - entry.timestamp));
                }
            }
        }
    }

    /**
     * Chooses one of six cached resources by mode and body, then derives scale from the bitmap
     * width. Single-side images span 500 layout units and the both-sides image 1000, so a
     * 750-pixel single image and a 1500-pixel both-sides image each give 1.5. Any mode other than
     * the first two falls through to the both-sides image. The result is stored in the bitmap
     * field as well as returned.
     */
    public Bitmap loadBitmap(int mode) {
        Bitmap bitmap;
        switch (mode) {
            case MODE_SYRINGE:
                if (body) {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231261);
                } else {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231064);
                }
                scale = bitmap.getWidth() / 500.0f;
                break;
            case MODE_INFUSION_SET:
                if (body) {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231260);
                } else {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231066);
                }
                scale = bitmap.getWidth() / 500.0f;
                break;
            default:
                if (body) {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231262);
                } else {
                    bitmap = BitmapCache.loadBitmapResource(getContext(), 2131231065);
                }
                scale = bitmap.getWidth() / 1000.0f;
        }
        bitmap.getPixel(bitmap.getWidth() / 2, 10);
        return this.bitmap = bitmap;
    }

    /**
     * Maps a dot from bitmap pixels to view pixels by dividing by displayScale (bitmap pixels per
     * view pixel) and adding the fitted bitmap's left and top offsets. Dots on the side the mode
     * hides are skipped, and in both mode back dots shift right by one half width, scale × 500
     * bitmap pixels. It either writes the dot's number centred on it or draws a circle of radius
     * dotSize × scale / displayScale: scale 2, displayScale 4 and dotSize 10 give 5 view pixels.
     */
    public void drawDot(Canvas canvas, ScaledPair point, float left, float top, float displayScale, float dotSize, boolean makeNumber, Paint dotPaint, Paint numberPaint) {
        if ((mode == MODE_SYRINGE && point.index >= 1000) ||
                (mode == MODE_INFUSION_SET && point.index < 1000))
            return;
        float xDeltaFromBackside = 0;
        if (mode == MODE_BOTH && point.index >= 1000)
            xDeltaFromBackside = scale * 500.0f;
        if (makeNumber) {
            String num = "";
            if (point.index < 1000) {
                num += (1 + point.index); // index zero based
            } else {
                // Back indexes start at 1000, so 1000 is labelled 1 and 1001 is labelled 2.
                num += (point.index - 999);
            }
            // Subtracting half the width centres the number horizontally, and adding descent
            // shifts it down around the dot's y.
            float stringWidth = numberPaint.measureText(num);
            canvas.drawText(num, (xDeltaFromBackside + point.first) * 1 / displayScale + left - stringWidth / 2, point.second * 1 / displayScale + top + numberPaint.descent(), numberPaint);
        } else {
            canvas.drawCircle((xDeltaFromBackside + point.first) * 1 / displayScale + left, point.second * 1 / displayScale + top, dotSize * scale / displayScale, dotPaint);
        }
    }

    /**
     * Ignores a dot from the hidden side and keeps the previous selection; otherwise it stores the
     * dot and requests a redraw.
     */
    public void selectDot(ScaledPair p) {
        if ((mode == MODE_BOTH) || (p.index < 1000 && mode == MODE_SYRINGE) || (p.index >= 1000 && mode == MODE_INFUSION_SET)) {
            selectedDot = p;
            invalidate();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Turns a stored site index back into its dot. The index must fall within the lists built by
     * the last layoutDots, or ArrayList.get throws; index 1005, for example, needs at least six
     * back dots.
     */
    public ScaledPair getDot(int index) {
        if (index < 1000)
            return frontDots.get(index);
        else
            return backDots.get(index - 1000);
    }

    /**
     * Linear search for the point closest to (x, y). A non-null closestPoint seeds the minimum
     * with its own distance, and a candidate must beat it strictly to replace it, so ties keep the
     * earlier point. With no seed and an empty list the result is null. Each candidate's x is
     * taken as p.first plus scale × displayScale before measuring, while the seed is measured
     * without that offset.
     */
    public ScaledPair nearestDot(float x, float y, float displayScale, ScaledPair closestPoint, ArrayList<ScaledPair> points) {
        double minDistance = Double.MAX_VALUE;
        if (closestPoint != null) {
            minDistance = Math.hypot(x - closestPoint.first, y - closestPoint.second);
        }
        for (final ScaledPair p : points) {
            double dist = Math.hypot(x - ((scale * displayScale) + p.first), y - p.second);
            if (dist < minDistance) {
                minDistance = dist;
                closestPoint = p;
            }
        }
        return closestPoint;
    }

    /**
     * Rebuilds both lists from fixed positions in 500-unit layout space and passes scale on to
     * ScaledPair, so it must run after loadBitmap has set scale. The body layout has 106 front and
     * 130 back positions of its own. The other layout has 45 front positions and mirrors them into
     * 45 back dots. Clearing first keeps repeated render calls from stacking duplicates.
     */
    public void layoutDots() {
        frontDots.clear();
        backDots.clear();

        if (body) {
            frontDots.add(new ScaledPair(139, 352, scale));
            frontDots.add(new ScaledPair(154, 351, scale));
            frontDots.add(new ScaledPair(175, 347, scale));
            frontDots.add(new ScaledPair(197, 341, scale));
            frontDots.add(new ScaledPair(216, 335, scale));
            frontDots.add(new ScaledPair(237, 330, scale));
            frontDots.add(new ScaledPair(134, 370, scale));
            frontDots.add(new ScaledPair(150, 372, scale));
            frontDots.add(new ScaledPair(169, 373, scale));
            frontDots.add(new ScaledPair(190, 367, scale));
            frontDots.add(new ScaledPair(213, 363, scale));
            frontDots.add(new ScaledPair(235, 357, scale));
            frontDots.add(new ScaledPair(188, 388, scale));
            frontDots.add(new ScaledPair(210, 387, scale));
            frontDots.add(new ScaledPair(130, 389, scale));
            frontDots.add(new ScaledPair(147, 394, scale));
            frontDots.add(new ScaledPair(165, 402, scale));
            frontDots.add(new ScaledPair(185, 408, scale));
            frontDots.add(new ScaledPair(208, 413, scale));
            frontDots.add(new ScaledPair(233, 417, scale));
            frontDots.add(new ScaledPair(126, 410, scale));
            frontDots.add(new ScaledPair(142, 418, scale));
            frontDots.add(new ScaledPair(160, 428, scale));
            frontDots.add(new ScaledPair(181, 438, scale));
            frontDots.add(new ScaledPair(206, 449, scale));
            frontDots.add(new ScaledPair(233, 457, scale));
            frontDots.add(new ScaledPair(258, 330, scale));
            frontDots.add(new ScaledPair(279, 335, scale));
            frontDots.add(new ScaledPair(300, 341, scale));
            frontDots.add(new ScaledPair(322, 347, scale));
            frontDots.add(new ScaledPair(341, 350, scale));
            frontDots.add(new ScaledPair(358, 352, scale));
            frontDots.add(new ScaledPair(259, 357, scale));
            frontDots.add(new ScaledPair(283, 361, scale));
            frontDots.add(new ScaledPair(304, 365, scale));
            frontDots.add(new ScaledPair(326, 371, scale));
            frontDots.add(new ScaledPair(345, 371, scale));
            frontDots.add(new ScaledPair(362, 369, scale));
            frontDots.add(new ScaledPair(283, 385, scale));
            frontDots.add(new ScaledPair(306, 384, scale));
            frontDots.add(new ScaledPair(260, 416, scale));
            frontDots.add(new ScaledPair(285, 411, scale));
            frontDots.add(new ScaledPair(308, 405, scale));
            frontDots.add(new ScaledPair(329, 399, scale));
            frontDots.add(new ScaledPair(348, 392, scale));
            frontDots.add(new ScaledPair(366, 386, scale));
            frontDots.add(new ScaledPair(261, 456, scale));
            frontDots.add(new ScaledPair(287, 447, scale));
            frontDots.add(new ScaledPair(311, 437, scale));
            frontDots.add(new ScaledPair(332, 428, scale));
            frontDots.add(new ScaledPair(350, 418, scale));
            frontDots.add(new ScaledPair(368, 409, scale));
            frontDots.add(new ScaledPair(107, 517, scale));
            frontDots.add(new ScaledPair(129, 518, scale));
            frontDots.add(new ScaledPair(153, 525, scale));
            frontDots.add(new ScaledPair(136, 544, scale));
            frontDots.add(new ScaledPair(159, 550, scale));
            frontDots.add(new ScaledPair(107, 552, scale));
            frontDots.add(new ScaledPair(131, 564, scale));
            frontDots.add(new ScaledPair(159, 578, scale));
            frontDots.add(new ScaledPair(109, 584, scale));
            frontDots.add(new ScaledPair(132, 599, scale));
            frontDots.add(new ScaledPair(160, 610, scale));
            frontDots.add(new ScaledPair(192, 622, scale));
            frontDots.add(new ScaledPair(113, 619, scale));
            frontDots.add(new ScaledPair(136, 633, scale));
            frontDots.add(new ScaledPair(164, 647, scale));
            frontDots.add(new ScaledPair(195, 660, scale));
            frontDots.add(new ScaledPair(117, 653, scale));
            frontDots.add(new ScaledPair(141, 667, scale));
            frontDots.add(new ScaledPair(168, 681, scale));
            frontDots.add(new ScaledPair(197, 694, scale));
            frontDots.add(new ScaledPair(124, 693, scale));
            frontDots.add(new ScaledPair(146, 704, scale));
            frontDots.add(new ScaledPair(173, 717, scale));
            frontDots.add(new ScaledPair(199, 729, scale));
            frontDots.add(new ScaledPair(132, 731, scale));
            frontDots.add(new ScaledPair(153, 736, scale));
            frontDots.add(new ScaledPair(171, 740, scale));
            frontDots.add(new ScaledPair(350, 514, scale));
            frontDots.add(new ScaledPair(370, 519, scale));
            frontDots.add(new ScaledPair(390, 521, scale));
            frontDots.add(new ScaledPair(340, 542, scale));
            frontDots.add(new ScaledPair(361, 543, scale));
            frontDots.add(new ScaledPair(336, 573, scale));
            frontDots.add(new ScaledPair(364, 565, scale));
            frontDots.add(new ScaledPair(389, 556, scale));
            frontDots.add(new ScaledPair(304, 621, scale));
            frontDots.add(new ScaledPair(332, 608, scale));
            frontDots.add(new ScaledPair(361, 598, scale));
            frontDots.add(new ScaledPair(387, 587, scale));
            frontDots.add(new ScaledPair(302, 658, scale));
            frontDots.add(new ScaledPair(328, 645, scale));
            frontDots.add(new ScaledPair(355, 635, scale));
            frontDots.add(new ScaledPair(384, 623, scale));
            frontDots.add(new ScaledPair(300, 692, scale));
            frontDots.add(new ScaledPair(324, 680, scale));
            frontDots.add(new ScaledPair(351, 670, scale));
            frontDots.add(new ScaledPair(378, 659, scale));
            frontDots.add(new ScaledPair(300, 727, scale));
            frontDots.add(new ScaledPair(321, 712, scale));
            frontDots.add(new ScaledPair(346, 702, scale));
            frontDots.add(new ScaledPair(372, 692, scale));
            frontDots.add(new ScaledPair(323, 738, scale));
            frontDots.add(new ScaledPair(342, 732, scale));
            frontDots.add(new ScaledPair(364, 728, scale));

            backDots.add(new ScaledPair(53, 157, scale));
            backDots.add(new ScaledPair(70, 160, scale));
            backDots.add(new ScaledPair(88, 165, scale));
            backDots.add(new ScaledPair(51, 182, scale));
            backDots.add(new ScaledPair(71, 182, scale));
            backDots.add(new ScaledPair(89, 183, scale));
            backDots.add(new ScaledPair(106, 188, scale));
            backDots.add(new ScaledPair(52, 210, scale));
            backDots.add(new ScaledPair(70, 209, scale));
            backDots.add(new ScaledPair(90, 210, scale));
            backDots.add(new ScaledPair(109, 212, scale));
            backDots.add(new ScaledPair(52, 238, scale));
            backDots.add(new ScaledPair(70, 238, scale));
            backDots.add(new ScaledPair(90, 239, scale));
            backDots.add(new ScaledPair(109, 239, scale));
            backDots.add(new ScaledPair(53, 268, scale));
            backDots.add(new ScaledPair(71, 267, scale));
            backDots.add(new ScaledPair(91, 267, scale));
            backDots.add(new ScaledPair(110, 266, scale));
            backDots.add(new ScaledPair(54, 298, scale));
            backDots.add(new ScaledPair(72, 298, scale));
            backDots.add(new ScaledPair(92, 296, scale));
            backDots.add(new ScaledPair(111, 293, scale));
            backDots.add(new ScaledPair(422, 171, scale));
            backDots.add(new ScaledPair(438, 166, scale));
            backDots.add(new ScaledPair(458, 166, scale));
            backDots.add(new ScaledPair(404, 196, scale));
            backDots.add(new ScaledPair(418, 189, scale));
            backDots.add(new ScaledPair(438, 187, scale));
            backDots.add(new ScaledPair(458, 186, scale));
            backDots.add(new ScaledPair(401, 218, scale));
            backDots.add(new ScaledPair(417, 215, scale));
            backDots.add(new ScaledPair(437, 213, scale));
            backDots.add(new ScaledPair(458, 211, scale));
            backDots.add(new ScaledPair(399, 245, scale));
            backDots.add(new ScaledPair(416, 243, scale));
            backDots.add(new ScaledPair(436, 242, scale));
            backDots.add(new ScaledPair(456, 242, scale));
            backDots.add(new ScaledPair(397, 271, scale));
            backDots.add(new ScaledPair(415, 271, scale));
            backDots.add(new ScaledPair(435, 271, scale));
            backDots.add(new ScaledPair(454, 271, scale));
            backDots.add(new ScaledPair(395, 299, scale));
            backDots.add(new ScaledPair(414, 301, scale));
            backDots.add(new ScaledPair(433, 303, scale));
            backDots.add(new ScaledPair(453, 303, scale));
            backDots.add(new ScaledPair(143, 362, scale));
            backDots.add(new ScaledPair(160, 365, scale));
            backDots.add(new ScaledPair(178, 366, scale));
            backDots.add(new ScaledPair(197, 366, scale));
            backDots.add(new ScaledPair(217, 365, scale));
            backDots.add(new ScaledPair(136, 385, scale));
            backDots.add(new ScaledPair(154, 389, scale));
            backDots.add(new ScaledPair(172, 392, scale));
            backDots.add(new ScaledPair(195, 394, scale));
            backDots.add(new ScaledPair(217, 394, scale));
            backDots.add(new ScaledPair(286, 365, scale));
            backDots.add(new ScaledPair(306, 364, scale));
            backDots.add(new ScaledPair(326, 364, scale));
            backDots.add(new ScaledPair(343, 363, scale));
            backDots.add(new ScaledPair(360, 358, scale));
            backDots.add(new ScaledPair(287, 395, scale));
            backDots.add(new ScaledPair(309, 397, scale));
            backDots.add(new ScaledPair(329, 397, scale));
            backDots.add(new ScaledPair(348, 393, scale));
            backDots.add(new ScaledPair(367, 386, scale));
            backDots.add(new ScaledPair(137, 435, scale));
            backDots.add(new ScaledPair(154, 447, scale));
            backDots.add(new ScaledPair(172, 455, scale));
            backDots.add(new ScaledPair(192, 465, scale));
            backDots.add(new ScaledPair(214, 472, scale));
            backDots.add(new ScaledPair(136, 462, scale));
            backDots.add(new ScaledPair(154, 471, scale));
            backDots.add(new ScaledPair(171, 480, scale));
            backDots.add(new ScaledPair(190, 489, scale));
            backDots.add(new ScaledPair(214, 496, scale));
            backDots.add(new ScaledPair(129, 483, scale));
            backDots.add(new ScaledPair(148, 493, scale));
            backDots.add(new ScaledPair(166, 503, scale));
            backDots.add(new ScaledPair(186, 509, scale));
            backDots.add(new ScaledPair(210, 515, scale));
            backDots.add(new ScaledPair(117, 500, scale));
            backDots.add(new ScaledPair(138, 512, scale));
            backDots.add(new ScaledPair(159, 522, scale));
            backDots.add(new ScaledPair(176, 528, scale));
            backDots.add(new ScaledPair(196, 532, scale));
            backDots.add(new ScaledPair(288, 472, scale));
            backDots.add(new ScaledPair(307, 465, scale));
            backDots.add(new ScaledPair(327, 458, scale));
            backDots.add(new ScaledPair(349, 448, scale));
            backDots.add(new ScaledPair(368, 439, scale));
            backDots.add(new ScaledPair(286, 494, scale));
            backDots.add(new ScaledPair(307, 488, scale));
            backDots.add(new ScaledPair(328, 480, scale));
            backDots.add(new ScaledPair(350, 471, scale));
            backDots.add(new ScaledPair(369, 463, scale));
            backDots.add(new ScaledPair(289, 514, scale));
            backDots.add(new ScaledPair(310, 510, scale));
            backDots.add(new ScaledPair(332, 503, scale));
            backDots.add(new ScaledPair(354, 495, scale));
            backDots.add(new ScaledPair(376, 486, scale));
            backDots.add(new ScaledPair(299, 531, scale));
            backDots.add(new ScaledPair(318, 529, scale));
            backDots.add(new ScaledPair(339, 524, scale));
            backDots.add(new ScaledPair(362, 516, scale));
            backDots.add(new ScaledPair(386, 504, scale));
            backDots.add(new ScaledPair(112, 579, scale));
            backDots.add(new ScaledPair(138, 591, scale));
            backDots.add(new ScaledPair(116, 614, scale));
            backDots.add(new ScaledPair(141, 620, scale));
            backDots.add(new ScaledPair(119, 643, scale));
            backDots.add(new ScaledPair(143, 648, scale));
            backDots.add(new ScaledPair(123, 669, scale));
            backDots.add(new ScaledPair(146, 675, scale));
            backDots.add(new ScaledPair(126, 695, scale));
            backDots.add(new ScaledPair(149, 698, scale));
            backDots.add(new ScaledPair(129, 718, scale));
            backDots.add(new ScaledPair(148, 714, scale));
            backDots.add(new ScaledPair(363, 590, scale));
            backDots.add(new ScaledPair(389, 582, scale));
            backDots.add(new ScaledPair(357, 620, scale));
            backDots.add(new ScaledPair(386, 614, scale));
            backDots.add(new ScaledPair(355, 648, scale));
            backDots.add(new ScaledPair(381, 643, scale));
            backDots.add(new ScaledPair(354, 672, scale));
            backDots.add(new ScaledPair(378, 669, scale));
            backDots.add(new ScaledPair(352, 693, scale));
            backDots.add(new ScaledPair(374, 693, scale));
            backDots.add(new ScaledPair(349, 715, scale));
            backDots.add(new ScaledPair(368, 717, scale));
        } else {
            frontDots.add(new ScaledPair(19, 481, scale));
            frontDots.add(new ScaledPair(30, 498, scale));
            frontDots.add(new ScaledPair(36, 486, scale));
            frontDots.add(new ScaledPair(37, 471, scale));
            frontDots.add(new ScaledPair(46, 506, scale));
            frontDots.add(new ScaledPair(54, 490, scale));
            frontDots.add(new ScaledPair(54, 472, scale));
            frontDots.add(new ScaledPair(116, 160, scale));
            frontDots.add(new ScaledPair(111, 177, scale));
            frontDots.add(new ScaledPair(122, 173, scale));
            frontDots.add(new ScaledPair(132, 167, scale));
            frontDots.add(new ScaledPair(115, 194, scale));
            frontDots.add(new ScaledPair(130, 189, scale));
            frontDots.add(new ScaledPair(143, 180, scale));
            frontDots.add(new ScaledPair(246, 108, scale));
            frontDots.add(new ScaledPair(235, 123, scale));
            frontDots.add(new ScaledPair(249, 124, scale));
            frontDots.add(new ScaledPair(262, 118, scale));
            frontDots.add(new ScaledPair(233, 140, scale));
            frontDots.add(new ScaledPair(251, 142, scale));
            frontDots.add(new ScaledPair(268, 135, scale));
            frontDots.add(new ScaledPair(371, 128, scale));
            frontDots.add(new ScaledPair(357, 140, scale));
            frontDots.add(new ScaledPair(371, 145, scale));
            frontDots.add(new ScaledPair(384, 142, scale));
            frontDots.add(new ScaledPair(353, 158, scale));
            frontDots.add(new ScaledPair(371, 163, scale));
            frontDots.add(new ScaledPair(387, 159, scale));
            frontDots.add(new ScaledPair(473, 217, scale));
            frontDots.add(new ScaledPair(460, 224, scale));
            frontDots.add(new ScaledPair(470, 229, scale));
            frontDots.add(new ScaledPair(480, 231, scale));
            frontDots.add(new ScaledPair(454, 237, scale));
            frontDots.add(new ScaledPair(466, 242, scale));
            frontDots.add(new ScaledPair(478, 245, scale));
            frontDots.add(new ScaledPair(182, 538, scale));
            frontDots.add(new ScaledPair(200, 548, scale));
            frontDots.add(new ScaledPair(220, 558, scale));
            frontDots.add(new ScaledPair(238, 571, scale));
            frontDots.add(new ScaledPair(258, 579, scale));
            frontDots.add(new ScaledPair(411, 491, scale));
            frontDots.add(new ScaledPair(410, 515, scale));
            frontDots.add(new ScaledPair(407, 536, scale));
            frontDots.add(new ScaledPair(402, 558, scale));
            frontDots.add(new ScaledPair(390, 577, scale));
            // the back side mirrors the front side horizontally
            final float w = scale * 500.0f;
            for (final ScaledPair p : frontDots) {
                backDots.add(new ScaledPair(w - p.first, p.second, p.scale, false));
            }
        }
        // Indexes are assigned once both lists are complete and match list positions, so
        // getDot(index) finds the same dot; the 1000 offset keeps back indexes apart from front
        // ones while there are fewer than 1000 front dots.
        for (int i = 0; i < frontDots.size(); ++i) {
            frontDots.get(i).index = i;
        }
        for (int i = 0; i < backDots.size(); ++i) {
            backDots.get(i).index = i + 1000;
        }
    }

    /**
     * Same as render without highlight, so it also resets the paints, reloads the bitmap and
     * rebuilds the dots.
     */
    public synchronized Bitmap getBitmap(int mode) {
        return render(mode, false);
    }

    /**
     * Synchronized with getBitmap on this view. It sets mode and all paint colours, fills the
     * background white when highlight is true and otherwise uses a colour resource, then loads the
     * bitmap before calling layoutDots, because layoutDots reads the scale the load sets. Only the
     * background colour depends on highlight; the outline in onDraw follows the highlighted field
     * instead.
     */
    public synchronized Bitmap render(int mode, boolean highlight) {
        this.mode = mode;
        bolusPaint.setColor(Color.RED);
        bolusPaint.setStyle(Paint.Style.FILL);
        basalPaint.setColor(ContextCompat.getColor(getContext(), 2131099745));
        basalPaint.setStyle(Paint.Style.FILL);
        pressedPaint.setColor(ContextCompat.getColor(getContext(), 2131099779));
        pressedPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(highlight ? Color.WHITE : ContextCompat.getColor(getContext(), 2131099672));
        // One dp converted to pixels, so the outline keeps the same physical width on any screen
        // density.
        final float strokeWidth = UiHelper.dpToPx(1.0f, getResources());
        outlinePaint.setColor(Color.argb(255, 187, 187, 187));
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        final Bitmap bitmap = loadBitmap(mode);
        setImageBitmap(bitmap);
        layoutDots();
        return bitmap;
    }

    /**
     * Detaches the image first so the ImageView stops drawing it, then asks BitmapCache to recycle
     * every resource loadBitmap can return. The bitmap field keeps its reference, and onDraw
     * checks isRecycled before using it.
     */
    public void recycle() {
        setImageBitmap(null);
        BitmapCache.recycleBitmap(2131231261);
        BitmapCache.recycleBitmap(2131231260);
        BitmapCache.recycleBitmap(2131231262);
        BitmapCache.recycleBitmap(2131231064);
        BitmapCache.recycleBitmap(2131231066);
        BitmapCache.recycleBitmap(2131231065);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the background, until render has loaded a bitmap, nor after
        // that bitmap is recycled.
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), backgroundPaint); // fill the background
            super.onDraw(canvas); // draw the bitmap
            if (highlighted) {
                canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), outlinePaint);
            }
            // where the bitmap lands when fitted and centred in the view, aspect ratio preserved
            final float viewSin = getWidth() / (float) getHeight();
            final float imageSin = bitmap.getWidth() / (float) bitmap.getHeight();
            float newScale; // bitmap pixels per view pixel
            // Example: a 1000×500 view and a 500×500 bitmap give 2 ≥ 1, so height limits: newScale
            // 1, shown 500×500, left 250, top 0. A 500×1000 view with a 1000×1000 bitmap gives 0.5
            // < 1, so width limits: newScale 2, shown 500×500, left 0, top 250.
            if (viewSin >= imageSin) {
                newScale = bitmap.getHeight() / (float) getHeight();
            } else {
                newScale = bitmap.getWidth() / (float) getWidth();
            }
            final float shownWidth = bitmap.getWidth() / newScale;
            final float shownHeight = bitmap.getHeight() / newScale;
            final float left = (getWidth() - shownWidth) * .5f;
            final float top = (getHeight() - shownHeight) * .5f;
            if (showLabels) {
                // Converts layout units into view pixels: scale maps units to bitmap pixels, and
                // dividing by newScale maps those to view pixels.
                final float displayScale = scale / newScale;
                if (mode == MODE_SYRINGE || mode == MODE_BOTH) {
                    textPaint.setTextSize(18 * scale / newScale);
                    // The title sits at layout point (180, 150) on the front half; the text sizes
                    // 18 and 12 are also in layout units.
                    canvas.drawText(getContext().getString(2131886381), 180 * displayScale + left, 150 * displayScale + top, textPaint);
                    textPaint.setTextSize(12 * scale / newScale);
                    for (final ScaledPair p : frontDots) {
                        // dotSize 0 with makeNumber true writes only numbers; newScale is passed
                        // as drawDot's displayScale.
                        drawDot(canvas, p, left, top, newScale, 0.0f, true, null, textPaint);
                    }
                }
                if (mode == MODE_INFUSION_SET || mode == MODE_BOTH) {
                    textPaint.setTextSize(18 * scale / newScale);
                    final String s = getContext().getString(2131886379);
                    // In both mode the back half starts 500 units to the right, so 190 becomes 690
                    // and 230 becomes 730; the 1000+ line sits one ascent below the title.
                    canvas.drawText(s, (mode == MODE_BOTH ? 690 : 190) * displayScale + left, 150 * displayScale + top, textPaint);
                    canvas.drawText("1000+", (mode == MODE_BOTH ? 730 : 230) * displayScale + left, 150 * displayScale + top - textPaint.ascent(), textPaint);
                    textPaint.setTextSize(12 * scale / newScale);
                    for (final ScaledPair p : backDots) {
                        drawDot(canvas, p, left, top, newScale, 0.0f, true, null, textPaint);
                    }
                }
            }
            // All marks share this paint, so its alpha is rewritten for each mark in the loop.
            final Paint paint = bolusPaint;
            // Fade window in milliseconds; an interval of 7 days gives 604,800,000.
            final long timerange = AppUtils.intervalDays(period) * 86400000L;
            for (final Pair<Integer, Long> mark : entryMarks) {
                // Marks on the hidden side are skipped before getDot, so their indexes are never
                // looked up.
                if ((mode == MODE_SYRINGE && mark.first >= 1000) ||
                        (mode == MODE_INFUSION_SET && mark.first < 1000))
                    continue;
                final long duration = mark.second; // milliseconds since the entry
                // Marks older than the window are not drawn at all.
                if (duration > timerange) {
                    continue;
                }
                final ScaledPair pos = getDot(mark.first);
                // Linear fade: age 0 gives alpha 1 and half the window gives 0.5, so setAlpha
                // receives 100 and then 50; even the newest mark is only 100 of 255 opaque,
                // letting the bitmap show through.
                float alpha = 1 - (float) duration / timerange;
                paint.setAlpha((int) (100 * alpha));
                drawDot(canvas, pos, left, top, newScale, 10.0f, false, paint, null);
            }
            if (pressedDot != null) {
                // Drawn after the marks so the pressed dot covers any mark at the same site.
                drawDot(canvas, pressedDot, left, top, newScale, 10.0f, false, pressedPaint, null);
            }
            if (selectedDot != null) { // save this until last
                drawDot(canvas, selectedDot, left, top, newScale, 10.0f, false, basalPaint, null);
            }
        }
    }

    /**
     * Only stores the flag; the bitmap, dot layout and marks keep the old choice until render and
     * setCallback run again.
     */
    public void setIsBody(boolean v) {
        body = v;
    }

    @Override
    public void setTimePeriod(int intervalIndex) {
        period = intervalIndex;
    }

}
