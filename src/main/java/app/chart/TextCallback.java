package app.chart;

/** Callback that receives a string. */
public interface TextCallback {
    /**
     * Single abstract method, so a lambda or method reference can implement it.
     */
    void accept(String text);
}
