/*
 * Wraps one untyped object together with an integer tag so that a single class can stand in for
 * many callback and helper interfaces, including WebView messaging, billing, Facebook, Bluetooth,
 * drawers, preferences and Play Services tasks. Each constructor fixes the tag and stores the
 * object. Each method casts that object to the one type it needs, so a holder must only be handed
 * to callers whose methods match the object it was built with. The tag picks the branch in
 * onCancel, onOK, onComplete(Task) and toString. The preference methods queue writes on a
 * SharedPreferences.Editor, and nothing is stored until commitEdits runs.
 */
package app.prefs

import androidx.core.view.accessibility.AccessibilityViewCommand

import app.ui.FoodSourceClickListener

import api.ApiClient

import com.garrotix.activities.BaseActivity

import app.insulin.ble.DataReceivedHandler
import app.insulin.ble.InsulinBleManager

import app.callback.CallbackDispatcher

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CancellableContinuation

import app.emoji.EmojiTextHelperWrapper

import app.fendaria.GoogleFitSync

import kotlinx.coroutines.flow.Flow

import okhttp3.Cache
import okhttp3.OkHttpClient

import app.listeners.DispatchingCallback
import app.listeners.ManageDataActions

import logging.LineLogger

import androidx.webkit.WebViewCompat.WebMessageListener
import androidx.webkit.WebMessageCompat

import app.prefs.PrefsHelper

import prefstore.UpdateTransform

import provider.ProviderQuery

import androidx.activity.result.ActivityResultCallback

import status.StatusListener

import store.PreferenceStore

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

import app.ui2.DialogCallback
import app.ui2.PlaybackListener2
import app.ui2.UiHelper

import com.facebook.FacebookException
import com.facebook.internal.FacebookDialogFragment
import com.facebook.internal.WebDialog

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.os.ResultReceiver
import android.os.StatFs
import android.util.TypedValue
import android.view.ContentInfo
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebMessagePortImpl
import androidx.webkit.internal.WebViewFeatureInternal
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.impl.WorkDatabase

import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.garrotix.activities.ClinicianActivity
import com.garrotix.activities.CreateSubAccountActivity
import com.garrotix.activities.LoginActivity
import com.garrotix.activities.SplashActivity

import java.io.File
import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.util.Objects

import no.nordicsemi.android.ble.callback.SuccessCallback

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

