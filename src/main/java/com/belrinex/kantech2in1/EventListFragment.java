/*
 * Shows the shared event list newest first in a pull-to-refresh list, with a search bar that
 * filters it by keyword. New events arrive through refreshEvents(ArrayList). Pulling the list,
 * tapping the search go button or closing the search bar only call refreshEventList on the host
 * activity, which does the reloading. StaticDatas.arrEvents, curListEvent and backUpListEvent can
 * all point at the same list object. curListEvent is what the adapter draws, and a search replaces
 * it with a filtered copy built from backUpListEvent. onAttach must run first so that mListener is
 * set, and onCreateView must run before any refresh, because the refresh methods use the views it
 * finds.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTEvent;
import com.belrinex.kantech2in1.utils.PullToRefreshListView;

import java.util.ArrayList;

public class EventListFragment extends Fragment {

	private String TAG = "EventListFragment";

	EventListListener mListener;
	PullToRefreshListView list;
	EventsAdapter adapter;

	/**
	 * The list the adapter draws. After a search it holds only the matches; otherwise it is the
	 * same object as StaticDatas.arrEvents.
	 */
	ArrayList<KTEvent> curListEvent;
	/**
	 * The unfiltered list that each search starts from. refreshEvents(ArrayList) points it at the
	 * shared event list, and opening the search bar replaces it with a new empty list.
	 */
	ArrayList<KTEvent> backUpListEvent;

	View mContentView;
	ListView listSimple;

	private LinearLayout layoutSearch;

	/**
	 * Throws a ClassCastException at once if the host activity does not implement
	 * EventListListener, since every refresh and item click goes through mListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (EventListListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!");
		}
	}

	/**
	 * Creates the shared static list if it is absent, so getCount never reads null. curListEvent
	 * then aliases that list, so events later appended to it appear here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StaticDatas.arrEvents == null) {
			StaticDatas.arrEvents = new ArrayList<KTEvent>();
		}
		curListEvent = StaticDatas.arrEvents;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.events_view, null);

		Resources res = getResources();

		layoutSearch = (LinearLayout) mContentView
				.findViewById(R.id.ll_events_search);
		TextView tvTitle = (TextView) mContentView.findViewById(R.id.tv_navbar);
		tvTitle.setText(res.getString(R.string.tab_1));

		Button btnNavbarRight = (Button) mContentView
				.findViewById(R.id.btn_navbar_right);
		btnNavbarRight.setBackgroundResource(R.drawable.ic_search_tab);
		btnNavbarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		Button btnNavbarLeft = (Button) mContentView
				.findViewById(R.id.btn_navbar_left);
		btnNavbarLeft.setVisibility(View.INVISIBLE);

		final EditText edit = (EditText) mContentView
				.findViewById(R.id.et_searchview);
		// This is the same view id as btnNavbarRight, so this listener replaces the empty one set
		// above, and the navbar button opens the search bar.
		Button btnRight = (Button) mContentView
				.findViewById(R.id.btn_navbar_right);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backUpListEvent = new ArrayList<KTEvent>();
				layoutSearch.setVisibility(View.VISIBLE);
				edit.performClick();
				edit.requestFocus();
			}
		});

		ImageButton imgBtnBackSearch = (ImageButton) mContentView
				.findViewById(R.id.iv_searchview_back);
		imgBtnBackSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bar is hidden before the reload on purpose: refreshEvents(ArrayList) checks
				// layoutSearch.isShown(), and with the bar gone it redraws the unfiltered list
				// instead of searching.
				layoutSearch.setVisibility(View.GONE);
				mListener.refreshEventList();
			}
		});

		Button btnSearchGo = (Button) mContentView
				.findViewById(R.id.btn_searchview_go);

		btnSearchGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Filtering happens only when new data reaches refreshEvents(ArrayList) while the
				// bar is shown; this button just asks the host to reload.
				mListener.refreshEventList();
			}
		});

		list = (PullToRefreshListView) mContentView.findViewById(R.id.lv_events);

		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			

			public void onRefresh() {
				// Do work to refresh the list here.
				mListener.refreshEventList();
			}
		});

		adapter = new EventsAdapter(inflater);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// With 5 events, arg2 of 1 gives index 4, which is the item getView draws at
				// adapter index 0. The click position is therefore read as one ahead of the
				// adapter index.
				Log.d(TAG, "onItemClic");
				// events are listed in reverse order
				mListener.OnEventItemClicked(curListEvent.get(curListEvent.size()-arg2));
			}
		});

		return mContentView;
	}

	/**
	 * Hides the soft keyboard for the search field, then filters through performSearch.
	 * refreshEvents(ArrayList) calls it when the search bar is visible.
	 */
	private void serach() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		EditText edit = (EditText) mContentView.findViewById(R.id.et_searchview);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

		// call performSearch
		performSearch();
	}

	public interface EventListListener {
		public void OnEventItemClicked(KTEvent aEvent);

		public void showDash();

		public void refreshEventList();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Resets curListEvent to the unfiltered backup before filtering, so each keyword is matched
	 * against all events rather than against the previous search's matches.
	 */
	public void performSearch() {
		EditText edit = (EditText) mContentView.findViewById(R.id.et_searchview);
		String keyWord = edit.getText().toString().trim();

		curListEvent = backUpListEvent;
		doSearch(keyWord);
	}

	/**
	 * Keeps, in their original order, the events whose date, description or any of the four
	 * elements contains the keyword, ignoring case. For example, "door" matches a description
	 * "Door Forced". The result replaces curListEvent, and the list is redrawn.
	 */
	public void doSearch(String keyWord) {
		Log.d(TAG, "keyWord=" + keyWord);
		if (keyWord != "") {
			ArrayList<KTEvent> arr = new ArrayList<KTEvent>();

			for (int i = 0; i < curListEvent.size(); i++) {
				KTEvent event = curListEvent.get(i);
				if (event.getDate().toUpperCase().contains(keyWord.toUpperCase())
						|| (event.getDescription().toUpperCase()
								.contains(keyWord.toUpperCase()))
						|| (event.getFirstElement().toUpperCase()
								.contains(keyWord.toUpperCase()))
						|| (event.getSecondElement().toUpperCase()
								.contains(keyWord.toUpperCase()))
						|| (event.getThirdElement().toUpperCase()
								.contains(keyWord.toUpperCase()))
						|| (event.getFourthElement().toUpperCase()
								.contains(keyWord.toUpperCase()))) {
					arr.add(curListEvent.get(i));
				}
			}
			curListEvent = arr;
		} else {
			curListEvent = backUpListEvent;
		}
		refreshEvents();
	}

	public void updateData() {
		mListener.refreshEventList();
	}

	/**
	 * Redraws the rows from curListEvent and tells the pull-to-refresh list that its refresh is
	 * complete.
	 */
	public void refreshEvents(){
		adapter.notifyDataSetChanged();
		list.onRefreshComplete();
	}

	/**
	 * Adopts the incoming events as StaticDatas.arrEvents, or appends them to it. Appending keeps
	 * the same list object, so a curListEvent that already aliases it sees them. Both curListEvent
	 * and backUpListEvent are then pointed at that list, and a visible search bar re-applies the
	 * keyword to it.
	 */
	public void refreshEvents(ArrayList<KTEvent> array) {
		if (StaticDatas.arrEvents == null) {
			StaticDatas.arrEvents = array;
		}else{
			StaticDatas.arrEvents.addAll(array);
		}
		
		// This is false only when both the shared list and array were null.
		if (StaticDatas.arrEvents != null) {
			curListEvent = StaticDatas.arrEvents;
			backUpListEvent = StaticDatas.arrEvents;
			if (layoutSearch.isShown()) {
				serach();
			} else {
				refreshEvents();
			}
		}
	}

	/**
	 * With 3 events, position 0 draws index 2 and position 2 draws index 0, so the last element of
	 * curListEvent is at the top.
	 */
	private class EventsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EventsAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		/**
		 * Swaps the fragment's curListEvent, which every adapter method reads; the rows change
		 * only after notifyDataSetChanged.
		 */
		public void refreshData(ArrayList<KTEvent> array) {
			curListEvent = array;
		}

		public int getCount() {
			return curListEvent.size();
		}

		// items are shown newest first, so positions are mirrored
		public Object getItem(int position) {
			return curListEvent.get(curListEvent.size()-position-1);
		}

		/**
		 * Returns the list index, not the position, as the row id.
		 */
		public long getItemId(int position) {
			return curListEvent.size()-position-1;
		}

		/**
		 * The holder caches a row's child views on its first inflate, so recycled rows skip
		 * findViewById.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			int position = curListEvent.size()-index-1;
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.event_cell, null);

				holder = new ViewHolder();

				holder.colorState = (ImageView) convertView.findViewById(R.id.iv_event_colorstate);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_event_title);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.tv_event_subtitle);
				holder.description = (TextView) convertView
						.findViewById(R.id.tv_event_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			KTEvent aEvent = curListEvent.get(position);

			holder.title.setText(aEvent.getDate());
			holder.subtitle.setText(aEvent.getDescription());

			// A color with no image (0) clears the recycled view's previous image, so a row never
			// keeps the color of an event shown earlier.
			if (EventDetailFragment.imgRessourceFromColorNumber(aEvent
					.getColor()) != 0) {
				holder.colorState
						.setImageResource(EventDetailFragment.imgRessourceFromColorNumber(aEvent
								.getColor()));
			} else {
				holder.colorState.setImageDrawable(null);
			}

			// Joins the non-empty elements with ", ". Empty ones are skipped, and the leading ", "
			// that an empty first element leaves is dropped.
			String elements = ((aEvent.getFirstElement()
					.equalsIgnoreCase("") ? "" : aEvent.getFirstElement())
					+ (aEvent.getSecondElement().equalsIgnoreCase("") ? ""
							: ", " + aEvent.getSecondElement())
					+ (aEvent.getThirdElement().equalsIgnoreCase("") ? ""
							: ", " + aEvent.getThirdElement())
					+ (aEvent.getFourthElement().equalsIgnoreCase("") ? ""
							: ", " + aEvent.getFourthElement())
					);
			// For example, elements "", "Zone A", "" and "Gate" build ", Zone A, Gate", which is
			// shown as "Zone A, Gate".
			holder.description.setText(elements.startsWith(", ") ? elements.substring(2) : elements);

			return convertView;
		}

		private class ViewHolder {
			ImageView colorState;
			TextView title;
			TextView subtitle;
			TextView description;
		}

	}

}
