/*
 * Stand-in for the maker's native "auth-lib" library, which computes the rotator handshake. The
 * math here is this stand-in's own, on unsigned 32-bit values:
 *     answer(version, code) = ((code XOR 0x5BD1E995) * 2654435761) XOR version
 * One side sends a code, the other answers with answer(version, code), and the sender checks it.
 * The stand-in for the rotator (stubs/java) computes the same in Java.
 */
#include <jni.h>
#include <stdint.h>

static uint32_t answer(jint version, jint code) {
    return (((uint32_t) code ^ 0x5BD1E995u) * 2654435761u) ^ (uint32_t) version;
}

JNIEXPORT jint JNICALL
Java_app_pivo_android_basicsdk_PivoAuthentication_getAuthAnswer(JNIEnv *env, jobject self, jint version, jint authCode) {
    return (jint) answer(version, authCode);
}

JNIEXPORT jboolean JNICALL
Java_app_pivo_android_basicsdk_PivoAuthentication_verifyAuthCode(JNIEnv *env, jobject self, jint version, jint nonce, jint resultCode) {
    return answer(version, nonce) == (uint32_t) resultCode ? JNI_TRUE : JNI_FALSE;
}
