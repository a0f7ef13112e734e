package com.garrotix.fragments;

public class NewsBadgeButton extends android.widget.FrameLayout {
    public NewsBadgeButton(android.content.Context c) { super(c); }
}
