/*
 * Edits one saved server entry (name, host, port, HTTPS flag, user name, password, default flag)
 * and writes it to the Servers table through DBAdapter. The host must call setContent after
 * onCreateView, because that method looks up the input fields in mContentView and fills them from
 * a KTServer, or clears them for null. saveServer and deleteServer rely on those lookups. Saving
 * validates the inputs with checkLoginInfo, rejects a name already used by another row, then
 * inserts or updates and reports back through ServerDetailFragmentListener when the activity
 * implements it. The useHttps field, flipped by the secure-login button, picks the scheme put in
 * front of the stored URL.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.kantech2in1.login.SecondAccessLoginActivity;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;

public class ServerDetailFragment extends Fragment {

	/**
	 * The entry being edited; null means a new server, which makes the delete button read Cancel
	 * and makes saveServer insert instead of update.
	 */
	private KTServer server;

	View mContentView;
	private EditText editName, editUrl, etUserName, etPassWord, etPotr;
	private CheckBox check;
	private Button btn_secureLogin;
	/**
	 * Scheme choice for the URL built in saveServer; set from the stored URL in setContent and
	 * flipped by btnSecureloginListener.
	 */
	private boolean useHttps;

	private static final String TAG = "SERVERDETAILFRAGMENT";

	public interface ServerDetailFragmentListener {
		public void OnServerChanged();
	}

	/**
	 * Stays null when the host activity does not implement the interface, so every call site
	 * checks it first; deleteServer then finishes the activity instead.
	 */
	ServerDetailFragmentListener mListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			if (activity instanceof ServerDetailFragmentListener) {
				mListener = (ServerDetailFragmentListener) activity;
			}else{
				mListener = null;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!, " +e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("SERVERDETAILFRAGMENT", "onResume! activity= " + getActivity());
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// Kept in a field because setContent, editView and deleteServer look up their views from
		// it later.
		mContentView = inflater.inflate(R.layout.server_detail_view, null);
		Resources r = getResources();

		TextView textNvBar = (TextView) mContentView.findViewById(R.id.tv_navbar);
		textNvBar.setText(r.getString(R.string.server_settings));

		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.INVISIBLE);

		btn = (Button) mContentView.findViewById(R.id.btn_server_detail_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveServer();
			}
		});	
		btn = (Button) mContentView.findViewById(R.id.btn_server_detail_delete);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteServer();
			}
		});	

		return mContentView;
	}

	/**
	 * Adapts the form to its state and host: for a new server the delete button reads Cancel and
	 * the default-server row is hidden on the second-login path. Under ServerDetailActivity the
	 * header is removed and the backgrounds become transparent; other listener hosts get a white
	 * form. The OK button is greyed in demo mode, matching saveServer doing nothing there.
	 */
	private void editView(Object sender) {

		Button btn = (Button) mContentView.findViewById(R.id.btn_server_detail_delete);
		TextView tv = (TextView) mContentView.findViewById(R.id.tv_setdefault);
		CheckBox cb = (CheckBox) mContentView.findViewById(R.id.cb_default);

		if(server == null){
			btn.setText(getResources().getText(R.string.cancel));
			if( StaticDatas.isSecondLogin) {
				tv.setVisibility(View.INVISIBLE);
				cb.setVisibility(View.INVISIBLE);
			}else
			{
				tv.setVisibility(View.VISIBLE);
				cb.setVisibility(View.VISIBLE);
			}
		}
		else
			btn.setText(getResources().getText(R.string.delete));
		LinearLayout ll;
		RelativeLayout rl;
		// The ServerDetailActivity test comes first, so it wins if that activity also implements
		// the listener interface.
		if(sender instanceof ServerDetailActivity){
			ll = (LinearLayout) mContentView.findViewById(R.id.ll_config_head);
			rl = (RelativeLayout) mContentView.findViewById(R.id.rl_server_detail);
			rl.removeView(ll);
			rl.setBackgroundColor(Color.TRANSPARENT);
			rl =(RelativeLayout) mContentView.findViewById(R.id.rl_config_server);
			rl.setBackgroundColor(Color.TRANSPARENT);
		}else if(sender instanceof ServerDetailFragmentListener ){
			rl =(RelativeLayout) mContentView.findViewById(R.id.rl_config_server);
			rl.setBackgroundColor(Color.WHITE);			
		}
		
		btn = (Button) mContentView.findViewById(R.id.btn_server_detail_ok);
		if(StaticDatas.isDemoMode){
			btn.setBackgroundResource(R.drawable.bg_btngrey_off);
		}else{
			btn.setBackgroundResource(R.drawable.bg_btn_blue);
		}
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// String.valueOf turns null into the text "null" rather than throwing; for example O'Hare
		// becomes O''Hare.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns at once in demo mode. Otherwise it reads the fields, builds the URL, validates,
	 * checks for a name clash, clears other defaults if needed, then inserts or updates. On
	 * success it shows a toast, notifies the listener and, under ServerDetailActivity, opens
	 * SecondAccessLoginActivity.
	 */
	public void saveServer(){
		if(StaticDatas.isDemoMode)
			return;

		String url = "", serverName= "", userName= "", passWord= "", port;

		serverName = editName.getText().toString();
		userName = etUserName.getText().toString();
		passWord = etPassWord.getText().toString();
		port = etPotr.getText().toString();
		String servUr = editUrl.getText().toString();

		if (useHttps) {
			url = "https://" + servUr + ":" + port;
		} else if (!useHttps) {
			url = "http://" + servUr + ":" + port;
		}

		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());

		ContentValues value = new ContentValues();

		// Validation runs on the raw host text, not the built URL, since the URL is never empty
		// once the scheme is put in front.
		if(checkLoginInfo(getActivity(), serverName, servUr, port, userName, passWord, null)){
			db.open(1);
			int def;
			// Clearing isDefault on every row just before the write keeps at most one default server.
			ContentValues temp = new ContentValues();
			if(check.isChecked())
			{
				//reset all isDefault in database, once the name is known to be free
				temp.put("isDefault", 0);
				def = 1;
			}else
				def = 0;
			value.put("isDefault", def);
			value.put("name", serverName);
			value.put("url", url);
			value.put("userName", userName);
			value.put("passWord", passWord);
			db.close();

			db = DBAdapter.getInstance(getActivity().getApplicationContext());
			db.open(0);
			Cursor cTemp;
			long exeption = 0;
			boolean result;

			// A new entry may not reuse any existing name; on a match the cursor and database are
			// closed before the alert and the early return.
			if(server == null){
				cTemp = db.searchEntry(true,"Servers", null,
						"name='" + escapeSql(serverName) + "'", null, null, null, null, null);
				if(cTemp.getCount()>0){
					Log.d(TAG, "null server, serverName error");
					cTemp.close();
					db.close();
					Utils.showSimpleAlert(getActivity(), null, 
							getResources().getString(R.string.msg_error_server_name_alredy_exists));
					return;
				}
				cTemp.close();
				if(def == 1)
					db.updateEntry("Servers", temp, null);

				// A -1 result counts as failure and leads to the already-exists alert below.
				exeption = db.insertEntry("Servers", value); 
				Log.d(TAG, "sql exception=" + exeption);
				if(exeption ==-1)
					result = false;
				else		
					result = true;
			}else{
				Log.d(TAG, "not null server");
				// An unchanged name skips the duplicate lookup, since the only match would be the
				// row being edited.
				if(!serverName.equals(server.getServerName())){
					Log.d(TAG, "serverName=" + serverName + " server,serverName=" + server.getServerName());
					cTemp = db.searchEntry(true,"Servers", null,
							"name='" + escapeSql(serverName) + "'", null, null, null, null, null);
					if(cTemp.getCount()>0){
						Log.d(TAG, "serverName error");
						cTemp.close();
						db.close();
						Utils.showSimpleAlert(getActivity(), null, 
								getResources().getString(R.string.msg_error_server_name_alredy_exists));
						return;
					}
					cTemp.close();
				}
				if(def == 1)
					db.updateEntry("Servers", temp, null);

				// The row is matched by its old name, so a rename rewrites that row's name column
				// along with the other values.
				result = db.updateEntry("Servers", value, "name='" + escapeSql(server.getServerName()) + "'");

				// A failed update is mapped to -1, so both branches reach the same already-exists
				// alert.
				if(!result)
					exeption = -1;
			}

			if(result){
				Utils.makeToast(getActivity(), getResources().getString(R.string.server_saved), Toast.LENGTH_SHORT);
			}
			else{
				if(exeption == -1){
					Utils.showSimpleAlert(getActivity(), null, 
							getResources().getString(R.string.msg_error_server_alredy_exists));
					return;
				}else{
					//show alert of name Error

					Log.d(TAG, "result=" + result);
					cTemp = db.searchEntry(true,"Servers", null,
							"name='" + escapeSql(serverName) + "'", null, null, null, null, null);
					if(cTemp.getCount()>0){
						Log.d(TAG, "name error");
						Utils.showSimpleAlert(getActivity(), null, 
								getResources().getString(R.string.msg_error_server_name_alredy_exists));
						return;
					}
					cTemp.close();
					db.close();
				}
			}
			if(mListener!=null)
				mListener.OnServerChanged();

			// Only the ServerDetailActivity host moves on to SecondAccessLoginActivity after
			// saving; other hosts stay on their screen.
			if(getActivity() instanceof ServerDetailActivity){
				Intent i = new Intent(getActivity(), SecondAccessLoginActivity.class);
				startActivity(i);
			}
		}
	}

	/**
	 * The button's current text decides the mode. When it reads Cancel, set by editView for a new
	 * server, nothing is deleted and the listener is notified, or the activity finishes if there
	 * is none. Otherwise a confirmation dialog runs the delete.
	 */
	public void deleteServer(){
		Resources r = getResources();
		Button btn = (Button) mContentView.findViewById(R.id.btn_server_detail_delete);
		String txt = btn.getText().toString();
		Log.d(TAG, "txt btn=" + txt + " ," + r.getText(R.string.cancel));
		if(!txt.equalsIgnoreCase(r.getText(R.string.cancel).toString())){
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setMessage(r.getString(R.string.server_delete_message));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(server != null){
						DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
						db.open(1);		

						// The row is matched on both URL and name, each value quoted through
						// escapeSql.
						boolean result = db.deleteEntry( "Servers", 
								"url='" + escapeSql(server.getUrl()) + "' AND name='" + escapeSql(server.getServerName()) + "'");
						db.close();
						// The toast and listener call happen only when the delete succeeds; a
						// failed delete reports nothing.
						if(result){

							Utils.makeToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_deleted), Toast.LENGTH_SHORT);
							if(mListener!=null)
								mListener.OnServerChanged();
						}
					} else {
						if(mListener!=null)
							mListener.OnServerChanged();
					}
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}});
			alertDialog.show();
		}else{
			if(mListener!=null)
				mListener.OnServerChanged();
			else
				getActivity().finish();
			
		}
	}

	/**
	 * Must run after onCreateView. Resets the form, applies editView for the current activity,
	 * fills the fields from aServer, styles the port and secure-login labels and wires the HTTPS
	 * toggle. Passing null leaves the cleared form and keeps useHttps as it was.
	 */
	public void setContent(KTServer aServer){
		this.server = aServer;

		editName = (EditText) mContentView.findViewById(R.id.et_name);
		editUrl = (EditText) mContentView.findViewById(R.id.et_url);
		etPotr = (EditText)  mContentView.findViewById(R.id.et_port);
		check = (CheckBox) mContentView.findViewById(R.id.cb_default);
		etUserName = (EditText) mContentView.findViewById(R.id.et_servUserName);
		etPassWord = (EditText) mContentView.findViewById(R.id.et_servPassWord);

		clearData();

		editView(getActivity());

		if(server != null){
			editName.setText(server.getServerName());
			etUserName.setText(server.getUserName());
			etPassWord.setText(server.getPassWord());
			etUserName.setText(server.getUserName());
			etPassWord.setText(server.getPassWord());

			String serverUrl = server.getUrl();

			// Any URL containing https in any letter case turns HTTPS on, wherever it appears.
			if (serverUrl.toLowerCase().contains("https"))
				useHttps = true;
			else
				useHttps = false;

			String port = getActivity().getResources().getString(R.string.port_number);

			if(serverUrl.indexOf("//")!= -1)
			{
				String temp1 = serverUrl.substring(serverUrl.indexOf("//"));
				port = temp1.indexOf(":") != -1 ? temp1.substring(temp1.indexOf(":")+1) : port;
			}

			etPotr.setText(port);

			String ur= "";
			serverUrl =server.getUrl();
			// Host is the text after "//" up to the next ':', if any; a URL without both leaves it empty.
			if(serverUrl.indexOf("//") != -1 && serverUrl.indexOf(":") != -1){
				String temp1 = serverUrl.substring(serverUrl.indexOf("//") + 2);
				ur = temp1.indexOf(":") != -1 ? temp1.substring(0, temp1.indexOf(":")) : temp1;
			}

			editUrl.setText(ur);
			// Any nonzero isDefault checks the box.
			check.setChecked((server.getIsDefault()==0)?false:true);

		}

		TextView tv = (TextView) mContentView.findViewById(R.id.tv_port);
		tv.setTextAppearance(getActivity(), R.style.MediumTitleStyle);
		tv.setTextColor(getResources().getColor(android.R.color.black));

		tv= (TextView) mContentView.findViewById(R.id.tv_secure_login);
		tv.setTextAppearance(getActivity(), R.style.MediumTitleStyle);
		tv.setTextColor(getResources().getColor(android.R.color.black));

		btn_secureLogin = (Button)mContentView.findViewById(R.id.btn_secure_login);
		btn_secureLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnSecureloginListener();
			}
		});

		btnSecureChangeState(useHttps);
	}

	/**
	 * Flips useHttps and redraws the switch; the next saveServer uses the new value.
	 */
	public void btnSecureloginListener()
	{
		if (useHttps)
			useHttps = false;
		else if (!useHttps)
			useHttps = true;

		btnSecureChangeState(useHttps);
	}

	/**
	 * The parameter shadows the field, so the button shows the value passed in. Off adds left
	 * padding and on adds right padding, shifting the label across the switch background.
	 */
	public void btnSecureChangeState(boolean useHttps){
		if (!useHttps )
		{
			btn_secureLogin.setBackgroundResource(R.drawable.btn_switch_off);
			btn_secureLogin.setText(R.string.off);
			btn_secureLogin.setPadding(25, 4, 5, 4);
		} 
		else if(useHttps )
		{
			btn_secureLogin.setBackgroundResource(R.drawable.btn_switch_on);
			btn_secureLogin.setText(R.string.on);
			btn_secureLogin.setPadding(5, 4, 25, 4);
		}
		 
	}

	/**
	 * Blank form with the default port from resources and the default box unchecked; useHttps is
	 * not touched here.
	 */
	private void clearData(){
		editName.setText("");
		editUrl.setText("");
		etPotr.setText(getActivity().getResources().getString(R.string.port_number));
		etPassWord.setText("");
		etUserName.setText("");
		check.setChecked(false);
	}

	/**
	 * Checks name, host, user name, password and port in that order and alerts only for the first
	 * empty one, passing listener to the alert. Returns true only when none is empty.
	 */
	public static boolean checkLoginInfo(Activity ctx, String name, String url, String port, String userName, String passWord,DialogInterface.OnClickListener listener)
	{
		boolean valid = false;
		if(name.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_servername_empty));
		else if(url.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_serverurl_empty));
		else if(userName.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_username_empty));
		else if(passWord.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_password_empty));
		else if(port.equals(""))
			Utils.showSimpleAlert(ctx, listener, null, ctx.getResources().getString(R.string.msg_port_empty));
		else
			valid = true;
		return valid;
	}
}
