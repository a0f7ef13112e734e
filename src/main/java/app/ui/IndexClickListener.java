/*
 * A click opens the MealSummaryDialog food editor: type 0 opens it with 0, and any other type
 * opens it with 1.
 */
package app.ui;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {

	public final int mType;
	public final MealSummaryDialog mInstance;

	public IndexClickListener(MealSummaryDialog instance, int type) {
		mType = type;
		mInstance = instance;
	}

	@Override
	public final void onClick(View view) {
		switch (mType) {
			case 0:
				mInstance.openFoodEditor(0);
				return;
			default:
				mInstance.openFoodEditor(1);
				return;
		}
	}
}
