/*
 * Asks the user whether the app that started this screen may be authorized, and shows what would
 * be granted. The caller's package label is looked up, with "(unknown)" used if it can't be
 * resolved. An HTML message is built that lists meals and injections, and adds a data-posting
 * bullet only when the "pushDataPermissionRequest" extra is true. The set of already authorized
 * package names is read as JSON from private preferences and handed, with the caller's name, to
 * the yes and no listeners.
 */
package com.garrotix.activities;

import com.garrotix.activities.BaseActivity;
import app.listeners.AuthorizeClickListener;
import app.listeners.ProfileClickListener2;
import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garrotix.R;

import java.util.Set;

public class AuthenticationActivity extends BaseActivity
{
    public TextView messageView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Identifies the requesting app. The same name is used for the label lookup and passed to
        // both click listeners as the package being decided on.
        String packageName = getCallingPackage();
        Intent intent = getIntent();
        boolean pushDataPermission = intent.getBooleanExtra("pushDataPermissionRequest", false);

        PackageManager pm = this.getApplicationContext().getPackageManager();

        ApplicationInfo appInfo = null;
        // A package that can't be found leaves appInfo null, which selects the placeholder name
        // below.
        try
        {
            appInfo = pm.getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        String appName = (appInfo != null)? (String)pm.getApplicationLabel(appInfo) : "(unknown)";

        // set language
        UiHelper.applyLanguage(this, AuthenticationActivity.class.getSimpleName());

        // initialize preference helper
        PreferenceHelper.initialize(this, true);

        setContentView(R.layout.activity_authorize);
        UiHelper.setHorizontalPadding(this, this.findViewById(R.id.authorize_background));

        messageView = this.findViewById(R.id.authorizeMessage);

        // The whole message is later parsed as HTML, so the app name is escaped before being
        // wrapped in bold tags. Without escaping, a label containing "<" or "&" would be read as
        // markup.
        String message = getString(R.string.tool_authorization_description, "<b>" + TextUtils.htmlEncode(appName) + "</b>");
        message += "<br/><br/>";

        // add all ok texts
        String okColor = UiHelper.getHexColor(this, R.color.ok);
        // All bullets share one font tag in the ok colour. The push-data bullet is the last one,
        // so it gets no trailing break.
        message += "<font color=\"" + okColor + "\">";
        message += " \u2022 " + getString(R.string.tool_authorization_all_meals);
        message += "<br/>";
        message += " \u2022 " + getString(R.string.tool_authorization_all_injections);
        message += "<br/>";
        if (pushDataPermission == true)
        {
            message += " \u2022 " + getString(R.string.tool_authorization_post_data);
        }
        message += "</font>";

        this.messageView.setText(UiHelper.toSpanned(message));

        // extract list of authorized package names
        SharedPreferences sharedPrefs = this.getBaseContext().getSharedPreferences("EXTERNAL_APPS_ACCESS_PREFS", Context.MODE_PRIVATE);
        // If the key is absent, "[]" is parsed, which gives an empty set, so a first request
        // starts with no authorized packages.
        String packageNames = sharedPrefs.getString("EXTERNAL_ACCESS_PACKAGES", "[]");
        Set<String> authorizedPackages = new Gson().fromJson(packageNames, new StringSetToken().getType());

        // set button click listeners
        TextView yesButton = findViewById(R.id.authorize_yes);
        // Both listeners get the same set instance and package name. Only the yes listener gets
        // the push flag, and the no listener also gets RESULT_CANCELED.
        yesButton.setOnClickListener(new AuthorizeClickListener(this, authorizedPackages, packageName, pushDataPermission));

        TextView noButton = findViewById(R.id.authorize_no);
        noButton.setOnClickListener(new ProfileClickListener2(this, authorizedPackages, packageName, RESULT_CANCELED));
    }
}
