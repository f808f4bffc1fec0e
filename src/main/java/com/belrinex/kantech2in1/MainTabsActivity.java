/*
 * Runs the main tabbed screen of an access-control client, with a TabHost of five tabs kept in
 * step with a ViewPager of five pages, so tab N and page N belong to the same section. Fragments
 * report user actions through the listener interfaces. Each navigation callback sets
 * currentRequest, calls changeContentView to swap a new fragment into its tab's page while pushing
 * the old one onto that tab's back stack, then usually calls updateFragmentContent to feed it an
 * object kept in fields such as door or card. Data comes from the web service through AsyncTask
 * subclasses that take a {url, query, method} array and parse the XML reply with a handler. On
 * success they pass results to whatever fragment the pager shows, choosing by currentRequest and
 * the handler's class. The session key, service URL, current user and demo flag live in the static
 * StaticDatas and are shared with the rest of the app.
 */
package com.belrinex.kantech2in1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.login.LoginActivity;
import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTCard;
import com.belrinex.kantech2in1.objects.KTDoor;
import com.belrinex.kantech2in1.objects.KTElevator;
import com.belrinex.kantech2in1.objects.KTEvent;
import com.belrinex.kantech2in1.objects.KTInput;
import com.belrinex.kantech2in1.objects.KTOperationObject;
import com.belrinex.kantech2in1.objects.KTRelay;
import com.belrinex.kantech2in1.objects.KTSecondaryAccessLevel;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.operations.OperationsFragment;
import com.belrinex.kantech2in1.utils.CameraActivity;
import com.belrinex.kantech2in1.utils.CustomFragmentActivity;
import com.belrinex.kantech2in1.utils.PagerAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.AccessLevelListXmlHandler;
import com.belrinex.kantech2in1.xml.AccessLevelXmlHandler;
import com.belrinex.kantech2in1.xml.BadgeXmlHandler;
import com.belrinex.kantech2in1.xml.CardAddXmlHandler;
import com.belrinex.kantech2in1.xml.CardPhotoXmlHandler;
import com.belrinex.kantech2in1.xml.CardTypeXmlHandler;
import com.belrinex.kantech2in1.xml.CardXmlHandler;
import com.belrinex.kantech2in1.xml.CardsListXmlHandler;
import com.belrinex.kantech2in1.xml.DoorsListXmlHandler;
import com.belrinex.kantech2in1.xml.ElevatorsListXmlHandler;
import com.belrinex.kantech2in1.xml.EventsListXmlHandler;
import com.belrinex.kantech2in1.xml.FloorGroupsXmlHandler;
import com.belrinex.kantech2in1.xml.InputsListXmlHandler;
import com.belrinex.kantech2in1.xml.LoginXmlHandler;
import com.belrinex.kantech2in1.xml.ObjectByOwnerXmlHandler;
import com.belrinex.kantech2in1.xml.ObjectNameXmlHandler;
import com.belrinex.kantech2in1.xml.ParserHelper;
import com.belrinex.kantech2in1.xml.RelaysListXmlHandler;
import com.belrinex.kantech2in1.xml.ReportListXmlHandler;
import com.belrinex.kantech2in1.xml.ScheduleListXmlHandler;
import com.belrinex.kantech2in1.xml.ScheduleXmlHandler;
import com.belrinex.kantech2in1.xml.SitesListXmlHandler;
import com.belrinex.kantech2in1.xml.XmlHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

/**
 * Implements the listener interface of every fragment it hosts, so each fragment calls back here
 * both to navigate to another screen and to ask for a web request whose result comes back to it.
 */
