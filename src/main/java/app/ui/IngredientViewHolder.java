/*
 * Caches one ingredient row's name, details and remove-button views for reuse.
 */
package app.ui;

import android.widget.TextView;

import com.garrotix.fragments.ImageButton;

public final class IngredientViewHolder {
    public TextView nameText;
    public TextView detailText;
    public ImageButton actionButton;
}
