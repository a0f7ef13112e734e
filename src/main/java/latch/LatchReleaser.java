package latch;

import java.util.concurrent.CountDownLatch;

/**
 * Releases a waiting caller once a background job has ended. kind tells the jobs apart.
 */
public final class LatchReleaser {
    public final CountDownLatch latch;
    public final int kind;

    public LatchReleaser(CountDownLatch latch, int kind) {
        this.latch = latch;
        this.kind = kind;
    }

    /** Counts the latch down, so await returns. */
    public void release() {
        latch.countDown();
    }
}
