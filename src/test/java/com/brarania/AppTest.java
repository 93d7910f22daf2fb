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
