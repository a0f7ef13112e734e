/*
 * Groups several UI callbacks, a two-step background task and signed HTTP POST calls to a remote
 * REST API behind one object, whose meaning comes from kind, arg and owner. Each constructor sets
 * kind and stores what later callbacks cast arg and owner to, so an instance works only with the
 * callbacks that match how it was built. For kind 8 and the default kind, end() reads what start()
 * left in arg, so start() must run first. The API methods sign a URL through OAuthSigner into a
 * fresh ActionDialogHandler, then post what it holds with postRequest or postJson, and each turns
 * any failure into ApiException.
 */
package app.billing.tasks

import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import androidx.work.impl.WorkDatabase_Impl
import api.ApiClient
import app.ble.BleServiceStarter
import app.ble.sensor.OAuthSigner
import app.clicks.CallbackAdapter
import app.database.FatSecretFoodProvider
import app.fendaria.NightscoutSync
import com.garrotix.activities.BaseActivity
import app.oauth.util.CommonUtils
import app.ui.GlucoseChartView
import app.prefs.PrefsHelper
import app.ui.callbacks.CallbackRunner
import app.ui2.DialogCallback
import app.ui2.ItemPickListener
import app.ui2.ListEntry
import app.ui2.PlaybackListener
import app.ui2.PlaybackListener2
import app.ui2.UiHelper
import com.garrotix.activities.BleDeviceScanActivity
import com.garrotix.activities.CliniciansListActivity
import com.garrotix.activities.GraphboardActivity
import com.garrotix.activities.ManageDataActivity
import com.garrotix.activities.SplashActivity
import com.garrotix.comm.dto.ble.BLEDevice
import api.ApiException
import app.work.executor.TaskExecutor
import androidx.appcompat.app.AppCompatActivity
import news.FeatureFlags
import news.TagHandler
import runnables.StartWorkRunnable
import android.text.SpannableStringBuilder
import emoji.SpanInfo
import spans.SpanWrapper
import spans.Task2
import app.work.runtime.CallbackRegistry
import app.work.runtime.WorkToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import org.json.JSONObject
import org.json.JSONTokener

