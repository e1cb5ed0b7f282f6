/*
 * Counts up from 1 with an atomic counter, so calls from any thread get distinct values within one
 * process.
 */
package com.zenrino.onlinemusdic2018;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on every call.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
