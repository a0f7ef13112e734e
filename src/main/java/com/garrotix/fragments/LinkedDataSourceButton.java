/*
 * A frame that combines a sync choice button with a container of settings and unlink buttons and a
 * progress bar; its text is scaled by the user's font preference. setActivated shows or hides that
 * container, while setLoading forces it visible while loading and toggles the progress bar.
 */
package com.garrotix.fragments;

import app.ui2.UiHelper;

import com.garrotix.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.widget.ContentLoadingProgressBar;

import app.insulin.PreferenceHelper;

public class LinkedDataSourceButton extends FrameLayout {
    public final View linkedContainer;
    public final ImageButton settingsButton;
    public final ChoiceButton syncButton;
    public final ImageButton unlinkButton;
    public final ContentLoadingProgressBar progress;
    public String tag = "";

    public LinkedDataSourceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params are dropped and addView applies
        // default frame params.
        final View inflatedView = inflater.inflate(R.layout.linked_data_source_button, null, false);

        syncButton = inflatedView.findViewById(R.id.dataSource);
        linkedContainer = inflatedView.findViewById(R.id.linkedContainer);
        settingsButton = inflatedView.findViewById(R.id.settingsButton);
        unlinkButton = inflatedView.findViewById(R.id.unlinkButton);
        progress = inflatedView.findViewById(R.id.btnProgress);

        // Application settings
        float userFontScale = PreferenceHelper.getFontScale();
        // Scaling happens once here, so a later change to the font scale preference leaves an
        // existing button unchanged.
        UiHelper.applyTextScale(inflatedView, userFontScale);

        addView(inflatedView);
    }

    public final void setLoading(boolean loading) {
        if (loading) linkedContainer.setVisibility(VISIBLE);
        // When loading is false, the container stays as it was and only the progress bar turns
        // invisible, still keeping its space.
        progress.setVisibility(loading ? VISIBLE : INVISIBLE);
    }

    public ContentLoadingProgressBar getProgress() {
        return progress;
    }

    public View getSettingsButton() {
        return settingsButton;
    }

    public ChoiceButton getSyncButton() {
        return syncButton;
    }

    public View getUnlinkButton() {
        return unlinkButton;
    }

    @Override
    public void setActivated(boolean activated) {
        // GONE also frees the container's space; only the sync button's activated state changes,
        // not this frame's own.
        linkedContainer.setVisibility( activated ? VISIBLE : GONE);
        syncButton.setActivated(activated);
    }

    public void setSyncButtonLeftImage(@DrawableRes int resId) {
        int horizontalDpPadding = (int) UiHelper.dpToPx(4.0f, getResources());

        TextView textView = syncButton.getTextView();
        // The third argument is the right-hand slot, so resId is drawn at the right and the other
        // slots are cleared.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        // Only the right padding changes, becoming the 4 dp gap converted above and truncated to
        // an int.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), horizontalDpPadding, textView.getPaddingBottom());
    }
}
