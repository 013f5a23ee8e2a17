/*
 * executeOnExecutor hands one Runnable to the executor, and the result of doInBackground is
 * dropped; there are no progress or completion hooks.
 */
package cn.selrilor.applib.bitmap.core;

import java.util.concurrent.Executor;

/**
 * A small task base: executeOnExecutor runs doInBackground on the given executor.
 */
public abstract class CompatibleAsyncTask<Params, Progress, Result> {
	protected abstract Result doInBackground(Params... params);

	public void executeOnExecutor(Executor exec, final Params... params) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				doInBackground(params);
			}
		});
	}
}
