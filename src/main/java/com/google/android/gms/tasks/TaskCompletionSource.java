package com.google.android.gms.tasks;

/**
 * Создаёт и предоставляет {@link Task}, завершением которой управляет владелец.
 */
public class TaskCompletionSource<TResult> {
	/**
	 * getTask exposes only the Task API. Completing the task has to go through this source.
	 */
	private final TaskImpl<TResult> task = new TaskImpl<>();

	/**
	 * Возвращает задачу.
	 */
	public Task<TResult> getTask() {
		return task;
	}

	/**
	 * Завершает задачу с исключением.
	 */
	public void setException(Exception exception) {
		// Throws if the exception is null or the task is already complete. Use trySetException
		// when completion may race.
		task.setException(exception);
	}

	/**
	 * Отмечает задачу успешно завершённой; сам результат не сохраняется.
	 */
	public void setResult(TResult result) {
		task.setResult(result);
	}

	/**
	 * Попытка установить неудачное завершение задачи.
	 *
	 * @return {@code true} если попытка удалась; {@code false} если задача уже и так завершена
	 */
	public boolean trySetException(Exception exception) {
		return task.trySetException(exception);
	}
}
