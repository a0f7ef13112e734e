package billing;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.internal.play_billing.zzlk;

/**
 * Sends Play Billing log records through a datatransport Transport. The library's own class for
 * this is package-private, so this small sender stands in its place.
 */
public final class BillingTransport {
    /** Set when the transport could not be created; records are then dropped. */
    public boolean disabled;
    public Transport<zzlk> transport;

    public void send(zzlk record) {
        if (this.disabled || this.transport == null) {
            return;
        }
        this.transport.send(Event.ofData(record));
    }
}
