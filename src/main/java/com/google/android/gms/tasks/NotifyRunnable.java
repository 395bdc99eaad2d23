package com.google.android.gms.tasks;

/**
 * Вызывает слушатель обертки на потоке исполнителя, если он ещё задан.
 */
final class NotifyRunnable implements Runnable {
	private ListenerWrapper wrapper;
	private Task task;

	NotifyRunnable(ListenerWrapper wrapper, Task task) {
		this.wrapper = wrapper;
		this.task = task;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// The listener runs while the wrapper's lock is held, so its calls for one wrapper never
		// overlap.
		synchronized (wrapper.lock) {
			if (wrapper.listener != null)
				wrapper.listener.onComplete(task);
		}
	}
}
