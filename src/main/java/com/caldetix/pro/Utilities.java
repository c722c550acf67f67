package com.caldetix.pro;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utilities {
    /** One background worker: tasks run off the UI thread, one after another, in order. */
    public static final DispatchQueue globalQueue = new DispatchQueue();

    public static class DispatchQueue {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        public void postRunnable(Runnable runnable) {
            worker.execute(runnable);
        }
    }
}
