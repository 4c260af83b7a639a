/*
 * Sends the forgot-password request, through ForgotPasswordTest's shared steps, for an e-mail that
 * has no account on the local server. It then checks that the server's 400 reason reaches the user
 * as a toast.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Forgot password for an e-mail without an account: the server's reason is shown, not "check your e-mail". */
@RunWith(AppTestRunner.class)
public class ForgotPasswordUnknownTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void unknownEmailShowsTheServersReason() throws Exception {
		AppRun app = AppRun.start(new File("target/forgot-password-unknown/app.log"));
		V4SignupSignin signin = ForgotPasswordTest.askForNewPassword(app, "nobody@mail.example");

		// The local server records each request with its status, and the first one for this e-mail
		// must be the rejected one.
		assertEquals(400, server.local.requests("/api/customer-forgot-password", "email", "nobody@mail.example").get(0).status);
		assertTrue(ShadowToast.showedToast("There is no account with this e-mail."));
		assertFalse(ShadowToast.showedToast(app.activity.getString(R.string.check_email)));
		// The failure must also leave the sign-in progress indicator hidden.
		assertEquals(View.INVISIBLE, signin.getView().findViewById(R.id.signinProgressIndicator).getVisibility());
	}
}
