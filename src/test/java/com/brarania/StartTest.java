package com.brarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brarania.common.AppContext;
import com.brarania.doctor.ui.login.controller.LoginFragment;
import com.welsanex.askdr.R;

import org.junit.Test;

/**
 * The start of each app: WelcomeActivity initialises the app and opens the login screen.
 * README's start commands run these tests one at a time; each prints what the first screen shows.
 */
public class StartTest extends AppTest {

	@Test
	public void doctorStartsAtLogin() throws Exception {
		Activity login = start(com.brarania.doctor.ui.wellcome.WelcomeActivity.class);
		String screen = texts(login.getWindow().getDecorView());
		System.out.println("Doctor app, first screen:\n" + screen);
		assertEquals(com.brarania.doctor.ui.login.LoginActivity.class, login.getClass());
		assertTrue(((com.brarania.common.base.BaseFragmentActivity) login).getCurrentFragment() instanceof LoginFragment);
		assertTrue(screen.contains(login.getString(R.string.login)));
		assertTrue(AppContext.getAppContext().getServiceAddress("health_service").startsWith("http://127.0.0.1"));
	}

	@Test
	public void patientStartsAtLogin() throws Exception {
		Activity login = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		System.out.println("Patient app, first screen:\n" + texts(login.getWindow().getDecorView()));
		assertEquals(com.brarania.patient.ui.login.LoginActivity.class, login.getClass());
		assertEquals(2, AppContext.getAppContext().getApplicationType());
	}
}
