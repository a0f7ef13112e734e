package app.insulin;

/**
 * One bolus followed up by StatsEngine: the meal carbohydrates (0 for a correction bolus), the
 * insulin given, the target and start readings and the sensitivity, plus the readings seen
 * afterwards.
 */
public final class BolusSession {
    public final long startMillis;
    public final float amount;
    public final float divisor;
    public final float targetGlucose;
    public final float startGlucose;
    public final float limitGlucose;
    public final float interval;

    /** Lowest reading seen during the session, 0 while none. */
    public float lowestGlucose;
    public float endGlucose;
    /** Set once the session met other insulin or food and is no longer evaluated. */
    public boolean flagged;

    public BolusSession(long startMillis, float amount, float divisor, float targetGlucose,
                        float startGlucose, float limitGlucose, float interval) {
        this.startMillis = startMillis;
        this.amount = amount;
        this.divisor = divisor;
        this.targetGlucose = targetGlucose;
        this.startGlucose = startGlucose;
        this.limitGlucose = limitGlucose;
        this.interval = interval;
    }
}
