/*
 * Declares static native R-peak functions from the TGRpeak library, which is loaded once, without
 * a guard, when the class initializes.
 */
package com.obrozo.algorithm;

import android.app.Activity;

public class NativeAlgo extends Activity {

	static {
		System.loadLibrary("TGRpeak");
	}
	
	public static native int rpeakInit();
	public static native int rpeakAddSample(int sample);
	public static native int rpeakGetRelaxation();
	public static native int rpeakGetHRV();
	public static native int rpeakGetHeartRate();
	public static native int rpeakGetRespiration();
	
}
