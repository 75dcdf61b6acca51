package com.telroria.tvdcc.process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon threads, so a validation that timed out and still runs never keeps the JVM alive.
 */
public class CheckerThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
