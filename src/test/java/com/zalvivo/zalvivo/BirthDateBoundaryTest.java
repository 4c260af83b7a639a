/*
 * Opens the birth-date screen, enters the date exactly 15 years before today and taps continue;
 * the new-account screen must show within 5 s.
 */
package com.zalvivo.zalvivo;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The age rule's other side: a grown-up who turns 15 today may go on to make an account. */
@RunWith(AppTestRunner.class)
public class BirthDateBoundaryTest {
	@Test
	public void fifteenTodayContinues() throws Exception {
		AppRun app = AppRun.startAtBirthDate(new File("target/birth-date-boundary/app.log"));
		// startAtBirthDate already waited for this screen, so 100 ms suffices.
		V4SignupBirthDate birthDate = app.waitFor(V4SignupBirthDate.class, 100);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -15);
		// Calendar.MONTH counts from 0, as onDateSet takes it.
		birthDate.onDateSet(null, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		app.tap(birthDate, R.id.continueButton, 1000);
		app.waitFor(V4SignupNewAccount.class, 5000);
	}
}