// Serves several callback roles; kind picks the role where start() and end() differ.
class ActionRunner : Task2, PlaybackListener, PlaybackListener2, ItemPickListener,
    DialogCallback,
    TagHandler {

    /**
     * Selects the role: 8 means the clinician list in start() and end(), and any other value takes
     * the data-sync branch there.
     */
    @JvmField
    val kind: Int
    /**
     * Role-dependent payload: input for some callbacks (chart, device, text, registry) and output
     * for others (built span text, loaded list, sync error message).
     */
    @JvmField
    var arg: Any? = null
    /**
     * Usually the activity the callbacks act on; the API methods instead cast it to String and
     * pass it to the signer after arg.
     */
    @JvmField
    var owner: Any? = null

    constructor(kind: Int) { this.kind = kind }
    constructor(processor: CallbackRegistry, workTaskExecutor: TaskExecutor) : this(2) {
        this.arg = processor; this.owner = workTaskExecutor
    }
    constructor(listener: WorkDatabase_Impl) : this(0) {
        this.arg = listener; this.owner = BolusSession(listener, 3)
    }
    constructor(listener: CliniciansListActivity) : this(8) { this.owner = listener }
    constructor(listener: BaseActivity, item: Any?, kind: Int) : this(kind) {
        this.owner = listener; this.arg = item
    }
    constructor(text: CharSequence?, owner: Any?, kind: Int) : this(kind) {
        this.arg = text; this.owner = owner
    }
    constructor(listener: AppCompatActivity, kind: Int) : this(kind) {
        this.owner = listener; this.arg = null
    }

    companion object {
        /**
         * Posts params as the raw body and returns the whole reply with a newline after every
         * line, so a one-line reply a=1 comes back as a=1 plus a newline. Any exception, including
         * the IOException HttpURLConnection raises for an error status, becomes the same generic
         * ApiException.
         */
        @JvmStatic
        @Throws(ApiException::class)
        fun postRequest(url: String?, params: String?): String {
            val response = StringBuffer()
            try {
                val url2 = URL(url)
                val urlConnection = url2.openConnection() as HttpURLConnection
                urlConnection.doOutput = true
                urlConnection.doInput = true
                urlConnection.requestMethod = "POST"

                // Declared outside the inner try so the finally can close whichever streams were
                // opened; one still null is skipped.
                var os: OutputStreamWriter? = null
                var input: BufferedReader? = null
                try {
                    os = OutputStreamWriter(urlConnection.outputStream)
                    os.write(params)
                    os.flush()
                    input = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    while (true) {
                        val responseLine = input.readLine() ?: break
                        response.append(responseLine).append("\n")
                    }
                } finally {
                    os?.close()
                    input?.close()
                    urlConnection.disconnect()
                }
            } catch (e: Exception) {
                Log.getStackTraceString(e)
                throw ApiException("An unknown error occurred: 'please try again later'")
            }
            return response.toString()
        }

        /**
         * Same exchange as postRequest, but the whole body must parse as one JSON object; a parse
         * failure is also caught and surfaces as the generic ApiException.
         */
        @JvmStatic
        @Throws(ApiException::class)
        fun postJson(url: String?, params: String?): JSONObject {
            try {
                val url3 = URL(url)
                val conn = url3.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.requestMethod = "POST"
                var os: OutputStreamWriter? = null
                var input: BufferedReader? = null
                val response = StringBuilder()
                try {
                    os = OutputStreamWriter(conn.outputStream)
                    os.write(params)
                    os.flush()
                    input = BufferedReader(InputStreamReader(conn.inputStream))
                    while (input.readLine()?.also { response.append(it).append("\n") } != null);
                } finally {
                    os?.close()
                    input?.close()
                    conn.disconnect()
                }
                val js = JSONTokener(response.toString())
                return JSONObject(js)
            } catch (e: Exception) {
                throw ApiException("An unknown error occurred: 'please try again later'")
            }
        }
    }

    /**
     * Records the check time and clears the shared checking flag; onNewsLoaded writes the same
     * time key.
     */
    override fun onCheckComplete() {
        val activity = owner as SplashActivity
        val prefs = PrefsHelper.edit(activity.baseContext)
        prefs.putLongPref(System.currentTimeMillis(), "PREF_NEWS_LAST_TIME_CHECK")
        prefs.commitEdits()
        FeatureFlags.checking = false
    }

    /**
     * Adds one SpanWrapper over i to i2 on a copy of str kept in arg, so repeated calls pile spans
     * onto the same builder that getResult() returns.
     */
    override fun handleSpan(
        str: CharSequence,
        i: Int,
        i2: Int,
        spanInfo: SpanInfo
    ): Boolean {
        // Infos with flag bit 4 set are skipped; if that happens on the first call, arg stays
        // null.
        if ((spanInfo.flags and 4) > 0) return true
        // The copy is made only once; non-Spannable text is wrapped first so the builder can hold
        // spans.
        arg = arg ?: SpannableStringBuilder(str as? Spannable ?: SpannableString(str))

        // The span factory held in owner must be present
        owner as CallbackAdapter
        val span = SpanWrapper(spanInfo)
        (arg as SpannableStringBuilder).setSpan(span, i, i2, 33)
        return true
    }

    /**
     * Like onCheckComplete, but also stores both unread counts taken from the FeatureFlags in arg
     * before committing.
     */
    override fun onNewsLoaded(list: ArrayList<*>?) {
        val activity = owner as SplashActivity
        val prefs = PrefsHelper.edit(activity.baseContext)
        prefs.putLongPref(System.currentTimeMillis(), "PREF_NEWS_LAST_TIME_CHECK")
        prefs.putIntPref((arg as FeatureFlags).unreadCount, "PREF_NEWS_UNREAD_COUNT")
        prefs.putIntPref((arg as FeatureFlags).unreadImportantCount, "PREF_NEWS_UNREAD_IMPORTANT_COUNT")
        prefs.commitEdits()
        FeatureFlags.checking = false
    }

    /**
     * Maps menu keys to scale indices: 100 to 0, 110 to 1, 120 to 2, 130 to 3; any other key
     * changes nothing.
     */
    override fun onItemPicked(item: ListEntry) {
        val id = item.key
        val chart = arg as GlucoseChartView
        val activity = owner as GraphboardActivity
        when (id) {
            100 -> activity.setGraphScale(chart, 0)
            110 -> activity.setGraphScale(chart, 1)
            120 -> activity.setGraphScale(chart, 2)
            130 -> activity.setGraphScale(chart, 3)
        }
    }

    override fun end() {
        when (kind) {
            8 -> {
                val activity = owner as CliniciansListActivity
                // Kind 8 hands itself with 15 to CallbackRunner on the UI thread, after start()
                // has stored the list in arg.
                val task = CallbackRunner(this, 15)
                activity.runOnUiThread(task)
            }
            else -> {
                // Default kind: arg holds the sync error message and is null after a clean sync,
                // so a toast appears only on failure.
                val errorMsg = arg as String?
                if (errorMsg != null) {
                    UiHelper.showToast(owner as ManageDataActivity, errorMsg)
                }
            }
        }
    }

    @Throws(ApiException::class)
    fun getFood(foodId: String): JSONObject {
        var url = FatSecretFoodProvider.host("https://platform.fatsecret.com") + "/rest/server.api?method=food.get.v2"
        url = url + "&format=json" + "&food_id=" + foodId
        return try {
            val foodUrl = URL(url)
            val settings = ActionDialogHandler(1)
            // The signer gets arg and owner with no token pair; host, text and extra of settings
            // are then read as the POST target, the body and the signature, which is URL-encoded
            // and appended.
            OAuthSigner.sign(foodUrl, arg as String?, owner as String?, null, null, settings)
            val response = postJson(settings.host as String?, (settings.text as String?) + "&" + "oauth_signature" + "=" + URLEncoder.encode(settings.extra as String?, "utf-8"))
            response
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("An unknown error occurred: 'please try again later'")
        }
    }

    override fun getResult(): Any? = arg as SpannableStringBuilder?

    @Throws(ApiException::class)
    fun getSavedMealItems(mealId: String, token: String?, tokenSecret: String?): JSONObject {
        // Same signing flow as getFood, but the token and token secret also go to the signer;
        // mealId is inserted unencoded.
        var url = FatSecretFoodProvider.host("https://platform.fatsecret.com") + "/rest/server.api?method=saved_meal_items.get&saved_meal_id=$mealId"
        url = url + "&format=json"
        return try {
            val foodUrl = URL(url)
            val settings = ActionDialogHandler(1)
            OAuthSigner.sign(foodUrl, arg as String?, owner as String?, token, tokenSecret, settings)
            val response = postJson(settings.host as String?, (settings.text as String?) + "&" + "oauth_signature" + "=" + URLEncoder.encode(settings.extra as String?, "utf-8"))
            response
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("An unknown error occurred: 'please try again later'")
        }
    }

    /**
     * The third argument goes into the URL as oauth_verifier, and the first two reach the signer
     * in the token and token-secret positions; the reply is read as form text, not JSON.
     */
    fun getAccessToken(
        tokenSecret: String?,
        pin: String?,
        token: String?
    ): Array<String?> {
        return try {
            val sb = StringBuilder(FatSecretFoodProvider.host("https://www.fatsecret.com") + "/oauth/access_token")
            sb.append("?oauth_verifier=").append(token)
            val url = URL(sb.toString())
            val settings = ActionDialogHandler(1)
            OAuthSigner.sign(url, arg as String?, owner as String?, tokenSecret, pin, settings)
            val response = postRequest(
                settings.host as String?,
                (settings.text as String?) + "&" + "oauth_signature" + "=" + URLEncoder.encode(settings.extra as String?, "utf-8")
            )
            // Drops the newline postRequest adds and puts & in front, so
            // oauth_token=a&oauth_token_secret=b plus newline becomes
            // &oauth_token=a&oauth_token_secret=b. An empty reply gives a substring end of -1,
            // which throws and ends as ApiException.
            val responseStr = "&" + response.substring(0, response.length - 1)
            val resData = arrayOfNulls<String>(2)
            resData[0] = CommonUtils.getQueryParam(responseStr, "oauth_token")
            resData[1] = CommonUtils.getQueryParam(responseStr, "oauth_token_secret")
            resData
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            throw ApiException("An unknown error occurred: 'please try again later'")
        }
    }

    @Throws(ApiException::class)
    fun getRequestToken(): Array<String?> {
        return try {
            // Requests a token with an out-of-band callback, signed without a token pair; the
            // reply is parsed as in getAccessToken.
            val url = URL(FatSecretFoodProvider.host("https://www.fatsecret.com") + "/oauth/request_token?oauth_callback=oob")
            val settings = ActionDialogHandler(1)
            OAuthSigner.sign(url, arg as String?, owner as String?, null, null, settings)
            val response = postRequest(
                settings.host as String?,
                (settings.text as String?) + "&" + "oauth_signature" + "=" + URLEncoder.encode(settings.extra as String?, "utf-8")
            )
            val responseStr = "&" + response.substring(0, response.length - 1)
            val resData = arrayOfNulls<String>(2)
            resData[0] = CommonUtils.getQueryParam(responseStr, "oauth_token")
            resData[1] = CommonUtils.getQueryParam(responseStr, "oauth_token_secret")
            resData
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("An unknown error occurred: 'please try again later'")
        }
    }

    @Throws(ApiException::class)
    fun callMethod(method: String?, token: String?, tokenSecret: String?): JSONObject {
        // method is inserted into the query as given, unencoded, and the reply must be JSON.
        var url = FatSecretFoodProvider.host("https://platform.fatsecret.com") + "/rest/server.api?method=$method"
        url = url + "&format=json"
        return try {
            val foodUrl = URL(url)
            val settings = ActionDialogHandler(1)
            OAuthSigner.sign(foodUrl, arg as String?, owner as String?, token, tokenSecret, settings)
            val response = postJson(settings.host as String?, (settings.text as String?) + "&" + "oauth_signature" + "=" + URLEncoder.encode(settings.extra as String?, "utf-8"))
            response
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("An unknown error occurred: 'please try again later'")
        }
    }

    /**
     * Needs arg to be a CallbackRegistry and owner an ActionDialogHandler; the task is built with
     * false and i and handed to execute2 instead of running here.
     */
    fun stopWork(workSpecId: WorkToken, i: Int) {
        val task = StartWorkRunnable(arg as CallbackRegistry, workSpecId, false, i)
        (owner as ActionDialogHandler).execute2(task)
    }

    /**
     * Declining stores false for the device's initial-import flag, while onOK stores true; both
     * then save the device, clear the selection and close the scan screen.
     */
    override fun onCancel() {
        val activity = owner as BleDeviceScanActivity
        val prefs = PrefsHelper.edit(activity, "BLE_DEVICES_PREFS")
        val device = arg as BLEDevice
        prefs.putBooleanPref("ENABLE_INITIAL_IMPORT_" + device.address, false)
        prefs.commitEdits()
        BleServiceStarter.saveDevice(activity, device)
        activity.selectedDevice = null
        activity.finish()
    }

    override fun onNeutral() {}

    override fun onOK() {
        val activity = owner as BleDeviceScanActivity
        val prefs = PrefsHelper.edit(activity, "BLE_DEVICES_PREFS")
        val device = arg as BLEDevice
        prefs.putBooleanPref("ENABLE_INITIAL_IMPORT_" + device.address, true)
        prefs.commitEdits()
        BleServiceStarter.saveDevice(activity, device)
        activity.selectedDevice = null
        activity.finish()
    }

    override fun start() {
        when (kind) {
            8 -> {
                val activity = owner as CliniciansListActivity
                try {
                    val mySugrHelper = ApiClient(activity)
                    // Kind 8: on success the list goes into arg; on failure handleError receives
                    // the exception and arg keeps its earlier value.
                    val list = mySugrHelper.monitorDoctors
                    arg = list
                } catch (e: Exception) {
                    ApiClient.handleError(e, activity)
                }
            }
            else -> {
                val activity = owner as ManageDataActivity
                // Default kind: preferences load before the sync, and a failure leaves its message
                // in arg for end() to show.
                val sync = NightscoutSync(activity)
                sync.loadPreferences()
                try {
                    sync.sync()
                } catch (e: Exception) {
                    arg = e.message
                    Log.getStackTraceString(e)
                }
            }
        }
    }
}
