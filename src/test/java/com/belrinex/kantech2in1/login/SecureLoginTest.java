/*
 * The chooser uses these two request lines with sent() to count logins. savedServers() reads the
 * address column of every saved server and joins the values with spaces, so an empty string means
 * none is saved. Each test starts its own server (https, or plain for the failed demo), so there
 * is no @Before, and tearDown stops it. The flows covered: an https server saved and logged in to
 * again after a cold start, the demo button entering demo mode without saving a server, and a
 * failed demo login that leaves the normal login working.
 */
package com.belrinex.kantech2in1.login;

import android.database.Cursor;
import android.widget.Spinner;

import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.TestApp;
import com.belrinex.kantech2in1.utils.DBAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.click;
import static com.belrinex.kantech2in1.TestApp.drawAndConfirm;
import static com.belrinex.kantech2in1.TestApp.next;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static com.belrinex.kantech2in1.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The http/https switch and the demo login, against the stand-in serving https. */
@RunWith(RobolectricTestRunner.class)
public class SecureLoginTest {

	private static final String LOGIN = "GET /smartservice/Login?userName=admin&password=admin123";
	private static final String DEMO_LOGIN = "GET /smartservice/Login?userName=demouser&password=DEMO_PASSWORD_PLACEHOLDER";

	@After
	public void tearDown() {
		TestApp.stop();
	}

	private static String savedServers() {
		DBAdapter db = DBAdapter.getInstance(TestApp.context());
		db.open(0);
		Cursor servers = db.searchEntry(true, "Servers", null, null, null, null, null, null, null);
		StringBuilder urls = new StringBuilder();
		// The cursor moves on with moveToNext at each step, and the row count bounds the loop.
		for (int i = 0; i < servers.getCount(); i++, servers.moveToNext()) {
			urls.append(servers.getString(1)).append(' ');
		}
		servers.close();
		db.close();
		return urls.toString().trim();
	}

	@Test
	public void theHttpsSwitchSavesAnHttpsServerThatTheNextStartLogsInTo() throws Exception {
		TestApp.startHttps(0);
		LoginActivity login = TestApp.firstStart();
		TestApp.fill(login, TestApp.USER, TestApp.PASSWORD);
		type(login, R.id.et_serverurl, "localhost");
		// The secure switch is set before logging in, so the saved address gets the https scheme
		// with the host as typed.
		click(login, R.id.btn_secure_login);
		click(login, R.id.btn_login);
		next(login, MainTabsActivity.class);
		String saved = "https://localhost:" + TestApp.server.getPort();
		assertEquals(saved, savedServers());
		assertEquals(1, sent(LOGIN));

		// a cold start: nothing the screens set survives
		StaticDatas.curServer = null;
		StaticDatas.SessionKey = null;
		// With the https flag also cleared, the chooser can only take the scheme from the saved
		// address.
		StaticDatas.useHttps = false;
		GestureActivity gesture = TestApp.launch();
		drawAndConfirm(gesture, TestApp.PATTERN);
		SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
		assertEquals(saved, savedServers());
		assertEquals(1, ((Spinner) chooser.findViewById(R.id.sp_obj_gatesite)).getAdapter().getCount());
		chooser.login(null);
		TestApp.idle();
		next(chooser, MainTabsActivity.class);
		assertEquals(2, sent(LOGIN));
	}

	@Test
	public void theDemoButtonLogsInToTheDemoHostInDemoMode() throws Exception {
		TestApp.startHttps(8801);
		LoginActivity login = TestApp.firstStart();
		click(login, R.id.btn_demo);
		MainTabsActivity main = next(login, MainTabsActivity.class);
		assertEquals(1, sent(DEMO_LOGIN));
		assertTrue(StaticDatas.isDemoMode);
		// A demo login saves no server.
		assertEquals("", savedServers());

		// Settings item 1 opens the gesture screen, where demo mode shows the confirm button with
		// the grey "off" background.
		main.onSettingsItemSelected(1);
		GestureActivity gesture = next(main, GestureActivity.class);
		assertEquals(R.drawable.bg_btngrey_off,
				shadowOf(gesture.findViewById(R.id.btn_gest_confirm).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aFailedDemoLoginLeavesTheLoginButtonWorking() throws Exception {
		TestApp.start();
		LoginActivity login = TestApp.firstStart();
		click(login, R.id.btn_demo);
		// Against the plain server, the demo login fails with a connection error; the normal login
		// still works after it and sends one request.
		assertEquals(string(R.string.msg_login_connexion_error), alert());

		TestApp.login(login, TestApp.USER, TestApp.PASSWORD);
		next(login, MainTabsActivity.class);
		assertEquals(1, sent(LOGIN));
	}
}
