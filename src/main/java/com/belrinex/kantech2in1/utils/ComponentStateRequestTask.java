/*
 * Runs one HTTP request off the main thread and hands the parsed component state to a listener.
 * execute takes the URL, the second request argument and the method name, GET or PUT, as params 0
 * to 2. doInBackground calls RequestHelper, and onPostExecute, on the main thread, parses a 200
 * reply into the caller's ComponentStateXmlHandler. A null response, from a request exception or
 * an unmatched method name, calls onComponentStateRequestFailed. Any other response calls
 * onComponentStateRequestFinished, even if the status was not 200 or parsing failed.
 */
package com.belrinex.kantech2in1.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;
import com.belrinex.kantech2in1.xml.ParserHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class ComponentStateRequestTask extends AsyncTask<String, ResponseBody, ResponseBody> {

	private ObjectType objType;
	ComponentStateRequestListener listener;
	Context context;
	ComponentStateXmlHandler handler;

	public ComponentStateRequestTask(ObjectType objType,
			ComponentStateXmlHandler handler, ComponentStateRequestListener listener) {

		this.objType = objType;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	protected ResponseBody doInBackground(String... params) {
		ResponseBody result = null;
		try {
			// The method name must match exactly. Any other value sends nothing and leaves result
			// null, which reports a failure.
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
		if (result == null) {
			if (listener != null)
				listener.onComponentStateRequestFailed();
		} else {
			// A non-200 reply is not parsed, so the handler passed on keeps whatever state it
			// already had.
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
			// Parse exceptions are only logged, so the listener gets the handler either way and
			// must judge its contents itself.
			if (listener != null)
				listener.onComponentStateRequestFinished(handler);
		}
	}

	public ComponentStateRequestListener getListener() {
		return listener;
	}

	public void setListener(ComponentStateRequestListener listener) {
		this.listener = listener;
	}

	public interface ComponentStateRequestListener {
		void onComponentStateRequestFinished(
				ComponentStateXmlHandler componentStateXmlHandler);

		void onComponentStateRequestFailed();
	}

	public enum ObjectType {
		DOOR, ELEVATOR, RELAY, INPUT, NULL;
	}

}
