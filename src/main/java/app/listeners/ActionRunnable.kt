/*
 * Runs one of many small follow-up tasks picked by taskId, casting the held target to whatever
 * type that task expects, so each id must be paired with a matching target or run() throws
 * ClassCastException. Most branches refresh an activity or fragment after other work has finished:
 * login, imports, agreement checks, subscription state, status alerts and log entry deletion. Task
 * 17 posts a new ActionRunnable with id 16 that holds this runnable, so task 16 reaches the
 * activity through two levels of target. Task 20 and the invalidatedTableIds property share a
 * TableInvalidator: the task takes its read lock and opens a transaction, then reads the flagged
 * ids through the property and notifies every registered observer. Any id outside 0 to 20 falls to
 * the log-entry-deleted branch.
 */
package app.listeners

import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.sqlite.SQLiteException
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.android.billingclient.api.SkuDetails
import com.garrotix.R
import com.garrotix.activities.LogbookActivity
import com.garrotix.activities.LoginActivity
import com.garrotix.activities.MainActivity
import com.garrotix.activities.ManageDataActivity
import com.garrotix.activities.RSSActivity
import com.garrotix.activities.RemindersActivity
import com.garrotix.activities.SubscriptionsActivity
import com.garrotix.activities.setup.SetupWizardActivity
import com.garrotix.comm.dto.AcceptedAgreementResult
import com.garrotix.comm.dto.ImportResponse
import com.garrotix.comm.dto.SubscriptionPlan
import com.garrotix.fragments.SubscriptionPlanView
import java.util.Locale
import api.ApiClient
import app.ui2.AnalyticsUtils
import app.ui2.UiHelper
import app.ui2.SubscriptionManager
import app.sync.ReportUtils
import app.insulin.PreferenceHelper
import app.insulin.SyncResult
import app.database.EntryStore
import app.callback.CallbackDispatcher
import app.bridge.ActionTimerTask
import app.billing.tasks.ActionDialogHandler
import app.billing.tasks.MultiPurposeHolder
import app.billing.tasks.MultiTypeHolder
import app.billing.tasks.ProfileTaskRunner
import app.room.TableInvalidator
import androidx.sqlite.db.SimpleSQLiteQuery
import app.importing.ImportTask
import app.logentry.LogbookRunnable
import app.diary.list.HistoryAdapter
import app.ui.ChoiceRow
import app.analytics.TrendsFragment

// Runs one of several small UI and database tasks, chosen by taskId.
class ActionRunnable(@JvmField val target: Any, @JvmField val taskId: Int) : Runnable {

    // Ids of the tables flagged as invalidated; runs the cleanup statement when any are found.
    val invalidatedTableIds: Set<Int>
        get() {
            // Valid only when target is a TableInvalidator; the property takes no lock or
            // transaction of its own, which is why task 20 reads it inside both.
            val tracker = target as TableInvalidator
            val tableIds: Set<Int> = buildSet {
                // Column 0 of each row is read as the table id, so the id must be the first column
                // of room_table_modification_log; only rows with invalidated = 1 are collected,
                // and repeated ids collapse into one set entry.
                tracker.database.query(SimpleSQLiteQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null)
                    .use { cursor ->
                        while (cursor.moveToNext()) {
                            add(cursor.getInt(0))
                        }
                    }
            }
            // The cleanup statement runs only when at least one id was found, so an empty log
            // costs one query and no statement execution.
            if (tableIds.isNotEmpty()) {
                // A missing statement makes checkNotNull throw IllegalStateException, which task
                // 20 catches and turns into an empty id set.
                checkNotNull(tracker.cleanupStatement)
                val statement = tracker.cleanupStatement
                requireNotNull(statement)
                statement.execute()
            }
            return tableIds
        }

