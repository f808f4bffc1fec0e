/*
 * Collects a report choice, an output format, a start and an end date-time and an email address,
 * checks them, and hands the host activity a query string to send. The host must implement
 * ReportListener: updateData asks it for the reports, and refreshReport fills the report spinner
 * from such a list. Tapping a date field opens a date dialog and then a time dialog. The current
 * field tells the chained dialogs which field they fill, and refreshDateTime resets it to 0. The
 * picked strings survive recreation through the saved state, and sendReport uses them for both the
 * order check and the payload.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrinex.kantech2in1.objects.KTReport;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Ids passed to createDateDialog: DATE_DIALOG_ID_1 edits the start field and DATE_DIALOG_ID_2
	 * the end field.
	 */
	static final int DATE_DIALOG_ID_1 = 0;
	static final int DATE_DIALOG_ID_2 = 1;
	
	Spinner sp_report,sp_format; 
	EditText etStart,etEnd,etEmail;
	
	ReportListener mListener;
	
	/**
	 * Dates are stored unpadded as year/month/day, with a zero-based month 2 stored as "3". Times
	 * are stored as hour:minute:0, so 9 h 5 min becomes "9:5:0". curReportID and curFormat come
	 * from the spinners.
	 */
	String curReportID ,startDate,endDate,startTime,endTime,curFormat,pickedDate;
	/**
	 * 0 means no field is being edited, 1 the start field and 2 the end field.
	 */
	int current=0;
	
	ArrayList<KTReport> listReports;
	String[] listFormats;
	
	//////// access to /////////
	public interface ReportListener{
		public void requestReport();   
		public void OnSendReport(String data);     
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("RERERERD", "on attach!!!");
        try {
        	mListener = (ReportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The date fields get their text back from their own saved state; the picked values with it.
		if(savedInstanceState != null){
			startDate = savedInstanceState.getString("startDate");
			startTime = savedInstanceState.getString("startTime");
			endDate = savedInstanceState.getString("endDate");
			endTime = savedInstanceState.getString("endTime");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("startDate", startDate);
		outState.putString("startTime", startTime);
		outState.putString("endDate", endDate);
		outState.putString("endTime", endTime);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the navbar title is set and its right button hidden when
		// present.
		View mContentView = inflater.inflate(R.layout.reports_view, null);
		Resources r = getResources();
		
		TextView text = (TextView)mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.send_report));
		
		Button btn = (Button)mContentView.findViewById(R.id.btn_navbar_right);
		if(btn != null)
			btn.setVisibility(View.GONE);
		
		sp_report = (Spinner)mContentView.findViewById(R.id.sp_report_report);
		
		sp_format = (Spinner)mContentView.findViewById(R.id.sp_report_format);
		etStart = (EditText)mContentView.findViewById(R.id.et_report_start);
		etStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared on every tap so createTimeDialog may open one time dialog for this pick.
				timeDialogCreated = false;
				createDateDialog(DATE_DIALOG_ID_1);
			}
		});		
		etEnd = (EditText)mContentView.findViewById(R.id.et_report_end);
		etEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeDialogCreated = false;
				createDateDialog(DATE_DIALOG_ID_2);
			}
		});	
		etEmail = (EditText)mContentView.findViewById(R.id.et_report_email);
		
		//// format combobox /////
		listFormats = getResources().getStringArray(R.array.report_format);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.white_spinner_textview_center, listFormats);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_format.setAdapter(dataAdapter);
		sp_format.setOnItemSelectedListener(this);
		
		Button btnSend = (Button)mContentView.findViewById(R.id.btn_report_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendReport();
			}
		});
		
		return mContentView;	
	}
	
	/**
	 * Only asks the host; refreshReport is what fills the report spinner from a list.
	 */
	public void updateData(){
		mListener.requestReport();
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth){
	        	// Kept until a time is set, so that a time dialog closed without a time leaves the
	        	// stored date as the field shows it. onTimeSet stores it in the field that current
	        	// names.
	        	pickedDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
	        	// Chained straight from the date pick; timeDialogCreated keeps this to one time
	        	// dialog per tap.
	        	createTimeDialog();  
	        }
	};
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	        new TimePickerDialog.OnTimeSetListener() {
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        	// Set by createDateDialog: 1 means the start field is being edited and 2 the end
	        	// field. Any other value drops the picked date and time.
	        	if(current == 1){
	        		startDate = pickedDate;
	        		startTime = hourOfDay + ":" + minute + ":0";  
	        	}
	        	else if(current == 2){
	        		endDate = pickedDate;
	        		endTime = hourOfDay + ":" + minute + ":0"; 
	        	}
	        	// Shows the new value in the field that current names, then sets current back to
	        	// 0.
	        	refreshDateTime();
	        }
	};
	
	/**
	 * Set once a time dialog is shown and cleared by each date-field tap, so a repeated onDateSet
	 * cannot open a second time dialog.
	 */
	private boolean timeDialogCreated;
	private String TAG = "ReportFragment";
	
	@SuppressWarnings("deprecation")
	private void createDateDialog(int id) {
	    DatePickerDialog dialog = null;
	    final Calendar c = Calendar.getInstance();
		Date today = new Date(System.currentTimeMillis());
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
	    switch (id) {
	    case DATE_DIALOG_ID_1:
	    	current = 1;
	    	dialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
	    	 dialog.setTitle(getResources().getString(R.string.start_date));
	    	break;
	    case DATE_DIALOG_ID_2:
	    	current = 2;
	    	dialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
	    	dialog.setTitle(getResources().getString(R.string.end_date));
	    	break;
	    }
	    dialog.show();
	}
	
	/**
	 * The start time dialog opens at 00:00 and the end time dialog at the current hour and minute,
	 * both in 24-hour mode.
	 */
	private void createTimeDialog(){
		if(!timeDialogCreated){
			Log.d(TAG, "createTimeDialog()");
			TimePickerDialog dialog = null;
			if (current == 1) {
				dialog = new TimePickerDialog(getActivity(), mTimeSetListener, 0, 0, true);
			}
			else if (current == 2) {
				final Calendar c = Calendar.getInstance();
		        int hour = c.get(Calendar.HOUR_OF_DAY);
		        int minute = c.get(Calendar.MINUTE);
				dialog = new TimePickerDialog(getActivity(), mTimeSetListener, hour, minute, true);
			}
			timeDialogCreated = true;
			dialog.show();
		}
	}
		    
    /**
     * Pads only the time for display: stored "9:5:0" shows as "09:05:00" after the unpadded date.
     * Resetting current stops a later time pick, made without a new date dialog, from changing
     * either field.
     */
    private void refreshDateTime(){
    	if(current == 1){
    		String date = startDate + " " + convertToSendTime(startTime);
    		etStart.setText(date);
    	}
    	else if(current == 2){
    		String date = endDate + " " + convertToSendTime(endTime);
    		etEnd.setText(date);
    	}
    	current = 0;
    }
    
    /**
     * Returns null unless the text splits into exactly three parts on "/". An empty field splits
     * into one part, and sendReport uses that null as "empty". Month and day are padded to two
     * digits and the parts are joined with no separator, so the year then "3" then "5" gives the
     * year followed by "0305".
     */
    private String convertToSendDate(String original){
		String rs = null;
		String[] date = original.split("/");
		if(date.length != 3){}
		else{	
			if(date[1].length() < 2){
				date[1] = "0"+date[1];
			}
			if(date[2].length() < 2){
				date[2] = "0"+date[2];
			}
			rs = date[0]+date[1]+date[2];
		}
			
		return rs;
	}
	
	/**
	 * Returns null unless there are exactly three parts. Each part is padded to two digits and
	 * rejoined with colons: "9:5:0" becomes "09:05:00".
	 */
	private String convertToSendTime(String original){
		String rs = null;
		String[] date = original.split(":");
		if(date.length != 3){}
		else{	
			if(date[0].length() < 2){
				date[0] = "0"+date[0];
			}
			if(date[1].length() < 2){
				date[1] = "0"+date[1];
			}
			if(date[2].length() < 2){
				date[2] = "0"+date[2];
			}
			rs = date[0]+ ":"+date[1]+":"+date[2];
		}
			
		return rs;
	}
		
	/**
	 * Passes any string that contains "@". Otherwise it shows the invalid-email alert and returns
	 * false.
	 */
	public boolean isEmailValid(String email){
		boolean rs = false;
		if(!email.contains("@"))
		{
			rs = false;
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_email_invalid));
		}
		else {rs = true;}
		return rs;
	}
	
	/**
	 * Reads the stored date and time strings, not the text fields, and returns true only when the
	 * start is strictly earlier than the end. Equal date-times or a malformed part count give
	 * false.
	 */
	public boolean isEndDateTimeValid(){
		boolean rs = false;
		String[] dateEnd = endDate.split("/");
		String[] dateStart = startDate.split("/");
		if(dateStart.length != 3 || dateEnd.length != 3){}
		else{
			// yyyymmdd as a number, so dates compare across months and years
			int dayStart = Integer.parseInt(dateStart[0])*10000+Integer.parseInt(dateStart[1])*100+Integer.parseInt(dateStart[2]);
			int dayEnd = Integer.parseInt(dateEnd[0])*10000+Integer.parseInt(dateEnd[1])*100+Integer.parseInt(dateEnd[2]);
			if(dayStart < dayEnd){
				rs = true;				
			}
			else if(dayStart == dayEnd){
				// On the same day the comparison falls to seconds of the day: "9:5:0" is
				// 9*3600+5*60 = 32700.
				String[] timeEnd = endTime.split(":");
				String[] timeStart = startTime.split(":");
				if(timeStart.length != 3 || timeEnd.length != 3){}
				else{
					int totalSStart = Integer.parseInt(timeStart[0])*60*60+Integer.parseInt(timeStart[1])*60+Integer.parseInt(timeStart[2]);
					int totalSEnd = Integer.parseInt(timeEnd[0])*60*60+Integer.parseInt(timeEnd[1])*60+Integer.parseInt(timeEnd[2]);
					if(totalSStart < totalSEnd){
						rs = true;
					}
				}
			}
		}
		return rs;
	}
	
	public void sendReport(){		
		// Drops the email focus and hides the keyboard first, so the alerts below are not covered.
		if(etEmail.isFocused()){
			etEmail.clearFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		}
		// The text fields are only checked for presence here; the payload is built from the stored
		// strings. The checks run in order and only the first failing one shows its alert.
		String sendStartDate = convertToSendDate(etStart.getText().toString());
		String sendEndDate = convertToSendDate(etEnd.getText().toString());
		if(sendStartDate == null){
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_startdate_empty));
		}
		else if(sendEndDate == null){
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_enddate_empty));
		}
		else if(!isEndDateTimeValid()){
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_enddate_smaller_than_startdate));
		}
		else if(!Utils.checkEmail(etEmail.getText().toString())){	
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_email_invalid));
		}
		else{
			// The values are joined into a query string, with the email encoded so that it
			// arrives as typed. curReportID stays null until the report spinner reports a
			// selection.
			String data = "sdKey="+StaticDatas.SessionKey +"&reportID="+curReportID+"&startDate="+convertToSendDate(startDate)+
					"&endDate="+convertToSendDate(endDate)+"&startTime="+convertToSendTime(startTime)+"&endTime="+convertToSendTime(endTime)+
					"&email="+Uri.encode(etEmail.getText().toString())+"&reportFormat="+curFormat;
			mListener.OnSendReport(data);
		}
	}
	
	/**
	 * Replaces the list and lists the names in the same order, so a spinner position indexes
	 * listReports in onItemSelected. An empty list gives an empty spinner and leaves curReportID
	 * as it was.
	 */
	public void refreshReport(ArrayList<KTReport> array){
		this.listReports = array;
		if(listReports.size()>0)
			sp_report.setSelection(0);
		List<String> list = new ArrayList<String>();
		for(int i=0;i<listReports.size();i++){
		  list.add(listReports.get(i).getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.white_spinner_textview_center, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_report.setAdapter(dataAdapter);
		sp_report.setOnItemSelectedListener(this);
	}
	
	public void showReportSucessMsg(){
		Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_report_send_ok));
	}
	
	public void showReportFailMsg(){
		Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_report_send_ko));
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == sp_report){
			curReportID = listReports.get(position).getId();
		}
		else if(parent == sp_format){
			curFormat = listFormats[position];
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
