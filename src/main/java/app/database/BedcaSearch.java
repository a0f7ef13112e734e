/*
 * Searches the BEDCA service by building XML food queries, sending them through
 * CommonUtils.openBedcaStream and reading the XML replies with a pull parser. load picks the name
 * field and language from the app language, runs a LIKE query on the trimmed search text and turns
 * each food element into a FoodDetails marked as an external result. It then hands the foods to
 * worker threads in batches and waits for each batch to finish before returning them in a
 * TreeNode. fetchServing runs a second query for one food id and folds its nutrient rows into a
 * single serving, reading the static nameField that the last load set.
 */
package app.database;

import app.compat.ActionRunnable2;
import app.insulin.PreferenceHelper;
import app.oauth.util.CommonUtils;
import app.ui2.AppUtils;

import android.content.Context;

import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class BedcaSearch extends FoodUtils {
    /**
     * Shared by load and fetchServing: load overwrites it on each non-blank search, with
     * f_ori_name for Spanish and f_eng_name otherwise, and both queries select and sort on it.
     */
    public static String nameField = "f_eng_name";
    /**
     * Set alongside nameField and copied into each found Food's language.
     */
    public static String language = "en";

    // Runs one worker per food and waits until all of them have finished
    public static void fetchAllDetails(ArrayList<FoodDetails> results) throws InterruptedException {
        // The count starts at the batch size, so await returns only after that many countDown
        // calls; an empty list gives a count of zero and await returns at once.
        CountDownLatch latch = new CountDownLatch(results.size());
        for (FoodDetails result : results) {
            // Each thread gets its food and the shared latch; the 0x4 action code is passed as it
            // stands.
            new Thread(new ActionRunnable2(0x4, result, latch)).start();
        }
        // Blocks the calling thread, which in load is the search thread; an interrupt while
        // waiting reaches the caller as InterruptedException.
        latch.await();
    }

    /**
     * Returns a list with exactly one Serving, built from all BEDCA-origin nutrient rows returned
     * for the food id.
     */
    public static ArrayList fetchServing(String id) throws IOException, XmlPullParserException {
        // The id is spliced into the query before the name field, and the stream is closed only
        // after the parse loop ends normally.
        InputStream xml = CommonUtils.openBedcaStream(
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
                        "<foodquery>\n"+
                        "<type level=\"1\" />\n"+
                        "<selection>\n"+
                        "    <atribute name=\"f_id\" />\n"+
                        "    <atribute name=\"c_id\" />\n"+
                        "    <atribute name=\"v_unit\" />\n"+
                        "    <atribute name=\"best_location\" />\n"+
                        "    <atribute name=\"__NAME_FIELD__\" />\n"+
                        "</selection>\n"+
                        "<condition>\n"+
                        "    <cond1>\n"+
                        "        <atribute1 name=\"f_id\" />\n"+
                        "    </cond1>\n"+
                        "    <relation type=\"EQUAL\" />\n"+
                        "    <cond3>__FID__</cond3>\n"+
                        "</condition>\n"+
                        "    <condition>\n"+
                        "        <cond1>\n"+
                        "            <atribute1 name=\"f_origen\" />\n"+
                        "        </cond1>\n"+
                        "        <relation type=\"EQUAL\" />\n"+
                        "        <cond3>BEDCA</cond3>\n"+
                        "    </condition>\n"+
                        "<order ordtype=\"ASC\">\n"+
                        "    <atribute3 name=\"__NAME_FIELD__\" />\n"+
                        "</order>\n"+
                        "</foodquery>").replaceAll("__FID__", id).replaceAll("__NAME_FIELD__", nameField)
        );


        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // With namespace processing off, getName returns the raw tag name that the comparisons
        // below expect.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(xml, "UTF-8");

        // Holds the name of the element whose text is being read; it is empty between elements.
        String lastElementName = "";
        int  eventType = parser.getEventType();
        // c_id and v_unit keep their last values across records, so each record's c_id and v_unit
        // must come before its best_location for the value to land in the right field; a record
        // without v_unit reuses the previous unit, starting from g.
        int c_id = -1;
        String v_unit = "g";

        // Values are recorded against a fixed 100 g serving rather than a portion size taken from
        // the reply.
        Serving serving = FoodRepository.newDefaultServing();
        serving.serving_size = 100f;
        serving.serving = "g";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    lastElementName = parser.getName();
                    break;

                // Text after a closing tag, such as the indentation before the next element,
                // belongs to no value.
                case XmlPullParser.END_TAG:
                    lastElementName = "";
                    break;

                case XmlPullParser.TEXT:
                    if (lastElementName.equals("f_id")) {
                        String fid  = parser.getText();
                    }
                    if (lastElementName.equals("c_id")) {
                        c_id  = AppUtils.parseIntLenient(parser.getText());
                    }
                    if (lastElementName.equals("v_unit")) {
                        v_unit  = parser.getText();
                    }
                    if (lastElementName.equals("best_location")) {
                        float value = AppUtils.parseLocalizedFloat(parser.getText());

                        // c_id identifies the nutrient component of the value
                        switch(c_id){
                            case 446: serving.sugars = toGrams(v_unit, value); break;
                            case 53: serving.total_carbs = toGrams(v_unit, value); break;
                            case 410: serving.total_fat = toGrams(v_unit, value);  break;
                            // kJ to kcal
                            case 409: serving.calories = value * 0.239f; break;
                            case 404: serving.alcohol = toGrams(v_unit, value); ; break;
                            case 416: serving.protein = toGrams(v_unit, value); break;
                            case 323: serving.sodium = toGrams(v_unit, value); break;
                            case 299: serving.saturated_fat = toGrams(v_unit, value); break;
                            case 307: serving.fiber = toGrams(v_unit, value); break;
                            case 302: serving.trans_fat = toGrams(v_unit, value); break;
                            case 433: serving.cholesterol = toGrams(v_unit, value); break;
                        }
                    }

                    break;
            }
            // next is called after every event, handled or not, so the loop keeps advancing until
            // END_DOCUMENT.
            eventType = parser.next();
        }

        xml.close();

        // Wrapped in a list for callers that expect several servings; it always holds one element.
        ArrayList servings = new ArrayList();
        servings.add(serving);

        return servings;
    }

    /**
     * Only mg is rescaled, matched without regard to case: 250 mg gives 0.25, while any other
     * unit, including g, passes through unchanged.
     */
    public static float toGrams(String unit, float value) {
        if(unit.equalsIgnoreCase("mg")){
            return value / 1000f;
        } else {
            return value;
        }
    }

    // Escapes text so it can be placed inside an XML element
    private static String escapeXml(String text) {
        // The ampersand must be replaced first, or the ampersands added by &lt; and &gt; would be
        // escaped again into &amp;lt;. Quotes stay as they are because the text only goes into
        // element content.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Ignores offset and activity; a null or blank search skips all network work and returns an
     * empty TreeNode.
     */
    @Override
    public final TreeNode load(Context activity, int offset, String searchString) throws IOException, InterruptedException, XmlPullParserException {

        ArrayList<FoodDetails> foods = new ArrayList<>();

        if ((searchString != null) && !searchString.trim().isEmpty()) {


            // Reading the language here means every search refreshes the shared name field before
            // the query is built.
            if (PreferenceHelper.getLanguage2().equalsIgnoreCase("es")) {
                nameField = "f_ori_name";
                language = "es";
            } else {
                nameField = "f_eng_name";
                language = "en";
            }

            // Search text is trimmed, XML-escaped so characters like < cannot break the query,
            // then passed through quoteReplacement so a $ or backslash is taken literally; without
            // it, text such as a$1 would be read as a group reference and throw.
            InputStream xml = CommonUtils.openBedcaStream(
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
                            "<foodquery>\n"+
                            "<type level=\"1\" />\n"+
                            "    <selection>\n"+
                            "        <atribute name=\"f_id\" />\n"+
                            "        <atribute name=\"__NAME_FIELD__\" />\n"+
                            "    </selection>\n"+
                            "    <condition>\n"+
                            "        <cond1>\n"+
                            "            <atribute1 name=\"__NAME_FIELD__\" />\n"+
                            "        </cond1>\n"+
                            "        <relation type=\"LIKE\" />\n"+
                            "        <cond3>__SEARCH__</cond3>\n"+
                            "    </condition>\n"+
                            "    <condition>\n"+
                            "        <cond1>\n"+
                            "            <atribute1 name=\"f_origen\" />\n"+
                            "        </cond1>\n"+
                            "        <relation type=\"EQUAL\" />\n"+
                            "        <cond3>BEDCA</cond3>\n"+
                            "    </condition>\n"+
                            "    <order ordtype=\"ASC\">\n"+
                            "        <atribute3 name=\"__NAME_FIELD__\" />\n"+
                            "    </order>\n"+
                            "</foodquery>").replaceAll("__SEARCH__", Matcher.quoteReplacement(escapeXml(searchString.trim()))).replaceAll("__NAME_FIELD__", nameField)
            );


            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml, "UTF-8");

            String  lastElementName = "";
            int  eventType = parser.getEventType();
            // Stays null until the first food element, so text outside any food is ignored.
            FoodDetails currentFood = null;
            ArrayList ids = new ArrayList();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        lastElementName = parser.getName();
                        // Each food element starts a new result that is added straight away, so a
                        // food whose id or name never arrives is still returned with those fields
                        // unset.
                        if (lastElementName.equals("food")) {
                            currentFood = new FoodDetails();
                            currentFood.food = new Food();
                            currentFood.food.food_type = "food";
                            // Marks the result with source code 8 and as an external search hit.
                            currentFood.food.external_source_code = 8;
                            currentFood.food.language = language;
                            currentFood.external_search = true;

                            foods.add(currentFood);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        lastElementName = "";
                        break;

                    case XmlPullParser.TEXT:
                        // The id is kept as text in external_source_id and, parsed leniently, in
                        // ids.
                        if (lastElementName.equals("f_id") && (currentFood != null)) {
                            String id = parser.getText();
                            ids.add(AppUtils.parseIntLenient(id));
                            currentFood.food.external_source_id = id;
                        }
                        // Compared against the field chosen above, so only the name column
                        // selected for this language is read.
                        if (lastElementName.equals(nameField) && (currentFood != null)) {
                            currentFood.food.name = parser.getText();
                        }

                        break;
                }
                eventType = parser.next();
            }

            xml.close();

            // Foods are sent to fetchAllDetails in batches: a batch is flushed once it passes 30,
            // so 70 foods run as 31, 31 and then the remaining 8, which caps the number of threads
            // started at once.
            ArrayList<FoodDetails> processing = new ArrayList<>();

            for (int i = 0; i < foods.size(); i++) {
                processing.add(foods.get(i));
                if(processing.size() > 30){
                    fetchAllDetails(processing);
                    processing.clear();
                }
            }
            // Flushes the last partial batch; skipped when the foods divide evenly or none were
            // found.
            if(processing.size() > 0) {
                fetchAllDetails(processing);
            }
        }

        // Returns every parsed food, with the total and the count both set to its size.
        return new TreeNode(foods, foods.size(), foods.size());
    }
}
