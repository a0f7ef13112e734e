package app.ble;

import app.billing.BillingClient;
import app.billing.BillingClientHost;
import app.billing.BillingResults;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzau;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzkd;
import com.garrotix.receivers.ble.BLEService;

import java.util.Objects;

/**
 * Kind 0 links a BleServiceStarter to the BLE service. Other kinds update a BillingClientHost.
 */
public final class ServiceConnectionListener implements ServiceConnection {
    public final int kind;
    public final Object target;

    public ServiceConnectionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        switch (kind) {
            case 0:
                // The binder must be a ServiceBinder holding the service object directly, which
                // only works for a bind within the same process.
                BLEService service = ((ServiceBinder)binder).service;
                ((BleServiceStarter) this.target).service = service;
                return;
            default:
                zze.zzk("BillingClientTesting", "Billing Override Service connected.");
                BillingClientHost host = (BillingClientHost)this.target;
                host.service = zzau.zzc(binder);
                // The service and state are set before the listener is notified.
                host.connectionState = 2;
                BillingClient client = (BillingClientHost)this.target;
                zzkd apiSuccess = BillingResults.createApiSuccess(26);
                // Throws NullPointerException with this message if no result was built.
                Objects.requireNonNull(apiSuccess, "ApiSuccess should not be null");
                client.listener.report(apiSuccess);
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (kind) {
            // Clearing service lets startBleService start and bind again, since it skips both
            // while service is set.
            case 0:
                ((BleServiceStarter) this.target).service = null;
                break;
            default:
                // The state returns to 0 together with the cleared service.
                zze.zzl("BillingClientTesting", "Billing Override Service disconnected.");
                ((BillingClientHost) this.target).service = null;
                ((BillingClientHost) this.target).connectionState = 0;
        }

    }
}
