/*
 * Caches a food row's child views, so FoodListAdapter looks them up only when a row is first
 * inflated and then keeps this holder in the view's tag.
 */
package app.listeners;

import android.widget.TextView;

import com.garrotix.fragments.ImageButton;

public final class FoodRowHolder {
    public ImageButton favoriteButton;
    public TextView foodType;
    public ImageButton infoButton;
    public TextView language;
    public TextView name;
    public TextView nutritionText;
    public TextView publicLabel;
    public TextView source;
}
