/*
 * Packs many unrelated deferred actions into one Runnable. The int type picks a branch of run(),
 * and target is the object that branch acts on, cast to whatever that branch expects. A target of
 * the wrong class therefore fails only when the action runs, with a ClassCastException. Several
 * branches read or write private fields and methods of library classes through hidden, setHidden,
 * callHidden and callHiddenIo. These helpers search the target's class and then its superclasses
 * by name. Types 20 and 28 always throw, and so does every type the switch does not list.
 */
package app.fendaria;

import app.ui2.PressHighlightTouchListener;
import app.ui2.PlaybackListener;
import app.ui2.PlaybackListener2;
import app.ui2.UiHelper;
import app.ui2.AdHolder;
import app.ui2.BitmapCache;
import app.listeners.ManageDataActions;
import com.garrotix.activities.BaseActivity;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.database.FoodTask;
import app.billing.tasks.SystemIdDao;
import app.compat.ActionRunnable2;
import app.ui.BackgroundColorTask;
import com.facebook.FacebookSdk;
import com.facebook.appevents.InternalAppEventsLogger;
import androidx.customview.widget.ViewDragHelper;
import com.garrotix.R;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.widget.AutoScrollHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessTokenManager;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.appevents.internal.SessionInfo;
import com.facebook.appevents.internal.SessionLogger;
import com.facebook.internal.Validate;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2Base;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.fragments.CircleGaugeView;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.DonutChartView;
import com.garrotix.fragments.MainMenu;
import com.garrotix.fragments.PieChartFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ConnectionPool;
import okhttp3.internal.cache.DiskLruCache;
import okio.Okio;

public final class ActionRunnable implements Runnable {
    /**
     * Cast in run() to the class the chosen type expects. For an unlisted type, it must be an
     * Exception or null, since the default branch wraps it in a RuntimeException.
     */
    public final Object target;

    /**
     * Selects the branch of run(). Only values 0 to 28 have their own branch.
     */
    public final int type;

    public ActionRunnable(Object target, int i) {
        this.type = i;
        this.target = target;
    }

