/*
 * Inflates and drives a login and server-setup screen with fields for user name, password, server
 * name, host and port, plus an on/off HTTPS switch whose state lives in the shared
 * StaticDatas.useHttps flag. Clicks are passed to the host activity through
 * UserServerInfoListener. setContent fills the fields from StaticDatas.curServer, splitting its
 * stored URL into host and port, so it must run after onCreateView. Static helpers validate input,
 * look up the Servers table by name and save a server row, then set StaticDatas.curServer and
 * StaticDatas.WebServiceUrl from it.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.LoginActivity;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;

/**
 * All view fields are assigned in onCreateView, so setContent, btnSecureChangeState and
 * loginClicked need the view to exist before they are called.
 */
public class UserServerInfoFragment extends Fragment {

	/**
	 * Set by setContent and read by retrieveLoginInfos to decide whether the credential fields are
	 * blanked or filled from the current server.
	 */
	private boolean showLoginInfo;
	Button btn_secureLogin;
	View mContentView;
	/**
	 * Host activity cast in onAttach; every click handler calls it, so the fragment must be
	 * attached before any button is pressed.
	 */
	UserServerInfoListener mListener;
	EditText etUsername, etPassword, etServerName, etServerUrl, etPort;
	private final static String TAG = "USERSERVERINFOFRAGMENT";
	
	
	//**********************************************************
		//**********************************************************
		//			          Interface
		//**********************************************************
		//**********************************************************
		public interface UserServerInfoListener{
			/**
			 * Fired by the btn_demo button, which setContent relabels "more servers" when
			 * startType is 1.
			 */
			public void OnBtn2Clicked();
			/**
			 * Receives the raw field text after checkLoginInfo passes; url is the host alone, with
			 * no scheme, and port is separate.
			 */
			public void OnBtn1Clicked(String username, String password, String servername, String serverurl, String port);
			public void backSettingsPage();
			public DisplayMetrics getDisplayMetrics();
			public void OnForgetPswClicked();
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// check that the activity implements the UserServerInfoListener
			try {
				// A host that lacks the interface fails here with a ClassCastException carrying
				// the activity's toString, not later on the first click.
				mListener = (UserServerInfoListener) activity;
			} catch (ClassCastException e){
				throw new ClassCastException(activity.toString()+" must implement OnItemSelectedListener!");
			}		
		}
		
		//**********************************************************
		//**********************************************************
		//			          Fragment
		//**********************************************************
		//**********************************************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		
		// create view from file
		mContentView = inflater.inflate(R.layout.login_view, null);
		// Kept as members so retrieveServerInfos, retrieveLoginInfos and loginClicked can read or
		// write them after inflation.
		etUsername = (EditText) mContentView.findViewById(R.id.et_username);
		etPassword = (EditText) mContentView.findViewById(R.id.et_password);
		etServerName = (EditText) mContentView.findViewById(R.id.et_servername);
		etServerUrl = (EditText) mContentView.findViewById(R.id.et_serverurl);
		etPort = (EditText) mContentView.findViewById(R.id.et_port);
		// set the background of the navigation bar view
		((RelativeLayout)mContentView.findViewById(R.id.navbar_config_head)).setBackgroundResource(R.drawable.bg_navbar_grey);
		
