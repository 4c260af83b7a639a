/*
 * Declares two static native methods that return strings from native code.
 */
package com.draletix.constants;

public class SecureConstants {

    public static native String getAESKey();
    public static native String getAESSalt();
}
