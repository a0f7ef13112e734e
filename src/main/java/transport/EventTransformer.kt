package transport

import com.google.android.datatransport.Transformer
import com.google.android.gms.internal.play_billing.zzlk

/**
 * Encodes a billing log record as its protobuf bytes for the transport.
 */
class EventTransformer(val kind: Int) : Transformer<zzlk, ByteArray> {
    override fun apply(record: zzlk): ByteArray {
        return record.zzh()
    }
}
