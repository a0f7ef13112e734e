/*
 * A bare RelativeLayout holding references for one ingredient row. RowClickListener reads
 * holder.target from it to reach the FoodEditActivity when a row is removed.
 */
package app.ui;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listeners.DispatchingCallback;

import com.garrotix.activities.FoodEditActivity;
import com.garrotix.fragments.ImageButton;

public final class IngredientRowView extends RelativeLayout {
    public TextView nameLabel;
    public TextView amountLabel;
    public DispatchingCallback holder;
    public FoodEditActivity activity;
    public ImageButton removeButton;

    public IngredientRowView(Context context) {
        super(context);
    }
}
