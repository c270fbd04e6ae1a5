/*
 * Lets one thread ask a worker to stop, while the worker sleeps on this monitor until asked, timed
 * out or woken by resume().
 */
package org.evdevia.fancymail.util;

public class ThreadStopper {

	boolean toBeFinished = false;

	public synchronized boolean isToBeFinished() {
		return this.toBeFinished;
	}

	public synchronized boolean waitToBeFinished(final long timeout) throws InterruptedException {
		if (!this.toBeFinished) {
			// The wait ends on a timeout or on resume() too, so the returned flag tells the caller
			// whether a stop was asked.
			wait(timeout);
		}
		return this.toBeFinished;
	}

	public synchronized void waitToBeFinished() throws InterruptedException {
		if (!this.toBeFinished)
			wait();
	}
	
	public synchronized void requestStop() {
		this.toBeFinished = true;
		notifyAll();
	}
	
	/**
	 * This wakes waiters without setting the flag, so the untimed wait also returns.
	 */
	public synchronized void resume() {
		notifyAll();
	}
}
