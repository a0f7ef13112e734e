package com.garrotix.fragments;

public class MainMenu extends android.widget.FrameLayout {
    public MainMenu(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
