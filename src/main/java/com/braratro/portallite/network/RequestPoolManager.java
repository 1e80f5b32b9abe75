package com.braratro.portallite.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each delivered task's processData on a worker thread, so parsing and storing a response
 * stay off the main thread. The task reports back on the main looper itself.
 */
public class RequestPoolManager {

    private static RequestPoolManager sInstance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static synchronized RequestPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new RequestPoolManager();
        }
        return sInstance;
    }

    public void executeRequest(final BaseTask<?> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.processData();
            }
        });
    }
}
