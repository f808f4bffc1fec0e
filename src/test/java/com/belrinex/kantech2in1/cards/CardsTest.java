/*
 * Runs the card jobs of the phone main screen from end to end: each test logs in through TestApp,
 * switches to the cards tab, then works the list, the card form, the access-level screens or the
 * camera screen. The static helpers find views by id inside a given root and idle the main looper
 * after each action, so posted work and the AsyncTasks that TestApp.start runs inline finish
 * before anything is asserted. Activities the app starts are built by hand from the intents it
 * recorded, and a screen started for a result hands it back through receiveResult. Outcomes are
 * checked on screen and in the test server's live state, which some tests also edit first;
 * CardXmlTest reuses these helpers.
 */
package com.belrinex.kantech2in1.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.CardDetailFragment;
import com.belrinex.kantech2in1.DetailAccesslevelsActivity;
import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.SecondaryAccesslevelsActivity;
import com.belrinex.kantech2in1.TestApp;
import com.belrinex.kantech2in1.objects.KTCard;
import com.belrinex.kantech2in1.utils.CameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Seed;
import standin.State;

import static com.belrinex.kantech2in1.TestApp.alert;
import static com.belrinex.kantech2in1.TestApp.alerted;
import static com.belrinex.kantech2in1.TestApp.idle;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card jobs on a phone, each from the login through the cards tab of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/**
	 * Tab index 2 is the cards tab, the same tab a user without card rights finds disabled below;
	 * the idle runs the work queued by the switch before the list is read.
	 */
	static MainTabsActivity cardsTab(String user, String password) {
		MainTabsActivity main = TestApp.loginPhone(user, password);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		idle();
		return main;
	}

	static MainTabsActivity cardsTab() {
		return cardsTab(TestApp.USER, TestApp.PASSWORD);
	}

	/** The card list page; the other pages of the main screen have views with the same ids. */
	static View listPage(MainTabsActivity main) {
		// Using the list's parent as the root keeps later lookups by id on this page.
		return (View) main.findViewById(R.id.lv_cards).getParent();
	}

	static ListView list(MainTabsActivity main) {
		return (ListView) main.findViewById(R.id.lv_cards);
	}

	static View row(MainTabsActivity main, int position) {
		// Each call builds a new row from the adapter with no recycled view, so it shows the
		// adapter's current data whether or not that row is laid out on screen.
		ListView list = list(main);
		return list.getAdapter().getView(position, null, list);
	}

	/** The list's titles, one per row. */
	static String titles(MainTabsActivity main) {
		// Titles are joined with ", ", e.g. "Alice Martin, Bob Tremblay" for two rows, and an
		// empty list gives an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
			b.append(i == 0 ? "" : ", ").append(text(row(main, i), R.id.tv_card_title));
		}
		return b.toString();
	}

	/** The card page of the cards tab, once a card is open. */
	static CardDetailFragment detail(MainTabsActivity main) {
		// The fragment is read at the pager's current page, so callers use it only after open or
		// addCard has moved to a card.
		ViewPager pager = (ViewPager) main.findViewById(R.id.tabviewpager);
		return (CardDetailFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	static View form(MainTabsActivity main) {
		return detail(main).getView();
	}

	/** Taps the list row of the card with that user name. */
	static View open(MainTabsActivity main, String name) {
		// A row must match the listed title exactly; the tap passes the row's position as both
		// position and id, and the idle lets the card load before the form is returned.
		for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
			if (text(row(main, i), R.id.tv_card_title).equals(name)) {
				list(main).performItemClick(row(main, i), i, i);
				idle();
				return form(main);
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	static View addCard(MainTabsActivity main) {
		// Add is the left navbar button of the list page; the new, empty form is then read from
		// the card page.
		click(listPage(main), R.id.btn_navbar_left);
		return form(main);
	}

	static void save(View form) {
		// Save is the right navbar button of the form; idling lets the post and its reply run
		// before the caller checks the server.
		form.findViewById(R.id.btn_navbar_right).performClick();
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	static Object selected(View v, int id) {
		return ((Spinner) v.findViewById(id)).getSelectedItem();
	}

	/**
	 * The selection callback may be posted, so the looper is idled to deliver it before the next
	 * step.
	 */
	static void select(View v, int id, int position) {
		((Spinner) v.findViewById(id)).setSelection(position);
		idle();
	}

	static boolean checked(View v, int id) {
		return ((ToggleButton) v.findViewById(id)).isChecked();
	}

	static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the date field, picks the date and confirms. */
	static void pickDate(View v, int id, int year, int month, int day) {
		// Clicking the field opens the date dialog, which is then the latest dialog shown.
		click(v, id);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are 1-based in this helper but zero-based in DatePickerDialog, so passing 3 for
		// March sets month 2.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The access-level row of the site with that name. */
	static View site(View form, String name) {
		LinearLayout sites = (LinearLayout) form.findViewById(R.id.ll_addcard_accesslevels);
		for (int i = 0; i < sites.getChildCount(); i++) {
			if (text(sites.getChildAt(i), R.id.tv_addcard_down).equals(name)) {
				return sites.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + name);
	}

	/** Opens the site's access-level chooser and taps the item at that position (0 = none). */
	static void chooseLevel(View form, String siteName, int position) {
		click(site(form, siteName), R.id.sp_addcard_down);
		// The chooser is an alert list: item 0 is none, and higher positions pick levels in the
		// order the list shows them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		idle();
	}

	/** Taps the site's secondary button, sets its rows (level position, end date or null) and saves them. */
	static void setSecondaryLevels(MainTabsActivity main, String siteName, int[] levels, int[][] dates) {
		// The secondary screen is started for a result, so it is built here from the recorded
		// request and never started for real.
		click(site(form(main), siteName), R.id.ib_addcard_down_sec);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SecondaryAccesslevelsActivity.class.getName(), request.intent.getComponent().getClassName());
		SecondaryAccesslevelsActivity screen = Robolectric.buildActivity(SecondaryAccesslevelsActivity.class, request.intent).setup().get();
		// The screen edits at most three rows, so levels may hold up to three entries, and dates
		// needs one entry per level, null for a row with no end date.
		int[] spinners = { R.id.sp_secondary_1, R.id.sp_secondary_2, R.id.sp_secondary_3 };
		int[] toggles = { R.id.tb_secondary_1, R.id.tb_secondary_2, R.id.tb_secondary_3 };
		int[] edits = { R.id.et_secondary_1, R.id.et_secondary_2, R.id.et_secondary_3 };
		View content = screen.findViewById(android.R.id.content);
		for (int i = 0; i < levels.length; i++) {
			select(content, spinners[i], levels[i]);
			if (dates[i] != null) {
				((ToggleButton) screen.findViewById(toggles[i])).setChecked(true);
				pickDate(content, edits[i], dates[i][0], dates[i][1], dates[i][2]);
			}
		}
		ViewGroup head = (ViewGroup) screen.findViewById(R.id.ll_secondary_head);
		// The second child of the head bar saves the rows; the assert checks that the screen
		// really finished.
		head.getChildAt(1).performClick();
		assertTrue(screen.isFinishing());
		// The screen's result intent reaches the main screen with RESULT_OK, as onActivityResult
		// would deliver it, which is how the form receives the secondary levels.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		idle();
	}

	static State state() {
		// Tests read saved cards from this state, and some change it before acting.
		return TestApp.server.state();
	}

	/** Lets the ImageLoader's threads fetch, then runs what they posted, until the view shows a bitmap. */
	static boolean showsPhoto(ImageView view) throws InterruptedException {
		// The loop tries at most 100 rounds of 50 ms, about five seconds: sleeping lets the
		// background threads work, and idling runs what they posted. A drawable made from a
		// resource reports its id, while a loaded bitmap reports zero or less.
		for (int i = 0; i < 100 && drawable(view) > 0; i++) {
			Thread.sleep(50);
			idle();
		}
		return drawable(view) <= 0;
	}

	static int drawable(ImageView view) {
		// The resource id tells a placeholder from a loaded photo and lets state bars be compared
		// by id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theListShowsEachCardWithItsStateAndPhotoAndTheSearchFindsByName() throws Exception {
		MainTabsActivity main = cardsTab();
		View page = listPage(main);
		assertEquals(string(R.string.tab_2), text(page, R.id.tv_navbar));
		// The six seeded cards, in the order the list shows them.
		assertEquals("Alice Martin, Bob Tremblay, Carol Nguyen, David Roy, Eve Gagnon, Frank Lee", titles(main));
		View bob = row(main, 1);
		// The subtitle joins all of a card's numbers; Bob's valid card shows the green bar, and
		// Carol's row, at position 2, the red one.
		assertEquals("12:34568,12:40001", text(bob, R.id.tv_card_subtitle));
		assertEquals(R.drawable.ic_greenbar, drawable((ImageView) bob.findViewById(R.id.iv_card_colorstate)));
		assertEquals(R.drawable.ic_redbar, drawable((ImageView) row(main, 2).findViewById(R.id.iv_card_colorstate)));
		assertTrue(showsPhoto((ImageView) row(main, 0).findViewById(R.id.iv_card_photo)));

		click(page, R.id.btn_navbar_right);
		assertTrue(shown(page, R.id.ll_card_search));
		// The spaces around the query are trimmed, and a single request carries "tremb" with the
		// contains flag and a limit of 100 cards.
		type(page, R.id.et_searchview, " tremb ");
		click(page, R.id.btn_searchview_go);
		assertEquals(1, sent("GET /smartservice/Cards?sdKey=" + com.belrinex.kantech2in1.StaticDatas.SessionKey
				+ "&filter=tremb&contains=1&numberofcards=100&listIndex=USERNAME"));
		assertEquals("Bob Tremblay", titles(main));

		// Leaving the search brings back all six cards.
		click(page, R.id.iv_searchview_back);
		assertEquals(6, list(main).getAdapter().getCount());
	}

	@Test
	public void aUserWithoutCardRightsFindsTheCardsTabDisabled() {
		MainTabsActivity main = TestApp.loginPhone(Seed.GUARD, Seed.GUARD_PASSWORD);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The guard has no card rights, so tab 2 is disabled while tab 1 stays enabled.
		assertFalse(tabs.getTabWidget().getChildTabViewAt(2).isEnabled());
		assertTrue(tabs.getTabWidget().getChildTabViewAt(1).isEnabled());
	}

	@Test
	public void tappingACardFillsTheFormFromTheServer() {
		MainTabsActivity main = cardsTab();
		View form = open(main, "Bob Tremblay");
		assertEquals(string(R.string.modify_card), text(form, R.id.tv_navbar));
		assertEquals("Bob Tremblay", text(form, R.id.et_addcard_username));
		assertEquals("Valid", selected(form, R.id.btn_addcard_cardstate));
		assertEquals("Contractor", selected(form, R.id.btn_addcard_cardtype));
		assertEquals("Standard badge", selected(form, R.id.btn_addcard_badge));
		// Bob's two numbers fill two rows: the first with no end date and its toggle off, the
		// second dated 6/30/2024 with its toggle on, and the third row stays hidden.
		assertEquals("12:34568", text(form, R.id.et_addcard_middle_0_left));
		assertEquals("", text(form, R.id.et_addcard_middle_0_middle));
		assertFalse(checked(form, R.id.tb_addcard_middle_0_right));
		assertEquals("12:40001", text(form, R.id.et_addcard_middle_1_left));
		assertEquals("6/30/2024", text(form, R.id.et_addcard_middle_1_middle));
		assertTrue(checked(form, R.id.tb_addcard_middle_1_right));
		assertFalse(shown(form, R.id.tr_addcard_middle_2));
		assertEquals("3/1/2021", text(form, R.id.et_addcard_startingdate));
		assertEquals("12/31/2030", text(form, R.id.et_addcard_endingdate));
		assertTrue(checked(form, R.id.tb_addcard_useenddate));
		assertFalse(checked(form, R.id.tb_addcard_waitforkeypad));
		LinearLayout infos = (LinearLayout) form.findViewById(R.id.ll_addcard_cardinfo);
		// Ten card-info rows are built, labelled from Department to Notes, and Bob's first value
		// is Maintenance.
		assertEquals(10, infos.getChildCount());
		assertEquals("Department", text(infos.getChildAt(0), R.id.tv_cardinfo_left));
		assertEquals("Maintenance", text(infos.getChildAt(0), R.id.et_cardinfo_right));
		assertEquals("Notes", text(infos.getChildAt(9), R.id.tv_cardinfo_left));
		// Head office shows Bob's level name; Warehouse shows none, since he has no level there.
		assertEquals("IT staff", text(site(form, "Head office"), R.id.sp_addcard_down));
		assertEquals(string(R.string.none), text(site(form, "Warehouse"), R.id.sp_addcard_down));
		assertTrue(shown(form, R.id.btn_addcard_camera));
		assertTrue(form.findViewById(R.id.et_addcard_username).isEnabled());
	}

	@Test
	public void withoutTheSaveRightTheCardIsReadOnly() {
		// The visitor can open cards but not save them: no add button, a detail title, disabled
		// inputs, and hidden save, camera and add-row buttons, while the PIN is still shown.
		MainTabsActivity main = cardsTab(Seed.VISITOR, Seed.VISITOR_PASSWORD);
		assertFalse(shown(listPage(main), R.id.btn_navbar_left));
		View form = open(main, "Alice Martin");
		assertEquals(string(R.string.card_detail), text(form, R.id.tv_navbar));
		assertEquals("1234", text(form, R.id.et_addcard_pin));
		assertFalse(form.findViewById(R.id.et_addcard_username).isEnabled());
		assertFalse(form.findViewById(R.id.btn_addcard_cardtype).isEnabled());
		assertFalse(shown(form, R.id.btn_navbar_right));
		assertFalse(shown(form, R.id.btn_addcard_camera));
		assertFalse(shown(form, R.id.btn_addcard_addrow));
	}

	@Test
	public void aNewCardIsPostedAndListedAndARefusedNumberIsExplained() {
		MainTabsActivity main = cardsTab();
		View form = addCard(main);
		assertEquals(string(R.string.add_new_card), text(form, R.id.tv_navbar));
		assertEquals("", text(form, R.id.et_addcard_username));
		assertEquals(R.drawable.ic_photo_blank, drawable((ImageView) form.findViewById(R.id.iv_addcard_photo)));
		type(form, R.id.et_addcard_username, "Gina Roy");
		type(form, R.id.et_addcard_middle_0_left, "20:55555");
		chooseLevel(form, "Head office", 2);
		save(form);
		// A new card is posted under id 0 in the path; the server stores it as card "7", and the
		// list gains it last after a success toast.
		assertEquals(1, sent("POST /smartservice/Cards/0?sdKey="));
		assertEquals(string(R.string.msg_success_addcard), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Martin, Bob Tremblay, Carol Nguyen, David Roy, Eve Gagnon, Frank Lee, Gina Roy", titles(main));
		State.Card gina = state().cards.get("7");
		assertEquals("20:55555", gina.numbersText());
		assertEquals("2", gina.access.get("1").accessLevelId);

		form = addCard(main);
		type(form, R.id.et_addcard_username, "Hugo");
		// A dash in place of the colon is refused as a format error, and "12:34567", a number
		// already on a card, is refused as existing; either way the server still holds seven
		// cards.
		type(form, R.id.et_addcard_middle_0_left, "20-55556");
		save(form);
		assertEquals(string(R.string.msg_error_cardnumber_format), alert());
		type(form, R.id.et_addcard_middle_0_left, "12:34567");
		save(form);
		assertEquals(string(R.string.msg_error_card_exist), alert());
		assertEquals(7, state().cards.size());
	}

	@Test
	public void eachTapOfAddRowShowsTheNextNumberRowAlsoAfterThePhonePausesAndResumes() {
		MainTabsActivity main = cardsTab();
		View form = addCard(main);
		click(form, R.id.btn_addcard_addrow);
		assertTrue(shown(form, R.id.tr_addcard_middle_1));
		assertFalse(shown(form, R.id.tr_addcard_middle_2));
		// Pausing and resuming between the two taps checks that the count of shown rows survives,
		// so the second tap opens row 2 and not row 1 again.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
		idle();
		click(form, R.id.btn_addcard_addrow);
		assertTrue(shown(form, R.id.tr_addcard_middle_2));
	}

	@Test
	public void aChangedCardIsPostedAndShowsWhenReopenedAndLeavingItUnsavedAsks() {
		MainTabsActivity main = cardsTab();
		// Bob's item is read from the adapter before Alice is opened, for the direct
		// OnCardItemClicked calls below.
		KTCard bob = (KTCard) list(main).getAdapter().getItem(1);
		View form = open(main, "Alice Martin");
		// cardChanged turns true only once the PIN is edited.
		assertFalse(detail(main).cardChanged());
		type(form, R.id.et_addcard_pin, "4321");
		assertTrue(detail(main).cardChanged());
		// Starting a new card with unsaved edits asks first; the negative button keeps the open
		// card, as the PIN 4321 still shown proves.
		main.addNewCard();
		assertEquals(string(R.string.msg_back_nosave), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// With a card open, a phone no longer shows the list; this is the call its row tap makes.
		ShadowAlertDialog.reset();
		main.OnCardItemClicked(bob);
		assertEquals(string(R.string.msg_back_nosave), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("4321", text(form(main), R.id.et_addcard_pin));

		type(form, R.id.et_addcard_username, "Alice Martin-Roy");
		save(form);
		// The update goes to Alice's id 1 in the path, and her new title shows in list row 0.
		assertEquals(1, sent("POST /smartservice/Cards/1?sdKey="));
		assertEquals(string(R.string.msg_success_updatecard), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Martin-Roy", text(row(main, 0), R.id.tv_card_title));

		form = open(main, "Alice Martin-Roy");
		assertEquals("4321", text(form, R.id.et_addcard_pin));
		// Reopening shows the saved PIN and the card-info value held on the server, and Alice's
		// single secondary level is left in place.
		assertEquals("Engineering", text(((ViewGroup) form.findViewById(R.id.ll_addcard_cardinfo)).getChildAt(0), R.id.et_cardinfo_right));
		assertEquals(1, state().cards.get("1").access.get("2").secondary.size());

		type(form, R.id.et_addcard_pin, "1111");
		main.OnCardItemClicked(bob);
		// This time the positive button is pressed, which drops the edit and opens Bob.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Bob Tremblay", text(form(main), R.id.et_addcard_username));
	}

	@Test
	public void aSiteLevelOpensItsDetailAndItsSecondaryLevelsAreSavedWithTheCard() {
		// A fourth field item is added to access level "2" before login, so its detail screen
		// lists three items.
		State.AccessLevel staff = state().accessLevels.get("2");
		staff.items.add(new State.AccessLevelItem(state().newSubId(), "102", "3", "162"));
		MainTabsActivity main = cardsTab();
		View form = open(main, "Bob Tremblay");
		// Bob has no Warehouse level, so that row shows no detail button.
		assertFalse(shown(site(form, "Warehouse"), R.id.ib_addcard_down));
		chooseLevel(form, "Head office", 2);
		click(site(form, "Head office"), R.id.ib_addcard_down);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The detail screen is started plainly, so it is built from the next started intent.
		DetailAccesslevelsActivity levelDetail = Robolectric.buildActivity(DetailAccesslevelsActivity.class, intent).setup().get();
		idle();
		View content = levelDetail.findViewById(android.R.id.content);
		assertEquals(string(R.string.gateways_sites) + " : Head office", text(content, R.id.tv_accesslevel_subtitle1));
		assertEquals(string(R.string.accesslevel) + " : Staff", text(content, R.id.tv_accesslevel_subtitle2));
		ListView items = (ListView) levelDetail.findViewById(R.id.lv_accesslevel);
		assertEquals(3, items.getAdapter().getCount());
		// Row 2 is bound once and idled, so its lookups fill the title, schedule and description.
		View item = items.getAdapter().getView(2, null, items);
		idle();
		assertEquals("Server room", text(item, R.id.tv_accesslevel_title));
		assertEquals("Weekend", text(item, R.id.tv_accesslevel_subtitle));
		assertEquals("Floors 4-6", text(item, R.id.tv_accesslevel_description));
		// The row is bound again, then its view goes to the first item before the replies come;
		// the first item's replies come before the late ones of the third.
		List<Runnable> replies = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(replies::add);
		// The same row view is bound to item 2 and then reused for item 0 while replies are held;
		// afterwards it must show item 0, so the late replies for item 2 may not overwrite it.
		items.getAdapter().getView(2, item, items);
		items.getAdapter().getView(0, item, items);
		// The inline executor is restored so that later saves run at once again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Collections.reverse(replies);
		replies.forEach(Runnable::run);
		idle();
		assertEquals("Main entrance", text(item, R.id.tv_accesslevel_title));
		assertEquals("Business hours", text(item, R.id.tv_accesslevel_subtitle));
		assertEquals("", text(item, R.id.tv_accesslevel_description));

		// A site shows its secondary button only once it has a level; Warehouse gets one at
		// position 1, stored as "4".
		assertFalse(shown(site(form, "Head office"), R.id.ib_addcard_down_sec));
		chooseLevel(form, "Warehouse", 1);
		assertTrue(shown(site(form, "Warehouse"), R.id.ib_addcard_down_sec));
		// Rows at positions 2 and 3 become levels "5" and "6"; only the second has an end date,
		// stored with use flag "1" as "2027\\01\\31", and Head office keeps level "2" chosen
		// above.
		setSecondaryLevels(main, "Warehouse", new int[] { 2, 3 }, new int[][] { null, { 2027, 1, 31 } });
		save(form);
		State.CardAccess warehouse = state().cards.get("2").access.get("2");
		assertEquals("4", warehouse.accessLevelId);
		assertEquals(2, warehouse.secondary.size());
		assertEquals("5", warehouse.secondary.get(0).accessLevelId);
		assertEquals("6", warehouse.secondary.get(1).accessLevelId);
		assertEquals("1", warehouse.secondary.get(1).useEndDate);
		assertEquals("2027\\01\\31", warehouse.secondary.get(1).endDate);
		assertEquals("2", state().cards.get("2").access.get("1").accessLevelId);
	}

	@Test
	public void aPhotoTakenIsTurnedAndUploadedWithTheCardThenShown() throws Exception {
		// A back-facing camera is registered so that the camera screen finds one to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		MainTabsActivity main = cardsTab();
		View form = open(main, "Carol Nguyen");
		click(form, R.id.btn_addcard_camera);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		// The surface callbacks are driven by hand: created, then changed to 640 by 480, before
		// the shutter button is pressed.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		camera.findViewById(R.id.btn_camera_camera).performClick();
		assertTrue(camera.isFinishing());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		idle();
		assertTrue(shown(form, R.id.btn_addcard_rotate));
		// The form now shows the taken bitmap, not a resource, and offers the rotate button.
		assertTrue(drawable((ImageView) form.findViewById(R.id.iv_addcard_photo)) <= 0);
		click(form, R.id.btn_addcard_rotate);
		assertTrue(form.findViewById(R.id.iv_addcard_photo).getAnimation() instanceof RotateAnimation);

		// The save uploads the photo to Carol's id 3, and the query's length matches the bytes the
		// server stored.
		save(form);
		assertEquals(1, sent("POST /smartservice/CardPictures/3?sdKey="));
		byte[] photo = state().cards.get("3").photo;
		assertNotNull(photo);
		assertEquals(1, sent("POST /smartservice/CardPictures/3?sdKey=" + com.belrinex.kantech2in1.StaticDatas.SessionKey + "&length=" + photo.length));
		assertTrue(showsPhoto((ImageView) row(main, 2).findViewById(R.id.iv_card_photo)));
		form = open(main, "Carol Nguyen");
		assertTrue(showsPhoto((ImageView) form.findViewById(R.id.iv_addcard_photo)));

		// Carol's record is removed on the server, and the photo bytes are fed straight back as
		// the camera result, so the next upload fails and must raise the upload error alert.
		state().cards.remove("3");
		click(form, R.id.btn_addcard_camera);
		request = shadowOf(main).getNextStartedActivityForResult();
		Intent picture = new Intent().putExtra("image_bytes", photo);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picture);
		idle();
		save(form);
		assertTrue(alerted(R.string.msg_error_upload_photo));
	}

	@Test
	public void withoutACameraTheCameraScreenClosesAndTheCardStays() {
		MainTabsActivity main = cardsTab();
		View form = open(main, "Carol Nguyen");
		click(form, R.id.btn_addcard_camera);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// No camera info is registered here, so once the surface has changed, the camera screen
		// finishes on its own.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		assertTrue(camera.isFinishing());
		// The surface is destroyed as well, and the screen's own result code and intent are passed
		// back unchanged.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder);
		}
		shadowOf(main).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		idle();
		// The form keeps Carol's card and shows no rotate button, since no photo arrived.
		assertEquals("Carol Nguyen", text(form, R.id.et_addcard_username));
		assertFalse(shown(form, R.id.btn_addcard_rotate));
	}
}
