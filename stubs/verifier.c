/*
 * Stand-in for the maker's native "verifier" library, which holds the licence public key, the
 * key and signature algorithm names and the packages allowed without a licence. It can't be had,
 * so this stand-in always refuses: empty key and algorithm names, and no package is allowed.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_app_pivo_android_basicsdk_Verifier_getPublicKey(JNIEnv *env, jobject self, jobject assetManager) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_app_pivo_android_basicsdk_Verifier_getType(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_app_pivo_android_basicsdk_Verifier_getFunc(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL
Java_app_pivo_android_basicsdk_Verifier_checkAllowedPackageName(JNIEnv *env, jobject self, jstring packageName) {
    return JNI_FALSE;
}
