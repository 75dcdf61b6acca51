/*
 * Fixed-size pool with equal core and maximum thread counts and an unbounded queue, so excess
 * tasks wait instead of being rejected.
 */
package com.telroria.tvdcc.process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CheckerThreadPoolExecutor extends ThreadPoolExecutor {
    
    public CheckerThreadPoolExecutor(int threads) {
        super(threads, threads, 0, TimeUnit.MILLISECONDS, 
                new LinkedBlockingQueue<Runnable>(), new CheckerThreadFactory(), new AbortPolicy());
    }
    
}
