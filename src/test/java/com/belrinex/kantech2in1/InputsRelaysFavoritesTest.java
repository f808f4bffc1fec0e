/*
 * Drives the phone operations screen through input and relay lists and status pages, and through
 * the favourites list, against the local test server started by TestApp. Setup and teardown follow
 * DoorsElevatorsTest. Commands are checked through lastCommand. Favourites are checked through the
 * database rows that OperationsScreen.favorites reads, or are written directly by the favorite
 * helper. Server-side states are changed on the shared State object so later requests see them.
 */
package com.belrinex.kantech2in1;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.utils.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

import static com.belrinex.kantech2in1.OperationsScreen.INPUTS;
import static com.belrinex.kantech2in1.OperationsScreen.RELAYS;
import static com.belrinex.kantech2in1.OperationsScreen.favorites;
import static com.belrinex.kantech2in1.OperationsScreen.lastCommand;
import static com.belrinex.kantech2in1.TestApp.idle;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inputs, relays and the favourites list on a phone, from the operations grid. */
@RunWith(RobolectricTestRunner.class)
public class InputsRelaysFavoritesTest {

	private OperationsScreen screen;
	private State state;

	@Before
	public void setUp() throws Exception {
		// A spinner tells its selection once, after layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		state = TestApp.start().state();
		screen = new OperationsScreen(TestApp.loginPhone());
		// Drops dialogs recorded during login.
		ShadowAlertDialog.reset();
	}

	@After
	public void tearDown() {
		TestApp.stop();
		// Cleared so the property does not leak into other test classes in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void inputListShowsTheSiteInputsWithTheirStatesAndSearches() {
		screen.open(INPUTS);
		assertEquals(1, sent("GET /smartservice/Sites/1/Inputs?"));
		// Input rows have an empty subtitle, and the description carries the supervision state;
		// selecting site 2 replaces the rows.
		assertEquals("Lobby motion||Supervised, Fire exit contact||Supervised, Tamper switch||Not supervised", screen.rows());
		Spinner sites = (Spinner) screen.view(R.id.sp_obj_gatesite);
		sites.setSelection(1);
		idle();
		assertEquals("Dock motion||Supervised, Glass break||Normal", screen.rows());

		screen.click(R.id.btn_navbar_right);
		// Lowercase "glass" still matches Glass break.
		screen.type(R.id.et_searchview, "glass");
		screen.click(R.id.btn_searchview_go);
		assertEquals("Glass break||Normal", screen.rows());
	}

	@Test
	public void inputStatusPageSendsEachCommandAndShowsTheStateTheServerReports() {
		screen.open(INPUTS);
		screen.tapRow(0);
		assertEquals(string(R.string.inputstatus), screen.text(R.id.tv_navbar_fav));
		assertEquals("Lobby motion||Supervised", OperationsScreen.cell(screen.page()));

		// Button 1 sends no supervision and shows Normal, button 2 sends continuous supervision,
		// and button 3 sends InputNormal, after which the page shows Supervised.
		screen.click(R.id.btn_inputstatus_1);
		assertEquals("InputNoSupervision?sdKey=K&id=171", lastCommand());
		assertEquals("Normal", screen.text(R.id.tv_fav_description));
		screen.click(R.id.btn_inputstatus_2);
		assertEquals("InputContinuousSupervision?sdKey=K&id=171", lastCommand());
		assertEquals("Supervised", screen.text(R.id.tv_fav_description));
		// 000100 is one minute, so the delay is 60 seconds; the confirmation comes as an alert
		// rather than a toast.
		screen.keys("000100");
		screen.click(R.id.btn_unlock_set);
		assertEquals("InputNoSupervisionTemporarily?sdKey=K&id=171&delay=60", lastCommand());
		assertEquals(string(R.string.no_supervised_temp) + " 00h 01m 00s", TestApp.alert());
		assertEquals("Normal", screen.text(R.id.tv_fav_description));
		screen.click(R.id.btn_inputstatus_3);
		assertEquals("InputNormal?sdKey=K&id=171", lastCommand());
		assertEquals("Supervised", screen.text(R.id.tv_fav_description));
	}

