/*
 * Every hook is a no-op. HttpManager overrides only onSuccess and onFailure, and isProgress
 * defaults to true.
 */
package cn.selrilor.applib.core;

/**
 * 请求回调，按需覆盖
 */
public class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t) {
	}

	public void onFinish(T t) {
	}

	public boolean isProgress() {
		return true;
	}

	public long getRate() {
		return 1000;// 进度回调的最小间隔(毫秒)
	}
}
