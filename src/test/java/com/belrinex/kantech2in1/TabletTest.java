/*
 * Drives the tablet main screen, MainSplitActivity in landscape at xlarge size, through its
 * expandable left menu and three ViewPagers. vp_right shows a full page, and vp_right_left and
 * vp_right_right show a list beside the detail of its tapped row. Each test logs in afresh in
 * setUp and reads or taps whatever page a pane has on screen. It then checks the result against
 * TestApp.server's requests and stored state. The menu row constants shift once a group is open,
 * so a child is addressed as its group plus its place.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import standin.StandInServer;
import standin.State;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet main screen: each part of its left menu, shown in the split panes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

	/** Rows of the left menu; the children of the open group follow it. */
	private static final int OPERATIONS = 0, EVENTS = 1, CARDS = 2, REPORTS = 3, FAVORITES = 4, SETTINGS = 5;
	/**
	 * main is set by setUp after the first login. It is replaced only when a test recreates the
	 * split screen.
	 */
	private MainSplitActivity main;

	@Before
	public void setUp() throws Exception {
		// A spinner tells its selection once, after layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The spinner property is set before the app and its first screen start, so every spinner
		// they create uses it.
		TestApp.start();
		LoginActivity login = TestApp.firstStart();
		TestApp.login(login, TestApp.USER, TestApp.PASSWORD);
		main = TestApp.next(login, MainSplitActivity.class);
	}

	@After
	public void tearDown() {
		// The property is cleared because system properties are JVM-wide and would affect later
		// test classes.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		TestApp.stop();
	}

	private void menu(int row) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_mainsplit_left);
		// The position is the flat row of the expandable list, counting open group children, and
		// getChildAt assumes the list is not scrolled. For example, with Operations open and its
		// four children below it, Favorites moves from row 4 to row 8, which is FAVORITES + 4.
		list.performItemClick(list.getChildAt(row), row, 0);
		TestApp.idle();
	}

	/** The page a pane shows, or null when the pane is hidden. */
	private View pane(int pager) {
		// TestApp.idle() runs first so a pending page change is on screen before the check. The
		// current page is the child whose left edge equals the pager's scroll offset. A pager that
		// is not VISIBLE, or has no child at that offset, gives null.
		TestApp.idle();
		ViewPager pages = (ViewPager) main.findViewById(pager);
		for (int i = 0; pages.getVisibility() == View.VISIBLE && i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
				return pages.getChildAt(i);
			}
		}
		return null;
	}

	private String text(int pager, int id) {
		// This fails with a NullPointerException when the pane is hidden, so a test checks pane()
		// for null first where the pane may be hidden.
		return ((TextView) pane(pager).findViewById(id)).getText().toString();
	}

	private void type(int pager, int id, String text) {
		((EditText) pane(pager).findViewById(id)).setText(text);
	}

	private void click(int pager, int id) {
		pane(pager).findViewById(id).performClick();
		TestApp.idle();
	}

	private void tap(int list, int position) {
		// Rows are always tapped in the left pane's list, and getChildAt(position) matches the
		// position only while the list is unscrolled.
		ListView rows = (ListView) pane(R.id.vp_right_left).findViewById(list);
		rows.performItemClick(rows.getChildAt(position), position, 0);
		TestApp.idle();
	}

	private static State state() {
		return TestApp.server.state();
	}

	@Test
	public void loginOpensTheSplitScreenOnTheDashboard() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// Six rows means the six groups are shown with none open.
		assertEquals(6, ((ExpandableListView) main.findViewById(R.id.list_mainsplit_left)).getCount());
		assertEquals(string(R.string.tab_0), text(R.id.vp_right, R.id.tv_navbar));
		// The dashboard fills vp_right, so the left split pane is hidden.
		assertNull(pane(R.id.vp_right_left));
	}

	/** The split screen recreated (its state saved, as on a configuration change) still opens each part of its menu. */
	@Test
	public void aRecreatedSplitScreenStillOpensItsMenu() {
		menu(EVENTS);
		Bundle saved = new Bundle();
		// Saving through Instrumentation and rebuilding with the same intent and that bundle
		// reproduces a configuration change. main then points at the new screen.
		new Instrumentation().callActivityOnSaveInstanceState(main, saved);
		main = Robolectric.buildActivity(MainSplitActivity.class, main.getIntent()).setup(saved).get();
		TestApp.idle();
		menu(REPORTS);
		assertEquals(string(R.string.send_report), text(R.id.vp_right, R.id.tv_navbar));
		menu(EVENTS);
		// The count is 2 because Events is fetched once before the recreation and once after.
		assertEquals(2, sent("GET /smartservice/Events?"));
	}

	@Test
	public void operationsShowEachListBesideTheStatusOfItsTappedRow() {
		menu(OPERATIONS);
		String[] lists = { "Doors", "Relays", "Elevators", "Inputs" };
		int[] titles = { R.string.doorstatus, R.string.relaystatus, R.string.elevatorstatus, R.string.inputstatus };
		for (int i = 0; i < lists.length; i++) {
			// Operations is open, so its children follow it as rows 1 to 4, in the order of the
			// lists array.
			menu(OPERATIONS + 1 + i);
			assertEquals(1, sent("GET /smartservice/Sites/1/" + lists[i]));
			// The right pane stays hidden until a row of the list is tapped.
			assertNull(pane(R.id.vp_right_right));
			tap(R.id.lv_obj, 0);
			assertEquals(string(titles[i]), text(R.id.vp_right_right, R.id.tv_navbar_fav));
		}
		// The left pane's back button returns to the dashboard.
		click(R.id.vp_right_left, R.id.btn_navbar_left);
		assertEquals(string(R.string.tab_0), text(R.id.vp_right, R.id.tv_navbar));
	}

	@Test
	public void eventsShowTheTappedEventBesideTheList() {
		menu(EVENTS);
		assertEquals(1, sent("GET /smartservice/Events?"));
		tap(R.id.lv_events, 2);
		assertEquals("Cold room, Frank Lee, 15:00044, Warehouse", text(R.id.vp_right_right, R.id.tv_detailevent_description));
	}

	private void pick(int field, int day, int hour) {
		click(R.id.vp_right, field);
		// The date picker's OK opens a time picker, so the second getLatestDialog returns that
		// time picker. DatePickerDialog months are zero-based.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2025, 2, day);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, 0);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	@Test
	public void reportsAreListedAndSent() {
		menu(REPORTS);
		assertEquals(1, sent("GET /smartservice/Reports?"));
		pick(R.id.et_report_start, 4, 9);
		pick(R.id.et_report_end, 5, 17);
		type(R.id.vp_right, R.id.et_report_email, "guard@example.com");
		click(R.id.vp_right, R.id.btn_report_send);
		assertEquals(string(R.string.msg_report_send_ok), alert());
		// One report request is stored by the server after the send.
		assertEquals(1, state().reportRequests.size());
	}

	@Test
	public void accessLevelsAreOpenedSavedAddedAndDeletedBesideTheirList() {
		menu(SETTINGS);
		// Settings is open, so SETTINGS + 3 is its third child, which opens the access levels
		// list.
		menu(SETTINGS + 3);
		tap(R.id.lv_obj, 1);
		assertEquals("Staff", text(R.id.vp_right_right, R.id.et_name_en));
		// The number of door rows in the existing level is kept, so a new level can be checked to
		// show the same count.
		int shown = ((ViewGroup) pane(R.id.vp_right_right).findViewById(R.id.rl_door_detail)).getChildCount();
		type(R.id.vp_right_right, R.id.et_name_en, "Day staff");
		click(R.id.vp_right_right, R.id.btn_save_schedule);
		assertEquals("Day staff", state().accessLevels.get("2").name);
		// After saving, the right pane closes.
		assertNull(pane(R.id.vp_right_right));

		click(R.id.vp_right_left, R.id.btn_navbar_right);
		type(R.id.vp_right_right, R.id.et_name_en, "Night access");
		click(R.id.vp_right_right, R.id.btn_save_schedule);
		assertEquals(4, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
		tap(R.id.lv_obj, 3);
		// The added level, at row 3 after the original three, shows as many door rows as the
		// existing one.
		assertEquals(shown, ((ViewGroup) pane(R.id.vp_right_right).findViewById(R.id.rl_door_detail)).getChildCount());
		click(R.id.vp_right_right, R.id.btn_delete_schedule);
		assertEquals(string(R.string.msg_delete_accesslevel), alert());
		assertEquals(3, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
	}

	@Test
	public void schedulesAreOpenedSavedAddedAndDeletedBesideTheirList() {
		menu(SETTINGS);
		menu(SETTINGS + 4);
		tap(R.id.lv_obj, 1);
		assertEquals("Business hours", text(R.id.vp_right_right, R.id.et_name_en));
		type(R.id.vp_right_right, R.id.et_name_en, "Office hours");
		// Starting from one interval, 19 adds reach the 20 allowed with ENHANCESCHEDULE before the
		// save.
		for (int i = 1; i < 20; i++) {
			click(R.id.vp_right_right, R.id.ib_scheduledetail_addinterval);
		}
		click(R.id.vp_right_right, R.id.btn_save_schedule);
		assertEquals("Office hours", state().schedules.get("2").name);
		assertNull(pane(R.id.vp_right_right));

		click(R.id.vp_right_left, R.id.btn_navbar_right);
		// A new schedule starts below the limit, so its add control is visible.
		assertEquals(View.VISIBLE, pane(R.id.vp_right_right).findViewById(R.id.ib_scheduledetail_addinterval).getVisibility());
		type(R.id.vp_right_right, R.id.et_name_en, "Lunch");
		click(R.id.vp_right_right, R.id.btn_save_schedule);
		assertEquals(4, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
		tap(R.id.lv_obj, 3);
		click(R.id.vp_right_right, R.id.btn_delete_schedule);
		assertEquals(string(R.string.msg_delete_schedule), alert());
		assertEquals(3, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
	}

	@Test
	public void settingsOpenTheGestureScreenAndLogOut() {
		String key = StaticDatas.SessionKey;
		menu(SETTINGS);
		menu(SETTINGS + 2);
		Intent gesture = shadowOf(main).getNextStartedActivity();
		// isStart defaults to true here, so a false result proves the extra was sent as false.
		assertEquals(GestureActivity.class.getName(), gesture.getComponent().getClassName());
		assertFalse(gesture.getBooleanExtra("isStart", true));

		// SETTINGS + 5 is the last Settings child, which logs out with the key captured before.
		menu(SETTINGS + 5);
		assertEquals(string(R.string.logout_message), alert());
		assertEquals(1, sent("GET /smartservice/Logout?sdKey=" + key));
		assertNull(state().session(key));
		assertTrue(main.isFinishing());
		TestApp.next(main, GestureActivity.class);
	}

	@Test
	public void anEndedSessionLogsInAgainAndTheSplitScreenGoesOn() throws Exception {
		// Restarting the server ends the session, so opening Doors starts a login screen marked
		// isRelog.
		TestApp.server.restart();
		menu(OPERATIONS);
		menu(OPERATIONS + 1);
		Intent relog = shadowOf(main).getNextStartedActivity();
		assertTrue(relog.getBooleanExtra("isRelog", false));
		GestureActivity gesture = Robolectric.buildActivity(GestureActivity.class, relog).setup().get();
		TestApp.idle();
		TestApp.drawAndConfirm(gesture, TestApp.PATTERN);
		assertEquals(Activity.RESULT_OK, shadowOf(gesture).getResultCode());
		// RESULT_OK is handed back to the split screen, and reopening Doors must then reach the
		// server.
		shadowOf(main).receiveResult(relog, Activity.RESULT_OK, null);

		menu(OPERATIONS + 1);
		assertEquals(1, sent("GET /smartservice/Sites/1/Doors"));
	}

	@Test
	public void changingTheFavoritesCategoryReloadsItsStates() {
		menu(OPERATIONS);
		// child takes the values 1 and 3, marking the first door and the first elevator as
		// favorites with the navbar toggle.
		for (int child = 1; child <= 3; child += 2) {
			menu(OPERATIONS + child);
			tap(R.id.lv_obj, 0);
			click(R.id.vp_right_right, R.id.tgbtn_navbar_right);
		}
		menu(FAVORITES + 4);
		// Requests are cleared, so the counts below only cover the category change.
		TestApp.server.clearRequests();
		((Spinner) pane(R.id.vp_right_left).findViewById(R.id.sp_obj_gatesite)).setSelection(2);
		TestApp.idle();
		// Choosing item 2 of the category spinner asks once for the states of id 151 and sends no
		// other ComponentsStates request. Its loading dialog is then closed.
		assertEquals(1, sent("GET /smartservice/ComponentsStates?type=&ids=151&"));
		assertEquals(1, sent("GET /smartservice/ComponentsStates"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(R.id.lv_obj, 0);
		assertEquals(string(R.string.elevatorstatus), text(R.id.vp_right_right, R.id.tv_navbar_fav));
		assertEquals(1, sent("GET /smartservice/Sites/1/FloorGroups"));
	}

	@Test
	public void cardsAreOpenedSavedAndAddedWithPhotoAndSecondaryLevelsBesideTheirList() {
		menu(CARDS);
		tap(R.id.lv_cards, 0);
		assertEquals("Alice Martin", text(R.id.vp_right_right, R.id.et_addcard_username));
		type(R.id.vp_right_right, R.id.et_addcard_username, "Alice M");
		tap(R.id.lv_cards, 1);
		// Tapping another card with unsaved edits asks before leaving. The negative button keeps
		// the edited card open, as the saved "Alice M" later shows.
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.msg_back_nosave), shadowOf(leave).getMessage());
		leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		LinearLayout sites = (LinearLayout) pane(R.id.vp_right_right).findViewById(R.id.ll_addcard_accesslevels);
		// The down arrow of the second site row opens the secondary levels screen for a result. It
		// is built from the same intent, so its result can be handed back to main.
		sites.getChildAt(1).findViewById(R.id.ib_addcard_down_sec).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SecondaryAccesslevelsActivity secondary = Robolectric.buildActivity(SecondaryAccesslevelsActivity.class, request.intent).setup().get();
		((Spinner) secondary.findViewById(R.id.sp_secondary_2)).setSelection(3);
		TestApp.idle();
		((ViewGroup) secondary.findViewById(R.id.ll_secondary_head)).getChildAt(1).performClick();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(secondary).getResultIntent());
		click(R.id.vp_right_right, R.id.btn_navbar_right);
		assertEquals("Alice M", state().cards.get("1").userName);
		// Site "2" of card "1" ends with two secondary levels.
		assertEquals(2, state().cards.get("1").access.get("2").secondary.size());
		assertNull(pane(R.id.vp_right_right));

		// The left pane's left navbar button starts a new card in the right pane.
		click(R.id.vp_right_left, R.id.btn_navbar_left);
		type(R.id.vp_right_right, R.id.et_addcard_username, "Zoe Roy");
		type(R.id.vp_right_right, R.id.et_addcard_middle_0_left, "15:00099");
		click(R.id.vp_right_right, R.id.btn_addcard_camera);
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainSplitActivity.REQUEST_CAMERA, request.requestCode);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 8 by 8 JPEG is passed as the camera result under "image_bytes", so the save also
		// posts a picture for the new card, id 7.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("image_bytes", jpeg.toByteArray()));
		click(R.id.vp_right_right, R.id.btn_navbar_right);
		assertEquals(1, sent("POST /smartservice/CardPictures/7?"));
		assertEquals(7, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_cards)).getCount());
	}

	@Test
	public void changingTheServerLogsOutOfTheOldOne() throws Exception {
		StandInServer second = StandInServer.start(0);
		try {
			String key = StaticDatas.SessionKey;
			menu(SETTINGS);
			menu(SETTINGS + 1);
			type(R.id.vp_right_left, R.id.et_servername, "Second");
			type(R.id.vp_right_left, R.id.et_port, String.valueOf(second.getPort()));
			// Unlike the phone, no cancel dialog is handled here; alert() is expected to be the
			// logout message that follows the change.
			click(R.id.vp_right_left, R.id.btn_login);
			assertEquals(string(R.string.logout_message), alert());
			assertEquals(1, sent("GET /smartservice/Logout?sdKey=" + key));
			assertNull(state().session(key));
			assertEquals(0, second.requests().size());
			assertTrue(main.isFinishing());
		} finally {
			second.stop();
		}
	}

	@Test
	public void savedServersAreListedAddedAndDeletedBesideTheConfiguration() {
		menu(SETTINGS);
		menu(SETTINGS + 1);
		// btn_demo opens the saved servers list in the left pane, and its right navbar button
		// opens an empty detail in the right pane.
		click(R.id.vp_right_left, R.id.btn_demo);
		click(R.id.vp_right_left, R.id.btn_navbar_right);
		type(R.id.vp_right_right, R.id.et_name, "Night");
		type(R.id.vp_right_right, R.id.et_url, "127.0.0.9");
		type(R.id.vp_right_right, R.id.et_port, "8001");
		type(R.id.vp_right_right, R.id.et_servUserName, "guard");
		type(R.id.vp_right_right, R.id.et_servPassWord, "guard1");
		click(R.id.vp_right_right, R.id.btn_server_detail_ok);
		// After OK the detail pane closes and the list holds the original server plus the new one.
		assertNull(pane(R.id.vp_right_right));
		assertEquals(2, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
		tap(R.id.lv_obj, 1);
		assertEquals("127.0.0.9", text(R.id.vp_right_right, R.id.et_url));
		click(R.id.vp_right_right, R.id.btn_server_detail_delete);
		assertEquals(string(R.string.server_delete_message), alert());
		assertEquals(1, ((ListView) pane(R.id.vp_right_left).findViewById(R.id.lv_obj)).getCount());
		// The left navbar button leaves the saved servers list for the server configuration.
		click(R.id.vp_right_left, R.id.btn_navbar_left);
		assertEquals(string(R.string.config_server_user), text(R.id.vp_right_left, R.id.tv_navbar));
	}
}
