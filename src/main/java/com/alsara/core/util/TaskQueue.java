/*
 * FIFO queue of Runnables guarded by the instance's monitor: enqueue appends a task and wakes one
 * waiting thread, while dequeue blocks until the list is non-empty, rechecking after every
 * wake-up, then removes the head; an interrupt while waiting is logged and rethrown.
 */
package com.alsara.core.util;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Task queue
 * 
 * 
 */
class TaskQueue {

	private LinkedList tasks;
	private boolean stopped = false;

	private static Logger logger = Logger.getLogger(TaskQueue.class);

	public TaskQueue() {
		tasks = new LinkedList();
	}

	/**
	 * // 任务入队
	 * 
	 * @param task
	 */
	public final synchronized void enqueue(Runnable task) {
		tasks.add(task);
		notify();
	}

	/**
	 * //任务出队
	 * 
	 * @return
	 * @throws InterruptedException
	 */
	public final synchronized Object dequeue() throws InterruptedException {
		while (tasks.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ie) {
				logger.error((new StringBuffer())
						.append("Work Queue Error.............:").append(ie)
						.toString());
				throw ie;
			}
		}
		return tasks.removeFirst();
	}
}
