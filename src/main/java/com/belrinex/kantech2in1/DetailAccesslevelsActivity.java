/*
 * Shows one access level of a site as a list of its entries. onCreate fills the header from the
 * "SiteName" and "AccessLevelName" extras and binds an empty list. onResume and refreshRequest
 * then fetch the access level named by the "AccessLevelID" extra, and RequestTask puts the
 * returned items into curList. Every time a row is bound, the adapter starts separate requests for
 * the door name, the schedule name and, if one is set, the floor group name. Each name request
 * tags its TextView with itself, so only the newest request for a recycled row writes the text.
 */
package com.belrinex.kantech2in1;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTAccessLevelItem;
import com.belrinex.kantech2in1.utils.CustomActivity;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.AccessLevelXmlHandler;
import com.belrinex.kantech2in1.xml.FloorGroupNameXmlHandler;
import com.belrinex.kantech2in1.xml.ObjectNameXmlHandler;

import java.util.ArrayList;

public class DetailAccesslevelsActivity extends CustomActivity{
	static final String TAG = "DetailAccesslevelActivity";
	
	/**
	 * Never edited in place: RequestTask replaces it with the parsed items on success or with an
	 * empty list on failure, and the adapter reads its size and items directly.
	 */
	ArrayList<KTAccessLevelItem>curList;
	AccesslevelsAdapter adapter;
	
