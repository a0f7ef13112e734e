/*
 * Holds glucose display settings and target thresholds. These are a unit string, date and time
 * format patterns, a selected category with its display text, a calibration reading with its time,
 * and low, normal and high targets that each have an after-meal variant. Every field is read and
 * written through plain getters and setters, and nothing validates values or keeps the thresholds
 * in order. isAfterMeal works from the category id alone, separately from the stored display text.
 */
package com.garrotix.comm.dto.addons;

public class AddonConfiguration
{
    private float mCalibrationGlucose;
    private long mCalibrationGlucoseTime;
    private String mCategoryDisplay;
    /**
     * Unset targets stay at the float default of 0, so a configuration that was never filled
     * reports every threshold as 0 rather than failing.
     */
    private float mTargetHi;
    private float mTargetHiAfterMeal;
    private float mTargetLow;
    private float mTargetLowAfterMeal;
    private float mTargetNormal;
    private float mTargetTooHi;
    private float mTargetTooHiAfterMeal;
    private float mTargetTooLow;

    /**
     * These defaults apply until a setter replaces them, and the setters store whatever they get,
     * including null.
     */
    private String mGlucoseUnit = "mg/dl";
    private String mDateFormat = "yyyy-MM-dd";
    private String mTimeFormat = "HH:mm";
    /**
     * -1 marks that no category is chosen, and isAfterMeal returns false for it.
     */
    private int mCategoryId = -1;

    public String getCategoryDisplay()
    {
        return mCategoryDisplay;
    }

    public int getCategoryId()
    {
        return mCategoryId;
    }

    public String getDateFormat()
    {
        return mDateFormat;
    }

    public String getGlucoseUnit()
    {
        return mGlucoseUnit;
    }

    public float getTargetHi()
    {
        return mTargetHi;
    }

    public float getTargetHiAfterMeal()
    {
        return mTargetHiAfterMeal;
    }

    public float getTargetLow()
    {
        return mTargetLow;
    }

    public float getTargetLowAfterMeal()
    {
        return mTargetLowAfterMeal;
    }

    public float getTargetNormal()
    {
        return mTargetNormal;
    }

    public float getTargetTooHi()
    {
        return mTargetTooHi;
    }

    public float getTargetTooHiAfterMeal()
    {
        return mTargetTooHiAfterMeal;
    }

    public float getTargetTooLow()
    {
        return mTargetTooLow;
    }

    public String getTimeFormat()
    {
        return mTimeFormat;
    }

    public float getmCalibrationGlucose()
    {
        return mCalibrationGlucose;
    }

    public long getmCalibrationGlucoseTime()
    {
        return mCalibrationGlucoseTime;
    }

    /**
     * Any other id gives false, with no range check: the default -1 is false, 3 is false, and an
     * id such as 8 is also false.
     */
    public boolean isAfterMeal()
    {
        // categories 2, 4 and 6 are the after-meal ones
        return (mCategoryId == 2
                || mCategoryId == 4
                || mCategoryId == 6);
    }

    public void setCalibrationGlucose(float mCalibrationGlucose)
    {
        this.mCalibrationGlucose = mCalibrationGlucose;
    }

    public void setCalibrationGlucoseTime(long mCalibrationGlucoseTime)
    {
        this.mCalibrationGlucoseTime = mCalibrationGlucoseTime;
    }

    public void setCategoryDisplay(String mCategoryDisplay)
    {
        this.mCategoryDisplay = mCategoryDisplay;
    }

    /**
     * Changing the id does not touch mCategoryDisplay, so both must be set together for the text
     * to match the category.
     */
    public void setCategoryId(int mCategoryId)
    {
        this.mCategoryId = mCategoryId;
    }

    public void setDateFormat(String mDateFormat)
    {
        this.mDateFormat = mDateFormat;
    }

    /**
     * Only the label is replaced, and targets and the calibration value are not converted to the
     * new unit.
     */
    public void setGlucoseUnit(String mGlucoseUnit)
    {
        this.mGlucoseUnit = mGlucoseUnit;
    }

    public void setTargetHi(float mTargetHi)
    {
        this.mTargetHi = mTargetHi;
    }

    public void setTargetHiAfterMeal(float mTargetHiAfterMeal)
    {
        this.mTargetHiAfterMeal = mTargetHiAfterMeal;
    }

    public void setTargetLow(float mTargetLow)
    {
        this.mTargetLow = mTargetLow;
    }

    public void setTargetLowAfterMeal(float mTargetLowAfterMeal)
    {
        this.mTargetLowAfterMeal = mTargetLowAfterMeal;
    }

    public void setTargetNormal(float mTargetNormal)
    {
        this.mTargetNormal = mTargetNormal;
    }

    public void setTargetTooHi(float mTargetTooHi)
    {
        this.mTargetTooHi = mTargetTooHi;
    }

    public void setTargetTooHiAfterMeal(float mTargetTooHiAfterMeal)
    {
        this.mTargetTooHiAfterMeal = mTargetTooHiAfterMeal;
    }

    public void setTargetTooLow(float mTargetTooLow)
    {
        this.mTargetTooLow = mTargetTooLow;
    }

    public void setTimeFormat(String mTimeFormat)
    {
        this.mTimeFormat = mTimeFormat;
    }
}
