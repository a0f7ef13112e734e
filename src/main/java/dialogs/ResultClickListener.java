package dialogs;

import android.view.View;

/**
 * First click listener of the calculator's food bolus details text. A click does nothing; the
 * calculator replaces it with its own listener once all of its views are bound.
 */
public final class ResultClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
    }
}
