/* Stand-in for the speech SDK's native library libfssdk.so, which SmartToyApplication loads in its
 * static block. No Java class of the app binds a native method to it, so it holds nothing. */
