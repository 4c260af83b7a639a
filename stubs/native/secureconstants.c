/* Stand-in for libsecureconstants.so: the JNI side of com.draletix.constants.SecureConstants.
 * It returns a key and salt of its own (not the product's), so that the toy message encoding of
 * SmartToy.encryptUsingXOR / decryptUsingXOR works both ways on this machine. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_draletix_constants_SecureConstants_getAESKey(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, "stand-in-key-for-local-builds");
}

JNIEXPORT jstring JNICALL
Java_com_draletix_constants_SecureConstants_getAESSalt(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, "stand-in-salt");
}
