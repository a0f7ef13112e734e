package com.lorvivel.wtf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrotix.R;
import com.lorvivel.sdk.object.Permission;

import java.util.List;

/**
 * Lists an app's permissions, each by the text shown to the user.
 */
public final class PermissionsAdapter extends ArrayAdapter<Permission> {

    private final int layout;

    public PermissionsAdapter(Context context, int layout, List<Permission> permissions) {
        super(context, layout, permissions);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Permission permission = getItem(position);
        ((TextView) view.findViewById(R.id.permission_description)).setText(
                permission.mDisplayName != null && !permission.mDisplayName.isEmpty() ? permission.mDisplayName : permission.mName);
        return view;
    }
}
