/*
 * A plain holder for a sum, average, maximum and two flags.
 */
package app.ui;

public final class Totals {

	public float sum;
	public float average;
	public float maxValue;
	public boolean hasCounts;
	public boolean isFilled;
}
