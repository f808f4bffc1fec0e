package com.belrinex.kantech2in1;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.PagerAdapter;

import static com.belrinex.kantech2in1.TestApp.idle;

/**
 * The phone main screen as the operations tests use it: the page shown in the tab pager, the
 * operations grid, list rows and the favourites tables.
 */
final class OperationsScreen {

	/**
	 * Child positions of the cells in the operations grid.
	 */
	static final int DOORS = 0, RELAYS = 1, ELEVATORS = 2, INPUTS = 3;

	final MainTabsActivity main;

	OperationsScreen(MainTabsActivity main) {
		this.main = main;
	}

	/** The view of the fragment the pager shows now. */
	View page() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.tabviewpager);
		return ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	View view(int id) {
		// Looks only inside the page the pager shows now.
		return page().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		// Waits for the work the click posted, so the page shows its outcome.
		idle();
	}

	/**
	 * Sets the whole text at once, with no wait between characters.
	 */
	void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Taps a cell of the operations grid: DOORS, RELAYS, ELEVATORS or INPUTS. */
	void open(int cell) {
		((GridView) view(R.id.grid_operation)).getChildAt(cell).findViewById(R.id.iv_gridcell).performClick();
		idle();
	}

	ListView list() {
		return (ListView) view(R.id.lv_obj);
	}

	/** "title|subtitle|description" of each row of the list. */
	String rows() {
		ListView list = list();
		StringBuilder b = new StringBuilder();
		// Each row is built afresh, with no recycled view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			b.append(i == 0 ? "" : ", ").append(cell(row));
		}
		return b.toString();
	}

	/** "title|subtitle|description" of a row or of a status page's head. */
	static String cell(View v) {
		return ((TextView) v.findViewById(R.id.tv_fav_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_fav_subtitle)).getText()
				+ "|" + ((TextView) v.findViewById(R.id.tv_fav_description)).getText();
	}

	void tapRow(int position) {
		ListView list = list();
		// The position also serves as the row id passed to the listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Types into the time field one key at a time, as a keyboard does. */
	void keys(String digits) {
		EditText edit = (EditText) view(R.id.btn_unlock_time);
		for (char c : digits.toCharArray()) {
			edit.append(String.valueOf(c));
			// Idling after each key lets whatever the field does on a key run before the next one.
			// Six digits end as hh:mm:ss, for example 000005 as 00:00:05.
			idle();
		}
	}

	/** Shows another tab and comes back, which fills the operations page again. */
	void leaveAndComeBack() {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		idle();
		tabs.setCurrentTab(0);
		idle();
	}

	/** The last command sent, e.g. "LockDoor?sdKey=K&id=102", with K for the session key. */
	static String lastCommand() {
		String last = null;
		for (String line : TestApp.server.requests()) {
			// Only PUT requests count as commands; list loads are GETs.
			if (line.startsWith("PUT ")) {
				last = line;
			}
		}
		// null when no command has been sent.
		return last == null ? null : last.replace("PUT /smartservice/", "").replace(StaticDatas.SessionKey, "K");
	}

	/** The _id values of the user's rows in a favourites table, e.g. "102" or "151@1" for Elevators. */
	static String favorites(String table) {
		DBAdapter db = DBAdapter.getInstance(TestApp.context());
		db.open(0);
		boolean elevators = table.equals("Elevators");
		Cursor c = db.searchEntry(true, table, elevators ? new String[] { "_id", "siteID" } : new String[] { "_id" }, "username = ?",
				new String[] { TestApp.USER }, null, null, null, null);
		StringBuilder b = new StringBuilder();
		// Rows are joined with commas, and Elevators rows add @ and the site id.
		for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
			b.append(i == 0 ? "" : ",").append(c.getString(0)).append(elevators ? "@" + c.getString(1) : "");
		}
		c.close();
		db.close();
		return b.toString();
	}
}
