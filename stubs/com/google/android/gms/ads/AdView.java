/*
 * Stand-in for com.google.android.gms.ads.AdView from play-services-ads, which no registry here
 * serves. It is a plain empty view: it loads and shows no ad. Only the members the app calls are
 * present.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner slot that stays empty: no ad service backs it.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The real banner pauses its ad refresh here; with no ad there is nothing to pause. */
    public void pause() {
    }

    /** The real banner resumes its ad refresh here; with no ad there is nothing to resume. */
    public void resume() {
    }

    /** The real banner releases its ad here; with no ad there is nothing to release. */
    public void destroy() {
    }
}
