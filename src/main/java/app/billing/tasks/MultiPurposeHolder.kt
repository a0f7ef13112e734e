/*
 * Wraps many unrelated jobs in one object. Each constructor sets unusedFlag and fills the untyped
 * payload and owner slots, and each method casts those slots back to the types its constructor
 * stored. The token lookups need the ProcessorConfig constructor and lock on owner, and the
 * preference read and insert need the WorkDatabase_Impl one. The color constructors pair a color
 * array in payload with a position array of the same length in owner. onOK and toString branch on
 * unusedFlag, and a casting method run on a holder built for another role fails at that cast.
 */
package app.billing.tasks

import api.ApiClient
import app.database.FatSecretFoodProvider
import app.database.FoodRepository
import app.database.FoodSource
import app.insulin.PreferenceHelper
import app.listeners.DispatchingCallback
import app.listeners.MainMenuClickListener
import app.ui2.DialogCallback
import app.ui2.UiHelper
import app.ui2.ValueInputCallback
import com.garrotix.activities.CalculatorActivity
import com.garrotix.activities.FoodEditActivity
import com.garrotix.activities.ProfileActivity
import com.garrotix.comm.dto.food.IngredientDetails

import android.app.AlertDialog
import android.util.Log

import androidx.constraintlayout.solver.PriorityGoalRow
import androidx.constraintlayout.solver.SolverVariable
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.Preference
import app.work.runtime.ProcessorConfig
import app.work.runtime.WorkToken
import okhttp3.Request
import okhttp3.Response

class MultiPurposeHolder : DialogCallback, ValueInputCallback {
    // Selects which role this instance plays (see onOK and toString).
    val unusedFlag: Int
    @JvmField
    var payload: Any? = null

    /**
     * Second slot. For the ProcessorConfig constructor it is the lock object, and the synchronized
     * methods throw NullPointerException through !! if it is null.
     */
    @JvmField
    var owner: Any? = null

    /**
     * Lets the caller choose the flag directly. onOK's flag-8 branch needs owner to be a
     * CalculatorActivity and payload a String food id.
     */
    constructor(unusedFlag: Int, context: Any?, payload: Any?) {
        this.unusedFlag = unusedFlag
        this.owner = context
        this.payload = payload
    }

    /**
     * Stores a fresh private lock in owner. containsId, getWorkInfo, getWorkSpecs and
     * getWorkSpecInfo all synchronize on it, so their calls on the same holder never overlap.
     */
    constructor(tokens: ProcessorConfig) {
        unusedFlag = 2
        payload = tokens
        owner = Any()
    }

    /**
     * Leaves both slots null, so on this holder only the methods that cast no slot can run.
     */
    constructor() {
        unusedFlag = 5
        payload = null
        owner = null
    }

    /**
     * The row goes into owner while payload stays null, so toString prints "[ ] null" until
     * payload is assigned.
     */
    constructor(owner: PriorityGoalRow) {
        unusedFlag = 6
        this.owner = owner
    }

    /**
     * Holds the request and response pair. The companion isCacheable takes its own arguments and
     * does not read these slots.
     */
    constructor(
        request: Request,
        response: Response,
    ) {
        unusedFlag = 3
        payload = request
        owner = response
    }

    /**
     * getLongPreference queries the database in payload directly. insert hands the row to the
     * session in owner, which is built from that same database with argument 1.
     */
    constructor(holder: WorkDatabase_Impl) {
        unusedFlag = 0
        payload = holder
        owner = BolusSession(holder, 1)
    }

