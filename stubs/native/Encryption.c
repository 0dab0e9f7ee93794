/*
 * Stand-in for the app's native library "Encryption" (JNI of jp.ne.d2c.venusr.libs.EncryptUtil).
 * The real library hides the program's own file names and keys. This stand-in decodes nothing
 * and holds none of them: it hands out neutral placeholder names of its own (one fixed name per
 * getter), so EncryptUtil's file-backed getters and setters work on this machine, and it answers
 * null for the key getters and -1 for the index getters.
 */
#include <jni.h>

#define NAME(m, s) JNIEXPORT jstring JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_##m(JNIEnv *env, jobject self) \
    { return (*env)->NewStringUTF(env, s); }

NAME(NativeGetEncryptFileName, "standin-encrypt-file")
NAME(NativeGetIndexFileName, "standin-index-file")
NAME(NativeGetUniqueIdFileName, "standin-unique-id-file")
NAME(NativeGetUniqueIdIndexFileName, "standin-unique-id-index-file")
NAME(NativeGetGcmFileName, "standin-gcm-file")
NAME(NativeGetFcmFileName, "standin-fcm-file")
NAME(NativeGetUpdateFlagFileName, "standin-update-flag-file")

JNIEXPORT jstring JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_NativeGetFolderName(JNIEnv *env, jobject self, jstring name)
{ return (*env)->NewStringUTF(env, "standin-folder"); }

JNIEXPORT jstring JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_NativeGetAESKey(JNIEnv *env, jobject self, jstring id)
{ return NULL; }

JNIEXPORT jstring JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_NativeGetIndexEncryptKey(JNIEnv *env, jobject self)
{ return NULL; }

JNIEXPORT jint JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_NativeGetIndex(JNIEnv *env, jobject self, jstring id)
{ return -1; }

JNIEXPORT jint JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_NativeGetUniqueIdIndex(JNIEnv *env, jobject self, jstring id)
{ return -1; }
