/*
 * Checks that a pack parsed from JSON with a thumbnail name but no thumbnail hash reports no
 * remote thumbnail; TestDelegate is installed before each test.
 */
package com.draletix;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PackTest {

	@Before
	public void setUp() {
		TestDelegate.install();
	}

	@Test
	public void packWithoutThumbnailHashHasNoRemoteThumbnail() throws Exception {
		Pack pack = Pack.packFromJSON(new JSONObject("{\"id\":\"1\",\"thumbnail\":\"t.png\"}"));
		assertFalse(pack.isThumbPresentRemotely());
	}
}
