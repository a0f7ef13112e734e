package com.lorvivel.wtf;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the device's services: the capabilities the caller named
 * ("com.lorvivel.android.EXTRA_CAPABILITIES").
 */
public class ServicesFragment extends PickerFragment {

    @Override
    public String getTitle() {
        return getString(R.string.lorvivel_sdk_services_title);
    }

    @Override
    protected List<String> getItems() {
        ArrayList<String> capabilities = requireArguments().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");
        return capabilities != null ? capabilities : new ArrayList<String>();
    }
}
