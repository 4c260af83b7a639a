/*
 * Builds a date picker dialog that starts on a date parsed from a string of day name, month name,
 * day and year, or on the current date if parsing fails, and reports the picked date to the
 * listener given to newInstance.
 */
package com.zalvivo.ui.v4.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class v4DayMonthPickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener _listener;
	private String _dateString = "";

	public static v4DayMonthPickerFragment newInstance(String initDate, DatePickerDialog.OnDateSetListener listener) {
		v4DayMonthPickerFragment fragment = new v4DayMonthPickerFragment();
		fragment._listener = listener;
		fragment._dateString = initDate;
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String dateString = _dateString;
		Calendar c = Calendar.getInstance();

		try {
			SimpleDateFormat input = new SimpleDateFormat("EEE, MMM dd, yyyy");
			Date date = input.parse(dateString);
			// The Calendar is only moved after a successful parse, so on a parse error it keeps
			// the current date and time.
			c.setTime(date);
		} catch (ParseException e) {
		}

		// Use the current date as the default date in the picker
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePickerDialog expects.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), _listener, year, month, day);
	}
}
