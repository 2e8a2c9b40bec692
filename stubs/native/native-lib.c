/*
 * Stand-in for the app's native library "native-lib", whose source is not in the project.
 * LoginActivity asks it for the API keys of the backends as Base64 text; this stand-in holds
 * no key and returns an empty one (the stand-in backend in stubs/ checks none).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_lanvitro_remote_activities_LoginActivity_getApiKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_lanvitro_remote_activities_LoginActivity_getHeatingApiKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
