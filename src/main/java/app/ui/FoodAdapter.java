/*
 * Renders list rows for one of two dialogs. The constructor fixes the mode, layout and host for
 * the adapter's lifetime. In mode 0, each IngredientDetails item shows its name with a coloured
 * serving description, a line of fat, carb, protein and calories, a remove button and a row click
 * handler. Any other mode shows each Serving as a bulleted label whose click dispatches that
 * serving. Both branches reuse recycled rows through a holder kept in the view tag, and they apply
 * the preferred font scale after binding.
 */
package app.ui;

import com.garrotix.R;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ImageButton;

import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import java.util.ArrayList;

/**
 * ArrayAdapter showing either ingredient details or servings.
 * Implements ViewHolder pattern for efficient ListView rendering.
 */
public final class FoodAdapter extends ArrayAdapter {

    /**
     * Owning dialog; mode 0 rows cast it to MealSummaryDialog to read its context for colours and
     * strings.
     */
    public final BaseDialog host;
    public final int layoutResId;
    /**
     * 0 means ingredient rows and 1 means serving rows; getView treats any value other than 0 as a
     * serving row.
     */
    public final int mode;

    /** Ingredient detail rows for the meal summary dialog. */
    @SuppressWarnings("unchecked")
    public FoodAdapter(MealSummaryDialog context, Context ctx,  ArrayList list) {
        // The same layout value goes to the superclass and to layoutResId, which getView inflates.
        super(ctx, 2131492921, list);
        mode = 0;
        host = context;
        layoutResId = 2131492921;
    }

    /** Serving rows. */
    @SuppressWarnings("unchecked")
    public FoodAdapter(DateRangeDialog context, Context ctx, ArrayList allIngredients) {
        super(ctx, 2131492916, allIngredients);
        mode = 1;
        host = context;
        layoutResId = 2131492916;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int layoutRes = layoutResId;

        switch (mode) {
            case 0:

                // Ingredient details row
                View ingredientRow;
                IngredientViewHolder ingredientHolder;

                // Only a fresh row is inflated and has its child views looked up, once; the holder
                // rides in the view tag so reused rows skip the lookups.
                if (convertView == null) {
                    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                    ingredientRow = inflater.inflate(layoutRes, parent, false);

                    ingredientHolder = new IngredientViewHolder();
                    ingredientHolder.nameText = (TextView) ingredientRow.findViewById(R.id.name);
                    ingredientHolder.detailText = (TextView) ingredientRow.findViewById(R.id.details);
                    ingredientHolder.actionButton = (ImageButton) ingredientRow.findViewById(R.id.row_delete);
                    ingredientRow.setTag(ingredientHolder);
                } else {
                    // Recycled rows come from this adapter, which has a single mode, so the tag
                    // holds the holder type this branch expects.
                    ingredientHolder = (IngredientViewHolder) convertView.getTag();
                    ingredientRow = convertView;
                }

                IngredientDetails detail = (IngredientDetails) getItem(position);
                String ingredientName = detail.getDisplayName();
                String servingDesc = detail.getServingDisplay();
                Float calories = detail.getCalories();
                Float fat = detail.getTotalFat();
                Float carb = detail.getTotalCarb();
                Float protein = detail.getProtein();

                // The name is bold, and the serving text is wrapped in a font tag coloured from
                // the host's context, then parsed into styled text.
                ingredientHolder.nameText.setText(
                        UiHelper.toSpanned("<b>" + ingredientName + "</b> - <font color=\""
                                + UiHelper.getHexColor(((MealSummaryDialog) host).context, 2131100533)
                                + "\">" + servingDesc + "</font>"));

                // Format arguments go in the order fat, carb, protein, calories, each formatted to
                // one decimal.
                String nutritionText = ((MealSummaryDialog) host).context.getString(2131886494,
                        AppUtils.formatFloat(fat, true, 1),
                        AppUtils.formatFloat(carb, true, 1),
                        AppUtils.formatFloat(protein, true, 1),
                        AppUtils.formatFloat(calories, true, 1));
                ingredientHolder.detailText.setText(nutritionText);

                // Listeners are set on every bind, not only on inflation, because a reused row
                // must act on its current position and values.
                ingredientHolder.actionButton.setOnClickListener(new RemoveRowClickListener(this, position, calories, fat, carb, protein));

                ingredientRow.setOnClickListener(new IngredientClickListener(this, detail, position, calories, fat, carb, protein));

                // Apply the font scale
                UiHelper.applyTextScale(ingredientRow, PreferenceHelper.getFontScale());
                return ingredientRow;

            default:
                // Serving row
                View summaryRow;
                SummaryHolder summaryHolder;

                if (convertView == null) {
                    LayoutInflater menuInflater = ((Activity) getContext()).getLayoutInflater();
                    summaryRow = menuInflater.inflate(layoutRes, parent, false);

                    summaryHolder = new SummaryHolder(); // storage for rendering
                    summaryHolder.label = (TextView) summaryRow.findViewById(R.id.textview);
                    summaryRow.setTag(summaryHolder);
                } else {
                    summaryHolder = (SummaryHolder) convertView.getTag();
                    summaryRow = convertView;
                }

                Serving serving = (Serving) getItem(position);

                // A null serving returns the row with its label and click listener unchanged and
                // no font scale applied.
                if (serving != null) {
                    String servingText = serving.getServingDisplay(false);
                    summaryHolder.label.setText(UiHelper.toSpanned("\u25CF&nbsp;" + servingText));
                    summaryRow.setOnClickListener(new ClickDispatcher(7, this, serving));

                    UiHelper.applyTextScale(summaryRow, PreferenceHelper.getFontScale());
                }
                return summaryRow;
        }
    }
}
