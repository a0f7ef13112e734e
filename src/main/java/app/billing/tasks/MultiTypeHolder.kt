/*
 * Two untyped slots, primary and secondary, hold different objects depending on which constructor
 * built the instance, and each method casts them to the types it expects. A method therefore works
 * only on an instance made by the matching constructor; any other pairing fails with a
 * ClassCastException. The roles include encoding a numbered setting into bytes, wrapping an
 * action-mode callback, reading work tags through Room, running a clinician search, mapping taps
 * onto a body map, sending billing log events, merging window insets across ViewPager pages, and
 * removing a saved BLE device.
 */
package app.billing.tasks

import android.bluetooth.BluetoothManager
import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.appcompat.view.ActionMode
import androidx.room.InvalidationTracker
import androidx.room.RoomSQLiteQuery
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.ViewPager
import androidx.work.impl.WorkDatabase_Impl

import com.google.android.datatransport.Encoding
import com.google.android.datatransport.cct.CCTDestination
import com.google.android.datatransport.runtime.TransportRuntime
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzli
import com.google.android.gms.internal.play_billing.zzlk
import com.google.android.gms.internal.play_billing.zzlq
import com.google.gson.Gson
import com.garrotix.activities.CalculatorActivity
import com.garrotix.activities.CliniciansSearchActivity
import com.garrotix.activities.InjectionSitesActivity
import com.garrotix.activities.ManageDataActivity
import com.garrotix.comm.dto.ble.BLEDevice
import com.garrotix.receivers.CGMNoRecentDataBroadcastReceiver

import delegate.ThemeDelegate
import delegate.AnimationEndListener
import androidx.appcompat.app.AppCompatCallback

import api.ApiClient
import app.ble.BleServiceStarter
import app.emoji.EmojiEditableFactory
import app.emoji.EmojiTextWatcher
import app.listeners.ActionRunnable
import app.ui.callbacks.CallbackRunner
import app.ui.BodyMapView
import bodymap.SiteCallback
import app.ui2.DialogCallback
import app.ui2.PlaybackListener2
import app.util.StringUtils
import text.StringBuilders
import app.prefs.PrefsHelper
import billing.BillingTransport
import transport.EventTransformer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max

import no.nordicsemi.android.ble.BleManager

/**
 * Each constructor fixes which types primary and secondary hold, and those types decide which
 * methods can be called afterwards.
 */
class MultiTypeHolder : OnApplyWindowInsetsListener, PlaybackListener2, ActionMode.Callback, DialogCallback, SiteCallback {

    /**
     * Usually the main target of an instance, such as a setting name, a callback, a database, a
     * Rect or a billing context. It stays mutable because start() overwrites it with a search
     * result.
     */
    @JvmField
    var primary: Any? = null
    /**
     * The companion object of primary. It is assigned exactly once, in every constructor.
     */
    @JvmField
    val secondary: Any?

    constructor (enabledAction: Int, vararg values: Int) {
        // The codes are stored as one string joined by "__,__", so values 5 and 10 become
        // "5__,__10". toBytes() splits this string back into the separate values.
        secondary = TextUtils.join("__,__", Array(values.size) { values[it].toString() })
        // The setting code is stored by name. Any code outside 1 to 6 throws a
        // NullPointerException, so no instance exists for unknown codes.
        primary = when(enabledAction) {
            TEMPERATURE_PREFERENCES -> "TEMPERATURE_PREFERENCES"
            BLE_PREFERENCES -> "BLE_PREFERENCES"
            SCREEN_ORIENTATION -> "SCREEN_ORIENTATION"
            EVENT_TRANSFER -> "EVENT_TRANSFER"
            REMOVE_BOND -> "REMOVE_BOND"
            DEEP_SLEEPER -> "DEEP_SLEEPER"
            else -> throw NullPointerException()
        }
    }

    constructor (tables: Array<String>, observer: InvalidationTracker.Observer) {
        secondary = observer
        primary = tables
    }

    constructor (activity: CliniciansSearchActivity?) {
        secondary = activity
    }

