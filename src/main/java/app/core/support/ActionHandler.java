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

import h.P_2;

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

/**
 * One class serves many unrelated roles, selected by kind; first, second and third hold different
 * types for each kind, so every cast below assumes the kind set by the constructor that built the
 * object. start() and end() treat any kind other than 9, 10 and 11 as the sub-account case.
 */
public final class ActionHandler implements PlaybackListener, ValueInputCallback, DialogCallback {
    public static ActionHandler instance;
    public static ActionHandler secondaryInstance;

    public ActionHandler(final HashMap a, final HashMap b, final HashMap a1, final String s, final String s1, final String s2) {
        kind = 0;
        first = a;
        second = b;
        third = a1;
    }

    public Object second;
    public Object first;
    public Object third;

    public int kind;

    /**
     * first holds the list filled by collectMatchConstrainedWidgets, second is the measure object
     * reused by measureWidget, and third is the container that applyWidgetSize updates.
     */
    public ActionHandler(v.e_2 container) {
        kind = 15;
        first = new ArrayList<>();
        second = new w.b_2();
        third = container;
    }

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
     * Kind 4 leaves first null; every other kind starts with an empty queue.
     */
    public ActionHandler(int kind) {
        this.kind = kind;

        if (kind != 4) {
            first = new LinkedList<>();
        }
    }


    /**
     * first, second and third must be assigned before the loop. findEmojiMatch reads second.extra,
     * and hasEmojiGlyph reads third. Each string is matched with emojiCount 1 and isButton true,
     * so only its first match is reported and no glyph check runs.
     */
    public ActionHandler(ActionDialogHandler activity, CallbackAdapter adapter, b0.e_2 emojiCompat, Set uniqueEmojis) {
        kind = 6;
        first = adapter;
        second = activity;
        third = emojiCompat;
        if (!uniqueEmojis.isEmpty()) {
            Iterator<int[]> it = uniqueEmojis.iterator();
            while (it.hasNext()) {
                int[] codePoints = it.next();
                String emoji = new String(codePoints, 0, codePoints.length);
                Y0.a_2 emojiMetadata = new Y0.a_2(emoji);
                findEmojiMatch(emoji, 0, emoji.length(), 1, true, emojiMetadata);
            }
        }
    }

    public ActionHandler(TaggedHolder number) {
        kind = 5;
        first = number;
        second = Choreographer.getInstance();
        third = new androidx.dynamicanimation.animation.a_2(this);
    }

    public ActionHandler(Context context, String key, CachedSettings s) {
        kind = 7;

        first = context;
        second = key;
        third = s;
    }

    public ActionHandler(Context context, LocationManager manager) {
        kind = 8;

        third = new P_2();
        first = context;
        second = manager;
    }

    public ActionHandler(CalculatorActivity activity, FatSecretFoodProvider provider) {
        this.kind = 11;
        third = activity;
        second = provider;
        first = new ArrayList<FoodDetails>();
    }

    public ActionHandler(CalculatorActivity activity, String s) {
        kind = 10;
        third = activity;
        second = s;
        first = new ArrayList<FoodDetails>();
    }

