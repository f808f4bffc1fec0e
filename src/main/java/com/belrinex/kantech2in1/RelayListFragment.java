/*
 * Shows the relays of one site in a list, with a site spinner on top and a search bar that filters
 * by name. The host activity must implement RelayListListener and supplies sites through
 * refreshSites and relays through refreshRelays(ArrayList). Choosing a site saves it per user in
 * the SiteChoice table and asks the activity to reload relays for that site id. Each new relay
 * list starts one ComponentStateRequestTask per relay behind a progress dialog, and the list is
 * redrawn once every request has called back, whether it succeeded or failed. curListRelay is the
 * one list that both the fragment and RelaysAdapter read, so filtering or restoring it only needs
 * a notifyDataSetChanged.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTRelay;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.util.ArrayList;
import java.util.List;

public class RelayListFragment extends Fragment implements ComponentStateRequestTask.ComponentStateRequestListener {
	
	/**
	 * Number of state requests from the current refresh that have not yet reported back;
	 * refreshStates sets it to the list size and both callbacks decrement it.
	 */
	private int compteurTasks;
	protected ProgressDialog progressDialog;
	// The state requests of the last refresh; those of an earlier one are detached when it starts.
	private ArrayList<ComponentStateRequestTask> stateTasks = new ArrayList<ComponentStateRequestTask>();

	/**
	 * Callbacks the host activity must provide; onAttach casts the activity to this type and
	 * throws ClassCastException if it does not implement it.
	 */
	public interface RelayListListener{
		public void showDash();
		public void refreshSiteList();
		public void refreshRelayList();
		public void refreshRelayList(String siteId);
		public void OnRelayItemClicked(KTRelay aRelay);
	}
	
	RelayListListener mListener;
	
	RelaysAdapter adapter;
	View mContentView;
	
	Spinner sp;
	/**
	 * The list the adapter and item clicks read; a search replaces it with a filtered list, so its
	 * positions always match the rows on screen.
	 */
	ArrayList<KTRelay> curListRelay;
	/**
	 * Kept in the same order as the spinner entries, so a spinner position indexes the matching
	 * site and its id.
	 */
	ArrayList<KTSite> listSites;
	/**
	 * The full list to restore when the search bar is closed.
	 */
	ArrayList<KTRelay> backUpListRelay;
	ListView list;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (RelayListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		curListRelay = new ArrayList<KTRelay>();
		listSites = new ArrayList<KTSite>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.operations_objectslist_view,
				null);
		
		Resources r = getResources();
		
		TextView title = (TextView)mContentView.findViewById(R.id.tv_navbar);
		title.setText(r.getString(R.string.relay));
		
		// The left navbar button exists only in some layouts; whether it is there selects the tab
		// or plain variant of the icons.
		boolean isTab = false;
		
		Button btn = (Button)mContentView.findViewById(R.id.btn_navbar_left);
		
		if(btn != null)
		{
			isTab = true;
			btn.setBackgroundResource(R.drawable.ic_dash_tab);
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.showDash();				
				}
			});
		}
		
		// The right navbar button is always made visible and opens the search bar.
		btn = (Button)mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		
		if(isTab) btn.setBackgroundResource(R.drawable.ic_search_tab);
		else
			btn.setBackgroundResource(R.drawable.ic_search);
		
		final EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
		final LinearLayout layoutSearch = (LinearLayout)mContentView.findViewById(R.id.ll_obj_search);
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Keeps the list as it was before filtering so the back button can restore it.
				// doSearch later replaces curListRelay with a new list instead of changing it in
				// place, so this saved list stays whole. While the search bar is open the list may
				// already be filtered, so the backup is kept.
				if (layoutSearch.getVisibility() != View.VISIBLE) {
					backUpListRelay = new ArrayList<KTRelay>();
					backUpListRelay = curListRelay;
				}
				layoutSearch.setVisibility(View.VISIBLE);
				edit.performClick();				
			}
		});
		
		ImageButton imgB = (ImageButton)mContentView.findViewById(R.id.iv_searchview_back);
		imgB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the search restores the saved list and only redraws it; no new state
				// requests are made.
				layoutSearch.setVisibility(View.GONE);
				if(backUpListRelay != null)
				{
					curListRelay = backUpListRelay;
				}
				refreshRelays();
			}
		});
		
		btn = (Button)mContentView.findViewById(R.id.btn_searchview_go);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				performSearch();
			}
		});
		
		sp = (Spinner)mContentView.findViewById(R.id.sp_obj_gatesite);		
		
		list = (ListView)mContentView.findViewById(R.id.lv_obj);
		adapter = new RelaysAdapter(inflater);
		list.setAdapter(adapter);
		// Only relays whose isExist() is true are passed on to the activity; the other rows are
		// shown but a click on them does nothing.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				KTRelay aRelay = curListRelay.get(position);
				
				if(aRelay.isExist())
					mListener.OnRelayItemClicked(curListRelay.get(position));			
			}		
		});
		
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Upserts the chosen site id for the logged-in user. It looks for a SiteChoice row with this
	 * username and type 'relay', inserts one if none exists, and otherwise updates that row's
	 * siteIndex. It returns false when the insert yields -1, or else the result of updateEntry.
	 */
	public boolean saveSelectedSite(String index)
	{
		boolean result = true;
		boolean ifInsert = true;
		
		String username = getActivity().getSharedPreferences(
				"LoginInfos", Context.MODE_PRIVATE)
				.getString("username", "");
		
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(1);
		// The username comes from the LoginInfos preferences and is quoted with sqlEscapeString
		// before it is placed in the selection string.
		Cursor cTemp = db.searchEntry(true, "SiteChoice", 
				new String[]{"siteIndex"}, "username = "
				+ DatabaseUtils.sqlEscapeString(username) + " AND type = 'relay'", null, null, null, null, null);
		
		if(cTemp.getCount() != 0)
		{
			ifInsert = false;
		}
		cTemp.close();
		
		ContentValues value = new ContentValues();
		
		if(ifInsert)
		{
			value.put("username", username);
			value.put("type", "relay");
			value.put("siteIndex", index);
			
			if(db.insertEntry("SiteChoice", value) != -1) 
				result = true;
			else result = false;
		}
		else
		{
			value.put("siteIndex", index);
			result = db.updateEntry("SiteChoice", value, "username = "
					+ DatabaseUtils.sqlEscapeString(username) + " AND type = 'relay'");
		}
		
		db.close();
		return result;
	}
	
	/**
	 * Reads back the site id that saveSelectedSite stored for the same username and type, or null
	 * when no such row exists.
	 */
	public String retrieveSelectedSite()
	{
		String result = null;
		
		String username = getActivity().getSharedPreferences(
				"LoginInfos", Context.MODE_PRIVATE)
				.getString("username", "");
		
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
		Cursor cTemp = db.searchEntry(true, "SiteChoice", 
				new String[]{"siteIndex"}, "username = "
				+ DatabaseUtils.sqlEscapeString(username) + " AND type = 'relay'", null, null, null, null, null);
		
		if(cTemp.getCount() != 0)
		{
			result = cTemp.getString(0);
		}
		db.close();
		cTemp.close();
		
		return result;
	}
	
	public void performSearch()
	{
		EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
		
		String keyword = edit.getText().toString();
		
		doSearch(keyword);
	}
	
	/**
	 * Case-insensitive substring match of each relay name against the list now shown. For example,
	 * the keyword "gate" keeps "Main GATE" and drops "Door 2", and an empty keyword keeps every
	 * relay. Repeated searches narrow the list that is already filtered, while the backup taken
	 * when the bar opened stays whole because a new list is assigned.
	 */
	public void doSearch(String keyword)
	{
		ArrayList<KTRelay> arr = new ArrayList<KTRelay>();
		for(int i = 0; i < curListRelay.size(); i++)
		{
			if(curListRelay.get(i).getName().toUpperCase().contains(keyword.toUpperCase()))
			{
				arr.add(curListRelay.get(i));
			}
		}
		
		curListRelay = arr;
		refreshRelays();
	}
	
	public void updateData() {
		mListener.refreshSiteList();
	}
	
	public void refreshRelays()
	{
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Entry point for a newly loaded relay list. The current list and the backup both point to it,
	 * so closing a later search returns to this list; then the states are fetched.
	 */
	public void refreshRelays(ArrayList<KTRelay> array)
	{
		// refresh states here
		
		this.curListRelay = array;
		this.backUpListRelay = array;
		refreshStates();
	}
	
	/**
	 * Shows the loading dialog and starts one state request per relay. With an empty list nothing
	 * is requested, and the list is redrawn and the dialog closed at once.
	 */
	private void refreshStates()
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("");
		progressDialog.setMessage(getActivity().getResources().getString(R.string.msg_load));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		progressDialog.show();
		
		// The counter is set before any task starts, and requests of an earlier refresh still
		// running no longer call back, so a callback can never see a stale count.
		for (ComponentStateRequestTask task : stateTasks)
			task.setListener(null);
		stateTasks.clear();
		compteurTasks = curListRelay.size();
		
		if(compteurTasks > 0) {
			for (int i = 0; i < curListRelay.size(); i++) {
				KTRelay aRelay = curListRelay.get(i);
				// Request parameters: the service URL, a query string carrying this relay's id and
				// the session key, and the HTTP method.
				String[] params = {
						StaticDatas.WebServiceUrl+"ComponentsStates",
						"type="+""+"&"+"ids="+aRelay.getId()+"&"+
								"sdKey="+StaticDatas.SessionKey,
								"GET"
				};
				// The handler is given the relay itself and this fragment as the listener, so each
				// completion arrives in onComponentStateRequestFinished or
				// onComponentStateRequestFailed.
				ComponentStateRequestTask task = new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.RELAY, new ComponentStateXmlHandler("Relay", aRelay),this);
				stateTasks.add(task);
				task.execute(params);
			}
		}
		else
		{
			adapter.refreshData(curListRelay);
			refreshRelays();
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Rebuilds the spinner from the sites, installs the selection listener, and then restores the
	 * saved site.
	 */
	public void refreshSites(ArrayList<KTSite> array)
	{
		listSites = new ArrayList<KTSite>();
		listSites.addAll(array);
		
		List<String> list = new ArrayList<String>();
				
		for(int i = 0; i < listSites.size(); i++)
		{
			list.add(listSites.get(i).getName());
		}		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview_center, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
		
		// Each selection saves that site's id for the user and asks the activity to reload relays
		// for it.
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				saveSelectedSite(listSites.get(position).getId());
				mListener.refreshRelayList(listSites.get(position).getId());
				
				Log.e("saveSelectedSite", listSites.get(position).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		String pos = retrieveSelectedSite();
		
		if(pos != null)
		{
			// If the saved id is no longer among the sites, index stays 0 and the first site is
			// selected.
			int index = 0;
			for(int i = 0; i < listSites.size(); i++)
			{
				if(listSites.get(i).getId().equals(pos))
				{
					index = i;
					break;
				}
			}
			
			sp.setSelection(index);
		}
		else
		{
			Log.e("retrieveSelectedSite", "pso == null");
			// With no saved choice, the spinner is opened so the user picks a site, and that
			// selection is then saved through the listener above.
			sp.performClick();
		}
	}
	
	private class RelaysAdapter extends BaseAdapter{
	
		private LayoutInflater mInflater;
		
		/* Constructor */
		public RelaysAdapter(LayoutInflater inflator)
		{			
			mInflater = inflator; 
		}

		/**
		 * Writes the fragment's curListRelay field, because the adapter keeps no list of its own.
		 */
		public void refreshData(ArrayList<KTRelay> array)
		{
			curListRelay = array;
		}
		
		@Override
		public int getCount() {
			return curListRelay.size();
		}

		@Override
		public Object getItem(int position) {
			return curListRelay.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder tags, then fills in the name, a favorite star and
		 * the state line.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.favorite_cell, null);
				holder = new ViewHolder();				
				holder.symbol = (ImageView) convertView.findViewById(R.id.iv_fav_symbol);
				holder.title = (TextView) convertView.findViewById(R.id.tv_fav_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tv_fav_subtitle);
				holder.description = (TextView) convertView.findViewById(R.id.tv_fav_description);
				holder.imgTitle = (ImageView) convertView.findViewById(R.id.iv_fav_title);
				holder.imgSubtitle = (ImageView) convertView.findViewById(R.id.iv_fav_subtitle);
				holder.imgDescription = (ImageView) convertView.findViewById(R.id.iv_fav_description);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			KTRelay aRelay = curListRelay.get(position);
			
			holder.title.setText(aRelay.getName());			//TextView title
			
			// Favorite star: is this relay stored for the current user?
			DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
			db.open(0);
			// This lookup uses StaticDatas.curUser, not the LoginInfos username used for the site
			// choice; any matching row turns the star blue.
			Cursor cTemp = db.searchEntry(true, "Relays", 
					new String[]{"_id"}, "_id"
					+ "=" + DatabaseUtils.sqlEscapeString(String.valueOf(aRelay.getId())) + " AND username = " + DatabaseUtils.sqlEscapeString(StaticDatas.curUser), null, null, null, null, null);
			db.close();
			int length = cTemp.getCount();
			cTemp.close();
			

			if(length > 0)
			{
				holder.imgTitle.setImageResource(R.drawable.ic_star_blue);
			}
			else
			{
				holder.imgTitle.setImageResource(R.drawable.ic_star_grey);
			}
			
			Resources r = getResources();
			
			// For relays that exist, getActive() decides the look: 0 gives "inactive", a red ball
			// and the closed symbol, and any other value gives "active", a green ball and the open
			// symbol. Other relays get a blank state and the disconnect symbol.
			if(aRelay.isExist()){
				if(aRelay.getActive() == 0)
				{
					holder.description.setText(r.getString(R.string.inactive));
					holder.imgDescription.setImageResource(R.drawable.ic_ball_red);	
					holder.symbol.setImageResource(R.drawable.ic_relay_close);
					
				}else
				{
					holder.description.setText(r.getString(R.string.active));
					holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
					holder.symbol.setImageResource(R.drawable.ic_relay_open);
				}
			}else
			{
				holder.description.setText("");
				holder.imgDescription.setImageBitmap(null);
				holder.symbol.setImageResource(R.drawable.ic_relay_disconnect);
				  
			}
			
			return convertView;
		}
		
		/**
		 * Caches a row's subviews; the subtitle views are looked up but getView does not fill
		 * them.
		 */
		private class ViewHolder
		{
			TextView title, subtitle, description;
			ImageView imgTitle, imgSubtitle, imgDescription;
			ImageView symbol;
		}
	}

	/**
	 * Success and failure count down the same counter, so the dialog closes and the list is
	 * redrawn when the last request of the refresh reports back. For example, with 3 relays the
	 * third callback brings the counter from 1 to 0.
	 */
	@Override
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		compteurTasks--;

		if(compteurTasks == 0) {
			progressDialog.dismiss();
			if(curListRelay != null){
				adapter.refreshData(curListRelay);
				refreshRelays();
			}
		}
	}

	/**
	 * Counts down the same way as a success, so a failed request does not keep the dialog open.
	 */
	@Override
	public void onComponentStateRequestFailed() {
		compteurTasks--;
		if(compteurTasks == 0) {
			progressDialog.dismiss();
			if(curListRelay != null){
				adapter.refreshData(curListRelay);
				refreshRelays();
			}
		}
	}
}
