package com.garrotix.comm.dto;

/**
 * User settings record; string fields hold the lowercase codes defined below.
 */
public class ServerSettings {

    public int user_id;

    /**
     * Date format
     */
    public String date_format;

    /**
     * Whether the 12-hour time format is used
     */
    public boolean is_ampm_time_format;

    /**
     * Carbohydrates unit (grams, exch10, exch12, exch15)
     */
    public String carbs_unit;

    /**
     * Therapy (pills, mdi, pump)
     */
    public String therapy;

    /**
     * Glucose units (mmol/l, mg/dl)
     */
    public String glucose_unit;

    /**
     * User weight
     */
    public float current_weight;

    /**
     * User height
     */
    public float height;

    /**
     * Activity factor
     */
    public float activity_factor;

    /**
     * Multipliers rise with activity level, from 1.2 for little activity up to 1.9 for extra.
     */
    public static final float ACTIVITY_FACTOR_LITTLE = 1.2f;
    public static final float ACTIVITY_FACTOR_LIGHT = 1.375f;
    public static final float ACTIVITY_FACTOR_MODERATE = 1.55f;
    public static final float ACTIVITY_FACTOR_HARD = 1.725f;
    public static final float ACTIVITY_FACTOR_EXTRA = 1.9f;

    /**
     * Unit systems. Metric, US
     */
    public String units;

    /**
     * Carbohydrates to insulin ratio, g/u
     */
    public float carbohydrates_ratio_default;

    public float[] carbohydrates_ratio_per_hour;

    /**
     * Insulin sensitivity: how much each unit of insulin drives down the glucose
     */
    public float insulin_sensitivity_default;

    public float[] insulin_sensitivity_per_hour;

    /**
     * Glucose targets:
     * - too high
     * - high
     * - target
     * - low
     * - too low
     * ALSO:
     * - after meal low
     * - after meal high
     * - after meal too high
     */
    public float glucose_too_hi;
    public float glucose_hi;
    public float glucose_target;
    public float glucose_low;
    public float glucose_too_low;
    public float glucose_low_after_meal;
    public float glucose_hi_after_meal;
    public float glucose_too_hi_after_meal;
    public float glucose_too_low_after_meal;

    /**
     * 24-h basal rate pattern 1
     */
    public float[] basal_rate_pattern_1;

    /**
     * 24-h basal rate pattern 2
     */
    public float[] basal_rate_pattern_2;

    /**
     * 24-h basal rate pattern 3
     */
    public float[] basal_rate_pattern_3;

    /**
     * Breakfast time
     */
    public int[] breakfast_meal_time;

    /**
     * Lunch time
     */
    public int[] lunch_meal_time;

    /**
     * Dinner time
     */
    public int[] dinner_meal_time;

    /**
     * Insulin dose precision
     */
    public float insulin_dose_precision;

    /**
     * Preselected bolus insulin index
     */
    public int bolus_insulin_index = -1;

    /**
     * Preselected basal insulin index
     */
    public int basal_insulin_index = -1;

    public String insulin_pump_brand;

    public String glucometer_brand;

    /**
     * Whether to enable calculation of active insulin
     */
    public boolean calculate_active_insulin = true;

    /**
     * Active insulin duration
     */
    public int active_insulin_duration;

    /**
     * Whether to include sensor data
     */
    public Boolean include_sensor_data = null;

    /**
     * Current active basal profile
     */
    public int active_basal_profile = 0;
    public static final int ACTIVE_BASAL_PROFILE_SUSPENDED = 0;
    public static final int ACTIVE_BASAL_PROFILE_1 = 1;
    public static final int ACTIVE_BASAL_PROFILE_2 = 2;
    public static final int ACTIVE_BASAL_PROFILE_3 = 3;
    public static final int ACTIVE_BASAL_PROFILE_TEMP_RATE = 4;
    public static final int ACTIVE_BASAL_PROFILE_TEMP_PERCENT = 5;

    /**
     * Value for temporary basal
     */
    public float temp_basal_value = 0;

    /**
     * Duration of temporary basal
     */
    public int temp_basal_duration = 0;

    /**
     * Start time of temporary basal
     */
    public long temp_basal_start_time = 0;

    /**
     * Glucose units: mg/dl (mmol/L), ketones: mg/dl (mmol/L), HbA1c: DCCT (IFCC)
     */
    public String ketones_unit;

    public String hba1c_unit;

    public String cholesterol_unit;

    /**
     * Glucose, ketone and cholesterol constants share the same "mmol_l" and "mg_dl" strings, so a
     * match says nothing about which field it came from.
     */
    public static final String GLUCOSE_UNIT_MMOL_L = "mmol_l";
    public static final String GLUCOSE_UNIT_MG_DL = "mg_dl";

    public static final String KETONES_UNIT_MMOL_L = "mmol_l";
    public static final String KETONES_UNIT_MG_DL = "mg_dl";

    public static final String HBA1C_UNIT_DCCT = "dcct";
    public static final String HBA1C_UNIT_IFCC = "ifcc";

    public static final String CHOLESTEROL_UNIT_MG_DL = "mg_dl";
    public static final String CHOLESTEROL_UNIT_MMOL_L = "mmol_l";

    public static final String UNITS_US = "us";
    public static final String UNITS_METRIC = "metric";

    public static final String THERAPY_PILLS = "pills";
    public static final String THERAPY_MDI = "mdi";
    public static final String THERAPY_PUMP = "pump";

    /**
     * Lowercase codes; the setup wizard compares its own uppercase codes instead.
     */
    public static final String CARB_UNIT_GRAMS = "grams";
    public static final String CARB_UNIT_EXCH10 = "exch10";
    public static final String CARB_UNIT_EXCH15 = "exch15";
    public static final String CARB_UNIT_EXCH12 = "exch12";

    /**
     * Last modification date
     */
    public long last_modified;

}
