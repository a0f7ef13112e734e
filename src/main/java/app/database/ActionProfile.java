/*
 * Insulin action curve: a dose scale, activity percentages per 15-minute step, and total duration
 * in hours.
 */
package app.database;

public final class ActionProfile {

public final float scale;
public final float[] percentages;
public final float hours;

public ActionProfile(float amountScale, float time, float[] percentages) {
    this.scale = amountScale;
    this.percentages = percentages;
    this.hours = time;
}
}
