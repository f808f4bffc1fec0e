package com.belrinex.kantech2in1;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.belrinex.kantech2in1.TestApp.sent;
import static com.belrinex.kantech2in1.TestApp.string;
import static org.junit.Assert.assertEquals;

/** The tablet main screen: each part of its left menu, shown in the split panes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

	private static final int OPERATIONS = 0, EVENTS = 1, CARDS = 2, REPORTS = 3, FAVORITES = 4, SETTINGS = 5;
	private MainSplitActivity main;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		LoginActivity login = TestApp.firstStart();
		TestApp.login(login, TestApp.USER, TestApp.PASSWORD);
		main = TestApp.next(login, MainSplitActivity.class);
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	/** Taps the row at that place of the left menu, counting the rows of the open groups. */
	private void menu(int row) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_mainsplit_left);
		list.performItemClick(list.getChildAt(row), row, 0);
		TestApp.idle();
	}

	/** The page a pane shows, or null when the pane is hidden. */
	private View pane(int pager) {
		TestApp.idle();
		ViewPager pages = (ViewPager) main.findViewById(pager);
		for (int i = 0; pages.getVisibility() == View.VISIBLE && i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
				return pages.getChildAt(i);
			}
		}
		return null;
	}

	private String title(int pager, int id) {
		return ((TextView) pane(pager).findViewById(id)).getText().toString();
	}

	private void tap(int list, int position) {
		ListView rows = (ListView) pane(R.id.vp_right_left).findViewById(list);
		rows.performItemClick(rows.getChildAt(position), position, 0);
		TestApp.idle();
	}

	@Test
	public void loginOpensTheSplitScreenOnTheDashboard() {
		assertEquals(6, ((ExpandableListView) main.findViewById(R.id.list_mainsplit_left)).getCount());
		assertEquals(string(R.string.tab_0), title(R.id.vp_right, R.id.tv_navbar));
		assertEquals(null, pane(R.id.vp_right_left));
	}

	@Test
	public void operationsShowEachListBesideTheStatusOfItsTappedRow() {
		menu(OPERATIONS);
		String[] lists = { "Doors", "Relays", "Elevators", "Inputs" };
		int[] titles = { R.string.doorstatus, R.string.relaystatus, R.string.elevatorstatus, R.string.inputstatus };
		for (int i = 0; i < lists.length; i++) {
			menu(OPERATIONS + 1 + i);
			assertEquals(1, sent("GET /smartservice/Sites/1/" + lists[i]));
			assertEquals(null, pane(R.id.vp_right_right));
			tap(R.id.lv_obj, 0);
			assertEquals(string(titles[i]), title(R.id.vp_right_right, R.id.tv_navbar_fav));
		}
		pane(R.id.vp_right_left).findViewById(R.id.btn_navbar_left).performClick();
		assertEquals(string(R.string.tab_0), title(R.id.vp_right, R.id.tv_navbar));
	}
}
