/*
 * Drives the phone operations screen through door and elevator lists and status pages against the
 * local test server, checking both what the screen shows and the PUT commands the server received.
 * Each test starts the server and logs in through TestApp in setUp, wraps the main activity in an
 * OperationsScreen, and stops the server in tearDown. Commands are read back with lastCommand,
 * which keeps the last PUT request with the session key replaced by K. Server-side data is changed
 * directly on the shared State object. Elevator commands that need a floor group are answered
 * through chooseFloorGroup.
 */
package com.belrinex.kantech2in1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.State;

import static com.belrinex.kantech2in1.OperationsScreen.DOORS;
import static com.belrinex.kantech2in1.OperationsScreen.ELEVATORS;
import static com.belrinex.kantech2in1.OperationsScreen.favorites;
import static com.belrinex.kantech2in1.OperationsScreen.lastCommand;
import static com.belrinex.kantech2in1.TestApp.idle;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Doors and elevators on a phone, from the operations grid. */
@RunWith(RobolectricTestRunner.class)
public class DoorsElevatorsTest {

	private OperationsScreen screen;
	/**
	 * Server-side data behind the responses; tests edit it to change what later requests return.
	 */
	private State state;

	@Before
	public void setUp() throws Exception {
		// A spinner tells its selection once, after layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		state = TestApp.start().state();
		screen = new OperationsScreen(TestApp.loginPhone());
		// Drops dialogs recorded during login, so later lookups of the latest alert dialog find
		// only those a test step opens.
		ShadowAlertDialog.reset();
	}

	@After
	public void tearDown() {
		TestApp.stop();
		// Cleared so the property does not carry over to other test classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void doorListShowsTheSiteDoorsWithTheirStatesRemembersTheSiteAndSearches() {
		screen.open(DOORS);
		Spinner sites = (Spinner) screen.view(R.id.sp_obj_gatesite);
		assertEquals(2, sites.getCount());
		assertEquals("Head office", sites.getItemAtPosition(0));
		assertEquals("Main entrance|Unlocked|Reader enabled, Server room|Locked|Reader enabled, Back door|Locked|Reader enabled, Loading dock||",
				screen.rows());

		// Choosing the second site sends exactly one Doors request for site 2 and replaces the
		// rows with that site's three doors.
		sites.setSelection(1);
		idle();
		assertEquals(1, sent("GET /smartservice/Sites/2/Doors?"));
		assertEquals("Warehouse gate|Locked|Reader enabled, Office door|Locked|Reader disabled, Cold room|Locked|Reader enabled", screen.rows());

		// Going back to the grid and opening Doors again shows site 2 still selected and fetches
		// its doors a second time, so the choice is kept but the list is not cached.
		screen.main.onBackPressed();
		idle();
		screen.open(DOORS);
		assertEquals(1, ((Spinner) screen.view(R.id.sp_obj_gatesite)).getSelectedItemPosition());
		assertEquals(2, sent("GET /smartservice/Sites/2/Doors?"));

		screen.click(R.id.btn_navbar_right);
		// Search ignores case: "DOOR" matches only Office door among site 2's doors, and the back
		// arrow restores all three.
		screen.type(R.id.et_searchview, "DOOR");
		screen.click(R.id.btn_searchview_go);
		assertEquals("Office door|Locked|Reader disabled", screen.rows());
		screen.click(R.id.iv_searchview_back);
		assertEquals(3, screen.list().getAdapter().getCount());
	}

