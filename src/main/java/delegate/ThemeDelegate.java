package delegate;

import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * The state a window keeps for its support action mode: the bar view, its fade animation, the
 * popup that shows it, and the activity told when the mode ends.
 */
public class ThemeDelegate {
    public Window window;
    /** The popup window showing the action mode bar, when it is shown as a popup. */
    public Object hideAction;
    /** Shows the popup; removed when the mode ends before it ran. */
    public Runnable hideRunnable;
    public View actionModeView;
    /** The running fade of actionModeView, or null. */
    public ViewPropertyAnimatorCompat animator;
    public AppCompatCallback supportCallback;
    public ActionMode actionMode;
    /** The view holding the action bar; its insets are applied again when the mode ends. */
    public View actionBarContainer;

    /**
     * Called after the action mode has ended. Only API 33 and later handle back presses through a
     * registered callback, which this window does not use, so nothing is left to update.
     */
    public void finishActionMode() {
    }
}
