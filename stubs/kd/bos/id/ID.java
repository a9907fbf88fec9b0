/*
 * Stand-in for the host platform's id generator: one increasing sequence per process.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }
}
