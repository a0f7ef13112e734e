/*
 * Resolves a colour resource against the fragment's context and applies it as the input
 * background; when more than one attempt is recorded, it also posts a follow-up ActionRunnable
 * that wraps this task.
 */
package app.ui;

import android.content.Context;

import com.garrotix.fragments.DataInputFragment;

import androidx.core.content.ContextCompat;

import app.fendaria.ActionRunnable;

public final class BackgroundColorTask implements Runnable {
    public final DataInputFragment fragment;
    public final int                    colorRes;
    public final int                    attempts;
    public final int                    requestCode;

    public BackgroundColorTask(DataInputFragment fragment, int colorRes, int attempts, int requestCode) {
        this.fragment    = fragment;
        this.colorRes    = colorRes;
        this.attempts    = attempts;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        DataInputFragment fragment = this.fragment;
        Context frag = fragment.getContext();
        int color = ContextCompat.getColor(frag, this.colorRes);
        fragment.setInputBackgroundColor(color);
        // Only attempts above 1 schedule the follow-up, 500 ms later; with 0 or 1 the colour is
        // applied once and nothing is posted.
        if ( this.attempts > 1 ) {
            fragment.postDelayed(new ActionRunnable(this, 4), 500L);
        }
    }
}
