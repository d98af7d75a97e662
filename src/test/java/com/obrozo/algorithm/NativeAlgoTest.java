/*
 * Feeds 30 seconds of MadeUpEcg one sample at a time into NativeAlgo's R-peak detector after
 * rpeakInit returns 0, then checks the peak count and the figures derived from the intervals.
 */
package com.obrozo.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAlgoTest {

	@Test
	public void rpeakAnalysis() {
		assertEquals(0, NativeAlgo.rpeakInit());
		int peaks = 0;
		for(short sample : MadeUpEcg.samples(30 * 512, 512))
			peaks += NativeAlgo.rpeakAddSample(sample);
		
		// Beats start at sample 128 and step about 410, so 15360 samples hold 38 of them.
		assertEquals(38, peaks);
		assertEquals(75, NativeAlgo.rpeakGetHeartRate(), 2);
		assertEquals(28, NativeAlgo.rpeakGetHRV(), 3);
		assertEquals(NativeAlgo.rpeakGetHRV(), NativeAlgo.rpeakGetRelaxation());
		// the intervals rise and fall once every 4 beats: 75 / 4 breaths a minute
		assertEquals(19, NativeAlgo.rpeakGetRespiration(), 1);
	}
}