	@Test
	public void anInputInAlarmThenActivatedShowsTheRedThenTheBlueBallOnItsPageAndRow() {
		// An ALARM status shows the red ball both on the list row and on the status page.
		state.inputs.get("171").status = "ALARM";
		screen.open(INPUTS);
		View row = screen.list().getAdapter().getView(0, null, screen.list());
		assertEquals(R.drawable.ic_ball_red, ball(row));
		screen.tapRow(0);
		assertEquals(R.drawable.ic_ball_red, ball(screen.page()));

		// The page picks up the new status once a command reloads it. After going back, the row
		// rebuilt with the old view as convertView shows the blue ball too.
		state.inputs.get("171").status = "ACTIVATE";
		screen.click(R.id.btn_inputstatus_2);
		assertEquals(R.drawable.ic_ball_blue, ball(screen.page()));
		screen.main.onBackPressed();
		idle();
		assertEquals(R.drawable.ic_ball_blue, ball(screen.list().getAdapter().getView(0, row, screen.list())));
	}

	/**
	 * Returns the resource id the status icon's drawable was created from, so tests compare balls
	 * by id.
	 */
	private static int ball(View view) {
		return shadowOf(((ImageView) view.findViewById(R.id.iv_fav_description)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void relayListShowsTheSiteRelaysWithTheirStatesAndSearches() {
		screen.open(RELAYS);
		assertEquals(1, sent("GET /smartservice/Sites/1/Relays?"));
		// Relay rows have an empty subtitle, and the description shows Active or Inactive.
		assertEquals("Lobby lights||Active, Siren||Inactive", screen.rows());
		((Spinner) screen.view(R.id.sp_obj_gatesite)).setSelection(1);
		idle();
		assertEquals("Dock lights||Inactive, Gate buzzer||Active", screen.rows());

		screen.click(R.id.btn_navbar_right);
		screen.type(R.id.et_searchview, "BUZZ");
		screen.click(R.id.btn_searchview_go);
		assertEquals("Gate buzzer||Active", screen.rows());
	}

	@Test
	public void relayStatusPageSendsEachCommandAndShowsTheNewState() {
		screen.open(RELAYS);
		screen.tapRow(1);
		assertEquals(string(R.string.relaystatus), screen.text(R.id.tv_navbar_fav));
		assertEquals("Siren", screen.text(R.id.tv_fav_title));
		// Relay 192, Siren, starts inactive, so the toggle starts unchecked.
		ToggleButton toggle = (ToggleButton) screen.view(R.id.tgbtn_relaystatus_12);
		assertFalse(toggle.isChecked());

		screen.click(R.id.tgbtn_relaystatus_12);
		assertEquals("ActivateRelay?sdKey=K&id=192", lastCommand());
		assertEquals("Active", screen.text(R.id.tv_fav_description));
		screen.click(R.id.tgbtn_relaystatus_12);
		assertEquals("DeactivateRelay?sdKey=K&id=192", lastCommand());
		assertEquals("Inactive", screen.text(R.id.tv_fav_description));

		// 000030 gives a 30-second temporary activation, after which the toggle is checked; back
		// to schedule then returns Inactive.
		screen.keys("000030");
		screen.click(R.id.btn_unlock_set);
		assertEquals("TemporarilyActivateRelay?sdKey=K&id=192&delay=30", lastCommand());
		assertEquals(string(R.string.msg_relay_temp_activate) + " 00h 00m 30s", TestApp.alert());
		assertEquals("Active", screen.text(R.id.tv_fav_description));
		assertTrue(toggle.isChecked());
		screen.click(R.id.btn_relaystatus_3);
		assertEquals("RelayBackToSchedule?sdKey=K&id=192", lastCommand());
		assertEquals("Inactive", screen.text(R.id.tv_fav_description));
	}

	@Test
	public void aRelayCommandWithoutNetworkSaysSoAndTheToggleKeepsTheRelayState() {
		screen.open(RELAYS);
		screen.tapRow(1);
		// With the server stopped, activation fails, the no-connection alert shows, and the toggle
		// stays unchecked like the relay.
		TestApp.stop();
		screen.click(R.id.tgbtn_relaystatus_12);
		assertTrue(TestApp.alerted(R.string.msg_no_connexion));
		assertFalse(((ToggleButton) screen.view(R.id.tgbtn_relaystatus_12)).isChecked());
	}

	@Test
	public void favoriteStarStoresTheInputOrRelayForTheUserAndRemovesIt() {
		screen.open(INPUTS);
		// Row 2 is Tamper switch, id 173.
		screen.tapRow(2);
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("173", favorites("Inputs"));
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("", favorites("Inputs"));

		screen.main.onBackPressed();
		idle();
		screen.main.onBackPressed();
		idle();
		screen.open(RELAYS);
		screen.tapRow(0);
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("191", favorites("Relays"));
		// After going back and opening relay 191 again, the star is already checked.
		screen.main.onBackPressed();
		idle();
		screen.tapRow(0);
		assertTrue(((ToggleButton) screen.view(R.id.tgbtn_navbar_right)).isChecked());
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("", favorites("Relays"));
	}

	@Test
	public void favoritesListShowsTheStoredFavoritesOfTheChosenKindWithLiveStates() {
		// Rows are written straight into the favourites tables, so the list shows them without the
		// star being used; only the elevator row carries a site id.
		favorite("Doors", "102", "Server room", null);
		favorite("Elevators", "151", "Lobby elevator", "1");
		favorite("Inputs", "171", "Lobby motion", null);
		favorite("Relays", "192", "Siren", null);
		// The right navbar button of the main screen opens favourites, whose rows show states
		// fetched from the server rather than stored ones.
		screen.click(R.id.btn_navbar_right);
		assertEquals(string(R.string.favorites), screen.text(R.id.tv_navbar));
		assertEquals("Server room|Locked|Reader enabled, Lobby elevator|Locked|Reader enabled, Lobby motion||Supervised, Siren||Inactive",
				screen.rows());

		synchronized (state) {
			// The server states change before a kind is picked, so each selection is shown to
			// refetch; spinner position 3 lists relays, 1 doors and 2 elevators.
			state.relay("192").mode = State.RelayMode.ACTIVE;
			state.door("102").readerEnabled = false;
		}
		Spinner kinds = (Spinner) screen.view(R.id.sp_obj_gatesite);
		kinds.setSelection(3);
		idle();
		assertEquals("Siren||Active", screen.rows());
		kinds.setSelection(1);
		idle();
		assertEquals("Server room|Locked|Reader disabled", screen.rows());
		kinds.setSelection(2);
		idle();
		// A favourite elevator row opens its elevator status page.
		screen.tapRow(0);
		assertEquals(string(R.string.elevatorstatus), screen.text(R.id.tv_navbar_fav));
		assertEquals("Lobby elevator|Locked|Reader enabled", OperationsScreen.cell(screen.page()));
		screen.main.onBackPressed();
		idle();
		synchronized (state) {
			state.relay("192").mode = State.RelayMode.INACTIVE;
		}
		((Spinner) screen.view(R.id.sp_obj_gatesite)).setSelection(3);
		idle();
		assertEquals("Siren||Inactive", screen.rows());
		// No loading dialog may be left showing after all these selections.
		for (Dialog loading : ShadowDialog.getShownDialogs()) {
			assertFalse(loading.isShowing());
		}
	}

	/**
	 * Inserts one favourite row for the test user; siteID is put only when given, as for the
	 * Elevators table.
	 */
	private static void favorite(String table, String id, String name, String siteId) {
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("name", name);
		row.put("username", TestApp.USER);
		if (siteId != null) {
			row.put("siteID", siteId);
		}
		DBAdapter db = DBAdapter.getInstance(TestApp.context());
		db.open(1);
		db.insertEntry(table, row);
		db.close();
	}
}
