/*
 * Gives fragment-based screens the same failed-request handling as CustomActivity: four inner task
 * classes wrap the UtilTasks GET, POST, PUT and DELETE tasks. On an invalid session, the GET, POST
 * and PUT tasks store their kind in currentRequestType and then call reLogin. The login screen's
 * result comes back through onActivityResult, which calls refreshRequest after a successful login.
 * Other failures are matched against server message codes and shown as alerts, or lead to restart
 * when the connection or session key is missing. isRepeat, checked under syncObj, keeps more than
 * one login screen from opening at once.
 */
package com.belrinex.kantech2in1.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.xml.XmlHandler;

public class CustomFragmentActivity extends FragmentActivity {

	public static final int REQUEST_RELOGIN = 100;

	/**
	 * True while a login screen is open; further reLogin calls are ignored until onActivityResult
	 * clears it.
	 */
	private boolean isRepeat = false;

	public Object syncObj = new Object();
	/**
	 * Kind of request waiting to be repeated after a re-login; NULL means none. There is no delete
	 * value.
	 */
	public enum RequestType {
		REQUEST_PUT ,
		REQUEST_GET ,
		REQUEST_POST,
		NULL;
	}
	/**
	 * Set by a failing task just before reLogin and read once the login succeeds. A cancelled
	 * login only clears isRepeat, so the value stays until the next refreshRequest.
	 */
	public  RequestType   currentRequestType = RequestType.NULL;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands a fragment's own request its result.
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared when the login screen closes, so a cancelled login does not block later
		// re-logins; only RESULT_OK repeats the request.
		if (requestCode == REQUEST_RELOGIN && resultCode == RESULT_OK) {
			isRepeat = false;
			refreshRequest();
		} else if (requestCode == REQUEST_RELOGIN) {
			isRepeat = false;
		}
	}

	// 重新登录
	public void reLogin() {
		Log.i( "reLogin()", "relog!!!");
		synchronized (syncObj) {
			// Example: two tasks fail together with an expired session. The first call sets
			// isRepeat and opens the login screen; the second finds it set and does nothing.
			if (!isRepeat) {
				isRepeat = true;
				Intent loginIntent = new Intent(CustomFragmentActivity.this, GestureActivity.class);
				loginIntent.putExtra("isCreate", false);
				loginIntent.putExtra("isStart", false);
				// pass signal to tell GestureActivty that the reloging passed
				// comes from a relog, and not the resume
				// or the start of the app
				loginIntent.putExtra("isRelog", true);
				startActivityForResult(loginIntent, REQUEST_RELOGIN);
			}
		}
	}
	/**
	 * Runs after a successful re-login, while currentRequestType still holds the kind of request
	 * that failed (for example REQUEST_POST after a POST). This version only resets it to NULL, so
	 * an override that needs the value has to read it before calling super.
	 */
	public void refreshRequest() {
		currentRequestType = RequestType.NULL;
	}

	public void noAuth() {
	}
	/**
	 * Returns to the gesture screen without the isRelog extra or a result, and finishes this
	 * activity so it is not left underneath.
	 */
	public void restart()
	{
		Intent intent = new Intent(this, GestureActivity.class);
		intent.putExtra("isCreate", false);
		intent.putExtra("isStart", false);
		startActivity(intent);
		finish();
	}

	/**
	 * Click listener shared by most of the alerts below; it routes a click to noAuth.
	 */
	DialogInterface.OnClickListener authListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			noAuth();
		}
	};

	// ==================================================================================================
	// =====================================非法权限跳转=========================================
	// ==================================================================================================
	public class CustomRequestGetTask extends UtilTasks.RequestGetTask {
		public CustomRequestGetTask(Context context, XmlHandler xmlHandler,  boolean isShowDialog) {
			super(context, xmlHandler, isShowDialog);
		}

		/**
		 * Empty here; nothing in this class calls it.
		 */
		public void reload() {
		}

		protected void taskSuccessed() {

			super.taskSuccessed();
		}

		/**
		 * Checked in this order: invalid session, security restriction, no server connection,
		 * network error, site not connected, no connection, null SessionKey. The first match wins,
		 * and other failures only get what super.taskFailed did.
		 */
		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			//When login failed --> this is where we catch it here!
			if (!handler.isSessionValid()) {
				// Must be stored before reLogin, because refreshRequest is what reads it once the
				// login returns.
				currentRequestType = RequestType.REQUEST_GET;
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if (handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_unavailable));
			    }else if (handler.getMessage().contains("SMARTLINK_NETWORK_ERROR"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_network));  
			    }else if (handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_not_connected));  
			    }else if(! RequestHelper.hasConnexion(CustomFragmentActivity.this))
			    {
			    	restart();
			    }else if(StaticDatas.SessionKey == null)
			    {
			    	restart();
			    }
			}
		};

		@Override
		protected void noConnexion() {
			restart();
		}
	}

	public class CustomRequestPostTask extends UtilTasks.RequestPostTask {
		public CustomRequestPostTask(Context context, XmlHandler xmlHandler, boolean isShowDialog) {
			super(context, xmlHandler, isShowDialog);
		}

		protected void taskSuccessed() {
			super.taskSuccessed();
		}

		/**
		 * Same chain as the GET task, but with no SessionKey check at the end.
		 */
		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			if (!handler.isSessionValid()) {
				currentRequestType = RequestType.REQUEST_POST;
		   		reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if (handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_unavailable));
			    }else if (handler.getMessage().contains("SMARTLINK_NETWORK_ERROR"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_network));  
			    }else if (handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_not_connected));  
			    }else if(! RequestHelper.hasConnexion(CustomFragmentActivity.this))
			    {
			    	restart();
			    }
			}
		};
	}

	public class CustomRequestPutTask extends UtilTasks.RequestPutTask {
		public CustomRequestPutTask(Context context, XmlHandler xmlHandler, boolean isShowDialog) {
			super(context, xmlHandler, isShowDialog);
		}


		protected void taskSuccessed() {
			super.taskSuccessed();
		}

		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			if (!handler.isSessionValid()) {
				currentRequestType = RequestType.REQUEST_PUT;
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if (handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION"))
			    {
			    	  // These three alerts, unlike those in the other tasks, are given no
			    	  // authListener.
			    	  Utils.showSimpleAlert(context, null, getResources().getString(R.string.msg_error_server_unavailable));
			    }else if (handler.getMessage().contains("SMARTLINK_NETWORK_ERROR"))
			    {
			    	  Utils.showSimpleAlert(context,  null, getResources().getString(R.string.msg_error_server_network));  
			    }else if (handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED"))
			    {
			    	  Utils.showSimpleAlert(context,  null, getResources().getString(R.string.msg_error_server_not_connected));  
			    }else if(! RequestHelper.hasConnexion(CustomFragmentActivity.this))
			    {
			    	restart();
			    }else if(StaticDatas.SessionKey == null)
			    {
			    	restart();
			    }
			}
		};
	}

	public class CustomRequestDeleteTask extends UtilTasks.RequestDeleteTask {
		public CustomRequestDeleteTask(Context context, XmlHandler xmlHandler, boolean isShowDialog) {
			super(context, xmlHandler, isShowDialog);
		}


		protected void taskSuccessed() {
			super.taskSuccessed();
		}

		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			// Records no request type before reLogin, since RequestType has no delete value;
			// currentRequestType keeps whatever it held.
			if (!handler.isSessionValid()) {
				
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					// Shows the alert with the activity itself rather than the task's context.
					Utils.showSimpleAlert(CustomFragmentActivity.this, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if (handler.getMessage().contains("SMARTLINK_NO_SERVER_CONNECTION"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_unavailable));
			    }else if (handler.getMessage().contains("SMARTLINK_NETWORK_ERROR"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_network));  
			    }else if (handler.getMessage().contains("SMARTLINK_SITE_NOT_CONNECTED"))
			    {
			    	  Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_error_server_not_connected));  
			    }else if(! RequestHelper.hasConnexion(CustomFragmentActivity.this))
			    {
			    	restart();
			    }
			}
		};
	}
}
