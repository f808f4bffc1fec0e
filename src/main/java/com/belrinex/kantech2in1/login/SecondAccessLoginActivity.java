/*
 * Lets the user pick one of the servers saved in the local Servers table and log in to it with
 * that server's stored credentials. initServers reads the table into listServers, loadSpinner
 * binds that list to the spinner and preselects the default row, and onItemSelected keeps the
 * chosen entry in server and sets the shared HTTPS flag. login writes the smartservice base URL
 * into StaticDatas and runs LoginRequestTask, which fetches and parses the reply off the main
 * thread. The task then opens the main screen, the session-full screen or an error alert. Both the
 * list and the spinner are rebuilt on every resume, so servers added through ServerDetailActivity
 * appear when the user comes back.
 */
package com.belrinex.kantech2in1.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.ServerDetailActivity;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.CustomActivity;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.LoginXmlHandler;
import com.belrinex.kantech2in1.xml.ParserHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class SecondAccessLoginActivity extends CustomActivity  implements AdapterView.OnItemSelectedListener
{	
	final String TAG = "SECONDACCESSLOGINACTIVITY";
	Spinner sp;
	/**
	 * Spinner positions match indexes in this list because the adapter is built directly over it.
	 */
	ArrayList<KTServer> listServers;
	ArrayAdapter<KTServer> adapter;
	/**
	 * Set only by onItemSelected; it stays null until the spinner reports a selection, and login
	 * treats null as no server available.
	 */
	KTServer server;
	static final int REQUEST_SERVER = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		Utils.setScreenOrientation(StaticDatas.isTabletDevice, SecondAccessLoginActivity.this);
		
	    setContentView(R.layout.second_access_login_view);
	    sp = (Spinner)findViewById(R.id.sp_obj_gatesite);
	    initServers();
	    loadSpinner(); 	    
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");
		initServers();
		loadSpinner();
	}
	
	public void loadSpinner()
	{
		adapter = new ArrayAdapter<KTServer>(this,R.layout.white_spinner_tv_login,listServers);
		
	    KTServer s; 
	    int pos = 0;
	    boolean isFounded = false;
	    
	    // Stops at the first row whose isDefault is 1, but pos is incremented after the match, so
	    // it ends one past it: a default at index 2 leaves pos at 3 and selects 2. With no default
	    // row, no selection is forced.
	    while(pos < listServers.size() && !isFounded)
	    {
	    	s = listServers.get(pos);
	    	
	    	if(s.getIsDefault() == 1)
	    		isFounded = true;
	    	
	    	pos++;
	    }
				
	    adapter = new ArrayAdapter<KTServer>(this,R.layout.white_spinner_tv_login,listServers);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sp.setAdapter(adapter);
	    
	    if(isFounded)
	    	sp.setSelection(pos-1);
	    
		sp.setOnItemSelectedListener(this);
	}	
	
	public void moreServers(View v)
	{
	}
		
	/**
	 * Raises the shared isSecondLogin flag before opening ServerDetailActivity; the new server is
	 * picked up by the reload in onResume.
	 */
	public void addServer(View v)
	{
		StaticDatas.isSecondLogin = true;
		Intent i = new Intent(this, ServerDetailActivity.class);
		startActivity(i);
	}
		
	public void login(View v)
	{
		String username;
		String password;
		
		// Without a selected server there are no credentials to send, so an alert asks the user to
		// add one.
		if(server != null)
		{
			StaticDatas.curServer = server;
			username = server.getUserName();
			password = server.getPassWord();
		                     
			// Saves the raw values, before the query-string conversion below is applied to them.
			LoginActivity.saveLoginInfos(username,password,getApplicationContext());
			
			if(StaticDatas.curServer.getUrl().endsWith("/"))
				StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl() + "smartservice/"; 
			else
				StaticDatas.WebServiceUrl = StaticDatas.curServer.getUrl() + "/smartservice/";
	   
			// Both values go through the same conversion before being placed in the query string.
			username = Utils.changeUsernameToSearchString(username);
			password = Utils.changeUsernameToSearchString(password);
		
			// Layout expected by doInBackground: index 0 is the endpoint URL, 1 the query string,
			// 2 the HTTP method.
			String[] params2 = {
					StaticDatas.WebServiceUrl + "Login",
					"userName=" + username + "&password=" + password,
					"GET"
					};
	
			LoginXmlHandler handler = new LoginXmlHandler();
		
			new LoginRequestTask(this, handler).execute(params2);
		}
		else
		{
			Resources res = getResources();
			Utils.showSimpleAlert(SecondAccessLoginActivity.this, 
					res.getString(R.string.error), 
					res.getString(R.string.msg_server_add));
		}
	}
	
	public void initServers()
	{
		// on recupere la liste de tous les serveurs enregistres
        DBAdapter db = DBAdapter.getInstance(getApplicationContext());
        db.open(0);
        
        // Fetches every row of Servers; the loop reads columns by position as name, url,
        // isDefault, userName and password.
        Cursor cTemp = db.searchEntry(true, "Servers", null, 
        		null, null, null, null, null, null);
        KTServer srv;
    	
    	// A fresh list on each call, so repeated resumes do not duplicate entries.
    	listServers = new ArrayList<KTServer>();
    	
        for(int i =0;i<cTemp.getCount();i++)
    	{
        	srv = new KTServer();
        	srv.setServerName(cTemp.getString(0));
        	srv.setUrl(cTemp.getString(1));
        	srv.setIsDefault(cTemp.getInt(2));
        	srv.setUserName(cTemp.getString(3));
        	srv.setPassWord(cTemp.getString(4));
        	
        	listServers.add(srv);    	
    		cTemp.moveToNext();
    	}

     db.close();
     cTemp.close();	
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
			long id) 
	{
		server = listServers.get(pos);
		
		if(server.getUrl().toLowerCase().contains("https"))
			StaticDatas.useHttps = true;
		else
			StaticDatas.useHttps = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
	}
	
	/**
	 * Runs the login call: a blocking progress dialog on the UI thread, the request on a
	 * background thread, then interpretation of the reply back on the UI thread.
	 */
	private class LoginRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> 
	{	
		private ProgressDialog progressDialog;
		
		private Context context;
		private LoginXmlHandler handler;
		
		public LoginRequestTask(Context ctx, LoginXmlHandler xml) 
		{
	    	context = ctx;
	    	handler = xml;
	    }
		
	    @Override
	    protected void onPreExecute() 
		{
	    	progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.msg_load), true);
	    	Log.d(TAG, "onPreExecute");
	    }
		
	    @Override
	    protected ResponseBody doInBackground(String... params)
		{
	    	Log.d(TAG, "doInBackground");
	    	
	    	// Stays null when the method is neither GET nor PUT or when any exception is caught;
	    	// onPostExecute treats null as a failed connection.
	    	ResponseBody result = null;
	    	
	    	try
	    	{
	    		if(params[2].equals("GET"))
	    		{
	    			result = RequestHelper.requestGet(params[0], params[1]);
	    			Log.d(TAG, result.toString());
	    		}
	    		else if(params[2].equals("PUT"))
	    			result = RequestHelper.requestPut(params[0], params[1]);
	    	}
	    	catch (URISyntaxException e) 
			{		
				e.printStackTrace();
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
	    	catch(Exception e)
	    	{
	    		Log.d(TAG, "Exception" + e.getMessage());
	    		e.printStackTrace();
	    	}
	    	
			return result;
	    }
		
	    @Override
	    protected void onPostExecute(ResponseBody result)
	    {
	    	// Dismissed first so no alert or next screen opens behind the progress dialog.
	    	progressDialog.dismiss();
	    	
	    	if(result == null)
			{
				// Separates having no network at all from a network that is up but gave no usable
				// response.
				if(!RequestHelper.hasConnexion(SecondAccessLoginActivity.this))
					Utils.showSimpleAlert(SecondAccessLoginActivity.this, null, SecondAccessLoginActivity.this.getResources().getString(R.string.msg_no_connexion));
				else
				{	
					Log.d(TAG, "onPostExecute" + SecondAccessLoginActivity.this.getResources().getString(R.string.msg_login_connexion_error));
					
					// This local listener does nothing, so closing the alert leaves the user on
					// this screen, unlike the task-level listener used by the alerts further down.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
					{
			    		  @Override
			    		  public void onClick(DialogInterface dialog, int which) 
			    		  {
			    		  }
			    	};
			    	
			    	Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, SecondAccessLoginActivity.this.getResources().getString(R.string.msg_login_connexion_error));
				}
			}
			else
			{
				if(result.getStatusCode() == HttpStatus.SC_OK)
				{
					try 
					{
						// Parse failures are only printed; the handler's message is still examined
						// below.
						ParserHelper.parse(result.getInputStream(), handler);
					} 
					catch (ParserConfigurationException e) 
					{
						e.printStackTrace();
					} 
					catch (SAXException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					
					// INVALID_LOGINNAME is tested before INVALID_LOGIN because contains() with the
					// shorter code would also match the longer one. These alerts use the task
					// field listener, which reopens LoginActivity.
					if(handler.getMessage().contains("SMARTLINK_INVALID_LOGINNAME"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_username));
					}
					else if(handler.getMessage().contains("SMARTLINK_INVALID_LOGIN"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_username_password));
					}
					else if(handler.getMessage().contains("SMARTLINK_INVALID_PASSWORD"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_password));
					}
					else if(handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_server_unavailable));
					}
					else if(handler.getMessage().contains("SMARTLINK_NETWORK_ERROR"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_server_network));
					}
					else if(handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED"))
					{
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, listener, null, 
								SecondAccessLoginActivity.this.getResources().getString(R.string.msg_error_server_not_connected));
					}
					else if(StaticDatas.SessionKey != null)
						nextPage();
					else if(handler.isSessionFull())
						sessionFullPage();
					else
						Utils.showSimpleAlert(SecondAccessLoginActivity.this, null, handler.getMessage());
				}
				else
					Utils.showSimpleAlert(SecondAccessLoginActivity.this, null, SecondAccessLoginActivity.this.getResources().getString(R.string.msg_server_error));
						
			}
	    }
	    
	    public void sessionFullPage()
		{
			// This activity is finished after the start, so Back does not return to this login
			// screen.
			Intent i = new Intent(SecondAccessLoginActivity.this, SessionFullActivity.class);
			SecondAccessLoginActivity.this.startActivity(i);
			finish();
		}
		
		public void nextPage()
		{				
			Intent i = GestureActivity.startMainActivity(StaticDatas.isTabletDevice ,SecondAccessLoginActivity.this);
			SecondAccessLoginActivity.this.startActivity(i);
			finish();
		}
	    
		/**
		 * Used by the error-code alerts above: dismissing one closes this screen and reopens
		 * LoginActivity with showLoginInfo set to true.
		 */
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) 
    		  {
    			  startLoginPage(true);
    		  }
    	};
    	
    	private void startLoginPage(boolean showInfo)
    	{
    		Intent i = new Intent(SecondAccessLoginActivity.this, LoginActivity.class);
        	i.putExtra("showLoginInfo", showInfo);
    		SecondAccessLoginActivity.this.startActivity(i);
    		
    		finish();
    	}
	}
}
