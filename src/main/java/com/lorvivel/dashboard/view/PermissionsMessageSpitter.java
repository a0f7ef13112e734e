package com.lorvivel.dashboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lorvivel.dashboard.view.widget.LorvivelMessageSpitter;
import com.lorvivel.sdk.object.Permission;
import com.garrotix.R;
import com.lorvivel.wtf.PermissionsAdapter;

import java.util.ArrayList;

/**
 * Message view that lists permissions in a list and offers an approve control.
 */
public class PermissionsMessageSpitter extends LorvivelMessageSpitter {
	public View approveLayout;

	public ArrayList<Permission> permissions;
	public PermissionsAdapter adapter;

	public PermissionsMessageSpitter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating through a clone wrapped in LorvivelTheme makes the layout resolve its theme
		// attributes from that style rather than from the host's theme.
		inflater.cloneInContext(new ContextThemeWrapper(this.getContext(), R.style.LorvivelTheme)).inflate(R.layout.lorvivel_sdk_permissions_fragment, this);
	}
	 public PermissionsMessageSpitter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initViews() {
		super.initViews();

		approveLayout   = (View)findViewById(R.id.approve_layout);

		final ListView permissionsView = (ListView)findViewById(R.id.permissions_list);

		// The list starts empty each time the views are initialised.
		permissions = new ArrayList<Permission>();
		adapter = new PermissionsAdapter(getContext(), R.layout.lorvivel_sdk_permission_description_item, permissions);
		permissionsView.setAdapter(adapter);

		approveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					// Disabled before forwarding, so repeated taps cannot fire the listener twice.
					// With no listener set, the tap is ignored and the control stays enabled.
					approveLayout.setEnabled(false);
					actionListener.onClick(v);
				}
			}
		});
	}
}
