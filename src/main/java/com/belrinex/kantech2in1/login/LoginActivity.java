/*
 * Runs the login screen: a layout-declared UserServerInfoFragment collects server and credentials
 * and calls back into this activity as its listener. A submit saves the server and the
 * credentials, then starts a LoginRequestTask that sends a GET to the web service's Login endpoint
 * on a background thread. The task parses the XML reply with a LoginXmlHandler and turns it into
 * an alert, the main screen or the session-full screen. StaticDatas holds the shared state:
 * WebServiceUrl must be set before any request, and isDemoMode is set before a demo request and
 * re-examined when the reply arrives.
 */
package com.belrinex.kantech2in1.login;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.UserServerInfoFragment;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.LoginXmlHandler;
import com.belrinex.kantech2in1.xml.ParserHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class LoginActivity extends FragmentActivity implements
		UserServerInfoFragment.UserServerInfoListener {

	public final static int REQUEST_SPLASH = 0;
	public final static int REQUEST_PASSWORD = 1;
	public final static int REQUEST_SERVER = 2;
	public final static int REQUEST_GESTURE = 3;

	public final static String TAG = "LoginActivity";

	UserServerInfoFragment fragment;
	ProgressDialog pd;
	Button btn_secureLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);
		setContentView(R.layout.loginserver_view);

		// Defaults to true when the launching intent carries no such extra.
		boolean showLoginInfo = getIntent().getBooleanExtra("showLoginInfo",
				true);
		// The fragment is declared in the layout, so it can only be looked up after setContentView
		// has inflated it.
		fragment = (UserServerInfoFragment) getSupportFragmentManager()
				.findFragmentById(R.id.userserver_frag);
		fragment.setContent(showLoginInfo, 0);
		fragment.startLoginView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Builds the three-element array that LoginRequestTask.doInBackground reads by position: url,
	 * query string, then HTTP method.
	 */
	private void login(String username, String password) {

		username = Utils.changeUsernameToSearchString(username);
		password = Utils.changeUsernameToSearchString(password);
		String url = StaticDatas.WebServiceUrl + "Login";
		String param = "userName=" + username + "&password=" + password;
		String method = "GET";
		String[] params = { url, param, method };

		LoginRequestTask task = new LoginRequestTask(LoginActivity.this,
				new LoginXmlHandler());
		task.execute(params);
	}

	// call the demo server
	public void openDemo(View v) {
		// Set before the request so that onPostExecute can capture it, clear it, and put it back
		// only when the demo login succeeds.
		StaticDatas.isDemoMode = true;
		String url = "https://demo.vendor.example:8801/smartservice/";
		StaticDatas.WebServiceUrl = url;
		String username = "demouser";
		String password = "DEMO_PASSWORD_PLACEHOLDER";
		url = StaticDatas.WebServiceUrl + "Login";
		String param = "userName=" + username + "&password=" + password;
		String method = "GET";
		String[] params = { url, param, method };

		LoginRequestTask task = new LoginRequestTask(LoginActivity.this,
				new LoginXmlHandler());
		task.execute(params);
	}

	public void nextPage() {
		Intent i = GestureActivity.startMainActivity(
				StaticDatas.isTabletDevice, this);
		startActivity(i);
		// Finishing removes the login screen from the back stack, so Back from the main screen
		// does not return here.
		finish();
	}

	public void sessionFullPage() {
		Intent i = new Intent(this, SessionFullActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Runs one login request; a new instance with a fresh handler is created per attempt, since an
	 * AsyncTask can execute only once.
	 */
	private class LoginRequestTask extends
			AsyncTask<String, ResponseBody, ResponseBody> {
		private Context context;
		private ProgressDialog progressDialog;
		private LoginXmlHandler handler;

		public LoginRequestTask(Context context, LoginXmlHandler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; onPostExecute dismisses it
			// first, whatever the outcome.
			progressDialog = ProgressDialog.show(context, "",
					context.getResources().getString(R.string.msg_load), true);
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			// Stays null when the method is neither "GET" nor "PUT" or any request exception is
			// caught, and onPostExecute treats null as a connection failure.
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
			// demo mode holds only once the demo login opens the main screen
			boolean demo = StaticDatas.isDemoMode;
			// Cleared for every outcome; the value captured just above is written back only on the
			// success branch.
			StaticDatas.isDemoMode = false;
			// With no response, the alert tells apart a device without connectivity from a request
			// that failed despite having it.
			if (result == null) {
				if (RequestHelper.hasConnexion(LoginActivity.this) == false) {
					Utils.showSimpleAlert(LoginActivity.this, null,
							getResources().getString(R.string.msg_no_connexion));
				} else {
					Utils.showSimpleAlert(
							LoginActivity.this,
							null,
							getResources().getString(
									R.string.msg_login_connexion_error));
				}

			} else {
				// Any non-200 status goes straight to the generic server error without parsing.
				if (result.getStatusCode() == HttpStatus.SC_OK) {
					// Keeps the handler's message from being read after a failed parse.
					boolean parsed = false;
					try {
						ParserHelper.parse(result.getInputStream(), handler);
						parsed = true;
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The contains checks run in order, and "SMARTLINK_INVALID_LOGINNAME" must
					// stay ahead of "SMARTLINK_INVALID_LOGIN", which is a prefix of it and would
					// otherwise catch that message too.
					if (!parsed) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(R.string.msg_server_error));
					} else if (handler.getMessage().contains("SMARTLINK_INVALID_LOGINNAME")) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(
										R.string.msg_error_username));
					} else if (handler.getMessage().contains(
							"SMARTLINK_INVALID_LOGIN")) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(
										R.string.msg_error_username_password));

					} else if (handler.getMessage().contains(
							"SMARTLINK_INVALID_PASSWORD")) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(
										R.string.msg_error_password));

					} else if (handler.getMessage().contains(
							"SMARTLINK_NO_SERVER_CONNECTION")) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(
										R.string.msg_error_server_unavailable));

					} else if (handler.getMessage().contains(
							"SMARTLINK_NETWORK_ERROR")) {
						Utils.showSimpleAlert(LoginActivity.this, null,
								getResources().getString(
										R.string.msg_error_server_network));

					} else if (handler.getMessage().contains(
							"SMARTLINK_SITE_NOT_CONNECTED")) {
						Utils.showSimpleAlert(
								LoginActivity.this,
								null,
								getResources().getString(
										R.string.msg_error_server_not_connected));

					} else {
						// No known error code matched: a non-null session key means success,
						// otherwise the handler decides between the session-full screen and
						// showing the server's message as is.
						if (StaticDatas.SessionKey != null) {
							StaticDatas.isDemoMode = demo;
							nextPage();
						} else {

							if (handler.isSessionFull()) {
								sessionFullPage();
							} else {
								Utils.showSimpleAlert(LoginActivity.this,
										null, handler.getMessage());
							}
						}
					}
				} else {
					Utils.showSimpleAlert(LoginActivity.this, null,
							getResources()
									.getString(R.string.msg_server_error));
				}
			}
		}
	}

	/**
	 * Save current password and username
	 */
	public static boolean saveLoginInfos(String username, String password,
			Context context) {
		// Writes the two values under the keys "username" and "password" in the private
		// "LoginInfos" preferences and returns commit's synchronous result.
		SharedPreferences sp = context.getSharedPreferences("LoginInfos",
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("username", username);
		edit.putString("password", password);
		return edit.commit();
	}

	@Override
	public void OnBtn1Clicked(String userName, String passWord, String name,
			String serverHref, String port) {
		// Login proceeds only when the server entry was saved; the preferences receive the values
		// as typed, before the search-string conversion.
		boolean result = UserServerInfoFragment.saveServerInfos(serverHref,
				port, name, userName, passWord, getApplicationContext());
		if (result) {
			saveLoginInfos(userName, passWord, getApplicationContext());
			userName = Utils.changeUsernameToSearchString(userName);
			passWord = Utils.changeUsernameToSearchString(passWord);
			login(userName, passWord);
		} else {
			Utils.showSimpleAlert(LoginActivity.this, null, getResources()
					.getString(R.string.msg_server_error_save));
		}
	}

	@Override
	public void OnForgetPswClicked() {
		Intent i = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
		// REQUEST_PASSWORD is the request code used here; onActivityResult takes no action on any
		// returned result.
		LoginActivity.this.startActivityForResult(i, REQUEST_PASSWORD);
	}

	@Override
	public void OnBtn2Clicked() {
		// Same demo login as openDemo, but it also records the demo account in
		// StaticDatas.curUser.
		StaticDatas.isDemoMode = true;
		String url = "https://demo.vendor.example:8801/smartservice/";
		StaticDatas.WebServiceUrl = url;
		StaticDatas.curUser = "demouser";
		String username = "demouser";
		String password = "DEMO_PASSWORD_PLACEHOLDER";
		String method = "GET";
		String param = "userName=" + username + "&password=" + password;
		url = StaticDatas.WebServiceUrl + "Login";
		String[] params = { url, param, method };

		LoginRequestTask task = new LoginRequestTask(LoginActivity.this,
				new LoginXmlHandler());
		task.execute(params);
	}

	public static boolean saveServerInfos(String url, String port,
			String name, boolean isHTTPS, String userName, String passWord,
			Context ctx) {
		String serverURL = null;

		if (isHTTPS) {
			serverURL = "https://" + url + ":" + port;
		} else if (!isHTTPS) {
			serverURL = "http://" + url + ":" + port;
		}

		// save server information in sqlite
		DBAdapter db = DBAdapter.getInstance(ctx);
		ContentValues value = new ContentValues();

		// remove any existing entry for this url and user
		db.open(1);

		// sqlEscapeString quotes and escapes each value for the WHERE clause; String.valueOf turns
		// a null user name into the text "null".
		db.deleteEntry("Servers", "url=" + DatabaseUtils.sqlEscapeString(serverURL)
				+ " and userName="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(userName)));
		db.close();

		KTServer defaultServer = Utils.checkIfDefaultServerExist(ctx);

		db.open(1);
		value.put("name", name);
		value.put("url", serverURL);
		// The new row becomes the default only when no default server was found.
		if (defaultServer != null) {
			value.put("isDefault", 0);
		} else {
			value.put("isDefault", 1);
		}
		value.put("userName", userName);
		value.put("passWord", passWord);
		long val = db.insertEntry("Servers", value);
		boolean result = true;
		// insertEntry's -1 return is the only case treated as failure, and it leaves curServer and
		// WebServiceUrl unchanged.
		if (val == -1) {
			result = false;
		}
		db.close();

		if (result) {
			StaticDatas.curServer = new KTServer();
			if (defaultServer != null) {
				StaticDatas.curServer.setIsDefault(0);
			} else {
				StaticDatas.curServer.setIsDefault(1);
			}
			StaticDatas.curServer.setServerName(name);
			StaticDatas.curServer.setUrl(serverURL);
			StaticDatas.curServer.setUserName(userName);
			StaticDatas.curServer.setPassWord(passWord);

			// update webservice url
			if (StaticDatas.curServer.getUrl().endsWith("/")) {
				StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()
						+ "smartservice/";
			} else {
				StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl()
						+ "/smartservice/";
			}
		}
		return result;
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics of the default display for the fragment through the listener
		// interface.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	@Override
	public void backSettingsPage() {

	}
}
