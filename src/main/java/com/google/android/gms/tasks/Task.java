package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Представляет асинхронную операцию.
 */
public abstract class Task<TResult> {
	/**
	 * Добавляет прослушиватель завершения задачи.
	 */
	public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

	/**
	 * Возвращает исключение, возникшее во время асинхронной операции, если таковое имеется.
	 */
	public abstract Exception getException();

	/**
	 * Возвращает {@code true}, если задача завершилась без исключения.
	 */
	public abstract boolean isSuccessful();
}
