// The served Facebook SDK declares CodelessMatcher internal to its own module.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.billing.tasks

import app.database.CountryFormats
import app.database.FatSecretFoodProvider
import app.fendaria.Action
import app.fendaria.ActionRunnable
import app.fendaria.BatchSyncTask
import app.fendaria.FitBitSync
import app.fendaria.SyncStep
import api.ApiException
import app.ui.ActivityHolder
import app.ui2.AnalyticsUtils
import app.ui2.PlaybackListener
import app.ui2.UiHelper
import com.garrotix.activities.FatSecretAuthenticationActivity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager

import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.work.impl.WorkDatabase_Impl

import com.facebook.appevents.codeless.CodelessMatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps four untyped slots whose contents depend on the constructor used and on attach. Each
 * method casts them to the types it expects, so only methods matching how the slots were filled
 * can run.
 */
class SystemIdDao : SyncStep, Action, PlaybackListener {
    /**
     * Variant 5 puts a String set in value4 for addViewMatchers, and every other variant puts a
     * HashMap there for addViewObservers. Both variants share the main-looper Handler and the
     * activity and matcher sets.
     */
    constructor(variant: Int) {
        when (variant) {
            5 -> {
                value1 = Handler(Looper.getMainLooper())
                value2 = HashSet<Activity>()
                value3 = HashSet<CodelessMatcher.ViewMatcher>()
                value4 = HashSet<String>()
            }

            else -> {
                value1 = Handler(Looper.getMainLooper())
                value2 = HashSet<Activity>()
                value3 = HashSet<CodelessMatcher.ViewMatcher>()
                value4 = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Sets only value1. The other slots stay null until assigned.
     */
    constructor(value1: Closeable?) {
        this.value1 = value1
    }

    /**
     * All slots start null, which isDuplicate needs, since it fills value2, value3 and value4
     * lazily.
     */
    constructor() {
    }

    var value1: Any? = null
    var value2: Any? = null
    var value3: Any? = null
    var value4: Any? = null
    // Set by start() when the access token could not be fetched.
    private var failed = false

    /**
     * This needs value1 to be the provider, value2 the verifier String and value4 an
     * ActivityHolder whose activity holds the request token and secret.
     */
    override fun start() {
        val activity = (value4 as ActivityHolder).activity as FatSecretAuthenticationActivity
        val requestToken = activity.requestToken
        val requestTokenSecret = activity.requestTokenSecret
        val verifierString = value2 as String
        val provider = value1 as FatSecretFoodProvider
        val fatSecretConnector = ActionRunner(FatSecretFoodProvider.consumerKey, FatSecretFoodProvider.consumerSecret, 1)
        try {
            // Index 0 of the result is taken as the token and index 1 as the secret, and both go
            // to the provider before being saved.
            fatSecretConnector.getAccessToken(requestToken, requestTokenSecret, verifierString).let {
                provider.token = it[0]
                provider.tokenSecret = it[1]
                // Mode 0 is Context.MODE_PRIVATE, and apply writes the two strings asynchronously.
                provider.context.getSharedPreferences("com.garrotix.FatSecret", 0).edit()
                    .putString("com.garrotix.FATSECRET_TOKEN", provider.token)
                    .putString("com.garrotix.FATSECRET_SECRET", provider.tokenSecret)
                    .apply()
            }
        } catch (e: ApiException) {
            // On ApiException the trace is printed, the message is shown and the provider keeps
            // its previous token and secret. end() then leaves the screen open for another try.
            e.printStackTrace()
            failed = true
            UiHelper.showToastOnMain(provider.context, e.message)
        }
    }

    /**
     * Replaces whatever value1 held, so after attach the methods that read value1 as a provider or
     * database no longer match it.
     */
    override fun attach(syncTask: BatchSyncTask) {
        value1 = syncTask
    }

    /**
     * The runnable is posted to the UI thread of the activity in value2, while the sync in value3
     * runs on the calling thread. Both happen while CountryFormats.lock is held, and the method
     * always returns true.
     */
    override fun execute(): Boolean {
        synchronized(CountryFormats.lock) {
            (value2 as Activity).runOnUiThread(ActionRunnable(this, 2))
            (value3 as FitBitSync).sync()
            return true
        }
    }

    override fun getError(): String? {
        return null
    }

    override fun perform() {
    }

    /**
     * The event is logged with value 1 either way. Only on success is the optional action in
     * value4 performed, and a null value4 is skipped.
     */
    override fun setResult2(success: Boolean) {
        val activity = value2 as Activity
        if (success) {
            AnalyticsUtils.logEvent(activity, "Database", "Synchronize (FitBit)", "Success!", 1L)
            (value4 as Action?)?.perform()
        } else {
            AnalyticsUtils.logEvent(activity, "Database", "Synchronize (FitBit)", "Failed!", 1L)
        }
    }

    /**
     * setResult is called before finish so the result is set before the activity closes. The
     * preference is read through the activity in value3, so value3 must be an Activity here.
     */
    override fun end() {
        // Nothing is reported or enabled when start() got no token.
        if (failed) return
        ((value4 as ActivityHolder).activity as FatSecretAuthenticationActivity).setResult(Activity.RESULT_OK)
        val prefs = PreferenceManager.getDefaultSharedPreferences(value3 as Activity)
        prefs.edit()
            .putBoolean("pref_use_fatsecret", true)
            .apply()
        ((value4 as ActivityHolder).activity as FatSecretAuthenticationActivity).finish()
    }

    /**
     * Binds the spec id at index 1 and the generation, widened to long, at index 2, then returns
     * the first row or null when there is none.
     */
    fun getSystemIdInfo(id: WorkGenerationalId): SystemIdInfo? {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?", 2)
        statement.bindString(1, id.workSpecId)
        statement.bindLong(2, id.generation.toLong())

        val db = value1 as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()

        var info: SystemIdInfo? = null
        val cursor = db.query(statement, null)
        try {
            // Columns are found by name, so the column order of SELECT * does not matter. A
            // missing column throws IllegalArgumentException.
            val workSpecIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "work_spec_id")
            val generationColumn = CursorUtil.getColumnIndexOrThrow(cursor, "generation")
            val systemIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "system_id")
            if (cursor.moveToFirst()) {
                val workSpecId = cursor.getString(workSpecIdColumn)
                val generation = cursor.getInt(generationColumn)
                val systemId = cursor.getInt(systemIdColumn)
                info = SystemIdInfo(workSpecId, generation, systemId)
            }
        } finally {
            // Runs in finally, so the cursor is closed and the statement released even if reading
            // fails.
            cursor.close()
            statement.release()
        }
        return info
    }

    /**
     * If the insert by the session in value2 throws, the transaction is not marked successful and
     * endTransaction rolls it back.
     */
    fun insertSystemIdInfo(info: SystemIdInfo) {
        val db = value1 as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            (value2 as BolusSession).insert(info)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Returns true when the value was seen before; the first two values are kept without a set.
    fun isDuplicate(value: String): Boolean {
        val first = value2 as String?
        if (first == null) {
            value2 = value
            return false
        }
        if (value == first) {
            return true
        }
        val second = value3 as String?
        if (second == null) {
            value3 = value
            return false
        }
        if (value == second) {
            return true
        }
        // The set is created only when a third distinct value arrives. Example: "a", "b", "a",
        // "c", "c" give false, false, true, false, true, and the set becomes {a, b, c}.
        if ((value4 as HashSet<String>?) == null) {
            val set = HashSet<String>(16)
            value4 = set
            set.add(value2 as String)
            (value4 as HashSet<String>).add(value3 as String)
        }
        // HashSet.add returns false for an element already present, so negating it reports a
        // duplicate.
        return !(value4 as HashSet<String>).add(value)
    }

    fun addViewObservers() {
        // This needs a non-5 constructor variant, since value4 must be a HashMap. One ViewMatcher is
        // created per activity in value2.
        for (activity in value2 as HashSet<Activity>) {
            val rootView = activity.window.decorView.rootView
            val simpleName = activity.javaClass.simpleName
            // The served SDK takes the keys of the map as its listener set.
            val observer = CodelessMatcher.ViewMatcher(rootView, value1 as Handler, HashSet((value4 as HashMap<String, *>).keys), simpleName)
            (value3 as HashSet<CodelessMatcher.ViewMatcher>).add(observer)
        }
    }

    fun offer(message: Any?) {
        // A closed queue rethrows its stored cause, or a new ClosedSendChannelException when that
        // is null. Any other failed send throws IllegalStateException.
        val result = (value3 as Channel<Any?>).trySend(message)
        if (result.isClosed) {
            throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
        }
        if (result.isFailure) {
            throw IllegalStateException("Check failed.")
        }
        // Only the first pending message starts the consumer coroutine in the scope in value1. It
        // hands each queued message to the consumer in value2 until none is pending.
        if ((value4 as AtomicInteger).getAndIncrement() == 0) {
            (value1 as CoroutineScope).launch {
                // Each pass consumes one message and decrements the counter. If two messages are
                // offered, the count goes 0 to 1, which launches the loop, then 1 to 2 with no
                // second launch. The loop handles both and exits when the count reaches 0.
                do {
                    (value2 as suspend (Any?) -> Unit).invoke((value3 as Channel<Any?>).receive())
                } while ((value4 as AtomicInteger).decrementAndGet() != 0)
            }
        }
    }

    /**
     * This needs variant 5. The same value4 set instance is passed to every matcher, whereas
     * addViewObservers builds a new set for each.
     */
    fun addViewMatchers() {
        for (activity in value2 as HashSet<Activity>) {
            val rootView = activity.window.decorView.rootView
            val simpleName = activity.javaClass.simpleName
            val matcher = CodelessMatcher.ViewMatcher(rootView, value1 as Handler, value4 as HashSet<String>, simpleName)
            (value3 as HashSet<CodelessMatcher.ViewMatcher>).add(matcher)
        }
    }
}
