/*
 * Builds an array of triangular spikes placed at RR steps that follow a quarter-turn sine.
 */
package com.obrozo.algorithm;

/**
 * A made-up ECG for the tests and the example: upright spikes whose RR intervals run 800,
 * 840, 800 and 760 ms in turn, 75 beats a minute, the first beat at 250 ms.
 */
public class MadeUpEcg {

	public static short[] samples(int count, int rate)
	{
		short[] ecg = new short[count];
		int beat = rate / 4;
		
		// At 512 a spike spans 512/25 = 20 samples with its peak at sample 10; the edge sample is
		// 1000 - 10 × 50000 / 512 = 24.
		for(int k = 0; beat < count; k++)
		{
			// a spike 40 ms wide, 1000 high
			for(int i = 0; i < rate / 25 && beat + i < count; i++)
				ecg[beat + i] = (short)(1000 - Math.abs(i - rate / 50) * 50000 / rate);
			// sin(πk/2) cycles 0, 1, 0, -1, so the steps are 800, 840, 800 and 760 ms; at 512 the
			// first is round(409.6) = 410 samples.
			beat += Math.round((800 + 40 * Math.sin(Math.PI * k / 2)) * rate / 1000);
		}
		return ecg;
	}
}
