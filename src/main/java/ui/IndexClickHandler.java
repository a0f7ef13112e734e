package ui;

import android.view.View;

import app.billing.tasks.MultiPurposeHolder;

/**
 * Click listener of the FatSecret source row: each of its views (by index) picks FatSecret as the
 * food search source through the calculator's holder.
 */
public final class IndexClickHandler implements View.OnClickListener {
    public final MultiPurposeHolder holder;
    public final int index;

    public IndexClickHandler(MultiPurposeHolder holder, int index) {
        this.holder = holder;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        holder.onFatSecretSelected();
    }
}
