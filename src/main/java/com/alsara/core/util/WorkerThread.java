/*
 * Runs tasks from its pool's queue in a loop while the pool reports running, blocking in dequeue
 * when no task is ready. An interrupt marks the whole pool stopped, and other exceptions are
 * printed so the thread keeps working.
 */
package com.alsara.core.util;

/**
 * An individual of the Thread Pool
 *
 */

final class WorkerThread extends Thread {

    private ThreadPool pool;

    WorkerThread(ThreadPool pool, String name) {
        this.pool = pool;
        this.setName(name);
    }

    public final void run() {
        while (pool.isRunning(pool)) {
            try {
                // blocks until a task is available
                Runnable task = (Runnable) pool.getTaskQueue(pool).dequeue();
                task.run();
            }

            catch (InterruptedException ex) {
                pool.stop(pool, false);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