    /**
     * first, second and third end up index-aligned: country codes, options and display names.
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
            final Locale loc = new Locale("", countryCodes[i]);
            final String countryName = loc.getDisplayCountry();

            String abr = countryCodes[i];
            final Option item = new Option();
            item.label = countryName;
            item.value = abr;

            options[i] = item;
        }

        // After sorting, codes and names are rewritten in option order, so first no longer keeps
        // the original ISO order.
        Arrays.sort(options, new SortComparator(3));
        for (i = 0; i < options.length; i++) {
            simCountry.equalsIgnoreCase(options[i].value);

            countryNames[i] = options[i].label;
            countryCodes[i] = options[i].value;
        }
    }

    /**
     * The serving update is posted 200 ms later on readIntentAction. A background search starts
     * only for a filter with non-blank text or a barcode, with the feature flag on and a network
     * connection. filter.value must be non-null whenever filter is.
     */
    @Override
    public void onValueEntered(String message, float value) {
        CalculatorActivity activity = (CalculatorActivity) third;

        activity.screenArea.postDelayed(new FoodServingUpdater(this, message, value), 200L);
        FoodFilter filter = activity.foodFilter;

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
     * Both maps hold keys with null values. The maps become second and third; first stays null and
     * kind is 0.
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

    public static synchronized ActionHandler getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Requires second to be a non-empty list of SkuDetails with no null entry, and third to be the
     * extra-parameter object.
     */
    public Y0.f_2 buildBillingFlowParams() {
        boolean hasDetailsToFetch = second != null && !((ArrayList<?>) second).isEmpty();

        if (!hasDetailsToFetch) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }

        if (hasDetailsToFetch) {
            if (((ArrayList<?>) second).contains(null)) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
            // With several SKUs, all must share the type of the first one and the package name of
            // the first one. A pair is exempt whenever either of them has type "play_pass_subs".
            if (((ArrayList<?>) second).size() > 1) {
                SkuDetails oldDetails = (SkuDetails) ((ArrayList<?>) second).get(0);
                String type = oldDetails.a();
                ArrayList<SkuDetails> detailsList = (ArrayList<SkuDetails>) second;

                int size = detailsList.size();
                int k = 0;
                while (k < size) {
                    SkuDetails sku = detailsList.get(k);
                    if (!type.equals("play_pass_subs") && !sku.a().equals("play_pass_subs") && !type.equals(sku.a())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                    ++k;
                }

                String packageName2 = oldDetails.b.optString("packageName");
                detailsList = (ArrayList<SkuDetails>) second;
                int s = detailsList.size();
                int j = 0;
                while (j < s) {
                    SkuDetails sku = detailsList.get(j);
                    if (!type.equals("play_pass_subs") && !sku.a().equals("play_pass_subs") && !packageName2.equals(sku.b.optString("packageName"))) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                    ++j;
                }
            }
        }

        Y0.f_2 billingFlowParams = new Y0.f_2();
        billingFlowParams.a = hasDetailsToFetch && !((ArrayList<SkuDetails>) second).get(0).b.optString("packageName").isEmpty();
        billingFlowParams.b = (String) first;

        Y0.d_2 extraParams = (Y0.d_2) third;
        boolean hasOldToken = !TextUtils.isEmpty((String) extraParams.c) || !TextUtils.isEmpty(null);
        boolean hasOrigId = !TextUtils.isEmpty(null);

        if (hasOldToken && hasOrigId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }

        // When extraParams.a is false, extraParams.c must be a non-empty string, or this throws.
        if (!extraParams.a) {
            if (!hasOldToken && !hasOrigId) {
                throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
            }
        }

        Y0.e_2 subParams = new Y0.e_2();
        subParams.b = (String) extraParams.c;
        subParams.a = extraParams.b;
        billingFlowParams.c = subParams;
        ArrayList<?> detailsList = (ArrayList<?>) second;
        // The list is copied, so later changes to second do not alter the built parameters.
        billingFlowParams.e = detailsList != null ? new ArrayList<SkuDetails>((ArrayList<SkuDetails>) detailsList) : new ArrayList<SkuDetails>();
        billingFlowParams.d = zzco.zzl();

        return billingFlowParams;

    }

    /**
     * Deletes a whole span in one keystroke. With isKeyDown true, a span starting at the cursor is
     * removed; with it false, a span ending at the cursor is removed. A span containing the cursor
     * is removed either way. For span 2..4 with the cursor at 4 and isKeyDown false, chars 2..4
     * are deleted. Only the first matching span is deleted.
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

        b0.u_2[] spans = editable.getSpans(selectionStart, selectionEnd,
                b0.u_2.class);
        if (spans != null && spans.length > 0) {
            for (b0.u_2 span : spans) {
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
     * Kinds 10 and 11 replace the activity's food list with whatever start() collected, including
     * any error item.
     */
    @Override
    public void end() {
        switch (kind) {
            case 11: {
                CalculatorActivity context = (CalculatorActivity) third;

                context.foodResults.clear();

                context.foodResults.addAll((ArrayList<FoodDetails>) first);

                context.postCallback(null);
                break;
            }
            case 9: {
                FoodDetails de = (FoodDetails) first;

                if (de != null && de.servings != null && de.food != null) {

                    CalculatorActivity activity = (CalculatorActivity) third;

                    // A meal asks for confirmation and shows its ingredient count. Other foods
                    // with one serving are added directly, and foods with several servings open a
                    // picker.
                    if (de.food.food_type.equalsIgnoreCase("meal")) {
                        FoodDetails de2 = (FoodDetails) first;

                        activity.getClass();

                        ProfileTaskRunner startAddActivity = new ProfileTaskRunner(activity, 8, de2, false);
                        String order = activity.getString(2131886241);
                        String size = activity.getString(2131886240, "" + Integer.toString(de2.ingredients.size()));

                        String PositiveButton = activity.getString(2131886467);
                        String NegativeButton = activity.getString(2131886459);

                        UiHelper.showAlertDialog(activity, startAddActivity, order, size, PositiveButton, NegativeButton, false);
                    } else {
                        BitmapDrawable icon = UiHelper.scaledIcon;

                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            if (((FoodDetails) first).servings.size() == 1) {
                                // One serving size
                                Serving serving = ((FoodDetails) first).servings.get(0);
                                Food food = ((FoodDetails) first).food;
                                // A serving counts as weight-based when its name is not in
                                // FoodRepository.units.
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
     * The result is cached in the low two bits of metadata.c: 0 means not checked yet, 1 means no
     * glyph and 2 means glyph present. The bit with value 4 is kept unchanged when the cache is
     * written.
     */
    public boolean hasEmojiGlyph(CharSequence sequence, int start, int end, b0.t_2 metadata) {
        // glyph state not checked yet
        if ((metadata.c & 3) == 0) {
            androidx.core.view.M_2 emoji = metadata.c();
            int offset = emoji.a(8);
            if (offset != 0) {
                ((ByteBuffer) emoji.d).getShort(offset + emoji.a);
            }
            b0.e_2 er = (b0.e_2) this.third;

            er.getClass();
            ThreadLocal local = b0.e_2.b;
            if (local.get() == null) {
                local.set(new StringBuilder());
            }
            // One builder per thread is reused and cleared before each use, so calls on different
            // threads do not share text.
            StringBuilder builder = (StringBuilder) local.get();
            builder.setLength(0);
            for (int i = start; i < end; i++) {
                builder.append(sequence.charAt(i));
            }
            TextPaint paint = er.a;
            String text = builder.toString();
            int ignored = E.h_2.a;
            boolean result2 = E.g_2.a(paint, text);

            int mask = metadata.c & 4;

            metadata.c = result2 ? mask | 2 : mask | 1;
        }
        boolean dostuff = (metadata.c & 3) == 2;

        return dostuff;
    }

    /**
     * second is one measure object reused for every widget. Every input field is overwritten
     * before container.b runs, and j is reset afterwards so that no strategy carries over to the
     * next call.
     */
    public boolean measureWidget(int horizontalMeasureStrategy, androidx.constraintlayout.widget.f_2 container, v.d_2 widget) {
        ((w.b_2) second).a = widget.p0[0];
        ((w.b_2) second).b = widget.p0[1];
        ((w.b_2) second).c = widget.q();
        ((w.b_2) second).d = widget.k();
        ((w.b_2) second).i = false;
        ((w.b_2) second).j = horizontalMeasureStrategy;
        boolean horizontalMatchParent = ((w.b_2) second).a == 3;
        boolean verticalMatchParent = ((w.b_2) second).b == 3;
        boolean horizontalUseRatio = horizontalMatchParent && widget.W > 0.0f;
        boolean verticalUseRatio = verticalMatchParent && widget.W > 0.0f;
        int[] constraintSet = widget.t_3;
        // When a dimension behaviour is 3, W is positive and the matching constraintSet entry is
        // 4, behaviour 1 is passed to container.b instead.
        if (horizontalUseRatio && constraintSet[0] == 4) {
            ((w.b_2) second).a = 1;
        }
        if (verticalUseRatio && constraintSet[1] == 4) {
            ((w.b_2) second).b = 1;
        }
        container.b(widget, (w.b_2) second);
        widget.O(((w.b_2) second).e);
        widget.L(((w.b_2) second).f);
        widget.E = ((w.b_2) second).h;
        widget.I(((w.b_2) second).g);
        ((w.b_2) second).j = 0;

        // i is cleared above, so true here can only come from container.b.
        return ((w.b_2) second).i;
    }

    /**
     * Walks the text one code point at a time through the emoji trie in state. It stops at limit,
     * after emojiCount reported matches, or once matcher.b returns false. cursor must be below
     * limit, because the first code point is read before the loop checks anything.
     */
    public Object findEmojiMatch(CharSequence charSequence, int cursor, int limit, int emojiCount, boolean isButton, b0.m_2 matcher) {
        b0.n_2 state = new b0.n_2((b0.q_2) ((ActionDialogHandler) second).extra);
        int currentCodePoint = Character.codePointAt(charSequence, cursor);
        boolean result = true;
        int matchStart = cursor;
        int start = cursor;
        int charCount = 0;
        while (start < limit && charCount < emojiCount && result) {
            SparseArray mSubMap = state.c.a;
            b0.q_2 node;
            if (mSubMap == null) {
                node = null;
            } else {
                node = (b0.q_2) mSubMap.get(currentCodePoint);
            }

            // 1: flush, 2: advance, 3: emit the matched emoji
            int action;

            if (state.a != 2) {
                if (node == null) {
                    state.a();
                    action = 1;
                } else {
                    action = 2;
                    state.a = 2;
                    state.c = node;
                    state.f = 1;
                }

            } else if (node != null) {
                action = 2;
                state.c = node;
                state.f++;
            } else if (currentCodePoint == 0xFE0E) {
                // text presentation selector
                state.a();
                action = 1;
            } else if (currentCodePoint != 0xFE0F) {
                b0.q_2 nodeCandidate = state.c;
                if (nodeCandidate.b == null) {
                    state.a();
                    // A single code point that reached a trie node is emitted only when state.b()
                    // accepts it. Longer sequences are emitted as soon as they end on a node that
                    // has metadata.
                    action = 1;
                } else if (state.f == 1) {
                    if (!state.b()) {
                        state.a();
                        action = 1;
                    } else {
                        state.d = state.c;
                        state.a();
                        action = 3;
                    }
                } else {
                    state.d = nodeCandidate;
                    state.a();
                    action = 3;
                }
            } else {
                // emoji presentation selector
                action = 2;
            }
            state.e = currentCodePoint;
            switch (action) {
                // Advance: the code point extended the current sequence, so move past it.
                // Character.charCount makes a surrogate pair advance two chars.
                case 2:
                    start += Character.charCount(currentCodePoint);
                    if (start < limit) {
                        currentCodePoint = Character.codePointAt(charSequence, start);
                    }
                    break;
                // Emit: start is not advanced, so the code point that ended this sequence is
                // examined again as the possible start of the next one.
                case 3:
                    if (isButton || !hasEmojiGlyph(charSequence, matchStart, start, state.d.b)) {
                        result = matcher.b(charSequence, matchStart, start, state.d.b);
                        // Only reported matches count toward emojiCount. A sequence skipped
                        // because it already has a glyph does not use up the count.
                        charCount++;
                    }
                    matchStart = start;
                    break;
                // Flush: restart one code point after where the failed candidate began. For "x😀"
                // with matchStart 0, the restart is at 1, and from a surrogate-pair start at 0 it
                // is at 2.
                case 1:
                    start = Character.charCount(Character.codePointAt(charSequence, matchStart)) + matchStart;
                    if (start < limit) {
                        currentCodePoint = Character.codePointAt(charSequence, start);
                    }
                    matchStart = start;
                    break;
            }
        }
        // A sequence still open when the loop reaches limit is never emitted inside the loop, so
        // it is handled here under the same rules.
        if (state.a == 2
                && state.c.b != null
                && (state.f > 1 || state.b())
                && charCount < emojiCount && result) {
            if (isButton || !hasEmojiGlyph(charSequence, matchStart, start, state.c.b)) {
                matcher.b(charSequence, matchStart, start, state.c.b);
            }
        }
        return matcher.getResult();
    }

    /**
     * b0 and c0 are zeroed while O(m) and L(n) run, then restored with negatives clamped to 0. For
     * example, b0 = -5 is restored as 0.
     */
    public void applyWidgetSize(v.e_2 container, int horizontalMeasureStrategy, int m, int n) {
        int max = container.b0;
        int max2 = container.c0;
        container.b0 = 0;
        container.c0 = 0;
        container.O(m);
        container.L(n);
        if (max < 0) {
            container.b0 = 0;
        } else {
            container.b0 = max;
        }
        if (max2 < 0) {
            container.c0 = 0;
        } else {
            container.c0 = max2;
        }

        ((v.e_2) third).t0 = horizontalMeasureStrategy;

        ((v.e_2) third).U();
    }

    /**
     * Refills first with the children whose width or height behaviour is 3. A child with both is
     * added only once.
     */
    public void collectMatchConstrainedWidgets(v.e_2 container) {
        ArrayList<v.d_2> matchConstrainedWidgets = (ArrayList<v.d_2>) first;
        matchConstrainedWidgets.clear();
        int widgetsCount = container.q0.size();
        for (int i = 0; i < widgetsCount; i++) {
            v.d_2 child = (v.d_2) container.q0.get(i);
            int[] childDimensionBehaviour = child.p0;
            int widthDimensionBehaviour = childDimensionBehaviour[0];
            int heightDimensionBehaviour = childDimensionBehaviour[1];
            if (widthDimensionBehaviour == 3) {
                matchConstrainedWidgets.add(child);
            } else if (heightDimensionBehaviour == 3) {
                matchConstrainedWidgets.add(child);
            }
        }
        container.s0.b = true;
    }

    /**
     * start() fills first and end() reads it, so end() must run after start() has finished.
     */
    @Override
    public void start() {
        switch (kind) {
            case 11: {
                ArrayList<FoodDetails> details = (ArrayList<FoodDetails>) first;
                CalculatorActivity activity = (CalculatorActivity) third;
                try {
                    // On failure an error item is added instead of a result, so end() still
                    // replaces the list and shows the error.
                    details.addAll(((FatSecretFoodProvider) second).getSavedMeals(activity));
                } catch (Exception e) {
                    FoodUtils.addErrorItem(activity.getString(2131886694), details);
                    String stacktrace = Log.getStackTraceString(e);
                }
                break;
            }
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
                    // Only the first search result is kept. With no result, CallbackRunner kind 9
                    // is posted to the UI thread and nothing is added.
                    final List<FoodDetails> list = (List<FoodDetails>) new EdamamFoodSearch(CalculatorActivity.baseContextOf(a))
                            .load(CalculatorActivity.originalBaseContext(a), 0, (String) second).payload;

                    FoodDetails details2 = null;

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
                    // Any failure is kept in first; end() treats a null first as success.
                    this.first = e;
                }
                break;
            }
        }
    }

    /**
     * The response must contain an "items" array. An empty array returns null, not an empty map.
     * Entries that are not objects are skipped, as are codes that are missing, non-numeric or 0.
     * Subcodes are null when absent or empty, zeros are dropped, and a repeated code replaces the
     * earlier entry. For example, {"items":[{"code":5,"subcodes":[1,0,2]},{"code":0}]} gives
     * {5:[1,2]}. If every subcode is 0, the set is empty rather than null.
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
     * first and second are passed to attemptLogin in that order.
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
