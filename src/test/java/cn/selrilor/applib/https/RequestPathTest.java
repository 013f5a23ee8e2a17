/*
 * Drives LibService calls through HUCNDataCenter against the test server and records what comes
 * back through an AjaxCallBack. Each test starts a call, waits on the callback's finished flag
 * through waitFor from ServerTestCase, and then checks what the callback captured: a typed value,
 * an EdgException with the server's message, or a value answered from the cache.
 */
package cn.selrilor.applib.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.DownloadList;
import cn.selrilor.applib.service.LibService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestPathTest extends ServerTestCase {

	/**
	 * The callbacks may run on another thread than the test's polling loop, so every captured
	 * value sits in an atomic reference or a volatile field.
	 */
	private static class Result extends AjaxCallBack<Object> {
		final AtomicReference<Object> success = new AtomicReference<Object>();
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		volatile Thread thread;
		volatile boolean finished;

		@Override
		public void onSuccess(Object t) {
			success.set(t);
			// The thread is recorded only on success, so the main-thread check applies only to
			// delivered results.
			thread = Thread.currentThread();
		}

		@Override
		public void onFailure(Throwable t) {
			failure.set(t);
		}

		@Override
		public void onFinish(Object t) {
			// This is the only flag waited on, so tests read success and failure only after
			// onFinish has been called.
			finished = true;
		}
	}

	/**
	 * The method is named by a string, and args may be null for methods that take no arguments, as
	 * in the first test.
	 */
	private Result run(Object[] args, String method) {
		final Result result = new Result();
		HUCNDataCenter.getInstance().startTask(new LibService(), method, result, args);
		waitFor(() -> result.finished);
		return result;
	}

	@Test
	public void serviceCallComesBackTypedOnTheMainThread() {
		Result result = run(null, "getAccountsOfImei");
		assertArrayEquals(new String[] { "player01", "player02" }, (String[]) result.success.get());
		// The result must arrive on the main looper's thread, not on the thread that did the
		// request.
		assertEquals(Looper.getMainLooper().getThread(), result.thread);
	}

	@Test
	public void refusalReachesOnFailureWithTheServersMessage() {
		AuthForm form = new AuthForm();
		form.setName("player03");
		form.setPassword("newpass1");
		Result result = run(new Object[] { form }, "resetPasswordByImei");
		// A refusal must come back as an EdgException carrying the server's text, and success must
		// stay unset.
		assertTrue(result.failure.get() instanceof EdgException);
		assertEquals(null, result.success.get());
		assertEquals("该帐号未绑定本设备", result.failure.get().getMessage());
	}

	@Test
	public void getDataAnswersFromTheCacheOnItsSecondCall() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Result first = new Result();
		HUCNDataCenter.getInstance().getData(activity, new LibService(), "getAppList", first,
				new Object[] { 1, 10 }, false, false, "apps", true, false);
		waitFor(() -> first.finished);
		assertEquals(2, ((DownloadList[]) first.success.get()).length);

		// The server is stopped and its field cleared, so the second call cannot reach it. Its
		// result can only come from what the first call stored under the "apps" key.
		server.stop();
		server = null;
		Result second = new Result();
		HUCNDataCenter.getInstance().getData(activity, new LibService(), "getAppList", second,
				new Object[] { 1, 10 }, false, false, "apps", true, false);
		waitFor(() -> second.finished);
		assertNotNull(second.success.get());
		assertEquals("仙侠传", ((DownloadList[]) second.success.get())[0].getName());
	}
}
