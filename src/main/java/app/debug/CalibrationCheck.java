/*
 * Maps a raw input to a corrected value using a regression fitted from paired measured and
 * reference values. isWithinTolerance probes that mapping at four fixed inputs and checks how
 * accurate and evenly spaced the results are. toString summarizes the fit's error statistics. A
 * caller must set all three public fields first; the two lists are read only when the regression
 * holds exactly one observation.
 */
package app.debug;

import java.util.ArrayList;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public final class CalibrationCheck {

    public SimpleRegression regression;
    public ArrayList<Double> measuredValues;
    public ArrayList<Double> referenceValues;


    /**
     * The method chosen depends on the sample count. With no samples the input passes through
     * unchanged. With one sample the input is shifted by that pair's measured-minus-reference
     * offset: measured 5 and reference 7 turn input 10 into 8. With two or more samples the fitted
     * line is used.
     */
    public double correctPrediction(double input) {
        SimpleRegression regression = this.regression;
        if (regression.getN() == 0) {
            return input;
        }
        if (regression.getN() == 1) {
            return (input + this.measuredValues.get(0)) - this.referenceValues.get(0);
        }
        return regression.predict(input);
    }


    /**
     * Passes only if the corrected value at 4 is below the one at 11, and both lie within 6 of
     * their inputs. The change from 3 to 4 must also be under 2, and the change from 11 to 12
     * under 5. An identity mapping gives errors of 0 and steps of 1, so it passes.
     */
    public boolean isWithinTolerance() {
        double y0 = correctPrediction(3.0);
        double y1 = correctPrediction(4.0);
        double y2 = correctPrediction(11.0);
        double y3 = correctPrediction(12.0) / 1.0;
        double lowError = Math.abs(y1 - 4.0);
        double highError = Math.abs(y2 - 11.0);
        double lowStep = Math.abs(y1 - y0 / 1.0);
        double highStep = Math.abs(y2 - y3);

        boolean test_result = (y1 < y2) && (lowError < 6.0 && highError < 6.0) && (lowStep < 2.0 && highStep < 5.0);
        String.format("!!!! ------ test results: Math.abs(y1-TEST_LOW)=%1$s, Math.abs(y2-TEST_HIGH)=%2$s, Math.abs(y1-y0)=%3$s, Math.abs(y2-y3)=%4$s, test result=%5$s",
            "" + lowError, "" + highError, "" + lowStep, "" + highStep, test_result);

        toString();
        return test_result;
    }

    @Override // java.lang.Object
    public String toString() {
        String minorComponent = String.format("slopeStdErr=%.2f, interceptStdErr=%.2f", regression.getSlopeStdErr(), regression.getInterceptStdErr());
        String rsquared = "  (R^2 = " + String.format("%.3f", regression.getRSquare()) + ")";
        String getRegressionSumSquares = "  (getRegressionSumSquares = " + String.format("%.3f", regression.getRegressionSumSquares()) + ")";
        String getMeanSquareError = "  (MeanSquareError = " + String.format("%.3f", regression.getMeanSquareError()) + ")";

        // Each statistic after the first starts with two spaces, so the pieces are joined without
        // any other separator.
        String log = "" + minorComponent + rsquared + getRegressionSumSquares + getMeanSquareError;

        return log;
    }
}