	@Test
	public void doorStatusPageSendsEachCommandAndShowsTheStateTheServerReports() {
		screen.open(DOORS);
		// Row 1 is Server room, id 102, which starts locked, so the lock toggle begins checked.
		screen.tapRow(1);
		assertEquals(string(R.string.doorstatus), screen.text(R.id.tv_navbar_fav));
		assertEquals("Server room|Locked|Reader enabled", OperationsScreen.cell(screen.page()));
		ToggleButton lock = (ToggleButton) screen.view(R.id.tgbtn_doorstatus_lock);
		assertTrue(lock.isChecked());

		// Each toggle click sends the opposite command, and the subtitle follows the state the
		// server returns.
		screen.click(R.id.tgbtn_doorstatus_lock);
		assertEquals("UnlockDoor?sdKey=K&id=102", lastCommand());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));
		screen.click(R.id.tgbtn_doorstatus_lock);
		assertEquals("LockDoor?sdKey=K&id=102", lastCommand());
		assertEquals("Locked", screen.text(R.id.tv_fav_subtitle));

		// One-time access pulses the door: the subtitle shows Unlocked and a toast confirms it,
		// while back to schedule returns it to Locked.
		screen.click(R.id.btn_doorstatus_onetimeacess);
		assertEquals("OneTimeAccess?sdKey=K&id=102", lastCommand());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));
		assertEquals(string(R.string.door) + " " + string(R.string.pulsed) + "!", ShadowToast.getTextOfLatestToast());
		screen.click(R.id.btn_doorstatus_backtoschedule);
		assertEquals("DoorBackToSchedule?sdKey=K&id=102", lastCommand());
		assertEquals("Locked", screen.text(R.id.tv_fav_subtitle));

		// Six keys fill the field as hh:mm:ss; 01:30:15 is 1×3600 + 30×60 + 15 = 5415 seconds, the
		// delay sent. After the temporary unlock the lock toggle is unchecked.
		screen.keys("013015");
		assertEquals("01:30:15", screen.text(R.id.btn_unlock_time));
		screen.click(R.id.btn_unlock_set);
		assertEquals("TemporarilyUnlockDoor?sdKey=K&id=102&delay=5415", lastCommand());
		assertEquals(string(R.string.msg_door_temp_unlock) + " 01h 30m 15s", ShadowToast.getTextOfLatestToast());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));
		assertFalse(lock.isChecked());

		// The reader toggle flips between disable and enable, and the description shows the reader
		// state.
		screen.click(R.id.tgbtn_doorstatus_reader);
		assertEquals("DisableReader?sdKey=K&id=102", lastCommand());
		assertEquals("Reader disabled", screen.text(R.id.tv_fav_description));
		screen.click(R.id.tgbtn_doorstatus_reader);
		assertEquals("EnableReader?sdKey=K&id=102", lastCommand());
		assertEquals("Reader enabled", screen.text(R.id.tv_fav_description));
	}

	@Test
	public void elevatorCommandsAskForAFloorGroupOfTheSiteWhereTheyTakeOne() {
		screen.open(ELEVATORS);
		// Elevators load for site 1, the first site, and opening the status page requests that
		// site's floor groups.
		assertEquals(1, sent("GET /smartservice/Sites/1/Elevators?"));
		assertEquals("Lobby elevator|Locked|Reader enabled", screen.rows());
		screen.tapRow(0);
		assertEquals(string(R.string.elevatorstatus), screen.text(R.id.tv_navbar_fav));
		assertTrue(sent("GET /smartservice/Sites/1/FloorGroups?") > 0);

		// Unlock, one-time access, temporary unlock, disable floors and enable floors each open
		// the floor-group dialog. Positions 0, 1 and 2 map to group ids 161, 162 and 163 in the
		// command; lock and back to schedule send no group.
		screen.click(R.id.tgbtn_doorstatus_lock);
		chooseFloorGroup(1);
		assertEquals("UnlockElevatorFloor?sdKey=K&id=151&floorGroupID=162", lastCommand());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));
		screen.click(R.id.tgbtn_doorstatus_lock);
		assertEquals("LockElevatorFloor?sdKey=K&id=151", lastCommand());
		assertEquals("Locked", screen.text(R.id.tv_fav_subtitle));

		screen.click(R.id.btn_doorstatus_onetimeacess);
		chooseFloorGroup(0);
		assertEquals("ElevatorOneTimeAccess?sdKey=K&id=151&floorGroupID=161", lastCommand());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));
		screen.click(R.id.btn_doorstatus_backtoschedule);
		assertEquals("ElevatorBackToSchedule?sdKey=K&id=151", lastCommand());
		assertEquals("Locked", screen.text(R.id.tv_fav_subtitle));

		// 000010 gives a 10-second delay; the dialog opens on Set, and the command goes out only
		// after a group is chosen.
		screen.keys("000010");
		screen.click(R.id.btn_unlock_set);
		chooseFloorGroup(2);
		assertEquals("ElevatorTemporarilyUnlockFloors?sdKey=K&id=151&floorGroupID=163&delay=10", lastCommand());
		assertEquals("Unlocked", screen.text(R.id.tv_fav_subtitle));

		screen.click(R.id.btn_doorstatus_disablefloors);
		chooseFloorGroup(1);
		assertEquals("ElevatorDisableFloors?sdKey=K&id=151&floorGroupID=162", lastCommand());
		screen.click(R.id.btn_doorstatus_enablefloors);
		chooseFloorGroup(0);
		assertEquals("ElevatorEnableFloors?sdKey=K&id=151&floorGroupID=161", lastCommand());
		// Disabling 162 and then enabling 161 leaves only 162 disabled on the server side.
		assertEquals("[162]", state.elevator("151").disabledFloorGroups.toString());

		screen.click(R.id.tgbtn_doorstatus_reader);
		assertEquals("ElevatorDisableReader?sdKey=K&id=151", lastCommand());
		assertEquals("Reader disabled", screen.text(R.id.tv_fav_description));
	}

	@Test
	public void favoriteStarStoresTheDoorOrElevatorForTheUserAndRemovesIt() {
		screen.open(DOORS);
		screen.tapRow(1);
		// The star stores door 102 for the logged-in user. After going back and reopening the page
		// the star is already checked, and a second click removes the row.
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("102", favorites("Doors"));
		screen.main.onBackPressed();
		idle();
		screen.tapRow(1);
		assertTrue(((ToggleButton) screen.view(R.id.tgbtn_navbar_right)).isChecked());
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("", favorites("Doors"));

		// Two back presses leave the status page and the list to reach the grid.
		screen.main.onBackPressed();
		idle();
		screen.main.onBackPressed();
		idle();
		screen.open(ELEVATORS);
		screen.tapRow(0);
		// Elevator favourites also keep the site id, read back as id@site.
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("151@1", favorites("Elevators"));
		screen.click(R.id.tgbtn_navbar_right);
		assertEquals("", favorites("Elevators"));
	}

	@Test
	public void temporaryUnlockTakesOnlyAnHmsDelayOfOneSecondTo32767Seconds() {
		screen.open(DOORS);
		screen.tapRow(1);
		// Each rejected entry shows the interval error and clears the field. 9:06:08 is 32768
		// seconds, one past the limit; 0:00:00 is zero; 61 minutes is out of range; 1:30 lacks a
		// part; x is not a digit.
		for (String wrong : new String[] { "9:06:08", "0:00:00", "1:61:00", "1:30", "1:x:00" }) {
			screen.type(R.id.btn_unlock_time, wrong);
			screen.click(R.id.btn_unlock_set);
			TestApp.assertAlert(R.string.msg_error_optemp_interval);
			assertEquals("", screen.text(R.id.btn_unlock_time));
		}
		// None of the rejected entries reached the server.
		assertNull(lastCommand());
		// 9:06:07 is 9×3600 + 6×60 + 7 = 32767 seconds, the largest delay taken.
		screen.type(R.id.btn_unlock_time, "9:06:07");
		screen.click(R.id.btn_unlock_set);
		assertEquals("TemporarilyUnlockDoor?sdKey=K&id=102&delay=32767", lastCommand());
	}

	@Test
	public void timeFieldOfAStatusPageFilledAgainStillTakesTheTypedDelay() {
		int[] cells = { DOORS, ELEVATORS, OperationsScreen.INPUTS, OperationsScreen.RELAYS };
		for (int cell : cells) {
			screen.open(cell);
			screen.tapRow(0);
			// Leaving the tab and coming back twice refills the page, and the delay must still be
			// read from the refilled field, giving delay=5.
			screen.leaveAndComeBack();
			screen.leaveAndComeBack();
			screen.keys("000005");
			assertEquals("00:00:05", screen.text(R.id.btn_unlock_time));
			screen.click(R.id.btn_unlock_set);
			// Only elevators ask for a floor group before sending.
			if (cell == ELEVATORS) {
				chooseFloorGroup(0);
			}
			assertTrue(lastCommand(), lastCommand().endsWith("&delay=5"));
			// Reset so the next cell's floor-group dialog is found as the latest one.
			ShadowAlertDialog.reset();
			// Two back presses return to the grid for the next cell.
			screen.main.onBackPressed();
			idle();
			screen.main.onBackPressed();
			idle();
		}
	}

	@Test
	public void commandsTheServerRefusesAreReportedOnThePage() {
		screen.open(DOORS);
		screen.tapRow(1);
		// Edits to the shared State are made while holding its monitor.
		synchronized (state) {
			// Without operate rights the command is refused, and the page shows the security
			// alert.
			state.user(TestApp.USER).operate = false;
		}
		screen.click(R.id.btn_doorstatus_onetimeacess);
		TestApp.assertAlert(R.string.msg_securityrestricted);
		synchronized (state) {
			state.user(TestApp.USER).operate = true;
			// With the door gone, back to schedule fails: an error toast names the command, and
			// the subtitle keeps Locked.
			state.door("102").exists = false;
		}
		screen.click(R.id.btn_doorstatus_backtoschedule);
		assertEquals(string(R.string.door) + " " + string(R.string.inschedule) + " " + string(R.string.error) + "!",
				ShadowToast.getTextOfLatestToast());
		assertEquals("Locked", screen.text(R.id.tv_fav_subtitle));
	}

	@Test
	public void aSiteChosenWhileAnotherStillLoadsWaitsForItsOwnStatesAndSearchBackShowsAll() {
		screen.open(ELEVATORS);
		Spinner sites = (Spinner) screen.view(R.id.sp_obj_gatesite);
		// The first executor holds the tasks started by choosing site 1, so they run only when
		// runAll is called.
		PausedExecutorService first = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(first);
		sites.setSelection(1);
		idle();
		first.runAll();
		idle();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Site 0 is chosen with its tasks held on a second executor; the dialog shown after they
		// first run is the one that has to wait.
		PausedExecutorService second = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(second);
		sites.setSelection(0);
		idle();
		second.runAll();
		idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Further tasks of the first selection must not close it; only the second selection's own
		// tasks do.
		first.runAll();
		idle();
		assertTrue(loading.isShowing());
		second.runAll();
		idle();
		assertFalse(loading.isShowing());
		// From here on, tasks run at once on the calling thread again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// A search with no match empties the list. Reopening search and pressing back shows site
		// 0's elevator again.
		screen.click(R.id.btn_navbar_right);
		screen.type(R.id.et_searchview, "freight");
		screen.click(R.id.btn_searchview_go);
		assertEquals("", screen.rows());
		screen.click(R.id.btn_navbar_right);
		screen.click(R.id.iv_searchview_back);
		assertEquals("Lobby elevator|Locked|Reader enabled", screen.rows());
	}

	@Test
	public void floorGroupDialogOfASiteWithoutGroupsSendsNothingOnOk() {
		synchronized (state) {
			// With no floor groups the dialog lists nothing, and OK sends no command.
			state.floorGroups.clear();
		}
		screen.open(ELEVATORS);
		screen.tapRow(0);
		screen.click(R.id.btn_doorstatus_enablefloors);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, dialog.getListView().getAdapter().getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(lastCommand());
	}

	@Test
	public void aDoorCommandWithoutNetworkSaysSoAndTheToggleKeepsTheDoorState() {
		screen.open(DOORS);
		screen.tapRow(1);
		// With the server stopped the command cannot connect, and the toggle stays checked,
		// matching the unchanged locked state.
		TestApp.stop();
		screen.click(R.id.tgbtn_doorstatus_lock);
		assertTrue(TestApp.alerted(R.string.msg_no_connexion));
		assertTrue(((ToggleButton) screen.view(R.id.tgbtn_doorstatus_lock)).isChecked());
	}

	@Test
	public void anElevatorCommandWithoutNetworkSaysSoAndTheToggleKeepsTheElevatorState() {
		screen.open(ELEVATORS);
		screen.tapRow(0);
		// With the server stopped the reader command cannot connect, and the reader toggle stays
		// checked.
		TestApp.stop();
		screen.click(R.id.tgbtn_doorstatus_reader);
		assertTrue(TestApp.alerted(R.string.msg_no_connexion));
		assertTrue(((ToggleButton) screen.view(R.id.tgbtn_doorstatus_reader)).isChecked());
	}

	/** Picks a row of the floor-group dialog, which lists the site's groups, and presses OK. */
	private void chooseFloorGroup(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView groups = dialog.getListView();
		// Checks the three groups the elevator tests rely on before one is chosen.
		assertEquals("Floors 1-3, Floors 4-6, Penthouse", groups.getAdapter().getItem(0) + ", " + groups.getAdapter().getItem(1) + ", "
				+ groups.getAdapter().getItem(2));
		// Checking the item in the list view is how the choice reaches the dialog; OK then sends
		// the command.
		groups.setItemChecked(position, true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Reset so the next command's dialog is found as the latest one.
		ShadowAlertDialog.reset();
	}
}
