/*
 * Keeps a process-wide static catalog of action profiles keyed by integer id. The static
 * initializer fills it once through the two register methods, which also record every name a
 * profile can be found under and whether the id counts as rapid or long acting.
 * createHalfHourSlots turns a time span and a rate into LogEntry rows, one per half-hour boundary,
 * each carrying half the rate. buildEvents reads LogEntry rows into InsulinActivity events, adds
 * bolus events and unsent basal events to pendingEvents, and merges the marker events with the
 * previous mergedEvents so that overlapping events become one combined curve. The static maps are
 * shared by all instances, while mergedEvents, pendingEvents and the two marker flags belong to
 * one instance; the two lists must be non-null before buildEvents runs.
 */
package app.database;

import app.insulin.PreferenceHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public final class InsulinCatalog {
    /**
     * Maps any accepted name to an id: lowercased registered names, their copies with ® and ™
     * removed, and the fixed names for -1 and 0, which keep their original case. A later put with
     * the same name replaces the earlier id.
     */
    public static final HashMap nameToId = new HashMap();
    public static InsulinCatalog instance = null;
    /**
     * Maps id to profile. Where a profile variable is reused below, several ids hold the very same
     * ActionProfile object.
     */
    public static final HashMap profilesById = new HashMap();
    /**
     * Filled only by registerRapidActing; -1 and 0 are in neither this set nor longIds.
     */
    public static final HashSet rapidIds = new HashSet();
    /**
     * Both the input and the result of buildEvents: each call starts from the current contents,
     * clears the list, and refills it with the merged sequence.
     */
    public ArrayList mergedEvents;
    /**
     * Receives the bolus events and the unsent basal events from buildEvents. It is only appended
     * or inserted into here, never cleared, so items from earlier calls remain.
     */
    public ArrayList pendingEvents;
    /**
     * Filled only by registerLongActing.
     */
    public static final HashSet longIds = new HashSet();
    /**
     * Holds only the full lowercased names of rapid-acting registrations; unlike nameToId it gets
     * no symbol-stripped copy and no -1 or 0 names.
     */
    public static final HashMap rapidNameToId = new HashMap();
    /**
     * Holds only the full lowercased names of long-acting registrations, with no stripped copies.
     */
    public static final HashMap longNameToId = new HashMap();
    /**
     * Keys run from 120 to 480 in steps of 30. Keys that are multiples of 60 hold a curve that
     * falls from 1 to 0, and the keys in between hold a two-element array with the neighbouring
     * keys instead of a curve.
     */
    public static final HashMap timeCurves = new HashMap();

    /**
     * When false, buildEvents adds no bolus marker events, but bolus entries still reach
     * pendingEvents.
     */
    public boolean showBolusMarkers;

    /**
     * When false, buildEvents adds no basal marker events; unsent basal entries still reach
     * pendingEvents.
     */
    public boolean showBasalMarkers;


    static {
        // i holds the id for the two fixed entries. They go straight into the maps, bypassing the
        // register methods, so they get no lowercasing or symbol stripping and join neither id
        // set.
        int i = -1;
        float[] noneCurve = new float[0];
        // Id -1 gets a profile built from zeros and an empty curve; three names map to it.
        InsulinCatalog.profilesById.put(Integer.valueOf(i), new ActionProfile(0, 0, noneCurve));
        InsulinCatalog.nameToId.put("None", Integer.valueOf(i));
        InsulinCatalog.nameToId.put("Nic", Integer.valueOf(i));
        InsulinCatalog.nameToId.put("Няма", Integer.valueOf(i));

        i = 0;
        float[] unspecifiedCurve = new float[0];
        // Id 0 is built the same way as -1 but as a separate object, with its own three names.
        InsulinCatalog.profilesById.put(Integer.valueOf(i), new ActionProfile(0, 0, unspecifiedCurve));
        InsulinCatalog.nameToId.put("Unspecified", Integer.valueOf(i));
        InsulinCatalog.nameToId.put("Друг инсулин", Integer.valueOf(i));
        InsulinCatalog.nameToId.put("Nieokreślona", Integer.valueOf(i));


        // Each id from 1 to 39 is registered exactly once below. This profile is reused for id 27.
        ActionProfile humalogProfile = new ActionProfile(0.3000f, 8.5000f, new float[] {0.0000f, 0.0000f, 0.5000f, 1.7000f, 3.5000f, 4.3000f, 4.5000f, 4.7000f, 4.8000f, 4.9000f, 5.0000f, 5.1000f, 5.1000f, 5.1000f, 4.9000f, 4.7000f, 4.5000f, 4.5000f, 4.1000f, 3.8000f, 3.4000f, 3.3000f, 3.0000f, 2.8000f, 2.5000f, 2.1000f, 1.8000f, 1.5000f, 1.0000f, 0.8000f, 0.5000f, 0.2000f, 0.1000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f});
        InsulinCatalog.registerRapidActing(1, "Humalog®", humalogProfile);
        // Shared by ids 2 and 13.
        ActionProfile novologProfile = new ActionProfile(0.4000f, 10.5000f, new float[] {0.0000f, 0.8000f, 2.8000f, 4.5000f, 6.5000f, 7.1000f, 7.4000f, 7.3000f, 7.2000f, 7.5000f, 7.6000f, 7.7000f, 7.7000f, 7.5000f, 7.2000f, 6.8000f, 6.5000f, 5.9000f, 5.2000f, 4.5000f, 4.0000f, 3.4000f, 2.7000f, 2.3000f, 2.0000f, 1.7000f, 1.5000f, 1.4000f, 1.1000f, 0.8000f, 0.6000f, 0.6000f, 0.6000f, 0.5500f, 0.5000f, 0.3000f, 0.2500f, 0.2000f, 0.1000f, 0.0500f, 0.0500f, 0.0500f, 0.0500f, 0.0000f});
        InsulinCatalog.registerRapidActing(2, "Novolog®", novologProfile);
        InsulinCatalog.registerRapidActing(13, "NovoRapid®", novologProfile);
        InsulinCatalog.registerRapidActing(3, "Apidra®", new ActionProfile(0.3000f, 9.0000f, new float[] {0.0000f, 0.3000f, 1.7000f, 3.3000f, 4.5000f, 5.3000f, 5.4000f, 5.5000f, 5.4000f, 5.3000f, 5.2000f, 5.1000f, 5.1000f, 5.1000f, 5.1000f, 4.9000f, 4.7000f, 4.6000f, 4.2000f, 3.8000f, 3.6000f, 3.5000f, 2.9000f, 2.5000f, 2.1000f, 1.7000f, 1.5000f, 1.2000f, 1.0000f, 0.8000f, 0.5000f, 0.4000f, 0.3000f, 0.2000f, 0.1000f, 0.0500f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f}));
        // Reused by more ids than any other profile: 4, 5, 15, 17, 23, 24, 25, 31 and 37.
        ActionProfile regularProfile = new ActionProfile(0.3000f, 8.5000f, new float[] {0.0000f, 0.0000f, 0.2000f, 0.5000f, 1.5000f, 2.4000f, 3.0000f, 3.2500f, 3.3500f, 3.4000f, 3.4500f, 3.5500f, 3.7500f, 3.8000f, 3.9000f, 4.0000f, 4.2000f, 4.3000f, 4.3000f, 4.2000f, 4.0000f, 3.9000f, 3.6000f, 3.3000f, 3.1500f, 2.9000f, 2.7500f, 2.5000f, 2.2000f, 1.8000f, 1.4000f, 1.1000f, 0.8000f, 0.3000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f, 0.0000f});
        InsulinCatalog.registerRapidActing(4, "Novolin R®", regularProfile);
        InsulinCatalog.registerRapidActing(5, "Humulin R®", regularProfile);
        // Shared by ids 6 and 39.
        ActionProfile lantusProfile = new ActionProfile(0.3500f, 24.0000f, new float[] {0.0F, 0.0F, 0.0F, 0.0F, 0.25F, 0.5F, 0.75F, 0.85F, 1.0F, 1.1F, 1.15F, 1.2F, 1.25F, 1.3F,
                1.35F, 1.35F, 1.35F, 1.35F, 1.35F, 1.35F, 1.35F, 1.3F, 1.25F, 1.2F, 1.15F, 1.1F, 1.05F, 1.0F, 1.0F,
                1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
                1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.95F, 0.9F,
                0.88F, 0.86F, 0.85F, 0.85F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F, 0.8F,
                0.8F, 0.8F, 0.78F, 0.76F, 0.72F, 0.7F, 0.68F, 0.66F, 0.66F, 0.66F, 0.66F, 0.64F, 0.62F, 0.6F, 0.58F,
                0.55F, 0.55F, 0.0F});
        InsulinCatalog.registerLongActing(6, "Lantus®", lantusProfile);
        // Shared by ids 7, 8, 14, 16, 18 and 26, all registered as long acting.
        ActionProfile nphProfile = new ActionProfile(0.4000f, 24.0000f, new float[] {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.2F, 0.5F, 1.0F, 1.33F, 1.66F, 2.2F, 2.75F, 3.33F,
                3.5F, 3.8F, 4.1F, 4.4F, 4.6F, 4.7F, 4.75F, 4.8F, 4.9F, 4.8F, 4.75F, 4.7F, 4.6F, 4.5F, 4.4F, 4.25F,
                4.05F, 4.0F, 3.9F, 3.75F, 3.65F, 3.6F, 3.5F, 3.45F, 3.4F, 3.3F, 3.25F, 3.2F, 3.15F, 3.05F, 3.0F, 2.9F,
                2.85F, 2.8F, 2.75F, 2.7F, 2.65F, 2.55F, 2.5F, 2.475F, 2.45F, 2.4F, 2.3F, 2.25F, 2.2F, 2.15F, 2.1F,
                2.05F, 2.0F, 1.9F, 1.85F, 1.75F, 1.7F, 1.65F, 1.6F, 1.55F, 1.53F, 1.515F, 1.5F, 1.48F, 1.45F, 1.44F,
                1.43F, 1.42F, 1.4F, 1.38F, 1.3F, 1.28F, 1.27F, 1.26F, 1.25F, 1.248F, 1.2F, 1.2F, 1.2F, 1.2F, 1.2F, 1.2F,
                1.2F, 1.2F, 1.2F, 1.2F, 0.0F});
        InsulinCatalog.registerLongActing(7, "Novolin® N", nphProfile);
        InsulinCatalog.registerLongActing(8, "Humulin® N", nphProfile);
        InsulinCatalog.registerLongActing(9, "Levemir®", new ActionProfile(0.4000f, 24, new float[] {0.0000f, 0.3500f, 0.4500f, 0.5000f, 0.5500f, 0.6000f, 0.7000f, 0.7500f, 0.8000f, 0.8500f, 0.9000f, 0.9400f, 0.9800f, 1.0000f, 1.0000f, 1.0500f, 1.1000f, 1.1000f, 1.1500f, 1.2000f, 1.2300f, 1.2500f, 1.3000f, 1.3500f, 1.3700f, 1.4000f, 1.4200f, 1.4500f, 1.5000f, 1.5200f, 1.5200f, 1.5500f, 1.6000f, 1.6500f, 1.6500f, 1.6500f, 1.6500f, 1.6000f, 1.5500f, 1.5500f, 1.5300f, 1.5300f, 1.5100f, 1.5000f, 1.4800f, 1.4500f, 1.4000f, 1.3500f, 1.3200f, 1.3000f, 1.2850f, 1.2700f, 1.2500f, 1.2000f, 1.1500f, 1.1000f, 1.0500f, 1.0000f, 0.9750f, 0.9500f, 0.9000f, 0.8500f, 0.8250f, 0.8000f, 0.8000f, 0.7500f, 0.7000f, 0.6500f, 0.6500f, 0.6000f, 0.5500f, 0.5250f, 0.5100f, 0.5000f, 0.4600f, 0.4300f, 0.4000f, 0.3800f, 0.3600f, 0.3400f, 0.3000f, 0.2800f, 0.2500f, 0.2500f, 0.2500f, 0.2300f, 0.2000f, 0.2000f, 0.2000f, 0.1800f, 0.1500f, 0.1000f, 0.1000f, 0.0800f, 0.0600f, 0.0200f, 0.0000f}));
        // mix3070Profile and mix5050Profile are built from arrays with the same values but are
        // separate objects; the first serves ids 19 and 28, the second ids 10 and 29.
        ActionProfile mix3070Profile = new ActionProfile(0.4000f, 20.0000f, new float[] {0.0F, 1.2F, 2.0F, 2.65F, 3.6F, 4.5F, 5.0F, 5.3F, 5.5F, 5.55F, 5.5F, 5.45F, 5.25F, 5.0F,
                4.75F, 4.6F, 4.4F, 4.0F, 3.7F, 3.5F, 3.2F, 3.0F, 2.85F, 2.7F, 2.65F, 2.45F, 2.25F, 2.1F, 2.05F, 2.0F,
                1.95F, 1.9F, 1.85F, 1.8F, 1.75F, 1.6F, 1.5F, 1.45F, 1.3F, 1.2F, 1.2F, 1.15F, 1.1F, 1.05F, 1.0F, 0.95F,
                0.9F, 0.85F, 0.8F, 0.65F, 0.6F, 0.55F, 0.45F, 0.4F, 0.35F, 0.3F, 0.3F, 0.25F, 0.25F, 0.2F, 0.2F, 0.2F,
                0.2F, 0.15F, 0.15F, 0.15F, 0.15F, 0.1F, 0.1F, 0.1F, 0.1F, 0.1F, 0.05F, 0.05F, 0.05F, 0.02F, 0.02F,
                0.01F, 0.01F, 0.01F, 0.0F});
        InsulinCatalog.registerLongActing(19, "Novolog® 30/70", mix3070Profile);
        ActionProfile mix5050Profile = new ActionProfile(0.4000f, 20.0000f, new float[] {0.0F, 1.2F, 2.0F, 2.65F, 3.6F, 4.5F, 5.0F, 5.3F, 5.5F, 5.55F, 5.5F, 5.45F, 5.25F, 5.0F,
                4.75F, 4.6F, 4.4F, 4.0F, 3.7F, 3.5F, 3.2F, 3.0F, 2.85F, 2.7F, 2.65F, 2.45F, 2.25F, 2.1F, 2.05F, 2.0F,
                1.95F, 1.9F, 1.85F, 1.8F, 1.75F, 1.6F, 1.5F, 1.45F, 1.3F, 1.2F, 1.2F, 1.15F, 1.1F, 1.05F, 1.0F, 0.95F,
                0.9F, 0.85F, 0.8F, 0.65F, 0.6F, 0.55F, 0.45F, 0.4F, 0.35F, 0.3F, 0.3F, 0.25F, 0.25F, 0.2F, 0.2F, 0.2F,
                0.2F, 0.15F, 0.15F, 0.15F, 0.15F, 0.1F, 0.1F, 0.1F, 0.1F, 0.1F, 0.05F, 0.05F, 0.05F, 0.02F, 0.02F,
                0.01F, 0.01F, 0.01F, 0.0F});
        InsulinCatalog.registerLongActing(10, "Novolog® 50/50", mix5050Profile);
        // Serves ids 11, 12 and 30. Id 20 further down gets an inline array with the same values,
        // as its own object.
        ActionProfile mix7030Profile = new ActionProfile(0.4000f, 20.0000f, new float[] {0.0F, 0.55F, 1.5F, 1.8F, 2.5F, 3.1F, 3.6F, 3.9F, 4.1F, 4.25F, 4.25F, 4.2F, 4.1F, 3.95F,
                3.8F, 3.75F, 3.6F, 3.5F, 3.4F, 3.1F, 3.05F, 3.0F, 2.95F, 2.9F, 2.8F, 2.7F, 2.6F, 2.5F, 2.45F, 2.3F,
                2.25F, 2.15F, 2.1F, 2.05F, 2.05F, 2.05F, 2.05F, 2.05F, 2.0F, 2.0F, 1.95F, 1.9F, 1.7F, 1.6F, 1.55F,
                1.45F, 1.35F, 1.3F, 1.15F, 1.05F, 1.0F, 0.8F, 0.75F, 0.7F, 0.55F, 0.5F, 0.5F, 0.45F, 0.45F, 0.45F,
                0.45F, 0.45F, 0.4F, 0.3F, 0.25F, 0.2F, 0.2F, 0.15F, 0.15F, 0.15F, 0.1F, 0.1F, 0.05F, 0.05F, 0.05F,
                0.02F, 0.02F, 0.01F, 0.01F, 0.01F, 0.0F});
        InsulinCatalog.registerLongActing(11, "Novolog® 70/30", mix7030Profile);
        InsulinCatalog.registerLongActing(12, "NovoRapid® 70/30", mix7030Profile);
        InsulinCatalog.registerLongActing(14, "Insulatard®", nphProfile);
        InsulinCatalog.registerRapidActing(15, "Actrapid®", regularProfile);
        InsulinCatalog.registerLongActing(16, "NPH", nphProfile);
        InsulinCatalog.registerRapidActing(17, "Regular", regularProfile);
        InsulinCatalog.registerLongActing(18, "Protaphane®", nphProfile);
        InsulinCatalog.registerLongActing(20, "Novolin® 70/30", new ActionProfile(0.4000f, 20.0000f, new float[] {0.0F, 0.55F, 1.5F, 1.8F, 2.5F, 3.1F, 3.6F, 3.9F, 4.1F, 4.25F, 4.25F, 4.2F, 4.1F, 3.95F,
                3.8F, 3.75F, 3.6F, 3.5F, 3.4F, 3.1F, 3.05F, 3.0F, 2.95F, 2.9F, 2.8F, 2.7F, 2.6F, 2.5F, 2.45F, 2.3F,
                2.25F, 2.15F, 2.1F, 2.05F, 2.05F, 2.05F, 2.05F, 2.05F, 2.0F, 2.0F, 1.95F, 1.9F, 1.7F, 1.6F, 1.55F,
                1.45F, 1.35F, 1.3F, 1.15F, 1.05F, 1.0F, 0.8F, 0.75F, 0.7F, 0.55F, 0.5F, 0.5F, 0.45F, 0.45F, 0.45F,
                0.45F, 0.45F, 0.4F, 0.3F, 0.25F, 0.2F, 0.2F, 0.15F, 0.15F, 0.15F, 0.1F, 0.1F, 0.05F, 0.05F, 0.05F,
                0.02F, 0.02F, 0.01F, 0.01F, 0.01F, 0.0F}));
        // This curve and the next two built inline (ids 22 and 32) have a non-zero first value,
        // while every other curve here starts at zero.
        InsulinCatalog.registerLongActing(21, "Tresiba®", new ActionProfile(0.6000f, 24, new float[] {1.3F, 1.3F, 1.3F, 1.35F, 1.35F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F,
                1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.4F, 1.42F, 1.42F, 1.43F, 1.43F, 1.44F, 1.44F, 1.45F, 1.45F, 1.46F,
                1.46F, 1.48F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F,
                1.5F, 1.5F, 1.4785F, 1.475F, 1.4625F, 1.45F, 1.4375F, 1.425F, 1.4125F, 1.4F, 1.3875F, 1.375F, 1.3625F,
                1.35F, 1.3375F, 1.325F, 1.3125F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F,
                1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F, 1.3F,
                1.3F, 1.3F, 1.3F, 0.0F}));
        InsulinCatalog.registerLongActing(22, "Ryzodeg®", new ActionProfile(0.8000f, 24, new float[] {0.75F, 1.25F, 2.25F, 3.0F, 4.25F, 5.0F, 6.0F, 6.5F, 6.85F, 6.9F, 6.9F, 6.85F, 6.65F, 6.5F,
                6.15F, 5.8F, 5.4F, 5.0F, 4.6F, 4.25F, 3.85F, 3.5F, 3.3F, 3.1F, 2.9F, 2.75F, 2.6F, 2.5F, 2.3F, 2.25F,
                2.2F, 2.15F, 2.1F, 2.05F, 2.03F, 2.03F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F,
                2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, 1.97F, 1.97F, 1.97F, 1.97F, 1.94F,
                1.94F, 1.9F, 1.85F, 1.85F, 1.8F, 1.78F, 1.76F, 1.75F, 1.75F, 1.74F, 1.7F, 1.7F, 1.65F, 1.65F, 1.6F,
                1.6F, 1.55F, 1.55F, 1.5F, 1.5F, 1.5F, 1.45F, 1.45F, 1.45F, 1.4F, 1.35F, 1.3F, 1.25F, 1.25F, 1.25F,
                1.25F, 1.2F, 1.2F, 1.15F, 0.0F}));
        InsulinCatalog.registerRapidActing(23, "Insuman® R", regularProfile);
        InsulinCatalog.registerRapidActing(24, "Insuman® N", regularProfile);
        InsulinCatalog.registerRapidActing(25, "Gensulin R", regularProfile);
        InsulinCatalog.registerLongActing(26, "Gensulin N", nphProfile);
        InsulinCatalog.registerRapidActing(27, "Liprolog", humalogProfile);
        InsulinCatalog.registerLongActing(28, "NovoMix® 30", mix3070Profile);
        InsulinCatalog.registerLongActing(29, "NovoMix® 50", mix5050Profile);
        InsulinCatalog.registerLongActing(30, "NovoMix® 70", mix7030Profile);
        InsulinCatalog.registerRapidActing(31, "U-500", regularProfile);
        InsulinCatalog.registerLongActing(32, "Toujeo®", new ActionProfile(0.4000f, 36.0000f, new float[] {0.45F, 1.475F, 1.5F, 1.525F, 1.55F, 1.5625F, 1.575F, 1.5875F, 1.6F, 1.606F, 1.612F, 1.618F,
                1.625F, 1.622F, 1.618F, 1.614F, 1.61F, 1.595F, 1.58F, 1.565F, 1.55F, 1.537F, 1.525F, 1.512F, 1.5F,
                1.487F, 1.474F, 1.462F, 1.45F, 1.438F, 1.425F, 1.412F, 1.4F, 1.412F, 1.425F, 1.437F, 1.45F, 1.46F,
                1.47F, 1.48F, 1.49F, 1.4925F, 1.495F, 1.4925F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F,
                1.49F, 1.48F, 1.47F, 1.46F, 1.445F, 1.43F, 1.415F, 1.4F, 1.386F, 1.374F, 1.362F, 1.35F, 1.35F, 1.35F,
                1.35F, 1.35F, 1.338F, 1.324F, 1.312F, 1.3F, 1.287F, 1.274F, 1.262F, 1.25F, 1.237F, 1.224F, 1.212F, 1.2F,
                1.2F, 1.2F, 1.2F, 1.2F, 1.18F, 1.16F, 1.14F, 1.12F, 1.15F, 1.11F, 1.105F, 1.1F, 1.088F, 1.074F, 1.062F,
                1.05F, 1.037F, 1.024F, 1.012F, 1.0F, 0.987F, 0.974F, 0.962F, 0.95F, 0.93F, 0.91F, 0.89F, 0.87F, 0.845F,
                0.82F, 0.795F, 0.77F, 0.76F, 0.75F, 0.74F, 0.73F, 0.69F, 0.64F, 0.59F, 0.55F, 0.525F, 0.5F, 0.475F,
                0.45F, 0.425F, 0.4F, 0.375F, 0.35F, 0.337F, 0.324F, 0.312F, 0.3F, 0.29F, 0.28F, 0.27F, 0.26F, 0.2575F,
                0.255F, 0.2525F, 0.25F, 0.24975F, 0.2495F, 0.24925F, 0.0F}));
        InsulinCatalog.registerLongActing(33, "Humalog® Mix50/50™", new ActionProfile(0.3000f, 22.0000f, new float[] {0.0F, 1.0F, 2.0F, 4.25F, 6.0F, 7.75F, 8.5F, 9.0F, 9.25F, 9.5F, 9.5F, 9.0F, 8.5F, 8.0F, 7.5F,
                7.0F, 6.5F, 6.0F, 5.25F, 4.75F, 4.4F, 4.25F, 4.0F, 3.75F, 3.5F, 3.5F, 3.25F, 3.25F, 3.0F, 3.0F, 3.0F,
                2.75F, 2.75F, 2.75F, 2.75F, 2.5F, 2.5F, 2.5F, 2.45F, 2.35F, 2.25F, 2.2F, 2.2F, 2.1F, 2.0F, 2.0F, 1.9F,
                1.9F, 1.75F, 1.75F, 1.6F, 1.55F, 1.5F, 1.5F, 1.5F, 1.4F, 1.4F, 1.3F, 1.25F, 1.25F, 1.2F, 1.2F, 1.1F,
                1.1F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
                1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F}));
        InsulinCatalog.registerLongActing(34, "Humalog® Mix75/25™", new ActionProfile(0.3000f, 22.0000f, new float[] {0.0F, 1.0F, 1.75F, 4.0F, 5.0F, 6.25F, 7.0F, 7.5F, 7.75F, 8.0F, 8.0F, 7.5F, 7.0F, 6.5F, 6.0F,
                5.75F, 5.5F, 5.25F, 5.0F, 4.75F, 4.75F, 4.5F, 4.25F, 4.0F, 4.0F, 3.75F, 3.75F, 3.5F, 3.5F, 3.5F, 3.5F,
                3.25F, 3.25F, 3.25F, 3.25F, 3.25F, 3.0F, 3.0F, 3.0F, 3.0F, 2.85F, 2.75F, 2.75F, 2.6F, 2.6F, 2.6F, 2.5F,
                2.5F, 2.4F, 2.4F, 2.3F, 2.2F, 2.2F, 2.1F, 2.0F, 2.0F, 2.0F, 1.95F, 1.9F, 1.85F, 1.75F, 1.7F, 1.6F, 1.5F,
                1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F,
                1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 0.0F}));
        // Shared by ids 35 and 36.
        ActionProfile mixtardProfile = new ActionProfile(0.3000f, 24.0000f, new float[] {0.0F, 2.4F, 3.0F, 5.0F, 6.0F, 7.0F, 7.8F, 8.2F, 8.6F, 8.8F, 9.0F, 9.2F, 9.4F, 9.0F, 8.8F,
                8.6F, 8.4F, 8.2F, 8.0F, 7.8F, 7.6F, 7.4F, 7.2F, 7.0F, 6.8F, 6.4F, 6.2F, 6.0F, 5.8F, 5.8F, 5.6F, 5.6F,
                5.6F, 5.4F, 5.4F, 5.4F, 5.2F, 5.2F, 5.2F, 5.2F, 5.2F, 5.0F, 5.0F, 5.0F, 5.0F, 4.8F, 4.8F, 4.6F, 4.6F,
                4.4F, 4.4F, 4.4F, 4.4F, 4.2F, 4.2F, 4.0F, 4.0F, 3.8F, 3.8F, 3.6F, 3.6F, 3.4F, 3.4F, 3.2F, 3.2F, 3.0F,
                3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F,
                3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 0.0F});
        InsulinCatalog.registerLongActing(35, "Mixtard® 30", mixtardProfile);
        InsulinCatalog.registerLongActing(36, "Humulin® 70/30", mixtardProfile);
        InsulinCatalog.registerRapidActing(37, "Afrezza", regularProfile);
        // Its second constructor argument, 6, is the smallest among all registered profiles.
        InsulinCatalog.registerRapidActing(38, "Fiasp®", new ActionProfile(0.4000f, 6, new float[] {0.0000f, 2.8000f, 6.5000f, 7.4000f, 7.2000f, 7.6000f, 7.7000f, 7.2000f, 6.5000f, 5.2000f, 4.0000f, 2.7000f, 2.0000f, 1.5000f, 1.1000f, 0.6000f, 0.6000f, 0.5000f, 0.2500f, 0.1000f, 0.0500f, 0.0500f, 0.0250f, 0.0250f, 0.0000f}));
        InsulinCatalog.registerLongActing(39, "Basaglar®", lantusProfile);
        // Curve entries start at 1 and end at exactly 0.
        InsulinCatalog.timeCurves.put(120, new float[] {1.0000f, 0.9300f, 0.7950f, 0.6100f, 0.4300f, 0.2700f, 0.1600f, 0.0900f, 0.0000f});
        // This pair and the other in-between entries store neighbour keys as floats, not curve
        // points.
        InsulinCatalog.timeCurves.put(150, new float[] {120, 180});
        InsulinCatalog.timeCurves.put(180, new float[] {1.0000f, 0.9650f, 0.9000f, 0.8050f, 0.6850f, 0.5600f, 0.4400f, 0.3250f, 0.2350f, 0.1650f, 0.1150f, 0.0750f, 0.0000f});
        InsulinCatalog.timeCurves.put(210, new float[] {180, 240});
        InsulinCatalog.timeCurves.put(240, new float[] {1.0000f, 0.9850f, 0.9450f, 0.8850f, 0.8150f, 0.7300f, 0.6350f, 0.5450f, 0.4500f, 0.3650f, 0.2850f, 0.2200f, 0.1700f, 0.1300f, 0.0950f, 0.0700f, 0.0000f});
        InsulinCatalog.timeCurves.put(270, new float[] {240, 300});
        InsulinCatalog.timeCurves.put(300, new float[] {1.0000f, 0.9900f, 0.9650f, 0.9200f, 0.8700f, 0.8100f, 0.7450f, 0.6700f, 0.5950f, 0.5200f, 0.4500f, 0.3800f, 0.3150f, 0.2550f, 0.2100f, 0.1700f, 0.1350f, 0.1100f, 0.0850f, 0.0650f, 0.0000f});
        InsulinCatalog.timeCurves.put(330, new float[] {300, 360});
        InsulinCatalog.timeCurves.put(360, new float[] {1.0000f, 0.9870f, 0.9750f, 0.9450f, 0.9100f, 0.8600f, 0.8150f, 0.7600f, 0.7100f, 0.6400f, 0.5900f, 0.5200f, 0.4500f, 0.4000f, 0.3500f, 0.3000f, 0.2500f, 0.2000f, 0.1750f, 0.1500f, 0.1250f, 0.1000f, 0.0800f, 0.0600f, 0.0000f});
        InsulinCatalog.timeCurves.put(390, new float[] {360, 420});
        InsulinCatalog.timeCurves.put(420, new float[] {1.0000f, 0.9870f, 0.9750f, 0.9600f, 0.9300f, 0.9000f, 0.8600f, 0.8200f, 0.7700f, 0.7250f, 0.6750f, 0.6200f, 0.5600f, 0.5100f, 0.4500f, 0.4000f, 0.3500f, 0.3200f, 0.2750f, 0.2400f, 0.2000f, 0.1750f, 0.1500f, 0.1250f, 0.1100f, 0.1000f, 0.0750f, 0.0600f, 0.0000f});
        InsulinCatalog.timeCurves.put(450, new float[] {420, 480});
        InsulinCatalog.timeCurves.put(480, new float[] {1.0000f, 0.9900f, 0.9800f, 0.9700f, 0.9500f, 0.9200f, 0.8950f, 0.8500f, 0.8200f, 0.7750f, 0.7400f, 0.6950f, 0.6500f, 0.6000f, 0.5500f, 0.5000f, 0.4500f, 0.4200f, 0.3750f, 0.3400f, 0.3000f, 0.2600f, 0.2400f, 0.2000f, 0.1750f, 0.1500f, 0.1300f, 0.1200f, 0.1000f, 0.0900f, 0.0750f, 0.0600f, 0.0000f});
    }

    /**
     * Lowercases the name, then stores the profile under id and the name in nameToId and
     * longNameToId. If stripping ® and ™ changes the name, the stripped form goes into nameToId
     * only; for example, an input Abc®™ is stored as abc®™ in both maps and as abc in nameToId.
     * The name must be non-null.
     */
    public static void registerLongActing(int id, String in, ActionProfile ap)
    {
        String name = in.toLowerCase();
        InsulinCatalog.profilesById.put(id, ap);
        InsulinCatalog.nameToId.put(name, id);
        InsulinCatalog.longNameToId.put(name, id);
        // replaceAll takes a regular expression; the alternation removes every ® and every ™
        // anywhere in the name.
        String simple = name.replaceAll("®|™", "");
        if (name.equals(simple) == false)
            InsulinCatalog.nameToId.put(simple, id);
        // Adding an id that is already present leaves the set unchanged.
        InsulinCatalog.longIds.add(id);
    }

    /**
     * Does the same as registerLongActing but fills rapidNameToId and rapidIds. An id passed to
     * both methods would end up in both id sets, with the later profile winning.
     */
    public static void registerRapidActing(int id, String in, ActionProfile ap)
    {
        String name = in.toLowerCase();
        InsulinCatalog.profilesById.put(id, ap);
        InsulinCatalog.nameToId.put(name, id);
        InsulinCatalog.rapidNameToId.put(name, id);
        String simple = name.replaceAll("®|™", "");
        if (name.equals(simple) == false)
            InsulinCatalog.nameToId.put(simple, id);
        InsulinCatalog.rapidIds.add(id);
    }

    /**
     * Returns one LogEntry for each half-hour step from the rounded start while it is before the
     * rounded end. For example, from 10:12 to 12:20 with basal 1.0 gives a start of 10:30 and an
     * end of 12:00, so entries at 10:30, 11:00 and 11:30, each with 0.5. If the rounded start is
     * not before the rounded end, the list is empty.
     */
    public static ArrayList createHalfHourSlots(long from, float basal, long to) {
        // Start moves up to the next half hour, end moves down to the previous one
        Calendar current = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so rounding follows local wall-clock
        // half hours.
        current.setTimeInMillis(from);
        // A minute of exactly 30 is left unchanged at both ends.
        int min = current.get(Calendar.MINUTE);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        // Only the minute field changes; seconds and milliseconds carry over from the input, so
        // 10:12:40 becomes 10:30:40.
        if (min < 30)
            current.set(Calendar.MINUTE, 30);
        if (min > 30) {
            // At hour 23 this sets 24, which the lenient default Calendar rolls over to 00:00 of
            // the next day when the time is next read.
            current.set(Calendar.HOUR_OF_DAY, hour + 1);
            current.set(Calendar.MINUTE, 0);
        }
        Calendar toCal = Calendar.getInstance();
        toCal.setTimeInMillis(to);
        // End rounding examples: 14:20 becomes 14:00 and 14:50 becomes 14:30, again keeping
        // seconds and milliseconds.
        min = toCal.get(Calendar.MINUTE);
        if (min < 30)
            toCal.set(Calendar.MINUTE, 0);
        if (min > 30)
            toCal.set(Calendar.MINUTE, 30);
        ArrayList slots = new ArrayList();
        // The loop's update expression only reads the time; the actual step forward is the add at
        // the end of the body.
        for (; current.getTimeInMillis() < toCal.getTimeInMillis(); current.getTimeInMillis()) {
            LogEntry e = new LogEntry();
            e.timestamp = current.getTimeInMillis();
            // Marked as sent, so buildEvents never puts these slots into pendingEvents.
            e.isSentToCloud = true;
            // When isTest is false, buildEvents uses this carbSource to pick the basal marker's
            // profile.
            e.carbSource = PreferenceHelper.getMedication1Id();
            // Each slot gets half the given value; for example, 1.2 becomes 0.6 per slot.
            e.basal = basal / 2;
            slots.add(e);
            current.add(Calendar.MINUTE, 30);
        }
        return slots;
    }

    /**
     * Turns each entry's bolus and basal amounts into InsulinActivity events, then merges the
     * marker events with the previous result into mergedEvents. The fast flag chooses whether new
     * events are appended after the existing ones or inserted in front of them.
     */
    public final void buildEvents(ArrayList entries, boolean fast) {
        ArrayList events = new ArrayList();
        // The previous merged result is copied first so that it takes part in the merge again; the
        // field is then emptied to receive the new result.
        events.addAll(this.mergedEvents);
        this.mergedEvents.clear();
        // Read once and used in place of insulinOnBoard for every entry whose value is exactly 0.
        float weightKg = PreferenceHelper.getWeightKg();
        // These counters give insertion positions on the non-fast path, so new items go in front
        // of what the lists already held while keeping entry order. With events [A, B] and new
        // markers X then Y, fast gives [A, B, X, Y] and non-fast gives [X, Y, A, B].
        int markerIndex = 0;
        int pendingIndex = 0;
        for (LogEntry i : (ArrayList<LogEntry>) entries) {
            float insulinOnBoard = i.insulinOnBoard == 0 ? weightKg : i.insulinOnBoard;
            // The int argument 1 tags bolus events and 0 tags basal events below; the boolean
            // records whether insulinDose is positive. Marker events get a profile looked up by
            // activity, while pending events get null.
            if (i.getTotalBolus() > 0) {
                if (fast == true) {
                    if (this.showBolusMarkers)
                        events.add(new InsulinActivity(i.timestamp, i.getTotalBolus(), insulinOnBoard, i.insulinDose > 0, 1, PreferenceHelper.getActionProfile(i.activity)));
                    // Every bolus entry reaches pendingEvents, whatever showBolusMarkers and
                    // isSentToCloud hold.
                    this.pendingEvents.add(new InsulinActivity(i.timestamp, i.getTotalBolus(), insulinOnBoard, i.insulinDose > 0, 1, (ActionProfile) null));
                } else {
                    if (this.showBolusMarkers)
                        events.add(markerIndex++, new InsulinActivity(i.timestamp, i.getTotalBolus(), insulinOnBoard, i.insulinDose > 0, 1, PreferenceHelper.getActionProfile(i.activity)));
                    this.pendingEvents.add(pendingIndex++, new InsulinActivity(i.timestamp, i.getTotalBolus(), insulinOnBoard, i.insulinDose > 0, 1, (ActionProfile) null));
                }
            }
            float basal = i.basal;
            if (basal > 0) {
                // isTest chooses the profile key: activity when true, otherwise carbSource.
                boolean isTest = i.isTest;
                if (fast == true) {
                    if (this.showBasalMarkers)
                        events.add(new InsulinActivity(i.timestamp, basal, insulinOnBoard, i.insulinDose > 0, 0, PreferenceHelper.getActionProfile(isTest ? i.activity : i.carbSource)));
                    // Basal entries go to pendingEvents only while not yet sent; slots from
                    // createHalfHourSlots never qualify.
                    if (i.isSentToCloud == false)
                        this.pendingEvents.add(new InsulinActivity(i.timestamp, i.basal, insulinOnBoard, i.insulinDose > 0, 0, (ActionProfile) null));
                } else {
                    if (this.showBasalMarkers)
                        events.add(markerIndex++, new InsulinActivity(i.timestamp, basal, insulinOnBoard, i.insulinDose > 0, 0, PreferenceHelper.getActionProfile(isTest ? i.activity : i.carbSource)));
                    if (i.isSentToCloud == false)
                        this.pendingEvents.add(pendingIndex++, new InsulinActivity(i.timestamp, i.basal, insulinOnBoard, i.insulinDose > 0, 0, (ActionProfile) null));
                }
            }
        }
        // With no events, mergedEvents stays empty and no merge happens.
        if (events.size() == 0)
            return;
        // Overlapping activities are merged into one curve; points closer than 15 minutes are averaged
        int next = 1;
        // current is the event being grown. It is added to mergedEvents before any merge, and
        // later merges change its points and duration in place, so the list entry shows the
        // result. Events are taken in list order with no sort, and each one is checked only
        // against current.
        InsulinActivity current = (InsulinActivity) events.get(0);
        this.mergedEvents.add(current);
        while (next < events.size()) {
            final int index = next++;
            InsulinActivity other = (InsulinActivity) events.get(index);
            // Events overlap when current ends after other starts; for example, current at 0 for 4
            // h and other starting at 3 h overlap.
            if ((current.startTime + current.durationMillis) > other.startTime) {
                float lastOtherValue = 0;
                float lastCurrentValue = 0;
                final int currentSize = current.points.size();
                final int otherSize = other.points.size();
                int currentPos = 0;
                int otherPos = 0;
                int step = 0;
                // Merges the two point lists by time. For example, current (0,2),(10,4) and other
                // (5,1),(10,3) give (0,2), (5,3), (10,7).
                ArrayList combined = new ArrayList(currentSize + otherSize);
                // Each pass advances at least one position, so currentSize + otherSize passes are
                // always enough. Long.MAX_VALUE marks an exhausted side so that it never wins the
                // comparison.
                while (step < currentSize + otherSize && (currentPos < currentSize || otherPos < otherSize)) {
                    step++;
                    long currentTime = Long.MAX_VALUE;
                    float currentValue = 0;
                    long otherTime = Long.MAX_VALUE;
                    float otherValue = 0;
                    if (currentPos < currentSize) {
                        currentTime = ((TimedValue) current.points.get(currentPos)).timeMillis;
                        currentValue = ((TimedValue) current.points.get(currentPos)).value;
                    }
                    if (otherPos < otherSize) {
                        otherTime = ((TimedValue) other.points.get(otherPos)).timeMillis;
                        otherValue = ((TimedValue) other.points.get(otherPos)).value;
                    }
                    // A point from current is added to the last value taken from other, holding
                    // that curve at its previous level, which is 0 before other's first point.
                    if (currentTime < otherTime) {
                        combined.add(new TimedValue(currentTime, lastOtherValue + currentValue));
                        ++currentPos;
                        lastCurrentValue = currentValue;
                    }
                    // The mirror case: other's point is added to the last value taken from
                    // current.
                    if (currentTime > otherTime) {
                        combined.add(new TimedValue(otherTime, lastCurrentValue + otherValue));
                        ++otherPos;
                        lastOtherValue = otherValue;
                    }
                    // Equal times fall through to one summed point that advances both sides.
                    if (currentTime != otherTime) continue;
                    combined.add(new TimedValue(currentTime, currentValue + otherValue));
                    ++currentPos;
                    ++otherPos;
                    lastOtherValue = otherValue;
                    lastCurrentValue = currentValue;
                }
                // combined needs at least one point, so at least one of the two events must have
                // points; with both empty, get(0) throws IndexOutOfBoundsException.
                float sum = ((TimedValue) combined.get(0)).value;
                long bucketStart = ((TimedValue) combined.get(0)).timeMillis;
                int count = 1;
                ArrayList averaged = new ArrayList();
                int pointIndex = 1;
                while (pointIndex < combined.size()) {
                    final int pos = pointIndex++;
                    final long time = ((TimedValue) combined.get(pos)).timeMillis;
                    // 900000 ms is 15 minutes, measured from the bucket's first point rather than
                    // the previous point. Points at 0, 5, 10 and 20 minutes with values 2, 3, 7
                    // and 1 give (0 min, 4) and (20 min, 1).
                    if ((time - bucketStart) >= 900000l) {
                        averaged.add(new TimedValue(bucketStart, sum / count));
                        sum = ((TimedValue) combined.get(pos)).value;
                        bucketStart = time;
                        count = 1;
                        continue;
                    }
                    ++count;
                    sum += ((TimedValue) combined.get(pos)).value;
                }
                // Closes the final bucket, which the loop itself never emits.
                averaged.add(new TimedValue(bucketStart, sum / count));
                current.points = averaged;
                // The duration grows to reach whichever end is later. Current at 0 for 4 h and
                // other at 3 h for 4 h gives 7 h; if other ends first, the duration stays as it
                // is.
                current.durationMillis = Math.max(current.durationMillis, other.startTime + other.durationMillis - current.startTime);
                // other is not added to mergedEvents; its points survive only inside current.
                continue;
            }
            // With no overlap, other starts a new merged event and becomes the one later events
            // are compared with.
            this.mergedEvents.add(other);
            current = other;
        }
    }
}
