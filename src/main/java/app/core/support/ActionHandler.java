/*
 * Acts as a general-purpose handler whose behaviour depends on kind and whose state lives in three
 * untyped slots, first, second and third, which each constructor fills in its own layout. For the
 * calculator kinds and the sub-account kind, start() does the blocking work and leaves a result or
 * an exception in first. end() then reads first and updates the activity, so start must run before
 * end. Other instances serve separate jobs: building billing flow parameters from a SKU list
 * through reflection, walking text through an emoji trie with a glyph check, measuring constraint
 * widgets with one reused measure object, building a sorted country list, and forwarding a dialog
 * confirmation to a login. Every slot cast assumes the object was built by the constructor that
 * matches its kind.
 */
package app.core.support;

import app.ui.DateRangeDialog;

import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.Option;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;
import app.ui2.ValueInputCallback;

import app.clicks.CallbackAdapter;
import app.database.EdamamFoodSearch;
import app.database.FatSecretFoodProvider;
import app.database.FoodRepository;
import app.database.FoodSource;
import app.database.FoodUtils;
import app.database.SortComparator;
import app.fendaria.ParamMap;
import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.ProfileTaskRunner;
import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.listeners.FoodServingUpdater;
import app.ui.callbacks.CallbackRunner;
import api.ApiClient;

