/*
 * Shows one door's live state and sends lock, unlock, pulse, schedule, timed-unlock and reader
 * commands for it, plus a per-user favourite flag. setContent stores the door, starts a state
 * request through refreshUI and draws the cached fields at once through refreshDoor. Each command
 * records its OperationType in op, calls doOperation, and on code 0 calls refreshUI; the reply
 * comes back to onComponentStateRequestFinished, which redraws from the door fields and uses op to
 * pick which toggle to resync. Toggle listeners are detached around every setChecked, so redraws
 * never send commands. onAttach and onCreateView must run before setContent, because mListener and
 * mContentView are used throughout.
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

import com.belrinex.kantech2in1.objects.KTDoor;
import com.belrinex.kantech2in1.operations.OperationStatusFragment;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Registers itself as the listener of each ComponentStateRequestTask it starts, so state replies
 * return to this instance.
 */
public class DoorStatusFragment extends OperationStatusFragment implements ComponentStateRequestTask.ComponentStateRequestListener {
	private static final String TAG = "Doors status";
	
	/**
	 * The hosting activity must implement this. It is told after a favourite row is added or
	 * removed, and after every finished state refresh.
	 */
	public interface DoorStatusListener{
        public void OnDoorStatusChanged();
    }
	
    /**
     * Set from the activity in onAttach. It is used without a null check, so no callback may run
     * before attachment.
     */
    DoorStatusListener mListener;
	
	/**
	 * Set by setContent. The same object is handed to each ComponentStateXmlHandler, and the
	 * redraw after a reply reads its fields.
	 */
	private KTDoor door;

	View mContentView;
	
