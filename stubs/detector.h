/*
 * Stand-in for the sensor SDK's native analysis, which cannot be had: a simple R-peak
 * detector and the figures drawn from its RR intervals, shared by the TGECG (tgecg.c) and
 * TGRpeak (tgrpeak.c) stand-ins. Not the SDK's algorithm.
 */
#ifndef DETECTOR_H
#define DETECTOR_H

#define DET_AVERAGE 8	/* samples in the moving average */
#define DET_KEPT 64	/* latest RR intervals kept */

typedef struct {
	int rate;		/* samples a second */
	int window[DET_AVERAGE];
	long windowSum;
	long sample;		/* samples seen */
	int smoothed;
	double recentMax;	/* maximum of the smoothed signal, decaying by half in about 2 s */
	int above;		/* smoothed signal above the threshold */
	long lastPeak;		/* sample of the last R peak, -1 before the first */
	int isPeak;		/* 1 on the sample of an R peak only */
	int rri;		/* interval in ms ending on this sample, else -1 */
	int rr[DET_KEPT];	/* ring of the latest intervals */
	int count;		/* intervals since init */
} Detector;

void detInit(Detector *d, int rate);
/* takes one sample, returns 1 on an R peak */
int detAddSample(Detector *d, int sample);
/* beats a minute from the mean of the latest intervals, -1 without one */
int detHeartRate(const Detector *d);
/* beats a minute from the median of the latest intervals, -1 without one */
int detHeartRateRobust(const Detector *d);
/* standard deviation in ms of the latest intervals */
int detHRV(const Detector *d);
/* 1 to 100, rising with the variability */
int detRelaxation(int hrv);
/* breaths a minute from the rise and fall of the intervals, 0 with fewer than 3 */
int detRespiration(const Detector *d);
/* 0 to 5 from how regular the latest intervals are, 0 with fewer than 2 */
int detQuality(const Detector *d);
/* the HRV norm in ms for an age */
double detNormHRV(int age);

#endif
