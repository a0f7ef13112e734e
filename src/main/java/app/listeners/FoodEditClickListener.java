/*
 * Handles clicks on the food-edit screen by mode. Modes 0 and 2 both open a serving editor on the
 * activity's current serving and differ only in the DispatchingCallback code, 5 or 6. Mode 1 shows
 * a choice dialog over a string-array resource, passing the activity's languageChoice, and
 * ItemSelectionListener code 15 handles the pick. Mode 3 asks for confirmation and sends a yes to
 * CallbackDispatcher code 16. Any other mode toggles the photo: it asks for an image source when
 * there is no photo, and clears the photo when there is one.
 */
package app.listeners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garrotix.activities.FoodEditActivity;

import app.callback.CallbackDispatcher;
import app.ui.ItemSelectionListener;
import app.ui.ServingEditor;
import app.ui2.UiHelper;

public final class FoodEditClickListener implements View.OnClickListener {

    public final int mode;

    public final FoodEditActivity activity;

    public FoodEditClickListener(FoodEditActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ServingEditor editor = new ServingEditor(activity, this.activity.serving,
                        new DispatchingCallback(this, 5));
                editor.show(false, false);
                break;
            }
            case 1: {
                FoodEditActivity activity = this.activity;

                UiHelper.showChoiceDialog(activity, activity.getString(2131887661),
                        activity.languageChoice, activity.getResources().getStringArray(2130903094),
                        new ItemSelectionListener(this, 15));
                break;
            }
            case 2: {
                ServingEditor editor = new ServingEditor(activity, this.activity.serving,
                        new DispatchingCallback(this, 6));
                editor.show(false, false);
                break;
            }
            case 3: {
                CallbackDispatcher onConfirm = new CallbackDispatcher(this, 16);

                Context context = this.activity;
                UiHelper.showConfirmDialog(context, onConfirm,
                        context.getString(2131888119),
                        context.getString(2131887766));
                break;
            }
            default: {
                FoodEditActivity activity = this.activity;

                // A null bitmap means there is no photo yet, so the click starts picking one.
                // Otherwise the click removes the current photo.
                if (activity.photoBitmap == null) {
                    activity.showImageSourceDialog();
                } else {
                    // The loaded flag, the bitmap and the timestamp are reset together before
                    // showPhoto runs, so it sees a fully cleared photo state.
                    activity.photoLoaded = false;
                    activity.photoBitmap = null;
                    activity.photoTimestamp = 0L;

                    UiHelper.animateLayoutChange((ViewGroup) activity.rootView, null);
                    activity.showPhoto();
                }
                break;
            }
        }
    }
}
