/*
 * Stand-in for the Unity side of AIBeaconUnityJNI (the engine is not rebuilt here).
 * Each call is printed as one line, "AIBeaconUnityJNI <method> <JSON or message>", on standard
 * output or, where the environment names a file in AIBEACON_UNITY_STUB_LOG, as "<method> <JSON>"
 * appended to that file.
 * The two questions are answered true.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void report(JNIEnv *env, const char *method, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    const char *path = getenv("AIBEACON_UNITY_STUB_LOG");
    FILE *log = (path != NULL) ? fopen(path, "a") : NULL;
    if (log != NULL) {
        fprintf(log, "%s %s\n", method, chars ? chars : "");
        fclose(log);
    } else {
        printf("AIBeaconUnityJNI %s %s\n", method, chars ? chars : "");
        fflush(stdout);
    }
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
}

#define JNI_NAME(method) Java_jp_co_bradavio_AIBeaconUnity_AIBeaconUnityJNI_##method

JNIEXPORT void JNICALL JNI_NAME(aiBeaconScanRequestPermissionsResult)(JNIEnv *env, jclass cls, jboolean result)
{
    report(env, result ? "aiBeaconScanRequestPermissionsResult true" : "aiBeaconScanRequestPermissionsResult false", NULL);
}

JNIEXPORT void JNICALL JNI_NAME(registerServiceFailed)(JNIEnv *env, jclass cls, jobject manager, jstring description)
{
    report(env, "registerServiceFailed", description);
}

JNIEXPORT void JNICALL JNI_NAME(registerServiceSucceeded)(JNIEnv *env, jclass cls, jobject manager)
{
    report(env, "registerServiceSucceeded", NULL);
}

JNIEXPORT void JNICALL JNI_NAME(erenterRegion)(JNIEnv *env, jclass cls, jstring contactInfo)
{
    report(env, "erenterRegion", contactInfo);
}

JNIEXPORT void JNICALL JNI_NAME(exitRegion)(JNIEnv *env, jclass cls, jstring contactInfo)
{
    report(env, "exitRegion", contactInfo);
}

JNIEXPORT void JNICALL JNI_NAME(ranging)(JNIEnv *env, jclass cls, jstring beacons)
{
    report(env, "ranging", beacons);
}

JNIEXPORT jboolean JNICALL JNI_NAME(willReceiveNotification)(JNIEnv *env, jclass cls, jstring notificationData)
{
    report(env, "willReceiveNotification", notificationData);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(willShowNotificationMessage)(JNIEnv *env, jclass cls, jstring notificationData)
{
    report(env, "willShowNotificationMessage", notificationData);
    return JNI_TRUE;
}
