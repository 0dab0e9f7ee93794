/*
 * Stand-in for the app's native library "Mongoose" (JNI of jp.ne.d2c.venusr.libs.EncryptUtil):
 * an HTTP server on 127.0.0.1:port serving the files under documentRoot. The server itself is
 * Debian's libcivetweb; this file is only the JNI glue.
 */
// LIBS: -lcivetweb
#include <jni.h>
#include <stdio.h>
#include <civetweb.h>

static struct mg_context *ctx;

JNIEXPORT void JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_stopMongoose(JNIEnv *env, jobject self)
{
    if (ctx) mg_stop(ctx);
    ctx = NULL;
}

JNIEXPORT jboolean JNICALL Java_jp_ne_d2c_venusr_libs_EncryptUtil_startMongoose(JNIEnv *env, jobject self, jint port, jstring documentRoot)
{
    char ports[32];
    Java_jp_ne_d2c_venusr_libs_EncryptUtil_stopMongoose(env, self);
    snprintf(ports, sizeof ports, "127.0.0.1:%d", (int) port);
    const char *root = (*env)->GetStringUTFChars(env, documentRoot, NULL);
    const char *options[] = {"listening_ports", ports, "document_root", root, NULL};
    ctx = mg_start(NULL, NULL, options);
    (*env)->ReleaseStringUTFChars(env, documentRoot, root);
    return ctx != NULL;
}
