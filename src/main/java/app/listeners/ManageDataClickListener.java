/*
 * Carries out one manage-data button per instance, chosen by action. The four disconnect actions
 * share a pattern: drop the service's in-memory client or tokens and its stored credentials, write
 * its use flag as false, clear the matching connected field on the activity and then ask the
 * activity to refresh that status. The remaining actions handle BLE and NFC settings or show an
 * HTML page read from a raw resource.
 */
package app.listeners;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.garrotix.activities.BleDeviceScanActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.NFCConnectionActivity;

import java.io.UnsupportedEncodingException;

import app.prefs.TaggedHolder;
import com.garrotix.db.synchronization.Fendaria;
import app.fendaria.DropboxSessionBase;
import app.fendaria.GoogleFitSync;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.ui.HtmlInfoFragment;
import app.ui2.AppUtils;

/**
 * Click handler for manage-data buttons. Action 0 is the BLE toggle, 1 Libre NFC, 2 BLE scan and 3
 * the device info page. 4, 5 and 6 disconnect Fendaria, Dropbox and Google Fit. Any other value
 * disconnects Fitbit.
 */
public final class ManageDataClickListener implements View.OnClickListener {
    public final int action;
    public final ManageDataActivity activity;

    public ManageDataClickListener(ManageDataActivity manageDataActivity, int action) {
        this.action = action;
        this.activity = manageDataActivity;
    }

    @Override
    public final void onClick(View view) {
        ManageDataActivity manageDataActivity = this.activity;
        switch (this.action) {
            case 0:
                // When ensureBlePermissions returns false, the BLE toggle is collapsed again, so
                // it stays open only with permissions granted.
                if (!manageDataActivity.ensureBlePermissions()) {
                    manageDataActivity.bleToggle.setExpanded(false);
                }
                break;
            case 1:
                // The button's activated state, read at click time, drives both the NFC activity's
                // enabled state and the stored PREF_ENABLE_LIBRE_NFC flag, keeping the two equal.
                boolean isActivated = manageDataActivity.libreNfcButton.isActivated();
                NFCConnectionActivity.setActivityEnabled(manageDataActivity, isActivated);
                TaggedHolder edit = PrefsHelper.edit(manageDataActivity);
                edit.putBooleanPref("PREF_ENABLE_LIBRE_NFC", isActivated);
                edit.commitEdits();
                break;
            case 2:
                // Bluetooth must be on before permissions are checked; with it off, only a short
                // toast is shown and no scan starts.
                if (!((BluetoothManager) manageDataActivity.getSystemService("bluetooth")).getAdapter().isEnabled()) {
                    Toast.makeText(manageDataActivity, "Bluetooth is disabled or not ready!", Toast.LENGTH_SHORT).show();
                } else if (manageDataActivity.ensureBlePermissions()) {
                    manageDataActivity.startActivity(new Intent(manageDataActivity, BleDeviceScanActivity.class));
                }
                break;
            case 3:
                // Default raw resource, replaced by a second one when isNiproDevice returns true.
                int resId = 2131820546;
                if (PreferenceHelper.isNiproDevice()) {
                    resId = 2131820547;
                }
                Context context = manageDataActivity;
                byte[] readRawResource = AppUtils.readRawResource(context, resId);
                String str = "";
                try {
                    // Every Java platform must support UTF-8, so this exception does not occur and
                    // the empty default is always replaced.
                    str = new String(readRawResource, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                String title = context.getString(2131886375);
                HtmlInfoFragment infoFragment = new HtmlInfoFragment(context, 2131492999, title);
                infoFragment.htmlContent = str;
                infoFragment.bindViews();
                infoFragment.loadContent();
                infoFragment.show(true, true);
                break;
            case 4:
                // In-memory tokens are cleared first. Then the stored auth code, tokens and flag
                // are cleared through the app context (this screen's, when no import has run in this
                // process yet), and the flag is also written through the activity's editor.
                Fendaria.accessToken = "";
                Fendaria.refreshToken = "";
                Fendaria.authorizationCode = "";
                TaggedHolder fendariaEdit = PrefsHelper.edit(Fendaria.appContext != null ? Fendaria.appContext : manageDataActivity);
                fendariaEdit.putStringIfEnabled("PREF_FENDARIA_AUTHORIZATION_CODE", "", true);
                fendariaEdit.removePref("PREF_FENDARIA_ACCESS_TOKEN");
                fendariaEdit.removePref("PREF_FENDARIA_REFRESH_TOKEN");
                fendariaEdit.putBooleanPref("pref_use_fendaria", false);
                fendariaEdit.commitEdits();
                // When appContext is null, both editors target this activity, so pref_use_fendaria
                // is written as false twice.
                TaggedHolder activityEdit = PrefsHelper.edit(manageDataActivity);
                activityEdit.putBooleanPref("pref_use_fendaria", false);
                activityEdit.commitEdits();
                manageDataActivity.fendariaConnected = false;
                manageDataActivity.updateFendariaStatus();
                break;
            case 5:
                DropboxSessionBase.client = null;
                // clear() empties the whole mPrefs file, not only Dropbox keys, and commit writes
                // it synchronously on the UI thread before the use flag changes.
                SharedPreferences.Editor dropboxEditor = manageDataActivity.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).edit();
                dropboxEditor.clear();
                dropboxEditor.commit();
                TaggedHolder dropboxEdit = PrefsHelper.edit(manageDataActivity);
                dropboxEdit.putBooleanPref("pref_use_dropbox", false);
                dropboxEdit.commitEdits();
                manageDataActivity.dropboxConnected = false;
                manageDataActivity.updateDropboxStatus();
                break;
            case 6:
                GoogleFitSync googleFit = manageDataActivity.googleFitHelper;
                // The account is read before signOut, so disableFit still gets the signed-in
                // account. The preference and status updates below do not wait for disableFit,
                // whose result goes to a TaggedHolder with code 2.
                GoogleSignInAccount googleAccount = googleFit.getGoogleAccount();
                googleFit.signInClient.signOut();
                Fitness.getConfigClient(googleFit.context, googleAccount).disableFit().addOnCompleteListener(new TaggedHolder(googleFit, 2));
                TaggedHolder googleFitEdit = PrefsHelper.edit(manageDataActivity);
                googleFitEdit.putBooleanPref("pref_use_google_fit", false);
                // With PREF_GOOGLE_FIT_LAST_SYNC removed, a later reconnect finds no stored last
                // sync time.
                googleFitEdit.removePref("PREF_GOOGLE_FIT_LAST_SYNC");
                googleFitEdit.commitEdits();
                manageDataActivity.googleFitConnected = false;
                manageDataActivity.updateGoogleFitStatus();
                break;
            default:
                // The token and user name are overwritten with empty strings rather than removed,
                // in the FitBitPrefs file of the helper's own context.
                SharedPreferences.Editor fitbitEditor = manageDataActivity.fitbitHelper.context.getSharedPreferences("FitBitPrefs", Context.MODE_PRIVATE).edit();
                fitbitEditor.putString("garrotix.com.FITBIT.OAUTH2.TOKEN", "");
                fitbitEditor.putString("garrotix.com.FITBIT.USERNAME", "");
                fitbitEditor.commit();
                TaggedHolder fitbitEdit = PrefsHelper.edit(manageDataActivity);
                fitbitEdit.putBooleanPref("pref_use_fitbit", false);
                fitbitEdit.commitEdits();
                manageDataActivity.fitbitConnected = false;
                manageDataActivity.updateFitbitStatus();
                break;
        }
    }
}
