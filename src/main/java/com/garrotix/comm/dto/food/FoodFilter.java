/*
 * Holds food-search criteria and turns them into SQL text over the food table. createWhereClause
 * starts with a left join to favorite_food and appends one AND condition for each flag that is
 * set. Unless is_my_food is set, it also limits results to public foods or the user's own.
 * createWhereClauseWithLimitAndOrder adds ordering by name and a page of 100 rows. prepareFilter
 * swaps a filter with no text and no main selection for a fresh one that lists recent foods.
 */
package com.garrotix.comm.dto.food;

import java.util.List;

public class FoodFilter {
    public String value;
    public boolean is_my_food;
    public boolean is_meal;
    public boolean is_food;
    public boolean is_dish;
    public boolean is_ingredient;
    public boolean is_recent;
    public boolean is_favourites;
    public String language;
    public List<String> languages;
    public String barcode;
    public int[] sources;

    public long startingId;

    public int nextPage;
    public String nextPageUrl;
    public int total;

    /**
     * True only for text wrapped in double quotes with something inside: "\"rice\"" (6 chars)
     * passes, while "\"\"" (2 chars) does not.
     */
    public boolean isExact() {
        return value!= null && !value.isEmpty() &&
                value.startsWith("\"") && value.endsWith("\"") && value.length() > 2;
    }

    public boolean hasBarcode() {
        return barcode != null && !barcode.trim().isEmpty();
    }

    /**
     * Strips the surrounding quotes and wraps the rest in \y markers, so quoted rice becomes
     * \yrice\y. A value shorter than two characters makes substring throw.
     */
    public String exactValue() {
        return "\\y" + value.substring(1, value.length() - 1) + "\\y";
    }

    public boolean hasLanguages() {
        return languages != null && languages.size() > 0;
    }

    // doubles single quotes so the text stays inside its SQL literal
    private static String escapeSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    public String createWhereClause(long currentUserId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" LEFT OUTER JOIN favorite_food as favorites ON food.input_id=favorites.input_id WHERE food.is_deleted=0");

        // value must be non-null here. An exact search compares name to the unquoted text.
        // Otherwise name must start with the text or contain it right after a space: rice matches
        // "rice cake" and "brown rice" but not "licorice".
        if (!value.isEmpty()) {
            String escapedValue = escapeSql(value);
            if (isExact()) {
                sb.append(" AND name='" + escapeSql(value.substring(1, value.length() - 1)) + "'");
            } else {
                sb.append(" AND (name LIKE '" + escapedValue + "%' OR name LIKE '% " + escapedValue + "%')");
            }
        }

        if (is_my_food) {
            sb.append(" AND food.user_id=").append(currentUserId).append(" ");
        }

        // The meal, dish and food flags are OR-ed in one parenthesized group when more than one is
        // set; the first set flag opens the group and the last one closes it. For example, meal
        // and food give AND (food_type='meal' OR food_type='food'), and dish alone gives AND
        // food_type='dish'.
        if (is_meal) {
            sb.append(" AND ");
            if (is_dish || is_food) {
                sb.append("(");
            }
            sb.append("food_type='meal' ");
        }

        if (is_dish) {
            if (is_meal) {
                sb.append(" OR ");
            } else {
                sb.append(" AND ");
            }
            if (is_food && !is_meal) {
                sb.append("(food_type='dish' ");
            } else if (!is_food && is_meal) {
                sb.append("food_type='dish')");
            } else {
                sb.append("food_type='dish' ");
            }
        }

        if (is_food) {
            if (is_meal || is_dish) {
                sb.append(" OR food_type='food')");
            } else {
                sb.append(" AND food_type='food' ");
            }
        }

        // Keeps only foods used as a component of some ingredient, matched through the serving
        // that the ingredient points at.
        if (is_ingredient) {
            sb.append(" AND exists(");
            sb.append("select 1 from ingredient inner join serving on ingredient.component_serving_input_id=serving.serving_input_id where serving.food_input_id=food.input_id");
            sb.append(")");
        }

        if (is_favourites) {
            sb.append(" AND favorites.input_id IS NOT NULL AND favorites.deleted=0");
        }

        if (is_recent) {
            sb.append(" AND exists(");
            // Recent entries count only for shared foods (null user_id) or the current user's own.
            sb.append("select 1 from recent_food where food_input_id = food.input_id and (food.user_id IS NULL OR food.user_id=").append(currentUserId).append(")");
            sb.append(")");
        }

        if (hasBarcode()) {
            sb.append(" AND barcode='" + escapeSql(barcode) + "' ");
        }

        if (hasLanguages()) {
            sb.append(" AND (");
            for (int i = 0; i < languages.size(); i++) {
                sb.append((i == 0 ? "language='" : " OR language='") + escapeSql(languages.get(i)) + "'");
            }
            sb.append(") ");
        }

        // Without is_my_food, results still leave out other users' private foods.
        if (!is_my_food) {
            sb.append(" AND (is_public=1 OR food.user_id=").append(currentUserId).append(") ");
        }

        sb.append(" AND food.input_id>=0 ");

        return sb.toString();
    }

    public String createWhereClauseWithLimitAndOrder(long currentUserId) {

        // nextPage counts from zero, so page 2 skips 200 rows.
        return createWhereClause(currentUserId) + " ORDER BY name asc LIMIT 100 OFFSET " + (nextPage * 100);
    }

    /**
     * Applies when the text is empty and none of my-food, meal, recent, favourites or barcode is
     * set. The replacement keeps only startingId, language and nextPage and turns on is_recent, so
     * the dish, food and ingredient flags and languages are dropped.
     */
    public FoodFilter prepareFilter() {
        if (value.isEmpty() && !is_my_food && !is_meal && !is_recent && !is_favourites && barcode == null) {
            FoodFilter f = new FoodFilter();
            f.startingId = startingId;
            f.language = language;
            f.nextPage = nextPage;
            f.is_recent = true;
            f.value = "";
            return f;
        }
        return this;
    }

}
