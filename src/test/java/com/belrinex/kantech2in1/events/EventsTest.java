/*
 * Robolectric tests of the events tab on the main tab screen. Before each test, setUp logs in on
 * the phone layout and selects tab 1. Each test then reads the events list through its laid-out
 * child rows. rows() measures and lays out the list, and colour() and a row click only find child
 * views after that layout, so rows() must run before them. The tests cover newest-first order and
 * colour icons, reload by a pull gesture, text search, the detail page, and keeping the tab when
 * the activity is recreated from saved state.
 */
package com.belrinex.kantech2in1.events;

import android.app.Instrumentation;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrinex.kantech2in1.MainTabsActivity;
import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.State;

import static com.belrinex.kantech2in1.TestApp.click;
import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static com.belrinex.kantech2in1.TestApp.text;
import static com.belrinex.kantech2in1.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * The activity under test; aRecreatedMainScreenKeepsTheEventsTab replaces it with the rebuilt
	 * instance, so the helpers below always search whichever instance is current.
	 */
	private MainTabsActivity main;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		main = TestApp.loginPhone();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		TestApp.idle();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** The page of the main screen's pager that holds the view with the given id. */
	private View page(int id) {
		View v = main.findViewById(id);
		// Climbs the parents until the parent is the pager, so the result is the pager's direct
		// child that holds the view; the id must belong to a view inside the pager.
		while (((View) v.getParent()).getId() != R.id.tabviewpager) {
			v = (View) v.getParent();
		}
		return v;
	}

	private String pageText(int pageId, int id) {
		// Looking the id up only inside that page finds the copy on that page when the same id
		// occurs on several pages; main.findViewById would return just the first match.
		return ((TextView) page(pageId).findViewById(id)).getText().toString();
	}

	/** The texts of the rows below the pull header: "date | text | details". */
	private List<String> rows() {
		ListView list = (ListView) main.findViewById(R.id.lv_events);
		// Under Robolectric a ListView has no child rows until it is measured and laid out; the
		// 480 by 4000 box is tall so the rows these tests expect all get a child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<String>();
		// Child 0 is the pull header, so the loop starts at 1: a list showing 8 events has 9
		// children and yields 8 strings.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.tv_event_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tv_event_subtitle)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tv_event_description)).getText());
		}
		return rows;
	}

	private int colour(int row) {
		ListView list = (ListView) main.findViewById(R.id.lv_events);
		// The row + 1 skips the header as in rows(); getCreatedFromResId returns the drawable
		// resource the icon was loaded from, so it can be compared with R.drawable ids.
		Drawable d = ((ImageView) list.getChildAt(row + 1).findViewById(R.id.iv_event_colorstate)).getDrawable();
		return shadowOf(d).getCreatedFromResId();
	}

	private void pullDown() {
		ListView list = (ListView) main.findViewById(R.id.lv_events);
		long t = SystemClock.uptimeMillis();
		// One gesture: down at y 10, moves to 60 and then 300, and up at 300. That is a 290 px
		// downward drag over 150 ms, fed straight to onTouchEvent. The idle then lets the reload
		// and its result be handled.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 60, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
		TestApp.idle();
	}

	@Test
	public void eventsTabListsNewestFirstReloadsWhenPulledAndSearches() {
		assertEquals(string(R.string.tab_1), pageText(R.id.lv_events, R.id.tv_navbar));
		List<String> rows = rows();
		assertEquals(8, rows.size());
		assertEquals("3/4/2025 5:05:00 PM | Relay activated by schedule | Lobby lights, Head office", rows.get(0));
		assertEquals("3/4/2025 7:58:12 AM | Access granted | Main entrance, Alice Martin, 12:34567, Head office", rows.get(7));
		// The newest and the oldest rows are different event kinds, and their icons differ.
		assertEquals(R.drawable.ic_color_11, colour(0));
		assertEquals(R.drawable.ic_color_3, colour(7));

		State state = TestApp.server.state();
		// The new event is added on the server side only, so it can appear in the list only after
		// the reload that the pull starts.
		synchronized (state) {
			state.addEvent("1", "Access denied - unknown card", "Main entrance", "", "99:00001", "Head office");
		}
		pullDown();
		// Two Events requests: the load in setUp and the reload from the pull.
		assertEquals(2, sent("GET /smartservice/Events?"));
		rows = rows();
		assertEquals(9, rows.size());
		// A split limit of 2 cuts only at the first separator, so the comparison skips the date
		// column and keeps the text and details together.
		assertEquals("Access denied - unknown card | Main entrance, 99:00001, Head office", rows.get(0).split(" \\| ", 2)[1]);
		assertEquals(R.drawable.ic_color_1, colour(0));

		// The right navbar button on the events page opens the search view. The query "DENIED"
		// returns both events whose text holds "denied" in lower case, so the match ignores case.
		page(R.id.lv_events).findViewById(R.id.btn_navbar_right).performClick();
		type(main, R.id.et_searchview, "DENIED");
		click(main, R.id.btn_searchview_go);
		rows = rows();
		assertEquals(2, rows.size());
		assertEquals("Access denied - unknown card", rows.get(0).split(" \\| ")[1]);
		assertEquals("Access denied - card invalid", rows.get(1).split(" \\| ")[1]);

		// Leaving the search view brings back the full list of 9.
		click(main, R.id.iv_searchview_back);
		assertEquals(9, rows().size());
	}

	@Test
	public void tappingAnEventShowsItsDetail() {
		ListView list = (ListView) main.findViewById(R.id.lv_events);
		// Called only to lay out the list so that child 2 exists. Because the header is at
		// position 0, position 2 is the second event.
		rows();
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		TestApp.idle();

		// The navbar title is read from the page that holds the detail views, not from the events
		// page.
		assertEquals(string(R.string.event), pageText(R.id.tv_detailevent_title, R.id.tv_navbar_fav));
		assertEquals("3/4/2025 1:30:21 PM", text(main, R.id.tv_detailevent_title));
		assertEquals("Access granted", text(main, R.id.tv_detailevent_subtitle));
		assertEquals("Cold room, Frank Lee, 15:00044, Warehouse", text(main, R.id.tv_detailevent_description));
		ImageView colour = (ImageView) main.findViewById(R.id.iv_detailevent_colorstate);
		assertEquals(R.drawable.ic_color_3, shadowOf(colour.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The main screen recreated (its state saved, as on a configuration change) keeps the events
	 * tab, and its tabs go on working on the pages shown.
	 */
	@Test
	public void aRecreatedMainScreenKeepsTheEventsTab() {
		Bundle saved = new Bundle();
		// Saves state as the framework would on a configuration change; setup(saved) then runs the
		// new activity through create and resume with that bundle and the same intent.
		new Instrumentation().callActivityOnSaveInstanceState(main, saved);
		main = Robolectric.buildActivity(MainTabsActivity.class, main.getIntent()).setup(saved).get();
		TestApp.idle();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(8, rows().size());
		// Going to tab 3 and back shows that tab switching still works on the recreated screen.
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		TestApp.idle();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		TestApp.idle();
		assertEquals(8, rows().size());
	}
}
