package cz.telsavan.AsyncMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread executor, which execute all {@link Runnable}s on single thread. All
 * tasks are add in queue.
 *
 */
class SingleThreadExecutor {

    private static SingleThreadExecutor executor;
    private ExecutorService executorService;

    /**
     * Get instance of the executor.
     *
     * @return executor
     */
    public static synchronized SingleThreadExecutor getInstance() {
        // Created lazily. After removeInstance, the next call creates a new executor with a new
        // thread.
        if (executor == null)
            executor = new SingleThreadExecutor();

        return executor;
    }

    /**
     * Remove instance of the executor.
     */
    public static synchronized void removeInstance() {
        if (executor != null) {
            // shutdown lets already queued tasks finish but rejects further submissions to this
            // instance.
            executor.shutdown();
            executor = null;
        }
    }

    private SingleThreadExecutor() {
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Enqueue runnable to executor.
     *
     * @param r
     *            runnable
     */
    public void enqueue(Runnable r) {
        // The Future returned by submit is dropped, so an exception thrown by r is held in it and
        // never reported.
        executorService.submit(r);
    }

    /**
     * Shutdown executor.
     */
    public void shutdown() {
        executorService.shutdown();
    }
}
