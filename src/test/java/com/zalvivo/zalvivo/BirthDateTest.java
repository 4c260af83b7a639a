/*
 * Uses one run for two paths from the birth-date screen. A date one day short of 15 years is set
 * through onDateSet, and continue must raise the age alert while the birth-date screen stays
 * shown. After the alert is dismissed, skip must reach the main screen within 10 s.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.DatePickerFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The grown-ups' birth date: one day short of 15 years is turned away with the age alert; kids skip ahead to play. */
@RunWith(AppTestRunner.class)
public class BirthDateTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void underFifteenIsRefusedAndSkipLeadsToPlay() throws Exception {
		AppRun app = AppRun.startAtBirthDate(new File("target/birth-date/app.log"));
		V4SignupBirthDate birthDate = app.waitFor(V4SignupBirthDate.class, 100);
		app.tap(birthDate, R.id.monthDayUpArrowButton, 1000);
		// Found by its tag in the screen's fragment manager; dismissed at once, since the date is
		// entered through onDateSet instead.
		DatePickerFragment picker = (DatePickerFragment) birthDate.getFragmentManager().findFragmentByTag("datePicker");
		assertNotNull("the month-day's up arrow opens the date picker", picker);
		picker.dismiss();
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -15);
		date.add(Calendar.DATE, 1); // the 15th birthday is tomorrow
		birthDate.onDateSet(null, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		app.tap(birthDate, R.id.continueButton, 1000);
		// Gives the tap 500 ms of running for the alert to appear before the latest one is read.
		app.run(500);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert != null && alert.isShowing());
		assertEquals(app.activity.getString(R.string.age_restrictoin), shadowOf(alert).getMessage().toString());
		// Same fragment instance: the refusal kept the user on this screen.
		assertEquals(birthDate, app.waitFor(V4SignupBirthDate.class, 100));
		alert.dismiss();

		app.tap(birthDate, R.id.skipButton, 1000);
		app.waitFor(ZalvivoMainScreenFragment.class, 10000);
	}
}
