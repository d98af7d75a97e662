/*
 * Stand-in for the sensor SDK's native library TGECG, which cannot be had: the natives of
 * com.obrozo.algorithm.NativeECG that the project's code calls, over the simple detector of
 * detector.c. Not the SDK's algorithm.
 */
#include <jni.h>
#include "detector.h"

/* the JNI name of a native of NativeECG */
#define ECG(name) JNICALL Java_com_obrozo_algorithm_NativeECG_##name

static Detector det;
static int quality;		/* score of the latest beat */
static int qualityThreshold = 3;
static long scoredBeats, goodBeats;

JNIEXPORT void ECG(tgECGInit)(JNIEnv *env, jclass cls, jint rate)
{
	detInit(&det, rate);
	quality = 0;
	scoredBeats = goodBeats = 0;
}

JNIEXPORT void ECG(tgECGAddSample)(JNIEnv *env, jclass cls, jint sample)
{
	if (!detAddSample(&det, sample) || det.rri < 0)
		return;
	quality = detQuality(&det);
	scoredBeats++;
	if (quality >= qualityThreshold)
		goodBeats++;
}

JNIEXPORT jint ECG(tgECGGetSmoothedRaw)(JNIEnv *env, jclass cls)
{
	return det.smoothed;
}

JNIEXPORT jint ECG(tgECGGetRRint)(JNIEnv *env, jclass cls)
{
	return det.rri;
}

JNIEXPORT jint ECG(tgECGIsRPeak)(JNIEnv *env, jclass cls)
{
	return det.isPeak;
}

JNIEXPORT jint ECG(tgECGGetTotalRriCount)(JNIEnv *env, jclass cls)
{
	return det.count;
}

JNIEXPORT jint ECG(tgECGGetHeartRate)(JNIEnv *env, jclass cls)
{
	return det.rri >= 0 ? detHeartRate(&det) : -1;
}

JNIEXPORT jint ECG(tgECGGetHRRobust)(JNIEnv *env, jclass cls)
{
	return detHeartRateRobust(&det);
}

JNIEXPORT jint ECG(tgECGComputeHRVNow)(JNIEnv *env, jclass cls)
{
	return detHRV(&det);
}

JNIEXPORT jint ECG(tgECGComputeMoodNow)(JNIEnv *env, jclass cls)
{
	return detRelaxation(detHRV(&det));
}

JNIEXPORT void ECG(tgECGSetSignalQualityThreshold)(JNIEnv *env, jclass cls, jint threshold)
{
	qualityThreshold = threshold;
}

JNIEXPORT jint ECG(tgECGGetSignalQuality)(JNIEnv *env, jclass cls)
{
	return quality;
}

/* the share of scored beats whose score reached the threshold */
JNIEXPORT jdouble ECG(tgECGGetSignalQualitySoFar)(JNIEnv *env, jclass cls)
{
	return scoredBeats > 0 ? (double)goodBeats / scoredBeats : 0;
}

JNIEXPORT jstring ECG(tgECGGetAlgoVersion)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "1.0test stand-in");
}

JNIEXPORT jbyteArray ECG(tgECGGetSleepVersion)(JNIEnv *env, jclass cls)
{
	jbyte version[3] = { 1, 0, 0 };
	jbyteArray bytes = (*env)->NewByteArray(env, 3);

	(*env)->SetByteArrayRegion(env, bytes, 0, 3, version);
	return bytes;
}
