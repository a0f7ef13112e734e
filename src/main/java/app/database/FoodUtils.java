/*
 * Static helpers for building food lists: parsing amount strings into numbers, rewriting
 * quantities as Unicode fraction glyphs, and appending placeholder FoodDetails rows. Every method
 * works only on its arguments and the shared FRACTIONS table, which the static block fills once
 * when the class loads.
 */
package app.database;

import app.ui2.AppUtils;

import android.content.Context;

import com.garrotix.R;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class FoodUtils implements FoodLoader {

    /**
     * Keys are regular expressions for String.replaceAll, not literals: decimal points are escaped
     * and "-*" allows leading dashes. HashMap gives no iteration order and several keys overlap,
     * so the result can depend on which key is applied first.
     */
    public static final HashMap FRACTIONS = new HashMap();
    static {
        FRACTIONS.put("-*1/2", "½");
        FRACTIONS.put("-*1/3", "⅓");
        FRACTIONS.put("-*1/4", "¼");
        FRACTIONS.put("-*2/3", "⅔");
        FRACTIONS.put("-*3/4", "¾");
        FRACTIONS.put("-*1/8", "⅛");
        FRACTIONS.put("-*3/8", "⅜");
        FRACTIONS.put("-*5/8", "⅝");
        FRACTIONS.put("-*7/8", "⅞");
        FRACTIONS.put("0\\.125", "⅛");
        FRACTIONS.put("0\\.5", "½");
        FRACTIONS.put("0\\.25", "¼");
        FRACTIONS.put("0\\.33", "⅓");
        FRACTIONS.put("0\\.6(6|7)", "⅔");
        FRACTIONS.put("0\\.75", "¾");
        // The captured group keeps the whole-number digits, and the key needs a space after the
        // decimal, so "2.5 cups" becomes "2½ cups" but a "2.5" at the very end of the text is not
        // matched by these keys.
        FRACTIONS.put("([1-9]+0*)\\.125 ", "$1⅛ ");
        FRACTIONS.put("([1-9]+0*)\\.5 ", "$1½ ");
        FRACTIONS.put("([1-9]+0*)\\.25 ", "$1¼ ");
        FRACTIONS.put("([1-9]+0*)\\.33 ", "$1⅓ ");
        FRACTIONS.put("([1-9]+0*)\\.6(6|7) ", "$1⅔ ");
        FRACTIONS.put("([1-9]+0*)\\.75 ", "$1¾ ");
        FRACTIONS.put("tablespoon", "tbsp");
    }

    /**
     * Only NumberFormatException is caught, and it makes the result 0 rather than an error. A "mg"
     * unit divides by 1000, so "250" with "mg" gives 0.25; a null or any other unit leaves the
     * parsed value as it is.
     */
    public static float parseAmount(String amount, String unit) {
        float a;
        try {
            a = AppUtils.parseLocalizedFloat(amount);
            if (unit != null)
                if (unit.equals("mg"))
                    a /= 1000f;
        } catch (NumberFormatException ex) {
            return 0;
        }
        return a;
    }

    /**
     * The new Food gets only the name and the "error" food_type; its other fields keep their
     * defaults.
     */
    public static void addErrorItem(String name, ArrayList items) {
        FoodDetails foodItem = new FoodDetails();
        foodItem.food = new Food();
        foodItem.food.name = name;
        foodItem.food.food_type = "error";
        items.add(foodItem);
    }

    /**
     * Each key is applied to text that earlier keys have already rewritten. Because "-*" also
     * matches zero dashes, both "1/2" and "-1/2" become "½".
     */
    public static String applyFractions(String text) {
        for (Iterator<Map.Entry<String, String>> iterator = FRACTIONS.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> fraction = iterator.next();
            text = text.replaceAll(fraction.getKey(), fraction.getValue());
        }
        return text;
    }

    /**
     * The Context is used only to look up the localized take_photo string, which becomes the name
     * of the "more" item.
     */
    public static void addMoreItem(Context context, ArrayList items) {
        FoodDetails moreItem = new FoodDetails();
        moreItem.food = new Food();
        moreItem.food.name = context.getString(R.string.take_photo);
        moreItem.food.food_type = "more";
        items.add(moreItem);
    }
}