    override fun run() {
        // Every branch casts target without checking, so a wrong id and target pair fails with
        // ClassCastException on whatever thread runs this.
        when (taskId) {

            0 -> {
                this.target.let { logbook -> (logbook as LogbookActivity).logbookView.refreshList() }
            }

            // Login finished
            1 -> {
                val loginTarget = this.target as LoginActivity
                // loadingView is nullable, so reload is skipped when it is absent; needsSetup then
                // picks the next screen: true opens SetupWizardActivity, false opens MainActivity.
                loginTarget.loadingView?.reload()

                val intent = Intent(loginTarget, if (loginTarget.needsSetup) SetupWizardActivity::class.java else MainActivity::class.java)
                loginTarget.startActivity(intent)
                // finish() after startActivity takes the login screen off the back stack, so Back
                // from the next screen does not return to it.
                loginTarget.finish()
            }

            // The ActionTimerTask is only a holder here; its own target must be the MainActivity
            // whose CGM status is refreshed.
            2 -> {
                (target as ActionTimerTask).target.let { activity -> (activity as MainActivity).updateCgmStatus() }
            }

            // The MultiPurposeHolder's owner must be a MainMenuClickListener, and alerts are
            // hidden on that listener's activity.
            3 -> {
                (target as MultiPurposeHolder).owner.let { owner -> (owner as MainMenuClickListener).activity.let { activity -> activity.setAlertsVisible(false) } }
            }

            // Asks the user to accept the agreement if none was accepted yet
            4 -> {
                val task = this.target as MainActivityTask
                try {
                    // PreferenceHelper and the EntryStore instance are set up from the client's
                    // application context before the agreement request is sent.
                    val client = ApiClient(task.activity)
                    PreferenceHelper.initialize(client.appContext, true)
                    EntryStore.getInstance(client.appContext.applicationContext)
                    val result = client.getText("/user/profile/get_current_agreement")
                    val acceptedAgreementResult: AcceptedAgreementResult = Gson().fromJson(
                        result,
                        AcceptedAgreementResult::class.java
                    )
                    // A date_accepted_agreement of 0 counts as no accepted agreement and triggers
                    // refreshIfIdle; any nonzero value leaves the activity unchanged.
                    if (acceptedAgreementResult.date_accepted_agreement == 0L) {
                        task.activity.refreshIfIdle()
                    }
                } catch (e: java.lang.Exception) {
                    // Any exception, whether from the request or from JSON parsing, goes to
                    // ApiClient.handleError with the activity instead of escaping run().
                    ApiClient.handleError(e, task.activity)
                }
            }

            // Tasks 5, 6 and 7 all call updateNightscoutStatus, each reaching the activity through
            // a different holder type.
            5 -> {
                (target as NightscoutImportTask).owner.activity.updateNightscoutStatus()
            }

            6 -> {
                (target as ManageDataDialogListener).activity.updateNightscoutStatus()
            }

            7 -> {
                (target as ManageDataActions).activity.updateNightscoutStatus()
            }

            8 -> {
                // Two holders are unwrapped: the DispatchingCallback's target must be an
                // ActionDialogHandler whose extra is a ChoiceRow, and that row is hidden.
                val serviceParams = ((target as DispatchingCallback).target as ActionDialogHandler).extra as ChoiceRow
                serviceParams.setVisibility(View.GONE)
            }

            // The !! throws NullPointerException when the ProfileTaskRunner has no
            // ManageDataActivity target, so refreshBleDevices runs only on a non-null activity.
            9 -> {
                (target as MultiTypeHolder).secondary.let { type ->
                    ((type as ProfileTaskRunner).target as ManageDataActivity?)!!
                }.refreshBleDevices()
            }

            10 -> {
                (target as ManageDataActions).activity.updateDropboxStatus()
            }

            // Import finished
            11 -> {
                (this.target as ImportTask).let { importTask ->
                    val errorMessage: String? = importTask.errorMessage as String?
                    val importType: String? = importTask.importType as String?
                    val activity: ManageDataActivity = importTask.activity as ManageDataActivity
                    // An error message takes precedence: the response is not looked at, the
                    // message is toasted and a Failed! event is logged with value 1.
                    if (errorMessage != null) {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        AnalyticsUtils.logEvent(activity, "Import", importType, "Failed!", 1L)
                    } else {
                        // Without an error, the toast, Success! event and widget update happen
                        // only when a response exists and isOK(); a null or not-OK response shows
                        // nothing.
                        val importResult: ImportResponse? = importTask.response as ImportResponse?
                        if (importResult != null && importResult.isOK()) {
                            Toast.makeText(activity, activity.resources.getString(R.string.import_ok), Toast.LENGTH_LONG).show()
                            AnalyticsUtils.logEvent(activity, "Import", importType, "Success!", 1L)
                            activity.updateWidgets()
                        }
                    }
                    // Runs on both the error and the success path, resetting the requested
                    // orientation to unspecified.
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }

            12 -> {
                (target as ProfileCallback).activity.let { activity ->
                    val status = activity.subscriptionManager.subscription
                    // The status HTML is built with false as its last argument, prefixed by the
                    // user_plan string and ": ", then turned into spanned text for the status
                    // view.
                    val finalText = activity.getString(R.string.user_plan) + ": " + SubscriptionManager.getStatusHtml(activity, status, false)
                    activity.subscriptionStatusView.text = UiHelper.toSpanned(finalText)
                    activity.updateViews()
                    activity.loadingView.reload()
                    activity.updateMenu()
                }
            }

            13 -> {
                (target as DispatchingCallback).target.let { root -> (root as RSSActivity).loadingView.visibility = View.GONE }
                val activity = (target as DispatchingCallback).target as RSSActivity
                activity.loading = false
                Toast.makeText(activity, activity.getString(R.string.rss_timeline_empty), Toast.LENGTH_SHORT).show()
            }

            // The empty view is shown only when the adapter has no items; otherwise it is
            // INVISIBLE, which hides it but keeps its layout space.
            14 -> {
                (target as RemindersActivity?)!!.let { activity -> activity.emptyView.visibility = if (activity.adapter.count == 0) View.VISIBLE else View.INVISIBLE }
            }

            15 -> {
                (target as LanguageSelectedListener).activity.recreate()
            }

            // Posted by task 17, whose runnable holds the activity
            16 -> {
                ((target as ActionRunnable).target as SubscriptionsActivity).loadSubscription()
            }

            // Loads nothing itself: it posts a new runnable with id 16 holding this one to the UI
            // thread, and task 16 unwraps target.target to reach the activity.
            17 -> {
                (target as SubscriptionsActivity).runOnUiThread(ActionRunnable(this, 16))
            }

            // Subscription loaded
            18 -> {
                (target as CallbackDispatcher).let { root ->
                    (root.target as SubscriptionsActivity?)!!
                }.let { subscriptionsActivity ->

                    subscriptionsActivity.progressBar.visibility = View.INVISIBLE

                    val pd = subscriptionsActivity.subscriptionManager.subscription
                    val pendingPurchase = subscriptionsActivity.subscriptionManager.pendingPurchase

                    // Reset default
                    subscriptionsActivity.paidPlan = false
                    // Defaults are reset before the checks below: paidPlan false, the
                    // no-connection view shown and the message hidden. Only the innermost branch
                    // changes the two views back.
                    subscriptionsActivity.noConnectionView.visibility = View.VISIBLE
                    subscriptionsActivity.messageText.visibility = View.GONE
                    subscriptionsActivity.showSubscription(pd)

                    // The nested checks narrow to a paid state: a pending purchase, no
                    // subscription or a non-free type; then a plan group other than TRIAL; then a
                    // type other than no_ads in any case; then a non-free type or a pending
                    // purchase. Example: type "monthly", group "STANDARD", no pending purchase
                    // sets paidPlan true.
                    if (subscriptionsActivity.subscriptionManager.pendingPurchase != null
                            || pd.subscription == null || pd.plan.type != "free"
                    ) {
                        if (pd == null || pd.plan.planGroup != "TRIAL") {
                            if (!pd.plan.type.equals("no_ads", ignoreCase = true)) {
                                if (pd.plan.type != "free" || pendingPurchase != null) {
                                    subscriptionsActivity.paidPlan = true
                                    // A pending purchase that is not yet acknowledged skips the
                                    // message block and keeps the defaults set above.
                                    if (!("ACTIVE" == "CANCELED" || pendingPurchase != null && !pendingPurchase.purchase.isAcknowledged)) {
                                        val purchase = subscriptionsActivity.subscriptionManager.pendingPurchase
                                        // The message is shown unless the pending purchase's token
                                        // equals the subscription's external_info.
                                        if (purchase == null || purchase.purchaseToken != pd.subscription.external_info) {
                                            // Set message
                                            subscriptionsActivity.noConnectionView.visibility = View.GONE
                                            subscriptionsActivity.messageText.visibility = View.VISIBLE
                                            // Message choice: a pending purchase shows the
                                            // order-processing hint, a premium-free plan clears
                                            // and hides the message, and otherwise the payment
                                            // provider decides.
                                            if (pendingPurchase != null) {
                                                subscriptionsActivity.messageText.setText(subscriptionsActivity.getString(R.string.order_processing_hint))
                                            } else if (pd.plan.isPremiumFree) {
                                                subscriptionsActivity.messageText.text = ""
                                                subscriptionsActivity.messageText.visibility = View.GONE
                                            } else {
                                                val paymentProvider = pd.subscription.payment_provider
                                                // A null provider or provider 3 gets the
                                                // order-processing hint; any other number is mapped
                                                // to a display name ("Unknown" when unmatched) and
                                                // put into the external-subscription hint.
                                                if (paymentProvider != null && paymentProvider != 3L) {
                                                    val providerName = when (pd.subscription.payment_provider.toInt()) {
                                                        1 -> "Acme Portal"
                                                        2 -> "Apple Store"
                                                        3 -> "Google Play"
                                                        else -> "Unknown"
                                                    }
                                                    subscriptionsActivity.messageText.setText(subscriptionsActivity.getString(R.string.subscription_external_hint, providerName))
                                                } else {
                                                    subscriptionsActivity.messageText.setText(subscriptionsActivity.getString(R.string.order_processing_hint))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Update ui
                    UiHelper.animateLayoutChange(subscriptionsActivity.container, null)
                    // paidPlan true shows errorLayout and hides contentLayout, and false does the
                    // reverse, so exactly one of the two is visible.
                    subscriptionsActivity.errorLayout.visibility = if (subscriptionsActivity.paidPlan) View.VISIBLE else View.GONE
                    subscriptionsActivity.contentLayout.visibility = if (subscriptionsActivity.paidPlan) View.GONE else View.VISIBLE
                    if (subscriptionsActivity.subscriptionManager.hasTrialPlan()) {
                        subscriptionsActivity.helpText.visibility = View.VISIBLE
                        // The trial length is passed as text, so a duration_days of 14 fills
                        // free_instead with "14".
                        subscriptionsActivity.helpText.text = subscriptionsActivity.getString(R.string.free_instead, subscriptionsActivity.subscriptionManager.subscription.availableTrialPlan.duration_days.toString())
                    } else {
                        subscriptionsActivity.helpText.visibility = View.GONE
                    }
                    // The paid-plan footer is used only when the type is neither "free" nor
                    // "no_ads".
                    subscriptionsActivity.footerText.setText(if (pd.plan.type != "free" && pd.plan.type != "no_ads") R.string.order_hint_with_paid_plan else R.string.order_hint)
                    // The status HTML is built with true as its last argument and uppercased using
                    // the default locale before it becomes spanned text.
                    val status = SubscriptionManager.getStatusHtml(subscriptionsActivity, pd, true).uppercase(Locale.getDefault())
                    subscriptionsActivity.planGroupText.text = UiHelper.toSpanned(status)
                    val plans = subscriptionsActivity.subscriptionManager.plans
                    if (plans != null) {
                        subscriptionsActivity.pendingPlanId = null
                        val subscription = subscriptionsActivity.subscriptionManager.subscription
                        for (plan in plans as ArrayList<SubscriptionPlan>) {
                            // The selected plan is the one whose google_external_id equals the
                            // current subscription's external_id.
                            val selected = pd.subscription.external_id == plan.google_external_id

                            val durationText: String
                            var theLayout: SubscriptionPlanView? = null
                            val sp = subscriptionsActivity.subscriptionManager.plansById[plan.google_external_id] as SubscriptionPlan
                            // The plan's length picks its view: 1, 3, 6 and 12 months go to
                            // planFree, planStandard, planPremium and planTrial. For example, a
                            // 6-month plan binds into planPremium with a "6" months label.
                            when (sp.duration_months) {
                                1 -> {
                                    theLayout = subscriptionsActivity.planFree
                                    durationText = subscriptionsActivity.getString(R.string.plan_x_month, "1")
                                }

                                3 -> {
                                    theLayout = subscriptionsActivity.planStandard
                                    durationText = subscriptionsActivity.getString(R.string.plan_x_months, "3")
                                }

                                6 -> {
                                    theLayout = subscriptionsActivity.planPremium
                                    durationText = subscriptionsActivity.getString(R.string.plan_x_months, "6")
                                }

                                12 -> {
                                    theLayout = subscriptionsActivity.planTrial
                                    durationText = subscriptionsActivity.getString(R.string.plan_x_months, "12")
                                }

                                else -> {
                                    durationText = "n/a"
                                }
                            }
                            theLayout!!.isSelected = false

                            // The main price comes from this plan's SkuDetails; the second price
                            // is looked up in pendingSkus only when original_external_id is set,
                            // and is null otherwise.
                            theLayout.bindPrices((subscriptionsActivity.subscriptionManager.skuDetailsById[plan.google_external_id] as SkuDetails).price, if (sp.original_external_id == null) null else subscriptionsActivity.subscriptionManager.pendingSkus[sp.original_external_id] as String?, durationText)
                            // Stores the plan's google_external_id on the view under R.id.plan,
                            // where a click handler can read it from the clicked view.
                            theLayout.setTag(R.id.plan, plan.google_external_id)
                            theLayout.setOnClickListener(subscriptionsActivity.retryListener)
                            // The current plan loses its click listener, shows the subscription's
                            // own price with no second price or duration, and is marked selected;
                            // other plans stay clickable and unselected.
                            if (selected) {
                                theLayout.setOnClickListener(null)
                                theLayout.bindPrices(subscription.subscription.price, null, null)
                                theLayout.isSelected = true
                            }
                        }
                    }

                }
            }

            // Shows the current status messages
            19 -> {
                val trendsFragment = target as TrendsFragment
                // A fragment without a context is skipped entirely, so no views are touched.
                if (trendsFragment.context != null) {
                    var count = 0
                    // The message list is rebuilt from scratch on each run, so repeated runs do
                    // not stack duplicate rows.
                    trendsFragment.container.removeAllViews()
                    UiHelper.animateLayoutChange(trendsFragment.rootView as ViewGroup, null)
                    for (message in trendsFragment.statsHelper.alerts as java.util.PriorityQueue<SyncResult>) {
                        // Priorities 999 and 1000 are never shown; a priority below 100 gets the
                        // red icon and any other shown priority gets the yellow one.
                        if (message.priority != 999 && message.priority != 1000) {
                            trendsFragment.container.addView(TrendsFragment.createSeparator(trendsFragment))
                            val textView = TextView(trendsFragment.activity)
                            val density = trendsFragment.density.toInt()
                            // Padding is 8 and 2 times the truncated density, e.g. a density of
                            // 2.0 gives 16 px left and right and 4 px top and bottom, while 1.5
                            // truncates to 1.
                            textView.setPadding(density * 8, density * 2, density * 8, density * 2)
                            textView.compoundDrawablePadding = trendsFragment.density.toInt() * 8
                            textView.text = message.message
                            // The size is set in pixels as the font scale times the logbook_text
                            // dimension, e.g. a scale of 1.2 and 30 px gives 36 px.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PreferenceHelper.getFontScale() * trendsFragment.resources.getDimension(R.dimen.logbook_text))
                            textView.gravity = Gravity.CENTER_VERTICAL
                            textView.setCompoundDrawablesWithIntrinsicBounds(if (message.priority < 100) R.drawable.ic_alert_small_red else R.drawable.ic_alert_small_yellow, 0, 0, 0)
                            trendsFragment.container.addView(textView)
                            count++
                        }
                    }
                    // A closing separator is added only when at least one message was shown, so
                    // each message sits between two separators.
                    if (count > 0) {
                        trendsFragment.container.addView(TrendsFragment.createSeparator(trendsFragment))
                    }
                    // The title is shown only when no message was added.
                    trendsFragment.titleView.visibility = if (count > 0) View.GONE else View.VISIBLE
                    UiHelper.applyTextScale(trendsFragment.rootView, PreferenceHelper.getFontScale())
                }
            }

            20 -> {
                // Need to query the database to get updated table ids.
                val tracker = target as TableInvalidator
                // The read lock is held across the checks and the transaction and is released in
                // the outer finally, including on the early returns.
                val lock = tracker.readWriteLock.readLock()
                lock.lock()
                var invalidatedIds: Set<Int> = emptySet()

                try {
                    // compareAndSet(true, false) clears the pending flag, so only one run handles
                    // a given request; an uninitialized tracker or no pending refresh returns at
                    // once.
                    if (!tracker.ensureInitialized() || !tracker.pendingRefresh.compareAndSet(true, false)) {
                        return
                    }

                    // An open transaction also returns early, after the pending flag has already
                    // been cleared above.
                    if (tracker.database.openHelper.writableDatabase.inTransaction()) {
                        return
                    }
                    val supportDb = tracker.database.openHelper.writableDatabase

                    supportDb.beginTransaction()

                    try {
                        // The ids are read and the cleanup statement is run inside this
                        // transaction, so both are committed together when it succeeds.
                        invalidatedIds = invalidatedTableIds
                        supportDb.setTransactionSuccessful()
                    } finally {
                        supportDb.endTransaction()
                    }
                } catch (ignored: IllegalStateException) {
                    // An IllegalStateException, such as a missing cleanup statement, or a
                    // SQLiteException leaves no ids, so no observer is notified.
                    invalidatedIds = emptySet()
                } catch (e: SQLiteException) {
                    invalidatedIds = emptySet()
                } finally {
                    lock.unlock()
                }
                // Observers are notified after the read lock has been released, and only when at
                // least one id was found.
                if (invalidatedIds.isNotEmpty()) {
                    // notify observers about newly invalidated tables
                    synchronized(tracker.observerMap) {
                        // Iteration holds the observerMap monitor, so observers added or removed
                        // under the same monitor cannot change the map during notification.
                        for (entry in tracker.observerMap) {
                            entry.value.notifyTables(invalidatedIds)
                        }
                    }
                }
            }

            // Log entry deleted
            else -> {
                // Any id not matched above lands here. The view's databaseHelper is replaced with
                // the EntryStore instance before markEntryDeleted is called with the cleanup
                // timestamp.
                val cleanup = target as CleanupCallback
                // The cleanup's context must be a CallbackDispatcher whose target is a
                // LogbookRunnable; every later step reaches the logbook view through it.
                val dispatcher = cleanup.context as CallbackDispatcher

                (dispatcher.target as LogbookRunnable).view.let { view ->
                    view.databaseHelper = EntryStore.getInstance(view.context)
                }

                (dispatcher.target as LogbookRunnable).view.databaseHelper.markEntryDeleted(cleanup.timestamp)
                (dispatcher.target as LogbookRunnable).view.let { view ->
                    view.adapter.highlightedPosition = -1
                    // The highlight is cleared with -1 before the list is refreshed, and a
                    // background load follows.
                    view.refreshList()
                }
                (dispatcher.target as LogbookRunnable).view.loadInBackground()

                Toast.makeText((dispatcher.target as LogbookRunnable).view.context, (dispatcher.target as LogbookRunnable).view.resources.getString(R.string.logentry_deleted), Toast.LENGTH_LONG)
                    .show()

                // Sync is started from the view's context with the fifth flag true and all other
                // flags false.
                ReportUtils.startSync((dispatcher.target as LogbookRunnable).view.context, false, false, false, true, false, false)
                // The shared swipe state is reset: no open layout, item id -1 and offset 0, so no
                // row stays swiped open after the list is redrawn.
                HistoryAdapter.openSwipeLayout = null
                HistoryAdapter.openItemId = -1L
                HistoryAdapter.swipeOffset = 0
            }
        }
    }
}
