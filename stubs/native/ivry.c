/*
 * Stand-in for the app's native renderer and streaming client libiVRy.so, which can't be had
 * here. It implements the native methods of com.obsavo.iVRy.IvryVrActivity and keeps only
 * whether a session runs: resume starts it, pause and shutdown end it. It renders and streams
 * nothing.
 */
#include <jni.h>

static volatile jboolean sessionRunning = JNI_FALSE;

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrOnPause(JNIEnv *env, jobject activity)
{
    sessionRunning = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrOnResume(JNIEnv *env, jobject activity)
{
    sessionRunning = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrOnBackPressed(JNIEnv *env, jobject activity)
{
}

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrShutdown(JNIEnv *env, jobject activity)
{
    sessionRunning = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrSurfaceCreated(JNIEnv *env, jobject activity, jlong gvrApi)
{
}

JNIEXPORT void JNICALL Java_com_obsavo_iVRy_IvryVrActivity_gvrSurfaceDraw(JNIEnv *env, jobject activity)
{
}

JNIEXPORT jboolean JNICALL Java_com_obsavo_iVRy_IvryVrActivity_isConnected(JNIEnv *env, jobject activity)
{
    return sessionRunning;
}
