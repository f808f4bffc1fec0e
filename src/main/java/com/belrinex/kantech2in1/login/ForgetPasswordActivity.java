/*
 * Checks the e-mail address typed on the screen, sends it URL-encoded as an "email" query
 * parameter in a GET request to the EmailPassword web service, and then reports the outcome in an
 * alert. The request is made inside the button handler, which waits for the response before the
 * reply is read as XML.
 */
package com.belrinex.kantech2in1.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ParserHelper;
import com.belrinex.kantech2in1.xml.XmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.xml.sax.SAXException;

/**
 * Send e-mail to user to provide password.
 * 
 * @see android.app.Activity
 * 
 */
public class ForgetPasswordActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);

		setContentView(R.layout.forget_password_view);
	}

	/**
	 * The event handler on the 'Submit' button.
	 * 
	 * @param v
	 *            the view that trigger the event.
	 */
	public void submit(View v) {
		EditText txt = (EditText) findViewById(R.id.et_email);
		// An address that fails the check only brings up the invalid-email alert, and no request
		// is sent.
		if (!Utils.checkEmail(txt.getText().toString())) {
			Utils.showSimpleAlert(ForgetPasswordActivity.this, null, getResources().getString(R.string.msg_email_invalid));
		} else {
			String nameValuePairs = "email=" + Uri.encode(txt.getText().toString());
			XmlHandler handler = new XmlHandler();
			ResponseBody result = null;
			try {
				result = RequestHelper.requestGet(StaticDatas.WebServiceUrl + "EmailPassword", nameValuePairs);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// The result is null when requestGet threw, since each catch above only logs, or when
			// the response had no entity.
			if (result == null) {
				Utils.showSimpleAlert(ForgetPasswordActivity.this, null, getResources().getString(R.string.msg_no_connexion));
				return;
			}
			boolean parsed = false;
			// Only a 200 response is parsed, so any other status code leaves parsed false and is
			// shown as a server error.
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

			if (!parsed) {
				Utils.showSimpleAlert(ForgetPasswordActivity.this, null, getResources().getString(R.string.msg_server_error));
			} else if (handler.hasError()) {
				if (handler.getMessage().contains("SMARTLINK_INVALID_EMAIL")) {
				}
			} else {
				// The sent-password message appears only when the reply parsed and the handler
				// reports no error.
				Utils.showSimpleAlert(ForgetPasswordActivity.this, null, getResources().getString(R.string.msg_psw_sent));
			}
		}
	}

	/**
	 * The event handler on the back button.
	 * 
	 * @param v
	 *            the view that trigger the event.
	 */
	public void backClicked(View v) {
		setResult(RESULT_OK);
		finish();
	}
}
