package base;

import android.view.Menu;
import android.view.Window;

/**
 * An options menu panel and the window callback that fills it.
 */
public class PanelHolder {
    public Window.Callback callback;
    public Menu menu;

    public Menu getMenu() {
        return menu;
    }
}
