package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Обертка для {@link OnCompleteListener}, которая вызывает слушатель через заданный исполнитель,
 * когда задача завершена.
 */
final class ListenerWrapper<TResult> implements ListenerCallback<TResult> {
	private final Executor executor;
	OnCompleteListener<TResult> listener;
	final Object lock = new Object();

	public ListenerWrapper(Executor executor, OnCompleteListener<TResult> listener) {
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public final void onComplete(Task<TResult> task) {
		// The lock guards only this null check. The executor runs outside it, so NotifyRunnable
		// checks the listener again on the executor thread.
		synchronized (lock) {
			if (listener == null) return;
		}

		executor.execute(new NotifyRunnable(this, task));
	}
}
