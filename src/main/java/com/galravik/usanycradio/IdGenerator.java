package com.galravik.usanycradio;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out a new id on every call (PendingIntent request codes), process-wide
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
