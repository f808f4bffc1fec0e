/*
 * Hosts a two-column tablet screen: an expandable menu on the left and three paging containers on
 * the right, whose pages are fragments for doors, relays, elevators, inputs, events, cards,
 * reports, favorites, access levels, schedules and server settings. The field currentRequest names
 * the screen state. changeContentView turns that state into pager visibility through
 * setViewPagerState and into a page index through getFragmentKey, and getFragmentFromKey uses the
 * same two mappings to find the fragment to feed. Fragments call back through the listener
 * methods, which build {url, query, method} arrays from StaticDatas and start request tasks. When
 * a task finishes, its taskSuccessed reads currentRequest again to pick the receiving fragment, so
 * a response is routed by the state when it arrives, not when it was sent.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import com.belrinex.kantech2in1.utils.CustomViewPager;
import com.belrinex.kantech2in1.utils.UtilTasks;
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
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

/**
 * Acts as the callback target for every fragment it hosts. A listener call usually sets
 * currentRequest, calls changeContentView, then fetches the page fragment and either hands it data
 * or starts a request whose result comes back through one of the inner tasks.
 */
public class MainSplitActivity extends CustomFragmentActivity 
	implements OperationsFragment.OnOperationItemSelectedListener,DoorListFragment.DoorListListener,DoorStatusFragment.DoorStatusListener,
				ElevatorListFragment.ElevatorListListener,ElevatorStatusFragment.ElevatorStatusListener,RelayListFragment.RelayListListener,RelayStatusFragment.RelayStatusListener,
				InputListFragment.InputListListener,InputStatusFragment.InputStatusListener,FavoriteListFragment.FavListListener,EventListFragment.EventListListener,
				CardListFragment.CardListListener,CardDetailFragment.CardDetailListener,ReportFragment.ReportListener,AccessLevelListFragment.AccessLevelListListener,
				AccessLevelDetailFragment.AccessLevelDetailListener,ScheduleListFragment.ScheduleListListener,ScheduleDetailFragment.ScheduleDetailListener,GestureFragment.GestureFragmentListener,
				UserServerInfoFragment.UserServerInfoListener,ServerListFragment.ServerListFragmentListener,ServerDetailFragment.ServerDetailFragmentListener {
	private String TAG = "MainSplitActivity";
    /**
     * Screen states. Every value except SETTINGS and NULL belongs to exactly one of the three
     * pager groups tested in changeContentView, setViewPagerState and getFragmentFromKey. SETTINGS
     * and NULL match none of them, so switching to either leaves the pagers as they were.
     */
    public enum ObjectType{
		 OPERATION,DOOR,DOOR_STATUS,ELEVATOR,ELEVATOR_STATUS,RELAY,RELAY_STATUS,INPUT,INPUT_STATUS,EVENT,EVENT_DETAIL,CARD,CARD_DETAIL,REPORTS
		 ,FAVORITES,FAVORITES_DOOR,FAVORITES_ELEVATOR,FAVORITES_RELAY,FAVORITES_INPUT
		 ,ACCESSLEVEL,ACCESSLEVEL_DETAIL,SCHEDULE,SCHEDULE_DETAIL,GESTURE,CONFIG_USERSERVER,SERVER,SERVER_DETAIL,SETTINGS,NULL}
	/**
	 * Request codes for startActivityForResult; onActivityResult uses these values to tell the
	 * camera result from the secondary access level result.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_SECONDARY = 2;
	/**
	 * Screen state that drives both navigation and the routing of every asynchronous response. It
	 * starts as NULL and onCreate sets it to OPERATION.
	 */
	public ObjectType currentRequest=ObjectType.NULL;
	/**
	 * Most recent list request. Only the door, relay, elevator and input list refreshes store
	 * their task here, so a back key press can cancel it; other requests are not kept.
	 */
	private AsyncTask currTask;
	
	/**
	 * Adapter for the full-width pager, which holds the dashboard, reports and gesture pages at
	 * indices 0 to 2.
	 */
	FragmentStatePagerAdapter mAdapter;
	/**
	 * Adapter for the list column, eleven pages indexed as getFragmentKey numbers them.
	 */
	FragmentStatePagerAdapter mLeftAdapter;
	/**
	 * Adapter for the detail column, nine pages indexed as getFragmentKey numbers them.
	 */
	FragmentStatePagerAdapter mRightAdapter;
	/**
	 * The right-hand pagers. right fills the area alone, rightLeft holds lists, and rightRight
	 * holds details beside them. Swipe paging is turned off, so pages change only through code.
	 */
	CustomViewPager right;
	CustomViewPager rightLeft;
	CustomViewPager rightRight;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Orientation is set from the tablet flag before the layout is inflated.
        Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);
        // The layout must be in place before initLayoutViews and initSplitView look up their
        // views.
        setContentView(R.layout.mainsplit_view);
        SharedPreferences prefs = getSharedPreferences("LoginInfos",
				MODE_PRIVATE);
        // In demo mode the current user is left as set elsewhere. Otherwise it is read from the
        // stored login, defaulting to an empty string.
        if(!StaticDatas.isDemoMode)
        	StaticDatas.curUser=prefs.getString("username", "");
        initBackgroundApp();
        
        // The pagers are wired before the menu and before the first changeContentView, which needs
        // all three of them.
        initLayoutViews();
        initSplitView();
        // The dashboard is the first screen shown.
        currentRequest=ObjectType.OPERATION;
        changeContentView();
    }
	
	@Override
	public void onBackPressed(){
		// After the default back handling, leaving the activity also ends demo mode.
		super.onBackPressed();
		StaticDatas.isDemoMode=false;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		Log.d(TAG, "onKeyDown="+keyCode);
		// Back cancels the running list request, closing its progress dialog first when it is a
		// RequestGetTask that has one, and then returns to the dashboard. The method returns true
		// for every key after the default handling has run.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(currTask != null){
				if(currTask instanceof UtilTasks.RequestGetTask && ((UtilTasks.RequestGetTask) currTask).progressDialog != null){
					((UtilTasks.RequestGetTask) currTask).progressDialog.cancel();
				}
				currTask.cancel(true);
			}
			currentRequest = ObjectType.OPERATION;
			changeContentView();
		}
		super.onKeyDown(keyCode, event);
		
		return true;
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
			super.onActivityResult(requestCode, resultCode, data);
			// Camera result: the image bytes from CameraActivity become the card photo, and the
			// card list is registered with the detail fragment as an observer.
			if(requestCode == REQUEST_CAMERA) {
				if (resultCode == RESULT_OK) {
					CardDetailFragment frag =(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
					frag.refreshCardPhoto(data.getByteArrayExtra("image_bytes"));
					frag.addObserver((CardListFragment) getFragmentFromKey(ObjectType.CARD));
				}
			} else if(requestCode == REQUEST_SECONDARY) {
				if (resultCode == RESULT_OK) {
					ArrayList<KTSecondaryAccessLevel> levels=data.getParcelableArrayListExtra("NewLevels");
					CardDetailFragment frag =(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
					frag.refreshSecondaryLevels(levels,data.getIntExtra("index", 0));
				}
			}
        
			   
	    } 
	private void initBackgroundApp(){
		getWindow().setBackgroundDrawableResource(R.drawable.bg_app);
	}
	
	private void initLayoutViews(){
		// Each pager gets its own adapter over the same support FragmentManager. Paging is
		// disabled on all three, so only setCurrentItem changes their page.
		mAdapter = new RightViewAdapter(getSupportFragmentManager());
		right=(CustomViewPager)findViewById(R.id.vp_right);
		right.setPagingEnabled(false);
		right.setAdapter(mAdapter);
		
		mLeftAdapter = new RightViewLeftAdapter(getSupportFragmentManager());
		rightLeft=(CustomViewPager)findViewById(R.id.vp_right_left);
		rightLeft.setPagingEnabled(false);
		rightLeft.setAdapter(mLeftAdapter);
		
		mRightAdapter = new RightViewRightAdapter(getSupportFragmentManager());
		rightRight=(CustomViewPager)findViewById(R.id.vp_right_right);
		rightRight.setPagingEnabled(false);
		rightRight.setAdapter(mRightAdapter);
	}
	
	@Override
	public void refreshRequest(){
		SharedPreferences prefs = getSharedPreferences("LoginInfos",
				MODE_PRIVATE);
		if(!StaticDatas.isDemoMode)
        	StaticDatas.curUser=prefs.getString("username", "");
		super.refreshRequest();
	}
    private void changeContentView(){
    	// Visibility is set first. Then the pager that owns the state jumps without animation to
    	// the index from getFragmentKey; for example, CARD_DETAIL shows rightLeft and rightRight
    	// and moves rightRight to page 5. SETTINGS and NULL match no branch and change nothing.
    	setViewPagerState(currentRequest);
    	
    	
		if(currentRequest==ObjectType.OPERATION
    			||currentRequest==ObjectType.REPORTS
    			||currentRequest==ObjectType.GESTURE){
			right.setCurrentItem(getFragmentKey(currentRequest), false);
			
		}else if(currentRequest==ObjectType.DOOR
					||currentRequest==ObjectType.RELAY
					||currentRequest==ObjectType.ELEVATOR
					||currentRequest==ObjectType.INPUT
					||currentRequest==ObjectType.EVENT
					||currentRequest==ObjectType.CARD
					||currentRequest==ObjectType.FAVORITES
					||currentRequest==ObjectType.CONFIG_USERSERVER
					||currentRequest==ObjectType.SERVER
					||currentRequest==ObjectType.ACCESSLEVEL
					||currentRequest==ObjectType.SCHEDULE){
			rightLeft.setCurrentItem(getFragmentKey(currentRequest), false);
		}else if(currentRequest==ObjectType.DOOR_STATUS
					||currentRequest==ObjectType.RELAY_STATUS
					||currentRequest==ObjectType.ELEVATOR_STATUS
					||currentRequest==ObjectType.INPUT_STATUS
					||currentRequest==ObjectType.EVENT_DETAIL
					||currentRequest==ObjectType.CARD_DETAIL
					||currentRequest==ObjectType.FAVORITES_DOOR
					||currentRequest==ObjectType.FAVORITES_RELAY
					||currentRequest==ObjectType.FAVORITES_ELEVATOR
					||currentRequest==ObjectType.FAVORITES_INPUT
					||currentRequest==ObjectType.SERVER_DETAIL
					||currentRequest==ObjectType.ACCESSLEVEL_DETAIL
					||currentRequest==ObjectType.SCHEDULE_DETAIL){
			rightRight.setCurrentItem(getFragmentKey(currentRequest), false);
		}
    }
    private void initSplitView(){
		// Builds the left menu model as six groups in a fixed order, and the click listeners below
		// rely on those positions. Group 0 (operations) has door, relay, elevator and input
		// children; group 5 (settings) has five children, the last being logout.
		ArrayList<GroupObject> groups=new ArrayList<GroupObject>();
		Resources r=getResources();
		GroupObject group0=new GroupObject(R.drawable.ic_tab_operations,r.getString(R.string.tab_0));
		ChildObject child0=new ChildObject(R.drawable.ic_door_close,r.getString(R.string.door));
		ChildObject child1=new ChildObject(R.drawable.ic_relay_close,r.getString(R.string.relay));
		ChildObject child2=new ChildObject(R.drawable.ic_elevator_close,r.getString(R.string.elevator));
		ChildObject child3=new ChildObject(R.drawable.ic_input_open,r.getString(R.string.input));
		group0.addChild(child0);
		group0.addChild(child1);
		group0.addChild(child2);
		group0.addChild(child3);
		GroupObject group1=new GroupObject(R.drawable.ic_tab_events,r.getString(R.string.tab_1));
		GroupObject group2=new GroupObject(R.drawable.ic_tab_cards,r.getString(R.string.tab_2));
		GroupObject group3=new GroupObject(R.drawable.ic_tab_reports,r.getString(R.string.tab_3));
		GroupObject group4=new GroupObject(R.drawable.ic_tab_favorites,r.getString(R.string.favorites));
		GroupObject group5=new GroupObject(R.drawable.ic_tab_settings,r.getString(R.string.tab_4));
		
		ChildObject child_0=new ChildObject(R.drawable.ic_config_small,r.getString(R.string.config_server_user));
		ChildObject child_1=new ChildObject(R.drawable.ic_gest_small,r.getString(R.string.modify_gesture));
		ChildObject child_2=new ChildObject(R.drawable.ic_access_small,r.getString(R.string.accesslevel));
		ChildObject child_3=new ChildObject(R.drawable.ic_schedules_small,r.getString(R.string.schedule));
		ChildObject child_4=new ChildObject(R.drawable.ic_door_open,r.getString(R.string.logout));
		group5.addChild(child_0);
		group5.addChild(child_1);
		group5.addChild(child_2);
		group5.addChild(child_3);
		group5.addChild(child_4);
		// Insertion order sets the group positions 0 to 5 that both click listeners test.
		groups.add(group0);
		groups.add(group1);
		groups.add(group2);
		groups.add(group3);
		groups.add(group4);
		groups.add(group5);
    	TextView textView = (TextView)findViewById(R.id.tv_mainsplit_left);
    	textView.setText(r.getString(R.string.appname));
        list=(ExpandableListView)findViewById(R.id.list_mainsplit_left);
        LeftExpListAdapter adapter=new LeftExpListAdapter(this, groups);
        list.setAdapter(adapter);
        // A group click first restores the previously highlighted row to its normal background,
        // telling a group row from a child row by the holder type stored as its tag, and then
        // highlights the clicked row.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			// Open state of groups 0 and 5, kept inside this listener and flipped on each click to
			// choose the highlight.
			boolean menu0open=false;
			boolean menu5open=false;
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPosition, long id) {
				if(focusView!=null){
					if(focusView.getTag().getClass().equals(GroupViewHolder.class))
						focusView.setBackgroundResource(R.drawable.bg_left_title);
					else
						focusView.setBackgroundResource(R.drawable.bg_left_subtitle);
						
				}
				// Group 0 shows the dashboard whether it is opening or closing; only the
				// background differs.
				if(groupPosition==0){
					if(menu0open){
						view.setBackgroundResource(R.drawable.bg_left_title);
						menu0open=false;
						currentRequest = ObjectType.OPERATION;
						changeContentView();
					}else{
						view.setBackgroundResource(R.drawable.bg_left_subtitle_on);
						menu0open=true;
						currentRequest = ObjectType.OPERATION;
						changeContentView();
					}
				}else if(groupPosition==5){
					if(menu5open){
						view.setBackgroundResource(R.drawable.bg_left_title);
						menu5open=false;
					}else{
						view.setBackgroundResource(R.drawable.bg_left_subtitle_on);
						menu5open=true;
					}
				}else
					view.setBackgroundResource(R.drawable.bg_left_subtitle_on);
				// The clicked group becomes the row to restore on the next click.
				focusView=view;
				if(groupPosition==4){
					currentRequest = ObjectType.FAVORITES;
					changeContentView();
					FavoriteListFragment frag = (FavoriteListFragment) getFragmentFromKey(currentRequest);
					frag.updateData();
				}else if(groupPosition==1){
					currentRequest = ObjectType.EVENT;
					changeContentView();
					EventListFragment frag = (EventListFragment) getFragmentFromKey(currentRequest);
					frag.updateData();
				}else if(groupPosition==2&&!StaticDatas.CardRight.contains(Utils.AccessExtendedRights.NONE.name())){
					currentRequest = ObjectType.CARD;
					changeContentView();
					CardListFragment frag = (CardListFragment)getFragmentFromKey(currentRequest);
					frag.updateData();
				}else if(groupPosition==3){
					currentRequest = ObjectType.REPORTS;
					changeContentView();
					ReportFragment frag = (ReportFragment) getFragmentFromKey(currentRequest);
					frag.updateData();
				}
				// Returning false leaves the click unconsumed, so the list still expands or
				// collapses the group by itself.
				return false;
			}
		});
        
        // Child clicks map group and child positions to screens. Any exception thrown while doing
        // so shows an error alert whose listener finishes the activity.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id) {
				try {
					if(focusView.getTag().getClass().equals(GroupViewHolder.class))
						focusView.setBackgroundResource(R.drawable.bg_left_title);
					else
						focusView.setBackgroundResource(R.drawable.bg_left_subtitle);
						
					view.setBackgroundResource(R.drawable.bg_left_subtitle_on);
					focusView=view;
					// Group 0 children follow the menu order door, relay, elevator, input, which
					// is the same order onOperationItemSelected uses for positions 0 to 3.
					if(groupPosition==0){
						if(childPosition==0){
							currentRequest = ObjectType.DOOR;
							changeContentView();
							DoorListFragment frag = (DoorListFragment) getFragmentFromKey(currentRequest);
							frag.updateData();
						}else if(childPosition==1){
							currentRequest = ObjectType.RELAY;
							changeContentView();
							RelayListFragment frag = (RelayListFragment) getFragmentFromKey(currentRequest);
							frag.updateData();
						}else if(childPosition==2){
							currentRequest = ObjectType.ELEVATOR;
							changeContentView();
							ElevatorListFragment frag = (ElevatorListFragment) getFragmentFromKey(currentRequest);
							frag.updateData();
						}else if(childPosition==3){
							currentRequest = ObjectType.INPUT;
							changeContentView();
							InputListFragment frag = (InputListFragment) getFragmentFromKey(currentRequest);
							frag.updateData();
						}
					}else if(groupPosition==5){
						if(childPosition==0){
							currentRequest = ObjectType.CONFIG_USERSERVER;
							changeContentView();
							UserServerInfoFragment frag = (UserServerInfoFragment) getFragmentFromKey(currentRequest);
							// Opens the user and server settings in the same mode that backPage
							// uses, then starts its login view.
							frag.setContent(true,1);
							frag.startLoginView();
						}else if(childPosition==1){
							// Gesture editing runs in its own activity, started with isStart set
							// to false.
							Intent i = new Intent(MainSplitActivity.this,
									GestureActivity.class);
							i.putExtra("isStart", false);
							Log.d(TAG, "StaticDatas.isDemoMode="+StaticDatas.isDemoMode);
							startActivity(i);
						}else if(childPosition==2){
							currentRequest = ObjectType.ACCESSLEVEL;
							changeContentView();
							AccessLevelListFragment frag = (AccessLevelListFragment) getFragmentFromKey(currentRequest);
							// Opening access levels and schedules from the menu passes true to
							// updateData, while the post-save paths pass false.
							frag.updateData(true);
						}else if(childPosition==3){
							currentRequest = ObjectType.SCHEDULE;
							changeContentView();
							ScheduleListFragment frag = (ScheduleListFragment) getFragmentFromKey(currentRequest);
							frag.updateData(true);
						}else{
							Resources r=getResources();
							AlertDialog alertDialog = new AlertDialog.Builder(MainSplitActivity.this)
				     		.create();
							alertDialog.setMessage(r.getString(R.string.logout_message));
				     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
				     				new DialogInterface.OnClickListener() {
				     						@Override
				     						public void onClick(DialogInterface dialog, int which) {
				     							
				     							// The session key is copied into the query when OK
				     							// is pressed, before LogoutRequestTask clears it in
				     							// onPreExecute.
				     							String[] params2 = {StaticDatas.WebServiceUrl
														+ "Logout",
														"sdKey=" + StaticDatas.SessionKey,
														"GET" };
				     							new LogoutRequestTask(MainSplitActivity.this,new XmlHandler()).execute(params2);
				     						}
				     					});
				     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
				     				new DialogInterface.OnClickListener() {
				     						@Override
				     						public void onClick(DialogInterface dialog, int which) {
				     						}
				     					});
				     		alertDialog.show();
						}
					}
				}catch (Exception e){
					
					DialogInterface.OnClickListener listnr = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							MainSplitActivity.this.finish();
						}
					};
					Utils.showSimpleAlert(MainSplitActivity.this, listnr, getResources().getString(R.string.error), getResources().getString(R.string.msg_error_restart_app));
				}
				return false;
			}
        	
        });
        
    }
    /**
     * Sends the logout request off the main thread. On HTTP 200 it clears the session state and
     * moves to GestureActivity.
     */
    private class LogoutRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {
		private ProgressDialog progressDialog;
		private Context context;
		private XmlHandler handler;

		public LogoutRequestTask(Context ctx, XmlHandler xml) {
			this.context = ctx;
			this.handler = xml;
		}

		protected void onPreExecute() {
			// Shows a progress dialog and drops the session key at once; the request already
			// carries the key in its parameters.
			this.progressDialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.msg_load), true);
			StaticDatas.SessionKey=null;
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			// params holds URL, query and method. A method other than GET or PUT, or any caught
			// exception, leaves the result null.
			ResponseBody result = null;
			try {
				if (params[2].equals("GET")) {
					result = RequestHelper.requestGet(params[0], params[1]);
				} else if (params[2].equals("PUT")) {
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
			// A null result means no response came back, which is reported as a connection error.
			// A non-200 response only closes the dialog.
			if (result == null) {
				Utils.showSimpleAlert(context,null,context.getResources()
						.getString(R.string.msg_login_connexion_error));
			} else {
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						// Parse errors are only printed; once the status is 200, the session is
						// cleared either way.
						ParserHelper.parse(result.getInputStream(), handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// All session state is reset before GestureActivity starts with isCreate and
					// isStart both false. This activity then finishes, so back does not return to
					// it.
					StaticDatas.SessionKey=null;
					StaticDatas.arrEvents=null;
					StaticDatas.curUser=null;
					StaticDatas.isDemoMode=false;
					Intent i = new Intent(MainSplitActivity.this,
							GestureActivity.class);
					i.putExtra("isCreate", false);
					i.putExtra("isStart", false);
					startActivity(i);
					MainSplitActivity.this.finish();
				}
			}
		}
	}
    /**
     * Opens the login screen, telling it whether to show its login info, and finishes this
     * activity.
     */
    private void startLoginPage(boolean showInfo) {
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("showLoginInfo", showInfo);
		startActivity(i);
		this.finish();
	}
    	
    /**
     * View holders cached as row tags. The menu listeners check the tag class to tell a group row
     * from a child row when restoring backgrounds.
     */
    class GroupViewHolder{
    	public ImageView groupImage;
    	public TextView groupText;
    }
    class ChildViewHolder{
    	public ImageView childImage;
    	public TextView childText;
    }
    /**
     * Adapts the GroupObject model to the left menu, reusing rows through their holder tag.
     */
    private class LeftExpListAdapter extends BaseExpandableListAdapter {
    	private Context context;
    	private LayoutInflater inflater;
    	private ArrayList<GroupObject> groups;
    
    	public LeftExpListAdapter(Context ctx,ArrayList<GroupObject>objs) {
    		context = ctx;
    		groups=objs;
    		inflater = LayoutInflater.from(context);
    	}
    	public Object getChild(int groupPosition, int childPosition) {
    		return groups.get(groupPosition).getChilds().get(childPosition);
    	}
    	public long getChildId(int groupPosition, int childPosition) {
    		// Ids are positions and hasStableIds is false, so an id only has to be unique within
    		// its group.
    		return childPosition;
    	}
    	public View getChildView(int groupPosition, int childPosition,
    			boolean isLastChild, View convertView, ViewGroup parent) {
    		ChildObject child = (ChildObject) getChild(groupPosition, childPosition);
    		ChildViewHolder holder;
    		// A recycled row already carries its holder. A new row is inflated and its holder is
    		// stored as the tag for later reuse.
    		if (convertView == null) {
    			holder = new ChildViewHolder();
    			convertView = inflater.inflate(R.layout.tablet_subtitlecell, null);
    			holder.childImage=(ImageView)convertView.findViewById(R.id.iv_tabletsubtitle_icon);
    			holder.childText=(TextView)convertView.findViewById(R.id.tv_tabletsubtitle_text);
    			convertView.setTag(holder);
    			
    		} else {
    			holder = (ChildViewHolder) convertView.getTag();
    			
    		}
    		holder.childImage.setImageResource(child.getImage());
			holder.childText.setText(child.getText());
			
    		return convertView;
    	}
    	public int getChildrenCount(int groupPosition) {
    		// only the operations and settings groups expand
    		if(groupPosition==0||groupPosition==5){
    			// Groups 1 to 4 never receive addChild, so getChilds returns null for them;
    			// returning 0 for those groups avoids calling size() on that null list.
    			return groups.get(groupPosition).getChilds().size();
    		}
    		return 0;
    	}
    	public Object getGroup(int groupPosition) {
    		return groups.get(groupPosition);
    	}
    	public int getGroupCount() {
    		return groups.size();
    	}
    	public long getGroupId(int groupPosition) {
    		return groupPosition;
    	}
    	public View getGroupView(int groupPosition, boolean isExpanded,
    			View convertView, ViewGroup parent) {
    		GroupObject group = (GroupObject) getGroup(groupPosition);
    		GroupViewHolder holder;
    		if (convertView == null) {
    			holder = new GroupViewHolder();
    			convertView = inflater.inflate(R.layout.tablet_titlecell, null);
    			holder.groupImage=(ImageView)convertView.findViewById(R.id.iv_tablettitle_icon);
    			holder.groupText=(TextView)convertView.findViewById(R.id.tv_tablettitle_text);
    			convertView.setTag(holder);
    			
    		} else {
    			holder = (GroupViewHolder) convertView.getTag();
    		}
    		holder.groupImage.setImageResource(group.getImage());
			holder.groupText.setText(group.getText());
			
    		return convertView;
    	}
    	public boolean hasStableIds() {
    		return false;
    	}
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		// Every child row is selectable, which is what lets onChildClick fire.
    		return true;
    	}
    }
    /**
     * Menu group model holding an icon resource id, a label and a child list. The list is created
     * on the first addChild, so a group with no children returns null from getChilds.
     */
    private class GroupObject{
    	int image;
    	String text;
    	ArrayList<ChildObject> childs;
    	public GroupObject(int img,String title){
    		image=img;
    		text=title;
    	}
    	public void addChild(ChildObject child){
    		if(childs==null)
    			childs=new ArrayList<ChildObject>();
    		childs.add(child);
    	}
    	public void setImage(int img){
    		image=img;
    	}
    	public int getImage(){
    		return image;
    	}
    	public void setText(String txt){
    		text=txt;
    	}
    	public String getText(){
    		return text;
    	}
    	public void setChilds(ArrayList<ChildObject> list){
    		childs=list;
    	}
    	public ArrayList<ChildObject> getChilds(){
    		return childs;
    	}
    }
    /**
     * Menu child model holding an icon resource id and a label.
     */
    private class ChildObject{
    	int image;
    	String text;
    	public ChildObject(int img,String title){
    		image=img;
    		text=title;
    	}
    	public void setImage(int img){
    		image=img;
    	}
    	public int getImage(){
    		return image;
    	}
    	public void setText(String txt){
    		text=txt;
    	}
    	public String getText(){
    		return text;
    	}
    }

    /**
     * Row highlighted last, restored to its plain background on the next menu click. It is null
     * until the first click.
     */
    View focusView;
	ExpandableListView list;
	@Override
	public void onOperationItemSelected(int position) {
		if(position==0){
			currentRequest = ObjectType.DOOR;
			changeContentView();
			DoorListFragment frag = (DoorListFragment) getFragmentFromKey(ObjectType.DOOR);
			frag.updateData();
		}else if(position==1){
			currentRequest = ObjectType.RELAY;
			changeContentView();
			RelayListFragment frag = (RelayListFragment) getFragmentFromKey(ObjectType.RELAY);
			frag.updateData();
		}else if(position==2){
			currentRequest = ObjectType.ELEVATOR;
			changeContentView();
			ElevatorListFragment frag = (ElevatorListFragment) getFragmentFromKey(ObjectType.ELEVATOR);
			frag.updateData();
		}else if(position==3){
			currentRequest = ObjectType.INPUT;
			changeContentView();
			InputListFragment frag = (InputListFragment) getFragmentFromKey(ObjectType.INPUT);
			frag.updateData();
		}
	}
	@Override
	public void onFavBtnClicked() {
		currentRequest = ObjectType.FAVORITES;
		changeContentView();
		FavoriteListFragment frag = (FavoriteListFragment) getFragmentFromKey(ObjectType.FAVORITES);
		frag.updateData();
		
	}
	

	/**
	 * Fetches the site list without a progress dialog. SitesListRequestTask picks the receiving
	 * fragment from currentRequest when the response arrives.
	 */
	public void refreshSiteList() {
		Log.e("MAIN ", "refreshSiteList");
		String[] params2 = { StaticDatas.WebServiceUrl + "Sites", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new SitesListRequestTask(new SitesListXmlHandler()).execute(params2);
	}
	
	public void showDash(){
		currentRequest = ObjectType.OPERATION;
		changeContentView();
	}

	@Override
	public void refreshDoorList() {
		String[] params = { StaticDatas.WebServiceUrl + "Doors", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new DoorsListXmlHandler(),true).execute(params);
	}
	/**
	 * Loads the doors of one site. This variant hides the detail column before loading, so no
	 * status page stays beside the new list.
	 */
	public void refreshDoorList(String id) {
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/Doors", "sdKey=" + StaticDatas.SessionKey, "GET" };
		rightRight.setVisibility(View.INVISIBLE);
		currTask = new OperationObjectListRequestTask(new DoorsListXmlHandler(),true).execute(params);
	}

	@Override
	public void OnDoorItemClicked(KTDoor door) {
		currentRequest = ObjectType.DOOR_STATUS;
		changeContentView();
		DoorStatusFragment frag = (DoorStatusFragment) getFragmentFromKey(currentRequest);
		frag.setContent(door);
		
	}

	@Override
	public void refreshElevatorList() {
		String[] params = { StaticDatas.WebServiceUrl + "Elevators", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new ElevatorsListXmlHandler(),true).execute(params);
	}
	public void refreshElevatorList(String id) {
		rightRight.setVisibility(View.INVISIBLE);
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/Elevators", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new ElevatorsListXmlHandler(),true).execute(params);
	}

	@Override
	public void OnElevatorItemClicked(KTElevator elevator,String id) {
		currentRequest = ObjectType.ELEVATOR_STATUS;
		changeContentView();
		ElevatorStatusFragment frag = (ElevatorStatusFragment) getFragmentFromKey(currentRequest);
		Log.d(TAG, "id="+id);
		frag.setContent(elevator,id);
		frag.updateFloorGroups(id);
	}

	@Override
	public void refreshRelayList() {
		String[] params = { StaticDatas.WebServiceUrl + "Relays", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new RelaysListXmlHandler(),true).execute(params);
	}
	public void refreshRelayList(String id) {
		rightRight.setVisibility(View.INVISIBLE);
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/Relays", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new RelaysListXmlHandler(),true).execute(params);
	}

	@Override
	public void OnRelayItemClicked(KTRelay relay) {
		currentRequest = ObjectType.RELAY_STATUS;
		changeContentView();
		RelayStatusFragment frag = (RelayStatusFragment) getFragmentFromKey(currentRequest);
		frag.setContent(relay);
		
	}

	@Override
	public void refreshInputList() {
		String[] params = { StaticDatas.WebServiceUrl + "Inputs", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new InputsListXmlHandler(),true).execute(params);
	}
	public void refreshInputList(String id) {
		rightRight.setVisibility(View.INVISIBLE);
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/Inputs", "sdKey=" + StaticDatas.SessionKey, "GET" };
		currTask = new OperationObjectListRequestTask(new InputsListXmlHandler(),true).execute(params);
	}

	@Override
	public void OnInputItemClicked(KTInput input) {
		currentRequest = ObjectType.INPUT_STATUS;
		changeContentView();
		InputStatusFragment frag = (InputStatusFragment) getFragmentFromKey(currentRequest);
		frag.setContent(input);
		
	}
	@Override
	public void OnFavItemClicked(KTOperationObject obj,String id) {
		Log.d(TAG, "id="+id);
		if(obj.getClass()==KTElevator.class){
			currentRequest = ObjectType.FAVORITES_ELEVATOR;
			changeContentView();
			ElevatorStatusFragment frag = (ElevatorStatusFragment) getFragmentFromKey(currentRequest);
			frag.setContent((KTElevator)obj,id);
			frag.updateFloorGroups(id);
		}
	}
	

	@Override
	public void OnFavItemClicked(KTOperationObject obj) {
		// An exact class comparison decides the page, so a subclass of KTDoor, KTRelay or KTInput
		// matches no branch and nothing opens.
		if(obj.getClass()==KTDoor.class){
			currentRequest = ObjectType.FAVORITES_DOOR;
			changeContentView();
			DoorStatusFragment frag = (DoorStatusFragment) getFragmentFromKey(currentRequest);
			frag.setContent((KTDoor)obj);
		}else if(obj.getClass()==KTRelay.class){
			currentRequest = ObjectType.FAVORITES_RELAY;
			changeContentView();
			RelayStatusFragment frag = (RelayStatusFragment) getFragmentFromKey(currentRequest);
			frag.setContent((KTRelay)obj);
		}else if(obj.getClass()==KTInput.class){
			currentRequest = ObjectType.FAVORITES_INPUT;
			changeContentView();
			InputStatusFragment frag = (InputStatusFragment) getFragmentFromKey(currentRequest);
			frag.setContent((KTInput)obj);
		}
	}
	@Override
	public void OnDoorStatusChanged() {
		if(currentRequest==ObjectType.DOOR_STATUS){
			DoorListFragment frag = (DoorListFragment) getFragmentFromKey(ObjectType.DOOR);
			frag.refreshDoors();
		}else if(currentRequest==ObjectType.FAVORITES_DOOR){
			FavoriteListFragment frag = (FavoriteListFragment)getFragmentFromKey(ObjectType.FAVORITES);
			frag.refreshFavList();
		}
		
	}
	@Override
	public void OnElevatorStatusChanged() {
		if(currentRequest==ObjectType.ELEVATOR_STATUS){
			ElevatorListFragment frag = (ElevatorListFragment) getFragmentFromKey(ObjectType.ELEVATOR);
			frag.refreshElevators();
		}else if(currentRequest==ObjectType.FAVORITES_ELEVATOR){
			FavoriteListFragment frag = (FavoriteListFragment)getFragmentFromKey(ObjectType.FAVORITES);
			frag.refreshFavList();
		}
	}
	@Override
	public void refreshFloorGroups(String id) {
		String siteID=id;
		if(siteID != null){
			String[] params2 = { StaticDatas.WebServiceUrl +"Sites/"+siteID+"/FloorGroups", "sdKey=" + StaticDatas.SessionKey, "GET" };
			Log.d(TAG, "params="+params2[0]+","+params2[2]);
			new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params2);
		}else {
			String[] params2 = { StaticDatas.WebServiceUrl +"FloorGroups", "sdKey=" + StaticDatas.SessionKey, "GET" };
			Log.d(TAG, "params="+params2[0]+","+params2[2]);
			new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params2);
		}
	}
	
	@Override
	public void OnRelayStatusChanged() {
		if(currentRequest==ObjectType.RELAY_STATUS){
			RelayListFragment frag = (RelayListFragment)getFragmentFromKey(ObjectType.RELAY);
			frag.refreshRelays();
		}else if(currentRequest==ObjectType.FAVORITES_RELAY){
			FavoriteListFragment frag = (FavoriteListFragment)getFragmentFromKey(ObjectType.FAVORITES);
			frag.refreshFavList();
		}
	}
	@Override
	public void OnInputStatusChanged() {
		if(currentRequest==ObjectType.INPUT_STATUS){
			InputListFragment frag = (InputListFragment)getFragmentFromKey(ObjectType.INPUT);
			frag.refreshInputs();
		}else if(currentRequest==ObjectType.FAVORITES_INPUT){
			FavoriteListFragment frag = (FavoriteListFragment)getFragmentFromKey(ObjectType.FAVORITES);
			frag.refreshFavList();
		}
	}
	@Override
	public void refreshFavList() {
		rightRight.setVisibility(View.INVISIBLE);
		// The new category is reloaded with its states. The spinner also tells its first selection
		// once the page is built: beside another page, or while updateData is still loading.
		FavoriteListFragment frag = (FavoriteListFragment) getFragmentFromKey(ObjectType.FAVORITES);
		if(rightLeft.getCurrentItem()==getFragmentKey(ObjectType.FAVORITES) && !frag.progressDialog.isShowing())
			frag.refreshFavList();
	}
	@Override
	public void refreshEventList() {
		if(currentRequest!=ObjectType.EVENT)
		{
			currentRequest=ObjectType.EVENT;
			changeContentView();
		}
		String[] params2 = { StaticDatas.WebServiceUrl + "Events", "sdKey=" + StaticDatas.SessionKey+"&filter=&contains=1", "GET" };
		new OperationObjectListRequestTask(new EventsListXmlHandler(),true).execute(params2);
	}
	@Override
	public void OnEventItemClicked(KTEvent event) {
		currentRequest=ObjectType.EVENT_DETAIL;
		changeContentView();
		EventDetailFragment frag = (EventDetailFragment) getFragmentFromKey(currentRequest);
		frag.setContent(event);
	}
	@Override
	public void refreshCardList() {
		String[] params2 = { StaticDatas.WebServiceUrl + "Cards", "sdKey=" + StaticDatas.SessionKey+"&filter=&contains=0&numberofcards=100&listIndex=USERNAME", "GET" };
		new OperationObjectListRequestTask(new CardsListXmlHandler(),true).execute(params2);
	}
	@Override
	public void refreshCardList(String key) {
		String[] params2 = { StaticDatas.WebServiceUrl + "Cards", "sdKey=" + StaticDatas.SessionKey+"&filter="+key+"&contains=1&numberofcards=100&listIndex=USERNAME", "GET" };
		new OperationObjectListRequestTask(new CardsListXmlHandler(),true).execute(params2);
	}
	@Override
	public void refreshCardPhoto(KTCard aCard) {
		String[] params4 = { StaticDatas.WebServiceUrl + "CardPictures/"+aCard.getId(), "sdKey=" + StaticDatas.SessionKey, "GET" };
		new CardPhotoRequestTask(new CardPhotoXmlHandler(),aCard).execute(params4);
	}
	@Override
	public void OnCardItemClicked(KTCard aCard) {
		final KTCard card=aCard;
		if(currentRequest==ObjectType.CARD_DETAIL)
		{
			changeContentView();
			final CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
			
			if(frag.cardChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							frag.setContent(card);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
				frag.setContent(card);
			}
		}else{
			currentRequest=ObjectType.CARD_DETAIL;
			changeContentView();
			CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
			frag.setContent(card);
		}
	}
	@Override
	public void addNewCard() {
		if(currentRequest==ObjectType.CARD_DETAIL)
		{
			final CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
			
			if(frag.cardChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							currentRequest=ObjectType.CARD_DETAIL;
	     							changeContentView();
	     							CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
	     							frag.setContent(null);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
					currentRequest=ObjectType.CARD_DETAIL;
					changeContentView();
					frag.setContent(null);
			}
		}else{
			currentRequest=ObjectType.CARD_DETAIL;
			changeContentView();
			CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(currentRequest);
			frag.setContent(null);
		}
	}
	@Override
	public void refreshCardDetail(String id) {
		// Loads one card. CardDetailRequestTask keeps both the parsed card and its raw XML.
		String[] params3 = { StaticDatas.WebServiceUrl + "Cards/"+id, "sdKey=" + StaticDatas.SessionKey, "GET" };
		new CardDetailRequestTask(this,new CardXmlHandler()).execute(params3);
	}
	
	@Override
	public void saveCard(String id,String data) {
		String[] params1 = {StaticDatas.WebServiceUrl + "Cards/"+id + "?"
				 				+ "sdKey=" + StaticDatas.SessionKey, data};
		new addCardRequestTask(new CardAddXmlHandler(),id).execute(params1);
		
	}
	@Override
	public void savePhoto(String id,byte[] data,int rotation){
		// decode at half resolution
		BitmapFactory.Options options  = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int width          = bmp.getWidth();
		int height         = bmp.getHeight();
		Log.e("postPhoto bitmap size : ", "width = "+width + " height = " + height);
		
		Matrix matrix = new Matrix();
		// rotate the Bitmap
		matrix.postRotate(rotation);
		// recreate the new Bitmap
		Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream); // convert Bitmap to ByteArrayOutputStream
		
		byte[] byte_arr = stream.toByteArray();
		
		String nameValuePairs="sdKey=" + StaticDatas.SessionKey
				+ "&length=" + byte_arr.length;
		
		 XmlHandler handler = null;
		 ResponseBody result = null;
		
		 try {
			 handler = new XmlHandler();
				 result = RequestHelper.postPhoto(StaticDatas.WebServiceUrl + "CardPictures/"+id + "?"
						 				+ nameValuePairs, byte_arr);
			 } catch (ClientProtocolException e1) {
				 e1.printStackTrace();
			 } catch (IOException e1) {
				 e1.printStackTrace();
			 }	
		// An upload error alert appears when no response came back, or when the handler reports an
		// error after parsing.
		if (result != null) {
			 if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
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
			 if (handler.hasError()) {
				 Utils.showSimpleAlert(this, null, getResources().getString(R.string.msg_error_upload_photo));
			 }
		 }else{
			 Utils.showSimpleAlert(this, null, getResources().getString(R.string.msg_error_upload_photo));
		 }
	}
	
	@Override
	public void requestBadge() {
		String[] params1 = {StaticDatas.WebServiceUrl + "BadgeLayouts", "sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new BadgeXmlHandler(),false).execute(params1);
	}
	@Override
	public void requestCardType() {
		String[] params = { StaticDatas.WebServiceUrl + "CardTypes", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new OperationObjectListRequestTask(new CardTypeXmlHandler(),false).execute(params);
		
	}
	@Override
	public void requestAccesslevels(String siteID,Button sp,int position) {
		String[] params0 = { StaticDatas.WebServiceUrl + "Sites/"+siteID+"/AccessLevels", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new CardAccessLevelListRequestTask(new AccessLevelListXmlHandler(),sp,position).execute(params0);
		
	}
	@Override
	public void takePhoto() {
		Intent intent=new Intent(this, CameraActivity.class);
		startActivityForResult(intent,REQUEST_CAMERA);
		
	}
	@Override
	public void openSecondarActivity(ArrayList<KTAccessLevel> levels,int pos,String siteID, ArrayList<KTSecondaryAccessLevel> currentLevels) {
		Intent i = new Intent(this,
				SecondaryAccesslevelsActivity.class);
		i.putExtra("ListAcessLevels", levels);
		i.putExtra("index",pos);
		i.putExtra("SiteID", siteID);
		if(currentLevels!=null){
			i.putExtra("CurrentLevels",currentLevels);
		}
		startActivityForResult(i,REQUEST_SECONDARY);
	}
	@Override
	public void OnSendReport(String nameValuePairs) {
		String[] params = { StaticDatas.WebServiceUrl + "SendReportByEmail", nameValuePairs, "GET" };
		new OperationObjectListRequestTask(new XmlHandler(),true).execute(params);
	}
	@Override
	public void requestReport() {
		String[] params = { StaticDatas.WebServiceUrl + "Reports", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new OperationObjectListRequestTask(new ReportListXmlHandler(),false).execute(params);
		
	}
	@Override
	public void refreshAccessLevelList(String id) {
		rightRight.setVisibility(View.INVISIBLE);
		String[] params = { StaticDatas.WebServiceUrl + "Sites/"+id+"/AccessLevels", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new OperationObjectListRequestTask(new AccessLevelListXmlHandler(),true).execute(params);
	}
	
	@Override
	public void OnAccessLevelItemClicked(final String siteId,final String accessLevelId,final boolean ifNew) {
		
		if(currentRequest==ObjectType.ACCESSLEVEL_DETAIL)
		{
			currentRequest=ObjectType.ACCESSLEVEL_DETAIL;
			changeContentView();
			final AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			
			if(frag.accesslevelChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_accesslevel));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							frag.setContent(siteId,accessLevelId,ifNew);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
				frag.setContent(siteId,accessLevelId,ifNew);
			}
		}else{
			currentRequest=ObjectType.ACCESSLEVEL_DETAIL;
			changeContentView();
			AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			frag.setContent(siteId,accessLevelId,ifNew);
		}
	}
	@Override
	public void addNewAccessLevel(final String id,final boolean ifNew) {
		if(currentRequest==ObjectType.ACCESSLEVEL_DETAIL)
		{
			final AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			
			if(frag.accesslevelChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_accesslevel));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							currentRequest=ObjectType.ACCESSLEVEL_DETAIL;
	     							changeContentView();
	     							AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
	     							frag.setContent(id,null, ifNew);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
					currentRequest=ObjectType.ACCESSLEVEL_DETAIL;
					changeContentView();
					frag.setContent(id,null, ifNew);
			}
		}else{
			currentRequest=ObjectType.ACCESSLEVEL_DETAIL;
			changeContentView();
			AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			if(frag==null)
				System.out.println("frag==null");
			frag.setContent(id,null, ifNew);
		}
	}
	
	@Override
	public void requestAccessLevel(String accessLevelID) {
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/"+accessLevelID, "sdKey=" + StaticDatas.SessionKey, "GET"};
		new AccessLevelRequestTask(new AccessLevelXmlHandler()).execute(params1);
	}
	@Override
	public void requestName(TextView text, String doorID) {
		String[] paramsDoorRequest = {StaticDatas.WebServiceUrl + "Doors/" + doorID,
							"&sdKey=" + StaticDatas.SessionKey, "GET"};
		new NameRequestTask(text,new ObjectNameXmlHandler()).execute(paramsDoorRequest);
	}
	@Override
	public void requestFloorGroup(String siteID) {
		String[] params2 = { StaticDatas.WebServiceUrl +"Sites/"+siteID+"/FloorGroups", "sdKey=" + StaticDatas.SessionKey, "GET" };
		new FloorGroupRequestTask(new FloorGroupsXmlHandler()).execute(params2);
	}
	
	@Override
	public void requestSchedules(String siteID,boolean isVisible) {
		if(isVisible)
		rightRight.setVisibility(View.VISIBLE);
		else
			rightRight.setVisibility(View.INVISIBLE);
		String[] params1 = {StaticDatas.WebServiceUrl + "Sites/"+siteID+"/Schedules", "sdKey=" + StaticDatas.SessionKey, "GET"};
		new OperationObjectListRequestTask(new ScheduleListXmlHandler(),false).execute(params1);
		
	}
	@Override
	public void requestDoors(String siteID) {
		String[] params = { StaticDatas.WebServiceUrl + "GetListOwner", "ownerID="+siteID+"&ComponentType=DOOR&includeUndefined=0&extraFields=&sdKey="+StaticDatas.SessionKey, "GET" };
		new OperationObjectListRequestTask(new ObjectByOwnerXmlHandler(),false).execute(params);
		
	}
	
	@Override
	public void saveAccessLevel(String accessLevelID, String newXml) {
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/"+accessLevelID + "?"
				 				+ "sdKey=" + StaticDatas.SessionKey, newXml};
		if(accessLevelID.equals("0"))
		new postAccessLevelTask(new CardAddXmlHandler(),true).execute(params1);
		else
			new postAccessLevelTask(new CardAddXmlHandler(),false).execute(params1);
		
	}
	@Override
	public void refreshAccessLevelList() {
		AccessLevelListFragment frag=(AccessLevelListFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL);
		frag.updateData(false);
		currentRequest=ObjectType.ACCESSLEVEL;
		changeContentView();
	}
	@Override
	public void addNewSchedule(final String siteID) {
		if(currentRequest==ObjectType.SCHEDULE_DETAIL)
		{
			final ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
			
			if(frag.scheduleChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_schedule));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							currentRequest=ObjectType.SCHEDULE_DETAIL;
	     							changeContentView();
	     							ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
	     							frag.setContent(true,null,siteID);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
					currentRequest=ObjectType.SCHEDULE_DETAIL;
					changeContentView();
					frag.setContent(true,null, siteID);
			}
		}else{
			currentRequest=ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
			frag.setContent(true,null, siteID);
		}
	}
	@Override
	public void OnScheduleItemClicked(final String scheduleID,final String siteID) {
		
		if(currentRequest==ObjectType.SCHEDULE_DETAIL)
		{
			currentRequest=ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			final ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
			
			if(frag.scheduleChanged()){
				Resources r=getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(this)
	     		.create();
				alertDialog.setMessage(r.getString(R.string.msg_back_nosave_schedule));
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     							frag.setContent(false,scheduleID,siteID);
	     						}
	     					});
	     		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
	     				new DialogInterface.OnClickListener() {
	     						@Override
	     						public void onClick(DialogInterface dialog, int which) {
	     						}
	     					});
	     		alertDialog.show();
			}else{
				frag.setContent(false,scheduleID,siteID);
			}
		}else{
			currentRequest=ObjectType.SCHEDULE_DETAIL;
			changeContentView();
			ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
			frag.setContent(false,scheduleID,siteID);
		}
	}
	
	@Override
	public void refreshSchedule(String id) {
		String[] params3 = { StaticDatas.WebServiceUrl + "Schedules/"+id, "sdKey=" + StaticDatas.SessionKey, "GET" };
		new ScheduleRequestTask(new ScheduleXmlHandler()).execute(params3);
	}
	@Override
	public void saveSchedule(String id, String newXml) {
		String[] params1 = {StaticDatas.WebServiceUrl + "Schedules/"+id + "?"
				 				+ "sdKey=" + StaticDatas.SessionKey, newXml};
		if(id.equals("0"))
			new PostScheduleTask(new CardAddXmlHandler(),true).execute(params1);
		else
			new PostScheduleTask(new CardAddXmlHandler(),false).execute(params1);
		
	}
	@Override
	public void refreshScheduleList() {
		ScheduleListFragment frag=(ScheduleListFragment) getFragmentFromKey(ObjectType.SCHEDULE);
		frag.updateData(false);
		currentRequest=ObjectType.SCHEDULE;
		changeContentView();
		
	}
	/**
	 * Chooses the adapter from the same three groups changeContentView uses, then the page by
	 * getFragmentKey. The result is whatever that adapter's map holds, so it is null for a page
	 * the pager has not created and for SETTINGS or NULL. Status and favorite states share pages:
	 * DOOR_STATUS and FAVORITES_DOOR both give page 0 of the detail adapter.
	 */
	private Fragment getFragmentFromKey(ObjectType type){
		if(type==ObjectType.OPERATION
    			||type==ObjectType.GESTURE
    			||type==ObjectType.REPORTS){
			return ((RightViewAdapter) mAdapter).getFragment(getFragmentKey(type));
		}else if(type==ObjectType.DOOR
					||type==ObjectType.RELAY
					||type==ObjectType.ELEVATOR
					||type==ObjectType.INPUT
					||type==ObjectType.EVENT
					||type==ObjectType.CARD
					||type==ObjectType.CONFIG_USERSERVER
					||type==ObjectType.FAVORITES
					||type==ObjectType.ACCESSLEVEL
					||type==ObjectType.SCHEDULE
					||type==ObjectType.SERVER){
			return ((RightViewLeftAdapter)mLeftAdapter).getFragment(getFragmentKey(type));
		}	
		else if(type==ObjectType.DOOR_STATUS
					||type==ObjectType.RELAY_STATUS
					||type==ObjectType.ELEVATOR_STATUS
					||type==ObjectType.INPUT_STATUS
					||type==ObjectType.EVENT_DETAIL
					||type==ObjectType.CARD_DETAIL
					||type==ObjectType.FAVORITES_DOOR
					||type==ObjectType.FAVORITES_RELAY
					||type==ObjectType.FAVORITES_ELEVATOR
					||type==ObjectType.FAVORITES_INPUT
					||type==ObjectType.ACCESSLEVEL_DETAIL
					||type==ObjectType.SCHEDULE_DETAIL
					||type==ObjectType.SERVER_DETAIL){
			return ((RightViewRightAdapter)mRightAdapter).getFragment(getFragmentKey(type));
		}
		return null;
	}
	/**
	 * Three layouts are possible: the full-width pager alone, the list column alone, or list and
	 * detail side by side. States outside the three groups leave visibility untouched.
	 */
	private void setViewPagerState(ObjectType type){
		if(type==ObjectType.OPERATION
    			||type==ObjectType.REPORTS
    			||type==ObjectType.GESTURE){
			right.setVisibility(View.VISIBLE);
			rightLeft.setVisibility(View.INVISIBLE);
			rightRight.setVisibility(View.INVISIBLE);
		}else if(type==ObjectType.DOOR
					||type==ObjectType.RELAY
					||type==ObjectType.ELEVATOR
					||type==ObjectType.INPUT
					||type==ObjectType.EVENT
					||type==ObjectType.CARD
					||type==ObjectType.FAVORITES
					||type==ObjectType.CONFIG_USERSERVER
					||type==ObjectType.SERVER
					||type==ObjectType.ACCESSLEVEL
					||type==ObjectType.SCHEDULE){
			right.setVisibility(View.INVISIBLE);
			rightLeft.setVisibility(View.VISIBLE);
			rightRight.setVisibility(View.INVISIBLE);
		}else if(type==ObjectType.DOOR_STATUS
					||type==ObjectType.RELAY_STATUS
					||type==ObjectType.ELEVATOR_STATUS
					||type==ObjectType.INPUT_STATUS
					||type==ObjectType.EVENT_DETAIL
					||type==ObjectType.CARD_DETAIL
					||type==ObjectType.FAVORITES_DOOR
					||type==ObjectType.FAVORITES_RELAY
					||type==ObjectType.FAVORITES_ELEVATOR
					||type==ObjectType.FAVORITES_INPUT
					||type==ObjectType.SERVER_DETAIL
					||type==ObjectType.ACCESSLEVEL_DETAIL
					||type==ObjectType.SCHEDULE_DETAIL){
			right.setVisibility(View.INVISIBLE);
			rightLeft.setVisibility(View.VISIBLE);
			rightRight.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Page index within whichever pager owns the state, so one number serves different pagers. For
	 * example, 5 is CardListFragment for CARD in the list pager and CardDetailFragment for
	 * CARD_DETAIL in the detail pager. Each index must match the case order in the adapters'
	 * getItem, and SETTINGS and NULL fall through to 0.
	 */
	private int getFragmentKey(ObjectType type){
		int key=0;
		if(type==ObjectType.OPERATION
					||type==ObjectType.DOOR
					||type==ObjectType.FAVORITES_DOOR
					||type==ObjectType.DOOR_STATUS)
			key=0;
		else if(type==ObjectType.REPORTS
					||type==ObjectType.RELAY
					||type==ObjectType.FAVORITES_RELAY
					||type==ObjectType.RELAY_STATUS)
			key=1;
		else if(type==ObjectType.GESTURE
					||type==ObjectType.ELEVATOR
					||type==ObjectType.FAVORITES_ELEVATOR
					||type==ObjectType.ELEVATOR_STATUS)
			key=2;
		else if(type==ObjectType.INPUT
				||type==ObjectType.FAVORITES_INPUT
				||type==ObjectType.INPUT_STATUS)
			key=3;
		else if(type==ObjectType.EVENT
				||type==ObjectType.EVENT_DETAIL)
			key=4;
		else if(type==ObjectType.CARD
				||type==ObjectType.CARD_DETAIL)
			key=5;
		else if(type==ObjectType.FAVORITES
				||type==ObjectType.SERVER_DETAIL)
			key=6;
		else if(type==ObjectType.CONFIG_USERSERVER
				||type==ObjectType.ACCESSLEVEL_DETAIL)
			key=7;
		else if(type==ObjectType.SERVER
				||type==ObjectType.SCHEDULE_DETAIL)
			key=8;
		else if(type==ObjectType.ACCESSLEVEL)
			key=9;
		else if(type==ObjectType.SCHEDULE)
			key=10;
		return key;
	}
	/**
	 * Pages of the full-width pager. getItem reuses a fragment already in the map; otherwise it
	 * creates one by index and records it.
	 */
	private class RightViewAdapter extends FragmentStatePagerAdapter{ 
		/**
		 * Index-to-fragment map that getFragmentFromKey reads through getFragment. It is filled
		 * both by getItem and by instantiateItem.
		 */
		private Map<Integer,Fragment> mPageReferenceMap = new HashMap<Integer,Fragment>();
		FragmentManager fManager;
		public RightViewAdapter(FragmentManager fm) { 
					super(fm); 
					fManager=fm;
				} 
				@Override 
				public Fragment getItem(int i) { 
					Fragment frag = getFragment(i);
					if(frag == null){
						switch (i){
							case 0:
								frag = new OperationsFragment();
								break;
							case 1:
								frag = new ReportFragment();
								break;
							case 2:
								frag = new GestureFragment();
								break;
						}
						mPageReferenceMap.put(i, frag);
					}
					return frag;
					
				} 
				
				/**
				 * After a recreation the FragmentManager restores the pages shown before; the map takes
				 * them, so getFragment returns the page on screen.
				 */
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					Fragment frag = (Fragment) super.instantiateItem(container, position);
					mPageReferenceMap.put(position, frag);
					return frag;
				}
				
				@Override 
				public int getCount() { 
					// Must cover the indices 0 to 2 that getFragmentKey gives to this pager's
					// states.
					return 3;
				} 
				public Fragment getFragment(int key){
					return mPageReferenceMap.get(key);
				}
	}
	/**
	 * Pages of the list column, created on demand in the order getFragmentKey assigns: door,
	 * relay, elevator, input, event, card, favorites, user and server settings, server list,
	 * access levels, schedules.
	 */
	private class RightViewLeftAdapter extends FragmentStatePagerAdapter{ 
		private Map<Integer,Fragment> mPageReferenceMap = new HashMap<Integer,Fragment>();
		FragmentManager fManager;
		public RightViewLeftAdapter(FragmentManager fm) { 
					super(fm); 
					fManager=fm;
				} 
				@Override 
				public Fragment getItem(int i) { 
					Fragment frag = getFragment(i);
					if(frag == null){
						switch (i){
							case 0:
								frag = new DoorListFragment();
								break;
							case 1:
								frag = new RelayListFragment();
								break;
							case 2:
								frag = new ElevatorListFragment();
								break;
							case 3:
								frag = new InputListFragment();
								break;
							case 4:
								frag = new EventListFragment();
								break;
							case 5:
								frag = new CardListFragment();
								break;
							case 6:
								frag = new FavoriteListFragment();
								break;
							case 7:
								frag = new UserServerInfoFragment();
								break;
							case 8:
								frag = new ServerListFragment();
								break;
							case 9:
								frag = new AccessLevelListFragment();
								break;
							case 10:
								frag = new ScheduleListFragment();
								break;
						}
						mPageReferenceMap.put(i, frag);
					}
					return frag;
					
				} 
				
				/**
				 * After a recreation the FragmentManager restores the pages shown before; the map takes
				 * them, so getFragment returns the page on screen.
				 */
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					Fragment frag = (Fragment) super.instantiateItem(container, position);
					mPageReferenceMap.put(position, frag);
					return frag;
				}
				
				@Override 
				public int getCount() { 
					// Eleven pages, matching the indices 0 to 10 from getFragmentKey.
					return 11;
				} 
				public Fragment getFragment(int key){
					return mPageReferenceMap.get(key);
				}
	}
	/**
	 * Pages of the detail column, created on demand and cached by index. Index 6 is the server
	 * detail, 7 the access level detail and 8 the schedule detail.
	 */
	private class RightViewRightAdapter extends FragmentStatePagerAdapter{ 
		private Map<Integer,Fragment> mPageReferenceMap = new HashMap<Integer,Fragment>();
		FragmentManager fManager;
		public RightViewRightAdapter(FragmentManager fm) { 
			super(fm); 
			fManager=fm;
		} 
		@Override 
		public Fragment getItem(int i) { 
			Fragment frag = getFragment(i);
			if(frag == null){
				switch (i){
					case 0:
						frag = new DoorStatusFragment();
						break;
					case 1:
						frag = new RelayStatusFragment();
						break;
					case 2:
						frag = new ElevatorStatusFragment();
						break;
					case 3:
						frag = new InputStatusFragment();
						break;
					case 4:
						frag = new EventDetailFragment();
						break;
					case 5:
						frag = new CardDetailFragment();
						break;
					case 6:
						frag = new ServerDetailFragment();
						break;
					case 7:
						frag = new AccessLevelDetailFragment();
						break;
					case 8:
						frag = new ScheduleDetailFragment();
						break;
				}
				mPageReferenceMap.put(i, frag);
			}
			return frag;
		} 
		
		/**
		 * After a recreation the FragmentManager restores the pages shown before; the map takes
		 * them, so getFragment returns the page on screen.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment frag = (Fragment) super.instantiateItem(container, position);
			mPageReferenceMap.put(position, frag);
			return frag;
		}
		
		@Override 
		public int getCount() { 
			// Nine pages, matching the indices 0 to 8 from getFragmentKey.
			return 9;
		} 
		public Fragment getFragment(int key){
			return mPageReferenceMap.get(key);
		}
	}
    /**
     * Delivers the site list to the fragment that matches currentRequest when the list arrives.
     * Both access level states feed the access level list, and both schedule states feed the
     * schedule list. Any other state drops the sites.
     */
    public class SitesListRequestTask extends CustomRequestGetTask {
		public SitesListRequestTask(SitesListXmlHandler xml) {
			super(MainSplitActivity.this,xml,false);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(currentRequest==ObjectType.DOOR){
				DoorListFragment frag = (DoorListFragment) getFragmentFromKey(currentRequest);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.RELAY){
				RelayListFragment frag = (RelayListFragment) getFragmentFromKey(currentRequest);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.ELEVATOR){
				ElevatorListFragment frag = (ElevatorListFragment) getFragmentFromKey(currentRequest);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.INPUT){
				InputListFragment frag = (InputListFragment) getFragmentFromKey(currentRequest);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.CARD_DETAIL){
				CardDetailFragment frag = (CardDetailFragment) getFragmentFromKey(currentRequest);
				frag.refreshSiteList(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.ACCESSLEVEL||currentRequest==ObjectType.ACCESSLEVEL_DETAIL){
				AccessLevelListFragment frag = (AccessLevelListFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.SCHEDULE||currentRequest==ObjectType.SCHEDULE_DETAIL){
				ScheduleListFragment frag = (ScheduleListFragment) getFragmentFromKey(ObjectType.SCHEDULE);
				frag.refreshSites(((SitesListXmlHandler)handler).getObjects());
			}
			
		}
	}
    /**
     * Logs in again off the main thread. onPreExecute clears the session key, so a non-null key
     * after parsing means the login response supplied one.
     */
    private class LoginRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {
		private ProgressDialog progressDialog;
		private Context context;
		private LoginXmlHandler handler;
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startLoginPage(true);
			}
		};
		public LoginRequestTask(Context ctx, LoginXmlHandler xml) {
			this.context = ctx;
			this.handler = xml;
		}

		protected void onPreExecute() {
			this.progressDialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.msg_load), true);
			StaticDatas.SessionKey=null;
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result = null;
			try {
				if (params[2].equals("GET")) {
					result = RequestHelper.requestGet(params[0], params[1]);
				} else if (params[2].equals("PUT")) {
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
			if (result == null) {
				Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_login_connexion_error));
			} else {
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						ParserHelper.parse(result.getInputStream(), handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Success shows a saved toast. Each of the three credential error codes shows
					// an alert whose listener reopens the login page with its info shown. Any
					// other message gives a configuration error, and a non-200 status gives a
					// server error.
					if(StaticDatas.SessionKey!=null){
						Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_config_saved),Toast.LENGTH_SHORT);
					}else if(handler.getMessage().contains("SMARTLINK_INVALID_LOGIN")){
						Utils.showSimpleAlert(MainSplitActivity.this,listener,null,getResources().getString(R.string.msg_error_username_password));
					}else if(handler.getMessage().contains("SMARTLINK_INVALID_LOGINNAME")){
						Utils.showSimpleAlert(MainSplitActivity.this,listener,null,getResources().getString(R.string.msg_error_username));
					}else if(handler.getMessage().contains("SMARTLINK_INVALID_PASSWORD")){
						Utils.showSimpleAlert(MainSplitActivity.this,listener,null,getResources().getString(R.string.msg_error_password));
					}else{
						Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_config));
					}
				}else{
					Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_server_error));
				}
			}
			
		}
	}
    /**
     * Shared task for list and report requests. On success it first alerts about server, network
     * or site connection errors found in the handler message. It then passes the parsed objects to
     * the fragment chosen by currentRequest and the handler type.
     */
    public class OperationObjectListRequestTask extends CustomRequestGetTask {
		public OperationObjectListRequestTask(XmlHandler xml,boolean show) {
			super(MainSplitActivity.this,xml,show);
		}

		@Override
		protected void taskSuccessed() {
			
			super.taskSuccessed();
			if(handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION")){
				Utils.showSimpleAlert(context, null, getResources().getString(R.string.msg_error_server_unavailable));
			}else if(handler.getMessage().contains("SMARTLINK_NETWORK_ERROR")){
				Utils.showSimpleAlert(context, null, getResources().getString(R.string.msg_error_server_network));
			}else if(handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED")){
				Utils.showSimpleAlert(context, null, getResources().getString(R.string.msg_error_server_not_connected));
			}
			// List and status states share one list fragment, so a door list arriving while a door
			// status is open still refreshes the door list. The instanceof check drops a response
			// whose handler type does not fit the section.
			if(currentRequest==ObjectType.DOOR||currentRequest==ObjectType.DOOR_STATUS){
				DoorListFragment frag = (DoorListFragment) getFragmentFromKey(ObjectType.DOOR);
				if(handler instanceof DoorsListXmlHandler)
				frag.refreshDoors(((DoorsListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.RELAY||currentRequest==ObjectType.RELAY_STATUS){
				RelayListFragment frag = (RelayListFragment) getFragmentFromKey(ObjectType.RELAY);
				if(handler instanceof RelaysListXmlHandler)
				frag.refreshRelays(((RelaysListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.ELEVATOR||currentRequest==ObjectType.ELEVATOR_STATUS){
				ElevatorListFragment frag = (ElevatorListFragment) getFragmentFromKey(ObjectType.ELEVATOR);
				if(handler instanceof ElevatorsListXmlHandler)
				frag.refreshElevators(((ElevatorsListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.INPUT||currentRequest==ObjectType.INPUT_STATUS){
				InputListFragment frag = (InputListFragment) getFragmentFromKey(ObjectType.INPUT);
				if(handler instanceof InputsListXmlHandler)
				frag.refreshInputs(((InputsListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.EVENT){
				EventListFragment frag = (EventListFragment) getFragmentFromKey(ObjectType.EVENT);
				if(handler instanceof EventsListXmlHandler)
				frag.refreshEvents(((EventsListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.CARD){
				CardListFragment frag = (CardListFragment) getFragmentFromKey(ObjectType.CARD);
				if(handler instanceof CardsListXmlHandler)
				frag.refreshCards(((CardsListXmlHandler)handler).getObjects());
			}else if(currentRequest==ObjectType.CARD_DETAIL){
				if(handler instanceof BadgeXmlHandler){
					CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
					frag.refreshBadges(((BadgeXmlHandler)handler).getObjects());
				}else if(handler instanceof CardTypeXmlHandler){
					CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
					frag.refreshCardTypes(((CardTypeXmlHandler)handler).getObjects());
				}else if(handler instanceof CardsListXmlHandler){
					CardListFragment frag = (CardListFragment)getFragmentFromKey(ObjectType.CARD);
					frag.refreshCards(((CardsListXmlHandler)handler).getObjects());
				}
			}else if(currentRequest==ObjectType.REPORTS){
				ReportFragment frag=(ReportFragment) getFragmentFromKey(ObjectType.REPORTS);
				if(handler instanceof ReportListXmlHandler)
					frag.refreshReport(((ReportListXmlHandler)handler).getObjects());
				else
					frag.showReportSucessMsg();
			}else if(currentRequest==ObjectType.ACCESSLEVEL||currentRequest==ObjectType.ACCESSLEVEL_DETAIL){
				if(handler instanceof ScheduleListXmlHandler){
					AccessLevelDetailFragment frag = (AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
					frag.refreshSchedules(((ScheduleListXmlHandler)handler).getSchedules());
				}else if(handler instanceof ObjectByOwnerXmlHandler){
					AccessLevelDetailFragment frag = (AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
					frag.refreshDoors(((ObjectByOwnerXmlHandler)handler).getObjects());
				}else{
					AccessLevelListFragment frag = (AccessLevelListFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL);
					if(handler instanceof AccessLevelListXmlHandler)
					frag.refreshAccessLevels(((AccessLevelListXmlHandler)handler).getObjects());
				}
			}else if(currentRequest==ObjectType.SCHEDULE||currentRequest==ObjectType.SCHEDULE_DETAIL){
				Log.e("MAIN", "task success");
				// Exact class checks pick either the schedule list or a single schedule.
				if(handler.getClass()==ScheduleListXmlHandler.class){
					ScheduleListFragment frag = (ScheduleListFragment) getFragmentFromKey(ObjectType.SCHEDULE);
					frag.refreshSchedules(((ScheduleListXmlHandler)handler).getSchedules());
				}else if(handler.getClass()==ScheduleXmlHandler.class){
					ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
					frag.refreshSchedule(((ScheduleXmlHandler)handler).getObject());
				}
			}else
				taskFailed();
			
		}
		@Override
		protected void taskFailed() {
			super.taskFailed();
			if(currentRequest==ObjectType.REPORTS){
				ReportFragment frag=(ReportFragment) getFragmentFromKey(ObjectType.REPORTS);
				if(handler.getClass()!=ReportListXmlHandler.class)
					frag.showReportFailMsg();
			}
		}
		
		@Override
		protected void onPostExecute(ResponseBody result){
			super.onPostExecute(result);
		}
	}
    /**
     * Delivers floor groups to the elevator status page or to the access level detail.
     * FAVORITES_ELEVATOR uses the ELEVATOR_STATUS key because both map to page 2 of the detail
     * pager.
     */
    private class FloorGroupRequestTask extends CustomRequestGetTask {
		public FloorGroupRequestTask(FloorGroupsXmlHandler xml) {
			super(MainSplitActivity.this,xml,true);
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(currentRequest==ObjectType.ELEVATOR_STATUS||currentRequest==ObjectType.FAVORITES_ELEVATOR){
				ElevatorStatusFragment frag=(ElevatorStatusFragment) getFragmentFromKey(ObjectType.ELEVATOR_STATUS);
				frag.refreshFloorGroups(((FloorGroupsXmlHandler)handler).getFloors());
			}else if(currentRequest==ObjectType.ACCESSLEVEL||currentRequest==ObjectType.ACCESSLEVEL_DETAIL){
				AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
				frag.refreshFloorGroups(((FloorGroupsXmlHandler)handler).getFloors());
			}
			
			
		}
	}
    /**
     * Replaces the inherited response handling so the body can be both parsed and kept as raw XML
     * for the schedule detail.
     */
    private class ScheduleRequestTask extends CustomRequestGetTask {
		public ScheduleRequestTask(ScheduleXmlHandler xml) {
			super(MainSplitActivity.this,xml,true);
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			// With no response, the dialog is closed if one is shown and the task fails without
			// reading anything.
			if(result==null){
				if(showDialog)
					progressDialog.dismiss();
				taskFailed();
				return;
			}
			// Copies the whole body into memory 1024 bytes at a time. A read error is printed, and
			// the bytes read so far are kept.
			InputStream is=result.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  byte[] buf = new byte[1024];
			  int n ;
			  try {
				 	while ((n = is.read(buf)) >= 0) {
				 		baos.write(buf, 0, n);
				 	}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			  byte[] content = baos.toByteArray();
			  // one copy for the parser, one for the raw XML
			  InputStream is1=new ByteArrayInputStream(content);
			  InputStream is2=new ByteArrayInputStream(content);
			// Only a 200 response is parsed; for other statuses the outcome rests on the handler's
			// own error state.
			if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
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
			 if (handler.hasError()) {
				taskFailed();
			} else {
				// The raw XML reaches the detail page before taskSuccessed passes it the parsed
				// schedule, and the dialog closes last.
				String scheduleXML=Utils.convertInputStreamToString(is2);
				Log.i("Schedule DETAIL TASK",scheduleXML);
				ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
				frag.setScheduleXML(scheduleXML);
				taskSuccessed();
			}
			 if(showDialog)
				 progressDialog.dismiss();
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
				ScheduleDetailFragment frag=(ScheduleDetailFragment) getFragmentFromKey(ObjectType.SCHEDULE_DETAIL);
				frag.refreshSchedule(((ScheduleXmlHandler)handler).getObject());
			
			
		}
	}
    /**
     * Same flow as ScheduleRequestTask, for one access level: the body is buffered, parsed from
     * one copy and given raw to the access level detail from the other.
     */
    private class AccessLevelRequestTask extends CustomRequestGetTask {
		public AccessLevelRequestTask(AccessLevelXmlHandler xml) {
			super(MainSplitActivity.this,xml,true);
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			if(result==null){
				if(showDialog)
					progressDialog.dismiss();
				taskFailed();
				return;
			}
			InputStream is=result.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  byte[] buf = new byte[1024];
			  int n ;
			  try {
				 	while ((n = is.read(buf)) >= 0) {
				 		baos.write(buf, 0, n);
				 	}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			  byte[] content = baos.toByteArray();
			  InputStream is1=new ByteArrayInputStream(content);
			  InputStream is2=new ByteArrayInputStream(content);
			if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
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
			AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			if (handler.hasError()) {
				taskFailed();
			} else {
				String accessLevelXML=Utils.convertInputStreamToString(is2);
				frag.setAccessLevelXml(accessLevelXML);
				Log.i("Schedule DETAIL TASK",accessLevelXML);
				taskSuccessed();
			}
			 if(showDialog)
				 progressDialog.dismiss();
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			
			AccessLevelDetailFragment frag=(AccessLevelDetailFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL_DETAIL);
			frag.refreshAccessLevel(((AccessLevelXmlHandler)handler).getObject());
			
		}
	}
    /**
     * Loads one card, closing the dialog before anything else, and gives the card detail both the
     * raw XML and the parsed card.
     */
    private class CardDetailRequestTask extends CustomRequestGetTask {
		public CardDetailRequestTask(Context ctx,CardXmlHandler xml) {
			super(ctx,xml,true);
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			if(showDialog)
				progressDialog.dismiss();
			if(result==null){
				taskFailed();
			}else{
					InputStream is=result.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					  byte[] buf = new byte[1024];
					  int n ;
					  try {
						 	while ((n = is.read(buf)) >= 0) {
						 		baos.write(buf, 0, n);
						 	}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					  byte[] content = baos.toByteArray();
					  InputStream is1=new ByteArrayInputStream(content);
					  InputStream is2=new ByteArrayInputStream(content);
					if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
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
					CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
					 if (handler.hasError()) {
						taskFailed();
					} else {
						String cardXML=Utils.convertInputStreamToString(is2);
						frag.setCardXML(cardXML);
						Log.i("cardXML DETAIL TASK",cardXML);
						taskSuccessed();
					}
			}
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			CardDetailFragment frag=(CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
			frag.refreshCard(((CardXmlHandler)handler).getCard());
			
		}
		/**
		 * Replaces the inherited failure handling. An invalid session triggers reLogin; otherwise
		 * an alert appears whose listener returns to the card list and reloads it.
		 */
		@Override
		protected void taskFailed() {
			if (!handler.isSessionValid()) {
				reLogin();
			} else {
				Utils.showSimpleAlert(MainSplitActivity.this,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						currentRequest = ObjectType.CARD;
						changeContentView();
						CardListFragment frag = (CardListFragment)getFragmentFromKey(currentRequest);
						frag.updateData();
					}
				}
				,null,getResources().getString(R.string.msg_error_cardinfo));
			}
		}
	}
    /**
     * Loads a card picture without a dialog and stores it on the card passed in. With the
     * one-argument constructor there is no card, so the bytes are dropped.
     */
    private class CardPhotoRequestTask extends CustomRequestGetTask {
    	KTCard aCard;
		public CardPhotoRequestTask(XmlHandler xml) {
			super(MainSplitActivity.this,xml,false);
		}
		public CardPhotoRequestTask(XmlHandler xml,KTCard card) {
			super(MainSplitActivity.this,xml,false);
			aCard=card;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			byte[] photoData=((CardPhotoXmlHandler)handler).getPhotoData();
			if(aCard!=null)
				aCard.setPhoto(photoData);
		}

		// a missing photo is not reported
		@Override
		protected void taskFailed() {
		}
	}
    /**
     * Fetches access levels for a card's site and hands them back with the button and row index
     * that asked for them. They are dropped if the state has left CARD_DETAIL by the time they
     * arrive.
     */
    private class CardAccessLevelListRequestTask extends CustomRequestGetTask {
    	private Button spinner;
    	int index;
		public CardAccessLevelListRequestTask(AccessLevelListXmlHandler xml,Button sp,int position) {
			super(MainSplitActivity.this,xml,false);
			spinner=sp;
			index=position;
		}

		@Override
		protected void taskSuccessed() {
			
			super.taskSuccessed();
			if(currentRequest==ObjectType.CARD_DETAIL){
				CardDetailFragment frag = (CardDetailFragment) getFragmentFromKey(ObjectType.CARD_DETAIL);
				frag.refreshAccessLevels(((AccessLevelListXmlHandler)handler).getObjects(),spinner,index);
			}
			
			
		}
	}
    /**
     * Writes the fetched object name into the TextView given at construction.
     */
    private class NameRequestTask extends CustomRequestGetTask {
		private TextView title;
		protected NameRequestTask(TextView sub, ObjectNameXmlHandler xml) {
			super(MainSplitActivity.this,xml,false);
			title=sub;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
				title.setText(((ObjectNameXmlHandler)handler).getName());
		}
	}
    /**
     * Posts a card. A returned number of "0" gives an add or update error toast, chosen by whether
     * the card id was "0". Any other number goes to the detail page while it is still open. In
     * both cases the card list reopens and reloads.
     */
    private class addCardRequestTask extends CustomRequestPostTask {
    	String cardID;
		public addCardRequestTask(CardAddXmlHandler xml,String id) {
			super(MainSplitActivity.this,xml,true);
			cardID=id;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				if(cardID.equals("0"))
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_error_addcard),Toast.LENGTH_SHORT);
				else
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_error_updatecard),Toast.LENGTH_SHORT);
			}else{
				if(currentRequest==ObjectType.CARD_DETAIL){
					CardDetailFragment frag = (CardDetailFragment) getFragmentFromKey(currentRequest);
					frag.onCardPosted(((CardAddXmlHandler)handler).getNumber());
				}
			}
			currentRequest=ObjectType.CARD;
			changeContentView();
			CardListFragment frag = (CardListFragment)getFragmentFromKey(currentRequest);
			frag.updateData();
			
		}

		@Override
		protected void taskFailed() {
			super.taskFailed();
			if(handler.getMessage().contains("SMARTLINK_CARDNUMBER_UNKNOWN_FORMAT"))
			Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_cardnumber_format));
			else if (handler.getMessage().contains("SMARTLINK_INVALIDCARDEXIST")){
				Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_card_exist));
			}else if(cardID.equals("0"))Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_addcard));
			else
				Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_updatecard));
		}
	}
	/**
	 * Posts a schedule; isNew selects the add or update wording of the messages.
	 */
	private class PostScheduleTask extends CustomRequestPostTask {
		boolean isNew;
		public PostScheduleTask(CardAddXmlHandler xml,boolean ifNew) {
			super(MainSplitActivity.this,xml,true);
			isNew=ifNew;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			// A returned number of "0" counts as a failed save. The schedule list is reloaded in
			// both cases.
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				if(isNew)
					Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_addschedule));
				else
					Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_updateschedule));
			}else{
				if(isNew)
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_success_addschedule),Toast.LENGTH_SHORT);
				else
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_success_updateschedule),Toast.LENGTH_SHORT);
			}
			currentRequest=ObjectType.SCHEDULE;
			changeContentView();
			ScheduleListFragment frag=(ScheduleListFragment) getFragmentFromKey(ObjectType.SCHEDULE);
			frag.updateData(false);
			
		}

	}
	/**
	 * Posts an access level. As in PostScheduleTask, a returned number of "0" counts as failure,
	 * the messages follow isNew, and the access level list is reloaded and shown afterwards.
	 */
	private class postAccessLevelTask extends CustomRequestPostTask {
		boolean isNew;
		public postAccessLevelTask(CardAddXmlHandler xml,boolean newAccessLevel) {
			super(MainSplitActivity.this,xml,true);
			isNew=newAccessLevel;
		}

		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			if(((CardAddXmlHandler)handler).getNumber().equals("0")){
				if(isNew)
					Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_addaccesslevel));
				else
					Utils.showSimpleAlert(MainSplitActivity.this,null,getResources().getString(R.string.msg_error_updateaccesslevel));
			}else{
				if(isNew)
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_success_addaccesslevel),Toast.LENGTH_SHORT);
				else
					Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_success_updateaccesslevel),Toast.LENGTH_SHORT);
			}
			currentRequest=ObjectType.ACCESSLEVEL;
			changeContentView();
			AccessLevelListFragment frag=(AccessLevelListFragment) getFragmentFromKey(ObjectType.ACCESSLEVEL);
			frag.updateData(false);
			
		}

	}
	@Override
	public void gestureMatched() {
		Utils.makeToast(getApplicationContext(), getResources().getString(R.string.msg_gesture_created),Toast.LENGTH_SHORT);
		currentRequest=ObjectType.NULL;
		changeContentView();
	}
	@Override
	public void gestureDismatched(int failTimes) {
		
	}
	
	@Override
	public void OnBtn1Clicked(final String username,final String password,final String serverName,final String serverUrl,final String port) {
		Resources r=getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(this)
 		.create();
		alertDialog.setMessage(r.getString(R.string.logout_message));
 		alertDialog.setButton(android.content.DialogInterface.BUTTON1, r.getString(R.string.ok),
 				new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							String[] params2 = {StaticDatas.WebServiceUrl
											+ "Logout",
											"sdKey=" + StaticDatas.SessionKey,
											"GET" };
 							LoginActivity.saveLoginInfos(username,password,getApplicationContext());
 							UserServerInfoFragment.saveServerInfos(serverUrl,port,serverName,username,password,getApplicationContext());
 							
 							new LogoutRequestTask(MainSplitActivity.this,new XmlHandler()).execute(params2);
 						}
 					});
 		alertDialog.setButton(android.content.DialogInterface.BUTTON2, r.getString(R.string.cancel),
 				new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 						}
 					});
 		alertDialog.show();
	}
	@Override
	public void OnBtn2Clicked() {
		currentRequest = ObjectType.SERVER;
		changeContentView();
	}
	@Override
	public void OnForgetPswClicked() {
		
	}
	@Override
	public void addNewServer() {
		currentRequest=ObjectType.SERVER_DETAIL;
		changeContentView();
		ServerDetailFragment frag =(ServerDetailFragment) getFragmentFromKey(ObjectType.SERVER_DETAIL);
		frag.setContent(null);
		
	}
	@Override
	public void OnServerItemClicked(KTServer server) {
		currentRequest=ObjectType.SERVER_DETAIL;
		changeContentView();
		ServerDetailFragment frag =(ServerDetailFragment) getFragmentFromKey(ObjectType.SERVER_DETAIL);
		frag.setContent(server);
	}
	@Override
	public void backPage() {
		currentRequest=ObjectType.CONFIG_USERSERVER;
		changeContentView();
		UserServerInfoFragment frag =(UserServerInfoFragment) getFragmentFromKey(ObjectType.CONFIG_USERSERVER);
		frag.setContent(true,1);
	}
	@Override
	public void OnServerChanged() {
		currentRequest=ObjectType.SERVER;
		changeContentView();
		ServerListFragment frag=(ServerListFragment) getFragmentFromKey(ObjectType.SERVER);
		frag.updateData();
	}
	@Override
	public void deleteAccessLevel(String accessLevelID) {
		String[] params1 = {StaticDatas.WebServiceUrl + "AccessLevels/"+accessLevelID,
				 				"sdKey=" + StaticDatas.SessionKey};
		new DeleteAccessLevelTask(new XmlHandler()).execute(params1);
	}
	@Override
	public void deleteSchedule(String sheduleId) {
		String[] params1 = {StaticDatas.WebServiceUrl + "Schedules/"+sheduleId,
				 				"sdKey=" + StaticDatas.SessionKey};
		new DeleteSheduleTask(new XmlHandler()).execute(params1);
	}
	/**
	 * Deletes an access level, then calls refreshAccessLevelList, which reloads and shows the
	 * list.
	 */
	private class DeleteAccessLevelTask extends CustomRequestDeleteTask {
		public DeleteAccessLevelTask(XmlHandler xml) {
			super(MainSplitActivity.this,xml,true);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			refreshAccessLevelList();
		}
	}
	/**
	 * Deletes a schedule, then calls refreshScheduleList, which reloads and shows the list.
	 */
	private class DeleteSheduleTask extends CustomRequestDeleteTask {
		public DeleteSheduleTask(XmlHandler xml) {
			super(MainSplitActivity.this,xml,true);
		}
		@Override
		protected void taskSuccessed() {
			super.taskSuccessed();
			refreshScheduleList();
		}
	}
    @Override
	public void backSettingsPage() {
		 
		currentRequest = ObjectType.SETTINGS;
		changeContentView();
	}
	@Override
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	
}
