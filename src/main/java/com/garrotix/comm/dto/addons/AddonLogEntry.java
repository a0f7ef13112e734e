/*
 * Holds one logged reading or event, with a time and optional insulin, nutrition, glucose and note
 * values. Numeric and flag fields are boxed so an absent value stays null, and the getters turn
 * null into 0 or false.
 */
package com.garrotix.comm.dto.addons;

// short field names are the serialized keys
@SuppressWarnings("unused")
public class AddonLogEntry
{
    /**
     * Boxed Float keeps "not recorded" (null) apart from an explicit 0, but only until a getter
     * collapses the two.
     */
    private Float bs;
    private Float ca;
    private Float ch;
    private Float in;
    private Float ft;
    private Float g;
    private Float pn;
    private String nt;
    /**
     * This is a primitive, so an entry whose time was never set reports 0.
     */
    private long t;
    private Boolean sr;
    private Boolean e;

    /**
     * Maps null to 0. For example, an entry with no carbs returns 0f from getCarbs, the same as an
     * entry with 0 carbs.
     */
    private float getValue(Float val)
    {
        if (val == null)
            return 0;

        return val;
    }

    public float getBasalInsulin()
    {
        return getValue(bs);
    }

    public float getBolusInsulin()
    {
        return getValue(in);
    }

    public float getCalories()
    {
        return getValue(ca);
    }

    public float getCarbs()
    {
        return getValue(ch);
    }

    public long getDateTime()
    {
        return t;
    }

    public float getFat()
    {
        return getValue(ft);
    }

    public float getGlucose()
    {
        return getValue(g);
    }

    public String getNote()
    {
        return nt;
    }

    public float getProtein()
    {
        return getValue(pn);
    }

    public boolean isEstimated()
    {
        if (e == null)
            return false;

        return e;
    }

    public boolean isSensor()
    {
        if (sr == null)
            return false;

        return sr;
    }

    public void setBasalInsulin(Float basalInsulin)
    {
        this.bs = basalInsulin;
    }

    public void setBolusInsulin(Float bolusInsulin)
    {
        this.in = bolusInsulin;
    }

    public void setCalories(Float calories)
    {
        this.ca = calories;
    }

    public void setCarbs(Float carbs)
    {
        this.ch = carbs;
    }

    public void setDateTime(long dateTime)
    {
        this.t = dateTime;
    }

    public void setEstimated(boolean estimated)
    {
        this.e = estimated;
    }

    public void setFat(Float fat)
    {
        this.ft = fat;
    }

    /**
     * The primitive parameter means glucose can be set but never cleared back to null through this
     * method, unlike the Float setters.
     */
    public void setGlucose(float glucose)
    {
        this.g = glucose;
    }

    public void setNote(String note)
    {
        this.nt = note;
    }

    public void setProtein(Float protein)
    {
        this.pn = protein;
    }

    public void setSensor(boolean sensor)
    {
        // False is stored as null rather than false, so the flag stays absent unless it is true,
        // while isSensor still reports false.
        this.sr = sensor ? true : null;
    }
}
