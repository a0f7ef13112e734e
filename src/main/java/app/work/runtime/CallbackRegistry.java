package app.work.runtime;

import androidx.work.WorkerParameters;
import androidx.work.impl.Processor;

import app.billing.tasks.WorkGenerationalId;

import java.util.ArrayList;

/**
 * Starts and stops runs through WorkManager's processor and tells its own listeners when a run
 * ends. Generations are not tracked by the processor, so ids report generation 0.
 */
public final class CallbackRegistry implements androidx.work.impl.ExecutionListener {
    public final Object lock = new Object();
    public final ArrayList<ExecutionListener> listeners = new ArrayList<>();
    public final Processor processor;

    public CallbackRegistry(Processor processor) {
        this.processor = processor;
        processor.addExecutionListener(this);
    }

    public void addListener(ExecutionListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public boolean startWork(WorkToken token, Object runtimeExtras) {
        return processor.startWork(token.id.getWorkSpecId(), (WorkerParameters.RuntimeExtras) runtimeExtras);
    }

    /**
     * The processor takes no stop reason, so reason is not passed on.
     */
    public boolean stopWork(WorkToken token, int reason) {
        return processor.stopWork(token.id.getWorkSpecId());
    }

    @Override
    public void onExecuted(String workSpecId, boolean needsReschedule) {
        WorkGenerationalId id = new WorkGenerationalId(workSpecId, 0);
        synchronized (lock) {
            for (ExecutionListener listener : listeners) {
                listener.onExecuted(id, needsReschedule);
            }
        }
    }
}
