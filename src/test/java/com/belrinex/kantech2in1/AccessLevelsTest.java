/*
 * Robolectric tests that drive the phone UI through settings into the access-level screens and
 * check both what is drawn and what the test server received or stored. Each test starts a fresh
 * app and server in setUp and stops them in tearDown. Helpers read the list rows, open a row by
 * its text, read each door row of the detail table as text and pick spinner items. Each helper
 * ends with TestApp.idle() so queued work settles before the assertions run.
 */
package com.belrinex.kantech2in1;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.State;

import static com.belrinex.kantech2in1.SettingsTest.click;
import static com.belrinex.kantech2in1.SettingsTest.page;
import static com.belrinex.kantech2in1.SettingsTest.settings;
import static com.belrinex.kantech2in1.SettingsTest.text;
import static com.belrinex.kantech2in1.SettingsTest.type;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Access levels on a phone: settings, access level; the site's list, a level's doors, add, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccessLevelsTest {

	/**
	 * Robolectric's spinner calls its listener inside setSelection; a device calls it once laid
	 * out, after the detail has moved each door's spinner to the level's schedule.
	 */
	static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		// Set before any activity starts, so every spinner made during the test uses the
		// device-like timing.
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void tearDown() {
		TestApp.stop();
		// Cleared so that later test classes get Robolectric's default spinner behaviour back.
		System.clearProperty(REAL_SPINNER);
	}

	/** Logged in, settings row 2 (access levels) or 3 (schedules), then the site at that spinner position. */
	static MainTabsActivity list(int settingsRow, int site) {
		MainTabsActivity main = TestApp.loginPhone();
		settings(main, settingsRow);
		((Spinner) page(main).findViewById(R.id.sp_obj_gatesite)).setSelection(site);
		// Lets the request for the chosen site's levels finish before the list is read.
		TestApp.idle();
		return main;
	}

	/** The list rows as drawn. */
	static List<String> rows(MainTabsActivity main) {
		ListView list = (ListView) page(main).findViewById(R.id.lv_obj);
		List<String> rows = new ArrayList<String>();
		// Rows are built from the adapter rather than read from the screen, so rows scrolled out
		// of view still count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_simplelistcell_title)).getText().toString());
		}
		return rows;
	}

	static void open(MainTabsActivity main, String row) {
		// Relies on row titles being unique, since indexOf takes the first match.
		int position = rows(main).indexOf(row);
		((ListView) page(main).findViewById(R.id.lv_obj)).performItemClick(null, position, position);
		TestApp.idle();
	}

	static TableLayout table(MainTabsActivity main) {
		RelativeLayout doors = (RelativeLayout) page(main).findViewById(R.id.rl_door_detail);
		// The door table is taken to be the last child of the detail layout.
		return (TableLayout) doors.getChildAt(doors.getChildCount() - 1);
	}

	/** The door rows as shown: "door|schedule|floor group". */
	static List<String> doors(MainTabsActivity main) {
		TableLayout table = table(main);
		List<String> doors = new ArrayList<String>();
		// Starts at 2 to skip the table's first two rows, so door n is child 2 + n, as pick also
		// assumes.
		for (int i = 2; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			doors.add(((TextView) row.getChildAt(0)).getText() + "|" + ((Spinner) row.getChildAt(1)).getSelectedItem() + "|"
					+ ((Spinner) row.getChildAt(2)).getSelectedItem());
		}
		return doors;
	}

	/** Picks the item of a door's schedule (column 1) or floor-group (column 2) spinner. */
	static void pick(MainTabsActivity main, int door, int column, int item) {
		((Spinner) ((TableRow) table(main).getChildAt(2 + door)).getChildAt(column)).setSelection(item);
		TestApp.idle();
	}

	@Test
	public void theListShowsTheAccessLevelsOfTheChosenSite() {
		MainTabsActivity main = list(2, 1);
		assertEquals(string(R.string.accesslevel), text(main, R.id.tv_navbar));
		assertEquals(Arrays.asList("Warehouse staff", "Night crew", "Visitors"), rows(main));
		// Exactly one list request is made for site 2, the site at spinner position 1.
		assertEquals(1, sent("GET /smartservice/Sites/2/AccessLevels?"));
	}

	@Test
	public void anEditedLevelIsSavedAndShownWhenReopened() {
		MainTabsActivity main = list(2, 1);
		open(main, "Warehouse staff");
		assertEquals("Warehouse staff", text(main, R.id.et_name_en));
		assertEquals(Arrays.asList("Warehouse gate|Day shift|None", "Office door|Day shift|None", "Cold room|None|None"), doors(main));

		type(main, R.id.et_name_en, "Day & night <crew>");
		type(main, R.id.et_name_fr, "Jour et nuit");
		// Door 0 gets schedule item 3 and floor group item 1, and door 2 gets schedule item 1; on
		// reopening these read back as Night shift, Ground floor and Always.
		pick(main, 0, 1, 3);
		pick(main, 0, 2, 1);
		pick(main, 2, 1, 1);
		click(main, R.id.btn_save_schedule);
		assertEquals(string(R.string.msg_success_updateaccesslevel), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent("POST /smartservice/AccessLevels/4?"));
		assertEquals(Arrays.asList("Day & night <crew>", "Night crew", "Visitors"), rows(main));
		// The stored level still holds three items after the save.
		assertEquals(3, TestApp.server.state().accessLevels.get("4").items.size());

		open(main, "Day & night <crew>");
		assertEquals("Jour et nuit", text(main, R.id.et_name_fr));
		assertEquals(Arrays.asList("Warehouse gate|Night shift|Ground floor", "Office door|Day shift|None", "Cold room|Always|None"), doors(main));
	}

	@Test
	public void aLevelTheServerRefusesSaysItWasNotAdded() {
		MainTabsActivity main = list(2, 1);
		click(main, R.id.btn_navbar_right);
		// Saving the blank new level is refused, and the list keeps its three rows.
		click(main, R.id.btn_save_schedule);
		assertTrue(TestApp.alerted(R.string.msg_error_addaccesslevel));
		assertEquals(Arrays.asList("Warehouse staff", "Night crew", "Visitors"), rows(main));
	}

	@Test
	public void aNewLevelGetsTheSiteDoorsWithTheirSchedules() {
		MainTabsActivity main = list(2, 1);
		click(main, R.id.btn_navbar_right);
		assertEquals("", text(main, R.id.et_name_en));
		assertEquals(Arrays.asList("Warehouse gate|None|None", "Office door|None|None", "Cold room|None|None"), doors(main));

		type(main, R.id.et_name_en, "Cleaners");
		pick(main, 2, 1, 1);
		pick(main, 2, 2, 2);
		click(main, R.id.btn_save_schedule);
		assertEquals(string(R.string.msg_success_addaccesslevel), ShadowToast.getTextOfLatestToast());
		// A new level is posted with id 0 in the path.
		assertEquals(1, sent("POST /smartservice/AccessLevels/0?"));
		assertEquals(Arrays.asList("Warehouse staff", "Night crew", "Visitors", "Cleaners"), rows(main));

		open(main, "Cleaners");
		// The doors left at None come back unchanged; only the Cold room row carries the picked
		// Always and Mezzanine.
		assertEquals(Arrays.asList("Warehouse gate|None|None", "Office door|None|None", "Cold room|Always|Mezzanine"), doors(main));
	}

	@Test
	public void aDeletedLevelLeavesTheList() {
		// Added straight to the server state before the list loads, so it appears among site 2's
		// levels.
		TestApp.server.state().accessLevels.put("7", new State.AccessLevel("7", "2", "Temporary", ""));
		MainTabsActivity main = list(2, 1);
		open(main, "Temporary");
		click(main, R.id.btn_delete_schedule);
		assertEquals(string(R.string.msg_delete_accesslevel), TestApp.alert());
		assertEquals(1, sent("DELETE /smartservice/AccessLevels/7?"));
		assertNull(TestApp.server.state().accessLevels.get("7"));
		assertEquals(Arrays.asList("Warehouse staff", "Night crew", "Visitors"), rows(main));
	}

	/** With no site, + on the access-level and schedule lists adds nothing. */
	@Test
	public void plusWithNoSiteStaysOnTheList() {
		TestApp.server.state().sites.clear();
		MainTabsActivity main = TestApp.loginPhone();
		settings(main, 2);
		click(main, R.id.btn_navbar_right);
		// The title is still the list's, so no detail was opened.
		assertEquals(string(R.string.accesslevel), text(main, R.id.tv_navbar));
		main.onBackPressed();
		settings(main, 3);
		click(main, R.id.btn_navbar_right);
		assertEquals(string(R.string.schedule), text(main, R.id.tv_navbar));
	}

	/** The level's own request gets no answer: the detail shows no doors, its loading dialog closed. */
	@Test
	public void aLevelWithNoAnswerLeavesTheDetailEmpty() {
		MainTabsActivity main = list(2, 1);
		List<Runnable> requests = new ArrayList<Runnable>();
		// Requests are queued instead of run, so the test decides when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		open(main, "Night crew");
		// Two rounds run the requests queued so far plus those they add; anything queued after
		// that is held back.
		for (int step = 0; step < 2; step++) {
			List<Runnable> now = new ArrayList<Runnable>(requests);
			requests.clear();
			now.forEach(Runnable::run);
			TestApp.idle();
		}
		// The server stops before the held requests run, so the level's own request gets no
		// answer.
		TestApp.stop();
		requests.forEach(Runnable::run);
		TestApp.idle();
		assertEquals("", text(main, R.id.et_name_en));
		// The loading dialog must be closed even though the request failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A level that covers every door (AllSchedule) offers no delete, lists its doors read-only; a save keeps it whole. */
	@Test
	public void aLevelCoveringEveryDoorCannotBeDeletedAndKeepsItsDoors() {
		// The site at spinner position 0 holds the level that covers every door.
		MainTabsActivity main = list(2, 0);
		open(main, "All doors 24/7");
		assertEquals(View.GONE, page(main).findViewById(R.id.btn_delete_schedule).getVisibility());
		assertEquals(4, doors(main).size());
		// The schedule spinner of such a level does not take clicks.
		assertFalse(((TableRow) table(main).getChildAt(2)).getChildAt(1).isClickable());
		type(main, R.id.et_name_en, "Everyone");
		click(main, R.id.btn_save_schedule);
		assertEquals(string(R.string.msg_success_updateaccesslevel), ShadowToast.getTextOfLatestToast());
		State.AccessLevel level = TestApp.server.state().accessLevels.get("1");
		assertEquals("Everyone", level.name);
		// The save keeps the AllSchedule flag set on the stored level.
		assertEquals("1", level.allSchedule);
	}
}
