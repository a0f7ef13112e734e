/*
 * Builds the rows of a food list in a CalculatorActivity from FoodDetails items, reusing row views
 * through a FoodRowHolder kept in each view's tag. Each call first hides the optional widgets and
 * resets the name padding, then shows only what the item needs, because a recycled row still
 * carries the previous item's state. Items whose food_type is "empty", "more" or "error" get a
 * single coloured line with no labels or buttons. All other items are real foods with source,
 * type, language and public labels. For a non-null item both row buttons get a
 * FoodItemClickListener bound to this adapter and the item, with codes 0 and 1.
 */
package app.listeners;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.fragments.ImageButton;

import java.util.ArrayList;

import app.callback.CallbackDispatcher;
import androidx.core.graphics.drawable.DrawableCompat;
import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;
import androidx.core.content.ContextCompat;

public final class FoodListAdapter extends ArrayAdapter<FoodDetails> {
    public final CalculatorActivity activity;
    public final Drawable favoriteIcon;
    public final CallbackDispatcher listener;
    public final int mResource;
    public final Drawable notFavoriteIcon;
    /**
     * Pixel offset read once from a dimension resource; getView truncates it to int and uses it as
     * top padding, doubled for empty and more rows.
     */
    public final float paddingPx;

    public FoodListAdapter(CalculatorActivity calculatorActivity, ArrayList<FoodDetails> arrayList, CallbackDispatcher listener) {
        super(calculatorActivity, 2131492910, arrayList);
        this.listener = listener;
        this.mResource = 2131492910;
        this.activity = calculatorActivity;
        this.favoriteIcon = ContextCompat.getDrawable(calculatorActivity, 2131231232);
        this.notFavoriteIcon = ContextCompat.getDrawable(calculatorActivity, 2131231233);
        this.paddingPx = (float) getContext().getResources().getDimensionPixelOffset(2131165374);
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        View rowView;
        FoodRowHolder wrapper;
        // A null view means no row to recycle, so the layout is inflated and its children are
        // looked up once and cached in the tag.
        if (view == null) {
            rowView = ((Activity) getContext()).getLayoutInflater().inflate(this.mResource, viewGroup, false);
            wrapper = new FoodRowHolder();
            wrapper.name = (TextView) rowView.findViewById(2131297032);
            wrapper.nutritionText = (TextView) rowView.findViewById(2131297033);
            RelativeLayout layout = (RelativeLayout) rowView.findViewById(2131297034);
            wrapper.language = (TextView) rowView.findViewById(2131297035);
            wrapper.source = (TextView) rowView.findViewById(2131297037);
            wrapper.foodType = (TextView) rowView.findViewById(2131297038);
            wrapper.publicLabel = (TextView) rowView.findViewById(2131297036);
            wrapper.favoriteButton = (ImageButton) rowView.findViewById(2131296504);
            wrapper.infoButton = (ImageButton) rowView.findViewById(2131296495);
            rowView.setTag(wrapper);
        } else {
            wrapper = (FoodRowHolder) view.getTag();
            rowView = view;
        }
        wrapper.favoriteButton.setVisibility(View.GONE);
        wrapper.infoButton.setVisibility(View.GONE);
        wrapper.language.setVisibility(View.GONE);
        wrapper.source.setVisibility(View.GONE);
        wrapper.foodType.setVisibility(View.GONE);
        wrapper.publicLabel.setVisibility(View.GONE);
        int padding = (int) this.paddingPx;
        wrapper.name.setPadding(0, padding, 0, 0);
        FoodDetails item = getItem(position);
        if (item != null) {
            String name = item.food.name;
            // An empty nutrition text hides its TextView; the text is passed through
            // UiHelper.toSpanned like the other HTML strings here.
            String foodNutritionBase = item.getFoodNutritionBase(getContext(), getContext().getString(2131886494));
            wrapper.nutritionText.setVisibility(foodNutritionBase.isEmpty() ? View.GONE : View.VISIBLE);
            wrapper.nutritionText.setText(UiHelper.toSpanned(foodNutritionBase));
            String brand = item.food.brand;
            Context context = this.activity;
            String str;
            // A brand becomes an HTML suffix in a coloured font. For example, name Oats with brand
            // Mill shows as Oats (Mill) with Mill coloured, and the real-food branch wraps the
            // whole in bold. A null or empty brand adds nothing.
            if (brand == null || brand.isEmpty()) {
                str = "";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(" (<font color=\"").append(UiHelper.getHexColor(context, 2131100533)).append("\">");
                str = sb.append(item.food.brand).append("</font>)").toString();
            }
            boolean isEmpty = item.food.food_type.equalsIgnoreCase("empty");
            boolean isMore = item.food.food_type.equalsIgnoreCase("more");
            boolean isError = item.food.food_type.equalsIgnoreCase("error");
            boolean isFavorite = item.is_favorite;
            // A food counts as a user food when user_id is set and above zero; such foods show
            // USER as their source instead of getSourceName().
            boolean isUserFood = item.food.user_id != null && item.food.user_id.intValue() > 0;
            // food created by the signed-in user
            boolean isOwnFood = isUserFood && item.food.user_id.intValue() == PreferenceHelper.getCurrentUserId();
            // Any icon left by a recycled row is cleared first. Own foods take priority over the
            // more and error icons, and other rows keep no icon.
            wrapper.name.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
            if (isOwnFood) {
                BitmapDrawable markerIcon = UiHelper.markerIcon;
                DrawableCompat.setTint(markerIcon, ContextCompat.getColor(context, 2131100567));
                wrapper.name.setCompoundDrawablesWithIntrinsicBounds(markerIcon, (Drawable) null, (Drawable) null, (Drawable) null);
            } else if (isMore) {
                wrapper.name.setCompoundDrawablesWithIntrinsicBounds(UiHelper.dotIconAlt, (Drawable) null, (Drawable) null, (Drawable) null);
            } else if (isError) {
                wrapper.name.setCompoundDrawablesWithIntrinsicBounds(2131231143, 0, 0, 0);
            }
            if (!isEmpty && !isMore && !isError) {
                wrapper.favoriteButton.setVisibility(View.VISIBLE);
                wrapper.name.setText(UiHelper.toSpanned("<b>" + name + str + "</b>"));
                if (item.food.language != null) {
                    wrapper.language.setVisibility(View.VISIBLE);
                    wrapper.language.setText(item.food.language.toUpperCase());
                }
                wrapper.source.setVisibility(View.VISIBLE);
                wrapper.source.setText(isUserFood ? "USER" : item.food.getSourceName());
                // Compared case-sensitively: "food" gets no label, "meal" gets one string resource
                // and any other type a second one, uppercased.
                if (!item.food.food_type.equals("food")) {
                    wrapper.foodType.setVisibility(View.VISIBLE);
                    wrapper.foodType.setText(context.getString(item.food.food_type.equals("meal") ? 2131887261 : 2131886761).toUpperCase());
                } else {
                    wrapper.foodType.setVisibility(View.GONE);
                }
                wrapper.publicLabel.setVisibility(item.food.is_public() ? View.VISIBLE : View.GONE);
                // The info button appears for local results and, among external search results,
                // only for external_source_code 7; it shows the favourite or not-favourite icon
                // for the item.
                if (!item.external_search || item.food.external_source_code == 7) {
                    wrapper.infoButton.setVisibility(View.VISIBLE);
                    wrapper.infoButton.setLeftImage(isFavorite ? this.favoriteIcon : this.notFavoriteIcon);
                }
            } else if (isError) {
                wrapper.name.setPadding(0, padding, 0, padding);
                wrapper.name.setText(UiHelper.toSpanned("<font color=\"" + UiHelper.getHexColor(context, 2131099655) + "\">" + item.food.name + "</font>"));
            } else {
                wrapper.name.setPadding(0, padding * 2, 0, 0);
                wrapper.name.setText(UiHelper.toSpanned("<font color=\"" + UiHelper.getHexColor(context, 2131100534) + "\">" + context.getString(2131887718) + "</font>"));
            }
            // Listeners are replaced on every bind, so a recycled row never acts on its previous
            // item.
            wrapper.favoriteButton.setOnClickListener(new FoodItemClickListener(this, item, 0));
            wrapper.infoButton.setOnClickListener(new FoodItemClickListener(this, item, 1));
        } else {
            // A null item shows only a fixed string resource in the name field; the buttons and
            // labels stay hidden from the reset above.
            wrapper.name.setText(2131886484);
        }
        return rowView;
    }
}
