package com.zalvivo.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.draletix.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog that can hide the day-of-month field, for month-and-year entry.
 */
public class DatePickerFragment extends DialogFragment {

	private String 					_dateString = "";
	private DatePickerDialog.OnDateSetListener       _listener;
	private boolean					_showDay = true; 
	
	/**
	 * 	Create new DatePickerFragment
	 * 	@param initDate
	 *  Date need to initialize in form: 'EEE, MMM dd, yyyy'
	 * 	@param listener OnDateSetListener (callback)
	 *  @param showDayPick : if show date of month field
	 * 	@return DatePickerFragment object
	 */
	public static DatePickerFragment newInstance(String initDate,DatePickerDialog.OnDateSetListener listener, boolean showDayPick) {
		DatePickerFragment fragment = new DatePickerFragment();
		fragment._listener = listener;
		fragment._dateString = initDate;
		fragment._showDay = showDayPick;
        return fragment;
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
		int year, month , day;
		String dateString = this._dateString;
		Calendar c = Calendar.getInstance();
		
		try {
			// Parsing uses the default locale's day and month names. An empty or unparseable
			// string leaves the picker at today's date.
			Date date = new SimpleDateFormat("EEE, MMM dd, yyyy").parse(dateString);
			c.setTime(date);
		} catch (ParseException e) {
		}	
		
        year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, the form DatePickerDialog expects.
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it      
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), _listener, year, month, day);
        // The outer catch also absorbs Errors from platforms lacking getDatePicker. The inner one
        // logs lookup failures.
        try{
        	try{
        		if(!this._showDay){        			
            		// Finds the system "day" spinner by resource name. A missing id makes
            		// findViewById return null, which the catch handles.
            		dpd.getDatePicker().findViewById(Resources.getSystem().
            				getIdentifier("day", "id", "android")).setVisibility(View.GONE);
            	}
        	}catch (Exception ex)
        	{
        		Log.w(ex);
        	}
        }catch (Throwable e){
        	// ignore errors on platforms without the date picker accessor
        }
	
		return dpd;
    }
}
