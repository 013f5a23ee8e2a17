/*
 * Nothing here changes threads. publishProgress calls onProgressUpdate directly, and isCancelled
 * reads the current thread's interrupt flag without clearing it, so the flag stays set for later
 * checks.
 */
package cn.selrilor.applib.core;

/**
 * 在调用线程里执行的任务：调用方本身已在子线程，进度与结果都在该线程回调。
 * 线程被中断即视为取消。
 */
public abstract class AsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void publishProgress(Progress... values) {
		onProgressUpdate(values);
	}

	public boolean isCancelled() {
		return Thread.currentThread().isInterrupted();
	}

	public Result execute(Params... params) {
		return doInBackground(params);
	}
}
