package com.garrotix.fragments;

public class NewsBadgeButton extends android.widget.FrameLayout {
    public NewsBadgeButton(android.content.Context c) { super(c); }
    public NewsBadgeButton(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
