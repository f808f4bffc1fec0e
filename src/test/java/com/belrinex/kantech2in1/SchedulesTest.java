/*
 * Drives the schedule screens of the phone's main tabs through Robolectric and checks what the UI
 * shows against the requests and stored state of TestApp.server. The shared helpers from
 * AccessLevelsTest and SettingsTest open the list and reach the current page. The local helpers
 * read the interval rows and work the day and time dialogs of a row. Each test starts from a fresh
 * TestApp and mutates the server state only through the app or by seeding it before the list is
 * opened.
 */
package com.belrinex.kantech2in1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.State;

import static com.belrinex.kantech2in1.AccessLevelsTest.REAL_SPINNER;
import static com.belrinex.kantech2in1.AccessLevelsTest.list;
import static com.belrinex.kantech2in1.AccessLevelsTest.open;
import static com.belrinex.kantech2in1.AccessLevelsTest.rows;
import static com.belrinex.kantech2in1.SettingsTest.click;
import static com.belrinex.kantech2in1.SettingsTest.page;
import static com.belrinex.kantech2in1.SettingsTest.text;
import static com.belrinex.kantech2in1.SettingsTest.type;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Schedules on a phone: settings, schedule; the site's list, a schedule's intervals, add, delete. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

	@Before
	public void setUp() throws Exception {
		// The spinner property is set after the app starts and cleared in tearDown, because system
		// properties are JVM-wide and would otherwise leak into later test classes.
		TestApp.start();
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void tearDown() {
		TestApp.stop();
		System.clearProperty(REAL_SPINNER);
	}

	static LinearLayout intervals(MainTabsActivity main) {
		// The id is spelled as the layout declares it, so a corrected spelling here would find no
		// view.
		return (LinearLayout) page(main).findViewById(R.id.ll_scheduledetail_intevals);
	}

	static View row(MainTabsActivity main, int i) {
		return intervals(main).getChildAt(i);
	}

	/** The interval rows as shown: "days|start-end". */
	static List<String> shown(MainTabsActivity main) {
		// Every child of the interval layout is read, so a hidden or empty row still appears. For
		// example, a fresh schedule's single row gives "Day|-" because both time fields are empty.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < intervals(main).getChildCount(); i++) {
			View row = row(main, i);
			// The day label is trimmed but the times are not. A row showing "Sat Holiday 2" from
			// 09:30 to 12:00 reads "Sat Holiday 2|09:30-12:00".
			rows.add(((TextView) row.findViewById(R.id.btn_day)).getText().toString().trim() + "|"
					+ ((TextView) row.findViewById(R.id.et_time_start)).getText() + "-" + ((TextView) row.findViewById(R.id.et_time_end)).getText());
		}
		return rows;
	}

	/** Ticks or unticks the given items (week days 0-6, then holidays 7-10) of a row, then OK. */
	static void days(View row, int... items) {
		row.findViewById(R.id.btn_day).performClick();
		TestApp.idle();
		// The list dialog is fetched only after the tap and TestApp.idle(), so it is the one this
		// row's day button opened. An index picks a week day, with 0 as Mon and 6 as Sun, or a
		// holiday, with 7 as the first. Items 5 and 8 tick Sat and the second holiday, which is
		// stored as days[5] and holidays[1].
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Taps a time field of a row and sets the picker. */
	static void time(View row, int field, int hour, int minute) {
		row.findViewById(field).performClick();
		TestApp.idle();
		// The latest dialog is cast to TimePickerDialog because the time field opens one. The time
		// is set before OK is pressed, so the positive button commits it.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	static String minutes(State.Interval i) {
		// Intervals are stored as minutes of the day, so 09:30-12:00 reads "570-720", since
		// 9*60+30 = 570 and 12*60 = 720.
		return i.start + "-" + i.end;
	}

	@Test
	public void theListShowsTheSchedulesOfTheChosenSite() {
		MainTabsActivity main = list(3, 1);
		assertEquals(string(R.string.schedule), text(main, R.id.tv_navbar));
		assertEquals(Arrays.asList("Always", "Day shift", "Night shift"), rows(main));
		// The list must come from exactly one request for site 2's schedules.
		assertEquals(1, sent("GET /smartservice/Sites/2/Schedules?"));
	}

	/** The admin's login has ENHANCESCHEDULE True: the schedule is saved with 20 intervals. */
	@Test
	public void anEditedScheduleIsSavedAndShownWhenReopened() {
		MainTabsActivity main = list(3, 0);
		open(main, "Business hours");
		assertEquals(Arrays.asList("Mon Tue Wed Thu Fri|08:00-18:00"), shown(main));

		click(main, R.id.ib_scheduledetail_addinterval);
		View added = row(main, 1);
		days(added, 5, 8);
		time(added, R.id.et_time_start, 9, 30);
		// An end of 08:00 before the 09:30 start is refused with an alert, and the later 12:00 end
		// is the one that is kept.
		time(added, R.id.et_time_end, 8, 0);
		assertEquals(string(R.string.msg_enddate_smaller_than_startdate), TestApp.alert());
		time(added, R.id.et_time_end, 12, 0);
		type(main, R.id.et_name_en, "Office hours");
		click(main, R.id.btn_save_schedule);
		assertEquals(string(R.string.msg_success_updateschedule), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent("POST /smartservice/Schedules/2?"));
		assertEquals(Arrays.asList("Always", "Office hours", "Weekend"), rows(main));

		open(main, "Office hours");
		assertEquals(Arrays.asList("Mon Tue Wed Thu Fri|08:00-18:00", "Sat Holiday 2|09:30-12:00"), shown(main));
		List<State.Interval> saved = TestApp.server.state().schedules.get("2").intervals;
		// The added row is the second interval, so index 1 carries Sat and the second holiday from
		// days(added, 5, 8).
		assertEquals(20, saved.size());
		assertEquals("570-720", minutes(saved.get(1)));
		assertArrayEquals(new boolean[] { false, false, false, false, false, true, false }, saved.get(1).days);
		assertArrayEquals(new boolean[] { false, true, false, false }, saved.get(1).holidays);
	}

	@Test
	public void aNewScheduleJoinsTheListAndADeletedOneLeavesIt() {
		MainTabsActivity main = list(3, 0);
		click(main, R.id.btn_navbar_right);
		assertEquals(Arrays.asList("Day|-"), shown(main));
		// The name holds characters that are special in XML and in URLs, and the list must show it
		// back unchanged.
		type(main, R.id.et_name_en, "Sundays & <holidays>");
		days(row(main, 0), 6);
		((ToggleButton) row(main, 0).findViewById(R.id.tb_allday)).setChecked(true);
		assertEquals(Arrays.asList("Sun|00:00-24:00"), shown(main));
		click(main, R.id.btn_save_schedule);
		assertEquals(string(R.string.msg_success_addschedule), ShadowToast.getTextOfLatestToast());
		// A new schedule is posted to id 0, and the server stores it under the next free key, "7",
		// for site "1".
		assertEquals(1, sent("POST /smartservice/Schedules/0?"));
		assertEquals(Arrays.asList("Always", "Business hours", "Weekend", "Sundays & <holidays>"), rows(main));
		State.Schedule added = TestApp.server.state().schedules.get("7");
		assertEquals("1", added.siteId);
		assertEquals(1, added.intervals.size());
		assertEquals("0-1440", minutes(added.intervals.get(0)));
		assertEquals(true, added.intervals.get(0).days[6]);

		open(main, "Weekend");
		click(main, R.id.btn_delete_schedule);
		assertEquals(string(R.string.msg_delete_schedule), TestApp.alert());
		assertEquals(1, sent("DELETE /smartservice/Schedules/3?"));
		assertNull(TestApp.server.state().schedules.get("3"));
		assertEquals(Arrays.asList("Always", "Business hours", "Sundays & <holidays>"), rows(main));
	}

	/**
	 * Without ENHANCESCHEDULE a schedule has 4 intervals: the add control goes at the fourth row.
	 * The save drops an interval left with no day, numbers the rest from the first and fills up
	 * to 4 with empty ones.
	 */
	@Test
	public void withoutEnhancedSchedulesASavedScheduleHoldsFourIntervals() {
		TestApp.server.state().user(TestApp.USER).enhanceSchedule = false;
		MainTabsActivity main = list(3, 1);
		open(main, "Night shift");
		// Two rows from the start plus two added reach the limit of 4. The add control hides on
		// the fourth row, and a further tap leaves 4 rows.
		assertEquals(Arrays.asList("Mon Tue Wed Thu Fri|22:00-24:00", "Tue Wed Thu Fri Sat|00:00-06:00"), shown(main));
		click(main, R.id.ib_scheduledetail_addinterval);
		click(main, R.id.ib_scheduledetail_addinterval);
		assertEquals(View.GONE, page(main).findViewById(R.id.ib_scheduledetail_addinterval).getVisibility());
		click(main, R.id.ib_scheduledetail_addinterval);
		assertEquals(4, intervals(main).getChildCount());

		// Clicking Mon to Fri again unticks them on row 0 and leaves it with no day. The save then
		// drops it, so the 00:00-06:00 row becomes saved[0] as 0-360, and the last slot is the
		// empty 0-0 filler.
		days(row(main, 0), 0, 1, 2, 3, 4);
		click(main, R.id.btn_save_schedule);
		List<State.Interval> saved = TestApp.server.state().schedules.get("6").intervals;
		assertEquals(4, saved.size());
		assertEquals("0-360", minutes(saved.get(0)));
		assertArrayEquals(new boolean[] { false, true, true, true, true, true, false }, saved.get(0).days);
		assertEquals("0-0", minutes(saved.get(3)));
		assertFalse(TestApp.server.state().schedules.get("6").extended);
	}

	/** An interval with no day before one with days: the one with days is the row shown. */
	@Test
	public void anIntervalWithNoDayDoesNotHideTheNextOne() {
		// A day-less 0-0 interval is seeded at the front of "Weekend" before the list is opened,
		// so the app reads it on load.
		TestApp.server.state().schedules.get("3").intervals.add(0, new State.Interval(0, 0));
		MainTabsActivity main = list(3, 0);
		open(main, "Weekend");
		assertEquals(Arrays.asList("Sat Sun|09:00-13:00"), shown(main));
	}

	/** A save the server answers with an error status gets the schedule's own alert. */
	@Test
	public void aFailedSaveSaysTheScheduleWasNotSaved() throws Exception {
		MainTabsActivity main = list(3, 0);
		open(main, "Weekend");
		// Whatever answerWith sets up is stopped in finally even when the assertion fails, so it
		// does not outlive the test.
		HttpServer failing = TestApp.answerWith(new String[] { "500" });
		try {
			click(main, R.id.btn_save_schedule);
			assertEquals(string(R.string.msg_error_updateschedule), TestApp.alert());
		} finally {
			failing.stop(0);
		}
	}

	/**
	 * A delete answered with an error status or a reply cut short is not taken as done: the
	 * schedule stays open. A reply with no body at all does not stop the app.
	 */
	@Test
	public void aDeleteTheServerDoesNotConfirmLeavesTheScheduleOpen() throws Exception {
		MainTabsActivity main = list(3, 0);
		open(main, "Weekend");
		// The one-slot array is shared with answerWith and rewritten on each loop pass, so one
		// server gives three answers: 404, a 200 whose body is cut off before its closing tag, and
		// a 204 with no body.
		String[] reply = new String[1];
		HttpServer failing = TestApp.answerWith(reply);
		try {
			for (String answer : new String[] { "404", "200<SmartLinkResult><Result>OK</Result>", "204" }) {
				reply[0] = answer;
				click(main, R.id.btn_delete_schedule);
				assertEquals(string(R.string.msg_delete_schedule), TestApp.alert());
				// The answer is the assertion message, so a failure names the reply that broke it.
				assertEquals(answer, "Weekend", text(main, R.id.et_name_en));
			}
		} finally {
			failing.stop(0);
		}
	}

	/** No answer to a schedule's request leaves the detail empty, its loading dialog closed. */
	@Test
	public void aScheduleWithNoAnswerLeavesTheDetailEmpty() {
		MainTabsActivity main = list(3, 0);
		// TestApp is stopped after the list has loaded, so only the detail request goes
		// unanswered.
		TestApp.stop();
		open(main, "Weekend");
		assertEquals("", text(main, R.id.et_name_en));
		// The latest dialog here is the loading dialog that opening the schedule showed.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertFalse(loading.isShowing());
	}
}
