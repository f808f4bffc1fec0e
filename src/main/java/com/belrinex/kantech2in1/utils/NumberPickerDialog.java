/*
 * A dialog for editing a number as text: plus and minus buttons step the field's value in place,
 * and OK and Cancel report to a listener supplied by the caller. The constructor only stores the
 * title, the starting text and the listener. onCreate inflates the layout and wires the four
 * buttons, so editNumber stays null until the dialog is first shown. OK hands the field's text to
 * the listener exactly as typed, and Cancel calls the negative callback; both then dismiss the
 * dialog.
 */
package com.belrinex.kantech2in1.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrinex.kantech2in1.R;

public class NumberPickerDialog extends Dialog {

	/**
	 * Only one of these callbacks runs per button press, and the dialog dismisses itself
	 * afterwards, so an implementation need not call dismiss.
	 */
	public interface OnClickListener {
		void OnPositiveButtonClicked(String value);
		void OnNegativeButtonClicked();
	}
	
	private String title;
	private EditText editNumber;
	/**
	 * The text put into the field at creation. It need not be numeric, because add and minus hand
	 * back any text that is not an integer unchanged.
	 */
	private String start;
	private OnClickListener listener;
	
	public NumberPickerDialog(Context context, String name, String start_value, OnClickListener readyListener) {
		super(context);
		this.title=name;
		this.start = start_value;
		this.listener = readyListener;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_picker_view);
        
        setTitle(title);
        
        editNumber = (EditText) findViewById(R.id.editText_number);
        editNumber.setText(start);
        
        Button buttonAdd = (Button) findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The field is read again on every press, so typed edits and button steps combine:
        		// typing "7" and then pressing plus shows "08".
        		editNumber.setText(add(editNumber.getText().toString()));
        	}
        });
        
        Button buttonMinus = (Button) findViewById(R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		editNumber.setText(minus(editNumber.getText().toString()));
        	}
        });
        
        Button buttonOk = (Button) findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The listener runs before dismiss and gets the raw text, which may be empty or
        		// not a number. A null listener throws a NullPointerException here.
        		listener.OnPositiveButtonClicked(editNumber.getText().toString());
        		dismiss();
        	}
        });
        
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		listener.OnNegativeButtonClicked();
        		dismiss();
        	}
        });
    }
    
    /**
     * Increments and zero-pads below 10: "09" gives "10", "3" gives "04". No upper bound. A field
     * that holds no integer, such as an empty one, is returned unchanged.
     */
    private String add(String original){
    	String result;
    	int num;
    	try {
    		num = Integer.parseInt(original);
    	} catch (NumberFormatException e) {
    		return original;
    	}
		if (++num < 10) {
			result = "0" + num;
		} else {
			result = "" + num;
		}
		
		return result;
    }
    
    /**
     * Decrements with the same padding but stops at zero: "00" stays "00", "05" gives "04". A
     * value already at zero or below, or no integer at all, is returned unchanged, unpadded.
     */
    private String minus(String original){
    	// Starting from the input lets the num <= 0 case fall straight through to the return
    	// unchanged.
    	String result=original;
    	int num;
    	try {
    		num = Integer.parseInt(original);
    	} catch (NumberFormatException e) {
    		return original;
    	}
		if (num > 0){
			if (--num < 10) {
				result = "0"+ num;
			} else {
				result = "" + num;
			}
		}
		return result;
    }

}
