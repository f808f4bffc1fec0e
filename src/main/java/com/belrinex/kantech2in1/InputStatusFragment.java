/*
 * Shows and changes the state of one access-control input. The host calls setContent, which stores
 * the input, starts a web request for its current state through refreshUI, and fills the header,
 * favourite star and status icons via refreshInput. Three buttons send normal, supervision and
 * no-supervision requests through doOperation. A fourth reads an h:m:s text and sends a timed
 * no-supervision request. Each successful request calls refreshUI again. When the state request
 * finishes, onComponentStateRequestFinished redraws the status views from the input and notifies
 * the host activity, as favourite changes also do.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.objects.KTInput;
import com.belrinex.kantech2in1.operations.OperationStatusFragment;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The fragment is its own ComponentStateRequestListener, so every state request it starts reports
 * back to the two callbacks at the end of the class.
 */
public class InputStatusFragment extends OperationStatusFragment implements
        ComponentStateRequestTask.ComponentStateRequestListener {

    /**
     * Kinds of request this screen can send, plus NULL for none sent yet.
     */
    public enum OperationType {
        NORMAL, SUPERVISION, NOSUPERVISION, NOSUPERVISION_TEMP, NULL
    };

    /**
     * Implemented by the host activity, which onAttach casts to this type; it is called after a
     * favourite row is added or removed, and after each state refresh.
     */
    public interface InputStatusListener {
        public void OnInputStatusChanged();
    }

    private static final String TAG = "Inputs status";
    /**
     * Input being shown; it stays null until setContent, and most methods dereference it without a
     * check.
     */
    private KTInput input = null;

    InputStatusListener mListener;
    Resources r;
    /**
     * Records the kind of the most recent request; each button handler sets it before calling
     * doOperation.
     */
    OperationType op = OperationType.NULL;
    /**
     * Total seconds computed by setTimer from the h:m:s text, kept between 1 and 32767 before use.
     */
    int unlockDelay = 0;

    View mContentView;

    /**
     * Binds the host as the status listener; a host that does not implement InputStatusListener
     * makes the cast fail, and the exception is rethrown with the activity's name.
     */
    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        try {
            mListener = (InputStatusListener) _activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(_activity.toString()
                    + " must implement OnItemSelectedListener!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        r = getResources();

    }

    /**
     * Inflates without a parent, so the layout's own root parameters are not resolved against the
     * container. The button labels and handler numbers do not line up by position: button 1 is no
     * supervision, button 2 is supervision and button 3 is normal.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.operations_input_status,
                null);
        Resources r = getResources();

        Button btn = (Button) mContentView.findViewById(R.id.btn_inputstatus_1);
        btn.setText(r.getString(R.string.no_supervision));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_2_clicked(v);
            }
        });

        btn = (Button) mContentView.findViewById(R.id.btn_inputstatus_2);
        btn.setText(r.getString(R.string.supervision));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_1_clicked(v);
            }
        });
        btn = (Button) mContentView.findViewById(R.id.btn_inputstatus_3);
        btn.setText(r.getString(R.string.normal));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_0_clicked(v);
            }
        });

        // The set button reads the timer text field rather than sending a request directly.
        btn = (Button) mContentView.findViewById(R.id.btn_unlock_set);
        btn.setText(r.getString(R.string.no_supervised_temp));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setTimer(v);
            }
        });
        return mContentView;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * refreshUI only starts an asynchronous request, so refreshInput draws a first state right
     * away; the request callback later redraws the description and symbol.
     */
    public void setContent(KTInput _input) {
        this.input = _input;
        refreshUI();
        refreshInput();
    }

    // Doubles single quotes so the value is safe inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Fills the header from local data: whether a favourites row exists for this input and the
     * current user, the input's name, and the status icons derived from its supervision and state
     * strings.
     */
    private void refreshInput() {

        Log.e("Input status", "refreshInput");
        String inputID = input.getId();
        this.r = getResources();
        // init nav bar
        TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar_fav);
        text.setText(r.getString(R.string.inputstatus));
        ToggleButton toggle = (ToggleButton) mContentView
                .findViewById(R.id.tgbtn_navbar_right);

        DBAdapter db = DBAdapter.getInstance(getActivity()
                .getApplicationContext());
        db.open(0);
        // The input id goes into the SQL unquoted; only the user name is quoted and escaped. Only
        // the number of matching rows is used.
        Cursor cTemp = db.searchEntry(true, "Inputs", new String[] {
                "_id" }, "_id" + "=" + inputID + " AND "
                + "username" + " = '" + escapeSql(StaticDatas.curUser) + "'", null,
                null, null, null, null);
        db.close();
        int length = cTemp.getCount();
        cTemp.close();
        // The listener is detached while the checked state is set from the database, so this sync
        // does not trigger addToFav or deleteFromFav; it is attached again afterwards.
        toggle.setOnCheckedChangeListener(null);
        if (length > 0)
            toggle.setChecked(true);
        else
            toggle.setChecked(false);

        toggle.setOnCheckedChangeListener(mFavListener);

        ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
        if (length > 0) {
            image.setImageResource(R.drawable.ic_star_blue);
        } else {
            image.setImageResource(R.drawable.ic_star_grey);
        }
        TextView text1 = (TextView) mContentView.findViewById(R.id.tv_fav_title);
        text1.setText(input.getName());

        text = (TextView) mContentView.findViewById(R.id.tv_fav_description);

        image = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
        // Supervision "NONE" takes priority over any state. The remaining states are matched
        // case-insensitively as whole strings. Any unlisted state, such as a plain normal one,
        // falls through to supervised with a green ball.
        if (input.getSupervision().equalsIgnoreCase("NONE")) {
            // not supervised
            text.setText(r.getString(R.string.not_supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_red));
        } else if (input.getState().equalsIgnoreCase("NORMALNOTSUPERVISED")) {
            text.setText(r.getString(R.string.normal));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_green));
        } else if (input.getState().equalsIgnoreCase("ACTIVATENOTSUPERVISED")) {
            text.setText(r.getString(R.string.not_supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_blue));
        } else if (input.getState().equalsIgnoreCase("ALARMNOTSUPERVISED")) {
            text.setText(r.getString(R.string.not_supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_red));
        } else if (input.getState().equalsIgnoreCase("ALARM")) {
            text.setText(r.getString(R.string.supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_red));
        } else if (input.getState().equalsIgnoreCase("ACTIVATE")) {
            text.setText(r.getString(R.string.supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_blue));
        } else {
            text.setText(r.getString(R.string.supervised));
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_ball_green));
        }
        // Only an unsupervised input gets the closed symbol; the two remaining branches both show
        // the open one.
        image = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
        if (input.getSupervision().equalsIgnoreCase("NONE")) {
            // not supervised
            image.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_input_close));
        } else if (input.getState().equalsIgnoreCase("NORMALNOTSUPERVISED")) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_input_open));
        } else {
            image.setImageDrawable(getResources().getDrawable(R.drawable.ic_input_open));
        }
        editTimer = (EditText) mContentView.findViewById(R.id.btn_unlock_time);
        // Clears any timer text left from the previous input.
        editTimer.setText("");
        // Removed first, so a page filled again keeps a single watcher.
        editTimer.removeTextChangedListener(mTextWatcher);
        editTimer.addTextChangedListener(mTextWatcher);
    }

    /**
     * Fires only on user toggles, because refreshInput detaches it while it sets the checked state
     * itself.
     */
    CompoundButton.OnCheckedChangeListener mFavListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked)
                addToFav();
            else
                deleteFromFav();
        }
    };

    /**
     * Inserts a favourites row of id, name and current user. A result of -1 is treated as failure:
     * the star stays unchanged and the host is not notified.
     */
    public void addToFav() {
        Log.e("Input status", "addToFav ");
        DBAdapter db = DBAdapter.getInstance(getActivity()
                .getApplicationContext());
        ContentValues value = new ContentValues();
        value.put("_id", this.input.getId());
        value.put("name", this.input.getName());
        value.put("username", StaticDatas.curUser);
        db.open(1);
        long result = db.insertEntry("Inputs", value);
        db.close();
        ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
        if (result != -1) {
            image.setImageResource(R.drawable.ic_star_blue);
            mListener.OnInputStatusChanged();
        }
    }

    /**
     * Removes this input's favourites row for the current user; the star turns grey and the host
     * is notified only when deleteEntry reports true.
     */
    public void deleteFromFav() {

        Log.e("Input status", "deleteFromFav ");
        DBAdapter db = DBAdapter.getInstance(getActivity()
                .getApplicationContext());
        db.open(1);
        boolean result = db.deleteEntry("Inputs", "_id"
                + "=" + this.input.getId() + " AND " + "username"
                + " = '" + escapeSql(StaticDatas.curUser) + "'");
        db.close();
        ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
        if (result) {
            image.setImageResource(R.drawable.ic_star_grey);
            mListener.OnInputStatusChanged();
        }
    }

    /**
     * Sends the normal request for this input. On success it shows a toast and refreshes the state
     * from the server. The three caught exceptions are only printed, so the user sees nothing when
     * they occur.
     */
    public void btn_0_clicked(View v) {

        op = OperationType.NORMAL;

        try {
            // Code 0 is success, 1 is silently ignored, 2 means security restricted, and any other
            // value shows a generic error toast. A request that cannot be sent is reported by
            // doOperation.
            int code = doOperation(
                    "InputNormal",
                    StaticDatas.SessionKey, "" + input.getId());
            if (code == 0) {
                Utils.makeToast(
                        getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.normal) + "!", Toast.LENGTH_SHORT);
                refreshUI();
            } else if (code == 1) {
                // Erreur : texte
            } else if (code == 2) {
                Utils.showSimpleAlert(getActivity(), null, getResources()
                        .getString(R.string.msg_securityrestricted));
            } else {
                Utils.makeToast(
                        getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.normal) + " "
                                + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the continuous-supervision request. Return codes are handled as in btn_0_clicked, only
     * tested in a different order.
     */
    public void btn_1_clicked(View v) {

        op = OperationType.SUPERVISION;

        try {
            int code = doOperation(
                    "InputContinuousSupervision",
                    StaticDatas.SessionKey, "" + input.getId());
            if (code == 0) {
                Utils.makeToast(
                        getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.supervision) + "!", Toast.LENGTH_SHORT);
                refreshUI();
            } else if (code == 2) {
                Utils.showSimpleAlert(getActivity(), null, getResources()
                        .getString(R.string.msg_securityrestricted));
            } else if (code == 1) {
                // Erreur : texte
            } else {
                Utils.makeToast(
                        getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.supervision) + " "
                                + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the no-supervision request, with the same code handling and refresh on success as the
     * other buttons.
     */
    public void btn_2_clicked(View v) {

        op = OperationType.NOSUPERVISION;

        try {
            int code = doOperation(
                    "InputNoSupervision",
                    StaticDatas.SessionKey, "" + input.getId());
            if (code == 0) {
                Utils.makeToast(
                        getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.no_supervision) + "!", Toast.LENGTH_SHORT);
                refreshUI();
            } else if (code == 1) {
                // Erreur : texte
            } else if (code == 2) {
                Utils.showSimpleAlert(getActivity(), null, getResources()
                        .getString(R.string.msg_securityrestricted));
            } else {
                Utils.makeToast(getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.no_supervision) + " "
                                + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the timer text and, if it is valid, starts the temporary no-supervision request.
     * Focus is cleared and the soft keyboard hidden first, so that edit mode ends before the text
     * is read.
     */
    public void setTimer(View v) {
        if (editTimer.isFocused()) {
            editTimer.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTimer.getWindowToken(), 0);

        }

        EditText btn = (EditText) mContentView.findViewById(R.id.btn_unlock_time);
        // The expected form is h:m:s, for example "1:30:00", which gives three parts.
        String[] times = btn.getText().toString().split(":");

        // Each rejection alert clears the field when dismissed, so the next attempt starts empty.
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editTimer.setText("");
            }
        };

        try {
            // Minutes and seconds must each fall within 0 to 60 inclusive; hours are not
            // range-checked here and are bounded only by the total below.
            if (times.length == 3 && Integer.parseInt(times[2]) >= 0
                    && Integer.parseInt(times[2]) <= 60
                    && Integer.parseInt(times[1]) >= 0
                    && Integer.parseInt(times[1]) <= 60) {
                // For example, "1:30:00" gives 1*3600 + 30*60 + 0 = 5400 seconds, which is
                // accepted. "10:00:00" gives 36000, above 32767, and is rejected.
                unlockDelay = Integer.parseInt(times[0]) * 60 * 60
                        + Integer.parseInt(times[1]) * 60
                        + Integer.parseInt(times[2]);
                if (unlockDelay < 1 || unlockDelay > 32767) {
                    Utils.showSimpleAlert(
                            getActivity(),
                            listener1,
                            null,
                            getResources().getString(
                                    R.string.msg_error_optemp_interval));
                    return;
                }
            } else {
                Utils.showSimpleAlert(
                        getActivity(),
                        listener1,
                        null,
                        getResources().getString(
                                R.string.msg_error_optemp_interval));
                return;
            }
        } catch (Exception e) {
            // A part that is not a number throws NumberFormatException during parsing and ends up
            // here, showing the same interval alert.
            Log.d("Inputs status", e.getMessage());
            Utils.showSimpleAlert(
                    getActivity(),
                    listener1,
                    null,
                    getResources().getString(R.string.msg_error_optemp_interval));
            return;

        }

        // The split parts are passed on unchanged so the confirmation can echo the user's own
        // text.
        scheduleUnlock(this.unlockDelay, times);

    }

    /**
     * Sends the timed no-supervision request with the delay in seconds as an extra argument. On
     * success the confirmation reads, for example, "1h 30m 00s", built from args as typed.
     */
    public void scheduleUnlock(int delay, final String[] args) {

        op = OperationType.NOSUPERVISION_TEMP;

        try {
            int code = doOperation(
                    "InputNoSupervisionTemporarily",
                    StaticDatas.SessionKey, "" + input.getId(), delay);
            if (code == 0) {
                Utils.showSimpleAlert(
                        getActivity(),
                        r.getString(R.string.confirmation),
                        r.getString(R.string.no_supervised_temp) + " "
                                + args[0] + "h " + args[1] + "m " + args[2]
                                + "s");
                refreshUI();
            } else if (code == 1) {
                // Erreur : texte
            } else if (code == 2) {
                Utils.showSimpleAlert(getActivity(), null, getResources()
                        .getString(R.string.msg_securityrestricted));
            } else {
                Utils.makeToast(getActivity().getApplication(),
                        r.getString(R.string.input) + " "
                                + r.getString(R.string.no_supervised_temp) + " "
                                + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits half a second on the calling thread, then asks the ComponentsStates web service for
     * this input's state. The request runs in a ComponentStateRequestTask that reports back to
     * this fragment.
     */
    public void refreshUI() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String url = StaticDatas.WebServiceUrl + "ComponentsStates";
        // The type parameter is sent empty, so only the id and the session key select the result.
        String params = "type=&ids=" + input.getId() + "&sdKey="
                + StaticDatas.SessionKey;
        String[] queryParams = { url, params, "GET" };
        // The XML handler receives the same input object, and the callback below reads the
        // refreshed values from that object.
        new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.INPUT,
                new ComponentStateXmlHandler("input", input), this)
                .execute(queryParams);

    }

    /**
     * Redraws the description, its ball and the symbol from the input after a successful request.
     * The tree of supervision and state branches matches refreshInput, except that every
     * supervised branch sets the open symbol explicitly.
     */
    @Override
    public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
        ImageView symbol = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
        TextView subtitle = (TextView) mContentView.findViewById(R.id.tv_fav_subtitle);
        TextView description = (TextView) mContentView.findViewById(R.id.tv_fav_description);
        ImageView imgSubtitle = (ImageView) mContentView.findViewById(R.id.iv_fav_subtitle);
        ImageView imgDescription = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
        
        Resources r = getResources();
        // An input that is reported as not existing gets an empty description, no ball image and
        // the disconnect symbol.
        if (input.isExist()) {
            if (input.getSupervision().equalsIgnoreCase("NONE")) {
                description.setText(r.getString(R.string.not_supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_red);
                symbol.setImageResource(R.drawable.ic_input_close);
            } else if (input.getState().equalsIgnoreCase(
                    "NORMALNOTSUPERVISED")) {
                description.setText(r.getString(R.string.normal));
                imgDescription.setImageResource(R.drawable.ic_ball_green);
                symbol.setImageResource(R.drawable.ic_input_open);
            } else if (input.getState().equalsIgnoreCase(
                    "ACTIVATENOTSUPERVISED")) {
                description.setText(r.getString(R.string.not_supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_blue);
                symbol.setImageResource(R.drawable.ic_input_open);
            } else if (input.getState().equalsIgnoreCase("ALARMNOTSUPERVISED")) {
                description.setText(r.getString(R.string.not_supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_red);
                symbol.setImageResource(R.drawable.ic_input_open);
            } else if (input.getState().equalsIgnoreCase("ALARM")) {
                description.setText(r.getString(R.string.supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_red);
                symbol.setImageResource(R.drawable.ic_input_open);
            } else if (input.getState().equalsIgnoreCase("ACTIVATE")) {
                description.setText(r.getString(R.string.supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_blue);
                symbol.setImageResource(R.drawable.ic_input_open);
            } else {
                description.setText(r.getString(R.string.supervised));
                imgDescription.setImageResource(R.drawable.ic_ball_green);
                symbol.setImageResource(R.drawable.ic_input_open);
            }

        } else {
            description.setText("");
            imgDescription.setImageBitmap(null);
            symbol.setImageResource(R.drawable.ic_input_disconnect);
        }
        // The host is notified after every finished request, whether or not the input exists.
        mListener.OnInputStatusChanged();
    }

    /**
     * A failed request leaves the views as they were last drawn and does not notify the host.
     */
    @Override
    public void onComponentStateRequestFailed() {

    }

}
