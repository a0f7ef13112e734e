/*
 * Turns one insulin dose and an ActionProfile into activity points, one per profile percentage at
 * 15-minute steps from startTime. Example: amount 10, portionSize 1, scale 2 and percentages 0.1
 * and 0.3 give 0.5 at the start and 1.5 fifteen minutes later. Instances order by startTime.
 */
package app.database;

import java.util.ArrayList;

/**
 * Class to maintain insulin activity profile
 *
 */
public final class InsulinActivity implements Comparable {

public ArrayList points;
public long startTime;
public long durationMillis;
public float amount;
public boolean isBolus;
public int kind;
public float portionSize;

public InsulinActivity(long start, float amount, float portionSize, boolean isBolus, int kind, ActionProfile profile) {
    points = new ArrayList();

    this.amount = amount;
    this.portionSize = portionSize;
    this.startTime = start;
    this.isBolus = isBolus;
    this.kind = kind;

    if (profile != null) {
        // Example: 4 hours gives 14,400,000 ms. A null profile leaves the points empty and the
        // duration 0.
        durationMillis = (long)(profile.hours * 3600000f);

        long quarter = 0;
        for (float percent : profile.percentages) {
            TimedValue v = new TimedValue(startTime + quarter * 60_000L, (amount / portionSize / profile.scale) * percent);
            points.add(v);
            quarter += 15;
        }
    }
}

public InsulinActivity() {
}

@Override
public final int compareTo(Object arg0) {
    return Long.valueOf(startTime).compareTo(((InsulinActivity) arg0).startTime);
}
}
