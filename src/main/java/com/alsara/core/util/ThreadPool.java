package com.alsara.core.util;

/**
 * A simple pool to abstract threads.
 * 
 * 按照线程池大小启动线程，然后执行任务
 *
 */
public final class ThreadPool {

	// the pool
	private Thread threads[];

	// the queue
	private TaskQueue taskQueue;

	// the status
	private volatile boolean running;

	// the status
	private boolean started;

	// create a pool of 3 slaves by default.
	public ThreadPool() {
		this(3);
	}

	// create a pool of 'number' slaves.
	public ThreadPool(int number) {
		// A pool needs at least one worker.
		if (number < 1)
			throw new IllegalArgumentException();
		taskQueue = new TaskQueue();
		// The slots stay empty until start() fills them. Tasks dispatched before start() wait in
		// the queue.
		threads = new WorkerThread[number];
		running = true;
		started=false;
	}

	/**
	 * Run the established Threads
	 */
	public final void start() {
		// Later calls do nothing, so each slot gets a thread only once.
		if (!started) {
			started = true;
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new WorkerThread(
						this,
						(new StringBuffer("Thread Pool: ")).append(i).toString());
				threads[i].start();
			}

		}
	}

	// add a job to the queue
	public final void dispatch(Runnable task) {
		// enqueue the task
		taskQueue.enqueue(task);
	}

	/**
	 * These static helpers give WorkerThread access to the pool's state.
	 */
	static boolean isRunning(ThreadPool pool) {
		return pool.running;
	}

	static TaskQueue getTaskQueue(ThreadPool pool) {
		return pool.taskQueue;
	}

	static void stop(ThreadPool pool, boolean stop) {
		// The second argument is ignored and the flag is always cleared. A worker blocked in
		// dequeue() still waits for a task or an interrupt.
		pool.running = false;
	}

}
