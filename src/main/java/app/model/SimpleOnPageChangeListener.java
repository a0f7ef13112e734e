/*
 * Makes scroll progress a final no-op, so subclasses implement only scroll state and selection.
 */
package app.model;

public abstract class SimpleOnPageChangeListener implements OnPageChangeListener {
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
