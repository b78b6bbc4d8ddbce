package com.norterio.mckekeleutozen;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique PendingIntent request codes, so that intents that differ only in extras stay apart. */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