	ListView list;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);
		// Window features have to be requested before setContentView adds content, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_accesslevels_view);
        
        final Resources r = getResources();
        
        curList = new ArrayList<KTAccessLevelItem>();
        
        TextView title, subtitle1, subtitle2;
		title = (TextView)findViewById(R.id.tv_navbar2);
		title.setText(r.getString(R.string.accesslevel));
		subtitle1 = (TextView)findViewById(R.id.tv_accesslevel_subtitle1);
		// If the extra is missing, getStringExtra returns null and the concatenation shows "null"
		// after the label.
		subtitle1.setText(r.getString(R.string.gateways_sites) + " : " + getIntent().getStringExtra("SiteName"));
		subtitle2 = (TextView)findViewById(R.id.tv_accesslevel_subtitle2);
		subtitle2.setText(r.getString(R.string.accesslevel) + " : " + getIntent().getStringExtra("AccessLevelName"));
		
		//---- List of access levels ----
        list = (ListView)findViewById(R.id.lv_accesslevel);
        adapter = new AccesslevelsAdapter(this);
        list.setAdapter(adapter);
        list.setClickable(false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Without an "AccessLevelID" extra no request is sent and the list stays empty. Because
    	// onResume runs every time the activity returns to the foreground, the list is fetched
    	// again each time.
    	if(getIntent().getStringExtra("AccessLevelID") != null){
	    	String[] params = {StaticDatas.WebServiceUrl+"AccessLevels/"+getIntent().getStringExtra("AccessLevelID"), "sdKey="+ StaticDatas.SessionKey, "GET"};
	    	new RequestTask(new AccessLevelXmlHandler()).execute(params);
    	}
    }
    @Override
    public void refreshRequest() {
    	super.refreshRequest();
    	
    	if(getIntent().getStringExtra("AccessLevelID") != null){
	    	String[] params = {StaticDatas.WebServiceUrl+"AccessLevels/"+getIntent().getStringExtra("AccessLevelID"), "sdKey="+ StaticDatas.SessionKey, "GET"};
	    	new RequestTask(new AccessLevelXmlHandler()).execute(params);
    	}
    }
    
    //--------------------------------------------------------------------------
    private class AccesslevelsAdapter extends BaseAdapter{

    	private LayoutInflater mInflater;
    	
    	public AccesslevelsAdapter(Context ctx){
    		mInflater = LayoutInflater.from(ctx);
    	}
    	@Override
    	public int getCount() {
    		return curList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return curList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
		
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		
    		if (convertView == null) {
    			
                convertView = mInflater.inflate(R.layout.accesslevel_cell, null);
                
                holder = new ViewHolder();
                
                holder.title = (TextView)convertView.findViewById(R.id.tv_accesslevel_title);
                holder.subtitle = (TextView)convertView.findViewById(R.id.tv_accesslevel_subtitle);
                holder.description = (TextView)convertView.findViewById(R.id.tv_accesslevel_description);

                convertView.setTag(holder);
                
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
    		
    		KTAccessLevelItem aItem = curList.get(position);
            
    		String[] params = {StaticDatas.WebServiceUrl+"Doors/"+aItem.getDoorID(), "&sdKey="+ StaticDatas.SessionKey, "GET"};
	    	// The name replaces the text a recycled row kept from an earlier item.
	    	new NameRequestTask(holder.title, new ObjectNameXmlHandler()).execute(params);
    		
    		params = new String[]{StaticDatas.WebServiceUrl+"Schedules/"+aItem.getShceduleID(), "&sdKey="+ StaticDatas.SessionKey, "GET"};
	    	new NameRequestTask(holder.subtitle, new ObjectNameXmlHandler()).execute(params);
    		
    		// A floor group ID of "0" is the case with no floor group name to show;
    		// getFloorGroupID must not be null here. The floor group name goes into the
    		// description, which a recycled row clears of an earlier item's floor group.
    		holder.description.setText("");
    		holder.description.setTag(null);
    		if(!aItem.getFloorGroupID().equals("0")){
    			
    			// The whole floor group list of the site named by the "SiteID" extra is requested.
    			// The handler receives this item's floor group ID, and its getName result is what
    			// the row shows.
    			params = new String[]{StaticDatas.WebServiceUrl+"Sites/"+getIntent().getStringExtra("SiteID")+"/FloorGroups", "&sdKey="+StaticDatas.SessionKey, "GET"};
	    		new FloorNameRequestTask(holder.description, new FloorGroupNameXmlHandler(aItem.getFloorGroupID())).execute(params);
    		}
    		
            return convertView;
    	}
    	
    	/**
    	 * Stored in the row view's tag, so a recycled row reuses the looked-up TextViews instead
    	 * of calling findViewById again.
    	 */
    	private class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView description;
        }
    }
    //--------------------------------------------------------------------------
    private class RequestTask extends CustomActivity.CustomRequestGetTask{
		
		public RequestTask(AccessLevelXmlHandler xml){
			super(DetailAccesslevelsActivity.this, xml, true);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			
			// notifyDataSetChanged rebinds the visible rows, and that starts a new round of name
			// requests for them.
			curList = ((AccessLevelXmlHandler)handler).getObject().getListItems();
			adapter.notifyDataSetChanged();
		}
		@Override
		protected void taskFailed(){
			super.taskFailed();
			
			// On failure the list is emptied rather than kept, so entries from an earlier fetch do
			// not stay on screen.
			curList = new ArrayList<KTAccessLevelItem>();
			adapter.notifyDataSetChanged();
		}
	}
    //--------------------------------------------------------------------------
	private class NameRequestTask extends CustomActivity.CustomRequestGetTask{

		private TextView title;

		/**
		 * Each task keeps the row view it was started for and tags it; if that view is recycled
		 * before the reply, a later task tags it and this reply is dropped.
		 */
		public NameRequestTask(TextView sub, ObjectNameXmlHandler xml){
			super(DetailAccesslevelsActivity.this, xml, false);
			title = sub;
			title.setTag(this);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if (title.getTag() == this) {
				title.setText(((ObjectNameXmlHandler)handler).getName());
			}
		}
	}
	//--------------------------------------------------------------------------
	private class FloorNameRequestTask extends CustomActivity.CustomRequestGetTask{

		private TextView title;

		public FloorNameRequestTask(TextView sub, FloorGroupNameXmlHandler xml){
			super(DetailAccesslevelsActivity.this, xml, false);
			title = sub;
			title.setTag(this);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			// A reply is dropped if a later task has retagged the view, or if getView cleared the
			// tag to null because the row's new item has no floor group.
			if (title.getTag() == this) {
				title.setText(((FloorGroupNameXmlHandler)handler).getName());
			}
		}
	}
}
