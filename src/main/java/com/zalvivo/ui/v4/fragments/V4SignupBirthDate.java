/*
 * A sign-up step that collects a birth date through a date picker and shows it as a year field and
 * a day-month field. Continue passes on only if the date is more than GROWN_UP_AGE whole years
 * before now; otherwise an age alert is shown. Skip reports a different step constant to the
 * delegate.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.DatePickerFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_signup_birthdate)
public class V4SignupBirthDate extends BaseFragment implements DatePickerDialog.OnDateSetListener {

	public static interface V4SignupBirthDateDelegate {
		void continueTapped(BaseFragment v4SignupBirthDate, int nextStep);
	}

	/**
	 * Minimum is exclusive: isValidBirthDate needs more than 14 whole years, so at least 15.
	 */
	private static final int GROWN_UP_AGE = 14;
	private static final String TAG_DATE_PICKER = "datePicker";

	@ViewById
	TextView titleLabel;
	@ViewById
	Button skipButton;
	@ViewById
	Button continueButton;
	@ViewById
	EditText yearTextField;
	@ViewById
	EditText monthDayTextField;

	/**
	 * Starts at the current moment, so pressing continue before picking a date gives an age of 0
	 * and shows the age alert.
	 */
	private Calendar selectedDate = Calendar.getInstance();
	private V4SignupBirthDateDelegate delegate;

	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		continueButton.setTypeface(helveticaNeueLTStd);
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.continue_));
		titleLabel.setTypeface(helveticaNeueLTStd);
		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.enter_birth_date));
		skipButton.setTypeface(helveticaNeueLTStd);
		skipButton.setText(ZalvivoUtil.getLocalizedString(R.string.skip_ahead));
		monthDayTextField.setTypeface(helveticaNeueLTStd);
		yearTextField.setTypeface(helveticaNeueLTStd);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
		yearTextField.setText(dateFormat.format(selectedDate.getTime()));
		// Shows day then full month name, such as "5-March", using the default locale.
		dateFormat = new SimpleDateFormat("d-MMMM");
		monthDayTextField.setText(dateFormat.format(selectedDate.getTime()));
	}

	@Click
	public void continueButton(View v) {
		if (selectedDate != null && isValidBirthDate(selectedDate.getTime())) {
			if (delegate != null) {
				delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_SIGNUP_BIRTHDATE);
			}
		}
		else {
			ZalvivoUtil.showAlert(null, ZalvivoUtil.getLocalizedString(R.string.age_restrictoin), null,
				ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		}
	}

	@Click
	public void skipButton(View v) {
		if (delegate != null) {
			delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_SIGNUP_BIRTHDATE_SKIP);
		}
	}

	/**
	 * The month-day field and its arrows open the same full date picker that the year controls
	 * open.
	 */
	@Click({R.id.monthDayTextField, R.id.monthDayDownArrowButton, R.id.monthDayUpArrowButton})
	public void monthDayButtonTapped(View v) {
		DatePickerFragment newFragment = DatePickerFragment.newInstance(selectedDate.toString(), this, true);
		newFragment.show(getFragmentManager(), TAG_DATE_PICKER);
	}
	@Click({R.id.yearTextField, R.id.yearDownArrowButton, R.id.yearUpArrowButton})
	public void yearButtonTapped(View v) {
		DatePickerFragment newFragment = DatePickerFragment.newInstance(selectedDate.toString(), this, true);
		newFragment.show(getFragmentManager(), TAG_DATE_PICKER);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Month is zero-based, as DatePickerDialog supplies it. The time-of-day fields keep the
		// current time from getInstance.
		cal.set(year, monthOfYear, dayOfMonth);
		selectedDate = cal;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
		yearTextField.setText(dateFormat.format(cal.getTime()));
		dateFormat = new SimpleDateFormat("d-MMMM");
		monthDayTextField.setText(dateFormat.format(cal.getTime()));
	}

	private boolean isValidBirthDate(Date birthDate) {
		boolean isValid = false;
		if (getDiffYears(birthDate, new Date()) > GROWN_UP_AGE) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Counts whole years: the year difference, less one if the later date has not yet reached the
	 * earlier one's month and day. For example, a birthday 15 calendar years back that falls
	 * tomorrow gives 15 - 1 = 14, which fails the > 14 test.
	 */
	private int getDiffYears(Date first, Date last) {
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
			(a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	private Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	public void setDelegate(V4SignupBirthDateDelegate delegate) {
		this.delegate = delegate;
	}
}
