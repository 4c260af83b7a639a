/*
 * Checks, with no network, that SmartToyServer's pack and activity calls act for the child whose
 * profile id they are given rather than the active one. Once per test class, a URL stream handler
 * factory turns every https URL into an Answering connection. That connection records path and
 * body in sent and answers 200 with the static reply. setUp rebuilds the delegate, database, file
 * manager and the two profiles and clears sent, so each test sees only its own requests.
 */
package com.draletix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.Profile;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.TestDelegate;
import com.draletix.database.SmartToyDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

@RunWith(AppTestRunner.class)
public class SmartToyServerTest {

	/** Path and body of each https request ("/api/x?a=1&b=2"); nothing leaves the JVM. */
	static final List<String> sent = new CopyOnWriteArrayList<String>();
	/** The answer every https request gets with status 200. */
	static String reply = "";

	/** An https connection that records the body and answers 200 with reply. */
	static class Answering extends HttpsURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		Answering(URL url) {
			super(url);
		}

		@Override
		public OutputStream getOutputStream() {
			return body;
		}

		@Override
		public int getResponseCode() {
			// Called again by getResponseMessage(); the request counts once.
			if (!connected) {
				connected = true;
				// URLConnection's connected flag marks the first call, so a request adds one entry
				// however often its status is read; an empty body still records "path?".
				sent.add(url.getPath() + "?" + new String(body.toByteArray(), StandardCharsets.UTF_8));
			}
			return 200;
		}

		@Override
		public InputStream getInputStream() {
			// A new stream on each call, holding whatever reply the running test last set.
			return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public String getCipherSuite() {
			return null;
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			return null;
		}
	}

	@BeforeClass
	public static void answerHttpsLocally() {
		// The JVM accepts a URL stream handler factory only once and throws an Error on a second
		// call, so this runs in class-level setup rather than before each test.
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol) {
				// Returning null leaves other protocols to the JVM's default handlers, so only
				// https is answered here.
				return !"https".equals(protocol) ? null : new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL url) {
						return new Answering(url);
					}
				};
			}
		});
	}

	@Before
	public void setUp() {
		TestDelegate.install();
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
		// Two children; the first is the active one.
		SmartToyProfiles.setProfiles(new ArrayList<Profile>(Arrays.asList(child("p1"), child("p2"))));
		sent.clear();
	}

	@Test
	public void packChangesAreSentForTheGivenChild() {
		ArrayList<String> packs = new ArrayList<String>(Arrays.asList("5"));
		assertTrue(SmartToyServer.activatePacks(packs, "p2"));
		assertTrue(SmartToyServer.deactivatePacks(packs, "p2"));
		// Each call must send exactly one request carrying p2's id, e.g.
		// "/api/customer-activate-pack?profileId=p2…"; p1 is the active child.
		assertEquals(1, requests("/api/customer-activate-pack?", "profileId=p2"));
		assertEquals(1, requests("/api/customer-deactivate-pack?", "profileId=p2"));
	}

	@Test
	public void completedActivityProgressGoesToTheChildThatPlayedIt() {
		reply = "{\"progress\":9}";
		// With reply {"progress":9}, p2 ends with 9 played activities while p1 stays at 0.
		assertTrue(SmartToyServer.completeActivity("a1", "p2"));
		assertEquals(9, SmartToyProfiles.profileWithProfileID("p2").getPlayedActivitiesCount());
		assertEquals(0, SmartToyProfiles.profileWithProfileID("p1").getPlayedActivitiesCount());
	}

	/**
	 * The path ends in "?", so a longer path sharing its prefix is not counted; the field may sit
	 * anywhere in the body.
	 */
	private static int requests(String path, String field) {
		int count = 0;
		for (String request : sent) {
			if (request.startsWith(path) && request.contains(field)) {
				count++;
			}
		}
		return count;
	}

	private static Profile child(String id) {
		Profile profile = new Profile(id);
		profile.setProfileID(id);
		return profile;
	}
}
