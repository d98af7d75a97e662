/*
 * Stand-in for the sensor SDK's native analysis, which cannot be had: the R-peak detector
 * shared by the TGECG and TGRpeak stand-ins. See detector.h.
 */
#include <math.h>
#include <string.h>
#include "detector.h"

void detInit(Detector *d, int rate)
{
	memset(d, 0, sizeof(*d));
	d->rate = rate > 0 ? rate : 512;
	d->lastPeak = -1;
	d->rri = -1;
}

int detAddSample(Detector *d, int sample)
{
	int slot = d->sample % DET_AVERAGE;

	d->windowSum += sample - d->window[slot];
	d->window[slot] = sample;
	d->sample++;
	d->smoothed = (int)(d->windowSum / DET_AVERAGE);

	d->recentMax -= d->recentMax / (3.0 * d->rate);
	if (d->smoothed > d->recentMax)
		d->recentMax = d->smoothed;

	d->isPeak = 0;
	d->rri = -1;
	if (d->smoothed <= d->recentMax / 2 || d->smoothed <= 0) {
		d->above = 0;
		return 0;
	}
	if (d->above)
		return 0;
	d->above = 1;
	/* a rise within 250 ms of the last peak is not a beat */
	if (d->lastPeak >= 0 && (d->sample - d->lastPeak) * 4 < d->rate)
		return 0;
	if (d->lastPeak >= 0) {
		d->rri = (int)((d->sample - d->lastPeak) * 1000 / d->rate);
		d->rr[d->count % DET_KEPT] = d->rri;
		d->count++;
	}
	d->lastPeak = d->sample;
	d->isPeak = 1;
	return 1;
}

/* copies the latest n intervals at most, oldest first; returns how many */
static int latest(const Detector *d, int n, int *out)
{
	int i;

	if (n > d->count)
		n = d->count;
	for (i = 0; i < n; i++)
		out[i] = d->rr[(d->count - n + i) % DET_KEPT];
	return n;
}

static double mean(const int *v, int n)
{
	double sum = 0;
	int i;

	for (i = 0; i < n; i++)
		sum += v[i];
	return n > 0 ? sum / n : 0;
}

static double deviation(const int *v, int n)
{
	double m = mean(v, n), sum = 0;
	int i;

	for (i = 0; i < n; i++)
		sum += (v[i] - m) * (v[i] - m);
	return n > 1 ? sqrt(sum / n) : 0;
}

int detHeartRate(const Detector *d)
{
	int rr[8], n = latest(d, 8, rr);

	return n > 0 ? (int)(60000 / mean(rr, n) + 0.5) : -1;
}

int detHeartRateRobust(const Detector *d)
{
	int rr[8], n = latest(d, 8, rr), i, j, t;

	if (n == 0)
		return -1;
	for (i = 1; i < n; i++)
		for (j = i; j > 0 && rr[j - 1] > rr[j]; j--) {
			t = rr[j];
			rr[j] = rr[j - 1];
			rr[j - 1] = t;
		}
	return (int)(60000.0 / (n % 2 ? rr[n / 2] : (rr[n / 2 - 1] + rr[n / 2]) / 2.0) + 0.5);
}

int detHRV(const Detector *d)
{
	int rr[30], n = latest(d, 30, rr);

	return (int)(deviation(rr, n) + 0.5);
}

int detRelaxation(int hrv)
{
	return hrv < 1 ? 1 : hrv > 100 ? 100 : hrv;
}

int detRespiration(const Detector *d)
{
	int rr[DET_KEPT], n = latest(d, DET_KEPT, rr), i, rises = 0;

	if (n < 3)
		return 0;
	for (i = 1; i < n - 1; i++)
		if (rr[i - 1] < rr[i] && rr[i] >= rr[i + 1])
			rises++;
	return (int)(rises * 60000 / (mean(rr, n) * n) + 0.5);
}

int detQuality(const Detector *d)
{
	int rr[8], n = latest(d, 8, rr), score;

	if (n < 2)
		return 0;
	score = 5 - (int)(deviation(rr, n) / mean(rr, n) * 20);
	return score < 0 ? 0 : score;
}

double detNormHRV(int age)
{
	return 75 - age / 2.0;
}
