package com.obrozo.algorithm;

import static com.obrozo.algorithm.TGLibEKG.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TGLibEKGTest {

	/** Keeps what the callback receives. */
	static class Recorder implements TGLibEKGcallback {
		List<Integer> types = new ArrayList<>();
		List<Object> data = new ArrayList<>();
		
		public void dataReceived(int type, Object value) {
			types.add(type);
			data.add(value);
		}
		
		List<Object> values(int type) {
			List<Object> values = new ArrayList<>();
			for(int i = 0; i < types.size(); i++)
				if(types.get(i) == type) values.add(data.get(i));
			return values;
		}
		
		/** how many RR intervals had come with each message of the type */
		List<Integer> intervalsAt(int type) {
			List<Integer> at = new ArrayList<>();
			int count = 0;
			for(int t : types) {
				if(t == MSG_EKG_RRINT) count++;
				if(t == type) at.add(count);
			}
			return at;
		}
		
		public void sleepResults(int result, Date sleepTimeFrom, Date sleepTimeTo, int sleepDuration,
				int sleepLatency, int relaxationTime, int lightSleep,
				int deepSleep, int sleepTotal, int wakeUp, int efficiency, int wakeCount) {
		}
		
		public void sleepSmoothData(int state, Date[] measurementTimes, int[] phaseValues) {
		}
	}
	
	static Recorder feed(TGLibEKG ekg, int seconds, int block) {
		Recorder recorder = new Recorder();
		short[] ecg = MadeUpEcg.samples(seconds * block, block);
		for(int i = 0; i < ecg.length; i += block)
			ekg.requestEkgAnalysis(Arrays.copyOfRange(ecg, i, i + block), recorder);
		return recorder;
	}
	
	/** a 30-year-old woman's analysis of an upright ECG from time 0 */
	static TGLibEKG upright() {
		TGLibEKG ekg = new TGLibEKG(512);
		ekg.setUserProfile(30, true, false);
		ekg.initEkgAnalysis(new Date(0));
		return ekg;
	}
	
	static void assertNear(int expected, int delta, List<Object> values) {
		assertFalse(values.isEmpty());
		for(Object value : values) assertEquals(expected, (Integer)value, delta);
	}
	
	@Test
	public void versions() {
		TGLibEKG ekg = new TGLibEKG(512);
		assertEquals(136, ekg.getVersion());
		assertEquals("SeaBIRD", ekg.getProductID());
		assertEquals("1.0", ekg.getAlgoVersion());
		assertEquals("100", ekg.getSleepVersion());
	}
	
	@Test
	public void blockAnalysisSendsEachValueWithItsTimestamp() {
		Recorder r = feed(upright(), 42, 512);
		
		// the two settling blocks are dropped
		assertEquals(40 * 512, r.values(MSG_SMOOTHED_WAVE).size());
		assertNear(800, 45, r.values(MSG_EKG_RRINT));
		assertNear(75, 4, r.values(MSG_CARDIOZONE_HEARTRATE));
		assertNear(41, 2, r.values(MSG_HEART_LEVEL));
		assertNear(0, 0, r.values(MSG_TRAINING_ZONE));
		assertNear(28, 3, r.values(MSG_CARDIOZONE_HRV));
		assertEquals(Arrays.asList(30), r.intervalsAt(MSG_CARDIOZONE_HRV));
		assertEquals(Arrays.asList(30, 34, 38, 42, 46), r.intervalsAt(MSG_MOOD_METER));
		assertEquals(r.values(MSG_CARDIOZONE_HEARTRATE).size(), r.values(MSG_HEART_RATE_ROBUST).size() - 1);
		
		for(int i = 0; i < r.types.size(); i++) {
			int type = r.types.get(i);
			if(type % 2 == 1 && type != MSG_SMOOTHED_WAVE) {
				assertEquals(type + 1, (int)r.types.get(i + 1));
				long time = ((Date)r.data.get(i + 1)).getTime();
				assertTrue(time >= 2000 && time <= 41000);
			}
		}
	}
	
	@Test
	public void blocksOfOtherSizesAreDroppedAnd256SampleBlocksFedTwice() {
		TGLibEKG ekg = upright();
		Recorder r = new Recorder();
		ekg.initEkgAnalysis(new Date(0), 256, 0);
		assertTrue(ekg.requestEkgAnalysis(new short[512], r));
		assertTrue(r.types.isEmpty());
		assertFalse(ekg.requestEkgAnalysis(new short[256], null));
		
		r = feed(ekg, 20, 256);
		assertEquals(2 * 20 * 256, r.values(MSG_SMOOTHED_WAVE).size());
		assertNear(75, 4, r.values(MSG_CARDIOZONE_HEARTRATE));
	}
	
	@Test
	public void signalIsInvertedUnlessTheProfileSaysNot() {
		TGLibEKG ekg = new TGLibEKG(512);
		ekg.initEkgAnalysis(new Date(0));
		assertTrue(feed(ekg, 10, 512).values(MSG_EKG_RRINT).isEmpty());
		
		// an age out of range leaves the whole profile as it was
		ekg.setUserProfile(151, true, false);
		assertTrue(feed(ekg, 10, 512).values(MSG_EKG_RRINT).isEmpty());
	}
	
	@Test
	public void sampleAnalysisGivesWhatBlockAnalysisGives() {
		Recorder blocks = feed(upright(), 20, 512);
		
		TGLibEKG ekg = upright();
		Recorder samples = new Recorder();
		for(short sample : MadeUpEcg.samples(20 * 512, 512))
			assertTrue(ekg.requestEkgAnalysis_s(sample, samples));
		assertFalse(ekg.requestEkgAnalysis_s((short)0, null));
		
		assertEquals(blocks.types, samples.types);
		assertEquals(blocks.data, samples.data);
	}
	
	@Test
	public void outputIntervalsHrvNowAndReset() {
		TGLibEKG ekg = upright();
		ekg.setHRVOutputInterval(40);
		ekg.setModdOutputPoint(40);
		assertEquals(-1, ekg.computeHRVNow());
		Recorder r = feed(ekg, 42, 512);
		assertEquals(Arrays.asList(40), r.intervalsAt(MSG_CARDIOZONE_HRV));
		assertEquals(Arrays.asList(40, 44, 48), r.intervalsAt(MSG_MOOD_METER));
		assertEquals(28, ekg.computeHRVNow(), 3);
		
		// reset restarts the native counts and the default output points
		ekg.resetEkgAnalysis();
		assertEquals(-1, ekg.computeHRVNow());
		ekg.setModdOutputPoint(251);
		ekg.initEkgAnalysis(new Date(0));
		r = feed(ekg, 42, 512);
		assertEquals(Arrays.asList(30), r.intervalsAt(MSG_CARDIOZONE_HRV));
		assertEquals(30, (int)r.intervalsAt(MSG_MOOD_METER).get(0));
	}
	
	@Test
	public void signalQuality() {
		TGLibEKG ekg = upright();
		ekg.setSignalQualityThreshold(5);
		feed(ekg, 22, 512);
		assertEquals(5, ekg.getSignalQuality());
		assertEquals(1.0, ekg.getOverallSignalQuality(), 0.1);
	}
}
