/*
 * Custom view that draws a pie chart inside the largest square that fits, with a title line along
 * the bottom. applyStyle picks text sizes and colours from a fixed set when a style map is given
 * and from theme resources otherwise. setData stores the slices, derives each slice's sweep from
 * its share of the total and triggers a redraw. onDraw paints the background, optional corner
 * selection marks, the slices as a ring around a centre disc, per-slice labels and the title. A
 * zero total draws a placeholder disc instead of slices.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import androidx.core.content.ContextCompat;

import com.garrotix.R;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

public final class PieChartView extends View {

    public ArrayList slices;
    public int  width;
    public int  height;
    public float total;
    public float centerTextSize;
    public float valueTextSize;
    public float densityUnit;
    public float smallGap;
    public float largeGap;
    public String centerText;
    public Paint slicePaint;
    public Paint labelPaint;
    public Paint valuePaint;
    public Paint centerTextPaint;
    public Paint emptyPaint;
    public Paint centerCirclePaint;
    public Paint outlinePaint;
    public Paint highlightPaint;
    public float padding;
    public Paint backgroundPaint;
    public boolean selected;
    public RectF bounds;
    public Rect textBounds;

    public PieChartView ( Context context, HashMap style ) {
        super( context );
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the background paint is created without it.
        this.slicePaint = new Paint( 1 );
        this.labelPaint = new Paint( 1 );
        this.valuePaint = new Paint( 1 );
        this.centerTextPaint = new Paint( 1 );
        this.emptyPaint = new Paint( 1 );
        this.centerCirclePaint = new Paint( 1 );
        this.outlinePaint = new Paint( 1 );
        this.highlightPaint = new Paint( 1 );
        this.backgroundPaint = new Paint();
        this.centerTextSize = 18.0f;
        this.valueTextSize = 10.0f;
        this.slices = new ArrayList();
        this.total = 0.0f;
        this.padding = 1.0f;
        this.selected = false;
        this.bounds = new RectF( 0.0f, 0.0f, 0.0f, 0.0f );
        this.textBounds = new Rect();
        // applyStyle runs last, so it overwrites padding with its 2 dp gap and replaces the slice
        // list with an empty one.
        this.applyStyle( style );
    }

    public final void applyStyle ( HashMap style ) {
        this.slices = new ArrayList();
        // a style map selects the fixed grid look instead of the themed one
        boolean gridStyle = style != null;
        if ( gridStyle ) {
            this.valueTextSize = 14.0f;
            this.centerTextSize = 18.0F;
        } else {
            // In the themed look both text sizes come from the same dimension resource.
            this.valueTextSize = UiHelper.dimenToPx(R.dimen.text_size_grid, this.getResources());
            this.centerTextSize = UiHelper.dimenToPx(R.dimen.text_size_grid, this.getResources());
        }

        // densityUnit is 1 dp in pixels and scales the selection corner marks; the 3 dp gap sets
        // the outline and highlight stroke widths.
        this.densityUnit = UiHelper.dpToPx(1.0F, this.getResources());
        this.smallGap = UiHelper.dpToPx(2.0F, this.getResources());
        this.largeGap = UiHelper.dpToPx(3.0F, this.getResources());

        int bgColor;
        Paint cp;
        if ( gridStyle ) {
            bgColor = Color.WHITE;
        } else {
            bgColor = ContextCompat.getColor(this.getContext(), R.color.background);
        }
        cp = this.backgroundPaint;
        cp.setColor( bgColor );
        cp.setStyle( android.graphics.Paint.Style.FILL_AND_STROKE );

        int textColor;
        cp = this.centerTextPaint;
        cp.setTextSize( this.centerTextSize );
        if ( gridStyle ) {
            textColor = -14451047;
        } else {
            textColor = ContextCompat.getColor(this.getContext(), R.color.theme_primary_dark);
        }
        cp.setColor( textColor );

        cp = this.labelPaint;
        cp.setTextSize( this.valueTextSize );
        if ( gridStyle ) {
            textColor = R.color.calendar_day;
        } else {
            textColor = R.color.calendar_current_month_day;
        }
        cp.setColor( ContextCompat.getColor(this.getContext(), textColor) );
        int labelTypefaceStyle = Typeface.DEFAULT_BOLD.getStyle();
        Typeface labelTypeface = Typeface.create( (String) null, labelTypefaceStyle );
        cp.setTypeface( labelTypeface );
        // Labels are bold and slightly translucent at alpha 200, as are the values drawn beside
        // them.
        cp.setAlpha( 200 );

        cp = this.valuePaint;
        cp.setTextSize( this.valueTextSize );
        if ( gridStyle ) {
            textColor = R.color.calendar_day;
        } else {
            textColor = R.color.calendar_current_month_day;
        }
        cp.setColor( ContextCompat.getColor(this.getContext(), textColor) );
        cp.setAlpha( 200 );

        Paint ep = this.emptyPaint;
        if ( gridStyle ) {
            textColor = -1250068;
        } else {
            textColor = ContextCompat.getColor(this.getContext(), R.color.empty_fields_minus);
        }
        ep.setColor( textColor );

        Paint cc = this.centerCirclePaint;
        if ( gridStyle ) {
            textColor = Color.WHITE;
        } else {
            textColor = ContextCompat.getColor(this.getContext(), R.color.foreground);
        }
        cc.setColor( textColor );
        cc.setStyle( android.graphics.Paint.Style.FILL );

        Paint op = this.outlinePaint;
        op.setColor( 0xEEBBBBBB );
        op.setStrokeWidth( this.largeGap );
        op.setStyle( android.graphics.Paint.Style.STROKE );

        Paint hp = this.highlightPaint;
        textColor = ContextCompat.getColor(this.getContext(), R.color.button_orange);
        hp.setColor( textColor );
        hp.setStrokeCap( android.graphics.Paint.Cap.ROUND );
        hp.setStrokeWidth( this.largeGap );
        hp.setStyle( android.graphics.Paint.Style.STROKE );

        // The padding used around the title and the circle is the 2 dp gap.
        this.padding = this.smallGap;
    }

    public final void setData ( String title, ArrayList newSlices ) {
        this.total = 0.0f;
        this.slices = newSlices;
        this.centerText = title;
        Iterator iter = this.slices.iterator();

        float sum;
        for ( sum = 0.0f; iter.hasNext(); sum += ( (PieSlice) iter.next() ).value ) { }

        this.total = sum;
        iter = this.slices.iterator();

        // Each sweep is the slice's share of the sum times 360: values 30 and 10 give a total of
        // 40 and sweeps of 270 and 90 degrees. With a zero total the sweeps are meaningless, but
        // onDraw then draws only the placeholder.
        while ( iter.hasNext() ) {
            PieSlice slice = (PieSlice) iter.next();
            slice.sweepAngle = slice.value / this.total * 360.0F;
        }

        this.invalidate();
    }

    @Override
    public final void onDraw ( Canvas canvas ) {
        super.onDraw( canvas );
        canvas.drawRect( 0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight(), this.backgroundPaint );
        // centerText must be set, normally by setData, before the first draw, because its bounds
        // are measured here.
        this.centerTextPaint.getTextBounds( this.centerText, 0, this.centerText.length(), this.textBounds );
        this.width = this.getWidth();
        this.height = this.getHeight();
        // The chart fits the largest square in the view, with side canvasWidth; circlePadding
        // reserves the title's text height plus two paddings on each side.
        float canvasWidth = Math.min( (float) this.width, (float) this.height );
        float circlePadding = (float) this.textBounds.height() + this.padding * 2.0F;
        float sliceCenterRadius;
        // corner marks around a selected chart
        if ( this.selected ) {
            // Each corner of the square gets an L made of two 10 dp strokes in the highlight
            // colour.
            sliceCenterRadius = (float) 10 * this.densityUnit;
            canvas.drawLine( 0.0F, 0.0F, sliceCenterRadius, 0.0F, this.highlightPaint );
            canvas.drawLine( 0.0F, 0.0F, 0.0F, (float) 10 * this.densityUnit, this.highlightPaint );
            canvas.drawLine( canvasWidth - this.densityUnit * (float) 10, 0.0F, canvasWidth, 0.0F, this.highlightPaint );
            canvas.drawLine( canvasWidth, 0.0F, canvasWidth, (float) 10 * this.densityUnit, this.highlightPaint );
            canvas.drawLine( canvasWidth, canvasWidth - this.densityUnit * (float) 10, canvasWidth, canvasWidth, this.highlightPaint );
            canvas.drawLine( canvasWidth - (float) 10 * this.densityUnit, canvasWidth, canvasWidth, canvasWidth, this.highlightPaint );
            canvas.drawLine( 0.0F, canvasWidth, (float) 10 * this.densityUnit, canvasWidth, this.highlightPaint );
            canvas.drawLine( 0.0F, canvasWidth - (float) 10 * this.densityUnit, 0.0F, canvasWidth, this.highlightPaint );
        }

        RectF cb = this.bounds;
        // The circle's box is inset by circlePadding and shifted up by padding. With canvasWidth
        // 300, a 20 px title and padding 4, circlePadding is 28 and bounds become 28, 24, 272,
        // 268, a 244 px square.
        cb.left = circlePadding;
        cb.top = cb.left - this.padding;
        cb.right = canvasWidth - circlePadding;
        cb.bottom = cb.right - this.padding;
        if ( this.total == 0.0F ) {
            // cx and cy work out to the centre of bounds, so the placeholder disc and the centre
            // disc share a centre.
            float cx = (circlePadding + canvasWidth - circlePadding) / 2.0F;
            float cy = (circlePadding + canvasWidth - circlePadding) / 2.0F - this.padding;
            canvas.drawCircle( cx, cy, this.bounds.width() / 2.0F, this.emptyPaint );
            canvas.drawCircle( this.bounds.centerX(), this.bounds.centerY(), this.bounds.width() / 6.0F, this.centerCirclePaint );
        } else {
            sliceCenterRadius = 0.0F;

            // Android arcs start at 3 o'clock and run clockwise. The first slice starts at 0
            // degrees and each later one at the sum of the sweeps before it, skipping slices with
            // no sweep.
            for ( int i = 0; i < this.slices.size(); ++i ) {
                PieSlice slice = (PieSlice)this.slices.get( i );
                if ( i == 0 ) {
                    this.slicePaint.setColor( slice.color );
                    canvas.drawArc( this.bounds, 0.0F, slice.sweepAngle, true, this.slicePaint );
                } else {
                    sliceCenterRadius += ( (PieSlice) this.slices.get( i - 1 ) ).sweepAngle;
                    if ( slice.sweepAngle > 0.0F ) {
                        this.slicePaint.setColor( slice.color );
                        canvas.drawArc( this.bounds, sliceCenterRadius, slice.sweepAngle, true, this.slicePaint );
                    }
                }
            }

            // Drawing the centre disc over the slices, with a radius of a sixth of the width,
            // turns the pie into a ring.
            canvas.drawCircle( this.bounds.centerX(), this.bounds.centerY(), this.bounds.width() / 6.0F, this.centerCirclePaint );
            sliceCenterRadius = 0.0F;

            // labels sit at a third of the width from the centre, in the middle of each slice
            for ( Iterator i = this.slices.iterator(); i.hasNext(); ) {
                PieSlice slice = (PieSlice) i.next();
                if ( slice.sweepAngle != 0.0F ) {
                    // With sweeps 270 and 90, the second label's angle is 270 + 45 = 315 degrees;
                    // because screen y grows downward, its negative sine puts it up and to the
                    // right of centre.
                    double centerAngleRad = Math.toRadians( sliceCenterRadius + slice.sweepAngle / 2.0F );
                    float xPos = (float) ( (double) this.bounds.centerX() + Math.cos( centerAngleRad ) * (double) this.bounds.width() / 3.0D );
                    float yPos = (float) ( (double) this.bounds.centerY() + Math.sin( centerAngleRad ) * (double) this.bounds.width() / 3.0D );
                    String label = slice.label;
                    // The label is centred on its point, and the bracketed precision is drawn
                    // starting right where the label ends.
                    float labelHalf = this.labelPaint.measureText( label ) / 2.0F;
                    canvas.drawText( label, xPos - labelHalf, yPos, this.labelPaint );
                    String precision = "(" + AppUtils.formatIntPadded( slice.precision, 1 ) + ")";
                    canvas.drawText( precision, xPos + labelHalf, yPos, this.valuePaint );
                    sliceCenterRadius += slice.sweepAngle;
                }
            }
        }

        // The title is centred across the full view width, and its baseline is raised from the
        // bottom edge by the font's bottom metric plus padding, so descenders stay inside.
        String text = this.centerText;
        float textWidth = this.centerTextPaint.measureText( text );
        float textX = ( (float) this.width - textWidth ) / 2.0F;
        float textY = (float) this.height - this.centerTextPaint.getFontMetrics().bottom - this.padding;
        canvas.drawText( text, textX, textY, this.centerTextPaint );
    }

    /**
     * Toggles the corner marks and redraws.
     */
    public void setSelectionBorder ( boolean border ) {
        this.selected = border;
        this.invalidate();
    }

    public PieChartView ( Context context ) {
        super( context );
    }
}
