/*
 * A process-wide singleton that runs work on a fixed pool of five background threads and hands
 * each result back to the thread that started it. startTask calls a named method on a target
 * object through ReflexHelper off that thread. It then treats an EdgException result as failure
 * and anything else as success on the AjaxCallBack, optionally with a loading dialog and an error
 * toast. TaskHandler returns the result through a Handler bound to the starting thread's Looper,
 * or calls onFinish directly on the pool thread when that thread has none. The class also holds an
 * AppConfig and an IRecharge hook that callers set and read.
 */
package cn.selrilor.applib.biz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.service.BaseService;
import cn.selrilor.applib.utils.DialogUtils;
import cn.selrilor.applib.utils.ReflexHelper;
import cn.selrilor.applib.utils.ToastUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HUCNDataCenter {
	private HUCNDataCenter() {
	}

	/**
	 * The JVM initialises the nested Holder class on the first call, so the instance is created
	 * lazily and exactly once.
	 */
	public static HUCNDataCenter getInstance() {
		return Holder.instance;
	}

	private static class Holder {
		static HUCNDataCenter instance = new HUCNDataCenter();
	}

	private AppConfig config;

	public AppConfig getConfig() {
		return config;
	}

	public void setConfig(AppConfig config) {
		this.config = config;
	}
	
	public interface IRecharge {
		/**
		 * 获取额外信息
		 * 
		 * @param amount
		 *            金额
		 * @return
		 */
		public String getExtraInfo(double amount);
	}

	private IRecharge iRecharge;

	public void setIRecharge(IRecharge i) {
		iRecharge = i;
	}

	public IRecharge getIRecharge() {
		return iRecharge;
	}

	public interface ITask {
		/**
		 * 执行逻辑，在子线程里执行
		 * 
		 * @return 执行结果，传给onFinish
		 */
		Object doSomeThing();

		/**
		 * 结束后进行的操作
		 * 
		 * @param result
		 *            logic结果
		 */
		void onFinish(Object result);
	}

	/**
	 * 
	 * @param c
	 *            包含 methodName方法的对象
	 * @param methodName
	 *            方法名，方法的返回对象如果是EdgException或者继承与
	 *            EdgException，则表示错误，其它则表示结果
	 * @param args
	 *            参数列表
	 */
	public void startTask(final Context activity, final Object c, final String methodName,
			final AjaxCallBack<Object> callBack, final Object[] args, final boolean showDialog, final boolean showError) {
		// The dialog appears only when it is requested and this is called on the main thread; from
		// any other thread it is null and nothing is closed later.
		final Dialog dialog = ((showDialog && Looper.myLooper() == Looper.getMainLooper())? DialogUtils.showLoadingDialog(activity):null);
		TaskHandler task = new TaskHandler(new ITask() {

			@Override
			public void onFinish(Object o) {// 在创建任务的线程里调用
				// Closing is skipped when the Context is not an Activity or the Activity is
				// finishing.
				if(showDialog && dialog != null) {
					if( activity instanceof Activity && !((Activity)activity).isFinishing()) {
						DialogUtils.closeProgressDialog(dialog);
					}
				}
				if (o instanceof EdgException) {
					EdgException e = (EdgException) o;
					// The toast appears only when this runs on the main thread; otherwise, or when
					// showError is false, the message goes to the log.
					if(showError && Looper.myLooper() == Looper.getMainLooper()) {
						ToastUtil.showMessage(activity, e.getMessage());
					} else {
						Log.e("HUCNSDK", e.getMessage());
					}
					// onFailure or onSuccess runs first, and onFinish always follows with the same
					// raw result.
					callBack.onFailure(e);
				} else {
					callBack.onSuccess(o);
				}
				callBack.onFinish(o);
			}

			@Override
			public Object doSomeThing() {// 在子线程调用
				return ReflexHelper.execute(c, methodName, args);
			}
		});
		executor.execute(task);
	}

	/**
	 * The same flow without dialog, toast or log; the callback still gets onFailure or onSuccess,
	 * followed by onFinish.
	 */
	public void startTask(final Object c, final String methodName,
			final AjaxCallBack<Object> callBack, final Object[] args) {
		TaskHandler task = new TaskHandler(new ITask() {

			@Override
			public void onFinish(Object o) {
				if (o instanceof EdgException) {
					EdgException e = (EdgException) o;
					callBack.onFailure(e);
				} else {
					callBack.onSuccess(o);
				}
				callBack.onFinish(o);
			}

			@Override
			public Object doSomeThing() {// 在子线程调用
				return ReflexHelper.execute(c, methodName, args);
			}
		});
		executor.execute(task);
	}
	
	public void getData(Context context, BaseService service, String methodName, AjaxCallBack<Object> callBack, Object[] args, boolean showDialog, boolean showError,String type, boolean saveCache, boolean refresh) {
		// The service is configured before the task is queued, because the reflective call later
		// runs on this same service object.
		service.config(context, type, saveCache, refresh);
		startTask(context, service, methodName, callBack, args, showDialog, showError);
	}

	/**
	 * This value is read only once, when the executor is built during class initialisation.
	 */
	private static int threadCount = 5;
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread =  new Thread(r, "ThreadManager #" + mCount.getAndIncrement());
			// Priority 4 is one step below Thread.NORM_PRIORITY (5). Threads are named
			// "ThreadManager #1", "#2" and so on, in creation order.
			thread.setPriority(4);
			return thread;
		}
	};

	private static final Executor executor = Executors.newFixedThreadPool(
			threadCount, sThreadFactory);

	@SuppressLint("HandlerLeak")
	private class TaskHandler implements Runnable {
		private ITask task;
		private Handler handler;

		/**
		 * Must be constructed on the thread that should receive onFinish: the no-argument Handler
		 * binds to the current thread's Looper, and without a Looper no Handler is created.
		 */
		public TaskHandler(ITask t) {
			task = t;
			if (Looper.myLooper() != null) {
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						TaskHandler.this.handle(msg);
					}
				};
			}
		}

		protected void handle(Message msg) {
			// 123 is the only code that run posts the result under; any other code is ignored.
			if (msg.what == 123) {
				task.onFinish(msg.obj);
			}
		}

		/**
		 * With a Handler, the result is queued to the creating thread; without one, onFinish runs
		 * right here on the pool thread.
		 */
		protected void sendMessage(Message msg) {
			if (handler != null) {
				handler.sendMessage(msg);
			} else {
				handle(msg);
			}
		}

		private Message obtainMessage(int responseMessage, Object response) {
			Message msg = null;
			if (handler != null) {
				msg = handler.obtainMessage(responseMessage, response);
			} else {
				msg = new Message();
				msg.what = responseMessage;
				msg.obj = response;
			}
			return msg;
		}

		@Override
		public void run() {
			// If doSomeThing throws, no message is sent and onFinish is never called for this
			// task.
			Object result = task.doSomeThing();
			sendMessage(obtainMessage(123, result));
		}
	}

}
