package com.garrotix;

/**
 * Whether the watch app's dismiss overlay is showing.
 */
public final class OverlayState {

    /** Set by a long press that shows the overlay; cleared when it is dismissed or touched outside. */
    public static boolean overlayVisible = false;

    private OverlayState() {
    }
}
