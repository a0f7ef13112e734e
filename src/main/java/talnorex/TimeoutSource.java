/*
 * Wraps another source, forwarding reads and timeout to it and passing each successful read to the
 * sink's c method along with the buffer p. The closed flag is set on the first end of stream, read
 * IOException or unsuccessful close-time call to b_2.q. Failures also call connection.a(), while
 * end of stream closes the buffer instead.
 */
package talnorex;

import c3.e_2;
import c3.g_2;
import c3.p;
import c3.v_2;
import c3.x_2;

import R2.d_2;

import S2.b_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class TimeoutSource implements v_2 {
    public final p buffer;
    public boolean closed;
    public final g_2 source;
    public final d_2 connection;

    public TimeoutSource(g_2 source, d_2 connection, p buffer) {
        this.source = source;
        this.connection = connection;
        this.buffer = buffer;
    }

    @Override
    public final void close() throws IOException {
        if (!this.closed) {
            boolean discarded = false;
            try {
                // A thrown IOException leaves discarded false, so it is handled like an
                // unsuccessful attempt.
                discarded = b_2.q(this, 100, TimeUnit.MILLISECONDS);
            } catch (Throwable th) {
                // An I/O failure while discarding counts as not discarded.
                if (!(th instanceof IOException)) {
                    throw th;
                }
            }
            if (!discarded) {
                this.closed = true;
                this.connection.a();
            }
        }
        // The wrapped source is closed on every call, even after this wrapper was already marked
        // closed.
        this.source.close();
    }

    @Override
    public final long p(e_2 sink, long byteCount) {
        try {
            long read;
            try {
                // Asks for up to byteCount bytes.
                read = this.source.p(sink, byteCount);
            } catch (Throwable th) {
                // Only the first IOException calls connection.a(); the exception is still
                // rethrown.
                if (th instanceof IOException && !this.closed) {
                    this.closed = true;
                    this.connection.a();
                }
                throw th;
            }
            p segment = this.buffer;
            if (read == -1) {
                if (!this.closed) {
                    this.closed = true;
                    segment.close();
                }
                return -1L;
            }
            // The offset is sink.b minus the bytes just read, so with sink.b at 100 and 20 bytes
            // read the call gets offset 80 and length 20.
            sink.c(segment.a, sink.b - read, read);
            segment.a();
            return read;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final x_2 timeout() {
        return this.source.timeout();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the RuntimeException
        // return type lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
