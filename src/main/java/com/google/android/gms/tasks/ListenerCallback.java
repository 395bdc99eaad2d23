package com.google.android.gms.tasks;

/**
 *  Обрабатывает завершение задачи.
 */
interface ListenerCallback<TResult> {
	/**
	 * Вызывается при завершении задачи.
	 *
	 * @param task завершённая задача
	 */
	void onComplete(Task<TResult> task);
}
