package net.calsazo.nabilalawadhyqisasMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes. PendingIntents outlive the process, so the
 * sequence starts from the clock rather than from 0, which keeps a restarted process from reusing
 * the codes of PendingIntents it created before.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L) & 0x3fffffff);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
