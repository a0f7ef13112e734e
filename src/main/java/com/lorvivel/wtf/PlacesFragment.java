package com.lorvivel.wtf;

import android.text.TextUtils;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the label of a place: the label the caller proposes
 * ("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE"), the SDK keeping no places of its own here.
 */
public class PlacesFragment extends PickerFragment {

    @Override
    public String getTitle() {
        return getString(R.string.lorvivel_sdk_places_title);
    }

    @Override
    protected List<String> getItems() {
        List<String> labels = new ArrayList<>();
        String label = requireArguments().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE");
        if (!TextUtils.isEmpty(label)) {
            labels.add(label);
        }
        return labels;
    }
}
