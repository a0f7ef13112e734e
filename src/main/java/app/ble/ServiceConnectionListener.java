/*
 * Both callbacks branch on kind. On connection, kind 0 stores the binder's service in the starter.
 * Other kinds wrap the binder with zzau.zzc into the client's zzc field, set zzb to 2, and report
 * the result of zzcg.zzd(26) through the object returned by BillingClientImpl's zzk. On
 * disconnection, kind 0 clears the starter's service, and other kinds reset zzc to null and zzb to
 * 0. Every reflection failure is rethrown as IllegalStateException.
 */
package app.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.zzcg;
import com.google.android.gms.internal.play_billing.zzau;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzkd;
import com.garrotix.receivers.ble.BLEService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Kind 0 links a BleServiceStarter to the BLE service. Other kinds update the billing library's
 * testing client (package-private zzcc, reached through reflection).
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
                // The cast works only when the binder is the ServiceBinder returned by a
                // BLEService in this process.
                BLEService service = ((ServiceBinder)binder).service;
                ((BleServiceStarter) this.target).service = service;
                return;
            default:
                zze.zzk("BillingClientTesting", "Billing Override Service connected.");
                BillingClient host = (BillingClient)this.target;
                set(host, "zzc", zzau.zzc(binder));
                set(host, "zzb", 2);
                BillingClient client = (BillingClient)this.target;
                zzkd apiSuccess = zzcg.zzd(26);
                // Fails with a clear message before any reflective lookup is attempted.
                Objects.requireNonNull(apiSuccess, "ApiSuccess should not be null");
                try {
                    Method listener = Class.forName("com.android.billingclient.api.BillingClientImpl").getDeclaredMethod("zzk");
                    listener.setAccessible(true);
                    Object logger = listener.invoke(client);
                    Method report = Class.forName("com.android.billingclient.api.zzch").getDeclaredMethod("zzc", zzkd.class);
                    report.setAccessible(true);
                    report.invoke(logger, apiSuccess);
                } catch (ReflectiveOperationException e) {
                    // Lookup or access failures become an unchecked exception, so the callback
                    // signature stays unchanged.
                    throw new IllegalStateException(e);
                }
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (kind) {
            case 0:
                ((BleServiceStarter) this.target).service = null;
                break;
            default:
                zze.zzl("BillingClientTesting", "Billing Override Service disconnected.");
                set(this.target, "zzc", null);
                set(this.target, "zzb", 0);
        }

    }

    /**
     * Sets a private field of the billing library's testing client (zzc service, zzb state).
     */
    private static void set(Object client, String name, Object value) {
        try {
            Field field = client.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(client, value);
        } catch (ReflectiveOperationException e) {
            // Thrown when the field is missing or inaccessible on the client's runtime class.
            throw new IllegalStateException(e);
        }
    }
}
