/*
 * Lists the current user's favorite doors, elevators, inputs and relays, read from local database
 * tables, and lets a spinner filter them by category before showing each one's live state. A
 * spinner selection sets currentType and asks the host listener to refresh; refreshFavList or
 * updateData then reload the lists and call refreshState. refreshState starts one web-service
 * state request per shown item and counts them in compteurTasks, and each finished or failed
 * callback counts down; at zero the progress dialog closes and the list is redrawn and made
 * visible. In the "all" view, positions run through doors, then elevators, then inputs, then
 * relays, and the click handler, getCount, getItem and getView all use that same layout. The host
 * activity must implement FavListListener.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTDoor;
import com.belrinex.kantech2in1.objects.KTElevator;
import com.belrinex.kantech2in1.objects.KTInput;
import com.belrinex.kantech2in1.objects.KTOperationObject;
import com.belrinex.kantech2in1.objects.KTRelay;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends Fragment implements ComponentStateRequestTask.ComponentStateRequestListener
{
	/**
	 * Category filter for the list; ALL shows every category in one combined list.
	 */
	public enum OperationObjectType {DOOR, ELEVATOR, INPUT, RELAY, ALL, NULL}
    // Progress dialog shown while component states are requested
    protected ProgressDialog progressDialog;
	
	/**
	 * List view holding the favorites; hidden in onResume and shown again once every pending state
	 * request has reported back.
	 */
	ListView list;
	/**
	 * Category currently selected in the spinner; it decides which list(s) the adapter, the click
	 * handler and refreshState work on.
	 */
	OperationObjectType currentType;
	Spinner sp;
	/**
	 * Number of state requests still outstanding for the current refresh; the finish and fail
	 * callbacks decrement it, and reaching zero ends the loading phase.
	 */
	private int compteurTasks;
	/**
	 * Each list is replaced, not cleared, by its init method, so readers must go through these
	 * fields each time instead of keeping a reference.
	 */
	ArrayList<KTDoor> curListDoor;
	ArrayList<KTElevator> curListElevator;
	/**
	 * Site id for each elevator, kept parallel to curListElevator: the same index gives the
	 * elevator and its site.
	 */
	ArrayList<String> curListElevatorSites;
	ArrayList<KTInput> curListInput;
	ArrayList<KTRelay> curListRelay;
	
	/**
	 * Host activity cast in onAttach; it receives item clicks, the dashboard request and
	 * category-change refresh requests.
	 */
	FavListListener mListener;
    public interface FavListListener {
        public void OnFavItemClicked(KTOperationObject item);
        public void OnFavItemClicked(KTOperationObject item,String siteID);
        public void showDash();
        public void refreshFavList();
    }

	
	/**
	 * Adapter drawing the favorites; it reads the fields above on every call, so
	 * notifyDataSetChanged is enough after the lists change.
	 */
	FavsAdapter adapter;

	/**
	 * Binds mListener to the host activity; a host that does not implement FavListListener fails
	 * here with a ClassCastException instead of later on first use.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mListener = (FavListListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener!");
        }
    }
	
    /**
     * Starts all five lists empty so the adapter and click handler can take their sizes before the
     * first database load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
            curListDoor = new ArrayList<KTDoor>();
	    	curListElevator = new ArrayList<KTElevator>();
	    	curListElevatorSites = new ArrayList<String>();
	        curListRelay = new ArrayList<KTRelay>();
	        curListInput = new ArrayList<KTInput>();
	    

    }
	
    /**
     * Builds the nav bar, the category spinner and the list, and wires the item click handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);
        
        Resources r = getResources();
        
        //Set navigation bar title
        TextView title = (TextView)mContentView.findViewById(R.id.tv_navbar);
        title.setText(r.getString(R.string.favorites));
        
        //Hide navbar right btn
        Button btn = (Button)mContentView.findViewById(R.id.btn_navbar_right);
    	btn.setVisibility(View.INVISIBLE);
    	
        //Navbar left btn => Set dashboard button
    	btn = (Button)mContentView.findViewById(R.id.btn_navbar_left);
    	btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_dash_tab));
    	btn.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				mListener.showDash();
			}
		});
    	
    	
    	//Setup spinner which allows to choose category displayed
    	sp = (Spinner)mContentView.findViewById(R.id.sp_obj_gatesite);
        // The spinner listener set up here uses adapter and mListener, so both must be assigned
        // before a selection is delivered; adapter is created just below.
        refreshCategory();
        

    	//Favorite list
    	list = (ListView)mContentView.findViewById(R.id.lv_obj);
    	adapter = new FavsAdapter(inflater);
		list.setAdapter(adapter);
	
		
		// The combined "all" view is the starting category, which matches spinner position 0.
		currentType = OperationObjectType.ALL;		

		//Pass the clicked favorite item to the listener
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{ 		 
		     // Maps a clicked position to its object using the same order as the adapter;
		     // elevators also pass their site id from the parallel list.
		     public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	 
		    	 if(currentType == OperationObjectType.DOOR)
					 mListener.OnFavItemClicked(curListDoor.get(position));
				 
				 else if (currentType == OperationObjectType.ELEVATOR)
					 mListener.OnFavItemClicked(curListElevator.get(position),curListElevatorSites.get(position));
				 
				 else if (currentType == OperationObjectType.RELAY)
					 mListener.OnFavItemClicked(curListRelay.get(position));
				 
				 else if (currentType == OperationObjectType.INPUT)
					 mListener.OnFavItemClicked(curListInput.get(position));
				 
				 else
				 {
					 // In the combined view, positions run through doors, elevators, inputs,
					 // relays. Example with 2 doors, 1 elevator, 3 inputs: position 4 is not below
					 // 2 or 3 but is below 6, so it is input 4-2-1=1.
					 int doorLen = curListDoor.size();
					 int eleLen = curListElevator.size();
					 int inputLen = curListInput.size();
					 int relayLen = curListRelay.size();
					 
					 if (position<doorLen)
						 mListener.OnFavItemClicked(curListDoor.get(position));
					 else if (position<doorLen+eleLen)
						 mListener.OnFavItemClicked(curListElevator.get(position-doorLen),curListElevatorSites.get(position-doorLen));
					 else if (position<doorLen+eleLen+inputLen)
						 mListener.OnFavItemClicked(curListInput.get(position-doorLen-eleLen));
					 else 
						 mListener.OnFavItemClicked(curListRelay.get(position-doorLen-eleLen-inputLen));
				 }
				 
		     }
		});
        
        return mContentView;
    }

    /**
     * Hides the list on resume; it only becomes visible again when a refresh's last state request
     * reports back.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	list.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reloads from the database only the list(s) for the selected category (all four in the
     * combined view), then requests their live states.
     */
    protected void refreshFavList()
    {   
		if(currentType == OperationObjectType.DOOR)
			 initDoorObjects();
		 
		 else if (currentType == OperationObjectType.ELEVATOR)
			 initElevatorObjects();
		 
		 else if (currentType == OperationObjectType.RELAY)
			 initRelayObjects();
		 
		 else if (currentType == OperationObjectType.INPUT)
			 initInputObjects();
		 
		 else
		 {
			 initDoorObjects();
			 initElevatorObjects();
			 initRelayObjects();
			 initInputObjects();
		 }
		
		refreshState();
    
    }

    /**
     * Fills the category spinner and reacts to selection by updating currentType and asking the
     * host to refresh.
     */
    public void refreshCategory()
    {
    	List<String> splist = new ArrayList<String>();
	        Resources r = getResources();
		// The order of these labels must match the switch in onItemSelected below: 0 all, 1 door,
		// 2 elevator, 3 relay, 4 input.
		splist.add(r.getString(R.string.all));
		splist.add(r.getString(R.string.door));
	 	splist.add(r.getString(R.string.elevator));
	 	splist.add(r.getString(R.string.relay));
	 	splist.add(r.getString(R.string.input));
	 	
	 	
	 	ArrayAdapter<String> dataAdapter;
	 			
 		dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview_center, splist);
 		
	 	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 	sp.setAdapter(dataAdapter);
	 	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	 	{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Spinner position to category; reordering the labels above without changing these
				// cases would filter the wrong category.
				switch(position)
				{
					case 0:
						currentType = OperationObjectType.ALL;
						
						break;
						
					case 1:
						currentType = OperationObjectType.DOOR;
						
						break;
						
					case 2:
						currentType = OperationObjectType.ELEVATOR;
						
						break;
						
					case 3:
						currentType = OperationObjectType.RELAY;
						
						break;	
		
					case 4:
						currentType = OperationObjectType.INPUT;
						
						break;				
				}
				// The host decides how to reload; the adapter is then told the data changed so the
				// new count is used straight away.
				mListener.refreshFavList();
				adapter.notifyDataSetChanged();
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	 	// Selects "all" as the starting choice, which matches the ALL category set in
	 	// onCreateView.
	 	sp.setSelection(0);
    }
    
    /**
     * Reloads all four lists whatever category is selected, then requests live states for the ones
     * the current category shows.
     */
    public void updateData()
    {
    	initDoorObjects();
		initElevatorObjects();
		initRelayObjects();
		initInputObjects();
    
	    refreshState();
    }
    
	/**
	 * Opens a modal loading dialog and sends one state request per shown item; when there is
	 * nothing to request, it redraws and closes the dialog straight away.
	 */
	public void refreshState() 
	{
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.msg_load), true);
		
		String[] params;
	    if(currentType == OperationObjectType.DOOR)
		{
	    	// The counter is set to the full total before any request starts, so callbacks count
	    	// down from the full number of tasks.
	    	compteurTasks = curListDoor.size();
	    	if (compteurTasks > 0)
	    	{
			    for(int i = 0; i < curListDoor.size();i++)
		        {
		        	KTDoor aDoor = curListDoor.get(i);
		    		// Each request asks the ComponentsStates endpoint by GET for a single id, with
		    		// the session key; the handler is given the object so the parsed state can be
		    		// set on it.
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aDoor.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.DOOR,new ComponentStateXmlHandler("door",aDoor),this).execute(params);
		        }
	    	}
	    	else 
	    	{
	    		// No doors: nothing will call back, so the dialog must be closed here.
	    		adapter.notifyDataSetChanged();
	    		progressDialog.dismiss();
	    	}
	    }
	    else if (currentType == OperationObjectType.ELEVATOR)
	    {
	    	// Elevator requests work the same way as doors, one per elevator, with the elevator
	    	// parser tag.
	    	compteurTasks = curListElevator.size();
	    	if (compteurTasks > 0)
	    	{
		    	for(int i = 0; i < curListElevator.size();i++) 
			    {
		        	KTElevator aElevator = curListElevator.get(i);
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aElevator.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.ELEVATOR,new ComponentStateXmlHandler("Elevator",aElevator),this).execute(params);
			    }
	    	}
	    	else 
	    	{
	    		adapter.notifyDataSetChanged();
	    		progressDialog.dismiss();
	    	}
	    }
	    else if (currentType == OperationObjectType.INPUT)
	    {
	    	// Input requests, one per input, parsed with the input tag.
	    	compteurTasks = curListInput.size();
	    	if (compteurTasks > 0)
	    	{
			    for(int i = 0; i < curListInput.size();i++)
			    {
			    	KTInput aInput = curListInput.get(i);
			    	
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aInput.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.INPUT,new ComponentStateXmlHandler("Input",aInput),this).execute(params);
					
			    }
	    	}
	    	else 
	    	{
	    		adapter.notifyDataSetChanged();
	    		progressDialog.dismiss();
	    	}
	    }
	    else if (currentType == OperationObjectType.RELAY)
	    {
	    	// Relay requests, one per relay, parsed with the relay tag.
	    	compteurTasks = curListRelay.size();
	    	if (compteurTasks > 0)
	    	{
			    for(int i = 0; i < curListRelay.size();i++)
			    {
			    	KTRelay aRelay = curListRelay.get(i);
			    	
		        	
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aRelay.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.RELAY,new ComponentStateXmlHandler("Relay",aRelay),this).execute(params);
				    
					
			    }
	    	}
	    	else 
	    	{
	    		adapter.notifyDataSetChanged();
	    		progressDialog.dismiss();
	    	}
	    }
	    else
	    {
	    	// Combined view: the counter is the total of all four lists, because every callback
	    	// below decrements the same counter. For example, 2 doors, 1 elevator, 0 inputs and 3
	    	// relays give 6 tasks.
	    	compteurTasks = curListDoor.size()+curListElevator.size()+curListInput.size()+curListRelay.size();
	    	if (compteurTasks > 0)
	    	{
			    for(int i = 0; i < curListDoor.size();i++)
			    {
			    	KTDoor aDoor = curListDoor.get(i);
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aDoor.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.DOOR,new ComponentStateXmlHandler("door",aDoor),this).execute(params);
			    }
			    
			    for(int i = 0; i < curListElevator.size();i++)
			    {
			    	KTElevator aElevator = curListElevator.get(i);
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aElevator.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.ELEVATOR,new ComponentStateXmlHandler("Elevator",aElevator),this).execute(params);
			    }
			    
			    for(int i = 0; i < curListInput.size();i++)
			    {
			    	KTInput aInput = curListInput.get(i);
			    	
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aInput.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.INPUT,new ComponentStateXmlHandler("Input",aInput),this).execute(params);
			    }
			    for(int i = 0; i < curListRelay.size();i++)
			    {
			    	KTRelay aRelay = curListRelay.get(i);
			    	
			    		
		        	
		    		params = new String[]{StaticDatas.WebServiceUrl + "ComponentsStates","type=&ids=" + aRelay.getId() + "&sdKey=" + StaticDatas.SessionKey ,"GET"};
		    		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.RELAY,new ComponentStateXmlHandler("Relay",aRelay),this).execute(params);
				    
		        		
			    }
	    	}
	    	else 
	    	{
	    		adapter.notifyDataSetChanged();
	    		progressDialog.dismiss();
	    	}
	    }

	 
	}
	
	/**
	 * Rebuilds the door list from the Doors table rows owned by the current user, reading column 0
	 * as id and column 1 as name.
	 */
	public void initDoorObjects()
 {
    curListDoor = new ArrayList<KTDoor>();
    DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());

	db.open(0);
	Cursor cTemp = db.searchEntry(true, "Doors", new String[] {"_id","name"}, "username = ?", new String[] {String.valueOf(StaticDatas.curUser)}, null, null, null, null);	
	
	// Reads one row per pass and moves the cursor on afterwards, so the loop runs exactly getCount
	// times.
	for (int i = 0; i< cTemp.getCount();i++)
	{
		
		KTDoor door = new KTDoor();
		door.setId(cTemp.getString(0));
		door.setName(cTemp.getString(1));
	    	curListDoor.add(door);
	    	cTemp.moveToNext();

	}
	
	db.close();
	cTemp.close();
 }

 /**
  * Rebuilds the elevator list and its parallel site list together, so their indexes stay matched.
  */
 public void initElevatorObjects()
 {
	curListElevator = new ArrayList<KTElevator>();
    curListElevatorSites = new ArrayList<String>();
    DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());

	db.open(0);
	Cursor cTemp = db.searchEntry(true, "Elevators", new String[] {"_id","name","siteID"}, "username = ?", new String[] {String.valueOf(StaticDatas.curUser)}, null, null, null, null);

	for (int i = 0; i< cTemp.getCount();i++)
	{
	    	    
		KTElevator elevator = new KTElevator();
		elevator.setId(cTemp.getString(0));
		elevator.setName(cTemp.getString(1));
	    	
		curListElevator.add(elevator);	
		// The site id from column 2 goes in at the same index as its elevator; the click handler
		// depends on this pairing.
		curListElevatorSites.add(cTemp.getString(2));
		cTemp.moveToNext();
	    	
	}
	 
	db.close();
	cTemp.close();
	
 }

 /**
  * Rebuilds the relay list from the Relays table rows of the current user, id and name only.
  */
 public void initRelayObjects()
 {
    curListRelay = new ArrayList<KTRelay>();
    DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());

	db.open(0);
	Cursor cTemp = db.searchEntry(true, "Relays", new String[] {"_id","name"}, "username = ?", new String[] {String.valueOf(StaticDatas.curUser)}, null, null, null, null);

	for (int i = 0; i< cTemp.getCount();i++)
	{
        	
		KTRelay relay = new KTRelay();
		relay.setId(cTemp.getString(0));
		relay.setName(cTemp.getString(1));
	    	
		curListRelay.add(relay);
		cTemp.moveToNext();
	}
	
	db.close();
	cTemp.close();
 }
 

 /**
  * Rebuilds the input list from the Inputs table rows of the current user, id and name only.
  */
 public void initInputObjects()
 {
    curListInput = new ArrayList<KTInput>();
    DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());

	db.open(0);
	Cursor cTemp = db.searchEntry(true, "Inputs", new String[] {"_id","name"}, "username = ?", new String[] {String.valueOf(StaticDatas.curUser)}, null, null, null, null);

	for (int i = 0; i< cTemp.getCount();i++)
	{
        	
		KTInput input = new KTInput();
		input.setId(cTemp.getString(0));
		input.setName(cTemp.getString(1));
		
	    	curListInput.add(input);    	
	    	cTemp.moveToNext();
	}
	
	db.close();
	cTemp.close();
 }
    
	
	/**
	 * Draws favorites from the four lists according to currentType, using the same combined-view
	 * order as the click handler.
	 */
	private class FavsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		

		public FavsAdapter(LayoutInflater inflator)
		{
			mInflater = inflator;
		}

		@Override
		public int getCount()
		{
			// For a single category this is that list's size; in the combined view it is the sum
			// of all four.
			return currentType == OperationObjectType.DOOR
					?curListDoor.size()
					:currentType == OperationObjectType.ELEVATOR
					?curListElevator.size()
					:currentType == OperationObjectType.INPUT
					?curListInput.size()
					:currentType == OperationObjectType.RELAY
					?curListRelay.size()
					:curListDoor.size()+curListElevator.size()+curListInput.size()+curListRelay.size();
		}

		@Override
		public Object getItem(int i) {
			int doorLen = curListDoor.size();
			int eleLen = curListElevator.size();
			int inputLen = curListInput.size();
			int relayLen = curListRelay.size();
			
			return currentType == OperationObjectType.DOOR
					?curListDoor.get(i)
					:currentType == OperationObjectType.ELEVATOR
					?curListElevator.get(i)
					:currentType == OperationObjectType.INPUT
					?curListInput.get(i)
					:currentType == OperationObjectType.RELAY
					?curListRelay.get(i)
					:i<doorLen
					?curListDoor.get(i)
					:i<doorLen+eleLen
					?curListElevator.get(i-doorLen)
					:i<doorLen+eleLen+inputLen
					?curListInput.get(i-doorLen-eleLen)
					:curListRelay.get(i-doorLen-eleLen-inputLen);
		}

		@Override
		public long getItemId(int i)
		{
			// The position doubles as the id, since items carry no numeric id here.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			
			
			ViewHolder holder;
			// Only new rows are inflated and have their children looked up; recycled rows return
			// their cached holder from the tag.
			if(view == null) {
				view = mInflater.inflate(R.layout.favorite_cell, null);
				// Creates a ViewHolder and stores references to the child views
				holder = new ViewHolder();
				
				holder.symbol = (ImageView)view.findViewById(R.id.iv_fav_symbol);

				holder.title = (TextView)view.findViewById(R.id.tv_fav_title);
				holder.subtitle = (TextView)view.findViewById(R.id.tv_fav_subtitle);
				holder.description = (TextView)view.findViewById(R.id.tv_fav_description);
				
				holder.imgTitle = (ImageView)view.findViewById(R.id.iv_fav_title);
				holder.imgSubtitle = (ImageView)view.findViewById(R.id.iv_fav_subtitle);
				holder.imgDescription = (ImageView)view.findViewById(R.id.iv_fav_description);

				view.setTag(holder);
			}
			else {
				// Get the ViewHolder back to get fast access to the child views
				holder = (ViewHolder) view.getTag();
			}
			
			KTOperationObject obj;
			
			int doorLen = curListDoor.size();
			int eleLen = curListElevator.size();
			int inputLen = curListInput.size();
			int relayLen = curListRelay.size();
			
			if(currentType == OperationObjectType.DOOR)
				obj = curListDoor.get(i);
			 
			else if (currentType == OperationObjectType.ELEVATOR)
				 obj = curListElevator.get(i);
			 
			else if (currentType == OperationObjectType.INPUT)
				obj = curListInput.get(i);
			 
			else if (currentType == OperationObjectType.RELAY)
				obj = curListRelay.get(i);
			 
			else 
			 {
				// Combined-view offsets, as in getItem: 2 doors and 1 elevator put position 2 at
				// elevator 0 and position 3 at input 0.
				if (i<doorLen)
					 obj = curListDoor.get(i);
				else if (i<doorLen+eleLen)
					 obj = curListElevator.get(i-doorLen);
				else if (i<doorLen+eleLen+inputLen)
					 obj = curListInput.get(i-doorLen-eleLen);
				else 
					 obj = curListRelay.get(i-doorLen-eleLen-inputLen);
			 }
			
			holder.title.setText(obj.getName());

			// Each row gets the star icon, marking it as a favorite.
			holder.imgTitle.setImageResource(R.drawable.ic_star_blue);
			
			

			// A row is a door when the door filter is on, or when in the combined view the
			// position falls inside the door range.
			if (currentType == OperationObjectType.DOOR || (currentType == OperationObjectType.ALL && i< curListDoor.size()))
            { 
            	KTDoor aDoor = (KTDoor)obj;
            	Resources r = getResources();
            	// Visibility is set on every bind because input and relay rows hide the subtitle,
            	// and a recycled view may keep that state.
            	holder.subtitle.setVisibility(View.VISIBLE);
    			holder.imgSubtitle.setVisibility(View.VISIBLE);
    			holder.description.setVisibility(View.VISIBLE);
    			holder.imgDescription.setVisibility(View.VISIBLE);
            	// Live values come from the state request; an object not reported as existing
            	// shows a disconnected icon with empty status fields.
            	if (aDoor.isExist())
            	{
	            	// A lock status of 0 shows "locked" with the blue lock; any other value shows
	            	// "unlocked".
	            	if(aDoor.getLockStatus() == 0)
	        		{
	        			holder.subtitle.setText(r.getString(R.string.locked));
	        			holder.imgSubtitle.setImageResource(R.drawable.ic_lock_blue);
	        		}else
	        		{
	        			holder.subtitle.setText(r.getString(R.string.unlocked));
	        			holder.imgSubtitle.setImageResource(R.drawable.ic_lock_grey);
	        		}

	                // Open status 0 uses the closed-door icon; any other value uses the open-door
	                // icon.
	                if(aDoor.getOpenStatus() == 0)
	                	holder.symbol.setImageResource(R.drawable.ic_door_close);
	                else
	                	holder.symbol.setImageResource(R.drawable.ic_door_open);
	        		
	        		// Reader value 0 shows the reader as disabled with a red dot; any other value
	        		// shows it as enabled with a green dot.
	        		if(aDoor.getReader() == 0)
	        		{
	        			holder.description.setText(r.getString(R.string.readerdisable));
	        			holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
	        		}else
	        		{
	        			holder.description.setText(r.getString(R.string.readerenable));
	        			holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
	        		}
            	}
            	else
            	{
            		// Texts and images are cleared so a recycled row shows no stale status.
            		holder.subtitle.setText("");
	        		holder.imgSubtitle.setImageBitmap(null);
	        		holder.description.setText("");
	        		holder.imgDescription.setImageBitmap(null);
	        		holder.symbol.setImageResource(R.drawable.ic_door_disconnect);
            	}
            	
            	
        	
            }
			
            else if (currentType == OperationObjectType.ELEVATOR || (currentType == OperationObjectType.ALL && i< curListDoor.size()+curListElevator.size()))
            {
            	
            	// The door range was already ruled out above, so in the combined view this branch
            	// only covers positions in the elevator range.
            	KTElevator aElevator = (KTElevator)obj;
            	Resources r = getResources();
            	holder.subtitle.setVisibility(View.VISIBLE);
    			holder.imgSubtitle.setVisibility(View.VISIBLE);
    			holder.description.setVisibility(View.VISIBLE);
    			holder.imgDescription.setVisibility(View.VISIBLE);
    			if (aElevator.isExist())
            	{
	            	// Elevators use the same lock, open and reader rules as doors, with elevator
	            	// icons.
	            	if(aElevator.getLockStatus() == 0)
	        		{
	        			holder.subtitle.setText(r.getString(R.string.locked));
	        			holder.imgSubtitle.setImageResource(R.drawable.ic_lock_blue);
	        		}else
	        		{
	        			holder.subtitle.setText(r.getString(R.string.unlocked));
	        			holder.imgSubtitle.setImageResource(R.drawable.ic_lock_grey);
	        		}

	                if(aElevator.getOpenStatus() == 0)
	                	holder.symbol.setImageResource(R.drawable.ic_elevator_close);
	                else
	                	holder.symbol.setImageResource(R.drawable.ic_elevator_open);
	        		
	        		if(aElevator.getReader() == 0)
	        		{
	        			holder.description.setText(r.getString(R.string.readerdisable));
	        			holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
	        		}else
	        		{
	        			holder.description.setText(r.getString(R.string.readerenable));
	        			holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
	        		}
            	}
            	else
            	{
            		holder.subtitle.setText("");
	        		holder.imgSubtitle.setImageBitmap(null);
	        		holder.description.setText("");
	        		holder.imgDescription.setImageBitmap(null);
	        		holder.symbol.setImageResource(R.drawable.ic_elevator_disconnect);
            	}
            }
			
            else if (currentType == OperationObjectType.INPUT || (currentType == OperationObjectType.ALL && i< curListDoor.size()+curListElevator.size()+curListInput.size()))
            {
            	// Inputs have no lock line, so the subtitle row is hidden and only the description
            	// shows the supervision state.
            	KTInput aInput = (KTInput)obj;
            	
            	
            	holder.subtitle.setVisibility(View.INVISIBLE);
    			holder.imgSubtitle.setVisibility(View.INVISIBLE);
    			holder.description.setVisibility(View.VISIBLE);
    			holder.imgDescription.setVisibility(View.VISIBLE);
    			Resources r = getResources();
    			if (aInput.isExist())
            	{
	    			// Supervision "NONE" is always shown as not supervised with a red dot,
	    			// whatever the state value.
	    			if(aInput.getSupervision().equalsIgnoreCase("NONE"))
	    			{
	    				holder.description.setText(r.getString(R.string.not_supervised));
	    				holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
	        		holder.symbol.setImageResource(R.drawable.ic_input_close);
	    			}

	    			else
	    			{
	    				// For supervised inputs the state picks the dot color: normal green,
	    				// activate blue, alarm red; the NOTSUPERVISED variants keep the "not
	    				// supervised" text. Comparisons ignore case.
	    				if(aInput.getState().equalsIgnoreCase("NORMALNOTSUPERVISED"))
	    				{
	    					holder.description.setText(r.getString(R.string.normal));
	    					holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
	                			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    				}
	    				else if(aInput.getState().equalsIgnoreCase("ACTIVATENOTSUPERVISED"))
	    				{
	    					holder.description.setText(r.getString(R.string.not_supervised));
	    					holder.imgDescription.setImageResource(R.drawable.ic_ball_blue);
	                			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    				}
	    				else if(aInput.getState().equalsIgnoreCase("ALARMNOTSUPERVISED"))
	    				{
	    					holder.description.setText(r.getString(R.string.not_supervised));
	    					holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
	                			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    				}

	    				else if(aInput.getState().equalsIgnoreCase("ALARM"))
	    				{
	    					holder.description.setText(r.getString(R.string.supervised));
	    					holder.imgDescription.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_red));
	                			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    				}

	    				else if(aInput.getState().equalsIgnoreCase("ACTIVATE"))
	    				{
	    					holder.description.setText(r.getString(R.string.supervised));
	    					holder.imgDescription.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_blue));
	                			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    				}

	    				else
	    				{
	    					holder.description.setText(r.getString(R.string.supervised));
	                			holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
	               			holder.symbol.setImageResource(R.drawable.ic_input_open);
	    					
	    				}
	    			}
            	}
            	else
            	{
            		// Only the description and symbol are cleared, since the subtitle row is
            		// already hidden for inputs.
            		holder.description.setText("");
	        		holder.imgDescription.setImageBitmap(null);
	        		holder.symbol.setImageResource(R.drawable.ic_input_disconnect);
            	}
               
            }

            else
            {
            	// Whatever is left is a relay: the relay filter, or a combined-view position past
            	// the doors, elevators and inputs.
            	KTRelay aRelay = (KTRelay)obj;
            	
            	
            	holder.subtitle.setVisibility(View.INVISIBLE);
    			holder.imgSubtitle.setVisibility(View.INVISIBLE);
    			holder.description.setVisibility(View.VISIBLE);
    			holder.imgDescription.setVisibility(View.VISIBLE);
    			Resources r = getResources();
    			if (aRelay.isExist())
            	{
	    			// Active value 0 shows "inactive" with a red dot and the closed relay icon;
	    			// any other value shows "active" with a green dot.
	    			if(aRelay.getActive() == 0)
	    			{
	    				holder.description.setText(r.getString(R.string.inactive));
	    				holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
	        		holder.symbol.setImageResource(R.drawable.ic_relay_close);
	    			}
	    			else
	    			{
	    				holder.description.setText(r.getString(R.string.active));
	    				holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
	            			holder.symbol.setImageResource(R.drawable.ic_relay_open);
	    			}
            	}
            	else
            	{
            		holder.description.setText("");
	        		holder.imgDescription.setImageBitmap(null);
	        		holder.symbol.setImageResource(R.drawable.ic_relay_disconnect);
            	}
            }
			
			
			return view;
		}
		
		
		/**
		 * Caches a row's child views so binding a recycled row needs no further view lookups.
		 */
		private class ViewHolder {
    		ImageView imgTitle;
			ImageView imgSubtitle;
			ImageView imgDescription;

			ImageView symbol;
			TextView title;
			TextView subtitle;
			TextView description;

	    }
    }

	/**
	 * A successful request counts down; the last one closes the dialog, redraws rows with the
	 * states now stored on the objects, and shows the list.
	 */
	@Override
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		compteurTasks--;
		Log.i("FAvFAV","compteur finished "+compteurTasks);
		if (compteurTasks == 0) {
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
			list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onComponentStateRequestFailed() {
		compteurTasks--;
		if (compteurTasks == 0) {
			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
			list.setVisibility(View.VISIBLE);
		}
		
	}
}
