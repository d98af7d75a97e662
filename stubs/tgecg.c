/*
 * Stand-in for the sensor SDK's native library TGECG, which cannot be had: the natives of
 * com.obrozo.algorithm.NativeECG that the project's code calls, over the simple detector of
 * detector.c. Not the SDK's algorithm.
 */
#include <jni.h>
#include <math.h>
#include "detector.h"

/* the JNI name of a native of NativeECG */
#define ECG(name) JNICALL Java_com_obrozo_algorithm_NativeECG_##name

static Detector det;
static int quality;		/* score of the latest beat */
static int qualityThreshold = 3;
static long scoredBeats, goodBeats;
/* stress: the user's age and 16 x 16 table (each row's first value its id, 0 for an empty row),
 * and the intervals since the reset; the window and interval it is given are not used here */
static int stressAge;
static double stressTable[256];
static long stressCount;
static double stressSum, stressSquares;

JNIEXPORT void ECG(tgECGInit)(JNIEnv *env, jclass cls, jint rate)
{
	detInit(&det, rate);
	quality = 0;
	scoredBeats = goodBeats = 0;
	stressCount = 0;
	stressSum = stressSquares = 0;
}

JNIEXPORT void ECG(tgECGAddSample)(JNIEnv *env, jclass cls, jint sample)
{
	if (!detAddSample(&det, sample) || det.rri < 0)
		return;
	stressCount++;
	stressSum += det.rri;
	stressSquares += (double)det.rri * det.rri;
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

JNIEXPORT void ECG(tgECGSetStressParam)(JNIEnv *env, jclass cls, jint female, jint age, jint window, jint interval, jdoubleArray table)
{
	stressAge = age;
	(*env)->GetDoubleArrayRegion(env, table, 0, 256, stressTable);
}

JNIEXPORT void ECG(tgECGResetStress)(JNIEnv *env, jclass cls)
{
	stressCount = 0;
	stressSum = stressSquares = 0;
}

static double stressDeviation(void)
{
	double mean = stressCount > 0 ? stressSum / stressCount : 0;

	return stressCount > 1 ? sqrt(fmax(stressSquares / stressCount - mean * mean, 0)) : 0;
}

static int stressRows(void)
{
	int rows = 0;

	while (rows < 16 && stressTable[rows * 16] != 0)
		rows++;
	return rows;
}

/* 0 to 100: the lower the variability against the stored rows' mean, or the norm for the age
 * when none is stored, the higher the stress; 50 when they are equal */
JNIEXPORT jint ECG(tgECGComputeStressNow)(JNIEnv *env, jclass cls)
{
	double baseline = 0, deviation = stressDeviation();
	int rows = stressRows(), i;

	for (i = 0; i < rows; i++)
		baseline += stressTable[i * 16 + 1] / rows;
	if (rows == 0)
		baseline = detNormHRV(stressAge);
	return baseline + deviation > 0 ? (int)lround(100 * baseline / (baseline + deviation)) : 50;
}

/* the next row id, then this measurement's deviation, mean interval and interval count */
JNIEXPORT jdoubleArray ECG(tgECGStressExportData)(JNIEnv *env, jclass cls)
{
	double row[16] = { 0 };
	jdoubleArray data = (*env)->NewDoubleArray(env, 16);

	row[0] = stressRows() < 16 ? stressRows() + 1 : 16;
	row[1] = stressDeviation();
	row[2] = stressCount > 0 ? stressSum / stressCount : 0;
	row[3] = stressCount;
	(*env)->SetDoubleArrayRegion(env, data, 0, 16, row);
	return data;
}

/* the age moved by two years for each ms that the mean of the HRV records lies below the norm
 * for that age (younger when above), by 20 years at most */
JNIEXPORT jint ECG(tgECGComputeHeartAge)(JNIEnv *env, jclass cls, jint age, jint count, jintArray hrv, jintArray points)
{
	jint *records = (*env)->GetIntArrayElements(env, hrv, NULL);
	double sum = 0, move;
	int i;

	for (i = 0; i < count; i++)
		sum += records[i];
	(*env)->ReleaseIntArrayElements(env, hrv, records, JNI_ABORT);
	if (count <= 0)
		return age;
	move = fmin(fmax(2 * (detNormHRV(age) - sum / count), -20), 20);
	return age + (int)lround(move);
}
