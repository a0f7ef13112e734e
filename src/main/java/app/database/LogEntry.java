/*
 * Models one logbook record: glucose, insulin, lifestyle and nutrient measures plus sync
 * bookkeeping, with the food and medication lists held as JSON text. The constructors set defaults
 * of -1 for ids and order fields and 0 or null for the rest, and the convenience constructors
 * store PreferenceHelper's current user id in kind. Entries sort by timestamp and combine through
 * mergeFrom, which fills this entry's empty values from another entry. They round-trip through a
 * tab-separated text row that appendTo writes and parseRow reads back. Display helpers build bolus
 * summaries, medication lists and a short toString, and parseIngredients rebuilds food items from
 * foodsJson.
 */
package app.database;

import app.ui2.AppUtils;
import app.insulin.PreferenceHelper;

import android.content.Context;

import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.Ingredient;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.LogEntryFood;
import com.garrotix.comm.dto.food.Serving;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Natural ordering is by timestamp alone, so two entries at the same millisecond compare as equal.
 */
public final class LogEntry implements Comparable<LogEntry> {
    public String notes;
    /**
     * -1 marks "no external id"; mergeFrom also treats 0 as unset.
     */
    public long externalId;

    // Measures
    public long timestamp;
    public long syncTime;
    public float glucose;
    public float insulinDose;
    public float basal;
    public float bolus;
    public float correction;
    public float extraBolus;
    public int exerciseLevel;
    public int carbSource;
    public int activity;
    public float insulinOnBoard;
    public float sensorLevel;
    public float targetLevel;
    public int sourceType;
    public boolean isTest;

    public String timeZoneId;
    public int kind;
    public float heartRate;
    public float steps;

    public boolean isSynced;
    /**
     * An int bit set that mergeFrom combines with bitwise OR; it is separate from the long flags
     * field.
     */
    public int flagBits;

    public long modifiedTime;
    public boolean isDeleted;
    // food and medication are saved as JSON strings
    public String foodsJson; // List<LogEntryFood>
    public String medicationsJson;
    public String sourceName;
    public boolean isMarked;
    public long entryId;
    public float weight;
    public float height;
    public int stress;
    public int sleepQuality;
    public int sleepMinutes;
    public int mood;
    public int illness;
    public String tags;
    public int location;
    public int pulse;
    public float ketones;
    public float sugar;
    public float fiberUnits;
    public float protein;

    // Nutrients
    public float calories;
    public float fat;
    public float saturatedFat;
    public float transFat;
    public float carbohydrates;
    public float fibre;
    public float sugars;
    public float proteins;
    public float sodium;
    public float cholesterol;
    public float alcohol;
    public float vitaminA;
    public float vitaminC;
    public float calcium;
    public float iron;
    public float potassium;
    public float magnesium;
    public float zinc;

    public int sortOrder;
    public long deletedTime;
    public int recordOrder;
    public int tagOrder;

    // Bit flags
    public long flags;

    /**
     * Leaves timestamp at 0. The 1-argument constructor chains here and then sets timestamp and
     * kind.
     */
    public LogEntry() {
        this.kind = 0;
        this.syncTime = 0;
        this.notes = null;
        this.externalId = -1;
        entryId = -1;

        this.glucose = 0;
        this.insulinDose = 0;
        this.basal = 0;
        this.bolus = 0;
        this.correction = 0;
        this.extraBolus = 0;

        this.exerciseLevel = 0;
        isTest = false;

        this.carbSource = 0;
        this.activity = 0;

        medicationsJson = null;

        weight = 0;
        height = 0;
        stress = 0;
        sleepQuality = 0;
        mood = 0;
        illness = 0;
        tags = null;
        location = 0;
        pulse = 0;
        sugar = 0;
        fiberUnits = 0;
        protein = 0;
        isSynced = false;
        isMarked = false;
        isSentToCloud = false;
        deletedTime = 0;

        sortOrder = -1;
        recordOrder = -1;
        tagOrder = -1;
        foodsJson = null;
        sourceName = null;
        timeZoneId = null;
        flagBits = 0;

        modifiedTime = 0;
        isDeleted = false;

        ketones = 0;
        heartRate = 0;
        steps = 0;
    }

