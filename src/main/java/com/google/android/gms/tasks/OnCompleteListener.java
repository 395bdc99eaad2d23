package com.google.android.gms.tasks;

/**
 * Слушатель завершения задачи.
 */
public interface OnCompleteListener<TResult> {
	/**
	 * Вызывается при завершении задачи.
	 *
	 * @param task завершённая задача
	 */
	void onComplete(Task<TResult> task);
}
