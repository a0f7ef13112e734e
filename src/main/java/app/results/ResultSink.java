package app.results;

/**
 * Where a constraint dispatcher sends each new constraints state.
 */
public interface ResultSink extends ResultConsumer {
}
