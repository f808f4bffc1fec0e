/*
 * Shows one relay's state and lets the user mark it as a favorite and send it commands. The host
 * activity must implement RelayStatusListener, and onAttach captures it. setContent must be called
 * after the view is built, because it stores the relay and fills the page from it. Favorites live
 * in the local Relays table, keyed by relay id and current user. Each command goes through the
 * inherited doOperation and records its kind in op. On success it calls refreshUI, whose
 * asynchronous state request ends in onComponentStateRequestFinished, which redraws the status and
 * tells the activity.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.belrinex.kantech2in1.objects.KTRelay;
import com.belrinex.kantech2in1.operations.OperationStatusFragment;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;

public class RelayStatusFragment extends OperationStatusFragment implements ComponentStateRequestTask.ComponentStateRequestListener{

	private static final String TAG = "Relays status";
	/**
	 * The relay being shown. setContent sets it, and the page fill, the favorite actions, the
	 * commands and refreshUI all read it, so none of them work before that call.
	 */
	private KTRelay relay;
	View mContentView;
	RelayStatusListener mListener;
	/**
	 * Resources cached in onCreate, from which the operation handlers build their toast texts.
	 */
	Resources r;
	/**
	 * Kind of the last command sent. It stays NULL until a command is sent, and
	 * onComponentStateRequestFinished resyncs the on/off toggle only when it is not NULL.
	 */
	OperationType op = OperationType.NULL;
	/**
	 * Temporary activation length in seconds, as last accepted by setTimer.
	 */
	int unlockDelay = 0;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	    	mListener = (RelayStatusListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString()
	                + " must implement OnItemSelectedListener!");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getResources();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflated with no parent; every later findViewById in this fragment goes through this
    	// saved view.
    	mContentView = inflater.inflate(R.layout.operations_relay_status, null);
    	
    	final Resources r = getResources();
    	
    	Button btn = (Button) mContentView.findViewById(R.id.btn_relaystatus_3);
    	btn.setText(r.getString(R.string.backtoschedule));
    	// The back-to-schedule button sends RelayBackToSchedule through btn_2_clicked.
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_2_clicked(v);
			}
		});
    	
    	btn = (Button) mContentView.findViewById(R.id.btn_unlock_set);
    	btn.setText(r.getString(R.string.activate_temp));
    	// The temporary-activation button reads the h:m:s entry through setTimer.
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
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
	 * refreshUI starts the asynchronous state request first, while refreshRelay fills the page at
	 * once from the relay as handed in. The request's result later overwrites the status views.
	 */
	public void setContent(KTRelay aRelay){
		relay = aRelay;
		refreshUI();
		refreshRelay();
	}
	
	private void refreshRelay(){
		String id = relay.getId();
		Resources r = getResources();
		
		// Nav bar
		TextView text = (TextView)mContentView.findViewById(R.id.tv_navbar_fav);
		text.setText(r.getString(R.string.relaystatus));
		
		// Add to Favorite
		ToggleButton toggle = (ToggleButton)mContentView.findViewById(R.id.tgbtn_navbar_right);
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
		// The relay counts as a favorite when a row matches both its id and the current user name,
		// with the user name escaped as an SQL literal.
		Cursor cTemp = db.searchEntry(true, "Relays", new String[] { "_id" },
				"_id=" + relay.getId() + " AND username = " + DatabaseUtils.sqlEscapeString(String.valueOf(StaticDatas.curUser)), null, null, null, null,null);
		db.close();
		// Only the row count is needed, since any match marks the relay as a favorite.
		int length = cTemp.getCount();
		cTemp.close();
		
		// The listener is removed before the state is set, so restoring the stored favorite flag
		// does not call addToFav or deleteFromFav.
		toggle.setOnCheckedChangeListener(null);
		if (length > 0){
			toggle.setChecked(true);
		}
		else{
			toggle.setChecked(false);
		}
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					addToFav();
				}
				else{
					deleteFromFav();
				}
			}
		});
		ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
		if (length > 0){
			image.setImageResource(R.drawable.ic_star_blue);
		}
		else{
			image.setImageResource(R.drawable.ic_star_grey);
		}
		
		TextView favTitle = (TextView) mContentView.findViewById(R.id.tv_fav_title);
		favTitle.setText(relay.getName());
		TextView favDescription = (TextView) mContentView.findViewById(R.id.tv_fav_description);
		image = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
		// The status line and icons come from getActive: 0 is shown as inactive, any other value
		// as active.
		if (relay.getActive() == 0){
			//relay is inactive
			favDescription.setText(r.getString(R.string.inactive));
			image.setImageResource(R.drawable.ic_ball_red);
		}
		else{
			//relay is active
			favDescription.setText(r.getString(R.string.activate));
			image.setImageResource(R.drawable.ic_ball_green);
		}
		image = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
		if (relay.getActive() == 0){
			//relay is inactive
			image.setImageResource(R.drawable.ic_relay_close);
		}
		else{
			//relay is active
			image.setImageResource(R.drawable.ic_relay_open);
		}
		
		TextView tv = (TextView) mContentView.findViewById(R.id.tv_relaystatus_12);
		if (tv != null) {
			tv.setText(r.getString(R.string.activate) + "/" + r.getString(R.string.deactivate));
		}
		// Layouts differ: one has a single on/off toggle, the other a pair of activate and
		// deactivate buttons, which here only get their labels.
		ToggleButton tg = (ToggleButton) mContentView.findViewById(R.id.tgbtn_relaystatus_12);
		if (tg != null){
			tg.setTextOn(r.getString(R.string.active));
			tg.setTextOff(r.getString(R.string.inactive));
			// Detached while checked is set, so showing the current state does not send an
			// ActivateRelay or DeactivateRelay request.
			tg.setOnCheckedChangeListener(null);
			// The toggle is on only when getActive is exactly 1.
			tg.setChecked((relay.getActive() == 1) ? true : false);
			tg.setOnCheckedChangeListener(mCheckListener);
		}
		else{
			Button lockOnBtn = (Button) mContentView.findViewById(R.id.btn_lock_0);
			lockOnBtn.setText(r.getString(R.string.activate));
			Button lockOffBtn = (Button) mContentView.findViewById(R.id.btn_lock_1);
			lockOffBtn.setText(r.getString(R.string.deactivate));
		}
		Button btn = (Button) mContentView.findViewById(R.id.btn_relaystatus_3);
		if (btn != null){
			btn.setText(r.getString(R.string.backtoschedule));
		}
		
		// Each fill empties the duration entry before the watcher is attached.
		editTimer = (EditText) mContentView.findViewById(R.id.btn_unlock_time);
		editTimer.setText("");
		// Removed first, so a page filled again keeps a single watcher.
		editTimer.removeTextChangedListener(mTextWatcher);
		editTimer.addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * Shared by refreshRelay and the state callback: switching on sends ActivateRelay, switching
	 * off sends DeactivateRelay.
	 */
	CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				btn_0_clicked(buttonView);
			}
			else{
				btn_1_clicked(buttonView);
			}							
		}
	};
	
	/**
	 * Stores the relay id, name and current user as a favorite row. An insert result of -1 is
	 * taken as failure, and then the star and the activity are left untouched.
	 */
	public void addToFav(){
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		ContentValues value = new ContentValues();

		value.put("_id", relay.getId());
		value.put("name", relay.getName());
		value.put("username", StaticDatas.curUser);
		db.open(1);
		long result = db.insertEntry("Relays", value);
		db.close();
		ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
		if (result != -1){
			image.setImageResource(R.drawable.ic_star_blue);
			mListener.OnRelayStatusChanged();
		}
	}
	
	/**
	 * Deletes with the same id-and-user condition used by the lookup in refreshRelay; only a true
	 * result turns the star grey and notifies the activity.
	 */
	public void deleteFromFav(){
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(1);
		boolean result = db.deleteEntry("Relays", "_id=" + relay.getId() + " AND username = " + DatabaseUtils.sqlEscapeString(String.valueOf(StaticDatas.curUser)));
		db.close();
		ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
		if (result){
			image.setImageResource(R.drawable.ic_star_grey);
			mListener.OnRelayStatusChanged();
		}
	}
	
	/**
	 * Sends ActivateRelay for this relay after recording op, so the state callback knows a command
	 * was sent.
	 */
	public void btn_0_clicked(View v){
		op = OperationType.ACTIVATE;
		try {
			// The result codes shared by all operations are: 0 means success and triggers a
			// refresh, 1 returns with nothing shown, 2 shows the security-restricted alert, and
			// any other value shows an error toast. A request that cannot be sent is reported by
			// doOperation, and the toggle is then set back to the relay's state.
			int code = doOperation("ActivateRelay", StaticDatas.SessionKey, relay.getId() + "");
			if (code == 0){
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.activate) + "!", Toast.LENGTH_SHORT);
    			refreshUI();
			}
			else if (code == 1){
				return;
			}
			else if (code == 2){
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			}
			else{
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.activate) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshRelay();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of btn_0_clicked for DeactivateRelay, with the same result codes.
	 */
	public void btn_1_clicked(View v){
		op = OperationType.DEACTIVATE;
		try {
			int code = doOperation("DeactivateRelay", StaticDatas.SessionKey, relay.getId() + "");
			if (code == 0){
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.inactive) + "!", Toast.LENGTH_SHORT);
    			refreshUI();
			}
			else if (code == 1){
				return;
			}
			else if (code == 2){
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			}
			else{
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.inactive) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshRelay();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends RelayBackToSchedule. Unlike the toggle handlers, an IOException here is followed by no
	 * page refresh.
	 */
	public void btn_2_clicked(View v){
		op = OperationType.SCHEDULE;
		try {
			int code = doOperation("RelayBackToSchedule", StaticDatas.SessionKey, relay.getId() + "");
			if (code == 0){
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.backtoschedule) + "!", Toast.LENGTH_SHORT);
    			refreshUI();
			}
			else if (code == 1){
				return;
			}
			else if (code == 2){
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			}
			else{
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.backtoschedule) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * Parses the duration field as hours:minutes:seconds, checks it, and passes the total in
	 * seconds to scheduleUnlock.
	 */
	public void setTimer(View v){
		// Focus is dropped and the keyboard hidden before the text is read.
		if (editTimer.isFocused()){
			editTimer.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTimer.getWindowToken(), 0);
		}
		
		EditText btn = (EditText) mContentView.findViewById(R.id.btn_unlock_time);
		String[] times = btn.getText().toString().split(":");
		// Given to every rejection alert below, and empties the entry field.
		final DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editTimer.setText("");
			}
		};
		try{
			// Exactly three parts are required, with minutes and seconds each from 0 to 60. Hours
			// get no separate check, and a part that is not a number throws and lands in the catch
			// below.
			if ((times.length != 3) || (Integer.parseInt(times[2]) < 0) || (Integer.parseInt(times[2]) > 60) || (Integer.parseInt(times[1]) < 0) || (Integer.parseInt(times[1]) > 60)){
				Utils.showSimpleAlert(getActivity(), listener1, null, getResources().getString(R.string.msg_error_optemp_interval));
				return;
			}
			// Example: 1:30:15 gives 3600 + 1800 + 15 = 5415 seconds.
			unlockDelay = Integer.parseInt(times[0]) * 3600 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
			// The total must lie from 1 to 32767 seconds, so 0:00:00 fails and 9:06:07 (32400 +
			// 360 + 7 = 32767) is the longest accepted.
			if ((unlockDelay < 1) || (unlockDelay > 32767)){
				Utils.showSimpleAlert(getActivity(), listener1, null, getResources().getString(R.string.msg_error_optemp_interval));
				return;
			}
		}
		catch (Exception e){
			Log.d(TAG, e.getMessage());
			Utils.showSimpleAlert(getActivity(), listener1, null, getResources().getString(R.string.msg_error_optemp_interval));
			return;
		}
		
		scheduleUnlock(unlockDelay, times);
	}
	
	/**
	 * Sends TemporarilyActivateRelay with the delay in seconds. On success the confirmation
	 * repeats the parts as typed, so 1:5:0 reads 1h 5m 0s.
	 */
	public void scheduleUnlock(int delay, final String[] times){
		op = OperationType.ACTIVATE_TEMP;
		try {
			int code = doOperation("TemporarilyActivateRelay", StaticDatas.SessionKey, relay.getId() + "", delay);
			if (code == 0){
				Utils.showSimpleAlert(getActivity(), r.getString(R.string.confirmation), r.getString(R.string.msg_relay_temp_activate) + " "
						+ times[0] + "h " + times[1] + "m " + times[2] + "s");
    			refreshUI();
			}
			else if (code == 1){
				return;
			}
			else if (code == 2){
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			}
			else{
    			Utils.makeToast(getActivity().getApplication(), r.getString(R.string.relay) + " " + r.getString(R.string.activate_temp) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * Kinds of command; NULL is the starting value, meaning none has been sent yet.
	 */
	public static enum OperationType{
		ACTIVATE,
		DEACTIVATE,
		SCHEDULE,
		ACTIVATE_TEMP,
		NULL
	}
	
	/**
	 * Pauses the calling thread for 500 ms, then requests this relay's state asynchronously. The
	 * task reports back to this fragment through the listener methods below.
	 */
	public void refreshUI() {

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// URL, query and method for the task: type is left empty, ids holds only this relay's id,
		// and the session key is appended.
		String[] params = {
				StaticDatas.WebServiceUrl + "ComponentsStates",
				"type=&ids=" + relay.getId() + "&sdKey=" + StaticDatas.SessionKey,
				"GET"
		};
		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.RELAY, new ComponentStateXmlHandler("relay", relay), this).execute(params);
		
	}
	
	@Override
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		ImageView symbol;
		TextView subtitle;
		TextView description;
		ImageView subtitleImage;
		ImageView imgDescription;
		symbol = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
		subtitle = (TextView) mContentView.findViewById(R.id.tv_fav_subtitle);
		description = (TextView) mContentView.findViewById(R.id.tv_fav_description);
		subtitleImage = (ImageView) mContentView.findViewById(R.id.iv_fav_subtitle);
		imgDescription = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
		
		Resources r = getResources();
		if (relay.isExist())
		{
			if (relay.getActive() == 0)
			{
				description.setText(r.getString(R.string.inactive));
				imgDescription.setImageResource(R.drawable.ic_ball_red);
				symbol.setImageResource(R.drawable.ic_relay_close);
			}
			else
			{
				description.setText(r.getString(R.string.active));
				imgDescription.setImageResource(R.drawable.ic_ball_green);
				symbol.setImageResource(R.drawable.ic_relay_open);
			}
		}
		else
		{
			symbol.setImageResource(R.drawable.ic_relay_disconnect);
		}
		// The toggle is resynced only after a command. Detaching the listener, as in refreshRelay,
		// keeps this from sending a new command.
		if ((op == OperationType.ACTIVATE) || (op == OperationType.ACTIVATE_TEMP) || (op == OperationType.DEACTIVATE) || (op == OperationType.SCHEDULE)){
			ToggleButton toggle = (ToggleButton)mContentView.findViewById(R.id.tgbtn_relaystatus_12);
			if (toggle != null){
				toggle.setOnCheckedChangeListener(null);
				toggle.setChecked((relay.getActive() == 1) ? true : false);
				toggle.setOnCheckedChangeListener(mCheckListener);
			}
		}
		// The activity is told after every finished request, whether or not a command preceded it.
		mListener.OnRelayStatusChanged();
	}
	
	/**
	 * A failed request changes nothing on the page and does not notify the activity.
	 */
	@Override
	public void onComponentStateRequestFailed() {
	}
	
	/**
	 * Implemented by the host activity; called after a successful favorite change and after each
	 * finished state request.
	 */
	public interface RelayStatusListener {
		public void OnRelayStatusChanged();
	}
}
