package app.events;

import app.billing.tasks.Request;

public interface ResultListener {
    void onResult(Request result, ConstraintsState constraints);
}
