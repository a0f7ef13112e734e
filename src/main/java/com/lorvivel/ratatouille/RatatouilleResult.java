/*
 * Immutable pair of an integer state and a confidence, printed as "[state, confidence]".
 */
package com.lorvivel.ratatouille;

public class RatatouilleResult {

	public final int state;
	public final double confidence;

	public RatatouilleResult(int state, double confidence) {
		this.state = state;
		this.confidence = confidence;
	}

	@Override
	public String toString() {
		return "[" + state + ", " + confidence + "]";
	}
}
