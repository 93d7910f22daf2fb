package com.brarania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.BindException;
import java.util.concurrent.Callable;

import com.brarania.common.constant.Constants;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Test helper: runs the apps under Robolectric against the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static BackendServer server;
	private static long seq = System.nanoTime() % 10000000L;

	@BeforeClass
	public static void startBackend() throws Exception {
		if (server == null) {
			server = new BackendServer();
			try {
				server.start(BackendServer.configuredPort());
			} catch (BindException alreadyRunning) {
				// started by an earlier test class in another sandbox
			}
		}
	}

	/** a phone number no test has used yet */
	public static String newMobile() {
		return String.format("13%09d", seq++);
	}

	/** registers an account through the stand-in's /regauth endpoints (password abc123) and returns its record */
	public static JSONObject register(boolean doctor, String mobile, String name) throws Exception {
		String base = Constants.REGUTH_SERVICE + "/v1";
		HttpRequestUtil.sendRequestSync(base + "/sms/checkcode/send", new JSONObject().put("mobile", mobile), null);
		JSONObject req = new JSONObject().put("account", mobile).put("password", MD5Utils.getStringDigest("abc123"))
				.put("check_code", BackendServer.getLastCheckCode(mobile)).put("doctor_name", name).put("gender", 1)
				.put("birthday", "1980-1-1").put("location_code", "001011001").put("hospital_id", 1001).put("department_id", 1);
		return HttpRequestUtil.sendRequestSync(base + (doctor ? "/register/doctor/account_reg2" : "/register/patient/account_reg"), req, null)
				.getJsonObject();
	}

	public static JSONObject register(boolean doctor, String name) throws Exception {
		return register(doctor, newMobile(), name);
	}

	/** lets replies still in flight land in the test that sent them, not in the next one */
	@After
	public void letRepliesLand() throws Exception {
		for (int quiet = 0, i = 0; quiet < 15 && i < 300; i++) {
			boolean signingIn = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("xmpp-log"));
			quiet = shadowOf(Looper.getMainLooper()).isIdle() && !signingIn ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** runs the main looper until the condition holds (background requests post their results there) */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached in time");
	}

	/** waits for the activity that from starts next and brings it up */
	public static Activity next(Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		Activity activity = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class),
				started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** starts an app at its WelcomeActivity and returns the first screen after it */
	public static Activity start(Class<? extends Activity> welcome) throws Exception {
		return next(Robolectric.buildActivity(welcome).setup().get());
	}

	/** the texts a screen shows, in layout order */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}
}
