package com.solvalio.viewer.render;

import java.util.LinkedList;

/**
 * Renders pages off the event thread: one daemon thread runs the queued jobs
 * in order. A job queued twice runs once.
 */
public class RenderQueue implements Runnable {
	private final LinkedList jobs = new LinkedList();

	private Thread worker;

	/**
	 * Queues a render job and starts the worker thread if it is not running.
	 */
	public synchronized void add(Runnable job) {
		// Duplicates are found by equals; a job that is already running can be queued again.
		if (!jobs.contains(job)) {
			jobs.addLast(job);
		}
		// The worker is started once, on the first add.
		if (worker == null) {
			worker = new Thread(this, "RenderQueue"); //$NON-NLS-1$
			// A daemon thread does not keep the JVM running.
			worker.setDaemon(true);
			worker.setPriority(Thread.NORM_PRIORITY - 1);
			worker.start();
		}
		// Wakes the worker waiting in next.
		notifyAll();
	}

	/**
	 * Drops a job that has not started yet.
	 */
	public synchronized void remove(Runnable job) {
		jobs.remove(job);
	}

	/**
	 * Drops all jobs that have not started yet.
	 */
	public synchronized void clear() {
		jobs.clear();
	}

	private synchronized Runnable next() throws InterruptedException {
		// The loop waits again after a wakeup that finds no job.
		while (jobs.isEmpty()) {
			wait();
		}
		return (Runnable) jobs.removeFirst();
	}

	public void run() {
		while (true) {
			Runnable job;
			try {
				// The job is taken under the lock and run outside it, so add and clear do not wait
				// for a render.
				job = next();
			} catch (InterruptedException e) {
				return;
			}
			// A failing job is logged and the worker goes on with the next one.
			try {
				job.run();
			} catch (Throwable t) {
				com.solvalio.logging.Log.error(t);
			}
		}
	}
}
