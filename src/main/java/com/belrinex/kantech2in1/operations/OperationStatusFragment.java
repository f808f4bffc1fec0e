/*
 * Base fragment for screens that send a PUT operation to the web service and format a typed timer
 * into colon-separated groups. The text watcher adds a colon after the second and fifth characters
 * as the user types and removes it on deletion. It makes each edit through appendSeparationToTimer
 * or removeSeparationToTimer, which detach the watcher around setText. The doOperation overloads
 * build a form body from a key, an id and an optional delay, send it with
 * RequestHelper.requestPut, and turn the HTTP status and the reply parsed by XmlHandler into an
 * int result code. editTimer is never assigned here, so it must hold a view before the watcher or
 * the helpers run.
 */
package com.belrinex.kantech2in1.operations;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.connexion.RequestHelper;
import com.belrinex.kantech2in1.connexion.ResponseBody;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ParserHelper;
import com.belrinex.kantech2in1.xml.XmlHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.xml.sax.SAXException;

public class OperationStatusFragment extends Fragment {

    public static String TAG = "Operations";
    protected EditText editTimer;

    protected TextWatcher mTextWatcher = new TextWatcher() {

        // Set in beforeTextChanged when a character is being added to a 2- or 5-character text.
        // onTextChanged then puts the colon before the new character and clears the flag. For
        // example, typing '3' after '12' gives '123', which becomes '12:3'.
        boolean isAdd = false;

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            Log.e("DOORSTATUS: before ", s.toString() + " count = " + count
                    + " after = " + after);
            if ((s.length() == 2 || s.length() == 5) && count < after)
                isAdd = true;
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            Log.e("DOORSTATUS: on ", s.toString());

            // Typing the second or fifth character adds a colon at the end, because position
            // equals the length. For example, '12' becomes '12:'.
            if ((s.length() == 2 || s.length() == 5) && (before < count))
                appendSeparationToTimer(s.toString(), s.length());
            // A deletion that leaves a 3- or 6-character text also drops the last character. For
            // example, erasing the '3' of '12:3' leaves '12:', which becomes '12'.
            if ((s.length() == 3 || s.length() == 6) && (before > count))
                removeSeparationToTimer(s.toString());

            if (isAdd) {
                appendSeparationToTimer(s.toString(), s.length() - 1);
                isAdd = false;
            }
        }

    };

    protected void appendSeparationToTimer(String time, int position) {
        // The watcher is detached before setText and attached again afterwards, so this rewrite
        // does not start onTextChanged again.
        editTimer.removeTextChangedListener(mTextWatcher);

        try {
            String newStr = "";
            if (position >= time.length())
                newStr = time + ":";
            else
                newStr = time.substring(0, position) + ":"
                        + time.substring(position);
            editTimer.setText(newStr);
            // Puts the cursor at the end, after the inserted colon, so typing continues from
            // there.
            editTimer.setSelection(newStr.length());

            editTimer.addTextChangedListener(mTextWatcher);
        } catch (Exception e) {
            // Any failure while rebuilding the text, such as a substring index out of range, shows
            // the interval error alert. listener1 clears the field when the alert is clicked.
            Utils.showSimpleAlert(getActivity(), listener1, null, getResources()
                    .getString(R.string.msg_error_optemp_interval));
        }
    }

    DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            editTimer.setText("");
        }
    };

    protected void removeSeparationToTimer(String time) {
        editTimer.removeTextChangedListener(mTextWatcher);
        // Removes the final character, which in the delete case traced above is the colon.
        String newStr = time.substring(0, time.length() - 1);
        editTimer.setText(newStr);
        editTimer.setSelection(newStr.length());
        editTimer.addTextChangedListener(mTextWatcher);
    }

    public int doOperation(String path, String sdKey, String id)
            throws IllegalStateException, IOException, URISyntaxException {

        // A delay of 0 means no delay field, so this call sends the same body as an explicit 0.
        return doOperation(path, sdKey, id, 0);
    }

    public int doOperation(String path, String sdKey, String id, int delay)
            throws IllegalStateException, IOException, URISyntaxException {

        // The values are joined as given. For example, key K, id 7 and delay 30 give
        // sdKey=K&id=7&delay=30.
        String postData = "sdKey=" + sdKey + "&id=" + id;
        if (delay != 0) {
            postData += "&delay=" + delay;
        }

        return doOperation(path, postData);

    }

    /**
     * Result codes: 0 success, 1 session not valid, 2 security restricted, 3 no response or
     * non-200 status, 4 any other error the reply reports. A request that cannot be sent shows the
     * no-connection alert and its exception is thrown on to the caller.
     */
    public int doOperation(String path, String postData)
            throws IllegalStateException, IOException, URISyntaxException {

        // The path is appended straight to the configured service base URL.
        String url = StaticDatas.WebServiceUrl + path;
        ResponseBody response;
        int result = 0;

        try {
            response = RequestHelper.requestPut(url, postData);
        } catch (IOException e) {
            // The alert is shown before the exception is rethrown, so the caller sees both.
            Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_no_connexion));
            throw e;
        }

        if (response == null || response.getStatusCode() != HttpStatus.SC_OK) {
            result = 3;
        } else {

            XmlHandler handler = new XmlHandler();
            InputStream is = response.getInputStream();
            // The body is buffered into a byte array so it can be read twice: once into the log
            // through is2 and once by the parser through is1.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int n;
            try {
                while ((n = is.read(buf)) >= 0)
                    baos.write(buf, 0, n);
            } catch (IOException e1) {
                e1.printStackTrace();
                // A failed read still lets the bytes read so far go to the parser below, which may
                // change the result again.
                result = 3;
            }

            byte[] bytes = baos.toByteArray();
            InputStream is1 = new ByteArrayInputStream(bytes);
            InputStream is2 = new ByteArrayInputStream(bytes);

            Log.i("opppppppp ", "is2");
            Log.i("opppppppp ", Utils.convertInputStreamToString(is2));

            if (response.getStatusCode() == HttpStatus.SC_OK) {
                try {
                    ParserHelper.parse(is1, handler);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    result = 4;
                } catch (SAXException e) {
                    e.printStackTrace();
                    result = 4;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = 4;
                }
            }

            // A body cut off while read (3) or one that does not parse (4) is a failure; an error
            // the handler still read decides the code instead.
            final String message = handler.getMessage();
            if (handler.hasError()) {
                if (!handler.isSessionValid()) {
                    result = 1;
                } else if (message.contains("SMARTLINK_SECURITYRESTRICTED")) {
                    result = 2;
                } else {
                    result = 4; // une erreur inconnue s'est produit
                }
            }
        }
        // The result stays 0 only when the read and the parse succeed and the handler reports no
        // error.
        return result;
    }

}