    /**
     * This generic pairing backs the action-mode methods (a wrapped callback plus a ThemeDelegate)
     * and onOK() (a device address plus a ProfileTaskRunner). Note that the order is reversed: the
     * first argument goes into secondary.
     */
    constructor (first: Any?, second: Any?) {
        secondary = first
        primary = second
    }

    /**
     * Builds the billing logger. The log methods later send through the BillingTransport in
     * secondary, tagged with the zzku value in primary.
     */
    constructor (context: Context?, a1: zzku?) {
        val billingTransport = BillingTransport()
        try {
            TransportRuntime.initialize(context)
            billingTransport.transport = TransportRuntime.getInstance().newFactory(CCTDestination.INSTANCE)
                .getTransport("PLAY_BILLING_LIBRARY", zzlk::class.java, Encoding.of("proto"), EventTransformer(12))
        } catch (e: Throwable) {
            // Any failure while setting up the transport runtime is swallowed. The transport is
            // simply marked disabled, so construction itself never throws for this reason.
            billingTransport.disabled = true
        }
        secondary = billingTransport
        primary = a1
    }

    /**
     * Attaches an emoji text watcher to the EditText and installs a process-wide editable factory
     * on it.
     */
    constructor (context: EditText)

    {
        secondary = EmojiTextWatcher(context)
        primary = context
        (primary as EditText).addTextChangedListener(secondary as TextWatcher)
        // Double-checked locking makes sure the shared factory is created only once, even when
        // several EditTexts are set up concurrently.
        if (EmojiEditableFactory.instance == null) {
            synchronized(EmojiEditableFactory.lock) {
                if (EmojiEditableFactory.instance == null) {
                    val factory = EmojiEditableFactory()
                    try {
                        // The class is looked up without being initialised. If the lookup fails,
                        // the watcher class is left unset and the factory is still published.
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout\$ChangeWatcher", false,
                            EmojiEditableFactory::class.java.classLoader)
                    } catch (e: Throwable) {
                        // the factory also works without the change watcher class
                    }
                    EmojiEditableFactory.instance = factory
                }
            }
        }
        context.setEditableFactory(EmojiEditableFactory.instance)
    }

    constructor (b1 : ViewPager?) {
        secondary = b1
        // This Rect is scratch space reused by every onApplyWindowInsets call, so its contents do
        // not carry over between calls in any meaningful way.
        primary = Rect()
    }

    constructor (a1 : WorkDatabase_Impl) {
        primary = a1
        // primary keeps the WorkDatabase_Impl that getTags() queries.
        secondary = BolusSession(a1, 6)
        ReportGenerator(a1, 20)
    }

    constructor (a1 : CalculatorActivity?) {
        secondary = a1
        primary = null
    }

    /**
     * The wrapped callback is told first. After that, any pending hide is cancelled, the
     * action-mode view fades to alpha 0, the support callback is notified, the mode is cleared and
     * the insets are requested again.
     */
    override fun onDestroyActionMode(unused: ActionMode?) {
        (primary as ActionMode.Callback).onDestroyActionMode(unused)
        with (secondary as ThemeDelegate) {
            if (hideAction != null) window.decorView.removeCallbacks(hideRunnable)
            if (actionModeView != null) {
                animator?.cancel()
                val fadeOut = ViewCompat.animate(actionModeView)
                fadeOut.alpha(0f)
                animator = fadeOut
                // The previous animator is cancelled before the new fade-out is stored, so only
                // one animation runs on the view at a time.
                fadeOut.setListener(AnimationEndListener(this@MultiTypeHolder, 2))
            }
            (supportCallback as AppCompatCallback).onSupportActionModeFinished(actionMode)
            actionMode = null
            ViewCompat.requestApplyInsets(actionBarContainer)
            finishActionMode()
        }
    }

    override fun onCreateActionMode(unused: ActionMode?, menu: Menu?): Boolean {
        // Insets are requested again on the action-bar container before the call is delegated. The
        // return value is whatever the wrapped callback decides.
        ViewCompat.requestApplyInsets((secondary as ThemeDelegate).actionBarContainer)
        return (primary as ActionMode.Callback).onCreateActionMode(unused, menu)
    }

    override fun onPrepareActionMode(m: ActionMode?, m2: Menu?): Boolean {
        return (primary as ActionMode.Callback).onPrepareActionMode(m, m2)
    }

    override fun onActionItemClicked(didplay: ActionMode?, msg: MenuItem?): Boolean {
        return (primary as ActionMode.Callback).onActionItemClicked(didplay, msg)
    }

    /**
     * The query returns the distinct tags for one work spec. An unknown id gives an empty list.
     */
    fun getTags(workSpecId: String?): ArrayList<String> {
        val sql = "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?"
        val roomSQLiteQuery = RoomSQLiteQuery.acquire(sql, 1)
        roomSQLiteQuery.bindString(1, workSpecId)
        (primary as WorkDatabase_Impl).assertNotSuspendingTransaction()
        val cursor: Cursor =
            (primary as WorkDatabase_Impl).query(roomSQLiteQuery, null)
        return try {
            val result: ArrayList<String> =
                ArrayList(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0))
            }
            result
        } finally {
            cursor.close()
            roomSQLiteQuery.release()
        }
    }

    /**
     * The search result is stored in primary, replacing the activity-independent slot. Failures
     * are passed to ApiClient.handleError and leave primary unchanged.
     */
    override fun start() {
        val activity = secondary as CliniciansSearchActivity
        try {
            val apiClient = ApiClient(activity)
            primary = apiClient.searchClinicians(activity.searchEditText.text.toString(), activity.selectedFilter)
        } catch (e: Exception) {
            ApiClient.handleError(e, activity)
        }
    }

    /**
     * The follow-up runner is posted to the activity's UI thread, so the UI is updated only there.
     */
    override fun end() {
        val runner = CallbackRunner(this, 16)
        (secondary as CliniciansSearchActivity).runOnUiThread(runner)
    }

    /**
     * Encodes the stored setting as little-endian bytes whose length depends on the setting's
     * position in SETTING_NAMES.
     */
    fun toBytes(): ByteArray {
        val byteVal = (secondary as String).split("__,__")
        val key = primary as String

        // the buffer size and the encoding depend on the setting's ordinal
        val byteArray: ByteBuffer = ByteBuffer.allocate(when(SETTING_NAMES.indexOf(key)) {
            // EVENT_TRANSFER (position 0) takes a 4-byte int, TEMPERATURE_PREFERENCES (3) takes 3
            // bytes, BLE_PREFERENCES (4) takes 2 bytes, and every other setting takes a single
            // byte.
            0 -> 4
            3 -> 3
            4 -> 2
            else -> 1
        })
        byteArray.order(ByteOrder.LITTLE_ENDIAN)

        when(SETTING_NAMES.indexOf(key)) {
            // BLE_PREFERENCES writes the low byte and then the high byte. For example, 300
            // (0x012C) becomes 0x2C, 0x01. Any bits above 16 are dropped.
            4 -> {
                val value = Integer.parseInt(byteVal[0])
                byteArray.put((value and 0xFF).toByte())
                byteArray.put((value shr 8 and 0xFF).toByte())
            }
            0 -> byteArray.putInt(Integer.parseInt(byteVal[0]))
            else -> {
                // Each stored value must fit in a signed byte, otherwise parseByte throws. More
                // values than the allocated size causes a BufferOverflowException.
                byteVal.forEach {
                    byteArray.put(java.lang.Byte.parseByte(it))
                }
            }
        }
        return byteArray.array()
    }

    override fun onPointerTap(x: Float, y: Float) {
        // A tap at exactly (0, 0) is ignored.
        if (x == 0f && y == 0f) {
            return
        }

        val loc = IntArray(2)
        val pointer: View = primary as BodyMapView
        pointer.getLocationInWindow(loc)
        val activity = secondary as InjectionSitesActivity
        val widthRatio = activity.snapshot!!.width.toFloat() / pointer.width
        val heightRatio = activity.snapshot!!.height.toFloat() / pointer.height
        // The larger of the two ratios scales window coordinates into snapshot pixels, and dx/dy
        // remove the centring margin. Example: a 1000x2000 snapshot in a 500x500 view gives a
        // ratio of 4 and dx 125, so a tap at x 300 with the view at 0 maps to (300-125)*4 = 700.
        val bodyAspectRatio = max(widthRatio, heightRatio)
        val dx = (pointer.width - activity.snapshot!!.width / bodyAspectRatio) * 0.5f
        val dy = (pointer.height - activity.snapshot!!.height / bodyAspectRatio) * 0.5f

        val point = ((x - loc[0] - dx) * bodyAspectRatio).toInt() to ((y - loc[1] - dy) * bodyAspectRatio).toInt()
        val bodyView = activity.bodyView
        val px = point.first.toFloat()
        val py = point.second.toFloat()
        val mode = bodyView.mode
        val dots = bodyView.frontDots
        // Mode 0 searches the front dots and mode 1 the back dots. Any other mode searches the
        // front first and then passes that result, with 500f, into a search over the back dots.
        val nearest = when (mode) {
            0 -> {
                bodyView.nearestDot(px, py, 0f, null, dots)
            }

            1 -> {
                bodyView.nearestDot(px, py, 0f, null, bodyView.backDots)
            }

            else -> {
                val mirrored = bodyView.backDots
                val front =
                    bodyView.nearestDot(px, py, 0f, null, dots)
                bodyView.nearestDot(px, py, 500f, front, mirrored)
            }
        }

        // Invoke the action based on the index of the pressed site
        if (activity.siteIndex == nearest.index) {
            // Tapping the already selected site only clears the selection. Tapping any other site
            // selects it and records both the site and its index.
            activity.clearSelection()
        } else {
            activity.clearSelection()
            activity.bodyView.selectDot(nearest)
            activity.selectedSite = nearest
            activity.siteIndex = nearest.index
        }
    }

    /**
     * A null event is skipped. Otherwise a new message is built with the primary context and this
     * event and sent through the transport; any Throwable is logged rather than thrown.
     */
    fun logCallbackEvent(event: zzjz?) {
        if (event == null) {
            return
        }
        try {
            val firstversion: zzli = zzlk.zzc()
            firstversion.zzo(primary as zzku?)
            firstversion.zza(event)
            (secondary as BillingTransport).send(firstversion.zzf() as zzlk)
        } catch (SV: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", SV)
        }
    }

    fun logErrorEvent(event: zzkd?) {
        if (event == null) {
            return
        }
        try {
            val firstlambda: zzli = zzlk.zzc()
            firstlambda.zzo(primary as zzku?)
            firstlambda.zzm(event)
            (secondary as BillingTransport).send(firstlambda.zzf() as zzlk )
        } catch (SV: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", SV)
        }
    }

    /**
     * Unlike the other two log methods, the event is passed on even when it is null. Errors are
     * logged the same way.
     */
    fun logSessionEvent(event: zzlq?) {
        try {
            val y = secondary as BillingTransport
            val firstlambda: zzli = zzlk.zzc()
            firstlambda.zzo(primary as zzku?)
            firstlambda.zzp(event )
            y.send(firstlambda.zzf() as zzlk)
        } catch (SV: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", SV)
        }
    }

    /**
     * When the ViewPager's own handling consumes the insets, they are returned unchanged.
     * Otherwise every page receives the same insets, and the Rect keeps the smallest value per
     * side.
     */
    override fun onApplyWindowInsets(paramView: View, unused: WindowInsetsCompat): WindowInsetsCompat {
        val applied = ViewCompat.onApplyWindowInsets(paramView, unused)
        if (applied.isConsumed) {
            return applied
        }
        val viewPagerPadding = primary as Rect
        viewPagerPadding.left = applied.systemWindowInsetLeft
        viewPagerPadding.top = applied.systemWindowInsetTop
        viewPagerPadding.right = applied.systemWindowInsetRight
        viewPagerPadding.bottom = applied.systemWindowInsetBottom
        val s = secondary as ViewPager
        val j = s.childCount
        for (paramInt in 0 until j) {
            val unused = ViewCompat.dispatchApplyWindowInsets(s.getChildAt(paramInt), applied)
            // Taking the minimum means the result is whatever the most-consuming page left. For
            // example, a top of 50 drops to 0 if any page consumes it.
            viewPagerPadding.left = Math.min(unused.systemWindowInsetLeft, viewPagerPadding.left)
            viewPagerPadding.top = Math.min(unused.systemWindowInsetTop, viewPagerPadding.top)
            viewPagerPadding.right = Math.min(unused.systemWindowInsetRight, viewPagerPadding.right)
            viewPagerPadding.bottom = Math.min(unused.systemWindowInsetBottom, viewPagerPadding.bottom)
        }
        // The merged per-side minimums replace the system window insets that are returned to the
        // parent.
        return applied.replaceSystemWindowInsets(viewPagerPadding.left, viewPagerPadding.top, viewPagerPadding.right, viewPagerPadding.bottom)
    }

    override fun onCancel() {
    }

    override fun onNeutral() {
    }

    /**
     * Removes the device at the stored address: its BLE manager is disconnected and closed, its
     * saved entry is removed, the saved list is rewritten as JSON, and a UI runnable is then
     * posted.
     */
    override fun onOK() {
        val h = secondary as ProfileTaskRunner
        val activity = h.target as ManageDataActivity
        val starter = BleServiceStarter.instance
        val address: String? = primary as String?
        if (starter != null) {
            val d = starter.service
            val managerMap = d.bleManagers
            val toRemove: BleManager? = managerMap.remove(address) as BleManager?
            if (toRemove != null) {
                toRemove.disconnect().enqueue()
                toRemove.close()
                // The service leaves the foreground only when removing this device left no
                // managers at all.
                if (managerMap.size == 0) {
                    d.stopForeground(true)
                }
            }
        }
        // This value is never used after being assigned.
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bleDevices = BleServiceStarter.getSavedDevices(activity)
        for (bleDevice in bleDevices) {
            val name: String = bleDevice.name.lowercase(Locale.getDefault())
            val mac: String = bleDevice.address
            // A saved device whose name starts with "miao" or "blu" cancels the alarm only
            // when its address matches.
            if (mac == address && (name.startsWith("miao") || name.startsWith("blu"))) {
                CGMNoRecentDataBroadcastReceiver.cancelNoRecentDataAlarm(activity)
                break
            }
        }
        // The saved list is rewritten even when no manager was found for this address.
        bleDevices.remove(BLEDevice(address))
        val gsonBuilder = Gson()
        val list = gsonBuilder.toJson(bleDevices)
        val prefs = PrefsHelper.edit(activity, "BLE_DEVICES_PREFS")
        // The list is stored as JSON under "BLE_DEVICE_LIST", and commitEdits() writes it out.
        prefs.putStringIfEnabled("BLE_DEVICE_LIST", list, true)
        prefs.commitEdits()
        val runner = ActionRunnable(this, 9)
        (h.target as ManageDataActivity).runOnUiThread(runner)
    }

    companion object {
        /**
         * These codes are the enabledAction values accepted by the first constructor.
         */
        const val EVENT_TRANSFER = 1
        const val SCREEN_ORIENTATION = 2
        const val REMOVE_BOND = 3
        const val TEMPERATURE_PREFERENCES = 4
        const val BLE_PREFERENCES = 5
        const val DEEP_SLEEPER = 6

        /** Setting names in code order: a setting's position here is its code minus one. */
        private val SETTING_NAMES = listOf("EVENT_TRANSFER", "SCREEN_ORIENTATION", "REMOVE_BOND",
            "TEMPERATURE_PREFERENCES", "BLE_PREFERENCES", "DEEP_SLEEPER")
    }
}