public class MainTabsActivity extends CustomFragmentActivity implements 
	OperationsFragment.OnOperationItemSelectedListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
	EventListFragment.EventListListener, CardListFragment.CardListListener, ReportFragment.ReportListener,
	InputListFragment.InputListListener, DoorListFragment.DoorListListener, ElevatorListFragment.ElevatorListListener,
	RelayListFragment.RelayListListener, FavoriteListFragment.FavListListener, DoorStatusFragment.DoorStatusListener,
	ElevatorStatusFragment.ElevatorStatusListener, RelayStatusFragment.RelayStatusListener,
	InputStatusFragment.InputStatusListener, CardDetailFragment.CardDetailListener, AccessLevelListFragment.AccessLevelListListener,
	AccessLevelDetailFragment.AccessLevelDetailListener, ScheduleListFragment.ScheduleListListener, ScheduleDetailFragment.ScheduleDetailListener
	,GestureFragment.GestureFragmentListener, UserServerInfoFragment.UserServerInfoListener, ServerListFragment.ServerListFragmentListener, 
	ServerDetailFragment.ServerDetailFragmentListener,SettingsListFragment.SettingsListListener{
	private static final String TAG = "MainTabsActivity";
	/**
	 * Request code for CameraActivity, started by takePhoto and matched in onActivityResult to
	 * hand the photo bytes to the card detail page.
	 */
	public static final int REQUEST_CAMERA =1;
	/**
	 * Request code for SecondaryAccesslevelsActivity, started by openSecondarActivity and matched
	 * in onActivityResult to pass the edited levels back to the card detail page.
	 */
	public static final int REQUEST_SECONDARY=2;
	/**
	 * Filled by initTabs with one TabInfo per tab, keyed by the tab tag, which is the name of the
	 * tab's ObjectType.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    private TabHost tabHost;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * The central navigation state. changeContentView uses it to pick which fragment to create and
     * on which page, updateFragmentContent uses it to decide what to feed that fragment, and the
     * request tasks use it to decide where a reply goes. It starts as NULL until the first
     * callback or page selection sets it.
     */
    private MainSplitActivity.ObjectType currentRequest = MainSplitActivity.ObjectType.NULL;
    /**
     * door, relay, elevator, input, event, card and server hold the object last chosen by the
     * user. updateFragmentContent reads them to fill a status or detail page again, for example
     * after the back button restores that page.
     */
    private KTDoor door;
    private KTRelay relay;
    private KTElevator elevator;
    private KTInput input;
    /**
     * Site of the elevator held in elevator; both are set together and passed together to
     * ElevatorStatusFragment.
     */
    private String siteID;
    private KTEvent event;
    private KTCard card;
    private KTServer server;
    
	/**
	 * Sets up the screen in a fixed order: orientation and layout first, then tabs, then the pager
	 * (onTabChanged needs it), then the saved tab, and last the current user name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation depends on whether the device was detected as a tablet, a flag kept in
		// StaticDatas.
		Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);
		this.setContentView(R.layout.maintabs_view);
		initBackgroundApp();
		
        this.initTabs(savedInstanceState);
 
		//Initialise ViewPager
		intialiseViewPager();
        // The saved tab is restored only after initTabs has created the tabs it names and the
        // pager that onTabChanged moves exists. The pages are not attached yet, so the pager
        // moves without calling onPageSelected, whose refresh needs them.
        if (savedInstanceState != null) {
        	viewPager.setOnPageChangeListener(null);
        	tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        	viewPager.setOnPageChangeListener(this);
        }
		
		// In demo mode curUser is left as it is; otherwise it is read from the LoginInfos
		// preferences, with an empty string when no name was saved.
		SharedPreferences prefs = getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		if(!StaticDatas.isDemoMode)
			StaticDatas.curUser = prefs.getString("username", "");
	}
	
	/**
	 * Adds the five section fragments in the same order as initTabs adds the tabs, so page 0 is
	 * operations, 1 events, 2 cards, 3 reports and 4 settings. changeContentView and onTabChanged
	 * depend on this match.
	 */
	private void intialiseViewPager() {

		this.pagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
		//Add a list of Fragments to be paged
		this.pagerAdapter.addFragment(Fragment.instantiate(this, OperationsFragment.class.getName()));
		this.pagerAdapter.addFragment(Fragment.instantiate(this, EventListFragment.class.getName()));
		this.pagerAdapter.addFragment(Fragment.instantiate(this, CardListFragment.class.getName()));
		this.pagerAdapter.addFragment(Fragment.instantiate(this, ReportFragment.class.getName()));
		this.pagerAdapter.addFragment(Fragment.instantiate(this, SettingsListFragment.class.getName()));

		this.viewPager = (ViewPager)super.findViewById(R.id.tabviewpager);
		this.viewPager.setAdapter(this.pagerAdapter);
		// Page changes come back to onPageSelected, which keeps the tab bar, currentRequest and
		// the page content in step.
		this.viewPager.setOnPageChangeListener(this);

	}
	
	private void initBackgroundApp() {
		this.getWindow().setBackgroundDrawableResource(R.drawable.bg_app);
	}
	
	/**
	 * Reloads the saved user name, except in demo mode, before the base class does its own
	 * refresh.
	 */
	@Override
	public void refreshRequest(){
		SharedPreferences prefs = getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		if(!StaticDatas.isDemoMode)
			StaticDatas.curUser = prefs.getString("username", "");
		super.refreshRequest();
	}

	@Override    
    protected void onSaveInstanceState(Bundle outState) {
    	// The tag is the ObjectType name of the tab, which onCreate passes back to
    	// setCurrentTabByTag.
    	outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * Creates the five tabs with a label and icon each. Every tag is the name of a
	 * MainSplitActivity.ObjectType, and every tab gets an empty TabFactory view because the pager
	 * shows the real content.
	 */
	private void initTabs(Bundle args) {
		Resources res = getResources();
		this.tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
 
        TabInfo tabInfo;
 
        // A tab spec is named by its tag and shows a string resource plus a drawable as its
        // indicator; addTab then supplies its content view.
        TabHost.TabSpec operationsSpec = this.tabHost.newTabSpec(MainSplitActivity.ObjectType.OPERATION.name()).setIndicator(res.getString(R.string.tab_0),res.getDrawable(R.drawable.ic_tab_operations));
        addTab(this, this.tabHost,operationsSpec,(tabInfo = new TabInfo(MainSplitActivity.ObjectType.OPERATION.name(), OperationsFragment.class, args)));
        this.mapTabInfo.put(tabInfo.TAG, tabInfo);
        
        
        TabHost.TabSpec eventsSpec = this.tabHost.newTabSpec(MainSplitActivity.ObjectType.EVENT.name()).setIndicator(res.getString(R.string.tab_1),res.getDrawable(R.drawable.ic_tab_events));
        addTab(this, this.tabHost, eventsSpec,(tabInfo = new TabInfo(MainSplitActivity.ObjectType.EVENT.name(), EventListFragment.class, args)));
        this.mapTabInfo.put(tabInfo.TAG, tabInfo);
        

        TabHost.TabSpec cardsSpec = this.tabHost.newTabSpec(MainSplitActivity.ObjectType.CARD.name()).setIndicator(res.getString(R.string.tab_2),res.getDrawable(R.drawable.ic_tab_cards));
        addTab(this, this.tabHost, cardsSpec,(tabInfo = new TabInfo(MainSplitActivity.ObjectType.CARD.name(), CardListFragment.class, args)));
        this.mapTabInfo.put(tabInfo.TAG, tabInfo);
        
        TabHost.TabSpec reportsSpec = this.tabHost.newTabSpec(MainSplitActivity.ObjectType.REPORTS.name()).setIndicator(res.getString(R.string.tab_3),res.getDrawable(R.drawable.ic_tab_reports) );
        addTab(this, this.tabHost, reportsSpec,(tabInfo = new TabInfo(MainSplitActivity.ObjectType.REPORTS.name(), ReportFragment.class, args)));
        this.mapTabInfo.put(tabInfo.TAG, tabInfo);
        
        TabHost.TabSpec SettingSpec = this.tabHost.newTabSpec(MainSplitActivity.ObjectType.SETTINGS.name()).setIndicator(res.getString(R.string.tab_4),res.getDrawable(R.drawable.ic_tab_settings) );
        addTab(this, this.tabHost, SettingSpec,(tabInfo = new TabInfo(MainSplitActivity.ObjectType.SETTINGS.name(), SettingsListFragment.class, args)));
        this.mapTabInfo.put(tabInfo.TAG, tabInfo);
        
        // Registered only after all five tabs exist.
        this.tabHost.setOnTabChangedListener(this);

        // The card tab, at index 2, is disabled when the user's extended card rights contain NONE.
        // The check runs only here, when the tabs are built.
        if(StaticDatas.CardRight.contains(Utils.AccessExtendedRights.NONE.name())){
        	this.tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
        }else{
        	this.tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
        }
	}
	
	/**
	 * Static, so the TabFactory inner instance has to be created through the activity passed in.
	 */
	private static void addTab(MainTabsActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }
	
	/**
	 * Gives every tab a zero-size placeholder view; the ViewPager below the tabs shows the real
	 * page.
	 */
	class TabFactory implements TabHost.TabContentFactory {
  
    	private final Context ctx;
      
        public TabFactory(Context ctx) {
            this.ctx = ctx;
        }
  
        @Override
		public View createTabContent(String tag) {
            View v = new View(ctx);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
	
	/**
	 * Turns currentRequest into a new fragment and the index of the tab it belongs to. For
	 * example, DOOR gives a DoorListFragment on page 0, CARD_DETAIL a CardDetailFragment on page 2
	 * and SCHEDULE a ScheduleListFragment on page 4. The favourite variants reuse the plain status
	 * fragments.
	 */
	private void changeContentView() {
		Fragment frag = null;
		int tabPosition = 0;
		
		if(currentRequest == MainSplitActivity.ObjectType.OPERATION) {
			frag = Fragment.instantiate(this, OperationsFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.DOOR) {
			frag = Fragment.instantiate(this, DoorListFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.DOOR_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_DOOR) {
			frag = Fragment.instantiate(this, DoorStatusFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.RELAY) {
			frag = Fragment.instantiate(this, RelayListFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.RELAY_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_RELAY) {
			frag = Fragment.instantiate(this, RelayStatusFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR) {
			frag = Fragment.instantiate(this, ElevatorListFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_ELEVATOR) {
			frag = Fragment.instantiate(this, ElevatorStatusFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.FAVORITES) {
			frag = Fragment.instantiate(this, FavoriteListFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.INPUT) {
			frag = Fragment.instantiate(this, InputListFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.INPUT_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_INPUT) {
			frag = Fragment.instantiate(this, InputStatusFragment.class.getName());
			tabPosition = 0;
		} else if(currentRequest == MainSplitActivity.ObjectType.EVENT) {
			frag = Fragment.instantiate(this, EventListFragment.class.getName());
			tabPosition = 1;
		} else if(currentRequest == MainSplitActivity.ObjectType.EVENT_DETAIL) {
			frag = Fragment.instantiate(this, EventDetailFragment.class.getName());
			tabPosition = 1;
		} else if(currentRequest == MainSplitActivity.ObjectType.CARD) {
			frag = Fragment.instantiate(this, CardListFragment.class.getName());
			tabPosition = 2; 
		} else if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL) {
			frag = Fragment.instantiate(this, CardDetailFragment.class.getName());
			tabPosition = 2; 
		} else if(currentRequest == MainSplitActivity.ObjectType.REPORTS){
			frag = Fragment.instantiate(this, ReportFragment.class.getName());
			tabPosition = 3;
		}else if(currentRequest == MainSplitActivity.ObjectType.SETTINGS){
			frag = Fragment.instantiate(this, SettingsListFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL){
			frag = Fragment.instantiate(this, AccessLevelListFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL){
			frag = Fragment.instantiate(this, AccessLevelDetailFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.SERVER){
			frag = Fragment.instantiate(this, ServerListFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.SERVER_DETAIL){
			frag = Fragment.instantiate(this, ServerDetailFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.CONFIG_USERSERVER){
			frag = Fragment.instantiate(this, UserServerInfoFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE){
			frag = Fragment.instantiate(this, ScheduleListFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE_DETAIL){
			frag = Fragment.instantiate(this, ScheduleDetailFragment.class.getName());
			tabPosition = 4;
		}else if(currentRequest == MainSplitActivity.ObjectType.GESTURE){
			Intent i = new Intent(this, GestureActivity.class);
			i.putExtra("isStart", false);
			Log.d(TAG, "StaticDatas.isDemoMode="+StaticDatas.isDemoMode);
			startActivity(i);
		}
		
		// The fragment now shown is pushed onto the back stack of the target tab, and the new one
		// takes that tab's slot, so onBackPressed can restore the old one later.
		if(frag != null){
			Fragment oldFrag = getCurrentFragment();
			pagerAdapter.addToStackView(tabPosition, oldFrag);
			pagerAdapter.addFragment(tabPosition, frag);
		}else{
			Log.e(TAG,"currentRequest type not found, " + currentRequest.name());
		}
		// The adapter is set again so the ViewPager rebuilds all its pages before the tab's page is
		// selected.
		viewPager.setAdapter(pagerAdapter);
		// Moving to the target page lets the new fragment appear even when the request came from
		// another tab, for example a settings action that opens page 4.
		viewPager.setCurrentItem(tabPosition);
		
	}
	
	/**
	 * Returns the adapter's fragment at the pager's current index. Callers cast it to the type
	 * that currentRequest implies, so it has to be called after changeContentView has placed that
	 * type.
	 */
	private Fragment getCurrentFragment(){
		return this.pagerAdapter.getItem(this.viewPager.getCurrentItem());
	}
	
	 /**
	  * Pops the current tab's back stack: the stored fragment is put back in the slot,
	  * currentRequest is derived from its class and its content is filled again. With an empty
	  * stack the activity closes as usual and demo mode is switched off.
	  */
	 @Override
	    public void onBackPressed() {
		 int tabPosition = viewPager.getCurrentItem();
		 Fragment oldFrag = pagerAdapter.getLastFragStackView(tabPosition);
		 if(oldFrag != null){
			 // currentRequest has to be updated before updateFragmentContent, which chooses its
			 // cast and data from it.
			 updateCurrentRequest(oldFrag);
			 pagerAdapter.delLastFragStackView(tabPosition);
			 pagerAdapter.addFragment(tabPosition, oldFrag);
			 viewPager.setAdapter(pagerAdapter);
			 viewPager.setCurrentItem(tabPosition);
			 updateFragmentContent();
		 }else{
			 super.onBackPressed();
			 StaticDatas.isDemoMode=false;
		 }
	 }
	 
	 /**
	  * Reverses changeContentView by mapping a fragment's class back to an ObjectType. A status
	  * fragment always maps to its plain STATUS type, so a DoorStatusFragment first opened as
	  * FAVORITES_DOOR comes back as DOOR_STATUS. A class not listed leaves currentRequest
	  * unchanged.
	  */
	 private void updateCurrentRequest(Object oldFrag){
		if(oldFrag instanceof OperationsFragment){
			currentRequest = MainSplitActivity.ObjectType.OPERATION;
		}else if(oldFrag instanceof DoorListFragment){
			currentRequest = MainSplitActivity.ObjectType.DOOR;
		}else if(oldFrag instanceof DoorStatusFragment){
			currentRequest = MainSplitActivity.ObjectType.DOOR_STATUS;
		}else if(oldFrag instanceof RelayListFragment){
			currentRequest = MainSplitActivity.ObjectType.RELAY;
		}else if(oldFrag instanceof RelayStatusFragment){
			currentRequest = MainSplitActivity.ObjectType.RELAY_STATUS;
		}else if(oldFrag instanceof ElevatorListFragment){
			currentRequest = MainSplitActivity.ObjectType.ELEVATOR;
		}else if(oldFrag instanceof ElevatorStatusFragment){
			currentRequest = MainSplitActivity.ObjectType.ELEVATOR_STATUS;
		}else if(oldFrag instanceof InputListFragment){
			currentRequest = MainSplitActivity.ObjectType.INPUT;
		}else if(oldFrag instanceof InputStatusFragment){
			currentRequest = MainSplitActivity.ObjectType.INPUT_STATUS;
		}else if(oldFrag instanceof EventListFragment){
			currentRequest = MainSplitActivity.ObjectType.EVENT;
		}else if(oldFrag instanceof EventDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.EVENT_DETAIL;
		}else if(oldFrag instanceof CardListFragment){
			currentRequest = MainSplitActivity.ObjectType.CARD;
		}else if(oldFrag instanceof CardDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.CARD_DETAIL;
	    }else if(oldFrag instanceof ReportFragment){
			currentRequest = MainSplitActivity.ObjectType.REPORTS;
		}else if(oldFrag instanceof FavoriteListFragment){
			currentRequest = MainSplitActivity.ObjectType.FAVORITES;
		}else if(oldFrag instanceof AccessLevelListFragment){
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL;
		}else if(oldFrag instanceof AccessLevelDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL;
		}else if(oldFrag instanceof ScheduleListFragment){
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE;
		}else if(oldFrag instanceof ScheduleDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
		}else if(oldFrag instanceof GestureFragment){
			currentRequest = MainSplitActivity.ObjectType.GESTURE;
		}else if(oldFrag instanceof UserServerInfoFragment){
			currentRequest = MainSplitActivity.ObjectType.CONFIG_USERSERVER;
		}else if(oldFrag instanceof ServerListFragment){
			currentRequest = MainSplitActivity.ObjectType.SERVER;
		}else if(oldFrag instanceof ServerDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.SERVER_DETAIL;
		}else if(oldFrag instanceof ServerDetailFragment){
			currentRequest = MainSplitActivity.ObjectType.SERVER_DETAIL;
		}else if(oldFrag instanceof SettingsListFragment){
			currentRequest = MainSplitActivity.ObjectType.SETTINGS;
		}
	 }
	
	/**
	 * Fills the current fragment for currentRequest: list pages reload through updateData, while
	 * status and detail pages get the stored object. For example, ELEVATOR_STATUS passes elevator
	 * and siteID and then asks for that site's floor groups. OPERATION, SETTINGS,
	 * ACCESSLEVEL_DETAIL, SCHEDULE_DETAIL and GESTURE do nothing here. The casts only hold while
	 * the page shown matches currentRequest.
	 */
	private void updateFragmentContent() {
		Fragment frag = getCurrentFragment();
		if(currentRequest == MainSplitActivity.ObjectType.OPERATION) {
			//DO NOTHING
		} else if(currentRequest == MainSplitActivity.ObjectType.DOOR) {
			((DoorListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.DOOR_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_DOOR) {
			((DoorStatusFragment)frag).setContent(door);
		} else if(currentRequest == MainSplitActivity.ObjectType.RELAY) {
			((RelayListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.RELAY_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_RELAY) {
			((RelayStatusFragment)frag).setContent(relay);
		} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR) {
			((ElevatorListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_ELEVATOR) {
			((ElevatorStatusFragment)frag).setContent(elevator, siteID);
			((ElevatorStatusFragment)frag).updateFloorGroups(siteID);
		} else if(currentRequest == MainSplitActivity.ObjectType.FAVORITES) {
			((FavoriteListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.INPUT) {
			((InputListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.INPUT_STATUS
				|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_INPUT) {
			((InputStatusFragment)frag).setContent(input);
		} else if(currentRequest == MainSplitActivity.ObjectType.EVENT) {
			((EventListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.EVENT_DETAIL) {
			((EventDetailFragment)frag).setContent(event);
		} else if(currentRequest == MainSplitActivity.ObjectType.CARD) {
			((CardListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL) {
			((CardDetailFragment)frag).setContent(card);
	    } else if(currentRequest == MainSplitActivity.ObjectType.REPORTS){
	    	((ReportFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.SETTINGS) {
			
		} else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL) {
			((AccessLevelListFragment)frag).updateData(true);
		} else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL) {

		} else if(currentRequest == MainSplitActivity.ObjectType.SERVER) {
			((ServerListFragment)frag).updateData();
		} else if(currentRequest == MainSplitActivity.ObjectType.SERVER_DETAIL) {
			((ServerDetailFragment)frag).setContent(server);
		} else if(currentRequest == MainSplitActivity.ObjectType.CONFIG_USERSERVER) {
			((UserServerInfoFragment)frag).setContent(true, 1);
			((UserServerInfoFragment)frag).startLoginView();
		}else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE) {
			((ScheduleListFragment)frag).updateData(true);
		} else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE_DETAIL) {
			
		}else if(currentRequest == MainSplitActivity.ObjectType.GESTURE){
			
		}
		
	}
	
	/**
	 * Keeps the tag, fragment class and creation arguments of one tab as it was built in initTabs.
	 */
	private class TabInfo {
        private String TAG;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;
       
        public TabInfo(String tAG, Class<?> clss, Bundle args) {
            TAG = tAG;
            this.clss = clss;
            this.args = args;
        }
    }
	
	/**
	 * The tab index is used directly as the page index, which holds because both are added in the
	 * same order.
	 */
	@Override
	public void onTabChanged(String tag) {
		int pos = tabHost.getCurrentTab();
		viewPager.setCurrentItem(pos);
	      
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	/**
	 * Runs on a swipe or a tab change: the tab bar is kept in step, currentRequest is derived from
	 * the fragment on that page, and that fragment is filled again, so returning to a tab reloads
	 * what it shows.
	 */
	@Override
	public void onPageSelected(int position) {
		viewPager.setCurrentItem(position);
		tabHost.setCurrentTab(position);
		updateCurrentRequest(getCurrentFragment());
		updateFragmentContent();
	}
	
	/************************** Callback functions ******************************/

	@Override
	public void onOperationItemSelected(int position) {
		// The operations menu positions 0 to 3 mean doors, relays, elevators and inputs. Any other
		// position leaves currentRequest as it was, so changeContentView rebuilds the screen
		// already shown.
		if(position == 0) {currentRequest = MainSplitActivity.ObjectType.DOOR;
		}else if(position == 1) {currentRequest = MainSplitActivity.ObjectType.RELAY;
		}else if(position == 2) {currentRequest = MainSplitActivity.ObjectType.ELEVATOR;
		}else if(position == 3) {currentRequest = MainSplitActivity.ObjectType.INPUT;}

		// The new list page is created first and then told to load its data.
		changeContentView();
		updateFragmentContent(); //update the new fragment content
	}
	
	@Override
	public void onFavBtnClicked() {
		currentRequest = MainSplitActivity.ObjectType.FAVORITES;
		changeContentView();
		updateFragmentContent(); //update the new fragment content
	}
	
	/**
	 * No updateFragmentContent call follows because the operations page needs no data.
	 */
	@Override
	public void showDash() {
		currentRequest = MainSplitActivity.ObjectType.OPERATION;
		changeContentView();
	}
	
	//Event List callback functions
	@Override
	public void refreshEventList() {
		// Every request array holds the URL, the query string with the session key and the HTTP
		// method. The boolean passed to the task turns its progress dialog on.
		String params[] = {StaticDatas.WebServiceUrl+"Events",
				"sdKey=" + StaticDatas.SessionKey + "&filter=&contains=1", "GET"};
		new OperationObjectListRequestTask(new EventsListXmlHandler(), true).execute(params);
	}
	
	/**
	 * The event is stored before the page changes so that the refresh reached through
	 * onPageSelected already sees it, and updateFragmentContent then fills the detail page with
	 * it.
	 */
	@Override
	public void OnEventItemClicked(KTEvent event) {
		this.event = event;
		currentRequest = MainSplitActivity.ObjectType.EVENT_DETAIL;
		changeContentView();
		this.event = event;
		updateFragmentContent();
	}
	
	//Card List callback functions
	@Override
	public void refreshCardList() {
		// Asks for at most 100 cards, listed by user name, with an empty filter and contains=0.
		String params[] = {StaticDatas.WebServiceUrl + "Cards",
				"sdKey=" + StaticDatas.SessionKey + "&filter=&contains=0&numberofcards=100"+"&listIndex=USERNAME", "GET"};
		new OperationObjectListRequestTask(new CardsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshCardPhoto(KTCard aCard) {
		// The photo task's constructor also stores aCard in the card field, and its taskSuccessed
		// writes the photo into whatever that field holds when the reply arrives.
		String params4[] = {StaticDatas.WebServiceUrl + "CardPictures/" + aCard.getId(),
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new CardPhotoRequestTask(new CardPhotoXmlHandler(), aCard).execute(params4);
	}
	
	@Override
	public void OnCardItemClicked(final KTCard aCard) {
		card = aCard;
		// When a card detail is already open, it is replaced only after confirmation if it has
		// unsaved edits. Cancel keeps the current edits. changeContentView fills the new page
		// through onPageSelected.
		if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL){
			// The cast holds because CARD_DETAIL means the detail fragment is on the current page.
			final CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
			if(frag.cardChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						changeContentView();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}});
				alertDialog.show();
			}else{
				changeContentView();
			}
		}else{
			// changeContentView already fills the new page through onPageSelected.
			currentRequest = MainSplitActivity.ObjectType.CARD_DETAIL;
			changeContentView();
		}
	}
	
	@Override
	public void addNewCard() {
		// A null card makes setContent show an empty form for a new card. The same confirmation as
		// for opening a card is used when unsaved edits exist.
		card = null;
		if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL){
			final CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
			if(frag.cardChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						currentRequest = MainSplitActivity.ObjectType.CARD_DETAIL;
						changeContentView();
						// After changeContentView the pager shows a new detail instance, so the
						// fragment is looked up again before it is filled.
						CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
						frag.setContent(card);
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}});
				alertDialog.show();
			}else{
				currentRequest = MainSplitActivity.ObjectType.CARD_DETAIL;
				changeContentView();
				frag.setContent(card);
			}
		}else{
			currentRequest = MainSplitActivity.ObjectType.CARD_DETAIL;
			changeContentView();
			CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
			frag.setContent(card);
		}
	}

	@Override
	public void requestReport() {
		// Loads the report list without a progress dialog; the reply is routed to
		// ReportFragment.refreshReport by the REPORTS branch of OperationObjectListRequestTask.
		String[] paramsUserReport = {StaticDatas.WebServiceUrl+"Reports","sdKey=" +StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new ReportListXmlHandler(),false).execute(paramsUserReport);
	}
	
	@Override
	public void OnSendReport(String nameValuePairs) {
		// The caller builds the whole query string. A plain XmlHandler makes the REPORTS branch
		// show the send success message, and its taskFailed shows the failure message.
		String[] params2 = {StaticDatas.WebServiceUrl + "SendReportByEmail", nameValuePairs, "GET"};
		new OperationObjectListRequestTask(new XmlHandler(),true).execute(params2);
	}
	
	
	//Input List callback functions
	@Override
	public void refreshInputList() {
		// Loads all inputs; the overload below limits the list to one site through the
		// Sites/{id}/Inputs path.
		String params[] = {StaticDatas.WebServiceUrl + "Inputs",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new InputsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshInputList(String id) {
		String params[] = {StaticDatas.WebServiceUrl + "Sites/" + id + "/Inputs",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new InputsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshSiteList() {
		// SitesListRequestTask passes the sites to the site selector of whichever list or detail
		// page currentRequest names.
		String[] params2 = {StaticDatas.WebServiceUrl+"Sites", "sdKey=" +StaticDatas.SessionKey, "GET"};
		new SitesListRequestTask(new SitesListXmlHandler()).execute(params2);
	}
	
	@Override
	public void OnInputItemClicked(KTInput inp) {
		// The input is stored first so updateFragmentContent can hand it to the new
		// InputStatusFragment.
		input = inp;
		currentRequest = MainSplitActivity.ObjectType.INPUT_STATUS;
		changeContentView();
		updateFragmentContent();
	}
	
	//Door List callback functions
	@Override
	public void refreshDoorList() {
		// All doors; the overload with an id asks only for the doors of that site.
		String params[] = {StaticDatas.WebServiceUrl + "Doors",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new DoorsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshDoorList(String id) {
		String params[] = {StaticDatas.WebServiceUrl + "Sites/" + id + "/Doors",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new DoorsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void OnDoorItemClicked(KTDoor dr) {
		// Same pattern as the other item clicks: store the object, switch to its status page, then
		// fill it.
		door = dr;
		currentRequest = MainSplitActivity.ObjectType.DOOR_STATUS;
		changeContentView();
		updateFragmentContent();
	}
	
	//Elevator List callback functions
	@Override
	public void refreshElevatorList() {
		// All elevators; the overload with an id asks for one site's elevators.
		String params[] = {StaticDatas.WebServiceUrl + "Elevators",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new ElevatorsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshElevatorList(String id) {
		String params[] = {StaticDatas.WebServiceUrl + "Sites/" + id + "/Elevators",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new ElevatorsListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void OnElevatorItemClicked(KTElevator elev, String id) {
		// The site id is kept with the elevator because the status page needs it to load that
		// site's floor groups.
		this.elevator = elev;
		this.siteID = id;
		currentRequest = MainSplitActivity.ObjectType.ELEVATOR_STATUS;
		changeContentView();
		updateFragmentContent();
	}
	
	//Relay List callback functions
	@Override
	public void refreshRelayList() {
		// All relays; the overload with an id asks for one site's relays.
		String params[] = {StaticDatas.WebServiceUrl + "Relays",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new RelaysListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void refreshRelayList(String id) {
		String params[] = {StaticDatas.WebServiceUrl + "Sites/"+id+"/Relays",
				"sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new RelaysListXmlHandler(), true).execute(params);
	}
	
	@Override
	public void OnRelayItemClicked(KTRelay rlay) {
		relay = rlay;
		currentRequest = MainSplitActivity.ObjectType.RELAY_STATUS;
		changeContentView();
		updateFragmentContent();
	}
	
	//Favorite List callback functions
	@Override
	public void refreshFavList() {
		// The chosen category is loaded again with its states. The spinner also tells a selection
		// while the page is being built or updateData is still loading, which needs none.
		Fragment frag = getCurrentFragment();
		// The reload runs only when the favourites page is shown, resumed and not already showing
		// its progress dialog.
		if(frag instanceof FavoriteListFragment && frag.isResumed() && !((FavoriteListFragment)frag).progressDialog.isShowing())
			((FavoriteListFragment)frag).refreshFavList();
	}
	
	@Override
	public void OnFavItemClicked(KTOperationObject obj) {
		// Exact class comparison chooses the favourite variant. The fragment is looked up after
		// changeContentView so that setContent reaches the new status page. Elevators come through
		// the two-argument overload because they also need a site.
		if(obj.getClass() == KTDoor.class) {
			currentRequest = MainSplitActivity.ObjectType.FAVORITES_DOOR;
			changeContentView();
			DoorStatusFragment frag = (DoorStatusFragment)getCurrentFragment();
			door = (KTDoor)obj;
			frag.setContent(door);
		} else if(obj.getClass() == KTRelay.class) {
			currentRequest = MainSplitActivity.ObjectType.FAVORITES_RELAY;
			changeContentView();
			RelayStatusFragment frag = (RelayStatusFragment)getCurrentFragment();
			relay = (KTRelay)obj;
			frag.setContent((KTRelay)obj);
		} else if(obj.getClass() == KTInput.class) {
			currentRequest = MainSplitActivity.ObjectType.FAVORITES_INPUT;
			changeContentView();
			InputStatusFragment frag = (InputStatusFragment)getCurrentFragment();
			input = (KTInput)obj;
			frag.setContent((KTInput)obj);
		} 
	}
	
	@Override
	public void OnFavItemClicked(KTOperationObject obj, String id) {
		// Only elevators reach this overload; it stores the site and asks the status page to load
		// that site's floor groups.
		if(obj.getClass() == KTElevator.class) {
			currentRequest = MainSplitActivity.ObjectType.FAVORITES_ELEVATOR;
			changeContentView();
			ElevatorStatusFragment frag = (ElevatorStatusFragment)getCurrentFragment();
			elevator = (KTElevator)obj;
			siteID = id;
			frag.setContent(elevator, siteID);
			frag.updateFloorGroups(siteID);
		} 
	}

	// Door Status callback functions
	@Override
	public void OnDoorStatusChanged() {
		if(currentRequest == MainSplitActivity.ObjectType.DOOR_STATUS) {
			DoorStatusFragment currentFragment = (DoorStatusFragment)getCurrentFragment();
		}
	}
	
	@Override
	public void OnInputStatusChanged() {
		if(currentRequest == MainSplitActivity.ObjectType.INPUT_STATUS) {
			
		} else {
			
		}
	}
	
	@Override
	public void OnRelayStatusChanged() {
		if(currentRequest == MainSplitActivity.ObjectType.RELAY_STATUS) {
			
		} else {
			
		}
	}
	
	@Override
	public void OnElevatorStatusChanged() {
		
	}
	
	//Floor Group callback functions
	@Override
	public void refreshFloorGroups(String id) {
		// A null id asks for the floor groups of all sites, any other id for one site's groups.
		// FloorGroupRequestTask then gives them to the elevator status page or to the access level
		// detail page.
		if(id != null) {
			String params[] = {StaticDatas.WebServiceUrl + "Sites/" + id + "/FloorGroups",
					"sdKey=" + StaticDatas.SessionKey, "GET"};
			new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params);
		} else {
			String params[] = {StaticDatas.WebServiceUrl + "FloorGroups",
					"sdKey=" + StaticDatas.SessionKey, "GET"};
			new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params);
		}
	}

	@Override
	public void OnServerChanged() {
		// Goes back to the server list and reloads it from the fragment itself.
		currentRequest = MainSplitActivity.ObjectType.SERVER;
		changeContentView();
		ServerListFragment frag = (ServerListFragment)getCurrentFragment();
		frag.updateData();
	}

	@Override
	public void addNewServer() {
		// A null server makes the detail page show an empty form for a new server; server is
		// cleared after the page exists and before it is filled.
		currentRequest = MainSplitActivity.ObjectType.SERVER_DETAIL;
		changeContentView();
		ServerDetailFragment frag = (ServerDetailFragment)getCurrentFragment();
		server=null;
		frag.setContent(server);
	}

	@Override
	public void OnServerItemClicked(KTServer server) {
		// Stored first so updateFragmentContent can pass it to the new ServerDetailFragment.
		this.server = server;
		currentRequest = MainSplitActivity.ObjectType.SERVER_DETAIL;
		changeContentView();
		updateFragmentContent();
	}

	@Override
	public void backPage() {
		// Returns to the user and server settings page; updateFragmentContent then calls
		// setContent(true, 1) and startLoginView on it.
		currentRequest = MainSplitActivity.ObjectType.CONFIG_USERSERVER;
		changeContentView();
		updateFragmentContent();
	}

	@Override
	public void OnBtn1Clicked(String username, String password, String serverName, String serverUrl, String port) {
		final String userName = username;
		final String userPsw = password;
		final String srvName = serverName;
		final String srvUrl = serverUrl;
		final String srvPort = port;
		
		Resources r = getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(r.getString(R.string.logout_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The array is built when OK is pressed and so takes the current session key
				// before LogoutRequestTask.onPreExecute sets it to null.
				String[] params2 = {StaticDatas.WebServiceUrl + "Logout", "sdKey=" + StaticDatas.SessionKey, "GET"};
				LoginActivity.saveLoginInfos(userName, userPsw, getApplicationContext());
				UserServerInfoFragment.saveServerInfos(srvUrl,srvPort,srvName,userName,userPsw,getApplicationContext());
				new LogoutRequestTask(MainTabsActivity.this, new XmlHandler()).execute(params2);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}});
		alertDialog.show();
	}

	@Override
	public void OnBtn2Clicked() {
		// Opens the server list.
		currentRequest = MainSplitActivity.ObjectType.SERVER;
		changeContentView();
	}

	@Override
	public void OnForgetPswClicked() {
	}

	/**
	 * Reports the default display's metrics so the fragment can size itself.
	 */
	@Override
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	@Override
	public void gestureMatched() {
		Utils.makeToast(getApplicationContext(), getResources()
				.getString(R.string.msg_gesture_created), Toast.LENGTH_SHORT);
		currentRequest = MainSplitActivity.ObjectType.SETTINGS;
		changeContentView();
	}

	@Override
	public void gestureDismatched(int failTimes) {
		
	}
	
	@Override
	public void refreshSchedule(String id) {
		// The reply goes through ScheduleRequestTask, which gives the detail page both the parsed
		// schedule and its raw XML.
		String[] params3 = {StaticDatas.WebServiceUrl + "Schedules/"
				+ id, "sdKey=" +StaticDatas.SessionKey, "GET"};
		new ScheduleRequestTask(new ScheduleXmlHandler()).execute(params3);
	}

	@Override
	public void saveSchedule(String id,String newXml) {
		String[] params1 = {StaticDatas.WebServiceUrl + "Schedules/" + id+ "?"+ "sdKey="+StaticDatas.SessionKey, newXml};
		if(id.equals("0")){
			new postScheduleTask(new CardAddXmlHandler(),true).execute(params1);
		}else{
			new postScheduleTask(new CardAddXmlHandler(),false).execute(params1);
		}
	}
	
	/**
	 * Posts a schedule and reports the outcome. A returned number of "0" counts as a failed add or
	 * update; anything else counts as success.
	 */
	private class postScheduleTask extends CustomFragmentActivity.CustomRequestPostTask {
		boolean isNew;
		public postScheduleTask(CardAddXmlHandler xml,boolean ifNew) {
			super(MainTabsActivity.this, xml, true);
			isNew = ifNew;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();	
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				if(isNew) {
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_addschedule));
				}else{
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_updateschedule));
				}
			}else{
				if(isNew){	
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_success_addschedule), Toast.LENGTH_SHORT);				
				}else{
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_success_updateschedule), Toast.LENGTH_SHORT);
				}
			}
			// In both outcomes the schedule list is shown again and reloaded, with false passed to
			// its updateData.
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE;
			changeContentView();
			ScheduleListFragment frag = (ScheduleListFragment)getCurrentFragment();
			frag.updateData(false);
		}
	}
	
	
	@Override
	public void refreshScheduleList() {
		currentRequest = MainSplitActivity.ObjectType.SCHEDULE;
		changeContentView();
		((ScheduleListFragment)getCurrentFragment()).updateData(false);
	}
	
	@Override
	public void addNewSchedule(final String siteID) {
		if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE_DETAIL){
			final ScheduleDetailFragment frag = ((ScheduleDetailFragment)getCurrentFragment());
			if(frag.scheduleChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_schedule));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
						changeContentView();
						ScheduleDetailFragment frag = ((ScheduleDetailFragment)getCurrentFragment());
						frag.setContent(true, null,siteID);
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}});
				alertDialog.show();
			}else{
				currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
				changeContentView();
				frag.setContent(true, null,siteID);
			}
		}else{
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			ScheduleDetailFragment frag = ((ScheduleDetailFragment)getCurrentFragment());
			frag.setContent(true, null,siteID);
		}
	}
	
	@Override
	public void OnScheduleItemClicked(final String scheduleID,final String siteID) {
		if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE_DETAIL){
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			final ScheduleDetailFragment frag = ((ScheduleDetailFragment)getCurrentFragment());
			if(frag.scheduleChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_schedule));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						frag.setContent(false, scheduleID,siteID);
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}});
				alertDialog.show();
			}else{
				frag.setContent(false, scheduleID,siteID);
			}
		}else{
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			ScheduleDetailFragment frag = ((ScheduleDetailFragment)getCurrentFragment());
			frag.setContent(false, scheduleID,siteID);
		}
	}
	
	@Override
	public void requestAccessLevel(String accessLevelID) {
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/"
				+ accessLevelID, "sdKey=" + StaticDatas.SessionKey, "GET"};
		new AccessLevelRequestTask(new AccessLevelXmlHandler()).execute(params1);
		
	}
	
	@Override
	public void requestName(TextView text, String doorID) {

		// The door name is fetched and written straight into the given TextView by
		// NameRequestTask.
		String[] paramsDoorRequest = {StaticDatas.WebServiceUrl
				+ "Doors/" + doorID, "&sdKey=" + StaticDatas.SessionKey, "GET"};
		new NameRequestTask(text, new ObjectNameXmlHandler()).execute(paramsDoorRequest);
	}
	
	
	@Override
	public void requestFloorGroup(String siteID) {
		// Unlike refreshFloorGroups, this always asks for one site's floor groups.
		String[] params2 = {StaticDatas.WebServiceUrl + "Sites/" + siteID + "/FloorGroups", "sdKey=" + StaticDatas.SessionKey, "GET"};
		new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params2);
	}
	
	@Override
	public void requestSchedules(String siteID,boolean isVisible) {
		// The schedules reply is routed by OperationObjectListRequestTask: to
		// AccessLevelDetailFragment when ACCESSLEVEL_DETAIL is shown, or to ScheduleListFragment
		// under SCHEDULE.
		String[] params1 = {StaticDatas.WebServiceUrl + "Sites/"+siteID+"/Schedules", "sdKey=" +StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new ScheduleListXmlHandler(), false).execute(params1);
	}
	
	@Override
	public void requestDoors(String siteID) {
    	 // Lists the doors owned by a site through the GetListOwner service; under
    	 // ACCESSLEVEL_DETAIL the result reaches the detail page's refreshDoors.
    	 String[] params = {StaticDatas.WebServiceUrl+"GetListOwner", "ownerID="+siteID+"&ComponentType=DOOR&includeUndefined=0&extraFields=&sdKey="+StaticDatas.SessionKey, "GET"};
         new OperationObjectListRequestTask(new ObjectByOwnerXmlHandler(), false).execute(params);
	}
	
	@Override
	public void saveAccessLevel(String accessLevelID,String newXml) {
		// Same scheme as saveSchedule: the key goes in the URL, the XML body is the second
		// element, and the id "0" marks a new access level.
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/" + accessLevelID+ "?"+ "sdKey="+StaticDatas.SessionKey, newXml};
		if(accessLevelID.equals("0")){
			new postAccessLevelTask(new CardAddXmlHandler(),true).execute(params1);
		}else{
			new postAccessLevelTask(new CardAddXmlHandler(),false).execute(params1);
		}
	}
	
	/**
	 * Posts an access level; a returned number of "0" counts as a failure, and either way the
	 * access level list is shown again and reloaded.
	 */
	private class postAccessLevelTask extends CustomFragmentActivity.CustomRequestPostTask {
		boolean isNew;
		public postAccessLevelTask(CardAddXmlHandler xml,boolean newAccessLevel) {
			super(MainTabsActivity.this, xml, true);
			isNew = newAccessLevel;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				if(isNew) {
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_addaccesslevel));
				}else{
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_updateaccesslevel));
				}
			}else{
				if(isNew){	
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_success_addaccesslevel), Toast.LENGTH_SHORT);				
				}else{
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_success_updateaccesslevel), Toast.LENGTH_SHORT);
				}
			}
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL;
			changeContentView();
			AccessLevelListFragment frag = (AccessLevelListFragment)getCurrentFragment();
			frag.updateData(false);
		}

	}
	
	@Override
	public void refreshAccessLevelList() {
		currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL;
    	changeContentView();
    	AccessLevelListFragment frag = (AccessLevelListFragment)getCurrentFragment();
    	frag.updateData(false);
	}

	@Override
	public void refreshAccessLevelList(String id) {
		// One site's access levels, routed to AccessLevelListFragment when ACCESSLEVEL is shown.
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/AccessLevels", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new OperationObjectListRequestTask(new AccessLevelListXmlHandler(),true).execute(params);
	}

	@Override
	public void OnAccessLevelItemClicked(final String siteId,final String accessLevelId, final boolean isNew) {
		if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL){
			changeContentView();
			final AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			if(frag.accesslevelChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_accesslevel));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						frag.setContent(siteId, accessLevelId, isNew);
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}});
				alertDialog.show();
			}else{
				frag.setContent(siteId, accessLevelId, isNew);
			}
		}else{
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL;
			changeContentView();
			AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			frag.setContent(siteId, accessLevelId, isNew);
		}
	}
	
	@Override
	public void addNewAccessLevel(final String siteId, final boolean isNew) {
		if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL){
			AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			if(frag.accesslevelChanged()){
				Resources r = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_accesslevel));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL;
						changeContentView();
						AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
						frag.setContent(siteId, null, isNew);
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}});
				alertDialog.show();
			}else{
				currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL;
				changeContentView();
				frag.setContent(siteId, null, isNew);
			}
		}else{
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL;
			changeContentView();
			AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			if(frag==null){
				System.out.println("frag==null");
			}
			frag.setContent(siteId, null, isNew);
		}
	}
	
	@Override
	public void refreshCardDetail(String id) {
		Log.d(TAG, "refreshCardDetail(String id)");
		String[] params3 = {StaticDatas.WebServiceUrl + "Cards/"
				+ id, "sdKey=" +StaticDatas.SessionKey, "GET"};
		new CardDetailRequestTask(this, new CardXmlHandler()).execute(params3);
	}

	@Override
	public void saveCard(String id, String data) {
		// The id "0" means a new card; addCardRequestTask uses it to pick the add or update
		// message.
		String[] params1 = {StaticDatas.WebServiceUrl + "Cards/" + id+ "?"+ "sdKey="+StaticDatas.SessionKey, data};
		new addCardRequestTask(new CardAddXmlHandler(),id).execute(params1);
	}
	
	@Override
	public void savePhoto(String id, byte[] data,int rotation) {
		int width,height;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize=2;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		width = bmp.getWidth();
		height = bmp.getHeight();
		Log.e(TAG, "width = " + width + " height = " + height); 

		Matrix matrix = new Matrix();  
		matrix.postRotate(rotation);  

		Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix,true); 

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality, so only the sampling above reduces the size.
		rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bs = stream.toByteArray();
		
		// The server is given the exact byte count of the JPEG in the query string.
		String nameValuePairs = "sdKey="+StaticDatas.SessionKey + "&length="+bs.length;
		
		ResponseBody result = null;
		XmlHandler handler = new XmlHandler();
		try {
			result = RequestHelper.postPhoto(StaticDatas.WebServiceUrl + "CardPictures/" + id+"?"+nameValuePairs, bs);
				
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// A null result means the post threw, and the error alert is shown. Otherwise the reply is
		// parsed only on status 200, and the alert is shown only when the handler reports an
		// error.
		if(result != null){
			if(result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
				try {
					ParserHelper.parse(result.getInputStream(), handler);
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
				} catch (SAXException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(handler.hasError()){
				Utils.showSimpleAlert(this, null, getResources().getString(R.string.msg_error_upload_photo));
			}
		}else{
			Utils.showSimpleAlert(this, null, getResources().getString(R.string.msg_error_upload_photo));
		}
	}
	
	@Override
    public void requestBadge() {
		// Badge layouts and, below, card types are routed to CardDetailFragment when CARD_DETAIL
		// is shown.
		String[] params1 = {StaticDatas.WebServiceUrl + "BadgeLayouts", "sdKey=" +StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new BadgeXmlHandler(), false).execute(params1);
    }

	@Override
	public void requestCardType() {
		String[] params = {StaticDatas.WebServiceUrl+"CardTypes", "sdKey=" +StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new CardTypeXmlHandler(),false).execute(params);
	}
	
	@Override
	public void requestAccesslevels(String siteID,Button spinner,int index) {
		// The button and index travel with the task so the card page knows which access level
		// control to fill when the reply comes.
		String[] params0 = {StaticDatas.WebServiceUrl + "Sites/" + siteID + "/AccessLevels", "sdKey=" + StaticDatas.SessionKey, "GET"};
		new CardAccessLevelListRequestTask(new AccessLevelListXmlHandler(),spinner,index).execute(params0);
	}

	@Override
	public void takePhoto() {
		// The captured image comes back in onActivityResult under REQUEST_CAMERA.
		Intent intent = new Intent(this,CameraActivity.class);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	@Override
	public void refreshCardList(String key) {
		// Like refreshCardList, but filtered by key with contains=1.
		String params[] = {StaticDatas.WebServiceUrl + "Cards",
				"sdKey=" + StaticDatas.SessionKey + "&filter="+key+"&contains=1&numberofcards=100"+"&listIndex=USERNAME", "GET"};
		new OperationObjectListRequestTask(new CardsListXmlHandler(),true).execute(params);
	}
	
	@Override
	public void openSecondarActivity(ArrayList<KTAccessLevel> levels,int pos,String siteID, ArrayList<KTSecondaryAccessLevel> arr) {
		// The current secondary levels are sent only when arr is not null; the edited list returns
		// in onActivityResult under REQUEST_SECONDARY together with the index.
		Intent i = new Intent(this,SecondaryAccesslevelsActivity.class);
		i.putExtra("ListAcessLevels",levels);
		i.putExtra("index", pos);
		i.putExtra("SiteID", siteID);
		if(arr!=null){
			i.putExtra("CurrentLevels",arr);
		}
		startActivityForResult(i, REQUEST_SECONDARY);
	}

	@Override
	public void onSettingsItemSelected(int position) {
		if(position == 0) {
			currentRequest = MainSplitActivity.ObjectType.CONFIG_USERSERVER;
			changeContentView();
			updateFragmentContent();
		} else if(position == 1) {
			Intent i = new Intent(this,GestureActivity.class);
			i.putExtra("isStart", false);
			Log.d(TAG, "StaticDatas.isDemoMode="+StaticDatas.isDemoMode);
			startActivity(i);
		} else if(position == 2) {
			currentRequest = MainSplitActivity.ObjectType.ACCESSLEVEL;
			changeContentView();
		} else if(position == 3) {
			currentRequest = MainSplitActivity.ObjectType.SCHEDULE;
			changeContentView();
		}
		else if(position == 4) {
			Resources r = getResources();
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(r.getString(R.string.logout_message));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] params2 = {StaticDatas.WebServiceUrl + "Logout",
							"sdKey=" + StaticDatas.SessionKey, "GET"};
					new LogoutRequestTask(MainTabsActivity.this, new XmlHandler()).execute(params2);
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alertDialog.show();
		}
	}
	
	@Override
	public void deleteAccessLevel(String accessLevelID) {
		// A delete request needs only the URL and the query string, so there is no method element.
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/" + accessLevelID, "sdKey="+StaticDatas.SessionKey};
		new DeleteAccessLevelTask(new XmlHandler()).execute(params1);
    }
	
	/**
	 * Logs out on the server. On a 200 reply it clears the shared session state and opens
	 * GestureActivity in place of this screen; a null reply shows a connection error. Any other
	 * status shows nothing.
	 */
	private class LogoutRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {
		private ProgressDialog progressDialog;
		private Context context;
		private XmlHandler handler;
		
		public LogoutRequestTask(Context ctx, XmlHandler xml) {
			context = ctx;
			handler = xml;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.msg_load), true);
			// The global key is cleared as soon as logout starts; the request array already holds
			// a copy of it.
			StaticDatas.SessionKey = null;
		}
		
		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result=null;
			try {
					// params[2] picks GET or PUT; any other method leaves the result null, which
					// onPostExecute reports as a connection error.
					if(params[2].equals("GET")) {
						result = RequestHelper.requestGet(params[0], params[1]);
					} else if(params[2].equals("PUT")) {
						result = RequestHelper.requestPut(params[0], params[1]);
					}			
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ResponseBody result) {
			progressDialog.dismiss();
			if(result == null) {
				Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_login_connexion_error));
			} else {
				if(result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
					try {
						ParserHelper.parse(result.getInputStream(), handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The session, cached events, user and demo mode are all reset so the next
					// screen starts without a login.
					StaticDatas.SessionKey = null;
					StaticDatas.arrEvents = null;
					StaticDatas.curUser = null;
					StaticDatas.isDemoMode = false;

					// isCreate and isStart are both false for GestureActivity, and finish removes
					// this activity from the back stack.
					Intent i = new Intent(MainTabsActivity.this, GestureActivity.class);
					i.putExtra("isCreate",false);
					i.putExtra("isStart",false);
					startActivity(i);
					finish();
				}
			}
		}
	}

	/**
	 * Fetches one card. It replaces the base onPostExecute so the reply body can be read twice:
	 * once by the parser and once as the raw XML the detail page keeps.
	 */
	private class CardDetailRequestTask extends CustomFragmentActivity.CustomRequestGetTask {

		public CardDetailRequestTask(Context ctx, CardXmlHandler xml) {
			super(ctx, xml, true);
		}

		@Override
		protected void onPostExecute(ResponseBody result){

			// The progress dialog is closed before the reply is handled, so a later alert is not
			// hidden behind it.
			if(showDialog)
				progressDialog.dismiss();

			if(result == null) {
				taskFailed();
			} else {	
				InputStream is = result.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole stream is copied into memory in 1024-byte reads, and two streams are
				// made over the same bytes, one for the parser and one for the text.
				byte[] buf = new byte[1024];
				int n;
				try {
					while((n = is.read(buf)) >= 0) baos.write(buf, 0, n);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				byte[] content = baos.toByteArray();
				InputStream is1 = new ByteArrayInputStream(content);
				InputStream is2 = new ByteArrayInputStream(content);
				
				// Only a 200 reply is parsed; otherwise the outcome depends on what hasError
				// reports for the unparsed handler.
				if(result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						ParserHelper.parse(is1, handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
				
				CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
				
				if(handler.hasError()) {
					taskFailed();
				} else {
					// The raw XML is handed over before taskSuccessed, so the page has it when
					// refreshCard runs.
					String cardXML = Utils.convertInputStreamToString(is2);
					frag.setCardXML(cardXML);
					taskSuccessed();
				}
			}
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
			frag.refreshCard(((CardXmlHandler)handler).getCard());
		}
		
		@Override
		protected void taskFailed() {
			if(!this.handler.isSessionValid()){
				MainTabsActivity.this.reLogin();			
			}else{
				Utils.showSimpleAlert(MainTabsActivity.this, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentRequest = MainSplitActivity.ObjectType.CARD;
						changeContentView();
						CardListFragment frag = (CardListFragment)getCurrentFragment();
						frag.updateData();
					}
				},null, MainTabsActivity.this.getResources().getString(R.string.msg_error_cardinfo));
			}
		}
	}

	/**
	 * Sends a login request and judges success by StaticDatas.SessionKey, which onPreExecute set
	 * to null and which is non-null again only when parsing the reply has set it.
	 */
	private class LoginRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {
		private ProgressDialog progressDialog;
		private Context context;
		private LoginXmlHandler handler;
		/**
		 * Used by the credential error alerts so their button opens the login page with the saved
		 * details shown.
		 */
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startLoginPage(true);
			}
		};

		public LoginRequestTask(Context ctx, LoginXmlHandler xml) {
			context = ctx;
			handler = xml;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.msg_load), true);
			StaticDatas.SessionKey = null;
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result=null;
			try {
				if(params[2].equals("GET")) {
					result = RequestHelper.requestGet(params[0], params[1]);
				} else if(params[2].equals("PUT")) {
					result = RequestHelper.requestPut(params[0], params[1]);
				}			
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			progressDialog.dismiss();
			if(result == null) {
				Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_login_connexion_error));
			} else {
				if(result.getStatusCode() == HttpsURLConnection.HTTP_OK) {
					try {
						ParserHelper.parse(result.getInputStream(), handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(StaticDatas.SessionKey != null) {
						Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_config_saved), Toast.LENGTH_SHORT);
					}else{
						// The error code in the reply message picks the alert; only the three
						// credential errors send the user on to the login page.
						if(handler.getMessage().contains("SMARTLINK_INVALID_LOGIN")){
							Utils.showSimpleAlert(MainTabsActivity.this, listener, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_username_password));
						}else if(handler.getMessage().contains("SMARTLINK_INVALID_LOGINNAME")){
							Utils.showSimpleAlert(MainTabsActivity.this, listener, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_username));
						}else if(handler.getMessage().contains("SMARTLINK_INVALID_PASSWORD")){
							Utils.showSimpleAlert(MainTabsActivity.this, listener, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_password));
						}else{
							Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_config));
						}
					}
				} else {
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_server_error));
				}
			}
		}
	}

	/**
	 * Replaces this screen with LoginActivity; showInfo tells it whether to show the login
	 * details.
	 */
	private void startLoginPage(boolean showInfo) {
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("showLoginInfo", showInfo);
		this.startActivity(i);
		this.finish();
	}
	
	/**
	 * The shared GET task for most list requests. On success it first warns about server or site
	 * connection problems found in the reply message, then gives the parsed objects to the current
	 * fragment, chosen by currentRequest and the handler's class.
	 */
	public class OperationObjectListRequestTask extends CustomFragmentActivity.CustomRequestGetTask {
		public OperationObjectListRequestTask(XmlHandler xml,boolean show) {
			super(MainTabsActivity.this, xml, show);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			Fragment frag = getCurrentFragment();
			if(this.handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION")) {
				Utils.showSimpleAlert(this.context, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_server_unavailable));
			} else if(this.handler.getMessage().contains("SMARTLINK_NETWORK_ERROR")) {
				Utils.showSimpleAlert(this.context, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_server_network));
			} else if(this.handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED")) {
				Utils.showSimpleAlert(this.context, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_server_not_connected));
			}
			// The instanceof checks drop a reply that arrives after the user moved on. For
			// example, a door list that returns while DOOR_STATUS is shown finds a
			// DoorStatusFragment and is ignored.
			if(currentRequest == MainSplitActivity.ObjectType.DOOR || currentRequest == MainSplitActivity.ObjectType.DOOR_STATUS) {
				if(frag instanceof DoorListFragment){
					DoorListFragment fragm = (DoorListFragment)frag;
					fragm.refreshDoors(((DoorsListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.RELAY || currentRequest == MainSplitActivity.ObjectType.RELAY_STATUS) {
				if(frag instanceof RelayListFragment){
					RelayListFragment fragm = (RelayListFragment)frag;
					fragm.refreshRelays(((RelaysListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR || currentRequest == MainSplitActivity.ObjectType.ELEVATOR_STATUS) {
				if(frag instanceof ElevatorListFragment){
					ElevatorListFragment fragm = (ElevatorListFragment)frag;
					fragm.refreshElevators(((ElevatorsListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.INPUT || currentRequest == MainSplitActivity.ObjectType.INPUT_STATUS) {
				if(frag instanceof InputListFragment){
					InputListFragment fragm = (InputListFragment)frag;
					fragm.refreshInputs(((InputsListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.EVENT) {
				EventListFragment fragm = (EventListFragment)frag;
				fragm.refreshEvents(((EventsListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.CARD) {
				if(handler instanceof CardsListXmlHandler){
					CardListFragment fragm = (CardListFragment)frag;
					fragm.refreshCards(((CardsListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL) {
				// On the card detail page, badge layouts and card types fill its pickers. A card
				// list reply is cast to CardListFragment instead, which holds only if the pager
				// shows that page.
				if(handler.getClass() == BadgeXmlHandler.class){
					CardDetailFragment fragm = (CardDetailFragment)frag;
					fragm.refreshBadges(((BadgeXmlHandler)handler).getObjects());
				}else if(handler.getClass() == CardTypeXmlHandler.class){
					CardDetailFragment fragm = (CardDetailFragment)frag;
					fragm.refreshCardTypes(((CardTypeXmlHandler)handler).getObjects());
				}else if(handler.getClass() == CardsListXmlHandler.class){
					CardListFragment fragm = (CardListFragment)frag;
					fragm.refreshCards(((CardsListXmlHandler)handler).getObjects());
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.REPORTS) {
				ReportFragment fragm = (ReportFragment)frag;
				// The report list fills the page; any other handler here is the send-report
				// request, whose success is shown as a message.
				if(handler.getClass()==ReportListXmlHandler.class){
					fragm.refreshReport(((ReportListXmlHandler)handler).getObjects());
				}else{
					fragm.showReportSucessMsg();
				}
			} else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL
					|| currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL) {
				// On the access level detail page, schedules and owned doors fill its pickers; on
				// the list page the reply is the access level list.
				if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL
						&& handler.getClass() == ScheduleListXmlHandler.class){
					AccessLevelDetailFragment fragm = (AccessLevelDetailFragment)getCurrentFragment();
					fragm.refreshSchedules(((ScheduleListXmlHandler)handler).getSchedules());
				}else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL
						&& handler.getClass() == ObjectByOwnerXmlHandler.class){
					AccessLevelDetailFragment fragm = (AccessLevelDetailFragment)getCurrentFragment();
					fragm.refreshDoors(((ObjectByOwnerXmlHandler)handler).getObjects());
				}else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL){
					AccessLevelListFragment fragm = (AccessLevelListFragment)getCurrentFragment();
					fragm.refreshAccessLevels(((AccessLevelListXmlHandler)handler).getObjects());

				}
			} else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE
					|| currentRequest == MainSplitActivity.ObjectType.SCHEDULE_DETAIL) {
				Log.e("MAIN","task success");
				// A schedule list and a single schedule are told apart by the handler class, and
				// each is passed on only when the matching fragment is shown.
				if(handler.getClass() == ScheduleListXmlHandler.class){
					if(frag instanceof ScheduleListFragment){
						ScheduleListFragment fragm = (ScheduleListFragment)frag;
						fragm.refreshSchedules(((ScheduleListXmlHandler)handler).getSchedules());
					}
				}else if(handler.getClass() == ScheduleXmlHandler.class){
					if(frag instanceof ScheduleDetailFragment){
						ScheduleDetailFragment fragm = (ScheduleDetailFragment)frag;
						fragm.refreshSchedule(((ScheduleXmlHandler)handler).getObject());
					}
				}
			}
		}
		
		@Override
		protected void taskFailed() {
			super.taskFailed();
			if(currentRequest == MainSplitActivity.ObjectType.REPORTS){
				ReportFragment frag = (ReportFragment)getCurrentFragment();
				if(handler.getClass()!=ReportListXmlHandler.class){
					frag.showReportFailMsg();
				}
			}
		}
	}
	
	/**
	 * Loads the site list without a progress dialog and passes it to the site selector of the page
	 * named by currentRequest.
	 */
	public class SitesListRequestTask extends CustomFragmentActivity.CustomRequestGetTask {
		public SitesListRequestTask(SitesListXmlHandler xml) {
			super(MainTabsActivity.this, xml, false);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(currentRequest == MainSplitActivity.ObjectType.DOOR) {
				DoorListFragment frag = (DoorListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.RELAY) {
				RelayListFragment frag = (RelayListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR) {
				ElevatorListFragment frag = (ElevatorListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.INPUT) {
				InputListFragment frag = (InputListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL){
				Log.d(TAG, "taskSuccessed()");
				CardDetailFragment frag = (CardDetailFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSiteList(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL){
				AccessLevelListFragment frag = (AccessLevelListFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			} else if(currentRequest == MainSplitActivity.ObjectType.SCHEDULE){
				ScheduleListFragment frag = (ScheduleListFragment)getCurrentFragment();
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}
		}
	}

	/**
	 * Fetches one schedule. Like CardDetailRequestTask it buffers the body to parse it and keep
	 * the raw XML, but it closes the progress dialog after the reply has been handled.
	 */
	private class ScheduleRequestTask extends CustomFragmentActivity.CustomRequestGetTask {

		public ScheduleRequestTask(ScheduleXmlHandler xml) {
			super(MainTabsActivity.this, xml, true);
		}

		@Override
		protected void onPostExecute(ResponseBody result){
			if(result==null){
				if(showDialog)
					progressDialog.dismiss();
				taskFailed();
				return;
			}
			InputStream is = result.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			try {
				while((n = is.read(buf)) >= 0) baos.write(buf, 0, n);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] content = baos.toByteArray();
			
			InputStream is1 = new ByteArrayInputStream(content);
			InputStream is2 = new ByteArrayInputStream(content);
			if(result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				try {
					ParserHelper.parse(is1, handler);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 

			if(handler.hasError()) {
				taskFailed();
			} else {
				// The raw XML is handed over before taskSuccessed gives the page the parsed
				// schedule.
				String ScheduleXML = Utils.convertInputStreamToString(is2);
				Log.i(TAG, "Schedule DETAIL TASK " + ScheduleXML);
				ScheduleDetailFragment frag = (ScheduleDetailFragment)getCurrentFragment();
				frag.setScheduleXML(ScheduleXML);
				taskSuccessed();
			}

			if(showDialog)
				progressDialog.dismiss();
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			
			ScheduleDetailFragment frag = (ScheduleDetailFragment)getCurrentFragment();
			frag.refreshSchedule(((ScheduleXmlHandler)handler).getObject());
			
		}
		
	}

	/**
	 * Passes floor groups to the elevator status page or to the access level page, depending on
	 * which one currentRequest names.
	 */
	private class FloorGroupRequestTask extends CustomFragmentActivity.CustomRequestGetTask {

		public FloorGroupRequestTask(FloorGroupsXmlHandler xml) {
			super(MainTabsActivity.this, xml, true);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(currentRequest == MainSplitActivity.ObjectType.ELEVATOR_STATUS
					|| currentRequest == MainSplitActivity.ObjectType.FAVORITES_ELEVATOR) {
				ElevatorStatusFragment frag = (ElevatorStatusFragment)getCurrentFragment();
				frag.refreshFloorGroups(((FloorGroupsXmlHandler)handler).getFloors());
			}else if(currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL
					|| currentRequest == MainSplitActivity.ObjectType.ACCESSLEVEL_DETAIL){
				AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
				frag.refreshFloorGroups(((FloorGroupsXmlHandler)handler).getFloors());
			}
		}
	}
	
	/**
	 * Writes the name found in the reply into the TextView given at creation, without a progress
	 * dialog.
	 */
	private class NameRequestTask extends CustomFragmentActivity.CustomRequestGetTask {
		private TextView title;
		protected NameRequestTask(TextView sub, ObjectNameXmlHandler xml) {
			super(MainTabsActivity.this, xml, false);
			title=sub;
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			title.setText(((ObjectNameXmlHandler)handler).getName());
		}
	}
	
	/**
	 * Fetches one access level and gives the detail page the raw XML first and then the parsed
	 * object through taskSuccessed.
	 */
	private class AccessLevelRequestTask extends CustomFragmentActivity.CustomRequestGetTask {
		
		public AccessLevelRequestTask(AccessLevelXmlHandler xml) {
			super(MainTabsActivity.this, xml, true);
		}
		@Override
		protected void onPostExecute( ResponseBody result){
			if(result==null){
				if(showDialog)
					progressDialog.dismiss();
				taskFailed();
				return;
			}
			// The body is buffered so it can be both parsed and passed on as raw XML.
			InputStream is = result.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			try {
				while((n = is.read(buf)) >= 0) baos.write(buf, 0, n);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] content = baos.toByteArray();
			
			InputStream is1 = new ByteArrayInputStream(content);
			InputStream is2 = new ByteArrayInputStream(content);
			
			if(result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				try {
					ParserHelper.parse(is1, handler);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			
			if(handler.hasError()) {
				taskFailed();
			} else {
				String accessLevelXML = Utils.convertInputStreamToString(is2);
				frag.setAccessLevelXml(accessLevelXML);
				Log.i("Schedule DETAIL TASK", accessLevelXML);
				taskSuccessed();
			}
			if(showDialog) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			
			AccessLevelDetailFragment frag = (AccessLevelDetailFragment)getCurrentFragment();
			frag.refreshAccessLevel(((AccessLevelXmlHandler)handler).getObject());
			
		}
		
	}

	/**
	 * Posts a card. A returned number of "0" means the save failed; otherwise the detail page gets
	 * that number through onCardPosted. Either way the card list is shown again and reloaded.
	 */
	private class addCardRequestTask extends CustomFragmentActivity.CustomRequestPostTask {
		String cardID;
		
		public addCardRequestTask(CardAddXmlHandler xml,String id) {
			super(MainTabsActivity.this, xml, true);
			cardID = id;
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				// cardID "0" is a new card, so it picks the add message instead of the update
				// message.
				if(cardID.equals("0")){
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_error_addcard), Toast.LENGTH_SHORT);
				}else{
					Utils.makeToast(getApplicationContext(), MainTabsActivity.this.getResources().getString(R.string.msg_error_updatecard), Toast.LENGTH_SHORT);
				}
			} else {
				if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL) {
					CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
					frag.onCardPosted(((CardAddXmlHandler)handler).getNumber());
				}
			}
			currentRequest = MainSplitActivity.ObjectType.CARD;
			changeContentView();
			CardListFragment frag = (CardListFragment)getCurrentFragment();
			frag.updateData();
		}
		
		@Override
		protected void taskFailed() {
			super.taskFailed();
			if(handler.getMessage().contains("SMARTLINK_CARDNUMBER_UNKNOWN_FORMAT")){
				Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_cardnumber_format));
			}else if(handler.getMessage().contains("SMARTLINK_INVALIDCARDEXIST")){
				Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_card_exist));
			}else{
				if(cardID.equals("0")){
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_addcard));
				}else{
					Utils.showSimpleAlert(MainTabsActivity.this, null, MainTabsActivity.this.getResources().getString(R.string.msg_error_updatecard));
				}
			}
		}
		
	}
	
	/**
	 * Fetches a card photo without a progress dialog and stores the bytes in the card field of the
	 * activity.
	 */
	private class CardPhotoRequestTask extends CustomFragmentActivity.CustomRequestGetTask {

		public CardPhotoRequestTask(XmlHandler xml) {
			super(MainTabsActivity.this, xml, false);
		}
		
		public CardPhotoRequestTask(XmlHandler xml, KTCard card) {
			super(MainTabsActivity.this, xml, false);
			// Sets the shared card field, so the photo goes into this card unless another action
			// changes the field before the reply comes.
			MainTabsActivity.this.card = card;
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			byte[] photoData = ((CardPhotoXmlHandler)handler).getPhotoData();
			if(card != null) {
				card.setPhoto(photoData);
			}
		}

		@Override
		protected void taskFailed() {

		}
	}
	
	/**
	 * Carries the button and index of one access level control to the card detail page, and fills
	 * it only while CARD_DETAIL is shown.
	 */
	private class CardAccessLevelListRequestTask extends CustomFragmentActivity.CustomRequestGetTask {
		private Button spinner;
		int index;
		public CardAccessLevelListRequestTask(AccessLevelListXmlHandler xml,Button sp,int position) {
			super(MainTabsActivity.this, xml, false);
			spinner = sp;
			index = position;
		}
		
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(currentRequest == MainSplitActivity.ObjectType.CARD_DETAIL) {
				CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
				frag.refreshAccessLevels(((AccessLevelListXmlHandler)handler).getObjects(),spinner,index);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CAMERA){
			if(resultCode == RESULT_OK) {
				CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
				frag.refreshCardPhoto(data.getByteArrayExtra("image_bytes"));
			}
		}else if(requestCode == REQUEST_SECONDARY){
			if(resultCode == RESULT_OK) {
				ArrayList<KTSecondaryAccessLevel> levels = data.getParcelableArrayListExtra("NewLevels");
				CardDetailFragment frag = (CardDetailFragment)getCurrentFragment();
				frag.refreshSecondaryLevels(levels,data.getIntExtra("index",0));
			}
		}
		
	}
 
	/**
	 * After a successful delete, refreshAccessLevelList shows the access level list again and
	 * reloads it.
	 */
	private class DeleteAccessLevelTask extends CustomFragmentActivity.CustomRequestDeleteTask {

		public DeleteAccessLevelTask(XmlHandler xml) {
			super(MainTabsActivity.this, xml, true);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			refreshAccessLevelList();
		}
	}

	@Override
	public void deleteSchedule(String sheduleId) {
		String[] params1 = {StaticDatas.WebServiceUrl + "Schedules/" + sheduleId, "sdKey="+StaticDatas.SessionKey};
		new DeleteSheduleTask(new XmlHandler()).execute(params1);
		
	}

	@Override
	public void backSettingsPage() {
		currentRequest = MainSplitActivity.ObjectType.SETTINGS;
		changeContentView();
	}
	
	/**
	 * After a successful delete, refreshScheduleList shows the schedule list again and reloads it.
	 */
	private class DeleteSheduleTask extends CustomFragmentActivity.CustomRequestDeleteTask {

		public DeleteSheduleTask(XmlHandler xml) {
			super(MainTabsActivity.this, xml, true);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			refreshScheduleList();
		}
	}
}
