package com.draletix;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The toy message encoding: characters XORed with the native key (stand-in
 * stubs/native/secureconstants.c), then Base64 without line wraps.
 */
@RunWith(AppTestRunner.class)
public class SmartToyXorTest {

	private static final String PLAIN = "{\"operation\":1}";
	private static final String ENCODED = "CFYOHgFfCBpEBAtbF1cS";

	@Before
	public void setUp() {
		TestDelegate.install();
	}

	@Test
	public void encodesWithTheNativeKey() {
		assertEquals(ENCODED, SmartToy.encryptUsingXOR(PLAIN));
	}

	@Test
	public void decodesWithTheNativeKey() {
		assertEquals(PLAIN, SmartToy.decryptUsingXOR(ENCODED));
	}
}