	/**
	 * Names the last command sent, so the state callback knows which toggle to resync. NULL means
	 * no command has been sent yet.
	 */
	public enum OperationType{
	    LOCK,
	    UNLOCK,
	    ONETIMEACCESS,
	    UNLOCK_TEMP,
	    BACKTOSCHEDULE,
	    ENABLE_READER,
	    DISABLE_READER,
	    NULL
	}
	/**
	 * Overwritten at the start of every command, before the request is made, so it holds the last
	 * attempted command even if that request failed.
	 */
	OperationType op = OperationType.NULL;
	
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // A cast failure is rethrown as a ClassCastException, so attaching to an activity that
	    // lacks DoorStatusListener fails at once and not at the first callback.
	    try {
	        mListener = (DoorStatusListener)activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
	    }
	}
	
	/**
	 * Seconds for the timed unlock, computed by setTimer. It only reaches scheduleUnlock when it
	 * lies in 1..32767.
	 */
	int unlockDelay = 0;
	
	/**
	 * Filled in onCreate and used by the command methods for toast text. Several other methods
	 * read resources into a local variable instead.
	 */
	Resources r;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    r = getResources();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.operations_door_status, null);
		Resources r = getResources();
		// The combined lock/unlock label is set only when the layout contains this view.
		TextView tv = (TextView) mContentView.findViewById(R.id.tv_doorstate_lock);
		if(tv != null)
			tv.setText(r.getString(R.string.lock) + "/" + r.getString(R.string.unlock));
    	// Each button forwards to the method of the same purpose. The timer button goes through
    	// setTimer, which validates the input before anything is sent.
    	Button oneAccessButton = (Button) mContentView.findViewById(R.id.btn_doorstatus_onetimeacess);
    	oneAccessButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				oneAccessUnlock(v);
			}
		});
    	Button backToScheduleButton = (Button) mContentView.findViewById(R.id.btn_doorstatus_backtoschedule);
    	backToScheduleButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				backToSchedule(v);
			}
		});
    	Button setTimerButton = (Button) mContentView.findViewById(R.id.btn_unlock_set);
    	setTimerButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setTimer(v);
			}
		});

		return mContentView;
	}
	
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * A checked lock toggle means locked, matching refreshDoor, which checks it when the lock
	 * status is 0. Unchecking calls unlockDoor with messages enabled.
	 */
	CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton bt, boolean arg1) {
			if(arg1)
				lockDoor(bt);
			else 
				unlockDoor(bt, true);
		}
	};
	
	/**
	 * A checked reader toggle means the reader is enabled, matching refreshDoor's reader == 1
	 * test.
	 */
	CompoundButton.OnCheckedChangeListener mReaderListener = new CompoundButton.OnCheckedChangeListener() {
		
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			
			if(arg1)
				enableReader();
			else
				disableReader();
		}
	};
	
	/**
	 * refreshUI runs first, so the state request (after its 500 ms pause) is already started while
	 * refreshDoor paints the cached values. The reply then overwrites those values on screen.
	 */
	public void setContent(KTDoor aDoor){
		door = aDoor;
		refreshUI();
		refreshDoor();
	}
	
	/**
	 * Redraws every view from the cached door fields and the local favourite table. Listeners are
	 * re-attached afterwards, so repeated calls are harmless.
	 */
	private void refreshDoor(){
		String doorID = door.getId();
		Resources r = getResources();
		TextView navbarText = (TextView) mContentView.findViewById(R.id.tv_navbar_fav);
		navbarText.setText(r.getString(R.string.doorstatus));
		
		ToggleButton toggle = (ToggleButton) mContentView.findViewById(R.id.tgbtn_navbar_right); 
		int length = 0; 

		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
		// Finds the favourite row for this door id and the current user. Single quotes in the user
		// name are doubled so they stay inside the SQL literal. Any matching row counts as a
		// favourite.
		Cursor cTemp = db.searchEntry(true, "Doors" , new String[]{
				"_id"
		}, "_id" + "=" + doorID + " AND " + "username" + " = '" + String.valueOf(StaticDatas.curUser).replace("'", "''") + "'", null, null, null, null, null);
		db.close();		
		length = cTemp.getCount();
		cTemp.close();
		// With the listener removed, setChecked here cannot call addToFav or deleteFromFav. A new
		// listener is attached once the state is set.
		toggle.setOnCheckedChangeListener(null); 
		if(length > 0){
			toggle.setChecked(true);
		}else{
			toggle.setChecked(false);
		}
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						addToFav();
					else
						deleteFromFav();
				}
		}); 
		ImageView iv = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
		if(length > 0){
			iv.setImageResource(R.drawable.ic_star_blue);
		}else{
			iv.setImageResource(R.drawable.ic_star_grey);
		}
		
		TextView tv = (TextView) mContentView.findViewById(R.id.tv_fav_title);
		tv.setText(door.getName());
		
		tv = (TextView) mContentView.findViewById(R.id.tv_fav_subtitle);
    	iv = (ImageView) mContentView.findViewById(R.id.iv_fav_subtitle);
    	
    	Log.d(TAG, "door.getLockStatus()="+door.getLockStatus());
    	// Only status 0 is drawn as locked. Every other value is drawn as unlocked.
    	if(door.getLockStatus() == 0){
    		tv.setText(r.getString(R.string.locked));
    		iv.setImageResource(R.drawable.ic_lock_blue);
    	}else{
    		tv.setText(r.getString(R.string.unlocked));
    		iv.setImageResource(R.drawable.ic_lock_grey);
    	}
    	tv = (TextView) mContentView.findViewById(R.id.tv_fav_description);
    	iv = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
    	// Here only reader value 1 is drawn as enabled. onComponentStateRequestFinished instead
    	// draws only 0 as disabled.
    	if(door.getReader() == 1){
    		tv.setText(r.getString(R.string.readerenable));
    		iv.setImageResource(R.drawable.ic_ball_green);
    	}
    	else{
    		tv.setText(r.getString(R.string.readerdisable));
    		iv.setImageResource(R.drawable.ic_ball_red);
    	}
		iv = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
		
    	// Open status 0 is closed and 1 is open. Any other value shows the disconnected icon.
    	if(door.getOpenStatus() == 0){
    		iv.setImageResource(R.drawable.ic_door_close);
    	}else if(door.getOpenStatus() == 1){
    		iv.setImageResource(R.drawable.ic_door_open);
    	}else{
    		iv.setImageResource(R.drawable.ic_door_disconnect);
    	}
    	
    	// Each redraw restores the timed-unlock button label and empties the duration field.
    	Button btn = (Button) mContentView.findViewById(R.id.btn_unlock_set);
    	btn.setText(r.getString(R.string.tamporaryunlock));
    	editTimer = (EditText)mContentView.findViewById(R.id.btn_unlock_time);
    	editTimer.setText("");
    	// Removing before adding keeps a single registration of the watcher, however often
    	// refreshDoor runs.
    	editTimer.removeTextChangedListener(mTextWatcher);
    	editTimer.addTextChangedListener(mTextWatcher);
    	
	    ToggleButton lockToggle = (ToggleButton) mContentView.findViewById(R.id.tgbtn_doorstatus_lock);
	    // The lock toggle is optional in the layout, so it is only synced when present.
	    if (lockToggle != null) {
	    	lockToggle.setOnCheckedChangeListener(null);
	        lockToggle.setChecked(door.getLockStatus() == 0);
	    	lockToggle.setOnCheckedChangeListener(mCheckListener);
	    }
	    
	    ToggleButton readerToggle = (ToggleButton) mContentView.findViewById(R.id.tgbtn_doorstatus_reader);
	    readerToggle.setOnCheckedChangeListener(null);
	    readerToggle.setChecked(door.getReader() == 1);
	    readerToggle.setOnCheckedChangeListener(mReaderListener);
	}
	
	/**
	 * Stores the door id, name and current user in the local "Doors" table. insertEntry's -1 is
	 * treated as failure. Only a successful insert turns the star blue and notifies the activity.
	 */
	public void addToFav(){
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		
		ContentValues value = new ContentValues();
		value.put("_id", door.getId());
		value.put("name", door.getName());
		value.put("username", StaticDatas.curUser);
		
        db.open(1);
        long result = db.insertEntry("Doors", value);
        db.close();
        
        ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
        if(result != -1){
        	image.setImageResource(R.drawable.ic_star_blue);
        	mListener.OnDoorStatusChanged();
        }
	}
	
	/**
	 * Removes the row matching this door id and the current user, using the same quote doubling as
	 * refreshDoor's lookup. The star goes grey and the activity is told only when deleteEntry
	 * reports true.
	 */
	public void deleteFromFav(){
	    
         DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
         db.open(1);
         boolean result = db.deleteEntry("Doors",
                 "_id"	+ "=" + door.getId() +
                 " AND " +
                  "username" + " = '" + String.valueOf(StaticDatas.curUser).replace("'", "''") + "'"
                 );
		db.close();
		
		ImageView image = (ImageView) mContentView.findViewById(R.id.iv_fav_title);
        if(result){
        	image.setImageResource(R.drawable.ic_star_grey);
        	mListener.OnDoorStatusChanged();
        }
	}
	
	/**
	 * Server codes are shared by every command: 0 means success and triggers a state refresh, 1
	 * shows nothing, 2 shows the security-restricted alert, and any other code shows an error
	 * toast. A request that cannot be sent is reported by doOperation; the toggle commands then
	 * redraw the door as it was.
	 */
	public void lockDoor(View v){
		// LOCK makes the state callback resync the lock toggle from the server's lock status.
		op = OperationType.LOCK;
		try {
			int code = this.doOperation("LockDoor", StaticDatas.SessionKey, door.getId()+"");
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door)
								 + " " + r.getString(R.string.locked) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door)
						 + " " + r.getString(R.string.locked) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshDoor();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When isMakeToast is false, every message and alert is suppressed, except doOperation's
	 * no-connection alert. A successful unlock still refreshes the state.
	 */
	public void unlockDoor(View v, boolean isMakeToast){
		op = OperationType.UNLOCK;
		try {
			int code = this.doOperation("UnlockDoor", StaticDatas.SessionKey, door.getId()+"");
			if(code == 0){//success
				if(isMakeToast)
					Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) 
										+ " " + r.getString(R.string.unlocked) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    if(isMakeToast)
			        Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				if(isMakeToast)
					Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) 
										+ " " + r.getString(R.string.unlocked)  + " " 
										+ r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshDoor();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a one-time access pulse. Unlike the toggle commands, an IOException here triggers no
	 * redraw; the command comes from a plain button, so no toggle has to be put back.
	 */
	public void oneAccessUnlock(View v){
		op = OperationType.ONETIMEACCESS;
		try {
			int code = this.doOperation("OneTimeAccess", StaticDatas.SessionKey, door.getId()+"");
			// Logs the raw server code for every pulse attempt.
			Log.d("DOORSTATUSFRAGMENT", "oneAccessUnlock code="+code);
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) 
									+ " " + r.getString(R.string.pulsed) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) 
						+ " " + r.getString(R.string.pulsed)  + " " 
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
	 * Returns the door to its schedule. Because BACKTOSCHEDULE is one of the lock-related ops, the
	 * refresh resyncs the lock toggle.
	 */
	public void backToSchedule(View v){
		op = OperationType.BACKTOSCHEDULE;
		try {
			int code = this.doOperation("DoorBackToSchedule", StaticDatas.SessionKey, door.getId()+"");
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door)
									+ " " + r.getString(R.string.inschedule) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door)
						+ " " + r.getString(R.string.inschedule)  + " " 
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
	 * Reads an h:m:s duration, checks it and turns it into seconds for scheduleUnlock. Every
	 * rejected input shows the same interval alert, whose listener empties the field when the
	 * alert is dismissed.
	 */
	public void setTimer(View v){
		// Focus is cleared and the keyboard hidden first, so the typed text is final before it is
		// parsed.
		if(editTimer.isFocused()){
			editTimer.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTimer.getWindowToken(), 0);
		}
		EditText btn = (EditText) mContentView.findViewById(R.id.btn_unlock_time);
		// split drops trailing empty parts: "1:2:" gives two parts and is rejected by the length
		// check.
		String[] times = btn.getText().toString().split(":");
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				editTimer.setText("");
			}
		};
		
		try{
			// Minutes and seconds may each be 0..60, with 60 allowed. Hours have no range check of
			// their own and are limited only by the total below.
			if(times.length != 3 || Integer.parseInt(times[2]) < 0 || Integer.parseInt(times[2]) > 60
						|| Integer.parseInt(times[1]) < 0 || Integer.parseInt(times[1]) > 60)
			{
				Utils.showSimpleAlert(getActivity(), listener, null, getResources().getString(R.string.msg_error_optemp_interval));
				return;
			}
			// For example, "0:10:30" gives 0*3600 + 10*60 + 30 = 630 seconds, which is accepted.
			unlockDelay = Integer.parseInt(times[0])*3600 + Integer.parseInt(times[1])*60 + Integer.parseInt(times[2]);
			
			// The total must be 1..32767 seconds. "9:10:08" gives 33008 and is rejected, and
			// "0:0:0" or a negative hour such as "-1:0:0" falls below 1.
			if(unlockDelay < 1 || unlockDelay > 32767){
				Utils.showSimpleAlert(getActivity(), listener, null, getResources().getString(R.string.msg_error_optemp_interval));
				return;
			}
		}catch(Exception ex){
			Log.d(TAG, ex.getMessage());
			Utils.showSimpleAlert(getActivity(), listener, null, getResources().getString(R.string.msg_error_optemp_interval));
			return;
		}
		scheduleUnlock(unlockDelay, times);
	}
	
	/**
	 * Sends the delay in seconds as an extra argument. On success the toast echoes the parts as
	 * typed, so "0:10:30" shows 0h 10m 30s. An IOException triggers no redraw, since this command
	 * moves no toggle.
	 */
	public void scheduleUnlock(int delay, String[] times){
		op = OperationType.UNLOCK_TEMP;
		try {
			int code = this.doOperation("TemporarilyUnlockDoor", StaticDatas.SessionKey, door.getId() + "", delay);
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.msg_door_temp_unlock) + " " 
								 + times[0] + "h " + times[1] +"m "+ times[2] + "s",
								 Toast.LENGTH_SHORT);
				
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) + " " 
						+ r.getString(R.string.tamporaryunlock) + " " 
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
	 * Called from the reader toggle. On an IOException, refreshDoor puts the toggle back to the
	 * cached reader state.
	 */
	public void enableReader(){
		op = OperationType.ENABLE_READER;
		try {
			int code = this.doOperation("EnableReader", StaticDatas.SessionKey, door.getId() + "");
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) + " " 
								+ r.getString(R.string.readerenable) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) + " " 
								+ r.getString(R.string.readerenable)  + " " 
								+ r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshDoor();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The mirror of enableReader. The same server codes apply, and the same redraw follows an
	 * IOException.
	 */
	public void disableReader(){
		op = OperationType.DISABLE_READER;
		try {
			int code = this.doOperation("DisableReader", StaticDatas.SessionKey, door.getId() + "");
			if(code == 0){//success
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) + " " 
										+ r.getString(R.string.readerdisable) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			}
			else if(code == 1){ // no message for this code
				
			}
			else if(code == 2){
			    Utils.showSimpleAlert(getActivity(), null, this.getResources().getString(R.string.msg_securityrestricted));
			}
			else{//error
				Utils.makeToast(getActivity().getApplication(), r.getString(R.string.door) + " " 
								+ r.getString(R.string.readerdisable)  + " " 
								+ r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshDoor();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread for 500 ms, then asks the server for this door's state. The array
	 * holds the endpoint, a query with an empty type, the door id and the session key, and the
	 * method "GET".
	 */
	public void refreshUI(){
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String[] url = new String[]{
				StaticDatas.WebServiceUrl + "ComponentsStates",
				"type=&ids="+door.getId()+"&sdKey="+StaticDatas.SessionKey, 
				"GET"};
		// The handler is given the door object, and this fragment receives the result in
		// onComponentStateRequestFinished or onComponentStateRequestFailed.
		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.DOOR, new ComponentStateXmlHandler("door", door), this).execute(url);
	}

	/**
	 * Redraws the status views from the door fields as filled by the state reply. As in
	 * refreshDoor, an open status other than 0 or 1 shows the disconnected icon.
	 */
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		ImageView iv = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol); 
		TextView tv = (TextView) mContentView.findViewById(R.id.tv_fav_subtitle);
		TextView tv2 = (TextView) mContentView.findViewById(R.id.tv_fav_description);
		ImageView iv1 = (ImageView) mContentView.findViewById(R.id.iv_fav_subtitle);
		ImageView iv2 = (ImageView) mContentView.findViewById(R.id.iv_fav_description);
		
		Resources r = getResources();
		if(door.getLockStatus() == 0){
    		tv.setText(r.getString(R.string.locked));
    		iv1.setImageResource(R.drawable.ic_lock_blue);
    	}else{
    		tv.setText(r.getString(R.string.unlocked));
    		iv1.setImageResource(R.drawable.ic_lock_grey);
    	}

    	if(door.getOpenStatus() == 0){
    		iv.setImageResource(R.drawable.ic_door_close);
    	}else if(door.getOpenStatus() == 1){
    		iv.setImageResource(R.drawable.ic_door_open);
    	}else{
    		iv.setImageResource(R.drawable.ic_door_disconnect);
    	}

    	// Only 0 is drawn as disabled here, so a reader value other than 0 or 1 shows as enabled
    	// after a refresh.
    	if(door.getReader() == 0){
    		tv2.setText(r.getString(R.string.readerdisable));
    		iv2.setImageResource(R.drawable.ic_ball_red);
    	}
    	else{
    		tv2.setText(r.getString(R.string.readerenable));
    		iv2.setImageResource(R.drawable.ic_ball_green);
    	}
    	
    	// Lock-related commands resync only the lock toggle, and reader commands only the reader
    	// toggle. With op still NULL, as after setContent's first request, neither toggle is
    	// touched; refreshDoor has already set them.
    	if(op == OperationType.UNLOCK_TEMP
    			|| op == OperationType.UNLOCK
    			|| op == OperationType.LOCK
    			|| op == OperationType.BACKTOSCHEDULE
    			|| op == OperationType.ONETIMEACCESS
    	){
    		ToggleButton tb = (ToggleButton) mContentView.findViewById(R.id.tgbtn_doorstatus_lock);
    		if(tb != null)
    		{
    			// With the listener detached, setChecked cannot send a new command. The listener
    			// is attached again right after.
    			tb.setOnCheckedChangeListener(null);
    			tb.setChecked(door.getLockStatus() == 0);
    			tb.setOnCheckedChangeListener(mCheckListener);
    		}
    	}else if(op == OperationType.ENABLE_READER || op == OperationType.DISABLE_READER){
    		ToggleButton tb = (ToggleButton) mContentView.findViewById(R.id.tgbtn_doorstatus_reader);
    		tb.setOnCheckedChangeListener(null);
    		tb.setChecked(door.getReader() == 1);
    		tb.setOnCheckedChangeListener(mReaderListener);
    	}
    	
    	// notify the listener
    	mListener.OnDoorStatusChanged();
	}

	/**
	 * On a failed request nothing is redrawn, so the views keep what refreshDoor or the last reply
	 * drew.
	 */
	public void onComponentStateRequestFailed() {
		
	}
}
