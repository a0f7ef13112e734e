/*
 * Decides for each request whether an item is enabled and visible, and builds its widget from
 * constraints.
 */
package app.filter;

import app.billing.tasks.Request;
import app.constraints.Constraints;
import app.widget.Widget;

public interface ItemFilter {

    boolean isEnabled(Request result);
    boolean isVisible(Request result);

    Widget createWidget(Constraints constraints);
}
