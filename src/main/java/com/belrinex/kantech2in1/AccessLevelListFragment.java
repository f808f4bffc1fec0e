/*
 * Shows the access levels of one site in a list, with a spinner to pick the site and an add
 * button. The fragment loads no data itself: through AccessLevelListListener it asks the host
 * activity to reload sites or access levels, and the activity hands results back through
 * refreshSites and refreshAccessLevels. Picking a site stores its id for the logged-in user in the
 * SiteChoice table and requests that site's access levels. The next site refresh reads the stored
 * id back to restore the selection. Spinner positions match listSites indexes, and every click
 * handler relies on that.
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
import android.util.Log;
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

import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.DBAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccessLevelListFragment extends Fragment {
	
	protected static final String TAG = "AccessLevelListFragment";
	View mContentView;
	AccessLevelListListener mListener;
	AccessLevelsAdapter adapter;
	ListView list;
	/**
	 * The adapter reads this list directly. refreshAccessLevels(array) swaps in the caller's list
	 * as a whole.
	 */
	ArrayList<KTAccessLevel> curListAccessLevel;
	static final int REQUEST_DETAIL_ACCESSLEVEL = 1;
	/**
	 * Kept in the same order as the spinner entries, so spinner position i maps to
	 * listSites.get(i).
	 */
	ArrayList<KTSite> listSites;
	boolean isSiteReady =false;
	Spinner sp;
	
	public interface AccessLevelListListener {
		public void OnAccessLevelItemClicked(String siteId, String accessLevelId, boolean isNewContact);
		public void addNewAccessLevel(String siteId, boolean isNewAL);
		public void refreshAccessLevelList( String siteId);
		public void refreshSiteList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 //check that the containing activity implement our callback
        try {
        	// The host activity must implement AccessLevelListListener, or attaching fails with a
        	// ClassCastException.
        	mListener = (AccessLevelListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener!");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Both lists start empty so the adapter and the click handlers have something to read
		// before the activity sends data.
		this.curListAccessLevel = new ArrayList<KTAccessLevel>();
		this.listSites = new ArrayList<KTSite>();
		

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		// Pour le menu, tout en haut de l'écran
		mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);
		Resources r = getResources();
		
		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.accesslevel));
		
		Button btn = (Button)mContentView.findViewById( R.id.btn_navbar_right );
		sp = (Spinner) mContentView.findViewById(R.id.sp_obj_gatesite);
		Log.d(TAG,"setSiteSelection();");
		btn.setBackgroundResource(R.drawable.ic_add);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is added while no site is selected (-1): none loaded yet, or none exists.
				if (sp.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
					// The spinner position indexes listSites because refreshSites builds the
					// spinner entries in that order; true marks the request as a new access level.
					mListener.addNewAccessLevel(listSites.get(sp.getSelectedItemPosition()).getId(), true);
				}
			}
		});

		btn = (Button)mContentView.findViewById( R.id.btn_navbar_left );
		btn.setVisibility(View.INVISIBLE   );
		
		list = (ListView)mContentView.findViewById(R.id.lv_obj);
		adapter = new AccessLevelsAdapter(inflater);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Passes the selected site's id, the clicked access level's id, and false because
				// the entry already exists.
				mListener.OnAccessLevelItemClicked(listSites.get(sp.getSelectedItemPosition()).getId(),curListAccessLevel.get(position).getId(),false);
			}
		});
		
		return mContentView;
	}

	/**
	 * With true, asks the activity to reload the sites. With false, asks it to reload the access
	 * levels of the selected site, and does nothing while no site is selected.
	 */
	public void updateData(boolean requestSite) {
  		
        if(requestSite){
     		// SITES
    		mListener.refreshSiteList();
        }else{
				int i = sp.getSelectedItemPosition();
				if(i != AdapterView.INVALID_POSITION){
					mListener.refreshAccessLevelList(listSites.get(i).getId());
				}
        }
  		
  	}
	
	public void refreshAccessLevels() {

		
		// The adapter reads curListAccessLevel on every call, so notifying it is enough to redraw
		// the rows.
		adapter.notifyDataSetChanged();
	}
	
	public void refreshAccessLevels(ArrayList<KTAccessLevel> array){
		this.curListAccessLevel = array;
		refreshAccessLevels();
	}


	public void refreshSites(ArrayList<KTSite> array) {
		Log.e("ACESS LIST FRAG", "refreshSites");
		// Copies into a new list, so later changes to the caller's list can't shift the
		// position-to-site mapping.
		this.listSites = new ArrayList<KTSite>();
		listSites.addAll(array);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < listSites.size(); i++) {
			list.add(listSites.get(i).getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.white_spinner_textview_center,list);
		   dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
			sp.setAdapter(dataAdapter);
			// Fires on user picks and also on the setSelection call below. It saves the choice,
			// then requests that site's access levels.
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					
					
					saveSelectedSite(listSites.get(position).getId());
					mListener.refreshAccessLevelList(listSites.get(position).getId());
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			// Holds the site id saved for this user, or null when none is saved.
			String pos = retrieveSelectedSite();
			if(pos!= null){
				int index = 0;
				for (int i = 0; i < listSites.size(); i++) {
					if(listSites.get(i).getId().equals(pos)){
						index = i;break;
					}
				}
				// If no site has the stored id, index stays 0 and the first site is selected. With
				// sites [A, B, C] and a stored id B, index is 1.
				sp.setSelection(index,true);
			}else{
				// With no stored choice, opens the spinner dropdown so the user picks a site.
				sp.performClick();
			}
		
	}
	
	/**
	 * Keeps one SiteChoice row per username with type 'accesslevel'. It inserts the row when none
	 * exists and updates it otherwise, and returns whether the write worked. The parameter holds a
	 * site id. The username comes from the "LoginInfos" preferences, or "" when absent.
	 */
	public boolean saveSelectedSite(String index){
		
		SharedPreferences prefs = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		String username = prefs.getString("username", "");
		boolean result;
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		boolean ifInsert = true;
		db.open(1);
			// Enregistrement du site choisi dans la base de donnees
			Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] {"siteIndex"}, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'accesslevel'", null, null, null, null, null);
			// An empty result means this user has no row yet, so insert instead of update.
			if (cTemp.getCount() == 0) 	ifInsert = true;
						else 			ifInsert = false;
			cTemp.close();
			ContentValues value = new ContentValues();
			
			if(ifInsert)
			{
				value.put("username", username);
				value.put("type", "accesslevel");
				value.put("siteIndex", index);
				if (db.insertEntry("SiteChoice", value) != -1)
					result =  true;
				else
					result = false;
			}
			else
			{
				value.put("siteIndex", index);
				// Only siteIndex changes; username and type already match the where clause.
				result =  db.updateEntry("SiteChoice", value, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'accesslevel'");
			}
		db.close();
		return result;
	}
	
	/**
	 * Reads the siteIndex column of this user's 'accesslevel' row; returns null when there is no
	 * row.
	 */
	public String retrieveSelectedSite(){
		
		
		SharedPreferences prefs = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		String username = prefs.getString("username", "");
		String index = null;
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
			Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] {"siteIndex"}, "username = "+DatabaseUtils.sqlEscapeString(username)+" AND type = 'accesslevel'", null, null, null, null, null);
			if(cTemp.getCount() != 0)
			{
				index = cTemp.getString(0);
			}
			cTemp.close();
			db.close();
		return index;
	}
	
	
	/**
	 * Draws one row per entry of the fragment's curListAccessLevel; item ids are the row
	 * positions.
	 */
	private class AccessLevelsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public AccessLevelsAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return curListAccessLevel.size();
		}

		@Override
		public Object getItem(int position) {
			return curListAccessLevel.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			TextView title;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Inflates only when there is no recycled view. The ViewHolder stored in the tag saves
			// the findViewById lookup on reused rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_cell, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.tv_simplelistcell_title);
				
				convertView.setTag(holder);
			} 
			else 
			{
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}
			
			KTAccessLevel aAccessLevel = curListAccessLevel.get(position);
			
			// getLanguage() returns the default locale's language code, "fr" for French.
			String lang = Locale.getDefault().getLanguage();
			if (lang.equals("fr"))
			{
				// In French the secondary name is shown, unless it is blank after trimming, in
				// which case the main name is shown.
				if (aAccessLevel.getSecondaryName().trim().equals("")) 	holder.title.setText(aAccessLevel.getName());
				else holder.title.setText(aAccessLevel.getSecondaryName());
			}
			else
			{
				holder.title.setText(aAccessLevel.getName());
			}

			return convertView;
			
			
		}
	}

	
	
}
