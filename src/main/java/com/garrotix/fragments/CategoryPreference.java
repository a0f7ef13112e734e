/*
 * Dialog preference whose XML default value is read as a string.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class CategoryPreference  extends DialogPreference {
    
    public CategoryPreference(Context context, AttributeSet attrs) {
        
        super(context, attrs);  
    }  
      
    /**
     * A default attribute that is not a string resolves through TypedArray.getString, and one that
     * is absent gives null.
     */
    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        
        return a.getString(index);
    }
    
}
