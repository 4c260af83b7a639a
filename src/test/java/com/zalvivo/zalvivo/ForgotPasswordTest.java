package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgot password on the sign-in screen: the account's e-mail, "forgot password", OK in the
 * confirmation; the server takes the request and the app tells the grown-up to check the e-mail.
 */
@RunWith(AppTestRunner.class)
public class ForgotPasswordTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** From the new-account screen: "have an account", the e-mail typed, "forgot password" and OK in the confirmation. */
	static V4SignupSignin askForNewPassword(AppRun app, String email) throws Exception {
		V4SignupNewAccount signup = AppSteps.newAccountScreen(app);
		app.tap(signup, R.id.haveAccountButton, 1000);
		V4SignupSignin signin = app.waitFor(V4SignupSignin.class, 5000);
		AppSteps.type(signin, R.id.emailAddressField, email);
		app.tap(signin, R.id.forgotPasswordButton, 1000);
		app.run(200);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.activity.getString(R.string.confirm_reset_msg), shadowOf(confirm).getMessage().toString());
		app.tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE)); // labelled OK
		app.run(2000);
		return signin;
	}

	@Test
	public void knownEmailIsToldToCheckTheEmail() throws Exception {
		server.local.addAccount("known@mail.example", "secret1");
		AppRun app = AppRun.start(new File("target/forgot-password/app.log"));
		askForNewPassword(app, "known@mail.example");

		assertEquals(200, server.local.requests("/api/customer-forgot-password", "email", "known@mail.example").get(0).status);
		assertTrue(ShadowToast.showedToast(app.activity.getString(R.string.check_email)));
	}
}
