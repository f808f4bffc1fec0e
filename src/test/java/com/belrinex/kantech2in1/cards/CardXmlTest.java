/*
 * Drives the card form through the helpers in CardsTest, then checks the records the test server
 * holds rather than the form, so each assertion shows what a save actually posted. Each test gets
 * a fresh app and seeded server in setUp, which tearDown stops, and the server state is read and
 * sometimes edited through state() between steps. The seed lists six cards, so the first card
 * added in a test is stored under id "7".
 */
package com.belrinex.kantech2in1.cards;

import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import standin.State;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static com.belrinex.kantech2in1.cards.CardsTest.addCard;
import static com.belrinex.kantech2in1.cards.CardsTest.cardsTab;
import static com.belrinex.kantech2in1.cards.CardsTest.chooseLevel;
import static com.belrinex.kantech2in1.cards.CardsTest.open;
import static com.belrinex.kantech2in1.cards.CardsTest.pickDate;
import static com.belrinex.kantech2in1.cards.CardsTest.save;
import static com.belrinex.kantech2in1.cards.CardsTest.select;
import static com.belrinex.kantech2in1.cards.CardsTest.setSecondaryLevels;
import static com.belrinex.kantech2in1.cards.CardsTest.state;
import static com.belrinex.kantech2in1.cards.CardsTest.text;
import static com.belrinex.kantech2in1.cards.CardsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The card the form posts, read back from what the stand-in stored: a new card, a changed card,
 * secondary levels, dates and escaping, and the checks made before anything is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class CardXmlTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * The toggle is set checked directly, with no click and no idle, so any change listener runs
	 * at once on the calling thread.
	 */
	static void toggle(View form, int id) {
		((ToggleButton) form.findViewById(id)).setChecked(true);
	}

	@Test
	public void aNewCardCarriesEveryFieldOfTheFormEscapedWithItsDates() {
		MainTabsActivity main = cardsTab();
		View form = addCard(main);
		// The name mixes an ampersand, angle brackets and both kinds of quote, so it comes back
		// unchanged only if every one of them survives the post.
		type(form, R.id.et_addcard_username, "Zoé & <Co> \"Q\" 'R'");
		// Spinner positions come back as stored values: card type 2 as "2", badge 1 as "1", and
		// card state 1 as "Invalid", as the assertions below expect.
		select(form, R.id.btn_addcard_cardtype, 2);
		select(form, R.id.btn_addcard_badge, 1);
		type(form, R.id.et_addcard_middle_0_left, "20:55555");
		// Number row 0 gets its own end date, picked as 2027, 3, 7 and stored as "3/7/2027
		// 12:00:00 AM"; turning on its right toggle stores that number as "Stolen\\Lost".
		pickDate(form, R.id.et_addcard_middle_0_middle, 2027, 3, 7);
		toggle(form, R.id.tb_addcard_middle_0_right);
		pickDate(form, R.id.et_addcard_startingdate, 2024, 2, 9);
		toggle(form, R.id.tb_addcard_useenddate);
		pickDate(form, R.id.et_addcard_endingdate, 2031, 12, 31);
		select(form, R.id.btn_addcard_cardstate, 1);
		toggle(form, R.id.tb_addcard_waitforkeypad);
		type(form, R.id.et_addcard_pin, "0042");
		// Only Head office gets a level, position 3, stored as level "3" under site "1"; Warehouse
		// is left alone, so no access entry for site "2" may appear.
		chooseLevel(form, "Head office", 3);
		save(form);

		State.Card c = state().cards.get("7");
		assertEquals("Zoé & <Co> \"Q\" 'R'", c.userName);
		assertEquals("Invalid", c.state);
		assertEquals("2", c.cardType);
		assertEquals("1", c.badge);
		assertEquals("20:55555", c.numbersText());
		assertEquals("3/7/2027 12:00:00 AM", c.numbers.get(0).endDate);
		assertTrue(c.numbers.get(0).usingEndDate);
		assertEquals("Stolen\\Lost", c.numbers.get(0).state);
		assertEquals("2/9/2024 12:00:00 AM", c.startDate);
		assertEquals("12/31/2031 12:00:00 AM", c.endDate);
		assertTrue(c.usingEndDate);
		assertTrue(c.waitForKeypad);
		assertEquals("0042", c.pin);
		assertEquals("3", c.access.get("1").accessLevelId);
		assertFalse(c.access.containsKey("2"));
	}

	@Test
	public void aChangedCardKeepsWhatTheFormDidNotChange() {
		MainTabsActivity main = cardsTab();
		// Only Bob's first number is edited, and every other field is checked against the seeded
		// record, so the save must resend all that the form loaded.
		View form = open(main, "Bob Tremblay");
		type(form, R.id.et_addcard_middle_0_left, "12:34570");
		save(form);

		State.Card bob = state().cards.get("2");
		assertEquals("Bob Tremblay", bob.userName);
		assertEquals("12:34570,12:40001", bob.numbersText());
		assertEquals("6/30/2024 12:00:00 AM", bob.numbers.get(1).endDate);
		assertEquals("Stolen\\Lost", bob.numbers.get(1).state);
		assertEquals("3/1/2021 12:00:00 AM", bob.startDate);
		assertEquals("12/31/2030 12:00:00 AM", bob.endDate);
		assertTrue(bob.usingEndDate);
		assertEquals("Maintenance", bob.info[0]);
		assertEquals("2", bob.cardType);
		assertEquals("3", bob.access.get("1").accessLevelId);
		assertFalse(bob.access.containsKey("2"));

		form = open(main, "Eve Gagnon");
		// Eve's state spinner offers a single choice, and a save that changes only her PIN keeps
		// her state "Pending".
		Spinner states = (Spinner) form.findViewById(R.id.btn_addcard_cardstate);
		assertEquals(1, states.getCount());
		type(form, R.id.et_addcard_pin, "77");
		save(form);
		assertEquals("Pending", state().cards.get("5").state);
		assertEquals("77", state().cards.get("5").pin);

		// David's record is changed on the server before his form opens, to an expired state with
		// an evening end date; saving only a new PIN must post both back as they were, time of day
		// included.
		State.Card david = state().cards.get("4");
		david.state = "Expired";
		david.usingEndDate = true;
		david.endDate = "1/31/2024 6:00:00 PM";
		form = open(main, "David Roy");
		type(form, R.id.et_addcard_pin, "88");
		save(form);
		assertEquals("Expired", state().cards.get("4").state);
		assertEquals("1/31/2024 6:00:00 PM", state().cards.get("4").endDate);
	}

	@Test
	public void secondaryLevelsGoWithTheLevelOfTheirOwnSite() {
		MainTabsActivity main = cardsTab();
		View form = addCard(main);
		type(form, R.id.et_addcard_username, "Ivan Petit");
		type(form, R.id.et_addcard_middle_0_left, "20:60000");
		// Warehouse position 2 is level "5"; secondary positions 1 and 3 become levels "4" and
		// "6", the first with an end date sent as "2026\\08\\05".
		chooseLevel(form, "Warehouse", 2);
		setSecondaryLevels(main, "Warehouse", new int[] { 1, 3 }, new int[][] { { 2026, 8, 5 }, null });
		save(form);
		State.CardAccess warehouse = state().cards.get("7").access.get("2");
		assertEquals("5", warehouse.accessLevelId);
		assertEquals(2, warehouse.secondary.size());
		assertEquals("4", warehouse.secondary.get(0).accessLevelId);
		assertEquals("2026\\08\\05", warehouse.secondary.get(0).endDate);
		assertEquals("6", warehouse.secondary.get(1).accessLevelId);
		assertEquals("1899\\12\\30", warehouse.secondary.get(1).endDate);

		// Reopening and saving without visiting the secondary screen must keep both secondary
		// rows.
		form = open(main, "Ivan Petit");
		type(form, R.id.et_addcard_pin, "5");
		save(form);
		assertEquals(2, state().cards.get("7").access.get("2").secondary.size());

		// Alice's Warehouse access gains twelve levels on the server, ids 7 to 18, on top of the
		// one already there, making 13, more than the three rows the secondary screen edits;
		// saving that screen with no rows set must still leave all 13.
		List<State.SecondaryLevel> alice = state().cards.get("1").access.get("2").secondary;
		for (int id = 7; id <= 18; id++) {
			state().accessLevels.put(String.valueOf(id), new State.AccessLevel(String.valueOf(id), "2", "Shift " + id, ""));
			alice.add(new State.SecondaryLevel(state().newSubId(), "2", String.valueOf(id)));
		}
		form = open(main, "Alice Martin");
		setSecondaryLevels(main, "Warehouse", new int[0], new int[0][]);
		save(form);
		assertEquals(13, state().cards.get("1").access.get("2").secondary.size());
	}

	@Test
	public void aBadPinOrEndDateIsRefusedBeforeAnythingIsPosted() {
		MainTabsActivity main = cardsTab();
		View form = open(main, "Alice Martin");
		// A PIN with a letter and one of seven digits are both refused, each stopping at an alert
		// that alert() closes.
		type(form, R.id.et_addcard_pin, "12a");
		save(form);
		assertEquals(string(R.string.msg_pin_invalid), alert());
		type(form, R.id.et_addcard_pin, "1234567");
		save(form);
		assertEquals(string(R.string.msg_pin_invalid), alert());
		type(form, R.id.et_addcard_pin, "");

		// The end-date toggle goes on first with no date and then with a past date, which also
		// moves the state spinner to the expired entry; both saves are refused, so no POST of any
		// kind has reached the server.
		toggle(form, R.id.tb_addcard_useenddate);
		save(form);
		assertEquals(string(R.string.msg_error_card_enddate), alert());
		pickDate(form, R.id.et_addcard_endingdate, 2020, 1, 15);
		assertEquals(string(R.string.expired), ((Spinner) form.findViewById(R.id.btn_addcard_cardstate)).getSelectedItem());
		save(form);
		assertEquals(string(R.string.msg_enddate_value_invalid), alert());
		assertEquals(0, sent("POST"));

		// A date in the year after the current one is accepted, giving exactly one POST to Alice's
		// card, and the PIN emptied above is stored as an empty string.
		pickDate(form, R.id.et_addcard_endingdate, Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 15);
		save(form);
		assertEquals(1, sent("POST /smartservice/Cards/1?"));
		assertEquals("", state().cards.get("1").pin);
	}
}
