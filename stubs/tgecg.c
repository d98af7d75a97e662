/*
 * Stand-in for the sensor SDK's native library TGECG, which cannot be had: the natives of
 * com.obrozo.algorithm.NativeECG that the project's code calls, over the simple detector of
 * detector.c. Not the SDK's algorithm.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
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
/* sleep: the points kept in time order (seconds, phase 0 to 4, light 2 and deep 3 being sleep),
 * the range analysed, its figures in the order of their getters, and the downsampled series */
static double *sleepTimes;
static jchar *sleepPhases;
static int sleepCount, sleepSpace;
static double analysedStart, analysedEnd;
static int sleepFigures[9];
static double *dsTimes;
static jchar *dsPhases;
static int dsCount;

/* a new stress measurement */
static void clearStress(void)
{
	stressCount = 0;
	stressSum = stressSquares = 0;
}

JNIEXPORT void ECG(tgECGInit)(JNIEnv *env, jclass cls, jint rate)
{
	detInit(&det, rate);
	quality = 0;
	scoredBeats = goodBeats = 0;
	clearStress();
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
	clearStress();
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

JNIEXPORT void ECG(tgECGSleepInit)(JNIEnv *env, jclass cls)
{
	sleepCount = dsCount = 0;
	analysedStart = analysedEnd = 0;
	memset(sleepFigures, 0, sizeof(sleepFigures));
}

/* keeps a point in time order; a point at a time already kept takes the new phase */
JNIEXPORT jint ECG(tgECGSleepAddData)(JNIEnv *env, jclass cls, jdouble time, jbyte phase)
{
	int i = sleepCount;

	if (phase < 0 || phase > 4)
		return -1;
	while (i > 0 && sleepTimes[i - 1] > time)
		i--;
	if (i > 0 && sleepTimes[i - 1] == time) {
		sleepPhases[i - 1] = phase;
		return 0;
	}
	if (sleepCount == sleepSpace) {
		sleepSpace = sleepSpace * 2 + 1024;
		sleepTimes = realloc(sleepTimes, sleepSpace * sizeof(*sleepTimes));
		sleepPhases = realloc(sleepPhases, sleepSpace * sizeof(*sleepPhases));
	}
	memmove(sleepTimes + i + 1, sleepTimes + i, (sleepCount - i) * sizeof(*sleepTimes));
	memmove(sleepPhases + i + 1, sleepPhases + i, (sleepCount - i) * sizeof(*sleepPhases));
	sleepTimes[i] = time;
	sleepPhases[i] = phase;
	sleepCount++;
	return 0;
}

/* seconds of [from, to) in which point i's phase holds: until the next point, the last point
 * until the end of the range analysed */
static double held(int i, double from, double to)
{
	double end = i + 1 < sleepCount ? sleepTimes[i + 1] : fmax(sleepTimes[i], analysedEnd);

	return fmax(fmin(end, to) - fmax(sleepTimes[i], from), 0);
}

static int asleep(int phase)
{
	return phase == 2 || phase == 3;
}

static int minutes(double seconds)
{
	return (int)lround(seconds / 60);
}

/* the figures in minutes over [start, end], in seconds: sleep runs from the first light or deep
 * phase to the end of the last; a wake is a turn from sleep to another phase within it */
JNIEXPORT jint ECG(tgECGSleepAnalyzePhase)(JNIEnv *env, jclass cls, jdouble start, jdouble end)
{
	double onset = end, last = end, seconds[5] = { 0 }, part;
	int i, wakes = 0, wasAsleep = 0;

	memset(sleepFigures, 0, sizeof(sleepFigures));
	if (end <= start)
		return -1;
	if (sleepCount < 2)
		return -2;
	analysedStart = start;
	analysedEnd = end;
	for (i = 0; i < sleepCount; i++)
		if (asleep(sleepPhases[i]) && (part = held(i, start, end)) > 0) {
			onset = fmin(onset, fmax(sleepTimes[i], start));
			last = fmax(sleepTimes[i], start) + part;
		}
	for (i = 0; i < sleepCount; i++)
		if ((part = held(i, onset, last)) > 0) {
			seconds[sleepPhases[i]] += part;
			if (wasAsleep && !asleep(sleepPhases[i]))
				wakes++;
			wasAsleep = asleep(sleepPhases[i]);
		}
	sleepFigures[0] = minutes(end - start);
	sleepFigures[1] = minutes(onset - start);
	sleepFigures[2] = minutes(seconds[0] + seconds[1] + seconds[4]);
	sleepFigures[3] = minutes(seconds[2]);
	sleepFigures[4] = minutes(seconds[3]);
	sleepFigures[5] = minutes(seconds[2] + seconds[3]);
	sleepFigures[6] = minutes(end - last);
	sleepFigures[7] = (int)lround((seconds[2] + seconds[3]) * 100 / (end - start));
	sleepFigures[8] = wakes;
	return 0;
}

/* the figures of the last analysis */
#define SLEEP_FIGURE(name, i) JNIEXPORT jint ECG(name)(JNIEnv *env, jclass cls) { return sleepFigures[i]; }
SLEEP_FIGURE(tgECGSleepGetDuration, 0)
SLEEP_FIGURE(tgECGSleepGetAwakePresleep, 1)
SLEEP_FIGURE(tgECGSleepGetNotsleep, 2)
SLEEP_FIGURE(tgECGSleepGetLightsleep, 3)
SLEEP_FIGURE(tgECGSleepGetDeepsleep, 4)
SLEEP_FIGURE(tgECGSleepGetTotalsleep, 5)
SLEEP_FIGURE(tgECGSleepGetAwakePostsleep, 6)
SLEEP_FIGURE(tgECGSleepGetEfficiency, 7)
SLEEP_FIGURE(tgECGSleepGetWakecount, 8)

/* the full series is the points kept, which the two getters below give as they are */
JNIEXPORT void ECG(tgECGSleepGetTimephase)(JNIEnv *env, jclass cls)
{
}

static jlongArray timeArray(JNIEnv *env, const double *times, int count)
{
	jlongArray array = (*env)->NewLongArray(env, count);
	jlong second;
	int i;

	for (i = 0; i < count; i++) {
		second = (jlong)times[i];
		(*env)->SetLongArrayRegion(env, array, i, 1, &second);
	}
	return array;
}

static jcharArray phaseArray(JNIEnv *env, const jchar *phases, int count)
{
	jcharArray array = (*env)->NewCharArray(env, count);

	(*env)->SetCharArrayRegion(env, array, 0, count, phases);
	return array;
}

JNIEXPORT jlongArray ECG(tgECGSleepGetSleeptime)(JNIEnv *env, jclass cls)
{
	return timeArray(env, sleepTimes, sleepCount);
}

JNIEXPORT jcharArray ECG(tgECGSleepGetSleepphase)(JNIEnv *env, jclass cls)
{
	return phaseArray(env, sleepPhases, sleepCount);
}

/* one point per interval minutes, from the first point to the last, the bins aligned on the
 * start of the range analysed: the phase that held longest in it, on a tie the one at its start */
JNIEXPORT jint ECG(tgECGSleepDownsampleTimephase)(JNIEnv *env, jclass cls, jint interval)
{
	double step = interval * 60.0, first, seconds[5];
	int i, j, phase;

	if (interval <= 0 || sleepCount == 0)
		return -1;
	first = analysedEnd > analysedStart ? analysedStart : sleepTimes[0];
	first += floor((sleepTimes[0] - first) / step) * step;
	dsCount = (int)((sleepTimes[sleepCount - 1] - first) / step) + 1;
	dsTimes = realloc(dsTimes, dsCount * sizeof(*dsTimes));
	dsPhases = realloc(dsPhases, dsCount * sizeof(*dsPhases));
	for (i = 0; i < dsCount; i++) {
		dsTimes[i] = first + i * step;
		memset(seconds, 0, sizeof(seconds));
		dsPhases[i] = sleepPhases[0];
		for (j = 0; j < sleepCount; j++) {
			seconds[sleepPhases[j]] += held(j, dsTimes[i], dsTimes[i] + step);
			if (sleepTimes[j] <= dsTimes[i])
				dsPhases[i] = sleepPhases[j];
		}
		for (phase = 0; phase < 5; phase++)
			if (seconds[phase] > seconds[dsPhases[i]])
				dsPhases[i] = phase;
	}
	return 0;
}

JNIEXPORT jlongArray ECG(tgECGSleepGetDSSleeptime)(JNIEnv *env, jclass cls)
{
	return timeArray(env, dsTimes, dsCount);
}

JNIEXPORT jcharArray ECG(tgECGSleepGetDSSleepphase)(JNIEnv *env, jclass cls)
{
	return phaseArray(env, dsPhases, dsCount);
}
