package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.wtf.PermissionMonitor;
import com.lorvivel.wtf.PreferenceStore;

/**
 * Activity with no UI of its own. It shows either the location permission dialog or a sensor
 * settings screen, then finishes once the result comes back.
 */
public class TransparentPermissionActivity extends Activity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // request code of the sensor settings screen started in onCreate
            case 10112: {
                finish();
                break;
            }

        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();

        Consts.LorvivelStateAlert stateAlert = Consts.LorvivelStateAlert.None;
        // With the default 0, neither branch runs, and this activity does not finish itself.
        int stateAlertInt = intent.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", 0);

        // 1 is the permission alert, 2 the sensor alert
        if (stateAlertInt == 1) {
            StateAlertManager.getInstance().openPermissionDialog(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
        else if (stateAlertInt == 2) {
            try {
                // Any failure, such as no activity handling the returned action, is printed,
                // and the activity finishes.
                startActivityForResult(new Intent(SensorsManager.getInstance().getSensorAction(getIntent().getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1))), 10112);
            }
            catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (permissions.length > 0) {
            // This returns false both when the permission was granted and when it was denied with
            // "don't ask again". Either way the dialog flag is cleared.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                PreferenceStore settings = PreferenceStore.getInstance(this);
                settings.preferences.edit().putBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", false).apply();
            }
        }

        if (grantResults.length > 0) {
            // Only the first result is checked, matching the single location permission requested
            // in onCreate.
            boolean locationPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (locationPermissionGranted) {
                PermissionMonitor.getInstance().checkActivityRecognitionPermission(this.getApplicationContext());

                Intent locIntent = new Intent(this, ForegroundService.class);
                locIntent.setAction("com.lorvivel.ACTION_LOC_PERMISSION_GRANTED");
                startService(locIntent);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PreferenceStore settings = PreferenceStore.getInstance(this);
        // Marked as requested whatever the outcome, including an empty result from a cancelled
        // request.
        settings.setPermissionRequested(true);


        finish();
    }
}
