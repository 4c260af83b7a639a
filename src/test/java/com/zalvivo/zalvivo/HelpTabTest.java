/*
 * Opens the grown-ups menu as a guest, switches to Help, and works its first question: the answer
 * panel shows and hides, and the arrow drawable turns down, then left. The support button's
 * chooser is then unpacked down to the mailto address and subject.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4Help;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The Help tab: a question's tap opens its answer and a second tap closes it; "support" writes an e-mail. */
@RunWith(AppTestRunner.class)
public class HelpTabTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void answersFoldAndSupportIsMailed() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/help-tab/app.log"));
		V4Tabs tabs = app.openGrownUpsMenu();
		((TabHost) tabs.getView().findViewById(R.id.tabHost)).setCurrentTab(2);
		V4Help help = app.waitForIn(tabs.getChildFragmentManager(), V4Help.class, 2000);
		View answer = help.getView().findViewById(R.id.panel1);
		ImageButton arrow = (ImageButton) help.getView().findViewById(R.id.arrow1);
		assertEquals(View.GONE, answer.getVisibility());

		// The question text opens the panel and, below, its arrow closes it, so both controls of
		// the same item get a tap.
		app.tap(help, R.id.text1, 1000);
		app.run(700);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(R.drawable.v4_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		app.screenshot(new File("target/help-tab/open.png"));

		app.tap(help, R.id.arrow1, 1000);
		app.run(700);
		assertEquals(View.GONE, answer.getVisibility());
		assertEquals(R.drawable.v4_arrow_left, shadowOf(arrow.getDrawable()).getCreatedFromResId());

		app.tap(help, R.id.contactSupport, 1000);
		// Robolectric records started activities instead of launching them, and the one taken here
		// is the chooser that wraps the mail intent.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		Uri to = mail.getData();
		assertEquals("mailto", to.getScheme());
		// The subject travels in the mailto URI itself, so it appears in the scheme-specific part
		// and not in an intent extra.
		assertEquals("support@plushapp.example?subject=Zalvivo App: Support Request", to.getSchemeSpecificPart());
	}
}