    @Override
    public final void run() {
        DataInputFragment dataInputFragment;
        ManageDataActivity manageDataActivity;
        ManageDataActions manageDataActions;
        switch (this.type) {
            case 0:
                try {
                    // Runs on the thread that initClient starts. It needs a client already built,
                    // and any failure, including a null client, is swallowed, so the cached name
                    // simply stays unset.
                    DropboxSessionBase.accountName = DropboxSessionBase.client.users().getCurrentAccount().getName().getDisplayName();
                    TaggedHolder accountPrefs = PrefsHelper.edit((BaseActivity) target, "mPrefs");
                    // Persists the name so that the next initClient finds it in mPrefs and does
                    // not start another lookup.
                    accountPrefs.putStringIfEnabled(DropboxSessionBase.ACCOUNT_PREF_NAME, DropboxSessionBase.accountName, true);
                    accountPrefs.commitEdits();
                } catch (Exception ignored) {
                }
                return;
            case 1: {
                // The flow is: get or build the client, fetch and store the display name, create
                // the two folders, then report enabled. Each failure path reports disabled to the
                // callback, if one is set, before leaving.
                manageDataActivity = (ManageDataActivity) target;
                // Leaving this block reports Dropbox as disabled
                noClient:
                {
                    try {
                        try {
                            DbxClientV2Base dbxClient = DropboxSessionBase.client;
                            if (dbxClient != null) {
                                DropboxSessionBase.accountName = dbxClient.users().getCurrentAccount().getName().getDisplayName();
                            } else {
                                // Builds the client only if an access token is stored. Without
                                // one, client stays null and the labelled break below reports
                                // Dropbox as disabled.
                                DropboxSessionBase.initClient(manageDataActivity);
                                DbxClientV2Base newClient = DropboxSessionBase.client;
                                if (newClient == null) {
                                    break noClient;
                                }
                                DropboxSessionBase.accountName = newClient.users().getCurrentAccount().getName().getDisplayName();
                            }
                            TaggedHolder accountPrefs2 = PrefsHelper.edit(manageDataActivity, "mPrefs");
                            accountPrefs2.putStringIfEnabled(DropboxSessionBase.ACCOUNT_PREF_NAME, DropboxSessionBase.accountName, true);
                            accountPrefs2.commitEdits();
                        } catch (DbxException e) {
                            // A failed name lookup shows the error, turns Dropbox off and stops,
                            // so the folders are never created.
                            UiHelper.showToastOnMain(manageDataActivity, "Error retrieving account name: " + e.getMessage());
                            manageDataActions = DropboxSessionBase.callback;
                            if (manageDataActions != null) {
                                manageDataActions.setDropboxEnabled(false);
                            }
                            return;
                        }
                        try {
                            // Errors here, for example when a folder already exists, are ignored,
                            // so they do not stop Dropbox from being reported as enabled.
                            DropboxSessionBase.client.files().createFolder(DropboxSessionBase.FOLDER);
                            DropboxSessionBase.client.files().createFolder(DropboxSessionBase.BACKUP);
                        } catch (DbxException ignored) {
                        }
                    } catch (Throwable th) {
                        // For any other throwable, the callback still hears that Dropbox is
                        // disabled before the throwable propagates.
                        manageDataActions = DropboxSessionBase.callback;
                        if (manageDataActions != null) {
                            manageDataActions.setDropboxEnabled(false);
                        }
                        throw th;
                    }
                    manageDataActions = DropboxSessionBase.callback;
                    if (manageDataActions != null) {
                        manageDataActions.setDropboxEnabled(true);
                    }
                    return;
                }
                manageDataActions = DropboxSessionBase.callback;
                if (manageDataActions != null) {
                    manageDataActions.setDropboxEnabled(false);
                }
                return;
            }
            case 2:
                // The value1 of target holds the BatchSyncTask whose progress dialog is updated.
                // The value2 of target holds the Activity that supplies the string resource.
                SystemIdDao systemIdDao = (SystemIdDao) this.target;
                ((BatchSyncTask) systemIdDao.getValue1()).progressDialog.setMessage(((Activity) systemIdDao.getValue2()).getResources().getString(R.string.db_upload_prepare));
                return;
            case 3:
                CircleGaugeView circleGaugeView = (CircleGaugeView) this.target;
                long maxRadius = circleGaugeView.maxRadius;
                // Grows the radius linearly with elapsed time in long arithmetic, truncating. For
                // example, 250 ms elapsed of a 1000 ms duration with maxRadius 100 gives
                // 250*100/1000 = 25.
                circleGaugeView.currentRadius = ((circleGaugeView.currentTime - circleGaugeView.startTime) * maxRadius) / circleGaugeView.durationMillis;
                circleGaugeView.invalidate();
                return;
            case 4:
                BackgroundColorTask backgroundColorTask = (BackgroundColorTask) this.target;
                dataInputFragment = backgroundColorTask.fragment;
                // Passes one fewer attempt than the task holds, so each run moves the highlight's
                // remaining count down by one.
                dataInputFragment.highlightInput(backgroundColorTask.colorRes, backgroundColorTask.requestCode, backgroundColorTask.attempts - 1);
                return;
            case 5:
                ((DonutChartView) this.target).invalidate();
                return;
            case 6:
                ((MainMenu) this.target).scrollView.scrollTo(0, 0);
                return;
            case 7:
                PieChartFragment pieChartFragment = (PieChartFragment) this.target;
                // Does nothing once the fragment is detached. Otherwise it renders the selected
                // slice at the container's current size, shows that bitmap, and redraws the chart.
                if (pieChartFragment.getActivity() != null) {
                    Activity activity = pieChartFragment.getActivity();
                    if (activity != null) {
                        pieChartFragment.cachedBitmap = BitmapCache.renderViewToBitmap(activity, pieChartFragment.selectedSlice, pieChartFragment.chartView, pieChartFragment.chartContainer.getWidth(), pieChartFragment.chartContainer.getHeight());
                    }
                    pieChartFragment.bitmapView.setImageBitmap(pieChartFragment.cachedBitmap);
                    pieChartFragment.chartView.invalidate();
                    return;
                }
                return;
            case 8:
                ((Ringtone) this.target).stop();
                return;
            case 9:
                ((NotificationManager) ((Context) this.target).getSystemService("notification")).cancel(444);
                return;
            case 10:
                ViewPager viewPager = (ViewPager) this.target;
                // Sets the pager's private scroll state to 0, which is ViewPager's idle state, and
                // then calls populate so the pager lays out its pages again.
                callHidden(viewPager, "setScrollState", new Class<?>[]{int.class}, 0);
                callHidden(viewPager, "populate", new Class<?>[0]);
                return;
            case 11:
                try {
                    // Blocks the thread this runs on for two seconds. An interrupt during the
                    // sleep skips the target's run entirely.
                    Thread.sleep(2000L);
                    ((ActionRunnable2) this.target).run();
                    return;
                } catch (InterruptedException ignored) {
                    return;
                }
            case 12:
                while (true) {
                    // The pool's cleanup returns how long to wait before the next pass. A value of
                    // -1 ends the loop, and 0 calls cleanup again at once.
                    long waitNanos = (long) callHidden(this.target, "cleanup", new Class<?>[]{long.class}, System.nanoTime());
                    if (waitNanos == -1L) {
                        return;
                    }
                    if (waitNanos > 0L) {
                        // Object.wait takes milliseconds plus leftover nanoseconds. For example,
                        // 2,500,000 ns splits into 2 ms and 500,000 ns.
                        long waitMillis = waitNanos / 1000000L;
                        long remainingNanos = waitNanos - (1000000L * waitMillis);
                        synchronized (((ConnectionPool) this.target)) {
                            try {
                                ((ConnectionPool) this.target).wait(waitMillis, (int) remainingNanos);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            case 13:
                AutoScrollHelper autoScrollHelper = (AutoScrollHelper) this.target;
                // One animation frame of a list auto-scroll. It reposts itself with
                // postOnAnimation while scrolling should continue, and clears mAnimating to stop.
                if ((boolean) hidden(autoScrollHelper, "mAnimating")) {
                    if ((boolean) hidden(autoScrollHelper, "mNeedsReset")) {
                        // After a reset request, the scroller restarts from now with no stop time,
                        // and its stop value is set to 0.5.
                        setHidden(autoScrollHelper, "mNeedsReset", false);
                        Object scroller = hidden(autoScrollHelper, "mScroller");
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        setHidden(scroller, "mStartTime", currentAnimationTimeMillis);
                        setHidden(scroller, "mStopTime", -1L);
                        setHidden(scroller, "mDeltaTime", currentAnimationTimeMillis);
                        setHidden(scroller, "mStopValue", 0.5f);
                    }
                    Object activeScroller = hidden(autoScrollHelper, "mScroller");
                    // Scrolling ends once a stop time is set and the ramp-down period after it has
                    // passed.
                    if ((long) hidden(activeScroller, "mStopTime") > 0 && AnimationUtils.currentAnimationTimeMillis() > (long) hidden(activeScroller, "mStopTime") + (int) hidden(activeScroller, "mEffectiveRampDown")) {
                        setHidden(autoScrollHelper, "mAnimating", false);
                        return;
                    }
                    if ((boolean) callHidden(autoScrollHelper, "shouldAnimate", new Class<?>[0])) {
                        if ((boolean) hidden(autoScrollHelper, "mNeedsCancel")) {
                            setHidden(autoScrollHelper, "mNeedsCancel", false);
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Action 3 is MotionEvent.ACTION_CANCEL. It is sent to the list once,
                            // on the first scrolling frame after a request, so the list abandons
                            // its own touch handling.
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            ((View) hidden(autoScrollHelper, "mTarget")).onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                        if ((long) hidden(activeScroller, "mDeltaTime") == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        // Reads the scroller's ramp value for now. mDeltaTime is then advanced, so
                        // elapsed covers only the time since the previous frame.
                        float interpolated = (float) callHidden(activeScroller, "getValueAt", new Class<?>[]{long.class}, currentAnimationTimeMillis2);
                        long elapsed = currentAnimationTimeMillis2 - (long) hidden(activeScroller, "mDeltaTime");
                        setHidden(activeScroller, "mDeltaTime", currentAnimationTimeMillis2);
                        ((ListView) hidden(autoScrollHelper, "mTarget")).scrollListBy((int) (((float) elapsed) * (interpolated * 4.0f + -4.0f * interpolated * interpolated) * (float) hidden(activeScroller, "mTargetVelocityY")));
                        ((View) hidden(autoScrollHelper, "mTarget")).postOnAnimation(this);
                        return;
                    }
                    setHidden(autoScrollHelper, "mAnimating", false);
                    return;
                }
                return;
            case 14:
                flushPending();
                return;
            case 15:
                long currentTimeMillis = System.currentTimeMillis();
                Activity adActivity = (Activity) this.target;
                TaggedHolder interstitialPrefs = PrefsHelper.edit(adActivity, "INTERSTITIAL_PREFS");
                // Stores the show time before the ad is shown, so the time is recorded even if
                // show() throws.
                interstitialPrefs.putLongPref(currentTimeMillis, "INTERSTITIAL_LAST_TIME");
                interstitialPrefs.commitEdits();
                AdHolder.interstitialAd.show(adActivity);
                return;
            case 16:
                ((Activity) this.target).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return;
            case 17:
                FoodTask foodTask = (FoodTask) this.target;
                try {
                    try {
                        ((ProgressDialog) foodTask.second).dismiss();
                    } catch (Exception e2) {
                        BitmapDrawable scaledIcon = UiHelper.scaledIcon;
                        e2.getMessage();
                    }
                    return;
                } finally {
                    ((PlaybackListener) foodTask.first).end();
                }
            case 18:
                FoodTask foodTask2 = (FoodTask) this.target;
                try {
                    try {
                        View view = (View) foodTask2.second;
                        if (view != null) {
                            // A null view is skipped, and end() still runs.
                            view.setVisibility(View.GONE);
                        }
                    } catch (Exception e3) {
                        BitmapDrawable scaledIcon = UiHelper.scaledIcon;
                        e3.getMessage();
                    }
                    return;
                } finally {
                    ((PlaybackListener2) foodTask2.first).end();
                }
            case 19:
                ((PressHighlightTouchListener) this.target).confirm();
                return;
            case 20:
                // A timeout task private to the billing client; the served client runs it itself.
                throw new UnsupportedOperationException("BillingClient internal timeout task");
            case 21:
                Bundle bundle = new Bundle();
                // Flags each Facebook library as present for the implicit initialize event.
                bundle.putInt("core_lib_included", 1);
                bundle.putInt("login_lib_included", 1);
                bundle.putInt("share_lib_included", 1);
                bundle.putInt("places_lib_included", 1);
                bundle.putInt("messenger_lib_included", 1);
                bundle.putInt("applinks_lib_included", 1);
                bundle.putInt("marketing_lib_included", 1);
                bundle.putInt("all_lib_included", 1);
                bundle.putInt("billing_client_lib_included", 1);
                try {
                    // The billing service flag is added only when that class can be loaded.
                    Class.forName("com.android.vending.billing.IInAppBillingService");
                    bundle.putInt("billing_service_lib_included", 1);
                } catch (ClassNotFoundException ignored) {
                }
                ((InternalAppEventsLogger) this.target).logEventImplicitly("fb_sdk_initialize", bundle);
                return;
            case 22:
                ViewDragHelper.Callback dragCallback = (ViewDragHelper.Callback) this.target;
                // Peeks a drawer from the edge this callback watches. Gravity 3 is left and 5 is
                // right.
                int edgeSize = ((ViewDragHelper) hidden(dragCallback, "mDragger")).getEdgeSize();
                int absGravity = (int) hidden(dragCallback, "mAbsGravity");
                boolean leftEdge = absGravity == 3;
                DrawerLayout drawerLayout = (DrawerLayout) hidden(dragCallback, "this$0");
                View drawer;
                int childLeft;
                if (leftEdge) {
                    drawer = (View) callHidden(drawerLayout, "findDrawerWithGravity", new Class<?>[]{int.class}, 3);
                    // Slides the drawer so that only edgeSize pixels show. For example, a
                    // 300-pixel left drawer with a 20-pixel edge gets a left of -280. A
                    // 1080-pixel-wide layout puts a right drawer at 1060.
                    childLeft = (drawer != null ? -drawer.getWidth() : 0) + edgeSize;
                } else {
                    drawer = (View) callHidden(drawerLayout, "findDrawerWithGravity", new Class<?>[]{int.class}, 5);
                    childLeft = drawerLayout.getWidth() - edgeSize;
                }
                // Acts only when a drawer exists on that side and is hidden further than the peek
                // position.
                if (drawer != null && ((leftEdge && drawer.getLeft() < childLeft) || (!leftEdge && drawer.getLeft() > childLeft))) {
                    // Lock mode 0 is DrawerLayout's unlocked mode. A locked drawer never peeks.
                    if (drawerLayout.getDrawerLockMode(drawer) != 0) {
                        return;
                    }
                    DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
                    ((ViewDragHelper) hidden(dragCallback, "mDragger")).smoothSlideViewTo(drawer, childLeft, drawer.getTop());
                    setHidden(layoutParams, "isPeeking", true);
                    drawerLayout.invalidate();
                    // Closes the drawer on the opposite side, so only one drawer is out at a time.
                    View otherDrawer = (View) callHidden(drawerLayout, "findDrawerWithGravity", new Class<?>[]{int.class}, absGravity == 3 ? 5 : 3);
                    if (otherDrawer != null) {
                        drawerLayout.closeDrawer(otherDrawer, true);
                    }
                    // Sends one cancel to every child. The flag ensures the cancel is not sent
                    // again while it stays set.
                    if (!(boolean) hidden(drawerLayout, "mChildrenCanceledTouch")) {
                        long uptimeMillis2 = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent2 = MotionEvent.obtain(uptimeMillis2, uptimeMillis2, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            drawerLayout.getChildAt(i).dispatchTouchEvent(cancelEvent2);
                        }
                        cancelEvent2.recycle();
                        setHidden(drawerLayout, "mChildrenCanceledTouch", true);
                        return;
                    }
                    return;
                }
                return;
            case 23:
                ((SystemIdDao) this.target).addViewObservers();
                return;
            case 24:
                // Settles the drag helper back to the idle state.
                ((ViewDragHelper) this.target).abort();
                return;
            case 25:
                deliverResult();
                return;
            case 26:
                clearFacebookSession();
                return;
            case 27:
                ((AccessTokenManager) this.target).refreshCurrentAccessToken(null);
                return;
            case 28:
                // A task private to the Facebook SDK's internals, which the served SDK runs itself.
                throw new UnsupportedOperationException("Facebook SDK internal task");
            default:
                // Every type the switch does not list lands here. target must then be an Exception
                // or null, which becomes the cause.
                throw new RuntimeException((Exception) this.target);
        }
    }

    /**
     * Runs wholly under the target's monitor. An IOException from trimToSize() sets
     * mostRecentTrimFailed but still lets the second step run. A failure there sets
     * mostRecentRebuildFailed and replaces the journal writer with a buffered blackhole sink.
     */
    private void flushPending() {
        synchronized (((DiskLruCache) this.target)) {
            DiskLruCache cache = (DiskLruCache) this.target;
            // Does nothing until the cache is initialized, or after it is closed.
            if ((boolean) hidden(cache, "initialized") && !(boolean) hidden(cache, "closed")) {
                try {
                    callHiddenIo(cache, "trimToSize");
                } catch (IOException ignored) {
                    setHidden(this.target, "mostRecentTrimFailed", true);
                }
                try {
                    if ((boolean) callHiddenIo(this.target, "journalRebuildRequired")) {
                        callHiddenIo(this.target, "rebuildJournal");
                        // Resets the redundant-operation count once the journal has been
                        // rewritten, so the next rebuild check counts from zero.
                        setHidden(this.target, "redundantOpCount", 0);
                    }
                } catch (IOException ignored) {
                    DiskLruCache failedCache = (DiskLruCache) this.target;
                    setHidden(failedCache, "mostRecentRebuildFailed", true);
                    okio.Sink sink = Okio.blackhole();
                    // After this, journal writes go nowhere, but calls that write to the journal
                    // no longer fail.
                    setHidden(failedCache, "journalWriter", Okio.buffer(sink));
                }
            }
        }
    }

    /**
     * The pending value is taken and reset to NOT_SET under mDataLock, but setValue() is called
     * outside the lock. A value set meanwhile is kept for the next delivery.
     */
    private void deliverResult() {
        Object value;
        synchronized (hidden(this.target, "mDataLock")) {
            value = hidden(this.target, "mPendingData");
            setHidden(this.target, "mPendingData", hidden(this.target, "NOT_SET"));
        }
        callHidden(this.target, "setValue", new Class<?>[]{Object.class}, value);
    }

    /**
     * Stored session and source-application keys are cleared only when the counter is at or below
     * zero. apply() writes them asynchronously. The tracker's currentFuture is cleared on every
     * call. target is the name of the paused activity.
     */
    private void clearFacebookSession() {
        ActivityLifecycleTracker tracker = ActivityLifecycleTracker.INSTANCE;
        // Session data is cleared only when no activity is counted as being in the foreground.
        if (((AtomicInteger) hidden(tracker, "foregroundActivityCount")).get() <= 0) {
            SessionLogger.logDeactivateApp((String) this.target, (SessionInfo) hidden(tracker, "currentSession"), (String) hidden(tracker, "appId"));
            Set loggingBehaviors = FacebookSdk.getLoggingBehaviors();
            Validate.sdkInitialized();
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
            edit.remove("com.facebook.appevents.SessionInfo.sessionStartTime");
            edit.remove("com.facebook.appevents.SessionInfo.sessionEndTime");
            edit.remove("com.facebook.appevents.SessionInfo.interruptionCount");
            edit.remove("com.facebook.appevents.SessionInfo.sessionId");
            edit.apply();
            Validate.sdkInitialized();
            SharedPreferences.Editor edit2 = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).edit();
            edit2.remove("com.facebook.appevents.SourceApplicationInfo.callingApplicationPackage");
            edit2.remove("com.facebook.appevents.SourceApplicationInfo.openedByApplink");
            edit2.apply();
            setHidden(tracker, "currentSession", null);
        }
        synchronized (hidden(tracker, "currentFutureLock")) {
            setHidden(tracker, "currentFuture", null);
        }
    }

    /**
     * The field of that name declared by owner's class or its nearest superclass declaring it;
     * the libraries these actions come from keep it private.
     */
    public static Field hiddenField(Object owner, String name) {
        // Walks from the runtime class upward, so a subclass field hides a superclass field of the
        // same name.
        for (Class<?> cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // The IllegalStateException names both the field and the owner's class, which helps when a
        // library changes its private fields.
        throw new IllegalStateException("No field " + name + " in " + owner.getClass().getName());
    }

    /** Reads a library field the library keeps private. */
    public static Object hidden(Object owner, String name) {
        try {
            return hiddenField(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a library field the library keeps private. */
    public static void setHidden(Object owner, String name, Object value) {
        try {
            hiddenField(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a library method the library keeps private. A checked exception it throws comes out
     * wrapped in an UndeclaredThrowableException.
     */
    public static Object callHidden(Object owner, String name, Class<?>[] types, Object... args) {
        // Parameter types must match the declaration exactly, so primitives need int.class or
        // long.class, not their wrapper classes.
        for (Class<?> cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            Method method;
            try {
                method = cls.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ignored) {
                continue;
            }
            method.setAccessible(true);
            try {
                return method.invoke(owner, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Unchecked exceptions and errors from the invoked method are rethrown as they
                // are. Only checked exceptions get wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new UndeclaredThrowableException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No method " + name + " in " + owner.getClass().getName());
    }

    /** Calls a private library method without arguments that may throw an IOException. */
    public static Object callHiddenIo(Object owner, String name) throws IOException {
        try {
            return callHidden(owner, name, new Class<?>[0]);
        } catch (UndeclaredThrowableException e) {
            // Restores the IOException that callHidden wrapped. Any other checked cause stays
            // wrapped.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }
}
