/*
 * Mutable holder of a fragment with its position, offset, width factor and scrolling flag; it has
 * no behavior.
 */
package app.model;

import androidx.fragment.app.Fragment;

public final class ItemInfo {
    public Fragment fragment;
    public float offset;
    public int position;
    public boolean scrolling;
    public float widthFactor;
}