    /**
     * Two colors map to the positions 0.0 and 1.0, so index i of payload lines up with index i of
     * owner.
     */
    constructor(startColor: Int, endColor: Int) {
        unusedFlag = 1
        payload = intArrayOf(startColor, endColor)
        owner = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * With three colors the middle one sits at 0.5, giving the positions [0.0, 0.5, 1.0].
     */
    constructor(
        startColor: Int,
        centerColor: Int,
        endColor: Int,
    ) {
        unusedFlag = 1
        payload = intArrayOf(startColor, centerColor, endColor)
        owner = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Used by onFatSecretSelected. Its payload is null, so the dialog dismiss at the end of that
     * method is skipped by the safe call.
     */
    constructor(activity: CalculatorActivity) {
        unusedFlag = 7
        payload = null
        owner = activity
    }

    /**
     * Both arrays take the size of flags. For example, 3 flags and 3 values give IntArray(3) and
     * FloatArray(3). If values is shorter, values[it] throws IndexOutOfBoundsException, and extra
     * values are ignored.
     */
    constructor(flags: ArrayList<Int>, values: ArrayList<Float>) {
        unusedFlag = 1
        val size = flags.size
        payload = IntArray(size) { flags[it] }
        owner = FloatArray(size) { values[it] }
    }

    private fun cleanup() {
    }

    private fun dispose() {
    }

    private fun release() {
    }

    private fun reset() {
    }

    override fun onCancel() {
        val i = unusedFlag
    }

    override fun onNeutral() {
        val i = unusedFlag
    }

    /**
     * The typed text is not read, and only baseUnit becomes the new quantity. The quantity is
     * written before combineIngredients, so if this ingredient is in foodDetails.ingredients the
     * totals include the new amount.
     */
    override fun onValueEntered(value: String, baseUnit: Float) {
        val ingredient = (payload as IngredientDetails).ingredient
        ingredient.component_quantity = baseUnit

        val activity = owner as FoodEditActivity
        activity.showIngredients()
        // The result is a serving built from the ingredient list. Only its nutrient fields are
        // used below.
        val updatedServing = FoodRepository.combineIngredients(activity.serving.serving, activity.serving.serving_size, activity.foodDetails.ingredients)
        val servingDb = activity.serving
        // The modification stamp uses the server-adjusted time from PreferenceHelper rather than
        // the device clock.
        servingDb.date_modified = PreferenceHelper.getServerTimeMillis()
        // Each nutrient is written to both the stored serving and the matching activity field, so
        // the two agree when this returns.
        servingDb.total_carbs = updatedServing.total_carbs
        activity.carbs = updatedServing.total_carbs
        servingDb.protein = updatedServing.protein
        activity.protein = updatedServing.protein
        servingDb.total_fat = updatedServing.total_fat
        activity.totalFat = updatedServing.total_fat
        servingDb.calories = updatedServing.calories
        activity.calories = updatedServing.calories
        servingDb.saturated_fat = updatedServing.saturated_fat
        activity.saturatedFat = updatedServing.saturated_fat
        servingDb.trans_fat = updatedServing.trans_fat
        activity.transFat = updatedServing.trans_fat
        servingDb.cholesterol = updatedServing.cholesterol
        activity.cholesterol = updatedServing.cholesterol
        servingDb.fiber = updatedServing.fiber
        activity.fiber = updatedServing.fiber
        servingDb.sugars = updatedServing.sugars
        activity.sugars = updatedServing.sugars
        servingDb.sodium = updatedServing.sodium
        activity.sodium = updatedServing.sodium
        servingDb.alcohol = updatedServing.alcohol
        activity.alcohol = updatedServing.alcohol
        // Runs after every field is set, so the display shows the recombined values.
        activity.displayNutrition()
    }

    override fun onCancel2() {
    }

    /**
     * Every flag other than 8 takes the else branch, so owner must then be a ProfileActivity.
     */
    override fun onOK() {
        when (unusedFlag) {
            8 -> {
                val activity = owner as CalculatorActivity
                val foodId = payload as String
                // The first argument is null, so the editor is opened only by the food id taken
                // from payload.
                activity.openFoodEditor(null, foodId)
            }

            else -> {
                // The callback keeps a reference to this holder, and the task shows its progress
                // with two strings from the activity's resources.
                val task = DispatchingCallback(this, 22)
                val activity = owner as ProfileActivity
                UiHelper.showProgressTask(
                    activity,
                    task,
                    activity.getString(2131887825),
                    activity.getString(2131887835),
                )
            }
        }
    }

    override fun toString(): String {
        val i = unusedFlag
        // Flag 6 prints the first nine goal strengths of payload, then payload itself, so they must hold
        // at least nine. A null payload gives "[ ] null".
        if (i == 6) {
            val variable = payload as SolverVariable?
            var str = "[ "
            // When payload is null, the strengths are skipped and only the brackets are printed.
            if (variable != null) {
                // The served constraint solver keeps goalStrengthVector package-private.
                val strengths = SolverVariable::class.java.getDeclaredField("goalStrengthVector")
                    .apply { isAccessible = true }.get(variable) as FloatArray
                var index = 0

                // Example: with strengths 1.0 through 9.0 this builds "[ 1.0 2.0 3.0 4.0 5.0 6.0
                // 7.0 8.0 9.0 " before the variable is appended.
                while (index < 9) {
                    str = "$str${strengths[index]} "
                    index++
                }
            }
            return "$str] $variable"
        }

        // Every other flag falls back to the default Object text.
        return super.toString()
    }

    /**
     * This needs the ProcessorConfig constructor and checks the key under the owner lock.
     */
    fun containsId(id: WorkGenerationalId): Boolean {
        synchronized(owner!!) {
            return (payload as ProcessorConfig).tokens.containsKey(id)
        }
    }

    fun getLongPreference(key: String): Long? {
        // The statement comes from Room's shared pool with one argument slot, so it must be
        // released after use.
        val statement = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1)
        // SQLite argument indexes start at 1.
        statement.bindString(1, key)

        val db = payload as WorkDatabase_Impl
        // Throws if it is called from inside a suspending transaction.
        db.assertNotSuspendingTransaction()

        val result = db.query(statement, null)

        return try {
            // No matching row and a row whose long_value is SQL NULL both give null. A row holding
            // 42 gives 42.
            if (result.moveToFirst()) {
                if (result.isNull(0)) null else result.getLong(0)
            } else {
                null
            }
        } finally {
            // Runs in finally, so the cursor is closed and the statement returned to the pool even
            // if reading the row throws.
            result.close()
            statement.release()
        }
    }

    /**
     * If the session's insert throws, setTransactionSuccessful is skipped and endTransaction rolls
     * the write back.
     */
    fun insert(preference: Preference) {
        val db = payload as WorkDatabase_Impl
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            (owner as BolusSession).insert(preference)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * This needs owner to be a MainMenuClickListener whose activity is set.
     */
    fun onFailure(error: Exception) {
        val mainMenuClickListener = owner as MainMenuClickListener
        // The status is read on the calling thread, and only the error dialog runs on the UI
        // thread.
        val errorMessage = ApiClient.appendErrorMessage(mainMenuClickListener.activity, null, error)

        val activity = mainMenuClickListener.activity
        Log.getStackTraceString(error)

        // Posting through runOnUiThread lets this run from a worker thread.
        activity.runOnUiThread(
            Runnable {
                UiHelper.showErrorDialog(activity, error)
            },
        )
    }

    fun onFatSecretSelected() {
        val activity = owner as CalculatorActivity

        // The flags and source name are set before the search starts, so the search sees
        // FAT_SECRET as the active source.
        activity.usingPrivateSearch = true
        activity.activeSource = FoodSource.FAT_SECRET

        val key = FatSecretFoodProvider.consumerKey
        activity.sourceName = "FatSecret"
        UiHelper.hideKeyboard(activity, activity.searchEdit)
        // Searches with the current text of the search box and 0 as the last argument.
        CalculatorActivity.searchExternalSource(activity, activity.searchEdit.getText().toString(), 0)

        (payload as AlertDialog?)?.dismiss()
    }

    /**
     * Same lock and precondition as containsId. The result comes from the config's remove, whereas
     * getWorkSpecInfo uses tokenFor.
     */
    fun getWorkInfo(id: WorkGenerationalId): WorkToken? {
        synchronized(owner!!) {
            return (payload as ProcessorConfig).remove(id)
        }
    }

    /**
     * Hands back whatever the config's removeAll returns for this spec id, under the owner lock.
     */
    fun getWorkSpecs(workSpecId: String): List<*> {
        synchronized(owner!!) {
            return (payload as ProcessorConfig).removeAll(workSpecId)
        }
    }

    /**
     * Same lock as the other token methods, but it reads through tokenFor instead of removing.
     */
    fun getWorkSpecInfo(id: WorkGenerationalId): WorkToken? {
        synchronized(owner!!) {
            return (payload as ProcessorConfig).tokenFor(id)
        }
    }

    companion object {
        /**
         * Static, so it is callable without a holder. It decides from the status code first, then
         * from the no-store options of the response and then of the request.
         */
        @JvmStatic
        fun isCacheable(request: Request, response: Response): Boolean {
            val code = response.code()

            // Example: 302 and 307 qualify only with an Expires header, a max-age, or a public or
            // private cache control. 308, 404, 405, 300 and 301 qualify outright, and codes in neither
            // list, such as 500, never do.
            val isCacheable =
                when {
                    // Example: a 200 is accepted here at once, but it can still be rejected by
                    // either no-store check below.
                    code in intArrayOf(200, 410, 414, 501, 203, 204) -> true

                    code in intArrayOf(307, 308, 404, 405, 300, 301, 302) -> {
                        // OkHttp's CacheControl reports -1 when there is no max-age, so any
                        // explicit max-age, even 0, makes a 302 or 307 qualify.
                        code == 308 ||
                            code == 404 ||
                            code == 405 ||
                            code == 300 ||
                            code == 301 ||
                            response.header("Expires") != null ||
                            response.cacheControl().maxAgeSeconds() != -1 ||
                            response.cacheControl().isPublic ||
                            response.cacheControl().isPrivate
                    }

                    else -> false
                }

            // This returns before any cache-control parsing when the status alone rules caching
            // out.
            if (!isCacheable) {
                return false
            }

            // Even a qualifying status is rejected when the response's cache control says no-store.
            if (response.cacheControl().noStore()) {
                return false
            }

            // The request's cache control is parsed from its headers once and kept on the request.
            val ccRequest = request.cacheControl()

            // The request's parsed options reject caching when they say no-store.
            return !ccRequest.noStore()
        }
    }
}
