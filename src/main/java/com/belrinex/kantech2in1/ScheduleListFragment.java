/*
 * Shows the schedules of a site picked in a spinner and remembers each user's last picked site in
 * the local SiteChoice table. The host must implement ScheduleListListener: the fragment asks it
 * for sites and schedules and takes the lists back through refreshSites and refreshSchedules. Each
 * site selection saves the site and then requests its schedules. The add button and item clicks
 * are refused with an alert when StaticDatas.CardRight contains the NONE right's name. Spinner and
 * list positions index listSites and curListSchedule directly, so both lists must stay in the
 * order their adapters were built from.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTSchedule;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScheduleListFragment extends Fragment {

	///// UI attributes /////
	ListView list;
	/**
	 * The selected position indexes listSites; it is INVALID_POSITION while the spinner has no
	 * items.
	 */
	Spinner sp;
	SchedulesAdapter adapter;
	View mContentView;

	/****** schedule attributes ********/
	ArrayList<KTSchedule> curListSchedule;
	ArrayList<KTSite> listSites;

	/****** listener ********/
	ScheduleListListener mListener;

	static final int REQUEST_DETAIL_SHCEDULE = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ScheduleListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting empty lets the adapter report zero rows and the guards see no site before any
		// data arrives.
		curListSchedule = new ArrayList<KTSchedule>();
		listSites = new ArrayList<KTSite>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.operations_objectslist_view,
				null);
		Resources r = getResources();

		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.schedule));

		// right button adds a new schedule
		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		btn.setBackgroundResource(R.drawable.ic_add);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding is refused when the user's card rights include the NONE right. This is
				// the same check used for item clicks. Nothing is added while no site is selected
				// (-1): none loaded yet, or none exists.
				if(!StaticDatas.CardRight.contains(Utils.AccessExtendedRights.NONE.name())) {
					if (sp.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
						mListener.addNewSchedule(listSites.get(sp
							.getSelectedItemPosition()).getId());
				} else{
					Utils.showSimpleAlert(getActivity(), null, null,
							getResources().getString(
							R.string.msg_securityrestricted));
				}
			}
		});

		Button btn1 = (Button) mContentView.findViewById(R.id.btn_navbar_left);
		// Hidden with INVISIBLE rather than GONE, so the navbar keeps its layout.
		btn1.setVisibility(View.INVISIBLE);

		sp = (Spinner) mContentView.findViewById(R.id.sp_obj_gatesite);
		list = (ListView) mContentView.findViewById(R.id.lv_obj);
		// The adapter holds no copy and reads curListSchedule on each call.
		adapter = new SchedulesAdapter(inflater);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same rights check as the add button. The row position picks the schedule and the
				// spinner position picks the site.
				if(!StaticDatas.CardRight.contains(Utils.AccessExtendedRights.NONE.name()))
					mListener.OnScheduleItemClicked(curListSchedule
						.get(position).getId(), listSites.get(sp
						.getSelectedItemPosition()).getId());
				else{
					Utils.showSimpleAlert(getActivity(), null, null,
							getResources().getString(
							R.string.msg_securityrestricted));
				}
			}
		});

		return mContentView;
	}

	/**
	 * Request update data
	 */
	public void updateData(boolean forceRefresh) {
		if (forceRefresh) {
			mListener.refreshSiteList();
		} else {
			int i = sp.getSelectedItemPosition();
			if (i != AdapterView.INVALID_POSITION)
				mListener.requestSchedules(listSites.get(i).getId(), false);
		}

	}

	public void refreshSchedules() {
		// The adapter reads the field directly, so notifying it is enough to redraw.
		adapter.notifyDataSetChanged();
	}

	public void refreshSchedules(ArrayList<KTSchedule> schedules) {
		// Replaces the list reference without copying it.
		this.curListSchedule = schedules;
		refreshSchedules();
	}

	/**
	 * Prepare the content for site list
	 */
	public void refreshSites(ArrayList<KTSite> array) {
		// Copies the elements into a new list, so later changes to the caller's list do not shift
		// the spinner positions.
		this.listSites = new ArrayList<KTSite>();
		listSites.addAll(array);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < listSites.size(); i++) {
			list.add(listSites.get(i).getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.white_spinner_textview_center, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The choice is saved before the schedules are requested, so it is already stored
				// if the request fails.
				saveSelectedSite(listSites.get(position).getId());
				mListener.requestSchedules(listSites.get(position).getId(),
						false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// A saved id that matches no site leaves index at 0, which selects the first site. With
		// nothing saved, performClick opens the dropdown so the user must pick.
		String pos = retrieveSelectedSite();
		if (pos != null) {
			int index = 0;
			for (int i = 0; i < listSites.size(); i++) {
				if (listSites.get(i).getId().equals(pos)) {
					index = i;
					break;
				}
			}
			sp.setSelection(index, true);
		} else {
			sp.performClick();
		}
	}

	/**
	 * Upserts the row keyed by username and type 'schedule'. The username comes from LoginInfos
	 * and is "" when absent. It returns true when the insert yields a row id or when updateEntry
	 * reports success.
	 */
	public boolean saveSelectedSite(String index) {
		SharedPreferences Login_info = getActivity()
				.getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		String username = Login_info.getString(
				"username", "");

		boolean rs = false;
		boolean ifInsert = true;

		DBAdapter db = DBAdapter.getInstance(getActivity()
				.getApplicationContext());
		db.open(1);
		Cursor cTemp = db.searchEntry(true, "SiteChoice",
				new String[] { "siteIndex" }, "username=" + DatabaseUtils.sqlEscapeString(username)
						+ " AND type='schedule'", null, null, null, null, null);
		// Any existing row switches to an update, so repeated saves do not add a second row for
		// this user and type.
		if (cTemp.getCount() != 0)
			ifInsert = false;
		cTemp.close();

		ContentValues value = new ContentValues();
		if (ifInsert) {
			value.put("username", username);
			value.put("type", "schedule");
			value.put("siteIndex", index);
			long rowId = db.insertEntry("SiteChoice", value);
			if (rowId != -1)
				rs = true;
		} else {
			value.put("siteIndex", index);
			rs = db.updateEntry("SiteChoice", value, "username=" + DatabaseUtils.sqlEscapeString(username)
					+ " AND type='schedule'");
		}
		db.close();
		return rs;
	}

	/**
	 * Runs the same lookup as saveSelectedSite and returns the stored site id, or null when no row
	 * exists.
	 */
	public String retrieveSelectedSite() {
		String index = null;
		SharedPreferences Login_info = getActivity()
				.getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		String username = Login_info.getString(
				"username", "");

		DBAdapter db = DBAdapter.getInstance(getActivity()
				.getApplicationContext());
		db.open(0);
		Cursor cTemp = db.searchEntry(true, "SiteChoice",
				new String[] { "siteIndex" }, "username=" + DatabaseUtils.sqlEscapeString(username)
						+ " AND type='schedule'", null, null, null, null, null);
		if (cTemp.getCount() != 0) {
			index = cTemp.getString(0);
		}
		cTemp.close();
		db.close();
		return index;
	}

	////////////////////// Adapter //////////////////////////

	private class ViewHolder {
		TextView title;
	}

	private class SchedulesAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public SchedulesAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		public int getCount() {
			return curListSchedule.size();
		}

		public Object getItem(int position) {
			return curListSchedule.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just positions; clicks look schedules up by position.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A row is inflated only when no recycled view is given; otherwise its holder is taken
			// from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_cell, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_simplelistcell_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			KTSchedule aSchedule = curListSchedule.get(position);
			// Under French (language code "fr"), the second name is shown unless it is blank.
			if (Locale.getDefault().getLanguage().equals("fr")) {
				if (aSchedule.getSecondName().trim().equals(""))
					holder.title.setText(aSchedule.getName());
				else
					holder.title.setText(aSchedule.getSecondName());
			} else {
				holder.title.setText(aSchedule.getName());
			}

			return convertView;
		}
	}

	//////////////// listener to access ////////////////
	public interface ScheduleListListener {
		public void requestSchedules(String siteId, boolean forceRefresh);

		public void refreshSiteList();

		public void OnScheduleItemClicked(String scheduleId, String siteId);

		public void addNewSchedule(String siteId);
	}
}
