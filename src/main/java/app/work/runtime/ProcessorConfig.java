package app.work.runtime;

import app.billing.tasks.WorkGenerationalId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start tokens handed out so far, one per work generation. Callers hold their own lock.
 */
public final class ProcessorConfig {
    public final HashMap<WorkGenerationalId, WorkToken> tokens;

    public ProcessorConfig(int initialCapacity) {
        this.tokens = new HashMap<>(initialCapacity);
    }

    /**
     * Removes and returns the token of one generation, or null when it holds none.
     */
    public WorkToken remove(WorkGenerationalId id) {
        return tokens.remove(id);
    }

    /**
     * Removes and returns the tokens of every generation of one work spec.
     */
    public List<WorkToken> removeAll(String workSpecId) {
        ArrayList<WorkToken> removed = new ArrayList<>();
        Iterator<Map.Entry<WorkGenerationalId, WorkToken>> iterator = tokens.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WorkGenerationalId, WorkToken> entry = iterator.next();
            if (entry.getKey().getWorkSpecId().equals(workSpecId)) {
                removed.add(entry.getValue());
                iterator.remove();
            }
        }
        return removed;
    }

    /**
     * Returns the token of one generation, creating it on first use.
     */
    public WorkToken tokenFor(WorkGenerationalId id) {
        WorkToken token = tokens.get(id);
        if (token == null) {
            token = new WorkToken(id);
            tokens.put(id, token);
        }
        return token;
    }
}
