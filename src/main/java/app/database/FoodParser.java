/*
 * Turns a packed text list of foods into maps for display. Records are separated by '@' and fields
 * by '|'; fields 0 to 8 become the id, category, names, quantity and four nutrient values. Each
 * map also gets an 'Info' text built from the string resource carbFatProteinCalories, with the
 * four values formatted to one decimal.
 */
package app.database;

import app.ui2.AppUtils;

import android.content.Context;

import com.garrotix.R;
import com.garrotix.activities.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class FoodParser {
    public SplashActivity activity;
    public HashSet items;

    static {
        HashSet units = new HashSet();
        units.add("100 g");
        units.add("100 ml");
        units.add("1 oz");
        units.add("1 fl oz");
    }

    /**
     * Returns null for null input and also when no record parsed, so it never returns an empty
     * list. Example: '12|3|Apple|Apple|100 g|0.2|14|0.3|52' yields FoodId 12, Fats 0.2, Carbs 14,
     * Proteins 0.3 and Calories 52.
     */
    public static ArrayList parseFoodString(Context context, String foods) {
        if (foods == null) return null;

        ArrayList foodList = new ArrayList();

        for (String foodString : foods.split("@")) {
            if (foodString == null) continue;

            String[] foodArray = foodString.split("\\|");
            // Records with fewer than nine fields are skipped; fields past index 8 are ignored.
            if (foodArray.length < 9) {
                // this is invalid item
                continue;
            }

            // Any parse failure, such as a non-numeric id or fat value, drops only that record.
            try {
                HashMap foodMap = new HashMap();
                foodMap.put("FoodId", Long.parseLong(foodArray[0]));
                foodMap.put("Category ID", Integer.parseInt(foodArray[1]));
                foodMap.put("Food Name", foodArray[2]);
                foodMap.put("Display Name", foodArray[3]);
                foodMap.put("Quantity", foodArray[4]);
                foodMap.put("Fats", Float.parseFloat(foodArray[5]));
                foodMap.put("Carbs", Float.parseFloat(foodArray[6]));
                foodMap.put("Proteins", Float.parseFloat(foodArray[7]));
                foodMap.put("Calories", Float.parseFloat(foodArray[8]));

                String fats = AppUtils.formatFloat((Float) foodMap.get("Fats"), true, 1);
                String carbs = AppUtils.formatFloat((Float)foodMap.get("Carbs"), true, 1);
                String proteins = AppUtils.formatFloat((Float)foodMap.get("Proteins"), true, 1);
                String calories = AppUtils.formatFloat((Float)foodMap.get("Calories"), true, 1);

                foodMap.put("Info", context.getString(R.string.carbFatProteinCalories, fats, carbs, proteins, calories));
                foodList.add(foodMap);
            } catch (Exception ex) {
                // this item is somehow invalid, pass
            }
        }

        if (foodList.isEmpty()) {
            return null;
        }

        return foodList;
    }
}
