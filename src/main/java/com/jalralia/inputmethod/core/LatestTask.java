/*
 * Each submit takes a new generation number as its ticket, and cancel only advances the counter.
 * The ticket is checked before computing, so stale work is skipped. It is checked again on the
 * delivery executor, so a result that finishes after a newer submit or cancel is dropped.
 */
package com.jalralia.inputmethod.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Runs work on the worker executor and delivers only the result of the newest submission. */
public final class LatestTask {
    private final AtomicLong generation = new AtomicLong();
    private final Executor worker;
    private final Executor delivery;

    public LatestTask(Executor worker, Executor delivery) {
        this.worker = worker;
        this.delivery = delivery;
    }

    public void cancel() {
        generation.incrementAndGet();
    }

    public <T> void submit(Supplier<T> calculate, Consumer<T> accept) {
        long ticket = generation.incrementAndGet();
        worker.execute(() -> {
            if (ticket != generation.get()) return;
            T value = calculate.get();
            delivery.execute(() -> {
                if (ticket == generation.get()) accept.accept(value);
            });
        });
    }
}
