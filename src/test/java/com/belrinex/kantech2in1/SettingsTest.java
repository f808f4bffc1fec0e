/*
 * Drives the phone main screen's settings tab through Robolectric against TestApp.server. It
 * covers logout, changing the server or its user, the saved servers list, the gesture and logging
 * in again after a session ends. The static helpers switch to the settings tab and reach the
 * pager's current page, and SchedulesTest and other test classes reuse them. Several tests carry
 * on across activities: TestApp.next picks up the started screen, the gesture is drawn and then
 * the server chooser logs in.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.login.SecondAccessLoginActivity;
import com.belrinex.kantech2in1.utils.PagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.drawAndConfirm;
import static com.belrinex.kantech2in1.TestApp.next;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Opens the settings tab and taps the row. */
	static void settings(MainTabsActivity main, int row) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// The tab switch is settled before the settings page's list is looked up. The row index
		// picks the settings entry: 0 is the server configuration, 1 is the gesture, 2 makes a
		// request that needs a session and 4 is logout.
		TestApp.idle();
		ListView list = (ListView) page(main).findViewById(R.id.lv_settings);
		list.performItemClick(null, row, row);
		TestApp.idle();
	}

	/** The view of the page on screen. */
	static View page(MainTabsActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.tabviewpager);
		// The current page's view comes from the adapter's fragment for the current item. This
		// assumes the adapter hands back the same fragment that is on screen.
		return ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	static void click(MainTabsActivity main, int id) {
		page(main).findViewById(id).performClick();
		// Idling after the click lets the dialogs, requests or page changes it starts finish
		// before the test reads them.
		TestApp.idle();
	}

	static void type(MainTabsActivity main, int id, String text) {
		((TextView) page(main).findViewById(id)).setText(text);
	}

	static String text(MainTabsActivity main, int id) {
		// The view under the id is cast to TextView, so it works for both labels and edit fields.
		return ((TextView) page(main).findViewById(id)).getText().toString();
	}

	static ListView servers(MainTabsActivity main) {
		return (ListView) page(main).findViewById(R.id.lv_obj);
	}

	static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(i == 0 ? "" : ",").append(list.getAdapter().getItem(i));
		}
		return b.toString();
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToTheGesture() {
		MainTabsActivity main = TestApp.loginPhone();
		// The key is captured before logout, so the Logout request and the server's dropped
		// session can be checked against it afterwards.
		String key = StaticDatas.SessionKey;
		settings(main, 4);
		assertEquals(string(R.string.logout_message), alert());
		assertEquals(1, sent("GET /smartservice/Logout?sdKey=" + key));
		assertNull(TestApp.server.state().session(key));
		assertTrue(main.isFinishing());
		next(main, GestureActivity.class);
	}

	@Test
	public void changingTheServerLogsOutOfTheOldOneThenLogsIntoTheNew() throws Exception {
		StandInServer second = StandInServer.start(0);
		try {
			MainTabsActivity main = TestApp.loginPhone();
			String key = StaticDatas.SessionKey;
			String old = StaticDatas.WebServiceUrl;
			settings(main, 0);
			assertEquals(string(R.string.config_server_user), text(main, R.id.tv_navbar));
			assertEquals("Stand-in", text(main, R.id.et_servername));
			type(main, R.id.et_servername, "Second");
			type(main, R.id.et_port, String.valueOf(second.getPort()));
			click(main, R.id.btn_login);
			// The negative button cancels the change, so WebServiceUrl must stay the old one and
			// no logout happens yet.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertEquals(old, StaticDatas.WebServiceUrl);

			click(main, R.id.btn_login);
			assertEquals(string(R.string.logout_message), alert());
			assertEquals(1, sent("GET /smartservice/Logout?sdKey=" + key));
			assertNull(TestApp.server.state().session(key));
			// The logout goes to the old server only; the new one has had no request before the
			// gesture.
			assertEquals(0, second.requests().size());

			GestureActivity gesture = next(main, GestureActivity.class);
			drawAndConfirm(gesture, TestApp.PATTERN);
			SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
			Spinner spinner = (Spinner) chooser.findViewById(R.id.sp_obj_gatesite);
			// Item 1 of the chooser is the newly saved server, after the existing one at item 0.
			assertEquals("Second", spinner.getAdapter().getItem(1).toString());
			spinner.setSelection(1);
			chooser.login(null);
			TestApp.idle();
			next(chooser, MainTabsActivity.class);
			assertEquals(second.serviceUrl(), StaticDatas.WebServiceUrl);
			// The session key held by the app must be the one the second server issued for the
			// user.
			assertEquals(StaticDatas.SessionKey, second.state().sessionKeyOf(TestApp.USER));
		} finally {
			second.stop();
		}
	}

	@Test
	public void replacingTheUserOfASavedServerLeavesOneRowAndLogsInAsTheNewUser() {
		MainTabsActivity main = TestApp.loginPhone();
		settings(main, 0);
		type(main, R.id.et_username, "night guard");
		type(main, R.id.et_password, "guard 123");
		click(main, R.id.btn_login);
		AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
		// The server's name already exists, so the positive button replaces its user instead of
		// adding a second row. The chooser then lists one server.
		assertEquals(string(R.string.name_server_alredy_exist), shadowOf(replace).getMessage().toString());
		replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(string(R.string.logout_message), alert());

		GestureActivity gesture = next(main, GestureActivity.class);
		drawAndConfirm(gesture, TestApp.PATTERN);
		SecondAccessLoginActivity chooser = next(gesture, SecondAccessLoginActivity.class);
		assertEquals(1, ((Spinner) chooser.findViewById(R.id.sp_obj_gatesite)).getAdapter().getCount());
		chooser.login(null);
		TestApp.idle();
		next(chooser, MainTabsActivity.class);
		assertEquals(StaticDatas.SessionKey, TestApp.server.state().sessionKeyOf("night guard"));
	}

	@Test
	public void theSavedServersAreListedAddedEditedAndDeleted() {
		MainTabsActivity main = TestApp.loginPhone();
		settings(main, 0);
		click(main, R.id.btn_demo);
		assertEquals(string(R.string.more_servers), text(main, R.id.tv_navbar));
		assertEquals("Stand-in", names(servers(main)));

		click(main, R.id.btn_navbar_right);
		type(main, R.id.et_name, "Night");
		type(main, R.id.et_url, "127.0.0.9");
		type(main, R.id.et_port, "8001");
		type(main, R.id.et_servUserName, "guard");
		type(main, R.id.et_servPassWord, "guard1");
		click(main, R.id.btn_server_detail_ok);
		assertEquals("Stand-in,Night", names(servers(main)));

		// The tap on row 1 opens the detail of the server just added.
		servers(main).performItemClick(null, 1, 1);
		TestApp.idle();
		assertEquals("127.0.0.9", text(main, R.id.et_url));
		((CheckBox) page(main).findViewById(R.id.cb_default)).setChecked(true);
		type(main, R.id.et_name, "Night shift");
		click(main, R.id.btn_server_detail_ok);
		assertEquals("Stand-in,Night shift", names(servers(main)));

		servers(main).performItemClick(null, 0, 0);
		TestApp.idle();
		// Row 0, the first saved server, is deleted, leaving only "Night shift".
		click(main, R.id.btn_server_detail_delete);
		assertEquals(string(R.string.server_delete_message), alert());
		assertEquals("Night shift", names(servers(main)));

		// A new chooser reads the saved servers afresh, so it shows the deletion and which server
		// is now the default.
		SecondAccessLoginActivity chooser = Robolectric.buildActivity(SecondAccessLoginActivity.class).setup().get();
		Spinner spinner = (Spinner) chooser.findViewById(R.id.sp_obj_gatesite);
		assertEquals(1, spinner.getAdapter().getCount());
		assertEquals("Night shift", spinner.getSelectedItem().toString());
	}

	@Test
	public void modifyGestureReplacesThePattern() {
		MainTabsActivity main = TestApp.loginPhone();
		settings(main, 1);
		GestureActivity gesture = next(main, GestureActivity.class);
		assertEquals(string(R.string.create_gesture), TestApp.text(gesture, R.id.tv_navbar2));
		// The first pattern is drawn once to create it and once to confirm it. The gesture screen
		// then finishes and returns to the still-running main screen.
		drawAndConfirm(gesture, 6, 7, 8);
		drawAndConfirm(gesture, 6, 7, 8);
		assertTrue(gesture.isFinishing());
		assertTrue(!main.isFinishing());

		gesture = TestApp.launch();
		// After relaunch the old pattern is refused with an alert and the new one passes to the
		// chooser.
		drawAndConfirm(gesture, TestApp.PATTERN);
		assertEquals(string(R.string.msg_gesture_notvalid), alert());
		drawAndConfirm(gesture, 6, 7, 8);
		next(gesture, SecondAccessLoginActivity.class);
	}

	@Test
	public void anEndedSessionLogsInAgainAndReturnsToTheSameMainScreen() throws Exception {
		MainTabsActivity main = TestApp.loginPhone();
		// Restarting the server ends the session, so the settings request that follows starts a
		// login screen marked isRelog.
		TestApp.server.restart();
		settings(main, 2);
		Intent relog = shadowOf(main).getNextStartedActivity();
		assertTrue(relog.getBooleanExtra("isRelog", false));
		shadowOf(main).clearNextStartedActivities();
		GestureActivity gesture = Robolectric.buildActivity(GestureActivity.class, relog).setup().get();
		TestApp.idle();
		drawAndConfirm(gesture, TestApp.PATTERN);
		// The count is 2 because the first login and the login again send the same request.
		assertEquals(2, sent("GET /smartservice/Login?userName=admin&password=admin123"));
		assertEquals(StaticDatas.SessionKey, TestApp.server.state().sessionKeyOf(TestApp.USER));
		// Logging in again starts no new screen; the gesture screen returns RESULT_OK to the main
		// screen and finishes.
		assertNull(shadowOf(gesture).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(gesture).getResultCode());
		assertTrue(gesture.isFinishing());

		// The result is handed back to the main screen before the next failure, so it must be
		// ready to ask again.
		shadowOf(main).receiveResult(relog, Activity.RESULT_OK, null);
		TestApp.server.state().endSession(StaticDatas.SessionKey);
		main.onBackPressed();
		settings(main, 2);
		Intent again = shadowOf(main).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("isRelog", false));

		// the user leaves that login screen with back; the next session failure asks again
		shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
		// Going back from the settings entry and reopening it repeats the failing request.
		main.onBackPressed();
		settings(main, 2);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("isRelog", false));
	}
}
