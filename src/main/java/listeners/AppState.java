package listeners;

/**
 * Process-wide state the main screen checks before it shows a prompt: while isBusy is set, trial
 * and subscription prompts wait.
 */
public final class AppState {
    public static volatile boolean isBusy = false;
}
