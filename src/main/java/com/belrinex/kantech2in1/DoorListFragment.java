/*
 * Lists the doors of a chosen site with their lock, open and reader states. The hosting activity
 * must implement DoorListListener; the fragment calls it to ask for site and door lists, and
 * refreshSites and refreshDoors(ArrayList) take those lists in. refreshSites fills the spinner and
 * restores the site saved for the user in the local SiteChoice table; picking a site saves it and
 * asks for that site's doors. refreshDoors(ArrayList) sends one state request per door behind a
 * progress dialog, and the list is redrawn when the count of awaited replies reaches zero. Search
 * filters curListDoor by name, and backUpListDoor keeps the unfiltered list so it can be restored.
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

import com.belrinex.kantech2in1.objects.KTDoor;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.util.ArrayList;
import java.util.List;

public class DoorListFragment extends Fragment implements ComponentStateRequestTask.ComponentStateRequestListener{
	
	private static final String TAG = "DoorListFragment";
	
	/**
	 * The list the adapter shows. refreshDoors, doSearch and the search-close button replace it
	 * whole and never edit it in place.
	 */
	ArrayList<KTDoor>curListDoor;
	/**
	 * The unfiltered list that closing search brings back. It is null until the first
	 * refreshDoors(ArrayList) or the first time search opens.
	 */
	ArrayList<KTDoor>backUpListDoor;
	ArrayList<KTSite> listSites;
	View mContentView;
	DoorListListener mListener;
	
	ListView list;
	DoorsAdapter adapter;
	Spinner sp;
	
	protected ProgressDialog progressDialog;
	/**
	 * The number of state replies still awaited for the current refresh. Both callbacks count it
	 * down, and reaching zero closes the dialog.
	 */
	private int compteurTasks;
	// The state requests of the last refresh; those of an earlier one are detached when it starts.
	private ArrayList<ComponentStateRequestTask> stateTasks = new ArrayList<ComponentStateRequestTask>();

	public interface DoorListListener{
		public void refreshDoorList();
		public void refreshDoorList(String siteID);
		public void refreshSiteList();
		public void OnDoorItemClicked(KTDoor obj);
		public void showDash();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
			// The cast fails at attach time, so a host that lacks the interface is caught at once
			// and not at its first callback.
			mListener = (DoorListListener)activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		curListDoor = new ArrayList<KTDoor>();
		listSites = new ArrayList<KTSite>();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);
		final Resources r = getResources();
		
		//----- TITLE & BACK -----
		TextView title = (TextView)mContentView.findViewById(R.id.tv_navbar);
		title.setText(r.getString(R.string.door));
		
		boolean isTab = false;
		Button btn = (Button)mContentView.findViewById(R.id.btn_navbar_left);
		// When the layout has a left navbar button, it becomes the dashboard button and isTab
		// selects the tab variant of the search icon below.
		if(btn != null){
			isTab = true;
			btn.setBackgroundResource(R.drawable.ic_dash_tab);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.showDash();
				}
			});
		}
		//----- SEARCH -----
		final EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
		final LinearLayout layoutSearch = (LinearLayout)mContentView.findViewById(R.id.ll_obj_search);
		btn = (Button)mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		if(isTab){
			btn.setBackgroundResource(R.drawable.ic_search_tab);
		} else{
			btn.setBackgroundResource(R.drawable.ic_search);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same reference as curListDoor, not a copy. doSearch assigns a new
				// list to curListDoor, so the backup still holds the unfiltered list. While the
				// search bar is open the list may already be filtered, so the backup is kept.
				if(layoutSearch.getVisibility() != View.VISIBLE){
					backUpListDoor = new ArrayList<KTDoor>();
					backUpListDoor = curListDoor;
				}
				
				layoutSearch.setVisibility(View.VISIBLE);
				edit.performClick();
			}
		});
		ImageButton imgB = (ImageButton)mContentView.findViewById(R.id.iv_searchview_back);
		imgB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutSearch.setVisibility(View.GONE);
				// Closing search restores the list saved when it arrived or the search opened; if
				// neither happened, the current list is kept.
				if(backUpListDoor != null)
					curListDoor = backUpListDoor;
				
				refreshDoors();
			}
		});
		btn = (Button)mContentView.findViewById(R.id.btn_searchview_go);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before filtering so the filtered list is not covered.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				
				performSearch();
			}
		});
		
		sp = (Spinner)mContentView.findViewById(R.id.sp_obj_gatesite);
		
		//---- List of objects ----
		list = (ListView)mContentView.findViewById(R.id.lv_obj);
		adapter = new DoorsAdapter(inflater);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// position indexes curListDoor, so while a search is active it points into the
				// filtered list. Taps on doors whose isExist is false are ignored.
				KTDoor aDoor = curListDoor.get(position);
				if(aDoor.isExist()){
					mListener.OnDoorItemClicked(curListDoor.get(position));
				}
			}
		});
		
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	// --------------------------------------------------------------------------
	public boolean saveSelectedSite(String index){
		String username = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE).getString("username", "");
		boolean result, ifInsert = true;
		
		//Check if a site was selected before
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(1); 
		
		// sqlEscapeString quotes the username and doubles any quote inside it, so it can sit
		// inside the where text; for example a'b becomes 'a''b'.
		Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[]{"siteIndex"}, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'door'", null, null, null, null, null);
		
		if(cTemp.getCount() != 0){
			ifInsert = false;
		}
		cTemp.close();
		
		ContentValues value = new ContentValues();
		
		if(ifInsert){
			value.put("username", username);
			value.put("type", "door");
			value.put("siteIndex", index);

			if(db.insertEntry("SiteChoice", value) != -1)
				result = true;
			else
				result = false;
			
		} else{
			value.put("siteIndex", index);
			result = db.updateEntry("SiteChoice", value, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'door'");
		}
        db.close();
        
        return result;
	}
	// --------------------------------------------------------------------------
	public String retrieveSelectedSite(){
		String index = null;
		String username = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE).getString("username", "");
		
		//Check if a site was selected before
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0); 
		
		Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[]{"siteIndex"}, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'door'", null, null, null, null, null);
		
		if(cTemp.getCount() != 0){
			index = cTemp.getString(0);
		}
		db.close();
		cTemp.close();
		
		return index;
	}
	// --------------------------------------------------------------------------
	public void performSearch(){
		final EditText edit = (EditText)mContentView.findViewById(R.id.et_searchview);
		String keyword = edit.getText().toString();
		
		doSearch(keyword);
	}
	/**
	 * A case-insensitive substring match on the door name. It filters the current list, so a
	 * second search narrows the already filtered result. Example: keyword "ent" keeps "Main
	 * Entrance", because "MAIN ENTRANCE" contains "ENT". An empty keyword keeps every door, since
	 * contains("") is true.
	 */
	public void doSearch(String keyword){
		ArrayList<KTDoor>arr = new ArrayList<KTDoor>();
		
		for(int i = 0; i < curListDoor.size(); i++){
			if(curListDoor.get(i).getName().toUpperCase().contains(keyword.toUpperCase())){
				arr.add(curListDoor.get(i));
			}
		}
		
		curListDoor = arr;
		refreshDoors();
	}
	// --------------------------------------------------------------------------
	public void updateData(){
		// The site list arrives later through refreshSites, which then triggers the door request.
		mListener.refreshSiteList();
	}
	// --------------------------------------------------------------------------
	public void refreshDoors(){
    	adapter.notifyDataSetChanged();
    }
	// --------------------------------------------------------------------------
	public void refreshDoors(ArrayList<KTDoor>array){
		curListDoor = array;
		backUpListDoor = array;
    	refreshStates();
    }
	// --------------------------------------------------------------------------
	private void refreshStates(){
		
		// A new dialog is built on every refresh. Its cancel button only closes the dialog: the
		// requests keep running and still count down until the next refresh detaches them.
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("");
        progressDialog.setMessage(getActivity().getResources().getString(R.string.msg_load));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
        progressDialog.show();
        
		// One request is sent per door and the counter counts the replies down; the dialog closes
		// when every reply, success or failure, has arrived. Example: 3 doors set it to 3, and the
		// third reply brings it to 0. Requests of an earlier refresh, still running after its
		// dialog was cancelled, no longer call back.
		for(ComponentStateRequestTask task : stateTasks)
			task.setListener(null);
		stateTasks.clear();
		compteurTasks = curListDoor.size();
		
		if(compteurTasks > 0){
			KTDoor aDoor;
			String[] params;
			
			for(int i = 0; i < curListDoor.size(); i++){
				aDoor = curListDoor.get(i);
				
				// One door ID goes into the ids parameter, with type left empty, so each request
				// covers a single door.
				params = new String[]{StaticDatas.WebServiceUrl+"ComponentsStates", "type=&ids="+aDoor.getId()+"&sdKey="+StaticDatas.SessionKey, "GET"};
				// The handler receives the door object itself. The callbacks only count down and
				// redraw from curListDoor.
				ComponentStateRequestTask aTask = new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.DOOR, new ComponentStateXmlHandler("door", aDoor), this);
				stateTasks.add(aTask);
				aTask.execute(params);
			}
		} else{
			// With no doors, no request is sent. The list is redrawn empty and the dialog closes
			// at once.
			adapter.refreshData(curListDoor);
			refreshDoors();
			progressDialog.dismiss();
		}
	}
	// --------------------------------------------------------------------------
	public void refreshSites(ArrayList<KTSite> array){
		listSites = new ArrayList<KTSite>();
		listSites.addAll(array);
		int i;
		
		List<String> list = new ArrayList<String>();
		for(i = 0; i < listSites.size(); i++){
			list.add(listSites.get(i).getName());
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview_center, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// The value saved is the site ID, not the spinner position; retrieveSelectedSite's
				// result is compared with getId below.
				saveSelectedSite(listSites.get(position).getId());
				mListener.refreshDoorList(listSites.get(position).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		String pos = retrieveSelectedSite();
		// If the saved ID is not among the sites, index stays 0 and the first site is selected. If
		// nothing was saved, the spinner opens so the user picks a site.
		if(pos != null){
			int index = 0;
			
			for(i = 0; i < listSites.size(); i++){
				if(listSites.get(i).getId().equals(pos)){
					index = i;
					break;
				}
			}
			sp.setSelection(index);
		} else{
			sp.performClick();
		}
	}
	// --------------------------------------------------------------------------
	private class DoorsAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private List<Integer> usedPositions = new ArrayList<Integer>();
    	
    	public DoorsAdapter(LayoutInflater inflater){
    		mInflater = inflater;
    	}
    	/**
    	 * Sets the outer fragment's curListDoor. The adapter keeps no list of its own.
    	 */
    	public void refreshData(ArrayList<KTDoor>array){
    		curListDoor = array;
    	}
    	public void cleanUsedPositions(){
    		usedPositions = new ArrayList<Integer>();
    	}
    	@Override
    	public int getCount() {
    		return curListDoor.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return curListDoor.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            if(convertView == null){
            	convertView = mInflater.inflate(R.layout.favorite_cell, null);
            	
                holder= new ViewHolder();
                holder.symbol = (ImageView)convertView.findViewById(R.id.iv_fav_symbol);
                holder.title = (TextView)convertView.findViewById(R.id.tv_fav_title);
                holder.subtitle = (TextView)convertView.findViewById(R.id.tv_fav_subtitle);
                holder.description = (TextView)convertView.findViewById(R.id.tv_fav_description);
                holder.imgTitle = (ImageView)convertView.findViewById(R.id.iv_fav_title);
                holder.imgSubtitle = (ImageView)convertView.findViewById(R.id.iv_fav_subtitle);
                holder.imgDescription = (ImageView)convertView.findViewById(R.id.iv_fav_description);
                
                convertView.setTag(holder);
                
            } else{
                holder = (ViewHolder)convertView.getTag();
            }
        	
            KTDoor aDoor = curListDoor.get(position);
            
            holder.title.setText(aDoor.getName());
            
            // A local database lookup runs on every bind. A Doors row with this door's ID for the
            // current user shows the blue star; otherwise the star is grey.
            DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
    		db.open(0);
    		
    		Cursor cTemp = db.searchEntry(true, "Doors", new String[]{"_id"}, "_id="+aDoor.getId()+" AND username = "+DatabaseUtils.sqlEscapeString(String.valueOf(StaticDatas.curUser)), null, null, null, null, null);
    		db.close();
    		int length = cTemp.getCount();
    		cTemp.close();
    		
    		if(length > 0){
    			holder.imgTitle.setImageResource(R.drawable.ic_star_blue);
    		} else{
    			holder.imgTitle.setImageResource(R.drawable.ic_star_grey);
    		}
            
            Resources r = getResources();
            if(aDoor.isExist()){
            	
            	// A lock status of 0 shows locked; any other value shows unlocked. The open and
            	// reader checks below work the same way, with 0 meaning closed and disabled.
            	if(aDoor.getLockStatus() == 0){			// Locked
            		holder.subtitle.setText(r.getString(R.string.locked));
            		holder.imgSubtitle.setImageResource(R.drawable.ic_lock_blue);
            	} else{									// Unlocked
            		holder.subtitle.setText(r.getString(R.string.unlocked));
            		holder.imgSubtitle.setImageResource(R.drawable.ic_lock_grey);
            	}
            	
            	if(aDoor.getOpenStatus() == 0){			// Closed
            		holder.symbol.setImageResource(R.drawable.ic_door_close);
            	} else{									// Open
            		holder.symbol.setImageResource(R.drawable.ic_door_open);
            	}

            	if(aDoor.getReader() == 0){				// Disable
            		holder.description.setText(r.getString(R.string.readerdisable));
            		holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
            	}
            	else{									// Enable
            		holder.description.setText(r.getString(R.string.readerenable));
            		holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
            	}
            	
            } else{										// Disconnected
            	
            	// The status text and icons are cleared because a recycled row may still show an
            	// earlier door's states.
            	holder.subtitle.setText("");
            	holder.imgSubtitle.setImageBitmap(null);
            	holder.description.setText("");
            	holder.imgDescription.setImageBitmap(null);
            	holder.symbol.setImageResource(R.drawable.ic_door_disconnect);
            }
            
            return convertView;
    	}   
        private class ViewHolder {
        	ImageView symbol;
        	TextView title;
            TextView subtitle;
            TextView description;
            ImageView imgTitle;
            ImageView imgSubtitle;
            ImageView imgDescription;
        }
	}
	// --------------------------------------------------------------------------
	@Override
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		compteurTasks -= 1;
		
		if(compteurTasks == 0){
    		
			progressDialog.dismiss();
			if(curListDoor != null){
				adapter.refreshData(curListDoor);
				refreshDoors();
			}
    	}
	}
	// --------------------------------------------------------------------------
	@Override
	public void onComponentStateRequestFailed() {
		// A failed reply counts down like a success, so one failure does not leave the dialog
		// open.
		compteurTasks -= 1;
		
		if(compteurTasks == 0){
    		
			progressDialog.dismiss();
			if(curListDoor != null){
				adapter.refreshData(curListDoor);
				refreshDoors();
			}
    	}
	}
}
