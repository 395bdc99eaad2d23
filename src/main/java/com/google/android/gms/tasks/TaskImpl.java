/*
 * Completes at most once, through setResult or with an exception, under lock, and setResult keeps
 * no value. Completion, and any listener added afterwards, dispatches the queue, so every listener
 * runs once whether added before or after completion. Dispatch happens outside the lock.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Выполнение {@link Task}, которое можно отметить как завершенное.
 */
final class TaskImpl<TResult> extends Task<TResult> {
	private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();

	private boolean complete;
	private Exception exception;
	private final Object lock = new Object();

	private final void checkNotComplete() {
		Preconditions.checkState(!complete, "Task is already complete");
	}

	private final void notifyIfComplete() {
		synchronized (lock) {
			if (!complete) return;
		}

		listenerQueue.dispatch(this);
	}

	@Override
	public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
		// Adding before checking completion means a listener added while another thread completes
		// is still dispatched by one of the two sides.
		listenerQueue.add(new ListenerWrapper<TResult>(executor, listener));

		notifyIfComplete();

		return this;
	}

	@Override
	public final Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	public final void setException(Exception exception) {
		Preconditions.checkNotNull(exception, "Exception must not be null");

		synchronized (lock) {
			checkNotComplete();
			complete = true;
			this.exception = exception;
		}

		listenerQueue.dispatch(this);
	}

	public final void setResult(TResult result) {
		synchronized (lock) {
			checkNotComplete();
			complete = true;
		}

		listenerQueue.dispatch(this);
	}

	@Override
	public final boolean isSuccessful() {
		synchronized (lock) {
			return complete && exception == null;
		}
	}

	/**
	 * Returns false instead of failing the precondition when the task is already complete.
	 */
	public final boolean trySetException(Exception exception) {
		Preconditions.checkNotNull(exception, "Exception must not be null");

		synchronized (lock) {
			if (complete) return false;

			complete = true;
			this.exception = exception;
		}

		listenerQueue.dispatch(this);

		return true;
	}
}