		TextView text =((TextView)mContentView.findViewById(R.id.tv_forgetpsw));
		text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.OnForgetPswClicked();
			}
		});
		
		Button btn =((Button)mContentView.findViewById(R.id.btn_login));
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In demo mode the login button does nothing.
				if(!StaticDatas.isDemoMode)
					loginClicked();					
			}
		});
		Button btn1 =((Button)mContentView.findViewById(R.id.btn_demo));
		btn1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mListener.OnBtn2Clicked();
			}
		});
		
		Button btn2 =((Button)mContentView.findViewById(R.id.btn_navbar_right));
		// The right navigation button is always hidden on this screen.
		btn2.setVisibility(View.GONE);
		
		btn_secureLogin = (Button) mContentView.findViewById(R.id.btn_secure_login);
		btn_secureLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnSecureloginListener();
				
			}
		});
		// Draws the switch from the shared flag; onResume repeats this because the flag is static
		// and can change while the fragment is paused.
		btnSecureChangeState(StaticDatas.useHttps);
		
		
		Button btn3 =((Button)mContentView.findViewById(R.id.btn_navbar_left));
		// Tablets get no back arrow; on phones it returns to the settings page through the
		// listener.
		if(StaticDatas.isTabletDevice){
			btn3.setVisibility(View.GONE);
		}else{
			btn3.setVisibility(View.VISIBLE);
			btn3.setBackgroundResource(R.drawable.ic_backfleche);
			btn3.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					mListener.backSettingsPage();				
				}
			});
	
		}
		
	
		return mContentView;
	}
		

		
		
	
	public void btnSecureloginListener() {
		if (StaticDatas.useHttps) {
			StaticDatas.useHttps = false;
		}else if(StaticDatas.useHttps == false){
			StaticDatas.useHttps = true;
		}
		btnSecureChangeState(StaticDatas.useHttps);
	}
	
	/**
	 * Only changes the switch's look, never StaticDatas. Off puts 25 px of padding on the left and
	 * on puts it on the right, moving the label to the side opposite the knob drawable.
	 */
	public void btnSecureChangeState(boolean useHttps){
		if(useHttps == false){
			btn_secureLogin.setBackgroundResource(R.drawable.btn_switch_off);
	        btn_secureLogin.setText(R.string.off);
	        btn_secureLogin.setPadding(25, 4, 5, 4);
		}else if(useHttps == true){
			 btn_secureLogin.setBackgroundResource(R.drawable.btn_switch_on);
		        btn_secureLogin.setText(R.string.on);
		        btn_secureLogin.setPadding(5, 4, 25, 4);
		}	
	}
	@Override
	public void onResume() {	
		super.onResume();
		btnSecureChangeState(StaticDatas.useHttps);
	}
	/**
	 * Calls retrieveServerInfos first; when showUserInfo is false, retrieveLoginInfos then blanks
	 * the user name and password just loaded. Only startType 1 changes the layout; any other value
	 * leaves it as inflated.
	 */
	public void setContent(boolean showUserInfo, int startType){
		this.showLoginInfo = showUserInfo;
		retrieveServerInfos();
		if(!showLoginInfo)
			retrieveLoginInfos();
		// Turns the login screen into a configuration page: new title and button labels,
		// transparent backgrounds, the header shown, and the top image and forgot-password link
		// hidden.
		if(startType == 1){
			Resources r = getResources();
			TextView text = ((TextView)mContentView.findViewById(R.id.tv_navbar));
			text.setText(r.getString(R.string.config_server_user));	
			
			Button btn =(Button)mContentView.findViewById(R.id.btn_login);
			btn.setText(r.getString(R.string.confirm));
			Button btn1 =(Button)mContentView.findViewById(R.id.btn_demo);
			btn1.setText(r.getString(R.string.more_servers));	
			((ScrollView)mContentView.findViewById(R.id.sv_bg_view)).setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout rl_center = ((RelativeLayout)mContentView.findViewById(R.id.rl_center));
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl_center.getLayoutParams();
			// Places the centre block below the header that is made visible further down, so the
			// two do not overlap.
			rlParams.addRule(RelativeLayout.BELOW, R.id.ll_config_head);
			rl_center.setLayoutParams(rlParams);
			rl_center.setBackgroundColor(Color.TRANSPARENT);
			
			((ImageView)mContentView.findViewById(R.id.img_top)).setVisibility(View.GONE);	
			((TextView)mContentView.findViewById(R.id.tv_forgetpsw)).setVisibility(View.GONE);	
			((LinearLayout)mContentView.findViewById(R.id.ll_config_head)).setVisibility(View.VISIBLE);
		}
	}	
	
	private void retrieveServerInfos(){		
		if (!StaticDatas.isDemoMode) {
			if(StaticDatas.curServer!=null){				
				etServerName.setText(StaticDatas.curServer.getServerName());
				etUsername.setText(StaticDatas.curServer.getUserName());
				etPassword.setText(StaticDatas.curServer.getPassWord());
				//port number
				String port = getActivity().getResources().getString(R.string.port_number);
				String url = StaticDatas.curServer.getUrl();
				Log.d(TAG, "url="+url);
				if (url.indexOf("//") != -1) {
					String temp1 = url.substring(StaticDatas.curServer.getUrl().indexOf("//"));
					port = temp1.indexOf(":") != -1 ? temp1.substring(temp1.indexOf(":") + 1) : port;
				}
				etPort.setText(port);								
				Log.d(TAG, "port="+port);
				//server URL
				String ur = "";
				url = StaticDatas.curServer.getUrl();
				if (url.indexOf("//") != -1 && url.indexOf(":") != -1) {
					String temp1 = url.substring(url.indexOf("//") + 2);
					ur = temp1.indexOf(":") != -1 ? temp1.substring(0, temp1.indexOf(":")) : temp1;
					Log.d(TAG, "srvUrl="+ur);
				}
				etServerUrl.setText(ur);
				
			}else{
				// With no current server, every field is cleared and the port is reset to its
				// default.
				StaticDatas.curServer = null;
				etServerName.setText("");
				etServerUrl.setText("");
				etPort.setText(getActivity().getResources().getString(R.string.port_number));
				etPassword.setText("");
				etUsername.setText("");
			}			
		}else{
			// Demo values are fixed and the switch is drawn as on, but StaticDatas.useHttps itself
			// is not changed.
			etUsername.setText("demoaccount");
			etPassword.setText("DEMO_PASSWORD");
			etServerName.setText("demoaccount");
			etServerUrl.setText("demo.server.example");
			etPort.setText(StaticDatas.demo_port);
			btnSecureChangeState(true);
		}
	}
	
	/**
	 * Called from setContent only when showLoginInfo is false, so there the first branch clears
	 * both credential fields.
	 */
	private void retrieveLoginInfos(){
		if(!(showLoginInfo)){
			etUsername.setText("");
			etPassword.setText("");
		}else if(StaticDatas.curServer!=null){
			etUsername.setText(StaticDatas.curServer.getUserName());
			etPassword.setText(StaticDatas.curServer.getPassWord());
		}
	}
	public static void updateCurServer(String name, String url, String userName, String passWord){
		StaticDatas.curServer = new KTServer();
		StaticDatas.curServer.setIsDefault(1);
		StaticDatas.curServer.setServerName(name);	
		StaticDatas.curServer.setUrl(url);
		StaticDatas.curServer.setUserName(userName);
		StaticDatas.curServer.setPassWord(passWord);
		if(StaticDatas.curServer.getUrl().endsWith("/"))
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"smartservice/";
		else
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"/smartservice/";
	}
	
	/**
	 * Reads the fields, validates them with alerts, builds the full URL only to look up the name
	 * in the database, then hands the raw values to the listener.
	 */
	public void loginClicked(){
		final String userName = etUsername.getText().toString();
		final String psw = etPassword.getText().toString();
		final String name = etServerName.getText().toString();
		final String url = etServerUrl.getText().toString();
		final String port = etPort.getText().toString();
		
		// Passing a null listener means the validation alert's button triggers nothing here.
		if(checkLoginInfo(getActivity(),userName,psw,name,url,port,null)){
			KTServer kTServer = new KTServer();
			kTServer.setServerName(name);
			
			if (StaticDatas.useHttps) {
				kTServer.setUrl("https://" + url + ":" + port);
			}else{
				kTServer.setUrl("http://" + url + ":" + port);
			}
			
			kTServer.setUserName(userName);
			kTServer.setPassWord(psw);
			
			final Context ctx = getActivity().getApplicationContext();
			// Result 1 (same name, different URL or user) asks for confirmation before submitting,
			// and cancel only logs. Results 0 and 2 submit at once.
			if(checkIfServerExist(kTServer,ctx)==1){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(ctx.getResources().getString(R.string.name_server_alredy_exist))
				        .setCancelable(false)
				        .setPositiveButton(ctx.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int id) {
				            Log.d(TAG, "ok");
				            mListener.OnBtn1Clicked(userName, psw, name, url, port);
				            }
				        })
				        .setNegativeButton(ctx.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog,int id) {				            
				                Log.d(TAG, "cancel");
				            }
				        });
				        AlertDialog alert2 = alertDialogBuilder.create();
				        alert2.show();
				
			}else{
				Log.d(TAG, "else ");
				mListener.OnBtn1Clicked(userName,psw, name, url,port);				
			}			
		}		
	}
	
	
	/**
	 * Checks in order: user name, password, server name, URL, port. The first empty one shows its
	 * own alert and returns false, so at most one alert appears per call. Whitespace-only text
	 * counts as filled, and a null argument throws NullPointerException on equals.
	 */
	public static boolean checkLoginInfo(Context ctx, String username, String password, String srvName, String srvUrl, String port, DialogInterface.OnClickListener listener) {
		boolean valid = false;
		if (username.equals(""))
			Utils.showSimpleAlert(ctx, listener, null,ctx.getResources().getString(R.string.msg_username_empty));
		else if (password.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_password_empty));
		else if (srvName.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_servername_empty));
		else if (srvUrl.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_serverurl_empty));
		else if (port.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_port_empty));
		else		
			valid = true;
		return valid;
		
	}
	public static boolean checkLoginInfo(String username, String password, String srvName, String srvUrl) {
		boolean valid = false;
		if (username.equals(""))
			valid = false;
		else if (password.equals(""))
			valid = false;
		else if (srvName.equals(""))
			valid = false;
		else if (srvUrl.equals(""))
			valid = false;	
		else{		
			String upperStr = srvUrl.toUpperCase();
			if(upperStr.startsWith("HTTP://") || upperStr.startsWith("HTTPS://")){
				// Starting the substring at "//" drops the scheme's own colon, so only a port
				// colon counts.
				String urlWithoutPrefix = upperStr.substring(upperStr.indexOf("//"), upperStr.length());
				if(urlWithoutPrefix.contains(":"))
					valid=true;			
			}
		}
		return valid;			
	}
	
	
	
	//check server name, url and user name to treat the different cases of adding server
	
	//return 0 if the server doesn't exist in DB
	//return 1 if the server exists with the same name, but the url or user name is different : replace the existing record with the new one
	//return 2 if the server exists with same informations
	public static int checkIfServerExist(KTServer server,Context ctx) {
		//check if a server with the same name already exists
		DBAdapter db = DBAdapter.getInstance(ctx);
		db.open(0);
		int result = 1;
		// Rows are matched by the escaped server name, and the first row's columns are read by
		// position as name, url, isDefault, userName and password.
		Cursor cTemp = db.searchEntry(true, "Servers", null, "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(server.getServerName())), null, null, null, null, null);
		db.close();
		if (cTemp.getCount() > 0) {
			KTServer serv = new KTServer();
			serv.setServerName(cTemp.getString(0));
			serv.setUrl(cTemp.getString(1));
			serv.setIsDefault(cTemp.getInt(2));
			serv.setUserName(cTemp.getString(3));
			serv.setPassWord(cTemp.getString(4));
			// A case-sensitive name comparison; a fetched row whose name differs yields 0. With an
			// equal name, matching URL and user give 2, otherwise result stays 1.
			if (serv.getServerName().equals(server.getServerName())) {
				if (serv.getUrl().equals(server.getUrl()) && serv.getUserName().equals(server.getUserName())) {
					Log.d(TAG, "checkIfServerExist="+2);
					result = 2;				
				} else
				{
					Log.d(TAG, "checkIfServerExist="+1);
				}
			} 
			else{
				Log.d(TAG, "checkIfServerExist="+2);
				result = 0;
			}
		} 
		else {		
			cTemp.close();	
			Log.d(TAG, "checkIfServerExist="+2);
			result = 0;
		}	
		return result;
	}
	
	
	// save server informations(url,port,name,userName and password) in the database and in static variables
	public static boolean saveServerInfos(String uRL, String port,String serverName, String userName, String password,Context ctx) {		
		// save the server informations
		boolean result = false;
		// Six-argument form: builds the URL from host and port, removes older matching rows,
		// inserts the new row, then updates the static server state and saved login.
		DBAdapter db;
		db = DBAdapter.getInstance(ctx);
		ContentValues value = new ContentValues();
		db.open(1);
		String serverURL = null;
		 if (StaticDatas.useHttps) 
			{
				serverURL = "https://" + uRL + ":" + port;
			} 
		 else if (StaticDatas.useHttps == false) 
			{
				serverURL = "http://" + uRL + ":" + port;
			} 
		// Because SQL AND binds tighter than OR, this targets rows with both the same URL and
		// user, or rows whose name matches serverName passed for the placeholder.
		db.deleteEntry("Servers", "url=" + DatabaseUtils.sqlEscapeString(String.valueOf(serverURL)) + " and userName=" + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) + " or name=?", serverName);		
		// The database is closed before Utils.checkIfDefaultServerExist is called and reopened
		// afterwards for the insert.
		db.close();
		KTServer defaultServer = Utils.checkIfDefaultServerExist(ctx);
		db.open(1);
		value.put("name", serverName);
		value.put("url", serverURL);
		// The new row becomes the default (1) only when no default server is found.
		if(defaultServer!=null)
			value.put("isDefault", 0);
		else
			value.put("isDefault", 1);
			
		value.put("userName", userName);
		value.put("passWord", password);
		long val = db.insertEntry(
				"Servers", value);
		// The code treats an insertEntry return of -1 as failure and any other value as success.
		if (val == -1)
			result = false;
		else
			result = true;
		db.close();

		// curServer is replaced only on success; WebServiceUrl below is recomputed from whatever
		// curServer holds, so after a failed insert it follows the previous server.
		if (result) {
			StaticDatas.curServer = new KTServer();
			if(defaultServer!=null)
				StaticDatas.curServer.setIsDefault(0);
			else
				StaticDatas.curServer.setIsDefault(1);
			StaticDatas.curServer.setServerName(serverName);			
			StaticDatas.curServer.setUrl(serverURL);
			StaticDatas.curServer.setUserName(userName);
			StaticDatas.curServer.setPassWord(password);
		}
		if(StaticDatas.curServer.getUrl().endsWith("/"))
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"smartservice/";
		else
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"/smartservice/";
		// save login informations
		LoginActivity.saveLoginInfos(userName, password, ctx);
		
		return result;
	}
	
	//save server informations(url,name,userName and password) in database and in static variables
	public static boolean saveServerInfos(String URL, String serverName, String userName, String pW, Context ctx) {
		
		boolean result = false;
		DBAdapter db;
		db = DBAdapter.getInstance(ctx);
		ContentValues value = new ContentValues();
		db.open(1);

		// Five-argument form: the URL is taken as already complete, and only rows with the same
		// URL and user are deleted, not rows with the same name.
		db.deleteEntry("Servers", "url=" + DatabaseUtils.sqlEscapeString(String.valueOf(URL)) + " and userName=" + DatabaseUtils.sqlEscapeString(String.valueOf(userName)));
		value.put("name", serverName);
		value.put("url", URL);
		// The stored row is never the default, while curServer below is marked default (1).
		value.put("isDefault", 0);
		value.put("userName", userName);
		value.put("passWord", pW);
		long val = db.insertEntry("Servers", value);
		if (val == -1)
			result = false;
		else
			result = true;
		db.close();
		
		if (result) {
			StaticDatas.curServer = new KTServer();
			StaticDatas.curServer.setIsDefault(1);
			StaticDatas.curServer.setServerName(serverName);
			StaticDatas.curServer.setUrl(URL);
			StaticDatas.curServer.setUserName(userName);
			StaticDatas.curServer.setPassWord(pW);
		}
		if(StaticDatas.curServer.getUrl().endsWith("/"))
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"smartservice/";
		else
			StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()+"/smartservice/";
		return result;
	}
	
	/**
	 * Tablets call reduceViewSize with height and width in portrait and with the two swapped in
	 * landscape. Every other device is locked to portrait.
	 */
	public void startLoginView(){
		
		DisplayMetrics metrics = mListener.getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// ****** code for the Tablets ******
		// code for the TABLET in portrait mode
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && Utils.isTabletDevice(getResources())) {
			reduceViewSize(height,width);		
		}
		// code for the TABLET in landscape mode
		else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && Utils.isTabletDevice(getResources())) {
			reduceViewSize(width,height);			
		}
		else{
			// force the cell Phones to start in portrait mode
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}	
		
	}

	private void reduceViewSize(int height, int width){
	}	
}
