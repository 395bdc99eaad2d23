/*
 * Queues completion callbacks and drains them in FIFO order on dispatch. The running flag lets one
 * thread drain at a time, and callbacks run outside the lock so they can add more.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Очередь {@link ListenerCallback}, которые по очереди извещаются о завершении задачи.
 */
final class ListenerQueue<TResult> {
	private Queue<ListenerCallback<TResult>> listeners;
	private boolean running;
	private final Object lock = new Object();

	public final void dispatch(Task<TResult> task) {
		synchronized (lock) {
			// A null queue means nothing was added yet.
			if (listeners == null || running) return;
			running = true;
		}

		while (true) {
			ListenerCallback<TResult> listener;
			synchronized (lock) {
				listener = listeners.poll();

				if (listener == null) {
					running = false;
					return;
				}
			}

			listener.onComplete(task);
		}
	}

	public final void add(ListenerCallback<TResult> callback) {
		synchronized (lock) {
			if (listeners == null)
				listeners = new ArrayDeque<>();

			listeners.add(callback);
		}
	}
}
