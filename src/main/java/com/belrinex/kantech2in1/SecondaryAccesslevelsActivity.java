/*
 * Lets the user edit up to twelve secondary access-level slots for a card and return them to the
 * calling screen. onCreate reads the site's access levels and the card's current secondary levels
 * from the launching intent, fills twelve identical spinners with "none" plus the level names, and
 * wires each end-date field to a shared date picker. initCurrentLevels copies existing entries
 * into the widgets, slot by slot. saveSecondaryLevels reads each slot's spinner, toggle and date
 * field back into a twelve-element list, where null means an empty slot, and returns it with
 * RESULT_OK. The date picker and its listener share currentDateID, which says which field receives
 * the chosen date.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTSecondaryAccessLevel;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SecondaryAccesslevelsActivity extends Activity implements AdapterView.OnItemSelectedListener{
	/**
	 * Stored end date meaning "no date entered": saving writes it when a slot's date field is
	 * empty, and loading shows an empty field when an entry carries exactly this string, so the
	 * two directions stay symmetric only while both compare against this same value.
	 */
	static String defaultDate = "1899\\12\\30";
	/**
	 * Number of slots on the screen; saveSecondaryLevels pads its result list up to this size so
	 * that indices 0 to 11 can be read and replaced without going out of range.
	 */
	public static final int LENGTH = 12;
	/**
	 * Identifiers 1 to 12 map one-to-one to the date fields et_secondary_1 to et_secondary_12;
	 * they are stored in currentDateID when a picker opens and matched in onDateSet when it
	 * closes.
	 */
	static final int DATE_DIALOG_ID_1 = 1;
	static final int DATE_DIALOG_ID_2 = 2;
	static final int DATE_DIALOG_ID_3 = 3;
	static final int DATE_DIALOG_ID_4 = 4;
	static final int DATE_DIALOG_ID_5 = 5;
	static final int DATE_DIALOG_ID_6 = 6;
	static final int DATE_DIALOG_ID_7 = 7;
	static final int DATE_DIALOG_ID_8 = 8;
	static final int DATE_DIALOG_ID_9 = 9;
	static final int DATE_DIALOG_ID_10 = 10;
	static final int DATE_DIALOG_ID_11 = 11;
	static final int DATE_DIALOG_ID_12 = 12;
	
	ArrayList<KTAccessLevel> levels;	// access levels in the site
	ArrayList<KTSecondaryAccessLevel>  curSecondLevels; // current secondary access levels of the card
	
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
    // Runs when the user confirms the picker; it rebuilds the chosen date as a slash-separated
    // string, lets convertDate turn it into the stored backslash form, and writes it into the
    // field chosen by currentDateID.
    public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
    	// DatePicker months count from zero, so one is added; a picked month index of 2 and day 5
    	// produce the parts "3" and "5" here, before convertDate pads them.
    	String dateStr = year + "/" + (monthOfYear+1) +"/" + dayOfMonth;
    	
    	EditText edit = null;
    	// The target field is not passed to the listener; it is recovered from currentDateID,
    	// which createDateDialog set just before showing the dialog, so the most recently opened
    	// picker decides which field is filled.
    	switch(currentDateID){
    	case DATE_DIALOG_ID_1:
			edit = (EditText)findViewById(R.id.et_secondary_1);
			break;
    	case DATE_DIALOG_ID_2:
    		edit = (EditText)findViewById(R.id.et_secondary_2);
    		break;
    	case DATE_DIALOG_ID_3:
    		edit = (EditText)findViewById(R.id.et_secondary_3);
    		break;
    	case DATE_DIALOG_ID_4:
    		edit = (EditText)findViewById(R.id.et_secondary_4);
    		break;
    	case DATE_DIALOG_ID_5:
    		edit = (EditText)findViewById(R.id.et_secondary_5);
    		break;
    	case DATE_DIALOG_ID_6:
    		edit = (EditText)findViewById(R.id.et_secondary_6);
    		break;
    	case DATE_DIALOG_ID_7:
    		edit = (EditText)findViewById(R.id.et_secondary_7);
    		break;
    	case DATE_DIALOG_ID_8:
    		edit = (EditText)findViewById(R.id.et_secondary_8);
    		break;
    	case DATE_DIALOG_ID_9:
    		edit = (EditText)findViewById(R.id.et_secondary_9);
    		break;
    	case DATE_DIALOG_ID_10:
    		edit = (EditText)findViewById(R.id.et_secondary_10);
    		break;
    	case DATE_DIALOG_ID_11:
    		edit = (EditText)findViewById(R.id.et_secondary_11);
    		break;
    	case DATE_DIALOG_ID_12:
    		edit = (EditText)findViewById(R.id.et_secondary_12);
    		break;
    	}
    	// convertDate receives three parts from the line above, so it returns the padded backslash
    	// form here rather than null.
    	edit.setText(convertDate(dateStr));
    }
    }; 
    /**
     * Shared between createDateDialog, which writes it, and onDateSet, which reads it; each new
     * picker overwrites the previous value.
     */
    int currentDateID;
	
    /**
     * Holders for an XML-style opening tag and a per-level element template, both assigned at the
     * end of onCreate.
     */
    String total, one;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above the layout inflation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utils.setScreenOrientation(StaticDatas.isTabletDevice, this);
		
		setContentView(R.layout.secondary_accesslevel_view);
		
		TextView textView = (TextView) findViewById(R.id.tv_navbar);
		textView.setText(getResources().getString(R.string.secondary_accesslevels));
		
		// Site access levels in spinner order; entry i of this list appears at spinner position i
		// + 1 because position 0 is the "none" entry added below.
		levels = getIntent().getParcelableArrayListExtra("ListAcessLevels");
		
		// Position 0 is the "none" choice, and the remaining positions follow levels in order;
		// with levels [A, B, C] the items are none, A, B, C, so position 2 means levels.get(1).
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.none));
		for (int i = 0; i < levels.size(); i++)
			list.add(levels.get(i).getName());

		// One adapter backs all twelve spinners, so every slot offers the same choices and the
		// same position-to-level mapping used by initCurrentLevels and saveSecondaryLevels.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.white_spinner_textview, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner sp = (Spinner) findViewById(R.id.sp_secondary_1);
		sp.setAdapter(dataAdapter);
		sp.setOnItemSelectedListener(this);
		
		Spinner sp1 = (Spinner) findViewById(R.id.sp_secondary_2);
		sp1.setAdapter(dataAdapter);
		sp1.setOnItemSelectedListener(this);
		
		Spinner sp2 = (Spinner) findViewById(R.id.sp_secondary_3);
		sp2.setAdapter(dataAdapter);
		sp2.setOnItemSelectedListener(this);
		
		Spinner sp3 = (Spinner) findViewById(R.id.sp_secondary_4);
		sp3.setAdapter(dataAdapter);
		sp3.setOnItemSelectedListener(this);
		
		Spinner sp4 = (Spinner) findViewById(R.id.sp_secondary_5);
		sp4.setAdapter(dataAdapter);
		sp4.setOnItemSelectedListener(this);
		
		Spinner sp5 = (Spinner) findViewById(R.id.sp_secondary_6);
		sp5.setAdapter(dataAdapter);
		sp5.setOnItemSelectedListener(this);
		
		Spinner sp6 = (Spinner) findViewById(R.id.sp_secondary_7);
		sp6.setAdapter(dataAdapter);
		sp6.setOnItemSelectedListener(this);
		
		Spinner sp7 = (Spinner) findViewById(R.id.sp_secondary_8);
		sp7.setAdapter(dataAdapter);
		sp7.setOnItemSelectedListener(this);
		
		Spinner sp8 = (Spinner) findViewById(R.id.sp_secondary_9);
		sp8.setAdapter(dataAdapter);
		sp8.setOnItemSelectedListener(this);
		
		Spinner sp9 = (Spinner) findViewById(R.id.sp_secondary_10);
		sp9.setAdapter(dataAdapter);
		sp9.setOnItemSelectedListener(this);
		
		Spinner sp10 = (Spinner) findViewById(R.id.sp_secondary_11);
		sp10.setAdapter(dataAdapter);
		sp10.setOnItemSelectedListener(this);
		
		Spinner sp11 = (Spinner) findViewById(R.id.sp_secondary_12);
		sp11.setAdapter(dataAdapter);
		sp11.setOnItemSelectedListener(this);
		
		// Tapping a date field opens a picker instead of relying on typed input; each field passes
		// its own dialog ID so onDateSet knows where to write the result.
		EditText edit = (EditText) findViewById(R.id.et_secondary_1);
		edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_1);
			}
		});
		
		EditText edit1 = (EditText) findViewById(R.id.et_secondary_2);
		edit1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_2);
			}
		});
		
		EditText edit2 = (EditText) findViewById(R.id.et_secondary_3);
		edit2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_3);
			}
		});
		
		EditText edit3 = (EditText) findViewById(R.id.et_secondary_4);
		edit3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_4);
			}
		});
		
		EditText edit4 = (EditText) findViewById(R.id.et_secondary_5);
		edit4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_5);
			}
		});
		
		EditText edit5 = (EditText) findViewById(R.id.et_secondary_6);
		edit5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_6);
			}
		});
		
		EditText edit6 = (EditText) findViewById(R.id.et_secondary_7);
		edit6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_7);
			}
		});
		
		EditText edit7 = (EditText) findViewById(R.id.et_secondary_8);
		edit7.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_8);
			}
		});
		
		EditText edit8 = (EditText) findViewById(R.id.et_secondary_9);
		edit8.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_9);
			}
		});
		
		EditText edit9 = (EditText) findViewById(R.id.et_secondary_10);
		edit9.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_10);
			}
		});
		
		EditText edit10 = (EditText) findViewById(R.id.et_secondary_11);
		edit10.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_11);
			}
		});
		
		EditText edit11 = (EditText) findViewById(R.id.et_secondary_12);
		edit11.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				createDateDialog(DATE_DIALOG_ID_12);
			}
		});
		
		// Opening tag of an XML-like list of card secondary access levels.
		total = "<CardSecondaryAccessLevels>";
		// Per-level element template with five %s slots for site ID, access-level ID, use-end-date
		// flag, end date and state, while the ID element is fixed at -1.
		one  = "<CardSecondaryAccessLevel><GatewaySiteID>%s</GatewaySiteID><AccessLevelID>%s</AccessLevelID><UseEndDate>%s</UseEndDate><EndDate>%s</EndDate><ID>-1</ID><State>%s</State></CardSecondaryAccessLevel>";
		
		// The card's existing secondary levels; this may be absent, in which case the slots keep
		// their layout defaults and saving starts from an all-null list.
		curSecondLevels = getIntent().getParcelableArrayListExtra("CurrentLevels");
		// Must run after the spinners have their adapter and levels is loaded, because the
		// selection index it computes refers to positions in the adapter list built above.
		if (curSecondLevels != null)
			initCurrentLevels(curSecondLevels);
	}

	/**
	 * Opens a date picker preset to the current date, not to the date already in the field, and
	 * records which field it serves.
	 */
	private void createDateDialog(int id) {
		final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // Set before showing the dialog so that onDateSet, which runs later on confirmation, reads
        // the ID of this field.
        currentDateID = id;
        DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        dialog.show();
	}
	
	/**
	 * Turns a slash-separated date into the backslash-separated form used for stored end dates,
	 * padding month and day to two digits; it returns null when the input does not split into
	 * exactly three parts.
	 */
	private String convertDate(String original){
		String res = null;
		
		String[] parts = original.split("/");
		
		// Any input with fewer or more than three slash-separated parts yields null instead of a
		// partial result.
		if (parts.length != 3)
			res = null;
		else{
			// Only one-character parts are padded, so "3" becomes "03" while "11" is left
			// unchanged.
			if (parts[1].length() < 2)
				parts[1] = "0" + parts[1];
			if (parts[2].length() < 2)
				parts[2] = "0" + parts[2];
			
			// The year goes through Integer.parseInt, which drops leading zeros and throws
			// NumberFormatException if the part is not numeric; with the parts "2024", "3" and "5"
			// the result is 2024\03\05.
			res = Integer.parseInt(parts[0]) + "\\" + parts[1] + "\\" + parts[2];
		}
		
		return res;
	}
	
	/**
	 * Copies each existing entry into the widgets of the slot with the same index; entry 0 goes to
	 * the first spinner, toggle and field, up to entry 11, and entries past the twelfth are not
	 * shown.
	 */
	private void initCurrentLevels(ArrayList<KTSecondaryAccessLevel> cur){
		// Each slot is handled only if the list is long enough and the entry is not null, so null
		// gaps leave that slot at its layout defaults.
		if (cur.size() >= 1)	// 1 level
			if (cur.get(0) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(0);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_1);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				// Stays 0, the "none" position, when no site level matches the stored ID, so an
				// entry that refers to an unknown level loads as an empty slot.
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						// The IDs are compared ignoring case, and the match at levels index i is
						// shown at spinner position i + 1 because of the leading "none" item.
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_1);
				// The toggle is only switched on here for the flag "1"; any other value leaves it
				// at its layout default.
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_1);
				// The stored sentinel date is shown as an empty field, and any other value is
				// shown exactly as stored, with no reformatting.
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		// Same steps as the first slot, using entry 1 and the second row of widgets.
		if (cur.size() >= 2)	// 2 levels
			if (cur.get(1) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(1);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_2);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_2);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_2);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 3)	// 3 levels
			if (cur.get(2) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(2);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_3);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_3);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_3);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 4)	// 4 levels
			if (cur.get(3) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(3);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_4);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_4);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_4);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 5)	// 5 levels
			if (cur.get(4) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(4);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_5);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_5);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_5);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 6)	// 6 levels
			if (cur.get(5) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(5);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_6);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_6);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_6);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 7)	// 7 levels
			if (cur.get(6) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(6);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_7);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_7);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_7);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
			
		if (cur.size() >= 8)	// 8 levels
			if (cur.get(7) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(7);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_8);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_8);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_8);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 9)	// 9 levels
			if (cur.get(8) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(8);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_9);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_9);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_9);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 10)	// 10 levels
			if (cur.get(9) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(9);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_10);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_10);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_10);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		if (cur.size() >= 11)	// 11 levels
			if (cur.get(10) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(10);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_11);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_11);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_11);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
		
		// Last slot, entry 11; it is reached only when the list holds at least twelve entries.
		if (cur.size() >= 12)	// 12 levels
			if (cur.get(11) != null){
				KTSecondaryAccessLevel thisLevel = cur.get(11);
				
				Spinner sp = (Spinner) findViewById(R.id.sp_secondary_12);
				// select the level
				String accesslevelID = thisLevel.getAccesslevelID();
				int index = 0;
				for (int i = 0; i < levels.size(); i++)
					if (levels.get(i).getId().equalsIgnoreCase(accesslevelID)){
						index = i + 1;
						break;
					}
				sp.setSelection(index);
				
				// select the checkbox
				ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_12);
				if (thisLevel.getUseEndDate().equals("1"))
					btn.setChecked(true);
				
				// set date
				EditText edit = (EditText) findViewById(R.id.et_secondary_12);
				if (thisLevel.getEndDate().equals(defaultDate))
					edit.setText("");
				else
					edit.setText(thisLevel.getEndDate());
			}
	}

	/**
	 * Builds the result list from the widgets and returns it to the caller; its single View
	 * parameter matches the signature Android needs for a method bound to a layout click
	 * attribute.
	 */
	public void saveSecondaryLevels(View v){
		ArrayList<KTSecondaryAccessLevel> newLevels = new ArrayList<KTSecondaryAccessLevel>();
		
		// Starting from the current entries lets a kept slot reuse its existing object, so fields
		// the screen does not touch, such as ID and state, survive the edit; these are the same
		// objects held in curSecondLevels, changed in place.
		if (curSecondLevels != null)
			newLevels.addAll(curSecondLevels);
		// Pads with nulls up to twelve so the get and set calls below on indices 0 to 11 cannot go
		// out of range; a list already longer than twelve is not trimmed, and the extra entries
		// are returned unchanged.
		for (int i = newLevels.size(); i < LENGTH; i++)
			newLevels.add(i, null);
		
		// level 1
		Spinner sp = (Spinner) findViewById(R.id.sp_secondary_1);
		int position = sp.getSelectedItemPosition();
				
		// Choosing "none" empties the slot by setting null, which drops any existing entry at this
		// index from the result.
		if (position == 0)
			newLevels.set(0, null);
		else{
			KTSecondaryAccessLevel level;
			// A new object is created only for a slot that was empty; otherwise the existing entry
			// is updated.
			if (newLevels.get(0) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(0);
			
			// Every filled slot receives the SiteID extra from the launching intent, replacing any
			// site ID the entry already had.
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			// Spinner position p maps to levels.get(p - 1) because of the "none" item at position
			// 0; position 3 stores the ID of levels.get(2).
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_1);
			// The toggle state is stored as the string flag "1" or "0", the same values
			// initCurrentLevels checks for.
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_1);
			String endDateStr = edit.getText().toString();
			
			// An empty field is saved as defaultDate so every filled slot carries an end date;
			// initCurrentLevels turns it back into an empty field on the next load.
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			// Only entries without an ID get "-1", so an entry loaded with an ID keeps it.
			if (level.getId() == null){
				level.setId("-1");
			}
			
			// Only entries without a state are marked "Added"; an existing entry keeps its
			// previous state even when its level or date changes.
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(0, level); // set level at index 0 (level 0)
		}
		
		// level 2
		Spinner sp1 = (Spinner) findViewById(R.id.sp_secondary_2);
		// Slots 2 to 12 repeat the steps of slot 1, each with its own spinner, toggle, date field
		// and list index.
		position = sp1.getSelectedItemPosition();
		
		if (position == 0)
			newLevels.set(1, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(1) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(1);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_2);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_2);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(1, level); // set level at index 1 (level 1)
		}
				
		// level 3
		Spinner sp2 = (Spinner) findViewById(R.id.sp_secondary_3);
		position = sp2.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(2, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(2) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(2);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_3);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_3);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(2, level); // set level at index 2 (level 2)
		}
		
		// level 4
		Spinner sp3 = (Spinner) findViewById(R.id.sp_secondary_4);
		position = sp3.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(3, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(3) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(3);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_4);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_4);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(3, level); // set level at index 3 (level 3)
		}
		
		// level 5
		Spinner sp4 = (Spinner) findViewById(R.id.sp_secondary_5);
		position = sp4.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(4, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(4) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(4);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_5);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_5);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(4, level); // set level at index 4 (level 4)
		}
		
		// level 6
		Spinner sp5 = (Spinner) findViewById(R.id.sp_secondary_6);
		position = sp5.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(5, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(5) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(5);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_6);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_6);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(5, level); // set level at index 5 (level 5)
		}
		
		// level 7
		Spinner sp6 = (Spinner) findViewById(R.id.sp_secondary_7);
		position = sp6.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(6, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(6) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(6);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_7);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_7);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(6, level); // set level at index 6 (level 6)
		}
		
		// level 8
		Spinner sp7 = (Spinner) findViewById(R.id.sp_secondary_8);
		position = sp7.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(7, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(7) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(7);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_8);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_8);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(7, level); // set level at index 7 (level 7)
		}
		
		// level 9
		Spinner sp8 = (Spinner) findViewById(R.id.sp_secondary_9);
		position = sp8.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(8, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(8) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(8);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_9);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_9);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(8, level); // set level at index 8 (level 8)
		}
		
		// level 10
		Spinner sp9 = (Spinner) findViewById(R.id.sp_secondary_10);
		position = sp9.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(9, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(9) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(9);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_10);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_10);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(9, level); // set level at index 9 (level 9)
		}
		
		// level 11
		Spinner sp10 = (Spinner) findViewById(R.id.sp_secondary_11);
		position = sp10.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(10, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(10) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(10);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_11);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_11);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(10, level); // set level at index 10 (level 10)
		}
		
		// level 12
		Spinner sp11 = (Spinner) findViewById(R.id.sp_secondary_12);
		// Last slot, writing list index 11.
		position = sp11.getSelectedItemPosition();
				
		if (position == 0)
			newLevels.set(11, null);
		else{
			KTSecondaryAccessLevel level;
			if (newLevels.get(11) == null)
				level = new KTSecondaryAccessLevel();
			else
				level = newLevels.get(11);
			
			level.setSiteID(getIntent().getStringExtra("SiteID"));	// set site ID
			level.setAccesslevelID(levels.get(position - 1).getId());	// set level ID
			// set date
			ToggleButton btn = (ToggleButton) findViewById(R.id.tb_secondary_12);
			String useDate = "0";
			if (btn.isChecked())
				useDate = "1";
			level.setUseEndDate(useDate);
			
			EditText edit = (EditText) findViewById(R.id.et_secondary_12);
			String endDateStr = edit.getText().toString();
			
			if (endDateStr.equals(""))	// default date
				endDateStr = defaultDate;
			
			Log.e("SECONDARY ", "enddate = " + endDateStr);
			
			level.setEndDate(endDateStr);
			
			if (level.getId() == null){
				level.setId("-1");
			}
			
			if (level.getState() == null){
				level.setState("Added");
			}
			
			newLevels.set(11, level); // set level at index 11 (level 11)
		}
		
		// The result carries the full list, nulls included, so the caller can tell slot positions
		// apart by index.
		Intent i = new Intent();
		i.putExtra("NewLevels", newLevels);
		// Echoes the caller's index extra back, defaulting to 0 when it was not supplied, so the
		// caller can tell which item the returned levels belong to.
		i.putExtra("index", getIntent().getIntExtra("index", 0));
		setResult(RESULT_OK, i);
		// Finishing after setResult delivers RESULT_OK and the intent to the activity that started
		// this one.
		SecondaryAccesslevelsActivity.this.finish();
	}
	
	/**
	 * Nothing reacts to a selection as it happens; saveSecondaryLevels reads each spinner's
	 * position only when the levels are saved.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
