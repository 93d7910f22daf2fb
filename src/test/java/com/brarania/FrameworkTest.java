/*
 * Checks three things the app's screens rely on, and each test first starts the doctor app from
 * WelcomeActivity. The first covers fragment navigation inside one BaseFragmentActivity, including
 * the arguments a fragment receives and a result Bundle handed back to its caller. The second
 * covers DbQueryRunner parameter binding and transactions, plus data that is readable once start
 * returns. The third covers HttpRequestUtil's synchronous and asynchronous calls. Values produced
 * inside callbacks are caught in one-element arrays, because a lambda or anonymous class can only
 * write through an effectively final reference.
 */
package com.brarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.HttpServiceHandler;
import com.brarania.common.business.LocationManager;
import com.brarania.common.business.SyncDataManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.doctor.ui.login.controller.LoginFragment;
import com.brarania.doctor.ui.login.controller.RegisterUserInfoFragment;
import com.brarania.doctor.ui.login.controller.SignInFragment;
import com.brarania.doctor.ui.wellcome.WelcomeActivity;
import com.welsanex.askdr.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The framework the jobs rest on: the flow map, the local database and the v1 request channel.
 */
public class FrameworkTest extends AppTest {

	@Test
	public void flowMapOpensTargetWithBundleAndHandsBackResult() throws Exception {
		BaseFragmentActivity login = (BaseFragmentActivity) start(WelcomeActivity.class);
		LoginFragment root = (LoginFragment) login.getCurrentFragment();
		// The register button swaps the same activity's current fragment to
		// RegisterUserInfoFragment, whose argument "register" must hold "register". performBack
		// must then return to the very LoginFragment instance captured before the click.
		login.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> login.getCurrentFragment() instanceof RegisterUserInfoFragment);
		assertEquals("register", login.getCurrentFragment().getArguments().getString("register"));
		login.getCurrentFragment().performBack();
		waitUntil(() -> login.getCurrentFragment() == root);

		final Bundle[] returned = new Bundle[1];
		// Opens the flow named gotoSignIn with no extras; the callback stores whatever Bundle the
		// target later hands back.
		root.performGoAction("gotoSignIn", null, (code, data) -> returned[0] = data);
		waitUntil(() -> login.getCurrentFragment() instanceof SignInFragment);
		AbsBaseFragment signIn = login.getCurrentFragment();
		assertTrue(signIn.getArguments() != null);
		Bundle result = new Bundle();
		result.putString("key", "value");
		signIn.performBack(result);
		// assertSame, not assertEquals: the Bundle passed to performBack must reach the caller's
		// callback as the same object, before the back navigation has finished.
		assertSame(result, returned[0]);
		waitUntil(() -> login.getCurrentFragment() == root);
	}

	@Test
	public void databaseBindsParametersAndRollsBack() throws Exception {
		start(WelcomeActivity.class);
		DbQueryRunner db = DbQueryRunner.getInstance();
		// The bound values are a Long, an int, a Date at epoch zero, a string holding both kinds
		// of quote, a boolean and a null, so every binding path is used in one statement.
		db.update("REPLACE into Tag (TagId, CreatorId, CreatedTime, TagText, IsDeleted, TaggedUserCount) values(?,?,?,?,?,?)",
				new Object[] { 900007L, 3, new Date(0), "it's \"quoted\"", false, null });
		DbQueryRunner.RowHandler<String> row = (Cursor c) -> c.getString(c.getColumnIndex("TagText")) + "|"
				+ c.getString(c.getColumnIndex("CreatedTime")) + "|" + c.getInt(c.getColumnIndex("IsDeleted"));
		// The expected row shows the Date as the text 1970-01-01 00:00:00 and false as 0. The
		// quotes come back unchanged, which shows they were bound as values and not spliced into
		// the SQL.
		assertEquals("[it's \"quoted\"|1970-01-01 00:00:00|0]", db.query("SELECT * from Tag where CreatorId=?", row, new String[] { "3" }).toString());

		// The delete runs in a transaction that is ended without being marked successful. The test
		// expects it to be undone, so the row for creator 3 is still there.
		db.beginTransaction();
		db.update("DELETE FROM Tag WHERE TagId=?", new Object[] { 900007 });
		db.endTransaction();
		assertEquals(1, db.query("SELECT * from Tag where CreatorId=?", row, new String[] { "3" }).size());

		// the shipped location data and the dictionary patch that the start fetched
		List<?> provinces = LocationManager.getInstance().getProvince();
		// Province data must be available as soon as start returns, and the synced data version
		// must already read "1".
		assertTrue(provinces.size() >= 3);
		assertEquals("1", new SyncDataManager().getLastDataVersion());
	}

	@Test
	public void requestsCarryTheEnvelopeAndErrors() throws Exception {
		start(WelcomeActivity.class);
		JSONObject req = new JSONObject().put("account", "13900000000").put("password", "0123456789abcdef0123456789abcdef");
		// A login with an account the server does not know must come back with code 21. A port
		// that accepts no connection must yield HttpRequestUtil.NETWORK_ERROR as the code rather
		// than throw.
		ResultData wrong = HttpRequestUtil.sendRequestSync(Constants.REGUTH_SERVICE + "/v1/authentication/doctor/account_login2", req, null);
		assertEquals(21, wrong.getCode());
		assertEquals(HttpRequestUtil.NETWORK_ERROR, HttpRequestUtil.sendRequestSync("http://127.0.0.1:1/v1/x", req, null).getCode());

		final Object[] reply = new Object[2];
		HttpRequestUtil.sendRequestAsync(Constants.HEALTH_SERVICE + "/v1/pub_common/provinces/list", null, AppContext.getAppContext(),
				new HttpServiceHandler<Object>(null) {
					public void onResponse(int code, String reason, JSONObject msgData) {
						reply[0] = code;
						// The data is kept only when onResponse runs on the main looper, so the
						// later getJSONArray cast fails if the callback arrives on a worker
						// thread.
						reply[1] = Looper.myLooper() == Looper.getMainLooper() ? msgData : null;
					}
				});
		// Polls until the callback has set the code; the async call itself returns at once.
		waitUntil(() -> reply[0] != null);
		assertEquals(1, reply[0]);
		assertTrue(((JSONObject) reply[1]).getJSONArray("provinces").length() > 0);
	}
}
