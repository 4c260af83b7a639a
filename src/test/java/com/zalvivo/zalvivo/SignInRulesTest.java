/*
 * Seeds an account, types its e-mail with a different password and taps sign in. It then runs the
 * app for two seconds for the answer to arrive. After that it checks the single logged login, the
 * toast and that the screen's busy state was undone.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** A wrong password: the server's reason is shown, the sign-in screen stays usable and nobody is signed in. */
@RunWith(AppTestRunner.class)
public class SignInRulesTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void wrongPasswordShowsTheServersReasonAndSignsNobodyIn() throws Exception {
		server.local.addAccount("known@mail.example", "secret1");
		AppRun app = AppRun.start(new File("target/sign-in-rules/app.log"));
		V4SignupNewAccount signup = AppSteps.newAccountScreen(app);
		app.tap(signup, R.id.haveAccountButton, 1000);
		V4SignupSignin signin = app.waitFor(V4SignupSignin.class, 5000);
		AppSteps.type(signin, R.id.emailAddressField, "known@mail.example");
		AppSteps.type(signin, R.id.passwordField, "secret2");
		app.tap(signin, R.id.signinButton, 1000);
		// A fixed run is used because a refused sign-in leaves no new screen to wait for.
		app.run(2000);

		assertEquals(1, server.local.requests("/api/customer-login", "email", "known@mail.example").size());
		assertTrue(ShadowToast.showedToast("Wrong e-mail or password."));
		assertTrue(signin.isResumed());
		// The hidden progress indicator and the cleared FLAG_NOT_TOUCHABLE bit together show the
		// screen accepts input again.
		assertEquals(View.INVISIBLE, signin.getView().findViewById(R.id.signinProgressIndicator).getVisibility());
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertFalse(SmartToyAccounts.isLoggedIn());
	}
}
