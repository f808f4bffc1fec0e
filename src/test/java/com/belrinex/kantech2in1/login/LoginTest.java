/*
 * Robolectric tests of what the app does from start-up to login: creating and checking the unlock
 * gesture on first start, checks on the login form, server errors, the saved server in the
 * database, the chooser shown on later starts, a full server, a forgotten password and repeated
 * wrong gestures. Each test runs between TestApp.start() and TestApp.stop(). The static TestApp
 * helpers drive the screens and read back the shown alert and the requests the server has
 * received.
 */
package com.belrinex.kantech2in1.login;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.GridView;

import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.ServerDetailActivity;
import com.belrinex.kantech2in1.SplashScreenActivity;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.TestApp;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.click;
import static com.belrinex.kantech2in1.TestApp.drawAndConfirm;
import static com.belrinex.kantech2in1.TestApp.next;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static com.belrinex.kantech2in1.TestApp.text;
import static com.belrinex.kantech2in1.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void firstStartCreatesTheGestureThenOpensTheLoginScreen() throws Exception {
		GestureActivity gesture = TestApp.launch();
		Activity splash = next(gesture, SplashScreenActivity.class);
		// The real sleep followed by idle is what lets the splash screen reach finishing before it
		// is checked.
		Thread.sleep(1500);
		TestApp.idle();
		assertTrue(splash.isFinishing());

		assertEquals(string(R.string.create_gesture), text(gesture, R.id.tv_navbar2));
		// Draws a pattern over the numbered cells and confirms it. When the second pattern does
		// not match, the screen shows a mismatch alert and goes back to "create". The matching
		// pair 0, 4, 8 that follows then leads on to the login screen.
		drawAndConfirm(gesture, 0, 1, 2);
		assertEquals(string(R.string.verify_gesture), text(gesture, R.id.tv_navbar2));
		drawAndConfirm(gesture, 0, 4, 8);
		assertEquals(string(R.string.msg_gesture_dismatch), alert());
		assertEquals(string(R.string.create_gesture), text(gesture, R.id.tv_navbar2));

		drawAndConfirm(gesture, 0, 4, 8);
		drawAndConfirm(gesture, 0, 4, 8);
		next(gesture, LoginActivity.class);
	}

	@Test
	public void loginSavesTheServerAndOpensThePhoneMainScreen() {
		MainTabsActivity main = TestApp.loginPhone();

		// The login request carries the typed user name and password as query parameters, and is
		// sent once.
		assertEquals(1, sent("GET /smartservice/Login?userName=admin&password=admin123"));
		DBAdapter db = DBAdapter.getInstance(TestApp.context());
		db.open(0);
		Cursor servers = db.searchEntry(true, "Servers", null, null, null, null, null, null, null);
		assertEquals(1, servers.getCount());
		// Column 1 of the saved row holds the server address, with the http scheme and the port of
		// the server the test uses.
		assertEquals("http://127.0.0.1:" + TestApp.server.getPort(), servers.getString(1));
		servers.close();
		db.close();

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The phone layout shows five tabs, and its operation grid has four entries.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(4, ((GridView) main.findViewById(R.id.grid_operation)).getAdapter().getCount());
	}

	@Test
	public void loginErrorsAreShownOnTheLoginScreen() throws Exception {
		LoginActivity login = TestApp.firstStart();
		// Each pair is a form field and the alert that leaving it empty raises. The loop refills
		// every field first, so in each pass only that one field is empty.
		int[][] fields = { { R.id.et_username, R.string.msg_username_empty }, { R.id.et_password, R.string.msg_password_empty },
				{ R.id.et_servername, R.string.msg_servername_empty }, { R.id.et_serverurl, R.string.msg_serverurl_empty },
				{ R.id.et_port, R.string.msg_port_empty } };
		for (int[] field : fields) {
			TestApp.fill(login, TestApp.USER, TestApp.PASSWORD);
			type(login, field[0], "");
			click(login, R.id.btn_login);
			assertEquals(string(field[1]), alert());
		}
		// None of the five failed checks reaches the server.
		assertEquals(0, TestApp.server.requests().size());

		TestApp.login(login, TestApp.USER, "wrong");
		// A wrong password and an unknown user name get different alerts.
		assertEquals(string(R.string.msg_error_password), alert());
		TestApp.fill(login, "nobody", "secret");
		type(login, R.id.et_servername, "Other");
		click(login, R.id.btn_login);
		assertEquals(string(R.string.msg_error_username), alert());

		int closedPort;
		// Binding to port 0 takes a free port. Closing the socket leaves that port with no
		// listener, so the login attempt below cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		TestApp.fill(login, TestApp.USER, TestApp.PASSWORD);
		type(login, R.id.et_servername, "Closed");
		type(login, R.id.et_port, String.valueOf(closedPort));
		click(login, R.id.btn_login);
		assertEquals(string(R.string.msg_login_connexion_error), alert());
		// A failed connection leaves no session key.
		assertNull(StaticDatas.SessionKey);
	}

	@Test
	public void aFullServerOpensTheSessionFullScreen() {
		// With a session limit of 0, the login is sent to the session-full screen instead of the
		// main screen; its back action finishes that screen.
		TestApp.server.state().setSessionLimit(0);
		LoginActivity login = TestApp.firstStart();
		TestApp.login(login, TestApp.USER, TestApp.PASSWORD);
		SessionFullActivity full = next(login, SessionFullActivity.class);
		full.backClicked(null);
		assertTrue(full.isFinishing());
	}

	@Test
	public void aForgottenPasswordIsSentByEmail() throws Exception {
		LoginActivity login = TestApp.firstStart();
		TestApp.fill(login, TestApp.USER, TestApp.PASSWORD);
		click(login, R.id.btn_login);
		// Consumes the main screen that the login started, so the next() below returns the
		// forgot-password screen.
		shadowOf(login).getNextStartedActivity();
		click(login, R.id.tv_forgetpsw);
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);

		type(forget, R.id.et_email, "not an address");
		forget.submit(null);
		assertEquals(string(R.string.msg_email_invalid), alert());
		// An invalid address is rejected before any request is sent.
		assertEquals(0, sent("GET /smartservice/EmailPassword"));

		type(forget, R.id.et_email, "admin@example.com");
		forget.submit(null);
		assertEquals(string(R.string.msg_psw_sent), alert());
		// The address goes in the email query parameter, URL-encoded.
		assertEquals(1, sent("GET /smartservice/EmailPassword?email=admin%40example.com"));

		// a server that answers with an error status
		HttpServer down = TestApp.answerWith(new String[] { "503" });
		try {
			forget.submit(null);
			assertEquals(string(R.string.msg_server_error), alert());
		} finally {
			// stop(0) closes the server at once, so it does not stay bound after this test.
			down.stop(0);
		}
	}

	@Test
	public void aSavedServerWithoutAPortAsksForThePort() {
		TestApp.loginPhone();
		// a server address stored with no port
		ContentValues old = new ContentValues();
		old.put("name", "Old");
		old.put("url", "http://127.0.0.1");
		old.put("isDefault", 0);
		old.put("userName", TestApp.USER);
		old.put("passWord", TestApp.PASSWORD);
		DBAdapter db = DBAdapter.getInstance(TestApp.context());
		db.open(1);
		db.insertEntry("Servers", old);
		db.close();
		// Clearing the current server makes the next start read the servers from the database.
		StaticDatas.curServer = null;

		GestureActivity gesture = TestApp.launch();
		drawAndConfirm(gesture, TestApp.PATTERN);
		SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
		Spinner servers = (Spinner) chooser.findViewById(R.id.sp_obj_gatesite);
		// Item 0 is the entry saved without a port. Logging in to it fails with a connection
		// error.
		servers.setSelection(0);
		assertEquals("Old", servers.getSelectedItem().toString());
		chooser.login(null);
		TestApp.idle();
		assertEquals(string(R.string.msg_login_connexion_error), alert());

		gesture = TestApp.launch();
		drawAndConfirm(gesture, TestApp.PATTERN);
		assertEquals(string(R.string.msg_port_empty), alert());
		// The login screen then opens with the host only, with neither scheme nor port.
		LoginActivity login = next(gesture, LoginActivity.class);
		assertEquals("127.0.0.1", text(login, R.id.et_serverurl));

		// a cold start with that server as the default
		db.open(1);
		// Removes the server that loginPhone saved and makes the port-less entry the default, so a
		// cold start finds only that server.
		db.deleteEntry("Servers", "name=?", "Stand-in");
		old.put("isDefault", 1);
		db.updateEntry("Servers", old, "name='Old'");
		db.close();
		StaticDatas.curServer = null;
		gesture = TestApp.launch();
		drawAndConfirm(gesture, TestApp.PATTERN);
		assertEquals(string(R.string.msg_port_empty), alert());
		next(gesture, LoginActivity.class);
	}

	@Test
	public void aLaterStartAsksTheGestureThenTheServerChooserLogsIn() {
		TestApp.loginPhone();
		StaticDatas.curServer = null;
		// Both are cleared, as they would be after a new process start.
		StaticDatas.SessionKey = null;

		GestureActivity gesture = TestApp.launch();
		assertEquals(string(R.string.verify_gesture), text(gesture, R.id.tv_navbar2));
		drawAndConfirm(gesture, TestApp.PATTERN);
		SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
		Spinner servers = (Spinner) chooser.findViewById(R.id.sp_obj_gatesite);
		assertEquals("Stand-in", ((KTServer) servers.getSelectedItem()).getServerName());
		chooser.login(null);
		TestApp.idle();
		next(chooser, MainTabsActivity.class);
		// The second login request; the first came from loginPhone.
		assertEquals(2, sent("GET /smartservice/Login?userName=admin&password=admin123"));
	}

	@Test
	public void threeWrongGesturesClearTheSavedUser() {
		TestApp.loginPhone();
		GestureActivity gesture = TestApp.launch();
		// 8, 7, 6 is not the saved pattern. The first two misses only warn. The third clears the
		// saved user name to an empty string, and the login screen opens with the field empty.
		drawAndConfirm(gesture, 8, 7, 6);
		assertEquals(string(R.string.msg_gesture_notvalid), alert());
		drawAndConfirm(gesture, 8, 7, 6);
		assertEquals(string(R.string.msg_gesture_notvalid), alert());
		drawAndConfirm(gesture, 8, 7, 6);
		assertEquals(string(R.string.msg_userinfo_cleaned), alert());
		assertEquals("", gesture.getSharedPreferences("LoginInfos", 0).getString("username", null));
		LoginActivity login = next(gesture, LoginActivity.class);
		assertEquals("", text(login, R.id.et_username));
	}

	@Test
	public void theServerChooserAddsAServer() {
		TestApp.loginPhone();
		StaticDatas.curServer = null;
		GestureActivity gesture = TestApp.launch();
		drawAndConfirm(gesture, TestApp.PATTERN);
		SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
		chooser.addServer(null);
		ServerDetailActivity detail = next(chooser, ServerDetailActivity.class);
		type(detail, R.id.et_name, "Second");
		type(detail, R.id.et_url, "127.0.0.2");
		type(detail, R.id.et_port, "8801");
		type(detail, R.id.et_servUserName, "night guard");
		type(detail, R.id.et_servPassWord, "guard 123");
		click(detail, R.id.btn_server_detail_ok);
		TestApp.idle();

		// A freshly built chooser rereads the database. The added server comes second and is not
		// the default.
		chooser = Robolectric.buildActivity(SecondAccessLoginActivity.class).setup().get();
		Spinner servers = (Spinner) chooser.findViewById(R.id.sp_obj_gatesite);
		assertEquals(2, servers.getAdapter().getCount());
		assertEquals("Second", servers.getAdapter().getItem(1).toString());
		assertFalse(((KTServer) servers.getAdapter().getItem(1)).getIsDefault() == 1);
	}
}
