package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4EditLikes;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Right after sign-up, the first child's name, gender and birthday make a profile on the server. */
@RunWith(AppTestRunner.class)
public class CreateChildJobTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void firstChildIsCreatedOnTheServerThenLikesAreAsked() throws Exception {
		AppRun app = AppRun.start(new File("target/create-child/app.log"));
		// The second gender choice, Girl; born 7 March 2015.
		V4EditLikes likes = AppSteps.signUpWithChild(app, "parent@mail.example", "tulip42", "anna marie", 1, 2015, 2, 7);
		// The name is cut to its first word and capitalised before it is sent.
		assertEquals("Anna", ((TextView) likes.getView().findViewById(R.id.childNameLabel)).getText().toString());
		String[] account = server.local.idAndToken("parent@mail.example");
		List<LocalServer.Request> create = server.local.requests("/api/customer-create-profile", "name", "Anna");
		assertEquals(1, create.size());
		assertEquals(account[0], create.get(0).fields.get("customerId"));
		assertEquals(account[1], create.get(0).fields.get("token"));
		JSONArray profiles = server.local.profilesOf("parent@mail.example");
		assertEquals(1, profiles.length());
		JSONObject profile = profiles.getJSONObject(0);
		assertEquals("Anna", profile.getString("name"));
		assertEquals("Girl", profile.getString("gender"));
		assertEquals("2015-03-7", profile.getString("birthdate"));
		// The new child is the app's active profile, under the server's id.
		assertEquals(profile.getString("id"), SmartToyProfiles.activeProfileID());
		app.screenshot(new File("target/create-child/edit-likes.png"));
	}
}
