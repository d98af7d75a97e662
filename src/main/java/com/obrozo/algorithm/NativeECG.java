/*
 * Declares static bindings to the TGECG native library: setup and per-sample ECG input, readouts
 * of heart rate, HRV, respiration, relaxation and signal quality, and separate groups for stress
 * and sleep analysis. The library is loaded in a static initializer that records a failure in a
 * public flag instead of throwing. Besides that flag the Java class keeps no state. Its methods
 * pass only primitives, arrays and a String across the native boundary.
 */
package com.obrozo.algorithm;

import android.app.Activity;

public class NativeECG extends Activity{
	//set to 1 when the native library could not be loaded
	public static int loadLibraryException = 0;
	
	static {
		// Catching UnsatisfiedLinkError lets the class finish initializing without the library,
		// but any native method called afterwards throws UnsatisfiedLinkError, so callers can test
		// loadLibraryException first.
		try {
			System.loadLibrary("TGECG");
		} catch (UnsatisfiedLinkError e) {
			loadLibraryException = 1;
     	}
	}
	
	// Accessor API for ECG Algo
	public static native void tgECGInit(int sampleRate);
	public static native void tgECGAddSample(int ecg);
	public static native int tgECGGetSmoothedRaw();
	public static native int tgECGGetHRV();
	public static native int tgECGGetHeartRate();
	public static native int tgECGGetRRint();
	public static native int tgECGGetRespiration();
	public static native int tgECGGetRelaxation();

	public static native int tgECGComputeHRV(int MSHRVWindowSize);
	
	public static native int tgECGIsRPeak();
	
	public static native int tgECGGetTotalRriCount(); 
	
	public static native int tgECGComputeHRVNow();
	
	public static native int tgECGComputeMoodNow();
	
	/**
	 * Returns a String, whereas the sleep version getter returns raw bytes.
	 */
	public static native String tgECGGetAlgoVersion();
	
	// Compute the Heart Age based on age and the latest records of HRV and the RR count it was taken at.
	public static native int tgECGComputeHeartAge(int age, int recordCount, int[] hrvList, int[] pointList);
	
	public static native int tgECGComputeHeartRateNow();
	
	public static native int tgECGGetSignalQuality();
	
	public static native double tgECGGetSignalQualitySoFar();
	
	public static native void tgECGSetSignalQualityThreshold(int param);
	
	public static native int tgECGGetHRRobust();
	
	// Stress algorithm
    public static native void tgECGSetStressParam(int female, int age, int windowLength, int timeInterval, double[] stressData);
    public static native void tgECGResetStress();
    public static native int  tgECGComputeStressNow();
    /**
     * The length of the returned arrays is decided by the native code, not by the caller.
     */
    public static native double[] tgECGStressExportData();
    public static native double[] tgECGStressGetFeatures();
    
    // Native sleep algorithm
    public static native byte[] tgECGGetSleepVersion();
    public static native void tgECGSleepInit();
    /**
     * Takes the time in seconds as a double plus the phase as a byte.
     */
    public static native int tgECGSleepAddData(double time, byte phase);
	/**
	 * Takes the window bounds as doubles, the same type tgECGSleepAddData uses for each time.
	 */
	public static native int tgECGSleepAnalyzePhase(double timeStart, double timeEnd);
	public static native int tgECGSleepGetDuration();
	public static native int tgECGSleepGetAwakePresleep();
	public static native int tgECGSleepGetNotsleep();
	public static native int tgECGSleepGetLightsleep();
	public static native int tgECGSleepGetDeepsleep();
	public static native int tgECGSleepGetTotalsleep();
	public static native int tgECGSleepGetAwakePostsleep();
	public static native int tgECGSleepGetEfficiency();
	public static native int tgECGSleepGetWakecount();
	public static native int tgECGSleepGetBufferlen();
	public static native void tgECGSleepGetTimephase();
	public static native long[] tgECGSleepGetSleeptime(); 
	/**
	 * Phases come back as a char array, although tgECGSleepAddData takes each phase as a byte.
	 */
	public static native char[] tgECGSleepGetSleepphase();
	/**
	 * The downsampled getters below return long and char arrays, so times come back as longs, not
	 * as the doubles passed in.
	 */
	public static native int tgECGSleepDownsampleTimephase(int max_number_points);
	public static native long[] tgECGSleepGetDSSleeptime();
	public static native char[] tgECGSleepGetDSSleepphase();
}
