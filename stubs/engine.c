/*
 * Stand-in for the game's native engine (C++ with Lua scripts), which this project does not
 * rebuild. It implements every native method that the Java side declares. Each call becomes one
 * line with its class, method and arguments, handed to com.lanveria.engine.stub.EngineStub.record,
 * which prints it through Java and keeps it for tests to read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void record(JNIEnv *env, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int length = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    char *line = malloc(length + 1);
    va_start(args, fmt);
    vsnprintf(line, length + 1, fmt, args);
    va_end(args);

    jclass stub = (*env)->FindClass(env, "com/lanveria/engine/stub/EngineStub");
    if (stub != NULL) {
        jmethodID method = (*env)->GetStaticMethodID(env, stub, "record", "(Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, stub, method, (*env)->NewStringUTF(env, line));
    }
    free(line);
}

#define BOOL(value) ((value) ? "true" : "false")

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_CameraImpl_nativeEvent(JNIEnv *env, jclass cls, jint state, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    record(env, "CameraImpl.nativeEvent(%d, %s)", state, chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_NetworkInfoImpl_nativeEvent(JNIEnv *env, jclass cls, jboolean valid) {
    record(env, "NetworkInfoImpl.nativeEvent(%s)", BOOL(valid));
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_PermissionsImpl_nativeEvent(JNIEnv *env, jclass cls, jint handle, jboolean valid) {
    record(env, "PermissionsImpl.nativeEvent(%d, %s)", handle, BOOL(valid));
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_PowerInfoImpl_nativeEvent(JNIEnv *env, jclass cls, jint handle, jboolean valid) {
    record(env, "PowerInfoImpl.nativeEvent(%d, %s)", handle, BOOL(valid));
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_SensorImpl_nativeAccelerometerEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jdouble timestamp) {
    record(env, "SensorImpl.nativeAccelerometerEvent(%.3f, %.3f, %.3f, %.3f)", x, y, z, timestamp);
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_WebViewImpl_nativeEvent(JNIEnv *env, jclass cls, jint id, jint cmd) {
    record(env, "WebViewImpl.nativeEvent(%d, %d)", id, cmd);
}

JNIEXPORT void JNICALL Java_com_lanveria_engine_device_WebViewImpl_nativeJsCall(JNIEnv *env, jclass cls, jint id, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    record(env, "WebViewImpl.nativeJsCall(%d, %.*s)", id, (int) length, (const char *) bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_lanveria_app_core_HandlerManager_luaCallEvent(JNIEnv *env, jobject self, jstring event, jstring data) {
    const char *eventChars = (*env)->GetStringUTFChars(env, event, NULL);
    const char *dataChars = (*env)->GetStringUTFChars(env, data, NULL);
    record(env, "HandlerManager.luaCallEvent(%s, %s)", eventChars, dataChars);
    (*env)->ReleaseStringUTFChars(env, data, dataChars);
    (*env)->ReleaseStringUTFChars(env, event, eventChars);
}
