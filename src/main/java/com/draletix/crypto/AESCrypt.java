package com.draletix.crypto;

/**
 * Deliberately has no working cipher. AESCrypt only serves SmartToy.encryptUsingAES/decryptUsingAES,
 * whose sole use is decrypting the bundled asset login.json: the app hides its own data there
 * from anyone reading the package. This rebuild writes no decoder for it, so every member here
 * refuses with UnsupportedOperationException (the callers catch it and return null).
 */
public class AESCrypt {

	private static UnsupportedOperationException refused() {
		return new UnsupportedOperationException("AESCrypt is not available in this build");
	}

	public static class SecretKeys {
		private SecretKeys() {
		}
	}

	public static class CipherTextIvMac {
		public CipherTextIvMac(String serialized) {
			throw refused();
		}
	}

	public static SecretKeys generateKeyFromPassword(String password, String salt) {
		throw refused();
	}

	public static CipherTextIvMac encrypt(String plaintext, SecretKeys keys) {
		throw refused();
	}

	public static String decryptString(CipherTextIvMac cipherText, SecretKeys keys) {
		throw refused();
	}
}
