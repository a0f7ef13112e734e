/*
 * Decides for each work request whether to start it now, post it for later, or wait until its
 * constraints hold. schedule computes a trigger time from the request and a backoff record and
 * sends requests that are not yet due to the delayed tracker. Due requests with constraints get a
 * listening Job kept in pendingFutures, and due requests without constraints are started through
 * the work launcher. onResult then starts or stops work as constraint states arrive, while
 * onExecuted and the cancel paths tear down tracking. The lock guards pendingFutures and
 * backoffInfo.
 */
package app.work.scheduling;

import app.compat.ActionRunnable2;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Job;

import app.work.Configuration2;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.Logger;
import app.work.StopWorkRunnable;

import app.work.runtime.CallbackRegistry;
import app.work.runtime.ExecutionListener;
import app.work.runtime.ProcessorConfig;
import app.work.runtime.Scheduler;
import app.work.runtime.WorkToken;

import app.work.util.ConfigChecker;

import app.work.executor.TaskExecutor;

import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.ActionRunner;
import app.billing.tasks.MultiPurposeHolder;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import app.billing.tasks.WorkGenerationalId;

import app.events.ConstraintsMet;
import app.events.ConstraintsState;
import app.events.ConstraintsTrackerFactory;
import app.events.FoundResult;
import app.events.ResultListener;
import app.events.TrackerFactory;

import app.ble.sensor.OAuthSigner;

import androidx.work.impl.DefaultRunnableScheduler;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Starts requests right away, after a delay, or once their constraints are met.
 */
public final class GreedyScheduler implements Scheduler, ResultListener, ExecutionListener {

    static {
        Logger.tagWithPrefix("GreedyScheduler");
    }

    public final Context context;
    public final Configuration2 configuration;
    public final TaskExecutor taskExecutor;

    public final ConstraintsTrackerFactory constraintsFactory;
    public final CallbackRegistry constraintTracker;
    public final DelayedWorkTracker delayedWorkTracker;

    /**
     * Maps generational ids to work tokens; a held token marks work as already started, which
     * schedule and onResult check before starting anything.
     */
    public final MultiPurposeHolder startStopTokens;

    /**
     * Maps generational ids to backoff records, added on first sight in computeNextRunTime and
     * removed once work finishes without a reschedule; guarded by lock.
     */
    public final HashMap backoffInfo;

    /**
     * Maps generational ids to the Job listening for a request's constraints, at most one per id;
     * guarded by lock.
     */
    public final HashMap pendingFutures = new HashMap();
    public final Object lock = new Object();

    /**
     * Null until the first schedule or cancel, then holds the config check result for the life of
     * this instance.
     */
    public Boolean isEnabled;
    /**
     * Ensures this scheduler is added to the constraint tracker only once.
     */
    public boolean listenerRegistered;

    public final Controller workConstraintsTracker;
    public final ActionRunner workLauncher;

    @Override
    public final boolean supportsForegroundWork() {
        return false;
    }

    public GreedyScheduler(Context context, Configuration2 configuration,
                           Trackers requestManager, CallbackRegistry constraintsTracker,
                           ActionRunner workLauncher, TaskExecutor taskExecutor) {
        this.startStopTokens = new MultiPurposeHolder(new ProcessorConfig(0));
        this.backoffInfo = new HashMap();
        this.context = context;
        Logger logger = configuration.logger;
        this.delayedWorkTracker = new DelayedWorkTracker(this, configuration.delayScheduler, logger);
        this.workConstraintsTracker = new Controller(configuration.delayScheduler, workLauncher);
        this.taskExecutor = taskExecutor;
        this.constraintsFactory = new ConstraintsTrackerFactory(requestManager);
        this.configuration = configuration;
        this.constraintTracker = constraintsTracker;
        this.workLauncher = workLauncher;
    }

    @Override
    public final void cancelWorkByName(String name) {
        // The enabled check runs once and is cached; a disabled scheduler ignores every cancel and
        // schedule.
        if (this.isEnabled == null) {
            this.isEnabled = ConfigChecker.check(this.context, this.configuration);
        }
        if (!this.isEnabled) {
            Logger.get().getClass();
            return;
        }
        if (!this.listenerRegistered) {
            this.constraintTracker.addListener(this);
            this.listenerRegistered = true;
        }
        Logger.get().getClass();
        DelayedWorkTracker delayedWorkTracker = this.delayedWorkTracker;
        if (delayedWorkTracker != null) {
            // Drop the delayed runnable posted for this id, if any.
            Runnable runnable = (Runnable) delayedWorkTracker.scheduledRunnables.remove(name);
            if (runnable != null) {
                // The posted runnable must also be removed from the handler, not only from the
                // map, or it would still run.
                delayedWorkTracker.taskExecutor.getHandler().removeCallbacks(runnable);
            }
        }
        // Every token held under the name is stopped, each with reason -512.
        List<WorkToken> workSpecs = (List<WorkToken>) this.startStopTokens.getWorkSpecs(name);
        for (WorkToken workRequest : workSpecs) {
            this.workConstraintsTracker.cancel(workRequest);
            ActionRunner workLauncher = this.workLauncher;
            workLauncher.getClass();
            workLauncher.stopWork(workRequest, -512);
        }
    }

