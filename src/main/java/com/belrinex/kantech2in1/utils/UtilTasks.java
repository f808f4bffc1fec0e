/*
 * Four AsyncTask bases for GET, POST, PUT and DELETE requests. On the background thread each
 * passes params[0] and params[1] to the matching RequestHelper call. On the UI thread each parses
 * the body of a status-200 reply into the given XmlHandler. Results reach callers only through
 * empty protected hooks that subclasses override: taskSuccessed, taskFailed, and noConnexion or
 * onConnexionError. When showDialog is set, onPreExecute shows a ProgressDialog, and every branch
 * of onPostExecute dismisses it. Caught exceptions from the request or the parse are printed, not
 * rethrown, and become a null result or an unparsed reply.
 */
package com.belrinex.kantech2in1.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.xml.ParserHelper;
import com.belrinex.kantech2in1.xml.XmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class UtilTasks {

	/**
	 * Sorts outcomes in four ways. A null result calls taskFailed if hasConnexion says the device
	 * is connected, and noConnexion if not. A 200 reply that parses with no handler error calls
	 * taskSuccessed. A 200 reply that fails to parse, or whose handler reports an error, calls
	 * taskFailed. Any other status calls noConnexion.
	 */
	public static class RequestGetTask extends
			AsyncTask<String, ResponseBody, ResponseBody> {

		private static final String TAG = "RequestGetTask";
		/**
		 * Set only when showDialog is true, so it stays null otherwise.
		 */
		public ProgressDialog progressDialog;
		protected Context context;
		protected XmlHandler handler;
		protected boolean showDialog;

		/**
		 * Starts true and is cleared by onCancelled; doInBackground returns null without sending a
		 * request whenever it reads false.
		 */
		private boolean running;

		public RequestGetTask(Context ctx, XmlHandler xml, boolean dialog) {
			this.context = ctx;
			this.handler = xml;
			this.showDialog = dialog;
			this.running = true;
		}

		@Override
		protected void onPreExecute() {
			if (showDialog) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("");
				progressDialog.setMessage(context.getResources().getString(
						R.string.msg_load));
				// The empty listener means pressing Cancel does not cancel the task; it goes on
				// and still reports through the hooks.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// the button only closes the dialog
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				progressDialog.show();
			}
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result = null;
			if (!running) {
				Log.d("RequestGetTask", "running=" + running);
				return null;
			}
			try {
				// Any caught exception leaves result null, and onPostExecute reads that the same
				// way as a skipped request.
				result = RequestHelper.requestGet(params[0], params[1]);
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
			if (result == null) {
				if (RequestHelper.hasConnexion(context)) {
					taskFailed();
				} else {
					noConnexion();
				}
				if (showDialog) {
					progressDialog.dismiss();
				}
			} else {
				if (result.getStatusCode() == HttpStatus.SC_OK) {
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
					// A reply that could not be read to its end is a failure, whatever the handler
					// recorded before the error.
					if (!parsed || handler.hasError()) {
						taskFailed();
					} else {
						taskSuccessed();
					}
					if (showDialog) {
						progressDialog.dismiss();
					}
				} else {
					// A reply with any status other than 200, such as 404 or 500, is not parsed
					// and goes to noConnexion rather than taskFailed.
					if (showDialog) {
						progressDialog.dismiss();
					}
					noConnexion();
				}
			}
		}

		/**
		 * The hooks run on the UI thread. In the null and 200 branches they run before the
		 * progress dialog is dismissed; in the non-200 branch they run after.
		 */
		protected void taskSuccessed() {

		};

		protected void taskFailed() {

		};

		protected void noConnexion() {

		};

		@Override
		protected void onCancelled() {
			if (showDialog) {
				progressDialog.dismiss();
			}
			running = false;
		}

	}

	/**
	 * A null result calls onConnexionError. In every other case the hook is picked from the
	 * handler alone: a reply that is not 200 is not parsed, and a failed parse is only printed.
	 */
	public static class RequestPostTask extends
			AsyncTask<String, ResponseBody, ResponseBody> {

		protected ProgressDialog progressDialog;
		protected Context context;
		protected XmlHandler handler;
		protected boolean showDialog;

		public RequestPostTask(Context ctx, XmlHandler xml, boolean dialog) {
			this.context = ctx;
			this.handler = xml;
			this.showDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			if (showDialog) {
				// Unlike the GET task's dialog, this one has no Cancel button.
				progressDialog = ProgressDialog.show(context, "", context
						.getResources().getString(R.string.msg_load), true);
			}
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result = null;
			try {
				result = RequestHelper.requestPost(params[0], params[1]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			if (result == null) {
				onConnexionError();
				if (showDialog) {
					progressDialog.dismiss();
				}
			} else {
				if (result.getStatusCode() == HttpStatus.SC_OK) {
					try {
						ParserHelper.parse(result.getInputStream(), handler);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Reached for any status, whether the reply was parsed or not; only
				// handler.hasError() decides between the two hooks.
				if (handler.hasError()) {
					taskFailed();
				} else {
					taskSuccessed();
				}
				if (showDialog) {
					progressDialog.dismiss();
				}
			}
		}

		protected void taskSuccessed() {

		};

		protected void taskFailed() {

		};

		protected void onConnexionError() {

		};
	}

	/**
	 * PUT task with the result handling of the POST task, except that a non-200 or unparseable
	 * reply is a task failure.
	 */
	public static class RequestPutTask extends
			AsyncTask<String, ResponseBody, ResponseBody> {

		protected ProgressDialog progressDialog;
		protected Context context;
		protected XmlHandler handler;
		protected boolean showDialog;

		public RequestPutTask(Context ctx, XmlHandler xml, boolean dialog) {
			this.context = ctx;
			this.handler = xml;
			this.showDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			if (showDialog) {
				progressDialog = ProgressDialog.show(context, "", context
						.getResources().getString(R.string.msg_load), true);
			}
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result = null;
			try {
				result = RequestHelper.requestPut(params[0], params[1]);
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

			if (result == null) {
				onConnexionError();
				if (showDialog) {
					progressDialog.dismiss();
				}
			} else {

				// Stays false both for a status other than 200 and for a caught parse exception,
				// so both lead to taskFailed.
				boolean parsed = false;
				if (result.getStatusCode() == HttpStatus.SC_OK) {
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
				}
				if (!parsed || handler.hasError()) {
					taskFailed();
				} else {
					taskSuccessed();
				}
				if (showDialog) {
					progressDialog.dismiss();
				}
			}
		}

		protected void taskSuccessed() {

		};

		protected void taskFailed() {

		};

		protected void onConnexionError() {

		};
	}

	/**
	 * DELETE task with the result handling of the POST task, except that a non-200 or unparseable
	 * reply is a task failure.
	 */
	public static class RequestDeleteTask extends
			AsyncTask<String, ResponseBody, ResponseBody> {

		protected ProgressDialog progressDialog;
		protected Context context;
		protected XmlHandler handler;
		protected boolean showDialog;

		public RequestDeleteTask(Context ctx, XmlHandler xml, boolean dialog) {
			this.context = ctx;
			this.handler = xml;
			this.showDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			if (showDialog) {
				progressDialog = ProgressDialog.show(context, "", context
						.getResources().getString(R.string.msg_load), true);
			}
		}

		@Override
		protected ResponseBody doInBackground(String... params) {
			ResponseBody result = null;
			try {
				// The IllegalStateException catch also leaves result null, which is reported
				// through onConnexionError.
				result = RequestHelper.requestDelete(params[0], params[1]);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResponseBody result) {
			if (result == null) {
				onConnexionError();
				if (showDialog) {
					progressDialog.dismiss();
				}
			} else {
				boolean parsed = false;
				if (result.getStatusCode() == HttpStatus.SC_OK) {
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
				}
				if (!parsed || handler.hasError()) {
					taskFailed();
				} else {
					taskSuccessed();
				}
				if (showDialog) {
					progressDialog.dismiss();
				}

			}

		}

		protected void taskSuccessed() {

		};

		protected void taskFailed() {

		};

		protected void onConnexionError() {

		};

	}

}