class TaggedHolder : WebMessageListenerBoundaryInterface,
    OnFailureListener,
    OnCompleteListener<Void>, DialogCallback, ProviderQuery, SuccessCallback,
    LineLogger, PreferenceStore, ActivityResultCallback<Any?>, AccessibilityViewCommand,
    WebDialog.OnCompleteListener, StatusListener, PlaybackListener2 {
    /**
     * Set once by a constructor and never changed. The constructors use 12, 23, 4, 19, 21, 13 and
     * 11, and the companion uses 8. Methods compare it against 2, 3 and 19.
     */
    val kind: Int
    /**
     * The one object that every method casts; a holder built around the wrong type fails with
     * ClassCastException at the first call.
     */
    @JvmField
    var value: Any? = null

    constructor() {
        this.kind = 12
        this.value = null
    }

    /**
     * The value stays null until a caller assigns the field directly.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Builds an OkHttpClient whose disk cache lives in the app cache directory. The client is
     * stored under tag 23.
     */
    constructor(context: Context) {
        this.kind = 23
        // Picasso's Utils class was touched here only to run its static initializer.
        val file = File(context.applicationContext.cacheDir, "picasso-cache")
        // If the directory cannot be made, StatFs below may throw IllegalArgumentException, which
        // is caught so that the 5 MB default stays in force.
        if (!file.exists()) {
            file.mkdirs()
        }
        // Disk cache size: 2% of the volume, kept between 5 MB and 50 MB
        var size = 5242880L
        try {
            val fs = StatFs(file.absolutePath)
            // Takes 2% of the volume, for example 1 GiB (1073741824 bytes) / 50 = 21474836 bytes,
            // about 20 MB.
            size = fs.blockCountLong * fs.blockSizeLong / 50L
        } catch (e: IllegalArgumentException) {
        }
        // Clamps the size to between 5 MB and 50 MB: a 100 MB volume gives 2 MB, which is raised
        // to 5 MB, and a 10 GB volume gives 200 MB, which is cut to 50 MB.
        val max = Math.max(Math.min(size, 52428800L), 5242880L)
        val builder = OkHttpClient.Builder()
        builder.cache(Cache(file, max))
        val client = builder.build()
        value = client
    }

    constructor(context: Context, uri: Uri) {
        this.kind = 4
        // The resolver returns null when no provider matches the uri, which is why query and close
        // both check for null.
        this.value = context.contentResolver.acquireUnstableContentProviderClient(uri)
    }

    constructor(contentInfo: ContentInfo) {
        this.kind = 19
        this.value = contentInfo
    }

    constructor(view: TextView) {
        this.kind = 21
        this.value = EmojiTextHelperWrapper(view)
    }

    constructor(workDatabase: WorkDatabase) {
        this.kind = 13
        this.value = workDatabase
    }

    /**
     * Opens a fresh editor on the helper's SharedPreferences. The put and remove methods below
     * only queue changes on it.
     */
    constructor(helper: PrefsHelper) {
        this.kind = 11
        this.value = (helper.value as SharedPreferences).edit()
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * The flag is not stored, so the result matches the no-argument constructor: tag 12 with a
     * null value.
     */
    constructor(flag: Boolean) {
        this.kind = 12
    }

    private fun emptyStep1() {
    }

    private fun emptyStep2() {
    }

    private fun emptyStep3() {
    }

    /**
     * Valid only for holders built from a ContentInfo, as are getSource, i and j.
     */
    fun a(): ClipData {
        return (value as ContentInfo).clip
    }

    override fun onStatus(code: Int, payload: Serializable?) {
        // Only codes 6 to 8 treat the payload as a Throwable; other codes do nothing.
        when (code) {
            6, 7, 8 -> {
                val error = payload as Throwable?
            }
        }
    }

    /**
     * Expects the value to be a ProxyBillingActivityV2. It passes the billing response code back
     * through the activity's ResultReceiver and then closes the activity.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as ActivityResult
        val activity = value as ProxyBillingActivityV2
        val data = activityResult.data
        val responseCode = zze.zzf(data, "ProxyBillingActivityV2").responseCode
        // The library keeps its ResultReceiver in the private field zzd.
        val receiver = ProxyBillingActivityV2::class.java.getDeclaredField("zzd").apply { isAccessible = true }.get(activity) as ResultReceiver?
        if (receiver != null) {
            // With no result Intent, the receiver gets null extras.
            receiver.send(responseCode, if (data == null) null else data.extras)
        }
        val resultCode = activityResult.resultCode
        // Logs unless both signals show success: resultCode -1 (Activity.RESULT_OK) and
        // responseCode 0. A cancelled dialog (resultCode 0) is logged.
        if (resultCode != -1 || responseCode != 0) {
            zze.zzl(
                "ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode
            )
        }
        // Runs on every path, so the proxy activity closes whatever the outcome.
        activity.finish()
    }

    /**
     * Releases the provider client acquired by the (Context, Uri) constructor, and is a no-op when
     * none was found.
     */
    override fun close() {
        val client = value as ContentProviderClient?
        if (client != null) {
            client.release()
        }
    }

    /**
     * Wraps the transform in UpdateTransform and delegates to the wrapped PreferenceStore,
     * returning whatever that store returns.
     */
    override fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? {
        val lambda = UpdateTransform(transform, null)
        return (value as PreferenceStore).updateData(lambda, continuation)
    }

    /**
     * Sets result -1 on the host activity even when error is non-null. Null values become an empty
     * Bundle, so the Intent always carries extras. The !! throws if the fragment has no activity.
     */
    override fun onComplete(values: Bundle?, error: FacebookException?) {
        val activity: Activity = (value as FacebookDialogFragment).activity!!
        val intent = Intent()
        intent.putExtras(if (values == null) Bundle() else values)
        activity.setResult(-1, intent)
        activity.finish()
    }

    /**
     * Refreshes the clinician screen and confirms with a toast after the approval work that start
     * performs.
     */
    override fun end() {
        ClinicianActivity.defaultState
        val activity = value as ClinicianActivity
        activity.populateViews()
        UiHelper.showToast(activity, "The clinician can now monitor your data!")
    }

    /**
     * Collects each logged line into a StringBuilder, one line per call, each followed by a
     * newline.
     */
    override fun log(message: String) {
        (value as StringBuilder).append(message).append("\n")
    }

    /**
     * Writes every change queued by the put and remove methods synchronously on the calling
     * thread.
     */
    fun commitEdits() {
        (value as SharedPreferences.Editor).commit()
    }

    override fun getData(): Flow<Any?> {
        return (value as PreferenceStore).getData()
    }

    fun getSource(): Int {
        return (value as ContentInfo).source
    }

    /**
     * Declares to the WebView support library which features this listener handles. onPostMessage
     * still checks array-buffer support at run time.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    /**
     * Returns null both when no provider client was acquired and when the provider process throws
     * RemoteException. The fixed selection "query = ?" takes its value from selectionArgs.
     */
    override fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        val client = value as ContentProviderClient?
        if (client == null) {
            return null
        }
        return try {
            client.query(uri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            null
        }
    }

    fun i(): Int {
        return (value as ContentInfo).flags
    }

    fun j(): ContentInfo {
        return value as ContentInfo
    }

    /**
     * Resolves several theme attributes on the SplashActivity's theme. The drawable is loaded only
     * if its attribute resolves, and applyThemeOverride then decides whether the theme is
     * switched.
     */
    fun applySplashTheme() {
        val typedValue = TypedValue()
        val theme: Resources.Theme = (value as SplashActivity).theme
        theme.resolveAttribute(2130969990, typedValue, true)
        if (theme.resolveAttribute(2130969988, typedValue, true)) {
            theme.getDrawable(typedValue.resourceId)
        }
        theme.resolveAttribute(2130969692, typedValue, true)
        applyThemeOverride(theme, typedValue)
    }

    /**
     * Tag 3 ignores the cancel; every other tag treats the value as a CreateSubAccountActivity and
     * finishes it.
     */
    override fun onCancel() {
        when (kind) {
            3 -> {
            }
            else -> (value as CreateSubAccountActivity).finish()
        }
    }

    override fun onComplete(task: Task<Void>) {
        when (kind) {
            // Tag 2 clears the stored Google Fit account name by writing an empty string, whatever
            // the task's outcome.
            2 -> {
                val editor = (value as GoogleFitSync).context.getSharedPreferences("account_google_fit_name", 0)
                    .edit()
                editor.putString("account_google_fit_name", "")
                editor.apply()
                return
            }
            else -> {
                // Bridges the Task into a suspended coroutine. The exception is checked first, so
                // a failed task resumes with failure, a cancelled one cancels the continuation,
                // and only a successful one resumes with its result.
                val exception = task.exception
                val continuation = value as CancellableContinuation<Any?>
                if (exception == null) {
                    if (task.isCanceled) {
                        continuation.cancel(null)
                    } else {
                        continuation.resumeWith(Result.success(task.result))
                    }
                } else {
                    continuation.resumeWith(Result.failure(exception))
                }
                return
            }
        }
    }

    /**
     * Expects a DispatchingCallback whose target is ManageDataActions. It releases any orientation
     * lock on the activity and shows a long toast with a fixed string resource.
     */
    override fun onFailure(e: Exception) {
        e.message
        val drawer = (value as DispatchingCallback).target as ManageDataActions
        val app: Activity = drawer.activity
        UiHelper.scaledIcon
        app.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val activity: BaseActivity = drawer.activity
        Toast.makeText(activity, activity.resources.getString(2131886704), Toast.LENGTH_LONG).show()
    }

    override fun onNeutral() {
        kind
    }

    override fun onOK() {
        when (kind) {
            // Tag 3 opens LoginActivity from the context of the dialog's view.
            3 -> {
                val dialog = value as FoodSourceClickListener
                val intent = Intent(dialog.view.context, LoginActivity::class.java)
                dialog.view.context.startActivity(intent)
                return
            }
            else -> {
                // Every other tag starts a progress task on CreateSubAccountActivity, passing this
                // holder wrapped in a CallbackDispatcher with tag 10.
                val callback = CallbackDispatcher(this, 10)
                val activity = value as CreateSubAccountActivity
                UiHelper.showProgressTask(
                    activity,
                    callback,
                    activity.getString(2131887825),
                    activity.getString(2131887835)
                )
                return
            }
        }
    }

    /**
     * Turns a boundary-level web message into a WebMessageCompat and forwards it, together with a
     * JavaScriptReplyProxy, to the wrapped WebMessageListener.
     */
    override fun onPostMessage(
        webView: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        reply: InvocationHandler
    ) {
        val replyMsg = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val portsMsg = replyMsg.ports
        val ports = arrayOfNulls<WebMessagePortCompat>(portsMsg.size)
        // Wraps each boundary port handler in a WebMessagePortImpl, keeping the original order.
        for (i in portsMsg.indices) {
            val handler = portsMsg[i]
            val port = WebMessagePortImpl(handler)
            ports[i] = port
        }
        val payload: WebMessageCompat?
        if (WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupported()) {
            val replyMessage = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessagePayloadBoundaryInterface::class.java,
                replyMsg.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            val type = replyMessage.type
            if (type != 0) {
                if (type != 1) {
                    payload = null
                } else {
                    payload = WebMessageCompat(replyMessage.asArrayBuffer)
                }
            } else {
                payload = WebMessageCompat(replyMessage.asString)
            }
        } else {
            payload = WebMessageCompat(replyMsg.data)
        }
        if (payload != null) {
            val replyChannel: IsomorphicObjectBoundaryInterface = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                JsReplyProxyBoundaryInterface::class.java,
                reply
            ) as JsReplyProxyBoundaryInterface
            val replier = replyChannel.getOrCreatePeer { JavaScriptReplyProxyImpl(replyChannel as JsReplyProxyBoundaryInterface) } as JavaScriptReplyProxy
            (value as WebMessageListener).onPostMessage(webView, payload, sourceOrigin, isMainFrame, replier)
        }
    }

    /**
     * After the request completes, it queues a read of the indication characteristic, with a new
     * DataReceivedHandler of tag 2 handling the data.
     */
    override fun onRequestCompleted(device: BluetoothDevice) {
        val manager = (value as DataReceivedHandler).manager
        Objects.toString(InsulinBleManager.infoUuid)
        manager.readCharacteristic(manager.indicationCharacteristic).with(DataReceivedHandler(manager, 2)).enqueue()
    }

    /**
     * Keys are the index, an underscore, then the key: index 3 and key "dose" give "3_dose".
     * putForUser and removeKeyed build keys the same way.
     */
    fun putLongKeyed(index: Int, number: Long, key: String) {
        val name = index.toString() + "_" + key
        (value as SharedPreferences.Editor).putLong(name, number)
    }

    /**
     * Closes the drawer with animation only when it is open and its lock mode is not 2
     * (DrawerLayout.LOCK_MODE_LOCKED_OPEN). The return value reports whether the command acted.
     */
    override fun perform(to: View, info: AccessibilityViewCommand.CommandArguments?): Boolean {
        val drawer = value as DrawerLayout
        if (drawer.isDrawerOpen(to) && drawer.getDrawerLockMode(to) != 2) {
            drawer.closeDrawer(to, true)
            return true
        }
        return false
    }

    fun putIntPref(number: Int, key: String) {
        // Prepending "" leaves the key unchanged, so it is used as given.
        val name = "" + key
        (value as SharedPreferences.Editor).putInt(name, number)
    }

    fun putLongPref(number: Long, key: String) {
        val name = "" + key
        (value as SharedPreferences.Editor).putLong(name, number)
    }

    fun putFloat(key: String, number: Float) {
        val name = "" + key
        (value as SharedPreferences.Editor).putFloat(name, number)
    }

    /**
     * Sends the approval request on the calling thread. The approval flag is cleared only if the
     * post succeeds; on any exception the error is handed to ApiClient and the address row is
     * shown again.
     */
    override fun start() {
        val activity = value as ClinicianActivity
        val client = ApiClient(activity)
        try {
            client.postText("/user/monitor/patient_approve_link_request", activity.clinician.monitor_user_id.toString())
            activity.clinician.needs_patient_approval = false
        } catch (e: Exception) {
            ApiClient.handleError(e, activity)
            activity.addressRow.visibility = View.VISIBLE
        }
    }

    fun putStringIfEnabled(key: String, text: String?, enabled: Boolean) {
        // Queues nothing when disabled. Under SharedPreferences rules, a null text removes the
        // key.
        if (enabled) {
            val name = "" + key
            (value as SharedPreferences.Editor).putString(name, text)
        }
    }

    /**
     * Only tag 19 prints the wrapped ContentInfo; other tags use the default object form.
     */
    override fun toString(): String {
        return when (kind) {
            19 -> "ContentInfoCompat{" + (value as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    fun putBooleanPref(key: String, flag: Boolean) {
        val name = "" + key
        (value as SharedPreferences.Editor).putBoolean(name, flag)
    }

    /**
     * Same key scheme as putLongKeyed, but the write happens only when enabled is true.
     */
    fun putForUser(enabled: Boolean, key: String, index: Int, number: Long) {
        if (enabled) {
            val name = index.toString() + "_" + key
            (value as SharedPreferences.Editor).putLong(name, number)
        }
    }

    fun removeKeyed(index: Int, key: String) {
        val name = index.toString() + "_" + key
        (value as SharedPreferences.Editor).remove(name)
    }

    fun removePref(key: String) {
        val name = "" + key
        (value as SharedPreferences.Editor).remove(name)
    }

    /**
     * Switches the SplashActivity's theme only when the attribute resolves to a non-zero resource
     * id.
     */
    fun applyThemeOverride(theme: Resources.Theme, typedValue: TypedValue) {
        if (theme.resolveAttribute(2130969579, typedValue, true)) {
            val resourceId = typedValue.resourceId
            if (resourceId != 0) {
                (value as SplashActivity).setTheme(resourceId)
            }
        }
    }

    companion object {

        @JvmStatic
        fun collectionInfo(rowCount: Int, columnCount: Int, selectionMode: Int, hierarchical: Boolean): TaggedHolder {
            return TaggedHolder(
                AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, hierarchical, selectionMode),
                8
            )
        }
    }
}