    @Override
    public void schedule(WorkSpec... requests) {
        if (this.isEnabled == null) {
            this.isEnabled = ConfigChecker.check(this.context, this.configuration);
        }
        if (!this.isEnabled) {
            Logger.get().getClass();
            return;
        }
        if (!listenerRegistered) {
            this.constraintTracker.addListener(this);
            listenerRegistered = true;
        }

        // Requests that wait for their constraints.
        HashSet<WorkSpec> constrainedWorkSpecs = new HashSet<WorkSpec>();

        // Ids of those requests.
        HashSet<String> constrainedWorkSpecIds = new HashSet<String>();

        for (WorkSpec request : requests) {
            WorkGenerationalId workGenerationalId = OAuthSigner.generationalId(request);
            // Work that already holds a token is skipped.
            if (this.startStopTokens.containsId(workGenerationalId)) {
                continue;
            }
            // This call also creates the backoff record the first time a request is seen.
            long nextRunTime = this.computeNextRunTime(request);
            // The later of the two times wins, so a request due at 1,000 with a backoff time of
            // 31,000 waits until 31,000.
            long triggerTime = Math.max(request.calculateNextRunTime(), nextRunTime);

            Logger logger = this.configuration.logger;
            logger.getClass();
            long now = System.currentTimeMillis();

            // Only enqueued requests are acted on; all others are passed over.
            if (request.state == WorkInfo.State.ENQUEUED) {
                if (now < triggerTime) {
                    // Not due yet: replace any earlier delayed runnable and post a new one.
                    DelayedWorkTracker delayedWorkTracker = this.delayedWorkTracker;
                    if (delayedWorkTracker != null) {
                        HashMap scheduledRunnables = delayedWorkTracker.scheduledRunnables;
                        // Removing from both the map and the handler leaves only the new runnable
                        // for this id.
                        Runnable remove = (Runnable) scheduledRunnables.remove(request.id);
                        DefaultRunnableScheduler prefsHelper = delayedWorkTracker.taskExecutor;
                        if (remove != null) {
                            prefsHelper.getHandler().removeCallbacks(remove);
                        }
                        ActionRunnable2 runnable2 = new ActionRunnable2(delayedWorkTracker, 18, request, false);
                        scheduledRunnables.put(request.id, runnable2);
                        delayedWorkTracker.logger.getClass();
                        long now2 = System.currentTimeMillis();
                        // Time is read again here, so the delay counts from the moment of posting;
                        // a trigger 5,000 ms ahead gives a delay just under 5,000.
                        long delay = triggerTime - now2;
                        prefsHelper.getHandler().postDelayed(runnable2, delay);
                    }
                } else if (request.hasConstraints()) {
                    Constraints constraints = request.constraints;
                    int sdk = Build.VERSION.SDK_INT;
                    // Work needing device idle, or content URI triggers on Android N and later, is
                    // only logged here and is neither tracked nor started.
                    if (constraints.requiresDeviceIdle()) {
                        Logger logger2 = Logger.get();
                        request.toString();
                        logger2.getClass();
                    } else if (sdk >= Build.VERSION_CODES.N && constraints.hasContentUriTriggers()) {
                        Logger logger2 = Logger.get();
                        request.toString();
                        logger2.getClass();
                    } else {
                        // Other constrained work is collected here and starts listening after the
                        // loop.
                        constrainedWorkSpecs.add(request);
                        constrainedWorkSpecIds.add(request.id);
                    }
                } else if (!this.startStopTokens.containsId(OAuthSigner.generationalId(request))) {
                    Logger.get().getClass();
                    MultiPurposeHolder startStopTokens = this.startStopTokens;
                    startStopTokens.getClass();
                    WorkToken workRequest = startStopTokens.getWorkSpecInfo(OAuthSigner.generationalId(request));
                    this.workConstraintsTracker.track(workRequest);
                    ActionRunner workLauncher = this.workLauncher;
                    workLauncher.getClass();
                    StopWorkRunnable runnable = new StopWorkRunnable(workLauncher, 3, workRequest, null);
                    ((ActionDialogHandler) ((TaskExecutor) workLauncher.owner)).execute2(runnable);
                }
            }
        }

        // Start tracking constraints for requests that are not tracked yet.
        synchronized (this.lock) {
            if (!constrainedWorkSpecs.isEmpty()) {
                Logger logger = Logger.get();
                TextUtils.join(",", constrainedWorkSpecIds);
                logger.getClass();
                for (WorkSpec request : constrainedWorkSpecs) {
                    WorkGenerationalId workGenerationalId = OAuthSigner.generationalId(request);
                    // Only ids with no Job yet get a listener, so repeated scheduling does not
                    // stack listeners.
                    if (!this.pendingFutures.containsKey(workGenerationalId)) {
                        // The Job listens on the task executor's dispatcher and reports back
                        // through onResult.
                        Job workHandle = TrackerFactory.listen(this.constraintsFactory, request, (CoroutineDispatcher) ((ActionDialogHandler) this.taskExecutor).text, this);
                        this.pendingFutures.put(workGenerationalId, workHandle);
                    }
                }
            }
        }
    }

