/*
 * Contract for a food source: load one batch of results for a query, starting at offset, and
 * return it as a TreeNode.
 */
package app.database;

import android.content.Context;

import api.ApiException;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public interface FoodLoader {
    public abstract TreeNode load(final Context context, int offset, String query) throws ApiException, IOException, InterruptedException, JSONException, XmlPullParserException;
}
