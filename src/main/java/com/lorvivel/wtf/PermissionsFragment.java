package com.lorvivel.wtf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.view.PermissionsMessageSpitter;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in's first screen: it fetches the app (EXTRA_APP_ID) and the permissions it asks for
 * from the SDK's server, makes it the screen's authorized app and lists the permissions; approving
 * moves the sign-in on.
 */
public final class PermissionsFragment extends BaseLoginFragment {

    public PermissionsMessageSpitter permissionsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionsView = new PermissionsMessageSpitter(inflater.getContext(), null);
        permissionsView.actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginState.advanceLoginFlow();
            }
        };
        final String appId = getArguments().getString("com.lorvivel.android.EXTRA_APP_ID");
        new AppMetadataTask(new RequestConfig(getContext(), EnvironmentHolder.getEnvironment(getContext()), 0, null,
                new ResultListener() {
                    @Override
                    public void onResultError(String reason, Object extra) {
                        loginState.finishWithError(2);
                    }

                    @Override
                    public void onResultSuccess(BaseResponseData responseData, Object tag) {
                        final AppMetadataResponse app = (AppMetadataResponse) responseData;
                        new PermissionsRequester(getContext()).requestPermissions(appId, new GetPermissionsRequestCallbacks.Stub() {
                            @Override
                            public void onFailure(Bundle result, int code) {
                                loginState.finishWithError(8);
                            }

                            @Override
                            public void onSuccess(List<Permission> permissions) {
                                loginState.setAuthorizedApp(new AuthorizedAppData(app.appName, appId, app.appIcon,
                                        app.getPackageName(), null, new ArrayList<>(permissions)));
                                showPermissions(new ArrayList<>(permissions));
                            }
                        });
                    }
                }), appId).execute();
        return permissionsView;
    }

    /** Lists these permissions for the user to approve. */
    public void showPermissions(ArrayList<Permission> permissions) {
        permissionsView.permissions.clear();
        permissionsView.permissions.addAll(permissions);
        permissionsView.adapter.notifyDataSetChanged();
        permissionsView.approveLayout.setEnabled(true);
    }

    @Override
    public boolean canProceed() {
        return !permissionsView.permissions.isEmpty();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        permissionsView.approveLayout.setEnabled(!visible);
    }
}
