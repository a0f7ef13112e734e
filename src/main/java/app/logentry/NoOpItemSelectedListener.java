/*
 * Implements AdapterView.OnItemSelectedListener with empty methods, so selections do nothing;
 * LogEntryFragment gives it to the duration spinner.
 */
package app.logentry;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    @Override
    public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
    {
    }

    @Override
    public final void onNothingSelected(AdapterView adapterview)
    {
    }
}
