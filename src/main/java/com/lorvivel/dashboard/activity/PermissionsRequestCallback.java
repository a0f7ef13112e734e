/*
 * Handles the permissions result for the app. A success copies the permissions and builds and
 * saves the authorized app. When the package names match, it enables the dialog and authenticates
 * right away if a number is already in the field. A failure or a package mismatch ends the
 * activity through failAuthentication.
 */
package com.lorvivel.dashboard.activity;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.wtf.AppMetadataResponse;
import com.lorvivel.wtf.AuthSetup;

import java.util.ArrayList;
import java.util.List;

public final class PermissionsRequestCallback implements GetPermissionsRequestCallbacks
{
	/** The activity. */
	private final AppAuthenticationLightActivity activity;

	/** The app metadata. */
	private final AppMetadataResponse appMetadata;

	/**
	 * Instantiates a new permissions request callback.
	 *
	 * @param activity    the activity
	 * @param appMetadata the app metadata
	 */
	public PermissionsRequestCallback(
		final AppAuthenticationLightActivity activity,
		final AppMetadataResponse appMetadata)
	{
		this.activity = activity;
		this.appMetadata = appMetadata;
	}

	@Override
	public void onFailure(final Bundle bundle, final int errorCode)
		throws RemoteException
	{
		AppAuthenticationLightActivity.resetPendingState();
		// Any failure ends with code 2; the bundle and the error code received are not used.
		activity.failAuthentication(2);
	}

	@Override
	public void onSuccess(final List<Permission> permissions)
		throws RemoteException
	{
		// The list is copied into a new ArrayList before the activity keeps it.
		activity.permissions = new ArrayList<>(permissions);
		activity.authorizedApp = new AuthorizedAppData(
			this.appMetadata.appName,
			activity.appId,
			this.appMetadata.appIcon,
			this.appMetadata.getPackageName(),
			null,
			activity.permissions);

		AuthSetup.getInstance();
		// The authorized app is saved before the package check, so a mismatch still leaves it
		// stored.
		AuthSetup.saveAuthorizedApp(
			activity,
			activity.authorizedApp);

		final String activityPackageName = activity.getPackageName();
		// Passes when this app's package equals the package in the metadata, or when the host
		// package is "com.lorvivel.weave".
		if (activityPackageName.equals(appMetadata.getPackageName()) ||
		    "com.lorvivel.weave".equals(activity.getPackageName()))
		{
			// This is the setLoading(false) that onCreate's setLoading(true) waits for.
			activity.setLoading(false);
			// A prefilled number starts authentication at once, without a click.
			if (!TextUtils.isEmpty(activity.phoneNumberField.getText()))
			{
				AppAuthenticationLightActivity.authenticate(activity);
			}
		}
		else
		{
			// On a mismatch both package names are logged and the activity fails with code 6.
			final StringBuilder builder = new StringBuilder();
			builder.append("Can't authenticate with Acme since the current package name : '")
			       .append(activityPackageName)
			       .append("' does NOT match the package you've specified on the acme dev site : '")
			       .append(this.appMetadata.getPackageName())
			       .append("'." + "    Go to https://dev.acme.example/console/apps, to your application, and change 'Application Package Name' under 'TECH INFO' to : '")
			       .append(activityPackageName)
			       .append("'");
			Log.e("PermissionsRequestCallback", builder.toString());
			activity.failAuthentication(6);
		}
	}

	@Override
	public IBinder asBinder()
	{
		return null;
	}
}
