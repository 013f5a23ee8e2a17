/*
 * Base class for the Robolectric tests that talk to a local PlatformServer. The server sits in a
 * static field for the whole test class: the first @Before starts it, later ones reuse it, and
 * @AfterClass stops it. Every test again sets the address, the session and the HUCNService
 * binding. The helpers let a test wait on the main looper while worker threads run, count threads
 * parked on a monitor, and find views by their text.
 */
package cn.selrilor.applib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selrilor.applib.biz.ser.HUCNService;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.https.NetUtil;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PlatformServer;

/**
 * Starts the stand-in server for each test class, points URLs.SERVER at it and sets the seeded session,
 * as a logged-in game does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected static PlatformServer server;

	@Before
	public void startServer() throws Exception {
		// Subclasses that stop the server mid-test set this field to null, so the next test gets a
		// new server here.
		if (server == null) {
			server = PlatformServer.start(0);
		}
		URLs.SERVER = server.url();
		NetUtil.getInstance().setSessionId("sess-1");
		// Android hands a bound page the service's binder; Robolectric needs to be told which one.
		Application app = RuntimeEnvironment.getApplication();
		HUCNService service = Robolectric.buildService(HUCNService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HUCNService.class),
				service.onBind(new Intent(app, HUCNService.class)));
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds (the worker threads answer meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) {
		// The deadline is ten seconds of wall-clock time; each turn sleeps 10 ms and then idles
		// the main looper so posted callbacks run.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out");
				}
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			// fail throws AssertionError, which is not an Exception, so a timeout passes straight
			// out; only errors raised by the condition itself are wrapped here.
			throw new AssertionError(e);
		}
		// One more idle lets callbacks posted while the condition turned true run before the test
		// goes on; with a condition that is already true, this is all waitFor does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many threads wait for a lock held in code of the named class. */
	protected static long blockedIn(String name) {
		// The name is matched anywhere in the thread's stack text. Tests use this to see worker
		// threads waiting on a monitor the test holds.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getState() == Thread.State.BLOCKED
				&& Arrays.toString(e.getValue()).contains(name)).count();
	}

	/** The visible TextView under v that shows exactly text, or null. */
	protected static View withText(View v, String text) {
		// The search is depth-first and the first match in child order wins; visibility is checked
		// only on the matching view itself, not on its parents.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
