/*
 * Stand-in for the sensor SDK's native library TGRpeak, which cannot be had: the six natives
 * of com.obrozo.algorithm.NativeAlgo over the simple detector of detector.c, at 512 samples a
 * second. Not the SDK's algorithm.
 */
#include <jni.h>
#include "detector.h"

/* the JNI name of a native of NativeAlgo */
#define RPEAK(name) JNICALL Java_com_obrozo_algorithm_NativeAlgo_##name

static Detector det;

JNIEXPORT jint RPEAK(rpeakInit)(JNIEnv *env, jclass cls)
{
	detInit(&det, 512);
	return 0;
}

JNIEXPORT jint RPEAK(rpeakAddSample)(JNIEnv *env, jclass cls, jint sample)
{
	return detAddSample(&det, sample);
}

JNIEXPORT jint RPEAK(rpeakGetRelaxation)(JNIEnv *env, jclass cls)
{
	return detRelaxation(detHRV(&det));
}

JNIEXPORT jint RPEAK(rpeakGetHRV)(JNIEnv *env, jclass cls)
{
	return detHRV(&det);
}

JNIEXPORT jint RPEAK(rpeakGetHeartRate)(JNIEnv *env, jclass cls)
{
	return detHeartRate(&det);
}

JNIEXPORT jint RPEAK(rpeakGetRespiration)(JNIEnv *env, jclass cls)
{
	return detRespiration(&det);
}