    /**
     * The notes argument is kept only if it is non-empty; otherwise notes stays null. The
     * exerciseLevel argument is stored in activity, so the exerciseLevel field stays 0, and the
     * insulin argument goes to insulinDose.
     */
    public LogEntry(int kind, long externalId, long time, float glucose, float insulin,
                    float basal, float bolus, int carbSource, int exerciseLevel,
                    float insulinOnBoard, float sensorLevel, float targetLevel, int sourceType, String notes, String medicationsJson) {
        isSynced = false;
        this.syncTime = 0;
        this.notes = null;
        this.correction = 0;
        this.extraBolus = 0;
        this.exerciseLevel = 0;
        this.isTest = false;
        this.carbSource = 0;
        this.activity = 0;
        this.notes = null;
        this.entryId = -1;
        this.medicationsJson = null;

        weight = 0;
        height = 0;
        stress = 0;
        sleepQuality = 0;
        mood = 0;
        illness = 0;
        tags = null;
        location = 0;
        pulse = 0;
        sugar = 0;
        fiberUnits = 0;
        protein = 0;
        isSynced = false;
        isMarked = false;
        isSentToCloud = false;
        sortOrder = -1;
        recordOrder = -1;
        tagOrder = -1;
        foodsJson = null;
        sourceName = null;
        timeZoneId = null;
        flagBits = 0;
        modifiedTime = 0;
        isDeleted = false;
        ketones = 0;
        heartRate = 0;
        steps = 0;
        this.deletedTime = 0;

        this.externalId = externalId;
        this.kind = kind;
        this.timestamp = time;

        this.glucose = glucose;
        this.insulinDose = insulin;
        this.basal = basal;

        this.bolus = bolus;
        this.notes = (notes != null && !notes.isEmpty() ? notes : null);
        this.insulinOnBoard = insulinOnBoard;
        this.sensorLevel = sensorLevel;
        this.targetLevel = targetLevel;
        this.sourceType = sourceType;

        this.carbSource = carbSource;
        this.activity = exerciseLevel;
        this.medicationsJson = medicationsJson;
    }

    /**
     * kind receives PreferenceHelper's current user id, and every other field keeps the defaults
     * of the no-argument constructor.
     */
    public LogEntry(long currentTimeMillis) {
        this();
        this.timestamp = currentTimeMillis;
        this.kind = PreferenceHelper.getCurrentUserId();
    }

    public LogEntry(long timestamp, float glucose, float basal, float total, float correctionBolus, int carbSource, int exerciseLevel,
                    float insulinOnBoard, float sensorGlucose, float targetGlucose, int sourceType, String notes) {
        // Passes -1 as externalId and null as medicationsJson to the full constructor, with kind
        // set to the current user id.
        this(PreferenceHelper.getCurrentUserId(), -1, timestamp, glucose, basal, total, correctionBolus, carbSource, exerciseLevel,
                insulinOnBoard, sensorGlucose, targetGlucose, sourceType, notes, null);
    }

    public LogEntry(long externalId, long timestamp, float glucose, float insulin, float basalInsulin, float bolus, int carbSource, int exerciseLevel,
                    float insulinOnBoard, float sensorGlucose, float targetGlucose, int sourceType, String notes) {
        // Same as the full constructor with kind set to the current user id and medicationsJson
        // set to null.
        this(PreferenceHelper.getCurrentUserId(), externalId, timestamp, glucose, insulin, basalInsulin, bolus, carbSource, exerciseLevel,
                insulinOnBoard, sensorGlucose, targetGlucose, sourceType, notes, null);
    }

    public static String formatCorrection(Context context, float extraBolus, float correctionBolus,
                                          int correctionType, boolean bold) {
        // BolusCorrection and BolusCorrectionText are read as parallel arrays: the position of
        // correctionType in the first selects the label in the second, so the two arrays must stay
        // the same length and order.
        int idx = AppUtils.findStringIndex(context, R.array.BolusCorrection, "" + correctionType);
        String correctionText = context.getResources().getStringArray(R.array.BolusCorrectionText)[idx];

        return formatBolusSummary(extraBolus, correctionBolus, correctionText, bold);
    }

