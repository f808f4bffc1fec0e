/*
 * Robolectric tests of the reports tab. Each test starts the test app, logs in on the phone layout
 * and opens the fourth tab. It then fills the form through pick, choose and send, each of which
 * idles the main looper so dialogs, alerts and network replies have landed before the next step.
 * Each test checks the alert shown and the requests the test server recorded or its state. The
 * field main is shared by the helpers, and one test replaces it with a rebuilt screen.
 */
package com.belrinex.kantech2in1.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.State;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * The helpers always look up views on this activity, so replacing it (as the rebuild test
	 * does) moves every later pick, choose and send onto the new screen.
	 */
	private MainTabsActivity main;
	@Before
	public void setUp() throws Exception {
		TestApp.start();
		main = TestApp.loginPhone();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		TestApp.idle();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Taps the date field, then picks the date and the time in the two dialogs. */
	private void pick(int field, int year, int month, int day, int hour, int minute) {
		main.findViewById(field).performClick();
		TestApp.idle();
		// The date dialog is read only after the idle that follows the click, since the app opens
		// it from that click.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 3 (March) is passed as 2.
		date.updateDate(year, month - 1, day);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// This must come after the idle that follows the date's OK: before it, the latest dialog
		// is still the date picker and the cast would fail.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	private void choose(int spinner, int position) {
		((Spinner) main.findViewById(spinner)).setSelection(position);
		TestApp.idle();
	}

	private void send() {
		main.findViewById(R.id.btn_report_send).performClick();
		TestApp.idle();
	}

	@Test
	public void reportIsSentByEmail() {
		// setUp's tab click should have fetched the report list once and only once.
		assertEquals(1, sent("GET /smartservice/Reports?"));
		Spinner reports = (Spinner) main.findViewById(R.id.sp_report_report);
		assertEquals(4, reports.getCount());
		assertEquals("Alarm history", reports.getItemAtPosition(2));

		// Position 2 is "Alarm history", checked just above.
		choose(R.id.sp_report_report, 2);
		pick(R.id.et_report_start, 2025, 3, 4, 9, 5);
		pick(R.id.et_report_end, 2025, 3, 5, 17, 30);
		// The field shows year/month/day with an unpadded month and day but a two-digit hour: 9:05
		// gives "09:05:00".
		assertEquals("2025/3/4 09:05:00", ((EditText) main.findViewById(R.id.et_report_start)).getText().toString());
		((EditText) main.findViewById(R.id.et_report_email)).setText("ops+reports@example.org");
		choose(R.id.sp_report_format, 1);
		send();

		assertEquals(string(R.string.msg_report_send_ok), alert());
		State.ReportRequest request = TestApp.server.state().reportRequests.get(0);
		// Choosing position 2 sends id "3", so the form sends the report's id, not its position in
		// the spinner.
		assertEquals("3", request.reportId);
		// On the request the dates are in M/D/YYYY h:mm:ss with AM or PM, so 17:30 becomes
		// "5:30:00 PM".
		assertEquals("3/4/2025 9:05:00 AM", request.start);
		assertEquals("3/5/2025 5:30:00 PM", request.end);
		assertEquals("ops+reports@example.org", request.email);
		assertEquals(main.getResources().getStringArray(R.array.report_format)[1], request.format);

		State state = TestApp.server.state();
		// The change is made under the state's own lock, which the test takes before editing the
		// shared server state.
		synchronized (state) {
			state.reports.remove("3");
		}
		send();
		assertEquals(string(R.string.msg_report_send_ko), alert());
		// Still one recorded request: the failed send added none.
		assertEquals(1, state.reportRequests.size());
	}

	/** A reply to the send that is cut short is a failed send, not a sent report. */
	@Test
	public void aSendWhoseReplyIsCutShortIsShownAsFailed() throws Exception {
		pick(R.id.et_report_start, 2025, 3, 4, 9, 5);
		pick(R.id.et_report_end, 2025, 3, 5, 17, 30);
		((EditText) main.findViewById(R.id.et_report_email)).setText("ops@example.org");
		// This server answers with status 200 and an XML document cut off before its closing tags.
		// stop(0) sits in finally so it is closed even if the assertion fails.
		HttpServer cut = TestApp.answerWith(new String[] { "200<SmartLinkResult><Result>OK</Result>" });
		try {
			send();
			assertEquals(string(R.string.msg_report_send_ko), alert());
		} finally {
			cut.stop(0);
		}
	}

	/** The main screen rebuilt with its saved state, as on a configuration change, after both dates were picked. */
	@Test
	public void datesPickedBeforeTheScreenIsRebuiltAreSent() {
		pick(R.id.et_report_start, 2025, 3, 4, 9, 5);
		pick(R.id.et_report_end, 2025, 3, 5, 17, 30);
		Bundle saved = new Bundle();
		// Saves the activity's instance state as the system would before a configuration change. A
		// new activity is then built from the same intent and that Bundle.
		new Instrumentation().callActivityOnSaveInstanceState(main, saved);
		main = Robolectric.buildActivity(MainTabsActivity.class, main.getIntent()).setup(saved).get();
		TestApp.idle();
		assertEquals("2025/3/4 09:05:00", ((EditText) main.findViewById(R.id.et_report_start)).getText().toString());
		((EditText) main.findViewById(R.id.et_report_email)).setText("guard@example.com");
		send();
		List<String> requests = TestApp.server.requests();
		String last = requests.get(requests.size() - 1);
		assertTrue(last, last.startsWith("GET /smartservice/SendReportByEmail?"));
		// The send URL carries the dates as yyyyMMdd and the times as HH:mm:ss, taken from the
		// restored fields.
		assertTrue(last, last.contains("&startDate=20250304&endDate=20250305&startTime=09:05:00&endTime=17:30:00&"));
	}

	@Test
	public void formWithAMissingDateAnEndBeforeTheStartOrABadAddressSendsNothing() {
		((EditText) main.findViewById(R.id.et_report_email)).setText("guard@example.com");
		send();
		// The checks come in order: a missing start date is reported before anything else, even
		// with a valid address.
		assertEquals(string(R.string.msg_startdate_empty), alert());
		pick(R.id.et_report_start, 2025, 3, 4, 9, 5);
		send();
		assertEquals(string(R.string.msg_enddate_empty), alert());

		// An end five minutes before the start on the same day is refused, as is one in an earlier
		// month below.
		pick(R.id.et_report_end, 2025, 3, 4, 9, 0);
		send();
		assertEquals(string(R.string.msg_enddate_smaller_than_startdate), alert());
		pick(R.id.et_report_end, 2025, 2, 28, 23, 0);
		send();
		assertEquals(string(R.string.msg_enddate_smaller_than_startdate), alert());

		// 9:06 is one minute after the 9:05 start, so the date checks pass and the address check
		// is reached: "guard@example" has no dot after the @.
		pick(R.id.et_report_end, 2025, 3, 4, 9, 6);
		((EditText) main.findViewById(R.id.et_report_email)).setText("guard@example");
		send();
		assertEquals(string(R.string.msg_email_invalid), alert());
		// None of the refused forms reached the server.
		assertEquals(0, sent("GET /smartservice/SendReportByEmail"));
	}
}
