/*
 * Gives screens one shared way to handle failed server requests. Each of the four inner task
 * classes wraps a GET, POST, PUT or DELETE task from UtilTasks. On failure, a task opens the
 * gesture login screen for a re-login, shows a security-restriction alert, or restarts at that
 * screen. A re-login starts in reLogin and ends in onActivityResult, which calls refreshRequest
 * once the login succeeds. isRepeat, checked under syncObj, keeps more than one login screen from
 * opening at once.
 */
package com.belrinex.kantech2in1.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.xml.XmlHandler;

public class CustomActivity extends Activity {

	/**
	 * Request code that links the login screen's result back to onActivityResult; reLogin and
	 * onActivityResult must use the same value.
	 */
	public static final int REQUEST_RELOGIN = 100;

	/**
	 * True from the moment a login screen is launched until its result arrives; while it is true,
	 * further reLogin calls open nothing.
	 */
	private boolean isRepeat = false;

	/**
	 * Lock for the check-and-set of isRepeat in reLogin; it is public, so other code can lock on
	 * the same object.
	 */
	public Object syncObj = new Object();

	private boolean isBackground = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// isRepeat is cleared when the login screen closes, so a later reLogin opens it again; only
		// a successful re-login repeats the request.
		if (requestCode == REQUEST_RELOGIN && resultCode == RESULT_OK) {
			isRepeat = false;
			refreshRequest();
		} else if (requestCode == REQUEST_RELOGIN) {
			isRepeat = false;
		}
	}

	// 重新登录
	public void reLogin() {
		Log.i("ssss", "relog!!!");
		synchronized (syncObj) {
			// Example: a GET and a POST both fail with an expired session. The first call sets
			// isRepeat and launches the login screen; the second sees true and returns, so only
			// one screen opens.
			if (!isRepeat) {
				isRepeat = true;
				Intent loginIntent = new Intent(CustomActivity.this, GestureActivity.class);
				loginIntent.putExtra("isCreate", false);
				loginIntent.putExtra("isStart", false);
				// pass signal to tell GestureActivty that the reloging passed
				// comes from a relog, and not the resume
				// or the start of the app
				loginIntent.putExtra("isRelog", true);
				// startActivityForResult, not startActivity, is what brings the login outcome back
				// to onActivityResult with REQUEST_RELOGIN.
				startActivityForResult(loginIntent, REQUEST_RELOGIN);
			}
		}
	}

	/**
	 * Called after a successful re-login; empty here, so nothing is repeated unless a subclass
	 * overrides it.
	 */
	public void refreshRequest() {
	}

	/**
	 * Called when the security-restriction alert is clicked, through authListener; empty here.
	 */
	public void noAuth() {
	}

	/**
	 * Returns to the gesture screen without the isRelog extra or a result, then finishes this
	 * activity so it is not left underneath.
	 */
	public void restart() {
		Intent intent = new Intent(this, GestureActivity.class);
		intent.putExtra("isCreate", false);
		intent.putExtra("isStart", false);
		startActivity(intent);
		finish();
	}

	/**
	 * Shared by all four task classes as the click listener of the security-restriction alert.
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
		public CustomRequestGetTask(Context context, XmlHandler xmlHandler, boolean isShowDialog) {
			super(context, xmlHandler, isShowDialog);
		}

		protected void taskSuccessed() {
			super.taskSuccessed();
		}

		/**
		 * Checked in this order: an invalid session goes to reLogin. Otherwise a
		 * security-restriction message shows an alert, no connection restarts, and a null
		 * SessionKey restarts. Any other failure leaves the user here with only what
		 * super.taskFailed did.
		 */
		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			if (!handler.isSessionValid()) {
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if(! RequestHelper.hasConnexion(CustomActivity.this))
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
		 * Same as the GET task but without the SessionKey check, so a null SessionKey with a
		 * working connection does not restart here.
		 */
		protected void taskFailed() {
			super.taskFailed();
			String message = handler.getMessage();
			if (!handler.isSessionValid()) {
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if(! RequestHelper.hasConnexion(CustomActivity.this))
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
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if(! RequestHelper.hasConnexion(CustomActivity.this))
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
			if (!handler.isSessionValid()) {
				reLogin();
			} else {
				if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
					Utils.showSimpleAlert(context, authListener, null, getResources().getString(R.string.msg_securityrestricted));
				}else if(! RequestHelper.hasConnexion(CustomActivity.this))
			    {
			    	restart();
			    }else if(StaticDatas.SessionKey == null)
			    {
			    	restart();
			    }
			}
		};
	}
}
