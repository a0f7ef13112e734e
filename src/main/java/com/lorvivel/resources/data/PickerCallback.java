package com.lorvivel.resources.data;

/**
 * Told whether the SDK's pickers screen was shown.
 */
public interface PickerCallback {

    void onResult(boolean hasPicker);
}
