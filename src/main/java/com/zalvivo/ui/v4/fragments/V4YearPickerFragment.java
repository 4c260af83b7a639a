/*
 * Builds a date picker dialog whose starting date is parsed from a string of day name, month name,
 * day and year, falling back to the current date when parsing fails. The picked date goes to the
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

public class V4YearPickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener _listener;
	private String _dateString = "";

	public static V4YearPickerFragment newInstance(String initDate, DatePickerDialog.OnDateSetListener listener) {
		V4YearPickerFragment fragment = new V4YearPickerFragment();
		fragment._listener = listener;
		fragment._dateString = initDate;
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String dateString = _dateString;
		Calendar c = Calendar.getInstance();

		try {
			// Parses with the device's default locale, so day and month names in another language
			// fail and the picker opens on today.
			SimpleDateFormat input = new SimpleDateFormat("EEE, MMM dd, yyyy");
			Date date = input.parse(dateString);
			c.setTime(date);
		} catch (ParseException e) {
		}

		// Use the current date as the default date in the picker
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, the same form DatePickerDialog takes.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), _listener, year, month, day);

		return pickerDialog;
	}
}
