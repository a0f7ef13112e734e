package app.clicks;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Logs how an asynchronous Google Fit write ended; kind tells which write it was.
 */
public final class CallbackAdapter implements OnSuccessListener<Object>, OnFailureListener {
    public final int kind;

    public CallbackAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        Log.i("GoogleFit", "Write " + kind + " succeeded");
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("GoogleFit", "Write " + kind + " failed", e);
    }
}