import emoji.EmojiMatchState;
import emoji.EmojiProcessCallback;
import emoji.GlyphChecker;
import emoji.MarkExclusionCallback;
import emoji.MetadataNode;
import emoji.SpanInfo;
import flatbuffer.EmojiMetadataBuffer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.KeyEvent;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
import androidx.core.graphics.PaintCompat;
import androidx.emoji2.text.EmojiSpan;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzco;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.activities.CreateSubAccountActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.comm.dto.ServerUser;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;
import com.garrotix.comm.dto.food.Serving;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionHandler implements PlaybackListener, ValueInputCallback, DialogCallback {
    /**
     * Set by getInstance the first time it runs, and returned unchanged after that.
     */
    public static ActionHandler instance;
    public static ActionHandler secondaryInstance;

    /**
     * Kind 0 stores only the three maps: first is a, second is b, third is a1. The three String
     * arguments are not stored.
     */
    public ActionHandler(final HashMap a, final HashMap b, final HashMap a1, final String s, final String s1, final String s2) {
        kind = 0;
        first = a;
        second = b;
        third = a1;
    }

    /**
     * What each slot holds depends on kind. Examples are the SkuDetails list read by
     * buildBillingFlowParams, the shared Measure for kind 15, the FatSecret provider for kind 11
     * and the search text for kind 10.
     */
    public Object second;
    public Object first;
    public Object third;

    /**
     * Selects the branch in start() and end(). Kinds 9, 10 and 11 are calculator tasks, and any
     * other value takes the sub-account default branch.
     */
    public int kind;

    /**
     * Kind 15 layout: first is the list that collectMatchConstrainedWidgets refills, second is the
     * single Measure that measureWidget reuses, and third is the container that applyWidgetSize
     * lays out.
     */
    public ActionHandler(ConstraintWidgetContainer container) {
        kind = 15;
        first = new ArrayList<>();
        second = new BasicMeasure.Measure();
        third = container;
    }

    /**
     * first starts null. In end()'s default branch a null first means success, unless start() has
     * stored an exception there.
     */
    public ActionHandler(final BaseActivity activity, final Object secondObject, int kind) {
        this.kind = kind;
        first = null;
        third = activity;
        second = secondObject;
    }

    public ActionHandler(Object target, int kind, Object firstValue, Object secondValue) {
        this.kind = kind;
        third = target;
        first = firstValue;
        second = secondValue;
    }

    /**
     * Kind 4 leaves first null; every other kind gets an empty LinkedList. second and third stay
     * null in both cases.
     */
    public ActionHandler(int kind) {
        this.kind = kind;

        if (kind != 4) {
            first = new LinkedList<>();
        }
    }


    /**
     * second must be set before the loop, because findEmojiMatch reads the trie root from second.
     * Each code-point array becomes its own string and is matched over its full length with
     * isButton true and at most one reported match. The match goes to a MarkExclusionCallback
     * built from that string.
     */
    public ActionHandler(ActionDialogHandler activity, CallbackAdapter adapter, GlyphChecker emojiCompat, Set uniqueEmojis) {
        kind = 6;
        first = adapter;
        second = activity;
        third = emojiCompat;
        if (!uniqueEmojis.isEmpty()) {
            Iterator<int[]> it = uniqueEmojis.iterator();
            while (it.hasNext()) {
                int[] codePoints = it.next();
                String emoji = new String(codePoints, 0, codePoints.length);
                MarkExclusionCallback emojiMetadata = new MarkExclusionCallback(emoji);
                findEmojiMatch(emoji, 0, emoji.length(), 1, true, emojiMetadata);
            }
        }
    }

    public ActionHandler(TaggedHolder number) {
        kind = 5;
        first = number;
        second = Choreographer.getInstance();
        throw new UnsupportedOperationException("dynamicanimation AnimationHandler frame callback");
    }

    public ActionHandler(Context context, String key, Object s) {
        kind = 7;

        first = context;
        second = key;
        third = s;
    }

    public ActionHandler(Context context, LocationManager manager) {
        kind = 8;

        try {
            // appcompat's package-private TwilightManager.TwilightState
            Constructor<?> twilightState = Class.forName("androidx.appcompat.app.TwilightManager$TwilightState").getDeclaredConstructor();
            twilightState.setAccessible(true);
            third = twilightState.newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor turns into an IllegalStateException, so construction
            // fails instead of leaving third null.
            throw new IllegalStateException(e);
        }
        first = context;
        second = manager;
    }

    /**
     * Kind 11: start() fills the empty list in first with saved meals from the provider, and end()
     * copies that list into the activity's foodResults.
     */
    public ActionHandler(CalculatorActivity activity, FatSecretFoodProvider provider) {
        this.kind = 11;
        third = activity;
        second = provider;
        first = new ArrayList<FoodDetails>();
    }

    /**
     * Kind 10: second is the query text that start() passes to EdamamFoodSearch.load. first is the
     * list that end() copies into foodResults.
     */
    public ActionHandler(CalculatorActivity activity, String s) {
        kind = 10;
        third = activity;
        second = s;
        first = new ArrayList<FoodDetails>();
    }

    /**
     * Builds three parallel arrays of equal length: first holds ISO country codes, second holds
     * Option entries and third holds display names. Once the options are sorted, both string
     * arrays are rewritten from them, so index i of first and third describes options[i].
     */
    public ActionHandler(CliniciansSearchActivity context) {
        kind = 3;
        String[] countryCodes = Locale.getISOCountries();
        first = countryCodes;
        Option[] options = new Option[countryCodes.length];
        second = options;
        String[] countryNames = new String[countryCodes.length];
        third = countryNames;

        String simCountry = AppUtils.getSimCountry(context);

        int i;
        for (i = 0; i < countryCodes.length; i++) {
            // A locale with an empty language and only a country makes getDisplayCountry return
            // that country's name in the default locale. For example, "DE" gives "Germany" under
            // an English default.
            final Locale loc = new Locale("", countryCodes[i]);
            final String countryName = loc.getDisplayCountry();

            String abr = countryCodes[i];
            final Option item = new Option();
            item.label = countryName;
            item.value = abr;

            options[i] = item;
        }

        Arrays.sort(options, new SortComparator(3));
        // Writes labels and values back in the sorted order, so the code array and name array stay
        // aligned with options rather than with the original ISO order.
        for (i = 0; i < options.length; i++) {
            simCountry.equalsIgnoreCase(options[i].value);

            countryNames[i] = options[i].label;
            countryCodes[i] = options[i].value;
        }
    }

    /**
     * The entered value is always posted to the screen area through a FoodServingUpdater after 200
     * ms. A background CallbackRunner of kind 11 starts only when there is a non-blank filter text
     * or a barcode, the feature flag is on and the network is connected.
     */
    @Override
    public void onValueEntered(String message, float value) {
        CalculatorActivity activity = (CalculatorActivity) third;

        activity.screenArea.postDelayed(new FoodServingUpdater(this, message, value), 200L);
        FoodFilter filter = activity.foodFilter;

        // The filter text is trimmed, so text made only of whitespace counts as empty unless a
        // barcode is set. filter.value must be non-null whenever a filter exists.
        if (filter != null && (!filter.value.trim().isEmpty() || activity.foodFilter.barcode != null)) {
            if (PreferenceHelper.isFeatureFlagEnabled()) {

                if (PreferenceHelper.isNetworkConnected(activity)) {
                    new Thread(new CallbackRunner(this, 11)).start();
                    return;
                }

            }
        }

    }

    @Override
    public void onCancel2() {
        ((CalculatorActivity) third).getClass();
    }

    /**
     * Builds the kind 0 instance with first null. second is a ParamMap with keys 2, 4, 9, 17 and
     * 341, and third is a ParamMap with keys 102, 190 and 412, all mapped to null.
     */
    public static ActionHandler createInstance() {
        ParamMap params = new ParamMap();

        params.put(2, null);
        params.put(4, null);
        params.put(9, null);
        params.put(17, null);
        params.put(341, null);

        ParamMap h2 = new ParamMap();

        h2.put(102, null);
        h2.put(190, null);
        h2.put(412, null);


        return new ActionHandler(null, params, h2, null, null, null);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. Later calls return the
     * stored one without rebuilding it.
     */
    public static synchronized ActionHandler getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Validates the SkuDetails list in second, then sets each field of a new BillingFlowParams.
     * first supplies the string stored as zzb, and third must be a
     * SubscriptionUpdateParams.Builder whose zza, zzc and zzd are read. It throws
     * IllegalArgumentException for a null or empty list, a null entry, mixed types or package
     * values, or missing old purchase information, and IllegalStateException when a reflected
     * member is absent.
     */
    public BillingFlowParams buildBillingFlowParams() {
        boolean hasDetailsToFetch = second != null && !((ArrayList<?>) second).isEmpty();

        if (!hasDetailsToFetch) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }

        if (hasDetailsToFetch) {
            if (((ArrayList<?>) second).contains(null)) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
            // Only lists of two or more are cross-checked, and each entry is compared with the
            // first one. A play_pass_subs type on either side skips the comparison. For example,
            // types subs, play_pass_subs, subs pass, while subs, inapp throws.
            if (((ArrayList<?>) second).size() > 1) {
                SkuDetails oldDetails = (SkuDetails) ((ArrayList<?>) second).get(0);
                String type = oldDetails.getType();
                ArrayList<SkuDetails> detailsList = (ArrayList<SkuDetails>) second;

                int size = detailsList.size();
                int k = 0;
                while (k < size) {
                    SkuDetails sku = detailsList.get(k);
                    if (!type.equals("play_pass_subs") && !sku.getType().equals("play_pass_subs") && !type.equals(sku.getType())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                    ++k;
                }

                // The same rule applies to the values returned by zzd(): each must equal the first
                // entry's value unless either type is play_pass_subs.
                String packageName2 = oldDetails.zzd();
                detailsList = (ArrayList<SkuDetails>) second;
                int s = detailsList.size();
                int j = 0;
                while (j < s) {
                    SkuDetails sku = detailsList.get(j);
                    if (!type.equals("play_pass_subs") && !sku.getType().equals("play_pass_subs") && !packageName2.equals(sku.zzd())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                    ++j;
                }
            }
        }

        // The billing library's fields and constructors used here are private: set through reflection.
        BillingFlowParams billingFlowParams = (BillingFlowParams) create(BillingFlowParams.class);
        // zza becomes true exactly when the first SKU's zzd() value is a non-empty string.
        put(billingFlowParams, "zza", hasDetailsToFetch && !((ArrayList<SkuDetails>) second).get(0).zzd().isEmpty());
        put(billingFlowParams, "zzb", (String) first);

        BillingFlowParams.SubscriptionUpdateParams.Builder extraParams = (BillingFlowParams.SubscriptionUpdateParams.Builder) third;
        // Because TextUtils.isEmpty(null) is true, hasOldToken reduces to whether the builder's
        // zza string is non-empty.
        boolean hasOldToken = !TextUtils.isEmpty((String) get(extraParams, "zza")) || !TextUtils.isEmpty(null);
        boolean hasOrigId = !TextUtils.isEmpty(null);

        if (hasOldToken && hasOrigId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }

        // When extraParams.zzc is false, extraParams.zza must be a non-empty string, or this throws.
        if (!(Boolean) get(extraParams, "zzc")) {
            if (!hasOldToken && !hasOrigId) {
                throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
            }
        }

        // The subscription-update params copy the builder's zza and store its zzd as zzc. They are
        // then attached to the flow params as zzd.
        BillingFlowParams.SubscriptionUpdateParams subParams = (BillingFlowParams.SubscriptionUpdateParams) create(BillingFlowParams.SubscriptionUpdateParams.class);
        put(subParams, "zza", (String) get(extraParams, "zza"));
        put(subParams, "zzc", get(extraParams, "zzd"));
        put(billingFlowParams, "zzd", subParams);
        ArrayList<?> detailsList = (ArrayList<?>) second;
        // zzf receives a new ArrayList built from second, so adding to or removing from second
        // afterwards does not change the built params.
        put(billingFlowParams, "zzf", detailsList != null ? new ArrayList<SkuDetails>((ArrayList<SkuDetails>) detailsList) : new ArrayList<SkuDetails>());
        put(billingFlowParams, "zze", zzco.zzl());

        return billingFlowParams;

    }

    /** A new object through the private no-argument constructor of a billing library class. */
    private static Object create(Class<?> type) {
        try {
            // getDeclaredConstructor also finds private constructors. setAccessible lifts the
            // access check so that newInstance can call one.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a private field of a billing library object. */
    private static Object get(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the field must be declared directly on target's class.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a private field of a billing library object. */
    private static void put(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes a whole EmojiSpan in one step when the cursor is collapsed, and returns true only if
     * a span was deleted. With isKeyDown true, it deletes a span that begins at the cursor. With
     * isKeyDown false, it deletes one that ends at the cursor. A cursor strictly inside a span
     * deletes it either way. Example: span 3..5, cursor 5, isKeyDown false calls delete(3, 5).
     * Only the first span that qualifies is removed.
     */
    public static boolean deleteSpanAtCursor(Editable editable,
                                             KeyEvent event,
                                             boolean isKeyDown) {
        if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            // Only delete if the key happens unmodified
            return false;
        }

        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);

        // selectionStart should be same as selectionEnd and a non-negative value.
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }

        EmojiSpan[] spans = editable.getSpans(selectionStart, selectionEnd,
                EmojiSpan.class);
        if (spans != null && spans.length > 0) {
            for (EmojiSpan span : spans) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);

                // the cursor touches the span on the deleting side or lies inside it
                if ((isKeyDown && start == selectionStart)
                        || (!isKeyDown && end == selectionStart)
                        || (selectionStart > start && selectionStart < end)) {
                    editable.delete(start, end);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Consumes what start() left in first, so it must run after start(). Each branch casts third
     * to the activity type that its kind was built with.
     */
    @Override
    public void end() {
        switch (kind) {
            // Kinds 11 and 10 do the same thing: they replace foodResults with the list from first
            // and then call postCallback(null). An error item added by start() therefore shows up
            // as a result.
            case 11: {
                CalculatorActivity context = (CalculatorActivity) third;

                context.foodResults.clear();

                context.foodResults.addAll((ArrayList<FoodDetails>) first);

                context.postCallback(null);
                break;
            }
            case 9: {
                FoodDetails de = (FoodDetails) first;

                // Nothing happens unless start() stored details that have both servings and food.
                // A failed load that leaves first null ends here silently.
                if (de != null && de.servings != null && de.food != null) {

                    CalculatorActivity activity = (CalculatorActivity) third;

                    if (de.food.food_type.equalsIgnoreCase("meal")) {
                        FoodDetails de2 = (FoodDetails) first;

                        activity.getClass();

                        ProfileTaskRunner startAddActivity = new ProfileTaskRunner(activity, 8, de2, false);
                        String order = activity.getString(2131886241);
                        // The ingredient count is formatted into the string resource, so a meal's
                        // ingredients list must be non-null. The dialog's confirm action is a
                        // ProfileTaskRunner of kind 8 built with those details.
                        String size = activity.getString(2131886240, "" + Integer.toString(de2.ingredients.size()));

                        String PositiveButton = activity.getString(2131886467);
                        String NegativeButton = activity.getString(2131886459);

                        UiHelper.showAlertDialog(activity, startAddActivity, order, size, PositiveButton, NegativeButton, false);
                    } else {
                        BitmapDrawable icon = UiHelper.scaledIcon;

                        // Skips all UI work when the activity is already finishing or destroyed.
                        // With exactly one serving, that serving is added directly; with several,
                        // a DateRangeDialog opens whose callback is a TaggedHolder of kind 27.
                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            if (((FoodDetails) first).servings.size() == 1) {
                                // One serving size
                                Serving serving = ((FoodDetails) first).servings.get(0);
                                Food food = ((FoodDetails) first).food;
                                // isWeight is true when the serving's serving name is not listed
                                // in FoodRepository.units.
                                boolean isWeight = !FoodRepository.units.contains(serving.serving);

                                activity.addSelectedFood(food, serving, isWeight);
                            } else {
                                Food food = ((FoodDetails) first).food;
                                List<Serving> servings = ((FoodDetails) first).servings;

                                TaggedHolder callback = new TaggedHolder(this, 27);
                                DateRangeDialog dialog = new DateRangeDialog(activity, food, servings, callback);
                                dialog.show(false, false);
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                CalculatorActivity activity = (CalculatorActivity) third;

                activity.foodResults.clear();

                activity.foodResults.addAll((ArrayList<FoodDetails>) first);

                activity.postCallback(null);
                break;
            }
            // A null first means the sub-user was created, and a confirm dialog with a
            // TaggedHolder of kind 29 as its action is shown. Otherwise the exception that start()
            // stored is shown in an error dialog.
            default: {
                Exception e2 = (Exception) first;

                CreateSubAccountActivity sub = (CreateSubAccountActivity) third;

                if (e2 == null) {
                    int defaultUserId = CreateSubAccountActivity.defaultUserId;

                    sub.getClass();

                    TaggedHolder baseActivity = new TaggedHolder(sub, 29);

                    String message = sub.getString(2131888119);
                    String closeButtonText = sub.getString(2131888012);

                    UiHelper.showConfirmDialog(sub, baseActivity, message, closeButtonText);
                } else {
                    UiHelper.showErrorDialog(sub, e2);
                }
                break;
            }
        }
    }

    /**
     * Caches the glyph check in the two low bits of metadata.flags: 0 means unchecked, 1 means no
     * glyph and 2 means the glyph is present. The bit with value 4 is kept across the update. Only
     * the first call for a metadata item runs PaintCompat.hasGlyph; later calls read the cached
     * bits. Example: flags 4 with a drawable glyph becomes 6, and 6 & 3 == 2 returns true.
     */
    public boolean hasEmojiGlyph(CharSequence sequence, int start, int end, SpanInfo metadata) {
        // glyph state not checked yet
        if ((metadata.flags & 3) == 0) {
            EmojiMetadataBuffer emoji = metadata.getMetadataItem();
            int offset = emoji.offset(8);
            if (offset != 0) {
                ((ByteBuffer) emoji.buffer).getShort(offset + emoji.position);
            }
            GlyphChecker er = (GlyphChecker) this.third;

            er.getClass();
            // The StringBuilder comes from a ThreadLocal, so each thread reuses its own builder.
            // setLength(0) clears whatever an earlier call left before the chars from start to end
            // - 1 are copied in.
            ThreadLocal local = GlyphChecker.stringBuilder;
            if (local.get() == null) {
                local.set(new StringBuilder());
            }
            StringBuilder builder = (StringBuilder) local.get();
            builder.setLength(0);
            for (int i = start; i < end; i++) {
                builder.append(sequence.charAt(i));
            }
            TextPaint paint = er.textPaint;
            String text = builder.toString();
            boolean result2 = PaintCompat.hasGlyph(paint, text);

            int mask = metadata.flags & 4;

            metadata.flags = result2 ? mask | 2 : mask | 1;
        }
        return (metadata.flags & 3) == 2;
    }

    /**
     * second is one measure object reused for every widget. Every input field is overwritten
     * before container.measure runs, and measureStrategy is reset afterwards so that no strategy carries over to the
     * next call.
     */
    public boolean measureWidget(int horizontalMeasureStrategy, BasicMeasure.Measurer container, ConstraintWidget widget) {
        ((BasicMeasure.Measure) second).horizontalBehavior = widget.mListDimensionBehaviors[0];
        ((BasicMeasure.Measure) second).verticalBehavior = widget.mListDimensionBehaviors[1];
        ((BasicMeasure.Measure) second).horizontalDimension = widget.getWidth();
        ((BasicMeasure.Measure) second).verticalDimension = widget.getHeight();
        ((BasicMeasure.Measure) second).measuredNeedsSolverPass = false;
        ((BasicMeasure.Measure) second).measureStrategy = horizontalMeasureStrategy;
        // These flags are true only when the dimension is MATCH_CONSTRAINT and the widget has a
        // positive mDimensionRatio.
        boolean horizontalMatchParent = ((BasicMeasure.Measure) second).horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        boolean verticalMatchParent = ((BasicMeasure.Measure) second).verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        boolean horizontalUseRatio = horizontalMatchParent && widget.mDimensionRatio > 0.0f;
        boolean verticalUseRatio = verticalMatchParent && widget.mDimensionRatio > 0.0f;
        int[] constraintSet = widget.mResolvedMatchConstraintDefault;
        // When a dimension behaviour is 3, W is positive and the matching constraintSet entry is
        // 4, behaviour 1 is passed to container.measure instead.
        if (horizontalUseRatio && constraintSet[0] == 4) {
            ((BasicMeasure.Measure) second).horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        if (verticalUseRatio && constraintSet[1] == 4) {
            ((BasicMeasure.Measure) second).verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        // The measurer writes its results into the same shared Measure. They must be copied onto
        // the widget before the strategy reset below.
        container.measure(widget, (BasicMeasure.Measure) second);
        widget.setWidth(((BasicMeasure.Measure) second).measuredWidth);
        widget.setHeight(((BasicMeasure.Measure) second).measuredHeight);
        widget.setHasBaseline(((BasicMeasure.Measure) second).measuredHasBaseline);
        widget.setBaselineDistance(((BasicMeasure.Measure) second).measuredBaseline);
        ((BasicMeasure.Measure) second).measureStrategy = BasicMeasure.Measure.SELF_DIMENSIONS;

        // i is cleared above, so true here can only come from container.measure.
        return ((BasicMeasure.Measure) second).measuredNeedsSolverPass;
    }

    /**
     * Walks the text one code point at a time through the emoji trie in state. It stops at limit,
     * after emojiCount reported matches, or once matcher.handleEmoji returns false. cursor must be below
     * limit, because the first code point is read before the loop checks anything.
     */
    public Object findEmojiMatch(CharSequence charSequence, int cursor, int limit, int emojiCount, boolean isButton, EmojiProcessCallback matcher) {
        // Matching starts from the MetadataNode in second's extra, so second must be an
        // ActionDialogHandler with that root set.
        EmojiMatchState state = new EmojiMatchState((MetadataNode) ((ActionDialogHandler) second).extra);
        int currentCodePoint = Character.codePointAt(charSequence, cursor);
        boolean result = true;
        int matchStart = cursor;
        int start = cursor;
        int charCount = 0;
        // charCount counts only matches handed to the matcher, not code points. It stays unchanged
        // for emojis skipped because the paint already draws them.
        while (start < limit && charCount < emojiCount && result) {
            SparseArray mSubMap = state.node.children;
            MetadataNode node;
            if (mSubMap == null) {
                node = null;
            } else {
                node = (MetadataNode) mSubMap.get(currentCodePoint);
            }

            // 1: flush, 2: advance, 3: emit the matched emoji
            int action;

            // State 2 means a match is in progress. Outside a match, a code point with a child
            // node starts one at depth 1, and one without a child node resets and flushes.
            if (state.state != 2) {
                if (node == null) {
                    state.reset();
                    action = 1;
                } else {
                    action = 2;
                    state.state = 2;
                    state.node = node;
                    state.depth = 1;
                }

            } else if (node != null) {
                action = 2;
                state.node = node;
                state.depth++;
            } else if (currentCodePoint == 0xFE0E) {
                // text presentation selector
                state.reset();
                action = 1;
            } else if (currentCodePoint != 0xFE0F) {
                MetadataNode nodeCandidate = state.node;
                if (nodeCandidate.data == null) {
                    state.reset();
                    // A single code point that reached a trie node is emitted only when state.isEmojiPresentation()
                    // accepts it. Longer sequences are emitted as soon as they end on a node that
                    // has metadata.
                    action = 1;
                } else if (state.depth == 1) {
                    if (!state.isEmojiPresentation()) {
                        state.reset();
                        action = 1;
                    } else {
                        state.flushNode = state.node;
                        state.reset();
                        action = 3;
                    }
                } else {
                    state.flushNode = nodeCandidate;
                    state.reset();
                    action = 3;
                }
            } else {
                // emoji presentation selector
                action = 2;
            }
            state.lastCodepoint = currentCodePoint;
            switch (action) {
                // Moves one code point forward, reading the next code point only while still below
                // limit, so codePointAt is never called at limit.
                case 2:
                    start += Character.charCount(currentCodePoint);
                    if (start < limit) {
                        currentCodePoint = Character.codePointAt(charSequence, start);
                    }
                    break;
                // With isButton false, an emoji the paint can already draw is skipped and not
                // counted. matchStart moves to start either way. start itself is not advanced, so
                // the code point that ended the match is examined again in the next pass after the
                // reset.
                case 3:
                    if (isButton || !hasEmojiGlyph(charSequence, matchStart, start, state.flushNode.data)) {
                        result = matcher.handleEmoji(charSequence, matchStart, start, state.flushNode.data);
                        charCount++;
                    }
                    matchStart = start;
                    break;
                // A flush moves one code point past matchStart, not past start. After a failed
                // multi-code-point prefix, scanning therefore resumes at that prefix's second code
                // point. Example: matchStart 0 on a surrogate pair sets start to 2.
                case 1:
                    start = Character.charCount(Character.codePointAt(charSequence, matchStart)) + matchStart;
                    if (start < limit) {
                        currentCodePoint = Character.codePointAt(charSequence, start);
                    }
                    matchStart = start;
                    break;
            }
        }
        // Handles a match still open when the loop stops at limit. It is emitted under the same
        // rules as inside the loop, but the matcher's return value is not used.
        if (state.state == 2
                && state.node.data != null
                && (state.depth > 1 || state.isEmojiPresentation())
                && charCount < emojiCount && result) {
            if (isButton || !hasEmojiGlyph(charSequence, matchStart, start, state.node.data)) {
                matcher.handleEmoji(charSequence, matchStart, start, state.node.data);
            }
        }
        return matcher.getResult();
    }

    /**
     * The minimum sizes are zeroed while setWidth(m) and setHeight(n) run, then restored with
     * negatives clamped to 0. For example, a minimum width of -5 is restored as 0.
     */
    public void applyWidgetSize(ConstraintWidgetContainer container, int horizontalMeasureStrategy, int m, int n) {
        int max = container.getMinWidth();
        int max2 = container.getMinHeight();
        container.setMinWidth(0);
        container.setMinHeight(0);
        container.setWidth(m);
        container.setHeight(n);
        if (max < 0) {
            container.setMinWidth(0);
        } else {
            container.setMinWidth(max);
        }
        if (max2 < 0) {
            container.setMinHeight(0);
        } else {
            container.setMinHeight(max2);
        }

        // constraintlayout 2.0.4 keeps no pass number (2.1's setPass), so horizontalMeasureStrategy is not stored.

        ((ConstraintWidgetContainer) third).layout();
    }

    /**
     * Rebuilds first from scratch with every child whose width or height is MATCH_CONSTRAINT. A
     * child that matches on both is added once, because the else-if stops after the width test.
     * The container's graph is then invalidated.
     */
    public void collectMatchConstrainedWidgets(ConstraintWidgetContainer container) {
        ArrayList<ConstraintWidget> matchConstrainedWidgets = (ArrayList<ConstraintWidget>) first;
        matchConstrainedWidgets.clear();
        int widgetsCount = container.mChildren.size();
        for (int i = 0; i < widgetsCount; i++) {
            ConstraintWidget child = container.mChildren.get(i);
            ConstraintWidget.DimensionBehaviour[] childDimensionBehaviour = child.mListDimensionBehaviors;
            ConstraintWidget.DimensionBehaviour widthDimensionBehaviour = childDimensionBehaviour[0];
            ConstraintWidget.DimensionBehaviour heightDimensionBehaviour = childDimensionBehaviour[1];
            if (widthDimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                matchConstrainedWidgets.add(child);
            } else if (heightDimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                matchConstrainedWidgets.add(child);
            }
        }
        container.invalidateGraph();
    }

    /**
     * Runs the blocking part of each kind and leaves its result in first for end(). Failures
     * become an error item in the list for kinds 10 and 11, or the stored exception for the
     * default kind.
     */
    @Override
    public void start() {
        switch (kind) {
            case 11: {
                ArrayList<FoodDetails> details = (ArrayList<FoodDetails>) first;
                CalculatorActivity activity = (CalculatorActivity) third;
                try {
                    details.addAll(((FatSecretFoodProvider) second).getSavedMeals(activity));
                } catch (Exception e) {
                    FoodUtils.addErrorItem(activity.getString(2131886694), details);
                    String stacktrace = Log.getStackTraceString(e);
                }
                break;
            }
            // If loading throws, only the stack trace is printed and first keeps its earlier
            // value. end() then skips kind 9 when that value is null.
            case 9: {
                FoodDetails food = (FoodDetails) second;

                // details are already loaded and can be displayed immediately
                if (food.isDetailsRetrieved) {
                    first = food;
                } else {
                    try {
                        first = CalculatorActivity.loadFoodDetails((CalculatorActivity) third, food);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 10: {
                ArrayList<FoodDetails> details = (ArrayList<FoodDetails>) first;

                CalculatorActivity a = (CalculatorActivity) third;
                try {
                    final List<FoodDetails> list = (List<FoodDetails>) new EdamamFoodSearch(CalculatorActivity.baseContextOf(a))
                            .load(CalculatorActivity.originalBaseContext(a), 0, (String) second).payload;

                    FoodDetails details2 = null;

                    // Only the first search hit is kept. An empty result posts a CallbackRunner of
                    // kind 9 to the UI thread and adds nothing, so end() shows an empty list.
                    if (list.size() > 0) {
                        details2 = list.get(0);
                    }

                    if (details2 == null) {
                        a.runOnUiThread(new CallbackRunner(this, 9));
                    } else {
                        AnalyticsUtils.logSourceSelected(a, FoodSource.EDAMAM);
                        details.add(details2);
                    }
                } catch (Exception e) {
                    FoodUtils.addErrorItem(a.getString(2131886694), details);
                    String stacktrace = Log.getStackTraceString(e);
                }
                break;
            }
            default: {
                // Serializes second as a ServerUser with the client's Gson, posts it, and writes
                // the returned user_id back into that same object. getInt throws when the field is
                // absent, and the catch stores that exception in first for end() to report.
                final ApiClient client = new ApiClient((CreateSubAccountActivity) third);

                try {
                    ServerUser user = (ServerUser) second;
                    String json = client.gson.toJson(user);

                    // Send request
                    JSONObject response = client.postJson("/user/profile/initialize_sub_user", json);

                    // Store user id
                    user.user_id = response.getInt("user_id");

                    String s = response.toString();
                } catch (Exception e) {
                    this.first = e;
                }
                break;
            }
        }
    }

    /**
     * Maps each nonzero code in items to the set of its nonzero subcodes, or to null when the code
     * lists none. Returns null for an empty items array, skips entries that are not objects, and
     * lets a later duplicate code replace an earlier one. Example:
     * [{code:5,subcodes:[1,0,2]},{code:0}] gives {5=[1,2]}.
     */
    public static HashMap parseCodesWithSubcodes(JSONObject response) {
        final JSONArray codesArray = response.optJSONArray("items");
        if (codesArray.length() == 0)
            return null;

        final HashMap result = new HashMap();

        for (int i = 0; i < codesArray.length(); i++) {
            JSONObject desc = codesArray.optJSONObject(i);
            if (desc == null)
                continue;

            // optInt returns 0 when code is missing or not numeric, so such entries are dropped
            // together with explicit zeros. The same applies to subcodes below.
            int c = desc.optInt("code");
            if (c != 0) {
                final JSONArray subcodeArrays = desc.optJSONArray("subcodes");
                final Set subcodes;
                if (subcodeArrays != null && subcodeArrays.length() > 0) {
                    subcodes = new HashSet();
                    for (int j1 = 0; j1 < subcodeArrays.length(); j1++) {
                        int subc = subcodeArrays.optInt(j1);
                        if (subc != 0) {
                            subcodes.add(subc);
                        }
                    }
                } else {
                    subcodes = null;
                }
                result.put(c, subcodes);
            }
        }

        return result;
    }

    /**
     * Passes first as attemptLogin's first argument and second as its second, with null for the
     * remaining two.
     */
    @Override
    public void onOK() {
        String p = (String) second;
        String e = (String) first;
        ((LoginActivity) third).attemptLogin(e, p, null, null);
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onCancel() {
    }

}
