/*
 * Grants an external app access when clicked. It makes a random token, adds the caller's package
 * name to the shared set named languages, and saves three things in the EXTERNAL_APPS_ACCESS_PREFS
 * store: the token, the push-data choice and the set as JSON. It then returns the token to the
 * caller as the activity result and closes the screen. ProfileClickListener2 mode 0 removes the
 * same keys again.
 */
package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.garrotix.activities.AuthenticationActivity;

import java.util.Set;
import java.util.UUID;

import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

public final class AuthorizeClickListener implements View.OnClickListener {

    public final Set languages;

    public final String packageName;
    public final boolean pushDataAllowed;

    public final AuthenticationActivity activity;

    public AuthorizeClickListener(AuthenticationActivity activity, Set languages,
                                  String packageName, boolean pushDataAllowed) {
        this.activity = activity;
        this.languages = languages;
        this.packageName = packageName;
        this.pushDataAllowed = pushDataAllowed;
    }

    @Override
    public final void onClick(View v) {
        // A fresh random UUID string is the access token. The same value is stored for this
        // package and sent back in the result, so the two copies match.
        String zoneId = UUID.randomUUID().toString();

        // The set is changed in place before it is turned into JSON, so the stored list already
        // holds this package. Adding a package that is already there leaves the set as it was.
        this.languages.add(this.packageName);

        AuthenticationActivity activity = this.activity;
        TaggedHolder prefsEditor = PrefsHelper.edit(activity.getBaseContext(),
                "EXTERNAL_APPS_ACCESS_PREFS");
        prefsEditor.putStringIfEnabled("EXTERNAL_ACCESS_TOKEN." +
                this.packageName, zoneId, true);
        prefsEditor.putBooleanPref("EXTERNAL_PUSH_DATA." +
                this.packageName, this.pushDataAllowed);
        prefsEditor.putStringIfEnabled("EXTERNAL_ACCESS_PACKAGES", new Gson().toJson(
                this.languages), true);
        // Nothing is saved until this commit, and the result is set only after it.
        prefsEditor.commitEdits();

        Intent replyIntent = new Intent();
        replyIntent.putExtra("result", "granted");
        replyIntent.putExtra("accessToken", zoneId);
        replyIntent.putExtra("pushDataPermission", this.pushDataAllowed);
        activity.setResult(Activity.RESULT_OK, replyIntent);
        activity.finish();
    }
}