    /**
     * When correctionBolus is 0 or negative, only the formatted bolus is returned. Otherwise the
     * correction amount and label are appended after "+" and "→", and bold wraps each part in <b>
     * tags.
     */
    public static String formatBolusSummary(float bolus, float correctionBolus, String correctionText, boolean bold) {
        String bolusStr;
        bolusStr = AppUtils.formatFloat(bolus, true, 2);

        if (correctionBolus > 0) {
            if (bold) {
                bolusStr = "<b>" + bolusStr + "</b> + <b>" + AppUtils.formatFloat(correctionBolus, true, 2) + "</b>→<b>" + correctionText + "</b>";
            } else {
                bolusStr = bolusStr + "+" + AppUtils.formatFloat(correctionBolus, true, 2) + "→" + correctionText;
            }
        }

        return bolusStr;
    }

    public Calendar toCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        if (timeZoneId != null)
            c.setTimeZone(TimeZone.getTimeZone(timeZoneId));  // use set timezone instead of original
        return c;
    }

    @Override
    public int compareTo(LogEntry logEntry) {
        // Boxing to Long gives the same ascending order as Long.compare, with no overflow from
        // subtracting timestamps.
        return ((Long) this.timestamp).compareTo(logEntry.timestamp);
    }

    /**
     * Returns null rather than an empty list when foodsJson is null or empty, so callers must
     * check for null. Each stored food becomes a new IngredientDetails whose serving starts from
     * FoodRepository.newDefaultServing(); serving fields not copied below keep those defaults.
     */
    public ArrayList parseIngredients() {
        ArrayList<IngredientDetails> ingredients = null;
        if (foodsJson != null && !foodsJson.isEmpty()) {
            ingredients = new ArrayList<>();

            java.util.List<LogEntryFood> logEntryFoods = null;
            logEntryFoods = (java.util.List<LogEntryFood>) new com.google.gson.Gson().fromJson(foodsJson, new LogEntryFoodListType().getType());
            for (LogEntryFood logEntryFood : logEntryFoods) {
                IngredientDetails ingredientDetails = new IngredientDetails();

                ingredientDetails.ingredient = new Ingredient();
                // The stored quantity becomes the ingredient's component_quantity; everything else
                // in the Ingredient keeps its default.
                ingredientDetails.ingredient.component_quantity = logEntryFood.quantity;

                ingredientDetails.food = new Food();
                ingredientDetails.food.food_id = logEntryFood.food_id;
                ingredientDetails.food.input_id = logEntryFood.input_id;
                ingredientDetails.food.name = logEntryFood.name;
                ingredientDetails.food.food_type = logEntryFood.food_type;
                ingredientDetails.food.brand = logEntryFood.brand;
                ingredientDetails.food.has_ingredients = logEntryFood.has_ingredients;
                ingredientDetails.food.glycemic_index = logEntryFood.glycemic_index;
                ingredientDetails.food.external_source_code = logEntryFood.external_source_code;
                ingredientDetails.food.external_source_id = logEntryFood.external_source_id;
                ingredientDetails.food.photo_id = logEntryFood.photo_id;

                ingredientDetails.serving = FoodRepository.newDefaultServing();
                ingredientDetails.serving.serving_id = logEntryFood.serving_id;
                ingredientDetails.serving.serving_input_id = logEntryFood.serving_input_id;
                ingredientDetails.serving.serving = logEntryFood.serving;
                ingredientDetails.serving.serving_size = logEntryFood.serving_size;
                ingredientDetails.serving.calories = logEntryFood.calories;
                ingredientDetails.serving.total_fat = logEntryFood.total_fat;
                ingredientDetails.serving.saturated_fat = logEntryFood.saturated_fat;
                ingredientDetails.serving.trans_fat = logEntryFood.trans_fat;
                ingredientDetails.serving.total_carbs = logEntryFood.total_carbs;
                ingredientDetails.serving.fiber = logEntryFood.fiber;
                ingredientDetails.serving.sugars = logEntryFood.sugars;
                ingredientDetails.serving.protein = logEntryFood.protein;
                ingredientDetails.serving.sodium = logEntryFood.sodium;
                ingredientDetails.serving.cholesterol = logEntryFood.cholesterol;
                ingredientDetails.serving.alcohol = logEntryFood.alcohol;

                ingredients.add(ingredientDetails);
            }
        }
        return ingredients;
    }

    /**
     * A null medicationsJson yields "", while a null result from parseMedications yields null. The
     * delimiter goes only between items, and color is a hex value without '#'. For example, two
     * medications with ", " and "FF0000" give <font color="#FF0000">A</font>, <font
     * color="#FF0000">B</font>.
     */
    public String formatMedications(String delimiter, String color) {
        List<Medication> medications = medicationsJson == null ? new ArrayList<>() : Medication.parseMedications(medicationsJson);
        if (medications == null)
            return null;

        StringBuilder medicationsString = new StringBuilder();
        boolean colorize = color != null;
        for (Medication medication : medications) {
            // Marks each medication parsed for this call as added before its name is appended.
            medication.added = true;
            medicationsString.append(medicationsString.length() > 0 ? delimiter : "");
            medicationsString.append(colorize ? "<font color=\"#" + color + "\">" : "");
            medicationsString.append(medication.getDisplayName());
            medicationsString.append(colorize ? "</font>" : "");
        }

        return medicationsString.toString();
    }

    public float getTotalBolus() {
        // Meal bolus plus correction; getTotalInsulin then adds extraBolus to this.
        return bolus + correction;
    }

    public float getTotalInsulin() {
        return getTotalBolus() + extraBolus;
    }

    // without metric units the weight is converted from kilograms to pounds
    public float getWeightKg() {
        // Dividing by 0.45359236 turns 70 into about 154.3.
        return PreferenceHelper.isUnitsMetric() ? weight : weight / 0.45359236F;
    }

    public boolean hasInsulin() {
        // True when bolus + correction is non-zero or extraBolus is non-zero, including negative
        // values.
        return getTotalBolus() != 0 || extraBolus != 0;
    }

    public boolean hasNutrients() {
        // Only strictly positive values count, so zero or negative values in every listed field
        // make this false.
        return saturatedFat > 0 ||
                transFat > 0 ||
                carbohydrates > 0 ||
                fibre > 0 ||
                sugars > 0 ||
                proteins > 0 ||
                sodium > 0 ||
                cholesterol > 0 ||
                alcohol > 0 ||
                vitaminA > 0 ||
                vitaminC > 0 ||
                calcium > 0 ||
                iron > 0 ||
                potassium > 0 ||
                magnesium > 0 ||
                zinc > 0;
    }

    public boolean isSentToCloud;

    /** Columns EntryStore reads and writes beside the fields above. */
    public long deviceId;
    public boolean isSensor;
    public float weightEntry;
    public float ketonesLevel;

    public static final int NO_FLAGS = 0;
    /**
     * Each mask has every bit set except one; ANDing with FLAG_MASK_n clears bit n. FLAG_MASK_4
     * clears bit 4, whose value is 16.
     */
    public static final long FLAG_MASK_0 = 0xFFFFFFFFFFFFFFFEL;
    public static final long FLAG_MASK_1 = 0xFFFFFFFFFFFFFFFDL;
    public static final long FLAG_MASK_2 = 0xFFFFFFFFFFFFFFFBL;
    public static final long FLAG_MASK_4 = 0xFFFFFFFFFFFFFFEFL;

    public boolean isFlag0Set() {
        return ((flags & 1) == 1);
    }

    public void setFlag0(boolean b) {
        // & binds tighter than |, so bit 0 is cleared first and then set again only when b is
        // true; all other bits are kept.
        flags = flags & FLAG_MASK_0 | (b ? 1 : 0);
    }

    public void setFlag4() {
        // Clears and then sets bit 4, so the result is the same whether or not the bit was already
        // set.
        flags = flags & FLAG_MASK_4 | 16;
    }

    /**
     * Returns true when no zone is stored or the stored ID equals the default zone's ID. Otherwise
     * it compares "Z"-format offsets such as "+0100": the default zone's offset now against the
     * stored zone's offset at the entry's own timestamp. A daylight-saving change can therefore
     * make the same stored zone compare unequal.
     */
    public boolean isSameTimeZone() {
        Calendar now = Calendar.getInstance();
        DateFormat currentFormat = new SimpleDateFormat("Z", Locale.US);
        currentFormat.setTimeZone(now.getTimeZone());
        String currentOffset = currentFormat.format(now.getTime());

        String currentTimeZoneId = TimeZone.getDefault().getID();
        if (timeZoneId == null)
            return true;

        Calendar calendar = toCalendar();
        if (currentTimeZoneId.equals(timeZoneId))
            return true;

        // System Time zone changed. Need to check offset.
        DateFormat entryFormat = new SimpleDateFormat("Z", Locale.US);
        entryFormat.setTimeZone(calendar.getTimeZone());
        String entryOffset = entryFormat.format(calendar.getTime());
        return currentOffset.equals(entryOffset);
    }

    public void mergeFrom(LogEntry entry) {
        // An incoming id of -1 or 0 counts as missing, so this entry's id is kept in that case.
        externalId = entry.externalId == -1 || entry.externalId == 0 ? externalId : entry.externalId;

        // Flag-like values are combined with OR, so a bit or boolean that is set on either entry
        // stays set.
        flagBits = flagBits | entry.flagBits;
        isMarked |= entry.isMarked;
        isTest |= entry.isTest;
        flags |= entry.flags;

        // In the fill-in rule, a value of 0 on this entry counts as empty and takes the other
        // entry's value. A non-zero value always wins, even if the other entry differs.
        insulinDose = insulinDose == 0 ? entry.insulinDose : insulinDose;
        glucose = glucose == 0 ? entry.glucose : glucose;
        basal = basal == 0 ? entry.basal : basal;
        bolus = bolus == 0 ? entry.bolus : bolus;
        extraBolus = extraBolus == 0 ? entry.extraBolus : extraBolus;

        exerciseLevel = exerciseLevel == 0 ? entry.exerciseLevel : exerciseLevel;
        // carbSource, activity and the three order fields use -1 as empty instead of 0.
        carbSource = carbSource == -1 ? entry.carbSource : carbSource;
        activity = activity == -1 ? entry.activity : activity;
        if ((entry.notes != null) && !entry.notes.trim().isEmpty()) {
            if (notes != null) {
                String n1 = notes.trim();
                String n2 = entry.notes.trim();
                String separator = ";";
                // Trimmed notes are joined with ";" unless the incoming text is already a
                // substring. For example, "a" and "b" give "a;b", while "ab" and "b" give "ab".
                notes = n1.isEmpty() ? n2 : n1.contains(n2) ? n1 : n1 + separator + n2;
            } else {
                notes = entry.notes.trim();
            }
        }

        sourceType = sourceType == 0 ? entry.sourceType : sourceType;
        medicationsJson = medicationsJson == null ? entry.medicationsJson : medicationsJson;
        weight = weight == 0 ? entry.weight : weight;
        height = height == 0 ? entry.height : height;
        stress = stress == 0 ? entry.stress : stress;
        sleepQuality = sleepQuality == 0 ? entry.sleepQuality : sleepQuality;
        mood = mood == 0 ? entry.mood : mood;
        illness = illness == 0 ? entry.illness : illness;
        if (entry.tags != null) {
            // Tags are appended with ";" without any duplicate check, so merging the same entry
            // twice repeats its tags.
            tags = tags == null ? entry.tags : tags + ";" + entry.tags;
        }
        location = location == 0 ? entry.location : location;
        pulse = pulse == 0 ? entry.pulse : pulse;
        sugar = sugar == 0 ? entry.sugar : sugar;
        fiberUnits = fiberUnits == 0 ? entry.fiberUnits : fiberUnits;
        ketones = ketones == 0 ? entry.ketones : ketones;
        heartRate = heartRate == 0 ? entry.heartRate : heartRate;
        steps = steps == 0 ? entry.steps : steps;
        protein = protein == 0 ? entry.protein : protein;
        // Clears any deletion time on the merged result. Fields not handled in this method, such
        // as timestamp, correction, insulinOnBoard and the nutrient values, keep this entry's
        // values.
        deletedTime = 0;
        sortOrder = sortOrder == -1 ? entry.sortOrder : sortOrder;
        recordOrder = recordOrder == -1 ? entry.recordOrder : recordOrder;
        tagOrder = tagOrder == -1 ? entry.tagOrder : tagOrder;
        sourceName = sourceName == null ? entry.sourceName : sourceName;
    }

    /**
     * Reading starts at index 1, so elements[0] is ignored and every later column sits one index
     * past its position in the row appendTo writes. The array needs at least 64 elements, and
     * index 64, holding flags, is optional.
     */
    public void parseRow(String[] elements) {
        this.entryId = AppUtils.decodeLong(elements[1]);
        this.timeZoneId = elements[2];
        this.timestamp = AppUtils.decodeLong(elements[3]);
        this.syncTime = AppUtils.decodeLong(elements[4]);
        this.modifiedTime = AppUtils.decodeLong(elements[5]);

        this.glucose = AppUtils.decodeFloat(elements[6]);
        this.insulinDose = AppUtils.decodeFloat(elements[7]);
        this.basal = AppUtils.decodeFloat(elements[8]);
        this.bolus = AppUtils.decodeFloat(elements[9]);
        this.extraBolus = AppUtils.decodeFloat(elements[10]);

        this.exerciseLevel = AppUtils.decodeInt(elements[11]);
        this.carbSource = AppUtils.decodeInt(elements[12]);
        this.activity = AppUtils.decodeInt(elements[13]);

        this.sourceType = AppUtils.decodeInt(elements[14]);
        this.insulinOnBoard = AppUtils.decodeFloat(elements[15]);
        this.sensorLevel = AppUtils.decodeFloat(elements[16]);
        this.targetLevel = AppUtils.decodeFloat(elements[17]);

        // An empty medications column becomes null, but an empty foods column is kept as "", which
        // parseIngredients also treats as having no foods.
        medicationsJson = elements[18].isEmpty() ? null : elements[18];

        this.weight = AppUtils.decodeFloat(elements[19]);
        this.height = AppUtils.decodeFloat(elements[20]);
        this.stress = AppUtils.decodeInt(elements[21]);
        this.sleepQuality = AppUtils.decodeInt(elements[22]);
        this.mood = AppUtils.decodeInt(elements[23]);
        this.illness = AppUtils.decodeInt(elements[24]);
        this.location = AppUtils.decodeInt(elements[25]);
        // Undoes appendTo's mapping of line breaks to "|", so a literal "|" in the original text
        // also comes back as a line break.
        this.tags = elements[26].replaceAll("\\|", "\n");
        // Any text other than "true", ignoring case, reads as false.
        this.isMarked = Boolean.parseBoolean(elements[27]);

        this.ketones = AppUtils.decodeFloat(elements[28]);
        this.protein = AppUtils.decodeFloat(elements[29]);
        this.fiberUnits = AppUtils.decodeFloat(elements[30]);
        this.sugar = AppUtils.decodeFloat(elements[31]);
        // Pulse is decoded as a float and then cast, which truncates toward zero.
        this.pulse = (int) AppUtils.decodeFloat(elements[32]);

        this.recordOrder = AppUtils.decodeInt(elements[33]);
        this.sortOrder = AppUtils.decodeInt(elements[34]);
        this.tagOrder = AppUtils.decodeInt(elements[35]);
        this.notes = elements[36].replaceAll("\\|", "\n");
        this.foodsJson = elements[37];
        this.deletedTime = AppUtils.decodeLong(elements[38]);

        this.calories = AppUtils.decodeFloat(elements[39]);
        this.sleepMinutes = AppUtils.decodeInt(elements[40]);
        this.fat = AppUtils.decodeFloat(elements[41]);
        this.saturatedFat = AppUtils.decodeFloat(elements[42]);
        this.transFat = AppUtils.decodeFloat(elements[43]);
        this.carbohydrates = AppUtils.decodeFloat(elements[44]);
        this.fibre = AppUtils.decodeFloat(elements[45]);
        this.sugars = AppUtils.decodeFloat(elements[46]);
        this.proteins = AppUtils.decodeFloat(elements[47]);
        this.sodium = AppUtils.decodeFloat(elements[48]);
        this.cholesterol = AppUtils.decodeFloat(elements[49]);
        this.alcohol = AppUtils.decodeFloat(elements[50]);
        this.vitaminA = AppUtils.decodeFloat(elements[51]);
        this.vitaminC = AppUtils.decodeFloat(elements[52]);
        this.calcium = AppUtils.decodeFloat(elements[53]);
        this.iron = AppUtils.decodeFloat(elements[54]);
        this.potassium = AppUtils.decodeFloat(elements[55]);
        this.magnesium = AppUtils.decodeFloat(elements[56]);
        this.zinc = AppUtils.decodeFloat(elements[57]);

        // These flags are stored as integers, and only the value 1 counts as true.
        this.isDeleted = AppUtils.decodeInt(elements[58]) == 1;
        this.isSynced = AppUtils.decodeInt(elements[59]) == 1;
        this.isTest = AppUtils.decodeInt(elements[60]) == 1;
        this.correction = AppUtils.decodeFloat(elements[61]);

        this.heartRate = AppUtils.decodeFloat(elements[62]);
        this.steps = AppUtils.decodeFloat(elements[63]);

        // Flags - added extra protection check in case older import files will be used
        if (elements.length > 64)
            this.flags = AppUtils.decodeLong(elements[64]);
    }

    /**
     * Writes one row of 64 columns, each followed by a tab, in the order parseRow reads them. A
     * new column must go in the same position in both methods. Floats go through
     * AppUtils.encodeFloat, which parseRow's decodeFloat reads back.
     */
    public void appendTo(StringBuilder builder) {
        // Every column, including the last one, is followed by a tab, so the row ends with a
        // trailing tab.
        String tabSeparator = "\t";
        builder.append(AppUtils.encodeLong(entryId));
        builder.append(tabSeparator);
        // A null zone is written as "", which parseRow reads back as an empty string rather than
        // null.
        builder.append(timeZoneId == null ? "" : timeZoneId);
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeLong(timestamp));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeLong(syncTime));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeLong(modifiedTime));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(glucose));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(insulinDose));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(basal));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(bolus));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(extraBolus));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeInt(exerciseLevel));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(carbSource));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(activity));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeInt(sourceType));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(insulinOnBoard));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(sensorLevel));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(targetLevel));
        builder.append(tabSeparator);

        // Line breaks and tabs inside the JSON are replaced with spaces, so the value stays in one
        // column on one line.
        builder.append(medicationsJson == null ? "" : medicationsJson.replaceAll("\\n|\\r|\\t", " "));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(weight));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(height));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeInt(stress));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(sleepQuality));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(mood));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(illness));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(location));
        builder.append(tabSeparator);
        // Tabs become spaces so the column boundaries stay intact, and each line break becomes
        // "|", which parseRow turns back into "\n".
        builder.append(tags == null ? "" : tags.replaceAll("\\t", " ").replaceAll("\\r\\n|\\n|\\r", "|"));
        builder.append(tabSeparator);
        // Written as the literal "true" or "false", which is what parseBoolean in parseRow
        // expects.
        builder.append(isMarked);
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(ketones));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(protein));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(fiberUnits));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(sugar));
        builder.append(tabSeparator);
        // Written as a float, the form parseRow reads it in.
        builder.append(AppUtils.encodeFloat(pulse));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeInt(recordOrder));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(sortOrder));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(tagOrder));
        builder.append(tabSeparator);

        builder.append(notes == null ? "" : notes.replaceAll("\\t", " ").replaceAll("\\r\\n|\\n|\\r", "|"));
        builder.append(tabSeparator);
        builder.append(foodsJson != null ? foodsJson.replaceAll("\\n|\\r|\\t", " ") : "");
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeLong(deletedTime));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(calories));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(sleepMinutes));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(fat));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(saturatedFat));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(transFat));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(carbohydrates));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(fibre));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(sugars));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(proteins));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(sodium));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(cholesterol));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(alcohol));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(vitaminA));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(vitaminC));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(calcium));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(iron));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(potassium));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(magnesium));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(zinc));
        builder.append(tabSeparator);

        // Booleans are written as 1 or 0 through encodeInt, matching the "== 1" test in parseRow.
        builder.append(AppUtils.encodeInt(isDeleted ? 1 : 0));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeInt(isSynced ? 1 : 0));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeInt(isTest ? 1 : 0));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(correction));
        builder.append(tabSeparator);

        builder.append(AppUtils.encodeFloat(heartRate));
        builder.append(tabSeparator);
        builder.append(AppUtils.encodeFloat(steps));
        builder.append(tabSeparator);

        // flags is written as the last column, which parseRow reads only when the row has it.
        builder.append(AppUtils.encodeLong(flags));
        builder.append(tabSeparator);

    }

    @Override
    public String toString() {
        // Uses the default locale and time zone, not timeZoneId, and shows the values with one
        // decimal place.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date(timestamp)));
        sb.append(", Glucose:");
        sb.append(AppUtils.formatFloat(glucose, true, 1));
        sb.append(", bolus+corr: ");
        sb.append(AppUtils.formatFloat(getTotalBolus(), true, 1));
        sb.append(", basal: ");
        sb.append(AppUtils.formatFloat(basal, true, 1));
        return sb.toString();
    }
}
