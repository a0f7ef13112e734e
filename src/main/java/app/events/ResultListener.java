/*
 * Receives a work specification together with the constraints state computed for it.
 */
package app.events;

import androidx.work.impl.model.WorkSpec;

public interface ResultListener {
    void onResult(WorkSpec result, ConstraintsState constraints);
}
