/*
 * Row view that keeps references to its child views, writes title, description, count and icon
 * straight into them, and can blank itself while keeping its size.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrotix.R;

public final class ListItemView extends FrameLayout {

    public View selectionView;
    public View badgeView;
    public View dividerView;
    public ImageView iconView;
    public TextView titleView;
    public TextView descriptionView;
    public TextView countView;

    /**
     * Hiding uses View.INVISIBLE (4), so the row keeps its layout space, and drops the pressable
     * foreground so it gives no touch feedback; the count view is left as it is.
     */
    public final void setHidden ( boolean hidden ) {
        this.titleView.setVisibility( hidden ? 4 : View.VISIBLE );
        this.descriptionView.setVisibility( hidden ? 4 : View.VISIBLE );
        this.dividerView.setVisibility( hidden ? 4 : View.VISIBLE );
        this.iconView.setVisibility( hidden ? 4 : View.VISIBLE );
        if ( hidden ) {
            this.setForeground( null );
        } else {
            this.setForeground( ContextCompat.getDrawable( this.getContext(), R.drawable.gen_item_pressable ) );
        }
    }

    /**
     * The setters write to child view fields that the constructor does not assign, so those fields
     * must be set before use.
     */
    public void setCount ( CharSequence count ) {
        this.countView.setText( count );
    }

    public void setDescription ( CharSequence description ) {
        this.descriptionView.setText( description );
    }

    public void setIcon ( Drawable icon ) {
        this.iconView.setImageDrawable( icon );
    }

    public void setTitle ( CharSequence title ) {
        this.titleView.setText( title );
    }

    public ListItemView ( Context context ) {
        super( context );
    }
}
