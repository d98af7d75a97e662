/*
 * Runs the whole TGLibEKG caller sequence on 40 seconds of MadeUpEcg at 512 samples a second. It
 * sets the profile, initialises with a block size and a number of settling blocks, then makes one
 * requestEkgAnalysis call per second with a Printer as the callback. Printer counts the per-sample
 * smoothed-wave messages. It keeps each other value in a field until the Date message after it
 * arrives, then prints the two together.
 */
package com.obrozo.algorithm;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller's part, run under Robolectric (the Android host here) by the README's example
 * command and not by the plain test run: the four steps of TGLibEKG's class comment on
 * 40 seconds of a made-up ECG, printing what the callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class EkgExample {

	@Test
	public void run()
	{
		// 1. New a TGLibEKG instance; the made-up ECG is upright, so it is not inverted
		TGLibEKG ekg = new TGLibEKG(512);
		// The last false keeps the upright spikes as they are; with no profile the signal is
		// inverted and no RR interval is found, as TGLibEKGTest shows.
		ekg.setUserProfile(35, false, false);
		
		// 2. initEkgAnalysis: 512-sample blocks, the first 2 dropped while the algorithm settles
		ekg.initEkgAnalysis(new Date(), 512, 2);
		
		// 3. requestEkgAnalysis, one second at a time
		short[] ecg = MadeUpEcg.samples(40 * 512, 512);
		Printer printer = new Printer();
		// Each copy is exactly 512 samples, the block size given to initEkgAnalysis, since blocks
		// of another size are dropped.
		for(int second = 0; second < 40; second++)
			ekg.requestEkgAnalysis(Arrays.copyOfRange(ecg, second * 512, (second + 1) * 512), printer);
		
		System.out.println(printer.waves + " smoothed wave values");
	}
	
	// 4. Handle the callback: each value is printed with the timestamp that follows it
	static class Printer implements TGLibEKGcallback {
		int waves;
		String value;
		
		public void dataReceived(int type, Object data)
		{
			if(type == TGLibEKG.MSG_SMOOTHED_WAVE) waves++;
			else if(data instanceof Date) System.out.println(value + " at " + data);
			else value = name(type) + " " + data;
		}
		
		static String name(int type)
		{
			// Scans the public MSG_ constants by reflection for the one whose value equals type,
			// and falls back to the bare number when none does.
			for(Field field : TGLibEKG.class.getFields())
			{
				try {
					if(field.getName().startsWith("MSG_") && field.getInt(null) == type) return field.getName();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return String.valueOf(type);
		}
		
		public void sleepResults(int result, Date sleepTimeFrom, Date sleepTimeTo, int sleepDuration,
				int sleepLatency, int relaxationTime, int lightSleep,
				int deepSleep, int sleepTotal, int wakeUp, int efficiency, int wakeCount) {
		}
		
		public void sleepSmoothData(int state, Date[] measurementTimes, int[] phaseValues) {
		}
	}
}
