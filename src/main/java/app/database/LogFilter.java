/*
 * Holds a log-entry filter that can round-trip through a pipe-separated string and can turn into
 * an SQL WHERE fragment. serialize writes the time range, 12 flags, an optional note and the
 * category ids. parse reads that layout back into the same fields. toWhereClause ANDs the time
 * bounds and three bracketed groups: measurement flags ORed together, category ids ORed, and note
 * words ORed.
 */
package app.database;

import java.util.ArrayList;
import java.util.Iterator;

public final class LogFilter {
    /**
     * Category ids to match; parse replaces its contents and toWhereClause ORs them together.
     */
    public final ArrayList categoryIds;
    /**
     * A value of -1 means no bound. Both fromTime and toTime are compared against entry_datetime.
     */
    public long fromTime = -1;
    public long toTime = -1;
    public String noteFilter = null;
    public boolean withGlucose = false;
    public boolean withSensor = false;
    public boolean withMedications = false;
    public boolean withCarbs = false;
    public boolean withBasal = false;
    public boolean withInsulin = false;
    public boolean withWeight = false;
    public boolean withHba1c = false;
    public boolean withCholesterol = false;
    public boolean withKetones = false;
    public boolean withPressure = false;
    public boolean filterEnabled = false;
    public boolean withExercise = false;

    public LogFilter() {
        ArrayList arrayList = new ArrayList();
        this.categoryIds = arrayList;
    }

    public LogFilter(String serialized) {
        ArrayList arrayList = new ArrayList();
        this.categoryIds = arrayList;
        parse(serialized);
    }

    /**
     * The separator is added only when the builder already holds text, so the first condition
     * never gets a leading AND.
     */
    public static void appendAnd(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
    }

