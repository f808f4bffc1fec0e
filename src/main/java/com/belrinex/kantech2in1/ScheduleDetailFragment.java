/*
 * Edits one schedule: a name in two languages and a bounded set of weekly time intervals, each
 * with start and end minutes, seven day flags and four holiday flags. The hosting activity must
 * implement ScheduleDetailListener. setContent either starts a blank schedule or asks the host to
 * load one, and the host delivers it back through refreshSchedule. Interval rows are inflated into
 * a LinearLayout whose child index equals the interval's position in listIntervals, and pickers
 * and dialogs write straight into those KTInterval objects. Saving serializes the intervals to XML
 * and hands it to the host, and scheduleChanged compares the current XML with a baseline snapshot.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.objects.KTInterval;
import com.belrinex.kantech2in1.objects.KTSchedule;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class ScheduleDetailFragment extends Fragment {

	/**
	 * The hosting activity, set in onAttach; every load, save, delete and list-refresh request
	 * goes through it.
	 */
	ScheduleDetailListener mListener;
	View mContentView;
	
	/**
	 * Schedule last delivered through refreshSchedule; deleteSchedule takes the id from here for
	 * an existing schedule.
	 */
	KTSchedule thisSchedule;
	/**
	 * Working intervals; for the first curIntervalLen entries, entry i is bound to child row i of
	 * the interval layout.
	 */
	ArrayList<KTInterval> listIntervals;
	
	/**
	 * Number of intervals the loaded schedule arrived with; list positions below it are tagged
	 * Modified in the XML and later ones Added.
	 */
	int originLength = 0;
	/**
	 * Slot limit: 20 when StaticDatas.extendableSchedule is set, otherwise 4; also the count the
	 * modification XML pads its intervals up to.
	 */
	int INTERVAL_LENGTH;
	
	/**
	 * Only logged and reset to 0 by the time listeners.
	 */
	int currentDialogID = 0;
	/**
	 * Number of interval rows currently shown; addInterval raises it, and refreshScheduleInfo sets
	 * it to the count of loaded intervals that have a day.
	 */
	int curIntervalLen;
	/**
	 * Set to 1 when a load is requested and to 2 on save.
	 */
	int relogMode = 0;
	
	/**
	 * Baseline XML: built from the blank form for a new schedule, or after a load for an existing
	 * one; scheduleChanged compares against it and generateXMLForModification patches it.
	 */
	String scheduleXML;
	boolean isNew;
	String scheduleID;
	String curSiteID;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement ScheduleDetailListener fails here with a
		// ClassCastException, so the fragment can't attach.
		try {
			mListener = (ScheduleDetailListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listIntervals = new ArrayList<KTInterval>();
		// Recomputed in clearDatas so that a change of the flag between schedules takes effect.
		INTERVAL_LENGTH = (StaticDatas.extendableSchedule) ? 20:4;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Every later view lookup goes through mContentView, so setContent and the refresh methods
		// need onCreateView to have run first.
		mContentView = inflater.inflate(R.layout.schedule_detail_view, null);
		Button button, btn_delete;
		ImageButton btn_interval;
		Resources r = this.getResources();
		
		TextView text = (TextView)mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.schedule));
		
		button = (Button)mContentView.findViewById(R.id.btn_navbar_right);
		button.setVisibility(View.INVISIBLE);
		
		button = (Button)mContentView.findViewById(R.id.btn_save_schedule);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSchedule();
			}
		});
		
		btn_delete = (Button)mContentView.findViewById(R.id.btn_delete_schedule);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSchedule();
			}
		});
		
		btn_interval = (ImageButton)mContentView.findViewById(R.id.ib_scheduledetail_addinterval);
		btn_interval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addInterval(v);
			}
		});
		return mContentView;
	}
	
	/**
	 * index is the row's position. Checking fills 00:00 and 24:00, locks both fields and stores 0
	 * and 1440 minutes in the interval; unchecking only unlocks the fields, leaving the stored
	 * times as they were.
	 */
	private void allDayChanged(CompoundButton buttonView, boolean isChecked, int index) {
		
		LinearLayout list = (LinearLayout)mContentView.findViewById(R.id.ll_scheduledetail_intevals);
		RelativeLayout layout = (RelativeLayout)list.getChildAt(index);
		
		EditText start = (EditText)layout.findViewById(R.id.et_time_start);
		EditText end = (EditText)layout.findViewById(R.id.et_time_end);
		
		KTInterval interval = listIntervals.get(index);
		
		if(isChecked){
			start.setText("00:00");
			end.setText("24:00");
			
			start.setEnabled(false);
			end.setEnabled(false);
			
			interval.setStartTime(ScheduleDetailFragment.changeToPostTime("00:00"));
			interval.setEndTime(ScheduleDetailFragment.changeToPostTime("24:00"));
		}else{
			
			start.setEnabled(true);
			end.setEnabled(true);
		}
	}

	public static interface ScheduleDetailListener {
		public void refreshSchedule(String scheduleID);
		public void refreshScheduleList();
		public void saveSchedule(String scheduleID, String scheduleXML);
		public void deleteSchedule(String scheduleID);
	}
	
	/**
	 * Fields are set before clearDatas because it reads isNew to decide between a blank row and an
	 * empty list.
	 */
	public void setContent(boolean ifNew, String id, String siteID) {
		
		isNew = ifNew;
		scheduleID = id;
		curSiteID = siteID;
		
		clearDatas();
		
		if(!isNew){
			// The rows of an existing schedule appear only later, when the host calls
			// refreshSchedule.
			initSchedule();
		}else{
			// The baseline comes from the blank form, so scheduleChanged reports false until the
			// user edits something.
			scheduleXML = generateXMLForCreation();
		}
	}
	
	private boolean isTimeValid(String origin){
		
		return isTimeValid(origin, null);
	}
	
	/**
	 * True only when origin splits into exactly two parts on ':'. When base is given and its
	 * minutes exceed origin's, an alert is shown and false returned; for example, base "10:30" and
	 * origin "09:00" give 630 > 540. Callers here pass no base, so only the shape check applies to
	 * them.
	 */
	private boolean isTimeValid(String origin, String base){
		
		boolean result = false;
		
		String[] temp = origin.split(":");
		Resources r = this.getResources();
		
		if(temp.length == 2){
			
			if(base != null){
				
				String[] temp1 = base.split(":");
				
				if(temp.length == 2){
					if(Integer.parseInt(temp1[0])*60 + Integer.parseInt(temp1[1]) > 
											Integer.parseInt(temp[0])*60 + Integer.parseInt(temp[1])){
				
						Utils.showSimpleAlert(getActivity(), null, r.getString(R.string.msg_endtime_value_invalid));
						
						return result;
					}
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * An empty side returns true because there is nothing to compare yet. Otherwise it is true
	 * when the start hour is lower, or the hours match and the start minute is lower.
	 * "09:45"/"10:00" gives true; "10:30"/"10:15" and equal times give false; input that is not
	 * two parts gives false.
	 */
	private boolean isEndTimeBiggerThanStartTime(String start, String end){
		
		boolean result = false;
		
		if(start.equals("") || end.equals("")){
			
			result = true;
			return result;
		}
		
		String []time1 = start.split(":");
		String []time2 = end.split(":");
		
		if(time1.length == 2 && time2.length == 2) {
			
			if(Integer.parseInt(time1[0]) <= Integer.parseInt(time2[0])){
	
				if(Integer.parseInt(time1[0]) != Integer.parseInt(time2[0]) 
															|| Integer.parseInt(time1[1]) < Integer.parseInt(time2[1]))	
					result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Converts "HH:MM" to total minutes as a string: "08:30" becomes 8*60+30 = "510". Input with
	 * fewer than two parts throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public static String changeToPostTime(String origin){
		
		String result = "";
		int[] times = new int[2];
		String[] temp = origin.split(":");
		times[0] = Integer.parseInt(temp[0]);
		times[1] = Integer.parseInt(temp[1]);
		result = (""+( times[0]*60 + times[1] ));
		
		Log.i("ssssss", "post time " + result);
		
		return result;
	}
	
	/**
	 * Inverse of changeToPostTime with zero padding: "510" gives 8 h 30 min, so "08:30"; "1440"
	 * gives "24:00", the value refreshIntervals checks to detect all-day.
	 */
	public static String changeToShowTime(String origin){
		
		int[] times = new int[2];
		times[0] = Integer.parseInt(origin)/60;
		times[1] = Integer.parseInt(origin)%60;
		
		String timeH = ( times[0] < 10 ) ? ( "0" +times[0]) : (""+ times[0]);
		String timeM = ( times[1] < 10 ) ? ( "0" +times[1]) : (""+ times[1]);
		
		String result = timeH + ":" + timeM;
		
		return result;
	}
	
	
	/**
	 * Joins the names of the set flags, each followed by a space, and returns "" when none is set;
	 * flag i maps to entry i of the week_days array, so that array must be at least as long as
	 * days.
	 */
	private String strOfDays(boolean[] days){
		
		String result = "";
		
		String[] dayStrs = getResources().getStringArray(R.array.week_days);
		for(int i=0; i<days.length; i++){
			if(days[i]){
				result += dayStrs[i];
				result += " ";
			}
		}
		
		return result;
	}
	
	/**
	 * Same as strOfDays, but over the holidays string array.
	 */
	private String strOfHolidays(boolean[] days){
		
		String result = "";
		
		String[] dayStrs = getResources().getStringArray(R.array.holidays);
		for(int i=0; i<days.length; i++){
			if(days[i]){
				result += dayStrs[i];
				result += " ";
			}
		}
		
		return result;
	}
	
	/**
	 * Shows week days followed by holidays in one multi-choice list, so combined index i past the
	 * week days maps to holiday i minus the week-day count; with 7 week days, index 8 maps to
	 * holidays[1]. Ticks go into a local copy and reach the interval only on OK; Cancel discards
	 * them.
	 */
	private void showSelectDaysDialog(View v, final int position){
		
		final Button button = (Button)v;
		
		final Resources r = this.getResources();
		final String[] items1 = r.getStringArray(R.array.week_days);
		final String[] items2 = r.getStringArray(R.array.holidays);
		
		final String items[] = new String [items1.length + items2.length];
		
		for(int i=0; i<items1.length; i++)
			items[i] = items1[i];
		
		for(int i=0; i<items2.length; i++)
			items[items1.length + i] = items2[i];
		
		final boolean[] states = new boolean[ items1.length + items2.length ];
		final KTInterval interval = listIntervals.get(position);
		
		// Reads as many day flags as week_days has entries, so the interval's days array must be
		// at least that long.
		for(int i=0; i<items1.length; i++)
			states[i] = interval.getDays()[i];
		
		for(int i=items1.length; i<items1.length + items2.length; i++)
			states[i] = interval.getHolidays()[i-items1.length];
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		
		builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int position, boolean state) {
				states[position] = state;
			}
		});
		builder.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				// Fetched by position when OK is pressed, so it is whatever interval occupies that
				// slot at that moment.
				KTInterval aInterval = listIntervals.get(position);
				boolean[] state1 = new boolean[items1.length];
				boolean[] state2 = new boolean[items2.length];
				
				for(int i=0; i<items1.length; i++)
					state1[i] = states[i];
				
				for(int i=0; i<items2.length; i++)
					state2[i] = states[items1.length + i];
				
				aInterval.setDays(state1);
				aInterval.setHolidays(state2);
				
				// The row's button shows the chosen day names followed by the holiday names.
				button.setText(strOfDays(state1) + strOfHolidays(state2));
			}
		});
		builder.setNegativeButton(r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.show();
		
	}
	
	/**
	 * The picker always opens at 00:00 in 24-hour mode, whatever the field currently shows.
	 */
	private void createTimeDialogWithListener(TimePickerDialog.OnTimeSetListener timeListener){
		
		TimePickerDialog dialog = new TimePickerDialog(getActivity(),timeListener, 0, 0, true);
		
		dialog.show();
	}

	/**
	 * Pads listIntervals up to INTERVAL_LENGTH with blank intervals (times "0", 7 day and 4
	 * holiday flags all false) whose IntervalID is position+1. A new schedule starts from an empty
	 * list; an existing one appends after its loaded entries, so 3 loaded with 4 slots adds one
	 * blank with ID "4". A list already at the limit gets nothing. Blanks have no flags, so both
	 * XML builders skip them.
	 */
	private void initIntervals(){
		
		int start, end = INTERVAL_LENGTH;
		
		if(isNew){
			listIntervals = new ArrayList<KTInterval>();
			start = 0;
		}else{
			start = listIntervals.size();
		}
		
		for(int i=start; i<end; i++){
			
			KTInterval obj = new KTInterval();
			
			obj.setStartTime("0");
			obj.setEndTime("0");
			boolean[] days = new boolean[7];
			boolean[] holidays = new boolean[4];
			
			obj.setDays(days);
			obj.setHolidays(holidays);
			obj.setIntervalID("" + (i+1));
			listIntervals.add(obj);
		}
	}

	/**
	 * Tag for the field-click debug logs.
	 */
	private String TAG = "ScheduleDetailFragment";

	/**
	 * Inflates one row, binds its day button, time fields and all-day toggle to position, and
	 * appends it to the layout. Since rows are appended and later looked up by child index,
	 * callers must add positions in increasing order from 0.
	 */
	private void addIntervalView(final int position) {
		
		Log.e("SHCEDULE", "addIntervalView");
		
		LayoutInflater layoutInflator = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout layout = (LinearLayout)mContentView.findViewById(R.id.ll_scheduledetail_intevals);
		RelativeLayout interval = (RelativeLayout) layoutInflator.inflate(R.layout.interval_view, null);
				
		
		View.OnClickListener dayListener = new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				
				showSelectDaysDialog(v, position);
			}
		};
		
		Button dayButton = (Button) interval.findViewById(R.id.btn_day);
		dayButton.setOnClickListener(dayListener);
		
		final EditText editStart = (EditText)interval.findViewById(R.id.et_time_start);
		final EditText editEnd = (EditText)interval.findViewById(R.id.et_time_end);
		
		// Zero-pads the picked time and, if it is not before the end field's time, alerts and
		// keeps the old value; otherwise it updates the field and stores the minutes in this row's
		// interval.
		final TimePickerDialog.OnTimeSetListener timeListenerStart = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				
				Log.i("ssaaaaaaa","cur = "+currentDialogID);
				
				String hourOfDay = (hour < 10) ? "0"+hour:""+hour;
				String minute = (min < 10) ? "0"+min:""+min;
				
				if(isTimeValid(hourOfDay+":"+minute)){
	
					// An empty end field passes, so the start can be set first.
					if( !isEndTimeBiggerThanStartTime(hourOfDay+":"+minute, editEnd.getText().toString()) ){
						
						// fired limits the alert to one per field click; each click on either
						// field resets it.
						if(!fired){
							fired = true;
							Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_enddate_smaller_than_startdate));
						}
						return ;
					}
					
					editStart.setText(hourOfDay+":"+minute);
					KTInterval interval = listIntervals.get(position);
					interval.setStartTime(ScheduleDetailFragment.changeToPostTime(hourOfDay+":"+minute));
					currentDialogID = 0;
				}
			}
		};
		
		// Editing is done through the picker that this click opens.
		editStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.d(TAG, "editStart clicked");
				
				fired = false;
				createTimeDialogWithListener(timeListenerStart);
			}
		});
		
		final TimePickerDialog.OnTimeSetListener timeListenerEnd = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				
				Log.i("ssaaaaaaa","cur = "+currentDialogID);
				
				String hourOfDay = (hour < 10) ? "0"+hour:""+hour;
				String minute = (min < 10) ? "0"+min:""+min;
				
				if(isTimeValid(hourOfDay+":"+minute)){
					
					// Mirror of the start check: the picked end must be after the start field's
					// time, and an empty start passes.
					if( !isEndTimeBiggerThanStartTime(editStart.getText().toString(), hourOfDay+":"+minute) ){
						
						if(!fired){
							fired = true;
							Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_enddate_smaller_than_startdate));
						}
						return ;
					}
					
					editEnd.setText(hourOfDay+":"+minute);
					
					KTInterval interval = listIntervals.get(position);
					interval.setEndTime(ScheduleDetailFragment.changeToPostTime(hourOfDay+":"+minute));
					
					currentDialogID = 0;
				}
			}
		};
		
		editEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "editEnd clicked");
				
				fired = false;
				createTimeDialogWithListener(timeListenerEnd);
			}
		});
		
		
		// Routes toggling of this row's all-day button to allDayChanged with the row's position.
		CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				allDayChanged(buttonView, isChecked, position);
				
			}
		};
		
		ToggleButton tb_allday = (ToggleButton)interval.findViewById(R.id.tb_allday);
		tb_allday.setOnCheckedChangeListener(checkBoxListener);
		
		layout.addView(interval);
		
		// Adding the row for the last slot hides the divider and the add button and its label, so
		// no further rows can be requested.
		if(position == INTERVAL_LENGTH-1){
			mContentView.findViewById(R.id.v_interval_line).setVisibility(View.INVISIBLE);
			ImageButton ib = (ImageButton)mContentView.findViewById(R.id.ib_scheduledetail_addinterval);
			ib.setVisibility(View.GONE);
			TextView text = (TextView)mContentView.findViewById(R.id.tv_scheduledetail_addinterval);
			text.setVisibility(View.GONE);
		}
	}
	
	private boolean fired;
	
	/**
	 * Clears focus from both name fields, then adds the row at the new count minus one, but only
	 * while the count is at most INTERVAL_LENGTH. With 4 slots and 3 rows, a click makes the count
	 * 4 and adds row 3, the last slot, which hides the add control.
	 */
	public void addInterval(View v) {
		
		Log.e("SHCEDULE", "addInterval");
		EditText edit = (EditText)mContentView.findViewById(R.id.et_name_en);
		edit.clearFocus();
		edit = (EditText)mContentView.findViewById(R.id.et_name_fr);
		edit.clearFocus();
		
		curIntervalLen ++;
		if(curIntervalLen <= INTERVAL_LENGTH) {
			addIntervalView(curIntervalLen - 1);
		}
	}
	
	/**
	 * Asks the host for the schedule; refreshSchedule then fills the form once the host passes a
	 * KTSchedule in.
	 */
	private void initSchedule(){
		
		relogMode = 1;
		mListener.refreshSchedule(scheduleID);
	}
	
	
	/**
	 * Shows the French name field and hides the English one when the default locale's display
	 * language is "français", and the reverse otherwise.
	 */
	private void initNameByLang(){
		
		String lang = Locale.getDefault().getDisplayLanguage();
		LinearLayout linearLayout;
		linearLayout = (LinearLayout)mContentView.findViewById(R.id.ll_name_fr);
		LinearLayout ll_en = (LinearLayout)mContentView.findViewById(R.id.ll_name_en);
		
		if(lang.equals("fran\u00e7ais")){
			ll_en.setVisibility(View.GONE);
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			linearLayout.setVisibility(View.GONE);
			ll_en.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Fills the form from thisSchedule: sets both names, moves flagless intervals behind the shown
	 * ones, builds rows for the rest, pads to the slot limit, fills the rows and then snapshots
	 * the baseline XML.
	 */
	public void refreshScheduleInfo(){
		
		EditText edit = (EditText)mContentView.findViewById(R.id.et_name_en);
		edit.setText(thisSchedule.getName());
		
		edit = (EditText)mContentView.findViewById(R.id.et_name_fr);
		edit.setText(thisSchedule.getSecondName());
		
		curIntervalLen = listIntervals.size();
		
		// Intervals with no day or holiday selected are not shown
		boolean [] deletes = new boolean[listIntervals.size()];		
		for(int k=0; k<listIntervals.size(); k++){
			
			boolean[] days = listIntervals.get(k).getDays();
			boolean[] holidays = listIntervals.get(k).getHolidays();
			boolean isDelete = true;
			
			for(int v=0; v<days.length; v++){
				
				if(days[v]){
					isDelete = false;
					break;
				}
				
			}
			
			for(int v=0; v<holidays.length; v++){
				
				if(holidays[v]){
					isDelete = false;
					break;
				}
			}
			
			if(isDelete){
				deletes[k] = true;
				continue;
			}
			
			deletes[k] = false;
		}
		
		// Each interval without a day or holiday is moved to the end of the list, so that the rows
		// shown, the first curIntervalLen positions, hold the intervals that have days.
		for(int i=deletes.length-1; i>=0; i--){
			
			// Walking backwards keeps the indexes of entries not yet visited stable. For [A, empty
			// B, C, empty D], i=3 moves D to the end, i=1 turns the list into [A, C, D, B], and
			// curIntervalLen drops from 4 to 2.
			if(deletes[i]) {
				curIntervalLen --;
				listIntervals.add(listIntervals.remove(i));
			}
		}
		
		for(int i=0; i<curIntervalLen; i++){
			addIntervalView(i);
		}
		
		// Padding has to happen before the snapshot below, and refreshIntervals fills only the
		// shown rows.
		initIntervals();
		refreshIntervals();
		
		// This patches whatever scheduleXML holds at this point, such as text given through
		// setScheduleXML, or a creation template when it is null; the result becomes the baseline
		// for scheduleChanged.
		scheduleXML = generateXMLForModification();
		
	}
	
	/**
	 * For each shown row, sets the day label and the start and end text converted by
	 * changeToShowTime. Rows reading 00:00 to 24:00 get the all-day toggle checked, which calls
	 * allDayChanged and stores the same 0 and 1440, and both fields are locked.
	 */
	private void refreshIntervals(){
		
		LinearLayout layout = (LinearLayout)mContentView.findViewById(R.id.ll_scheduledetail_intevals);
		
		for(int i=0; i<curIntervalLen; i++){
			
			RelativeLayout interval = (RelativeLayout) layout.getChildAt(i);
			
			Button btn = (Button)interval.findViewById(R.id.btn_day);
			btn.setText(strOfDays(listIntervals.get(i).getDays())
					+ strOfHolidays(listIntervals.get(i).getHolidays()));
			
			EditText editStart = (EditText)interval.findViewById(R.id.et_time_start);
			editStart.setText(ScheduleDetailFragment.changeToShowTime(listIntervals.get(i).getStartTime()));
			EditText editEnd = (EditText)interval.findViewById(R.id.et_time_end);
			editEnd.setText(ScheduleDetailFragment.changeToShowTime(listIntervals.get(i).getEndTime()));
		
			
			if(editStart.getText().toString().equals("00:00") && editEnd.getText().toString().equals("24:00")){
				
				ToggleButton tb_allday = (ToggleButton)interval.findViewById(R.id.tb_allday);
				tb_allday.setChecked(true);
				
				editStart.setEnabled(false);
				editEnd.setEnabled(false);
			}
		}
		
		layout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Drops every row and hides the list until refreshIntervals shows it again.
	 */
	private void resetIntervals() {
		
		LinearLayout layout = (LinearLayout)mContentView.findViewById(R.id.ll_scheduledetail_intevals);
		layout.removeAllViewsInLayout();
		layout.setVisibility(View.GONE);
	}
	
	/**
	 * Empties both names, recomputes the slot limit and shows the add control again. A new
	 * schedule gets one row at position 0 plus a padded list, so row 0 binds to a blank interval;
	 * an existing one gets an empty list of rows that waits for the load.
	 */
	private void clearDatas(){
		
		EditText edit = (EditText)mContentView.findViewById(R.id.et_name_en);
		edit.setText("");
		
		edit = (EditText)mContentView.findViewById(R.id.et_name_fr);
		edit.setText("");
		
		INTERVAL_LENGTH = (StaticDatas.extendableSchedule) ? 20:4;
		
		// The add control that the last slot of the schedule shown before hid is shown again.
		mContentView.findViewById(R.id.v_interval_line).setVisibility(View.VISIBLE);
		mContentView.findViewById(R.id.ib_scheduledetail_addinterval).setVisibility(View.VISIBLE);
		mContentView.findViewById(R.id.tv_scheduledetail_addinterval).setVisibility(View.VISIBLE);
		
		// The row is created before initIntervals fills the list, which works because building it
		// only captures the position.
		if(isNew){
			LinearLayout list = (LinearLayout)mContentView.findViewById(R.id.ll_scheduledetail_intevals);
			list.removeAllViewsInLayout();
			curIntervalLen = 1;
			addIntervalView(curIntervalLen-1);
			
			initIntervals();
		}
		else resetIntervals();
	}
	
	
	/**
	 * Replaces the baseline that scheduleChanged compares against and generateXMLForModification
	 * patches.
	 */
	public void setScheduleXML(String xml){
		
		scheduleXML = xml;
	}
	
	/**
	 * Entry point for a loaded schedule. originLength is taken before refreshScheduleInfo reorders
	 * and pads the list, so it counts only the loaded intervals.
	 */
	public void refreshSchedule(KTSchedule schedule){
		
		thisSchedule = schedule;
		listIntervals = thisSchedule.getListIntervals();
		
		originLength = listIntervals.size();
		refreshScheduleInfo();
	}
	
	/**
	 * Plain string comparison, so any difference in the generated text counts as a change.
	 */
	public boolean scheduleChanged(){
		
		if(generateNewXml().equals(scheduleXML)) {
			
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * True when at least one day or holiday flag is set; the times play no part. Intervals failing
	 * this are left out of both XML builders.
	 */
	private boolean isIntervalValid(KTInterval interval){
		
		boolean result = false;
		boolean[] days = interval.getDays();
		boolean[] holidays = interval.getHolidays();
		
		for(int i=0; i<days.length; i++){
			
			if(days[i]){
				result = true;
				break;
			}
		}
		
		for(int i=0; i<holidays.length; i++){
			
			if(holidays[i]){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private String generateNewXml(){
		
		return isNew ? generateXMLForCreation() : generateXMLForModification();
	}
	
	/**
	 * Builds the whole document by concatenation. The names are XML-escaped, while the site id and
	 * times are inserted as they are. Valid intervals are numbered 1, 2, … in list order, skipping
	 * the empty ones, and all are marked Added, as is the schedule itself, whose ID is 0.
	 */
	private String generateXMLForCreation(){
		
		this.getResources();
		
		String newXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		newXml += "<Schedule xmlns=\"http://schemas.datacontract.org/2004/07/Kantech.SmartLinkSDK\">";
		newXml += "<GatewaySiteID xmlns=\"\">" + curSiteID +"</GatewaySiteID>";
		
		EditText edit = (EditText)mContentView.findViewById(R.id.et_name_en);
		newXml += "<PrimaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</PrimaryName>";
		
		edit = (EditText)mContentView.findViewById(R.id.et_name_fr);
		newXml += "<SecondaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</SecondaryName>";
		
		newXml += "<AllValid xmlns=\"\">False</AllValid>";
		newXml += "<Extended xmlns=\"\">" + (StaticDatas.extendableSchedule ? "True":"False") + "</Extended>";
		
		String newStr = "";
		int index = 1;
		for(int i=0; i<listIntervals.size(); i++){
			
			KTInterval aInterval = listIntervals.get(i);
			if(!isIntervalValid(aInterval))
				continue;
			
			String aIntervalStr = "<ScheduleInterval>";
			aIntervalStr += "<IntervalID>"+ index +"</IntervalID>";
			aIntervalStr += "<StartTime>"+ aInterval.getStartTime() +"</StartTime>";
			aIntervalStr += "<EndTime>"+ aInterval.getEndTime() +"</EndTime>";
			
			// In the days array index 0 is Monday and index 6 is Sunday, but the XML lists Sunday
			// first.
			aIntervalStr += "<Sunday>" + (aInterval.getDays()[6]?"True":"False") + "</Sunday>";
			aIntervalStr += "<Monday>" + (aInterval.getDays()[0]?"True":"False") + "</Monday>";
			aIntervalStr += "<Tuesday>" + (aInterval.getDays()[1]?"True":"False") + "</Tuesday>";
			aIntervalStr += "<Wednesday>" + (aInterval.getDays()[2]?"True":"False") + "</Wednesday>";
			aIntervalStr += "<Thursday>" + (aInterval.getDays()[3]?"True":"False") + "</Thursday>";
			aIntervalStr += "<Friday>" + (aInterval.getDays()[4]?"True":"False") + "</Friday>";
			aIntervalStr += "<Saturday>" + (aInterval.getDays()[5]?"True":"False") + "</Saturday>";
			
			
			aIntervalStr += "<Holiday1>" + (aInterval.getHolidays()[0]?"True":"False") + "</Holiday1>";
			aIntervalStr += "<Holiday2>" + (aInterval.getHolidays()[1]?"True":"False") + "</Holiday2>";
			aIntervalStr += "<Holiday3>" + (aInterval.getHolidays()[2]?"True":"False") + "</Holiday3>";
			aIntervalStr += "<Holiday4>" + (aInterval.getHolidays()[3]?"True":"False") + "</Holiday4>";
			
			aIntervalStr += "<Session>Kantech.SmartLinkSDK.OperatorSession</Session><ID>-1</ID>";
			aIntervalStr += "<State>Added</State>";
			
			aIntervalStr += "</ScheduleInterval>";
			
			newStr += aIntervalStr;
			index ++;
		}
		
		newXml += "<Intervals xmlns=\"\">"+ newStr +"</Intervals>";
		
		newXml += "<Session xmlns=\"\">Kantech.SmartLinkSDK.OperatorSession</Session>";
		newXml += "<ID xmlns=\"\">0</ID>";
		newXml += "<State xmlns=\"\">Added</State>";
		
		newXml += "</Schedule>";
		
		return newXml;
	}
	
	/**
	 * Edits the baseline text instead of rebuilding it. It replaces the two name elements, the
	 * Intervals element and the top-level state, each from the first opening tag through the first
	 * closing tag, so each element is expected to appear once.
	 */
	private String generateXMLForModification(){
		
		this.getResources();
		
		if(scheduleXML == null) {
			
			scheduleXML = generateXMLForCreation();
		}
		
		String newXml = scheduleXML;
		
		String oldStr;
		
		EditText edit = (EditText)mContentView.findViewById(R.id.et_name_en);
		// When the baseline lacks this opening tag, the primary name is left as it was.
		if(newXml.indexOf("<PrimaryName xmlns=\"\">") != -1){
			
			oldStr = newXml.substring(newXml.indexOf("<PrimaryName xmlns=\"\">"), 
					newXml.indexOf("</PrimaryName>") + ("</PrimaryName>").length());
			
			newXml = newXml.replace(oldStr, "<PrimaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</PrimaryName>");
		}
		
		edit = (EditText)mContentView.findViewById(R.id.et_name_fr);
		
		if(newXml.indexOf("<SecondaryName xmlns=\"\">") != -1){
			
			oldStr = newXml.substring(newXml.indexOf("<SecondaryName xmlns=\"\">"), 
					newXml.indexOf("</SecondaryName>") + ("</SecondaryName>").length());
			
			newXml = newXml.replace(oldStr, "<SecondaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</SecondaryName>");
		}else if(newXml.indexOf("<SecondaryName xmlns=\"\"/>") != -1){
			
			oldStr = newXml.substring(newXml.indexOf("<SecondaryName xmlns=\"\"/>"), 
					newXml.indexOf("<SecondaryName xmlns=\"\"/>") + ("<SecondaryName xmlns=\"\"/>").length());
			
			newXml = newXml.replace(oldStr, "<SecondaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</SecondaryName>");
			
		}
		
		// Valid intervals are renumbered from 1, and their state comes from list position: with
		// originLength 3 and valid entries at positions 0 and 4, IDs 1 and 2 are tagged Modified
		// and Added.
		String newStr = "";
		int index = 1;
		for(int i=0; i<listIntervals.size(); i++){
			
			KTInterval aInterval = listIntervals.get(i);
			if(!isIntervalValid(aInterval))
				continue;
			
			String aIntervalStr = "<ScheduleInterval>";
			aIntervalStr += "<IntervalID>"+ index +"</IntervalID>";
			aIntervalStr += "<StartTime>"+ aInterval.getStartTime() +"</StartTime>";
			aIntervalStr += "<EndTime>"+ aInterval.getEndTime() +"</EndTime>";
			
			aIntervalStr += "<Sunday>" + (aInterval.getDays()[6]?"True":"False") + "</Sunday>";
			aIntervalStr += "<Monday>" + (aInterval.getDays()[0]?"True":"False") + "</Monday>";
			aIntervalStr += "<Tuesday>" + (aInterval.getDays()[1]?"True":"False") + "</Tuesday>";
			aIntervalStr += "<Wednesday>" + (aInterval.getDays()[2]?"True":"False") + "</Wednesday>";
			aIntervalStr += "<Thursday>" + (aInterval.getDays()[3]?"True":"False") + "</Thursday>";
			aIntervalStr += "<Friday>" + (aInterval.getDays()[4]?"True":"False") + "</Friday>";
			aIntervalStr += "<Saturday>" + (aInterval.getDays()[5]?"True":"False") + "</Saturday>";
			
			aIntervalStr += "<Holiday1>" + (aInterval.getHolidays()[0]?"True":"False") + "</Holiday1>";
			aIntervalStr += "<Holiday2>" + (aInterval.getHolidays()[1]?"True":"False") + "</Holiday2>";
			aIntervalStr += "<Holiday3>" + (aInterval.getHolidays()[2]?"True":"False") + "</Holiday3>";
			aIntervalStr += "<Holiday4>" + (aInterval.getHolidays()[3]?"True":"False") + "</Holiday4>";
			
			
			aIntervalStr += "<Session>Kantech.SmartLinkSDK.OperatorSession</Session><ID>-1</ID>";
			
			if(i < originLength)
				aIntervalStr += "<State>Modified</State>";
			else
 				aIntervalStr += "<State>Added</State>";
			aIntervalStr += "</ScheduleInterval>";
			newStr += aIntervalStr;
			index ++;
		}
		
		// Fill the remaining slots up to INTERVAL_LENGTH with empty intervals
		for(int i = index - 1; i < INTERVAL_LENGTH; i++){
			
			// Padding starts at the number of valid intervals written. With 2 written and 4 slots
			// it adds IDs 3 and 4 with zero times and every flag False; here the state test uses
			// the slot number, not a list position.
			String aIntervalStr = "<ScheduleInterval>";
			aIntervalStr += "<IntervalID>"+ (i+1) +"</IntervalID>";
			aIntervalStr += "<StartTime>0</StartTime>";
			aIntervalStr += "<EndTime>0</EndTime>";
			
			aIntervalStr += "<Sunday>False</Sunday>";
			aIntervalStr += "<Monday>False</Monday>";
			aIntervalStr += "<Tuesday>False</Tuesday>";
			aIntervalStr += "<Wednesday>False</Wednesday>";
			aIntervalStr += "<Thursday>False</Thursday>";
			aIntervalStr += "<Friday>False</Friday>";
			aIntervalStr += "<Saturday>False</Saturday>";
			
			aIntervalStr += "<Holiday1>False</Holiday1>";
			aIntervalStr += "<Holiday2>False</Holiday2>";
			aIntervalStr += "<Holiday3>False</Holiday3>";
			aIntervalStr += "<Holiday4>False</Holiday4>";
			
			aIntervalStr += "<Session>Kantech.SmartLinkSDK.OperatorSession</Session><ID>-1</ID>";
			
			if(i < originLength)
				aIntervalStr += "<State>Modified</State>";
			else
				aIntervalStr += "<State>Added</State>";
			
			aIntervalStr += "</ScheduleInterval>";
			
			newStr += aIntervalStr;
		}
		
		// The whole old Intervals element is swapped for the regenerated one.
		if(newXml.indexOf("<Intervals xmlns=\"\">") != -1){
			
			oldStr = newXml.substring(newXml.indexOf("<Intervals xmlns=\"\">"), 
					newXml.indexOf("</Intervals>") + ("</Intervals>").length());
			
			newXml = newXml.replace(oldStr, "<Intervals xmlns=\"\">"+ newStr +"</Intervals>");
			
		}
	
		
		
		// Only the attribute form of the top-level State matches, so the plain State elements
		// inside the intervals stay untouched. Unchanged is checked only when no Added is present.
		if(newXml.indexOf("<State xmlns=\"\">Added</State>")!= -1){
			
			newXml = newXml.replace("<State xmlns=\"\">Added</State>", "<State xmlns=\"\">Modified</State>");
		}else if(newXml.indexOf("<State xmlns=\"\">Unchanged</State>")!= -1){
			
			newXml = newXml.replace("<State xmlns=\"\">Unchanged</State>", "<State xmlns=\"\">Modified</State>");
		}
		
		return newXml;
	}
	
	/**
	 * A new schedule is sent with id "0" and creation XML, an existing one with its id and
	 * modification XML; the baseline is not updated here.
	 */
	public void saveSchedule() {
		
		relogMode = 2;
		
		if(isNew)
			addNewSchedule();
		else
			updateSchedule();
		
	}
	
	private void addNewSchedule() {
		
		String newXml = generateXMLForCreation();
		mListener.saveSchedule("0", newXml);
	}
	
	private void updateSchedule() {
		
		String newXml = generateXMLForModification();
		mListener.saveSchedule(scheduleID, newXml);
	}
	
	/**
	 * After confirmation, an existing schedule is deleted by the host using thisSchedule's id,
	 * while an unsaved one only has the host refresh the list. An IllegalStateException from the
	 * host is caught and printed, and Cancel does nothing.
	 */
	public void deleteSchedule(){
		
		final Resources r = this.getResources();
		final AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();
		alertDialog.setMessage(r.getString(R.string.msg_delete_schedule));
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.ok), new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        try {
	          if (!ScheduleDetailFragment.this.isNew)
	          {
	        	  mListener.deleteSchedule(thisSchedule.getId());
	          }
	          else {
	        	  
	        	  mListener.refreshScheduleList();
	          }

	        } catch (IllegalStateException e) {
	          e.printStackTrace();
	        }
	      }
	    });
	    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

	    alertDialog.show();
	}
	
}
