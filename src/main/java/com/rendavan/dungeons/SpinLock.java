/*
 * Mutual exclusion by spinning on an AtomicInteger: 0 means free, 1 means held, and compareAndSet
 * lets one thread take it per release.
 */
package com.rendavan.dungeons;

import java.util.concurrent.atomic.AtomicInteger;

final class SpinLock {
    private AtomicInteger state = new AtomicInteger(0);

    // Busy-waits until the lock is free.
    final void lock() {
        while (!state.compareAndSet(0, 1)) {
        }
    }

    final void unlock() {
        state.set(0);
    }
}