    /**
     * Same rule as appendAnd, using OR.
     */
    public static void appendOr(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(" OR ");
        }
    }

    // Format: from|to|14 flags|optional "@Note:" text|category ids...
    public final void parse(String serialized) {
        // The category list is always cleared. On null or empty input, every other field keeps its
        // current value.
        ArrayList arrayList = this.categoryIds;
        arrayList.clear();
        if (serialized == null || serialized.isEmpty()) {
            return;
        }
        arrayList.clear();
        try {
            // The trailing "|" that serialize writes leaves no empty token, because split drops
            // trailing empty strings.
            String[] split = serialized.split("\\|");
            this.fromTime = Long.parseLong(split[0]);
            this.toTime = Long.parseLong(split[1]);
            this.withGlucose = Boolean.parseBoolean(split[2]);
            this.withSensor = Boolean.parseBoolean(split[3]);
            this.withCarbs = Boolean.parseBoolean(split[4]);
            this.withInsulin = Boolean.parseBoolean(split[5]);
            this.withBasal = Boolean.parseBoolean(split[6]);
            this.withMedications = Boolean.parseBoolean(split[7]);
            this.withWeight = Boolean.parseBoolean(split[8]);
            this.withHba1c = Boolean.parseBoolean(split[9]);
            this.withCholesterol = Boolean.parseBoolean(split[10]);
            this.withKetones = Boolean.parseBoolean(split[11]);
            this.withPressure = Boolean.parseBoolean(split[12]);
            this.withExercise = Boolean.parseBoolean(split[13]);
            int i = 14;
            this.noteFilter = null;
            // The 6-character "@Note:" prefix is removed. For example, "@Note:tea" gives the note
            // "tea", and the category ids start at index 15 instead of 14.
            if (split.length > 14 && split[14].startsWith("@Note:")) {
                this.noteFilter = split[14].substring(6);
                i = 15;
            }
            while (i < split.length) {
                arrayList.add(Integer.valueOf(Integer.parseInt(split[i])));
                i++;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final String toWhereClause() {
        StringBuilder sb = new StringBuilder();
        if (this.fromTime != -1) {
            appendAnd(sb);
            sb.append("entry_datetime");
            sb.append(">=");
            sb.append(this.fromTime);
        }
        if (this.toTime != -1) {
            appendAnd(sb);
            sb.append("entry_datetime");
            sb.append("<=");
            sb.append(this.toTime);
        }
        StringBuilder sb2 = new StringBuilder();
        // AND binds tighter than OR, so this reads as manual glucose readings, with sensor
        // readings kept as a separate option.
        if (this.withGlucose) {
            sb2.append("glucose>0 AND is_sensor=0");
        }
        if (this.withSensor) {
            appendOr(sb2);
            sb2.append("is_sensor");
            sb2.append("=1");
        }
        if (this.withCarbs) {
            appendOr(sb2);
            sb2.append("carbs");
            sb2.append(">0");
        }
        // Insulin matches either a normal bolus or an extended bolus.
        if (this.withInsulin) {
            appendOr(sb2);
            sb2.append("bolus");
            sb2.append(">0");
            appendOr(sb2);
            sb2.append("extended_bolus");
            sb2.append(">0");
        }
        if (this.withBasal) {
            appendOr(sb2);
            sb2.append("basal");
            sb2.append(">0");
        }
        if (this.withMedications) {
            appendOr(sb2);
            sb2.append("medications");
            sb2.append(" IS NOT NULL");
        }
        if (this.withWeight) {
            appendOr(sb2);
            sb2.append("weight_entry");
            sb2.append(">0");
        }
        if (this.withHba1c) {
            appendOr(sb2);
            sb2.append("hba1c");
            sb2.append(">0");
        }
        if (this.withCholesterol) {
            appendOr(sb2);
            sb2.append("cholesterol");
            sb2.append(">0");
        }
        if (this.withKetones) {
            appendOr(sb2);
            sb2.append("ketones");
            sb2.append(">0");
        }
        // Pressure matches if systolic, diastolic or pulse is present.
        if (this.withPressure) {
            appendOr(sb2);
            sb2.append("pressure_sys");
            sb2.append(">0");
            appendOr(sb2);
            sb2.append("pressure_dia");
            sb2.append(">0");
            appendOr(sb2);
            sb2.append("pulse");
            sb2.append(">0");
        }
        if (this.withExercise) {
            appendOr(sb2);
            sb2.append("exercise_index");
            sb2.append(">0");
        }
        String sb3 = sb2.toString();
        // The flag group is bracketed so its ORs do not mix with the surrounding ANDs. For
        // example, glucose plus carbs gives "(glucose>0 AND is_sensor=0 OR carbs>0)".
        if (!sb3.isEmpty()) {
            appendAnd(sb);
            sb.append("(");
            sb.append(sb3);
            sb.append(")");
        }
        ArrayList arrayList = this.categoryIds;
        if (arrayList.size() > 0) {
            appendAnd(sb);
            sb.append("(");
            for (int i = 0; i < arrayList.size(); i++) {
                int intValue = ((Integer) arrayList.get(i)).intValue();
                // This check is needed because sb already ends with "(", so appendOr would
                // otherwise put OR before the first id. For ids 3 and 5 the result is "(category=3
                // OR category=5)".
                if (i > 0) {
                    appendOr(sb);
                }
                sb.append("category");
                sb.append("=");
                sb.append(intValue);
            }
            sb.append(")");
        }
        String noteFilter = this.noteFilter;
        if (noteFilter != null) {
            StringBuilder sb4 = new StringBuilder();
            // Each word of the note filter matches on its own; quotes are escaped for SQL
            String[] split = noteFilter.split("[\\p{Blank}\n]");
            int length = split.length;
            int i = 0;
            while (i < length) {
                String word = split[i];
                if (!word.trim().isEmpty()) {
                    appendOr(sb4);
                    sb4.append("notes");
                    sb4.append(" LIKE '%");
                    // Doubling single quotes keeps the word inside the SQL literal. For example,
                    // it's becomes notes LIKE '%it''s%'.
                    sb4.append(word.replace("'", "''"));
                    sb4.append("%'");
                }
                i++;
            }
            // A note made only of blanks adds no condition.
            if (sb4.length() > 0) {
                appendAnd(sb);
                sb.append("(");
                sb.append(sb4.toString());
                sb.append(")");
            }
        }
        // An empty result means no condition applies.
        return sb.toString();
    }

    /**
     * Field order must match parse exactly. A default filter serializes as "-1|-1|" followed by
     * twelve "false|" entries.
     */
    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.fromTime);
        sb.append("|");
        sb.append(this.toTime);
        sb.append("|");
        sb.append(this.withGlucose);
        sb.append("|");
        sb.append(this.withSensor);
        sb.append("|");
        sb.append(this.withCarbs);
        sb.append("|");
        sb.append(this.withInsulin);
        sb.append("|");
        sb.append(this.withBasal);
        sb.append("|");
        sb.append(this.withMedications);
        sb.append("|");
        sb.append(this.withWeight);
        sb.append("|");
        sb.append(this.withHba1c);
        sb.append("|");
        sb.append(this.withCholesterol);
        sb.append("|");
        sb.append(this.withKetones);
        sb.append("|");
        sb.append(this.withPressure);
        sb.append("|");
        sb.append(this.withExercise);
        sb.append("|");
        if (this.noteFilter != null) {
            sb.append("@Note:");
            sb.append(this.noteFilter);
            sb.append("|");
        }
        Iterator it = this.categoryIds.iterator();
        while (it.hasNext()) {
            sb.append(((Integer) it.next()).intValue());
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * The filterEnabled flag is not checked; only the time bounds, flags, categories and note
     * count.
     */
    public final boolean isEmpty() {
        return this.fromTime == -1 && this.toTime == -1 && !this.withGlucose && !this.withSensor && !this.withCarbs && !this.withBasal && !this.withInsulin && !this.withMedications && !this.withWeight && !this.withHba1c && !this.withCholesterol && !this.withKetones && !this.withPressure && !this.withExercise && this.categoryIds.size() == 0 && this.noteFilter == null;
    }
}
