/*
 * Plain holder for a single text view label field.
 */
package app.ui;

import android.widget.TextView;

public final class SummaryHolder {
	public TextView label;
}