    @Override
    public final void onResult(WorkSpec request, ConstraintsState cs) {
        WorkGenerationalId workGenerationalId = OAuthSigner.generationalId(request);
        // Any state other than ConstraintsMet must be a FoundResult, whose reason is passed on to
        // stopWork.
        boolean constraintsMet = cs instanceof ConstraintsMet;
        ActionRunner workLauncher = this.workLauncher;
        Controller workConstraintsTracker = this.workConstraintsTracker;
        MultiPurposeHolder startStopTokens = this.startStopTokens;
        if (constraintsMet) {
            // Met constraints start work only when no token is held, so repeated results do not
            // start it twice.
            if (!startStopTokens.containsId(workGenerationalId)) {
                Logger logger2 = Logger.get();
                workGenerationalId.toString();
                logger2.getClass();
                WorkToken workRequest = startStopTokens.getWorkSpecInfo(workGenerationalId);
                workConstraintsTracker.track(workRequest);
                workLauncher.getClass();
                StopWorkRunnable runnable = new StopWorkRunnable(workLauncher, 3, workRequest, null);
                ((ActionDialogHandler) ((TaskExecutor) workLauncher.owner)).execute2(runnable);
            }
            return;
        }
        Logger logger = Logger.get();
        workGenerationalId.toString();
        logger.getClass();
        // Unmet constraints stop work only when a token is found; otherwise nothing happens.
        WorkToken workRequest = startStopTokens.getWorkInfo(workGenerationalId);
        if (workRequest != null) {
            workConstraintsTracker.cancel(workRequest);
            int reason = ((FoundResult) cs).reason;
            workLauncher.getClass();
            workLauncher.stopWork(workRequest, reason);
        }
    }

    @Override
    public final void onExecuted(WorkGenerationalId id, boolean needsReschedule) {
        // Work that finished drops its constraint tracking and any listening Job.
        WorkToken workRequest = this.startStopTokens.getWorkInfo(id);
        if (workRequest != null) {
            this.workConstraintsTracker.cancel(workRequest);
        }
        this.cancelPendingTimeout(id);
        // The backoff record is kept when a reschedule is needed, so the next computeNextRunTime
        // still measures from the original start time and attempt count.
        if (!needsReschedule) {
            synchronized (this.lock) {
                this.backoffInfo.remove(id);
            }
        }
    }

    public final void cancelPendingTimeout(WorkGenerationalId workGenerationalId) {
        Job pendingFuture;
        // The Job is removed under the lock but cancelled outside it.
        synchronized (this.lock) {
            pendingFuture = (Job) this.pendingFutures.remove(workGenerationalId);
        }
        if (pendingFuture != null) {
            Logger logger = Logger.get();
            Objects.toString(workGenerationalId);
            logger.getClass();
            pendingFuture.cancel(null);
        }
    }

    /**
     * Calculates the earliest next run time of a request.
     *
     * @param request request to check
     * @return the time tracking of the request began, plus 30 seconds for every attempt
     * beyond the first five since then.
     */
    public final long computeNextRunTime(WorkSpec request) {
        long nextRunTime;
        synchronized (this.lock) {
            WorkGenerationalId workSpecId = OAuthSigner.generationalId(request);
            // For example, a request first seen with runAttemptCount 2 at time T returns T until
            // its count passes 7; at count 9 the excess is 9 - 2 - 5 = 2, giving T + 60,000.
            BolusSession backOffSpec = (BolusSession) this.backoffInfo.get(workSpecId);
            if (backOffSpec == null) {
                int streak = request.runAttemptCount;
                Logger logger = this.configuration.logger;
                logger.getClass();
                long now = System.currentTimeMillis();
                // The record keeps the attempt count and time of first sight, so later calls
                // measure from there.
                backOffSpec = new BolusSession(streak, now);
                this.backoffInfo.put(workSpecId, backOffSpec);
            }
            int retryCount = backOffSpec.attempts;
            // While the excess is zero the result is T, which is already past, so the request's
            // own next run time decides in schedule.
            nextRunTime = backOffSpec.startTime + (Math.max(request.runAttemptCount - retryCount - 5, 0) * 30000L);
        }
        return nextRunTime;
    }
}
