/*
 * Callback interface for scroll state, scroll progress and selection of a page.
 */
package app.model;

public interface OnPageChangeListener {
    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);
}
