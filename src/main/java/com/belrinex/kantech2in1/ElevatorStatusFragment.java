/*
 * Shows one elevator's state and lets the user lock or unlock it, grant one-time access, unlock it
 * for a timed interval, return it to schedule, switch its reader, and enable or disable floors.
 * setContent stores the elevator and site, draws the screen at once from that object, and starts
 * an asynchronous state request whose result is redrawn in onComponentStateRequestFinished.
 * Floor-group operations take two steps: a public method records the pending operation in op and
 * opens a chooser over floorGroupList, then the dialog's OK dispatches on op to the private
 * overload that calls the server. Favorites are rows in the local "Elevators" table keyed by
 * elevator id and current user, and the host activity must implement ElevatorStatusListener.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.objects.KTElevator;
import com.belrinex.kantech2in1.objects.KTOperationObject;
import com.belrinex.kantech2in1.operations.OperationStatusFragment;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class ElevatorStatusFragment extends OperationStatusFragment  implements ComponentStateRequestTask.ComponentStateRequestListener {

	private String TAG = "ElevatorStatusFragment";
	/**
	 * The elevator being displayed, set by setContent. refreshUI hands this same object to the XML
	 * handler, and onComponentStateRequestFinished reads its lock, open and reader values
	 * afterwards.
	 */
	private KTElevator elevator;
	View mContentView;
	ElevatorStatusListener mListener;
	Resources r;
	/**
	 * Implemented by the host activity. OnElevatorStatusChanged fires after a favorite is added or
	 * removed and after every finished state refresh; refreshFloorGroups is asked for the site's
	 * floor groups from updateFloorGroups.
	 */
	public interface ElevatorStatusListener {
        public void OnElevatorStatusChanged();
        public void refreshFloorGroups(String siteID);
    }
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ElevatorStatusListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException( activity.toString() + " must implement OnItemSelectedListener!");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getResources();
		floorGroupList = new ArrayList<KTOperationObject>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		mContentView = inflater.inflate(R.layout.operations_door_status, null);
		Resources r = getResources();
		TextView tv;
		tv = (TextView)mContentView.findViewById(R.id.tv_doorstate_lock);
		if (tv != null)
			tv.setText(r.getString(R.string.lock) + "/" + r.getString(R.string.unlock));
		Button button_onetimeaccess =(Button)mContentView.findViewById(R.id.btn_doorstatus_onetimeacess);
		button_onetimeaccess.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				oneAccessUnlock(v);
			}
		});
		Button button_backtoschedule =(Button)mContentView.findViewById(R.id.btn_doorstatus_backtoschedule);
		button_backtoschedule.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToSchedule(v);
			}
		});
		Button btn_unlock_set =(Button)mContentView.findViewById(R.id.btn_unlock_set);	
		btn_unlock_set.setText(r.getString(R.string.tamporaryunlock));
		btn_unlock_set.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimer(v);
			}
		});
		RelativeLayout rl = (RelativeLayout)mContentView.findViewById(R.id.rl_doorstate_enablefloors);
		if (rl != null)
			rl.setVisibility(View.VISIBLE);
		Button button_enablefloors =(Button)mContentView.findViewById(R.id.btn_doorstatus_enablefloors);
		button_enablefloors.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableFloors(v);
			}
		});
		RelativeLayout rl2 = (RelativeLayout)mContentView.findViewById(R.id.rl_doorstate_disablefloors);
		if (rl2 != null)
			rl2.setVisibility(View.VISIBLE);
		Button button_disablefloors =(Button)mContentView.findViewById(R.id.btn_doorstatus_disablefloors);
		button_disablefloors.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableFloors(v);
			}
		});
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Asks the host for floor groups of whatever site setContent or an earlier call stored; on
		// a first resume before setContent this may be null.
		updateFloorGroups(siteID);
	}
	
	/**
	 * Records the site and forwards the request to the host. The resulting list reaches this
	 * fragment only through refreshFloorGroups(ArrayList).
	 */
	public void updateFloorGroups(final String siteID) {
		this.siteID = siteID;
		Log.d(TAG, "siteId=" + this.siteID);
		mListener.refreshFloorGroups(this.siteID);
	}

	/**
	 * refreshUI starts the server request first, then refreshElevator draws immediately from the
	 * current object, so the screen shows cached values until the asynchronous result redraws it.
	 */
	public void setContent(KTElevator aElevator, String siteID) {
		elevator = aElevator;
		this.siteID = siteID;
		refreshUI();
		refreshElevator();
	}

	/**
	 * Keeps the given list itself; the floor-group dialog reads it both for labels and for the IDs
	 * chosen on OK.
	 */
	public void refreshFloorGroups(ArrayList<KTOperationObject> floorGroupListChild) {
		floorGroupList = floorGroupListChild;
	}
	
	/**
	 * Draws the whole screen from the cached elevator object: favorite star and toggle, name, lock
	 * text and icon, reader text and icon, open-state symbol, timer field, and the lock and reader
	 * toggles. The I/O error paths of the lock and reader operations also call it to put the
	 * toggles back to the cached state.
	 */
	private void refreshElevator() {
		String elevatorId = elevator.getId();
		Resources r = getResources();
		TextView navbarTitle = (TextView)mContentView.findViewById(R.id.tv_navbar_fav);
		navbarTitle.setText(r.getString(R.string.elevatorstatus));
		ToggleButton toggle = (ToggleButton)mContentView.findViewById(R.id.tgbtn_navbar_right);
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
		// Counts rows for this elevator and the current user; any count above zero means it is a
		// favorite.
		Cursor cTemp =  db.searchEntry(true, "Elevators", new String[]{"_id"}, "_id=? AND username = ?",
				new String[]{ String.valueOf(elevatorId), String.valueOf(StaticDatas.curUser) }, null, null, null, null);
		db.close();
		int nCount = cTemp.getCount();
		cTemp.close();
		// Detached before setChecked so that restoring the saved favorite state does not call
		// addToFav or deleteFromFav.
		toggle.setOnCheckedChangeListener(null);
		if (nCount > 0) {
			toggle.setChecked(true);
		} else {
			toggle.setChecked(false);
		}
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					addToFav();
				} else {
					deleteFromFav();
				}
			}
		});
		ImageView iconFav = (ImageView)mContentView.findViewById(R.id.iv_fav_title);
		if (nCount > 0)
			iconFav.setImageResource(R.drawable.ic_star_blue);
		else
			iconFav.setImageResource(R.drawable.ic_star_grey);
		TextView title = (TextView) mContentView.findViewById(R.id.tv_fav_title);
		title.setText(elevator.getName());
		TextView subtitle = (TextView)mContentView.findViewById(R.id.tv_fav_subtitle);
		ImageView imgLock = (ImageView)mContentView.findViewById(R.id.iv_fav_subtitle);
		
		// A lock status of 0 means locked; any other value is shown as unlocked.
		if (elevator.getLockStatus() == 0) {
			subtitle.setText(r.getString(R.string.locked));
			imgLock.setImageResource(R.drawable.ic_lock_blue);
		} else {
			subtitle.setText(r.getString(R.string.unlocked));
			imgLock.setImageResource(R.drawable.ic_lock_grey);
		}
		
		subtitle = (TextView)mContentView.findViewById(R.id.tv_fav_description);
		imgLock = (ImageView)mContentView.findViewById(R.id.iv_fav_description);
		if (elevator.getReader() == 1) {
			subtitle.setText(r.getString(R.string.readerenable));
			imgLock.setImageResource(R.drawable.ic_ball_green);
		} else {
			subtitle.setText(r.getString(R.string.readerdisable));
			imgLock.setImageResource(R.drawable.ic_ball_red);
		}
				
		ImageView imgSymbol = (ImageView)mContentView.findViewById(R.id.iv_fav_symbol);
		// Open status 0 shows closed, 1 open, and any other value the disconnected icon.
		if (elevator.getOpenStatus() == 0) {
			imgSymbol.setImageResource(R.drawable.ic_elevator_close);
		} else {
			if (elevator.getOpenStatus() == 1)
				imgSymbol.setImageResource(R.drawable.ic_elevator_open);
			else
				imgSymbol.setImageResource(R.drawable.ic_elevator_disconnect);
		}
		
		editTimer = (EditText)mContentView.findViewById(R.id.btn_unlock_time);
		editTimer.setText("");
		// Removed first, so a page filled again keeps a single watcher.
		editTimer.removeTextChangedListener(mTextWatcher);
		editTimer.addTextChangedListener(mTextWatcher);
		
		// Checked means locked (lock status 0). The listener is removed while setting it so the
		// redraw does not send a lock or unlock request.
		ToggleButton tglbtnDoorStatus = (ToggleButton)mContentView.findViewById(R.id.tgbtn_doorstatus_lock);
		if (tglbtnDoorStatus != null) {
			tglbtnDoorStatus.setOnCheckedChangeListener(null);
			tglbtnDoorStatus.setChecked((elevator.getLockStatus() == 0));
			tglbtnDoorStatus.setOnCheckedChangeListener(mCheckListener);
		}
		// Same pattern for the reader toggle, checked when reader equals 1.
		ToggleButton tglbtnLockReader = (ToggleButton)mContentView.findViewById(R.id.tgbtn_doorstatus_reader);
		tglbtnLockReader.setOnCheckedChangeListener(null);
		tglbtnLockReader.setChecked((elevator.getReader() == 1));
		tglbtnLockReader.setOnCheckedChangeListener(mReaderListener);
	}
	
	/**
	 * Inserts a favorite row for this elevator, user and site. The star turns blue and the host is
	 * notified only when insertEntry does not return -1.
	 */
	public void addToFav() {
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		ContentValues value = new ContentValues();
		value.put("_id", elevator.getId());
		value.put("name", elevator.getName());
		value.put("username", StaticDatas.curUser);
		value.put("siteID", siteID);
		db.open(1);
		long result = db.insertEntry("Elevators", value);
		db.close();
		ImageView iconFav = (ImageView)mContentView.findViewById(R.id.iv_fav_title);
		if (result != -1) {
			iconFav.setImageResource(R.drawable.ic_star_blue);
			mListener.OnElevatorStatusChanged();
		}
	}
	
	public void deleteFromFav() {
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(1);
		// Both values are quoted by sqlEscapeString, so id 12 and user u1 give the clause _id='12'
		// AND username = 'u1'.
		boolean result = db.deleteEntry("Elevators", "_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(elevator.getId())) +
				" AND username = " + DatabaseUtils.sqlEscapeString(String.valueOf(StaticDatas.curUser)));
		db.close();
		ImageView iconFav = (ImageView)mContentView.findViewById(R.id.iv_fav_title);
		// Only a reported deletion greys the star and notifies the host.
		if (result) {
			iconFav.setImageResource(R.drawable.ic_star_grey);
			mListener.OnElevatorStatusChanged();
		}
	}
			
	/**
	 * Reached by checking the lock toggle. Like every operation here, result 0 shows a success
	 * toast and starts a refresh, 1 shows nothing, 2 shows the security-restricted alert, and
	 * anything else shows an error toast.
	 */
	public void lockElevator(View view) {
		op = OperationType.LOCK;
		try {
			int result = doOperation("LockElevatorFloor", StaticDatas.SessionKey, "" + elevator.getId());
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.locked) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.locked) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshElevator();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reached by unchecking the lock toggle; the unlock itself is sent only after a floor group is
	 * chosen in the dialog.
	 */
	public void unlockElevator(View view) {
		Log.e("ELEVATOR", "unlockElevator:view");
		op = OperationType.UNLOCK;
		showFloorGroups();
	}

	/**
	 * isMakeToast only hides the user messages, not doOperation's no-connection alert; on success
	 * refreshUI still runs either way.
	 */
	private void unlockElevator(final String floorGroupID, final boolean isMakeToast) {
		Log.e("ELEVATOR", "unlockElevator:floorGroupID");
		try {
			// Sent as one query string, for example sdKey=K&id=7&floorGroupID=3 for elevator 7 and
			// floor group 3.
			int result = doOperation("UnlockElevatorFloor", 
					"sdKey=" + StaticDatas.SessionKey + 
					"&id=" + elevator.getId() +
					"&floorGroupID=" + floorGroupID);
			if (result == 0) {
				if (isMakeToast)
					Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.unlocked) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				if (isMakeToast)
					Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				if (isMakeToast)
					Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.unlocked) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshElevator();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public void oneAccessUnlock(View view) {
		// Only records the operation; the dialog's OK calls the private overload with the chosen
		// floor group.
		op = OperationType.ONETIMEACCESS;
		showFloorGroups();
	}
	
	private void oneAccessUnlock(final String floorGroupID) {
		// An I/O error here only logs; unlike the toggle-driven operations there is no toggle to
		// put back.
		try {
			int result = doOperation("ElevatorOneTimeAccess", 
					"sdKey=" + StaticDatas.SessionKey + 
					"&id=" + elevator.getId() +
					"&floorGroupID=" + floorGroupID);
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.pulsed) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.pulsed) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
		
	public void backToSchedule(View view) {
		// Acts on the whole elevator, so it skips the floor-group dialog and calls the server
		// directly.
		op = OperationType.BACKTOSCHEDULE;
		try {
			int result = doOperation("ElevatorBackToSchedule", StaticDatas.SessionKey, "" + elevator.getId());
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.inschedule) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.inschedule) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * The hour, minute and second parts of the last entered interval, kept so the success toast
	 * can echo them.
	 */
	private String[] times;
	/**
	 * Scratch total in seconds; it is copied into curDelay only after passing the range check.
	 */
	int unlockDelay = 0;
	/**
	 * The delay sent by scheduleUnlock(String). A rejected entry leaves the previous value
	 * untouched.
	 */
	int curDelay;
	
	/**
	 * Validates the timer text as h:m:s and, when valid, opens the floor-group chooser for a
	 * temporary unlock. Every rejection shows the same interval error, and dismissing that alert
	 * clears the field.
	 */
	public void setTimer(View view) {
		// Hides the soft keyboard if the field still has focus, so it does not stay over the
		// dialog.
		if (editTimer.isFocused()) {
			editTimer.clearFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTimer.getWindowToken(), 0);
		}
		EditText editTime = (EditText)mContentView.findViewById(R.id.btn_unlock_time);
		times = editTime.getText().toString().split(":");
		
		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editTimer.setText("");
			}
		};
		
		try {
			// Needs exactly three parts, with minutes and seconds each from 0 to 60 inclusive;
			// hours are limited only by the total check below.
			if (times.length != 3 || 
					Integer.parseInt(times[2]) < 0 || Integer.parseInt(times[2]) > 60 ||
					Integer.parseInt(times[1]) < 0 || Integer.parseInt(times[1]) > 60) {
				Utils.showSimpleAlert(getActivity(), listner, null, 
						getResources().getString(R.string.msg_error_optemp_interval));
				return;
			} else {
				// Converts to seconds, for example 1:30:15 gives 3600 + 1800 + 15 = 5415.
				unlockDelay = Integer.parseInt(times[0]) * 60 * 60 + 
						Integer.parseInt(times[1]) * 60 +
						Integer.parseInt(times[2]); 
				// The total must be 1 to 32767 seconds, so 0:00:00 fails and 9:06:08, which is
				// 32400 + 360 + 8 = 32768, fails by one.
				if (unlockDelay < 1 || unlockDelay > 32767) {
					Utils.showSimpleAlert(getActivity(), listner, null, 
							getResources().getString(R.string.msg_error_optemp_interval));
					return;
				} else {
					curDelay = unlockDelay;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			Utils.showSimpleAlert(getActivity(), listner, null, 
					getResources().getString(R.string.msg_error_optemp_interval));
			return;
		}
		scheduleUnlock();
	}
		
	/**
	 * Called only after setTimer has stored a valid curDelay; it records the operation and opens
	 * the floor-group chooser.
	 */
	public void scheduleUnlock() {
		Log.e("ELEVATOR", "scheduleUnlock");
		op = OperationType.UNLOCK_TEMP;
		showFloorGroups();
	}
	
	private void scheduleUnlock(final String floorGroupID) {
		Log.e("ELEVATOR", "scheduleUnlock:floorGroupID");
		try {
			int result = doOperation("ElevatorTemporarilyUnlockFloors",
					"sdKey=" + StaticDatas.SessionKey + 
					"&id=" + elevator.getId() +
					"&floorGroupID=" + floorGroupID + 
					"&delay=" + curDelay);
			if (result == 0) {
				// The toast repeats the text the user typed, so an entry of 01:05:00 reads 01h 05m
				// 00s rather than normalized numbers.
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.msg_elevator_temp_unlock) + " " +
						times[0] + "h " +
						times[1] + "m " +
						times[2] + "s", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.tamporaryunlock) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * Driven by checking the reader toggle. An I/O error redraws from the cached object to put the
	 * toggle back.
	 */
	public void enableReader() {
		op = OperationType.ENABLE_READER;
		try {
			int result = doOperation("ElevatorEnableReader", StaticDatas.SessionKey, "" + elevator.getId());
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.readerenable) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.readerenable) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshElevator();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Driven by unchecking the reader toggle, with the same result handling and I/O recovery as
	 * enableReader.
	 */
	public void disableReader() {
		op = OperationType.DISABLE_READER;
		try {
			int result = doOperation("ElevatorDisableReader", StaticDatas.SessionKey, "" + elevator.getId());
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.readerdisable) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.readerdisable) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			refreshElevator();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only records the operation; the request is sent after a floor group is chosen.
	 */
	public void enableFloors(View view) {
		op = OperationType.ENABLE_FLOORS;
		showFloorGroups();
	}
	
	private void enableFloors(final String floorGroupID) {
		// An I/O error only logs here; no toggle state needs restoring.
		try {
			int result = doOperation("ElevatorEnableFloors", 
					"sdKey=" + StaticDatas.SessionKey + 
					"&id=" + elevator.getId() +
					"&floorGroupID=" + floorGroupID);
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.active_floors) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.active_floors) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * Only records the operation; the request is sent after a floor group is chosen.
	 */
	public void disableFloors(View view) {
		op = OperationType.DISABLE_FLOORS;
		showFloorGroups();
	}
	
	private void disableFloors(final String floorGroupID) {
		// Same request shape and result handling as enableFloors, with a different operation name.
		try {
			int result = doOperation("ElevatorDisableFloors", 
					"sdKey=" + StaticDatas.SessionKey + 
					"&id=" + elevator.getId() +
					"&floorGroupID=" + floorGroupID);
			if (result == 0) {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.desactive_floors) + "!", Toast.LENGTH_SHORT);
				refreshUI();
			} else if (result == 1) {
			} else if (result == 2) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_securityrestricted));
			} else {
				Utils.makeToast(getActivity().getApplication() , r.getString(R.string.elevator) + " " + r.getString(R.string.desactive_floors) + " " + r.getString(R.string.error) + "!", Toast.LENGTH_SHORT);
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
	 * Attached to the lock toggle only after its state is set in code, so it fires only on user
	 * changes: checked locks directly, unchecked goes through the floor-group chooser.
	 */
	CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				lockElevator(buttonView);
			} else {
				unlockElevator(buttonView);
			}
		}
	};
	
	/**
	 * Attached to the reader toggle after its state is set in code, so only user changes enable or
	 * disable the reader.
	 */
	CompoundButton.OnCheckedChangeListener mReaderListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				enableReader();
			} else {
				disableReader();
			}
		}
	};
				
	/**
	 * Starts an asynchronous state request for this elevator; the handler writes into the elevator
	 * object and the result arrives at onComponentStateRequestFinished.
	 */
	public void refreshUI() {
		Log.e("ELEVATOR", "refreshUI");
		try {
			// Blocks the calling thread for half a second before sending the request.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Task parameters are the ComponentsStates URL, a query with this elevator's id and the
		// session key, and the HTTP method.
		String[] params = new String[] { 
				StaticDatas.WebServiceUrl + "ComponentsStates",
				"type=&ids=" + elevator.getId()
		+ "&sdKey=" + StaticDatas.SessionKey, "GET" };
		new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.ELEVATOR,
				new ComponentStateXmlHandler("elevator", elevator), this)
				.execute(params);
	}
	
	/**
	 * Builds a single-choice dialog from floorGroupList with the first entry preselected. On OK
	 * the operation stored in op decides which server call gets the chosen ID; LOCK,
	 * BACKTOSCHEDULE and the reader operations never open this dialog.
	 */
	public void showFloorGroups() {
		Log.e("ELEVATOR", "showFloorGroups");
		// Both the dialog labels and the IDs read on OK come from floorGroupList. If it is empty,
		// the dialog has no choices and pressing OK sends nothing.
		String[] items = new String[floorGroupList.size()];
		for (int i = 0; i < floorGroupList.size(); i ++) {
			items[i] = floorGroupList.get(i).getName();
		}
		new AlertDialog.Builder(getActivity())
		.setSingleChoiceItems(items, 0, null)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    	// The position is range-checked because an empty list leaves nothing selected; out
		    	// of range, the dialog closes with no request.
		    	int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		    	if (selectedPosition < 0 || selectedPosition >= floorGroupList.size())
		    		return;
		    	String curFloorGroupID = floorGroupList.get(selectedPosition).getId();
		    	// op is read when OK is pressed, so it holds whichever operation last opened the
		    	// dialog.
		    	if (op == OperationType.UNLOCK) {
		    		unlockElevator(curFloorGroupID, true);
		    	} else if (op == OperationType.ONETIMEACCESS) {
		    		oneAccessUnlock(curFloorGroupID);
		    	} else if (op == OperationType.ENABLE_FLOORS) {
		    		enableFloors(curFloorGroupID);
		    	} else if (op == OperationType.DISABLE_FLOORS) {
		    		disableFloors(curFloorGroupID);
		    	} else if (op == OperationType.UNLOCK_TEMP) {
		    		scheduleUnlock(curFloorGroupID);
		    	}
		    }})
		.show();
	}
	

	/**
	 * Reads the elevator object the handler filled in. As in refreshElevator, an open status other
	 * than 0 or 1 shows the disconnected icon.
	 */
	public void onComponentStateRequestFinished(ComponentStateXmlHandler handler) {
		ImageView iconSymbol = (ImageView) mContentView.findViewById(R.id.iv_fav_symbol);
		TextView subtitle = (TextView) mContentView.findViewById(R.id.tv_fav_subtitle);
		TextView description = (TextView) mContentView.findViewById(R.id.tv_fav_description);
		ImageView imgSubtitle = (ImageView) mContentView.findViewById(R.id.iv_fav_subtitle);
		ImageView imgDescription = (ImageView)mContentView.findViewById(R.id.iv_fav_description);
			
		Resources r = getResources();
		// Uses the same lock rule as refreshElevator: 0 is locked, anything else unlocked.
		if (elevator.getLockStatus() == 0) {
			subtitle.setText(r.getString(R.string.locked));
			imgSubtitle.setImageResource(R.drawable.ic_lock_blue);
		} else {
			subtitle.setText(r.getString(R.string.unlocked));
			imgSubtitle.setImageResource(R.drawable.ic_lock_grey);
		}
		
		if (elevator.getOpenStatus() == 0) {
			iconSymbol.setImageResource(R.drawable.ic_elevator_close);
		} else if (elevator.getOpenStatus() == 1) {
			iconSymbol.setImageResource(R.drawable.ic_elevator_open);
		} else {
			iconSymbol.setImageResource(R.drawable.ic_elevator_disconnect);
		}
		
		// Here only reader 0 shows as disabled, so any other value shows as enabled.
		if (elevator.getReader() == 0) {
			description.setText(r.getString(R.string.readerdisable));
			imgDescription.setImageResource(R.drawable.ic_ball_red);
		} else {
			description.setText(r.getString(R.string.readerenable));
			imgDescription.setImageResource(R.drawable.ic_ball_green);
		}
		
		// Only the toggle tied to the last operation is resynced, with its listener removed so the
		// update sends no request. Floor operations and NULL leave both toggles as they are.
		if (op == OperationType.UNLOCK_TEMP || op == OperationType.UNLOCK || 
				op == OperationType.LOCK || op == OperationType.BACKTOSCHEDULE || op == OperationType.ONETIMEACCESS) {
			ToggleButton tglbtnDoorStatus = (ToggleButton)mContentView.findViewById(R.id.tgbtn_doorstatus_lock);
			if (tglbtnDoorStatus != null) {
				tglbtnDoorStatus.setOnCheckedChangeListener(null);
				tglbtnDoorStatus.setChecked((elevator.getLockStatus() == 0));
				tglbtnDoorStatus.setOnCheckedChangeListener(mCheckListener);
			}
		} else {
			if (op == OperationType.ENABLE_READER ||
					op == OperationType.DISABLE_READER) {
				ToggleButton tglbtnLockReader = (ToggleButton)mContentView.findViewById(R.id.tgbtn_doorstatus_reader);
				tglbtnLockReader.setOnCheckedChangeListener(null);
				tglbtnLockReader.setChecked((elevator.getReader() == 1));
				tglbtnLockReader.setOnCheckedChangeListener(mReaderListener);
			}
		}
		// The host is notified after every finished refresh, whatever operation started it.
		mListener.OnElevatorStatusChanged();
	}

	/**
	 * A failed state request changes nothing, so the screen keeps what was last drawn.
	 */
	public void onComponentStateRequestFailed() {
	}

	String siteID;
	/**
	 * The last operation started from this screen; NULL until the user starts one, and it steers
	 * both the dialog's dispatch and which toggle a refresh resyncs.
	 */
	OperationType op = OperationType.NULL;
	public enum OperationType {
		LOCK,
		UNLOCK,
		ONETIMEACCESS,
		UNLOCK_TEMP,
		BACKTOSCHEDULE,
		ENABLE_READER,
		DISABLE_READER,
		ENABLE_FLOORS,
		DISABLE_FLOORS,
		NULL
	}
	/**
	 * Floor groups offered in the chooser, replaced wholesale by refreshFloorGroups.
	 */
	ArrayList<KTOperationObject> floorGroupList;
}
