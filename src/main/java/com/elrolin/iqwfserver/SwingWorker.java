package com.elrolin.iqwfserver;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread of its own, then finished() on the event thread. get() waits
 * for construct's value; interrupt() interrupts the worker thread.
 */
public abstract class SwingWorker {

	private volatile Object value;
	private volatile Thread thread;

	public abstract Object construct();

	public void finished() {
	}

	/**
	 * This waits for a running construct(). Before start(), or once the worker is done, thread is
	 * null and value is returned at once. That value is null if start() was never called.
	 */
	public Object get() {
		Thread t = thread;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it. null is then
				// returned instead of a value.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return value;
	}

	/**
	 * This does nothing once construct() has returned.
	 */
	public void interrupt() {
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// If construct() throws, thread is still cleared, but finished() is never
					// scheduled.
					value = construct();
				} finally {
					thread = null;
				}
				// finished() is queued only after thread is cleared, so get() called from
				// finished() never blocks.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		});
		thread.start();
	}
}
