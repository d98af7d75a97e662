/*
 * Drives TGLibEKG end to end with MadeUpEcg and a Recorder that logs every callback in order.
 * Tests check value ranges and where each message falls among the RR intervals sent so far. Stress
 * and heart-age tests keep their per-user tables in a JUnit temporary folder. The sleep tests load
 * one night of minute-by-minute phases and check the summary figures and the binned phase series.
 * Each instance is set up in the order profile, then initEkgAnalysis, then data.
 */
package com.obrozo.algorithm;

import static com.obrozo.algorithm.TGLibEKG.*;
import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class TGLibEKGTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps what the callback receives. */
	static class Recorder implements TGLibEKGcallback {
		/**
		 * types and data are parallel lists: entry i of each is one dataReceived call, so the
		 * order between messages is kept.
		 */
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
			// For example [30] means the message was received when 30 RR intervals had been sent.
			for(int t : types) {
				if(t == MSG_EKG_RRINT) count++;
				if(t == type) at.add(count);
			}
			return at;
		}
		
		/**
		 * These fields hold only the latest sleep callback, so each request overwrites the one
		 * before.
		 */
		int[] sleep;
		int state;
		Date[] times;
		int[] phases;
		
		public void sleepResults(int result, Date sleepTimeFrom, Date sleepTimeTo, int sleepDuration,
				int sleepLatency, int relaxationTime, int lightSleep,
				int deepSleep, int sleepTotal, int wakeUp, int efficiency, int wakeCount) {
			// Both Dates are left out and the ints keep their callback order, which is the order
			// of the figures in the sleep test.
			sleep = new int[] {result, sleepDuration, sleepLatency, relaxationTime, lightSleep,
					deepSleep, sleepTotal, wakeUp, efficiency, wakeCount};
		}
		
		public void sleepSmoothData(int state, Date[] measurementTimes, int[] phaseValues) {
			this.state = state;
			times = measurementTimes;
			phases = phaseValues;
		}
	}
	
	/**
	 * A fresh Recorder per call keeps earlier messages of the same instance out of the result.
	 */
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
		// The start Date 0 makes the timestamps checked below plain milliseconds from zero.
		ekg.setUserProfile(30, true, false);
		ekg.initEkgAnalysis(new Date(0));
		return ekg;
	}
	
	static void assertNear(int expected, int delta, List<Object> values) {
		// An empty list fails, so a range check cannot pass just because the message never came.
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
		// 42 seconds are 2 dropped settling blocks plus 40 analysed ones.
		Recorder r = feed(upright(), 42, 512);
		
		// the two settling blocks are dropped
		assertEquals(40 * 512, r.values(MSG_SMOOTHED_WAVE).size());
		// 800 ± 45 covers the 760 to 840 ms intervals; 60000 / 800 = 75 beats a minute.
		assertNear(800, 45, r.values(MSG_EKG_RRINT));
		assertNear(75, 4, r.values(MSG_CARDIOZONE_HEARTRATE));
		// HeartLevelTest gives 70 for 127 at 30, so 75 beats come to about 41, below 60 and so
		// zone 0.
		assertNear(41, 2, r.values(MSG_HEART_LEVEL));
		assertNear(0, 0, r.values(MSG_TRAINING_ZONE));
		assertNear(28, 3, r.values(MSG_CARDIOZONE_HRV));
		// HRV comes once, after 30 intervals, and mood comes every 4 intervals from 30 on.
		assertEquals(Arrays.asList(30), r.intervalsAt(MSG_CARDIOZONE_HRV));
		assertEquals(Arrays.asList(30, 34, 38, 42, 46), r.intervalsAt(MSG_MOOD_METER));
		assertEquals(r.values(MSG_CARDIOZONE_HEARTRATE).size(), r.values(MSG_HEART_RATE_ROBUST).size() - 1);
		
		// Odd types other than the smoothed wave are value messages, each followed at once by the
		// next type carrying a Date. With start 0 and two dropped seconds, the stamps lie between
		// 2000 and 41000 ms.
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
		// Re-init for 256-sample blocks with none dropped: a 512 block still returns true but
		// sends nothing, and a null callback returns false.
		ekg.initEkgAnalysis(new Date(0), 256, 0);
		assertTrue(ekg.requestEkgAnalysis(new short[512], r));
		assertTrue(r.types.isEmpty());
		assertFalse(ekg.requestEkgAnalysis(new short[256], null));
		
		r = feed(ekg, 20, 256);
		// Each 256 block gives twice its length of smoothed values.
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
		// HRV and mood move to 40 intervals, and computeHRVNow is -1 until data arrives.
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
		// Mood still first comes at 30, so 251 does not take effect.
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
	
	@Test
	public void stressIsSentOnceAndItsTableKept() throws IOException {
		String dir = folder.getRoot().getPath();
		TGLibEKG ekg = upright();
		// Each bad argument has its own code: 15 in the third gives -3, 301 in the fourth -4, 0 in
		// the fifth -5, an empty name -2 and an empty folder -6.
		assertEquals(-3, ekg.setStressParameters("ann", true, 15, 60, 60, dir));
		assertEquals(-4, ekg.setStressParameters("ann", true, 30, 301, 60, dir));
		assertEquals(-5, ekg.setStressParameters("ann", true, 30, 60, 0, dir));
		assertEquals(-2, ekg.setStressParameters("", true, 30, 60, 60, dir));
		assertEquals(-6, ekg.setStressParameters("ann", true, 30, 60, 60, ""));
		
		File table = folder.newFile("ann.txt");
		// With ann.txt present, valid arguments return 0, and a second call before any measurement
		// returns -1.
		assertEquals(0, ekg.setStressParameters("ann", true, 30, 60, 60, dir));
		assertEquals(-1, ekg.setStressParameters("ann", true, 30, 60, 60, dir));
		// 84 seconds, yet stress comes once, at 30 intervals.
		Recorder r = feed(ekg, 84, 512);
		assertEquals(Arrays.asList(30), r.intervalsAt(MSG_STRESS));
		// against the norm for 30, 60 ms, the made-up ECG's variability is low
		assertEquals(68, (int)r.values(MSG_STRESS).get(0), 2);
		List<String> rows = Files.readAllLines(table.toPath());
		// The table holds 16 rows; the second row's first figure goes from 0.0 to 2.0 after the
		// next measurement.
		assertEquals(16, rows.size());
		assertTrue(rows.get(0).startsWith("1.0,"));
		assertTrue(rows.get(1).startsWith("0.0,"));
		
		// the next measurement reads the table: against its own baseline the stress is 50
		ekg.setStressOutputInterval(40);
		assertEquals(0, ekg.setStressParameters("ann", true, 30, 60, 60, dir));
		ekg.initEkgAnalysis(new Date(0));
		r = feed(ekg, 42, 512);
		assertEquals(Arrays.asList(40), r.intervalsAt(MSG_STRESS));
		assertEquals(50, (int)r.values(MSG_STRESS).get(0), 2);
		assertTrue(Files.readAllLines(table.toPath()).get(1).startsWith("2.0,"));
		
		assertEquals(0, ekg.setStressParameters("ann", true, 30, 60, 60, dir));
		// resetStress after setStressParameters leaves no stress output.
		ekg.resetStress();
		ekg.initEkgAnalysis(new Date(0));
		assertTrue(feed(ekg, 42, 512).values(MSG_STRESS).isEmpty());
	}
	
	@Test
	public void heartAgeRecordsEachMeasurementInTheGivenFolder() throws IOException {
		TGLibEKG ekg = upright();
		ekg.setHeartAgeParameters("bob", 80, folder.getRoot().getPath());
		Recorder r = feed(ekg, 42, 512);
		assertEquals(Arrays.asList(30), r.intervalsAt(MSG_HEART_AGE));
		// the made-up ECG's HRV lies below the norm for 80, 35 ms
		int heartAge = (int)r.values(MSG_HEART_AGE).get(0);
		assertEquals(94, heartAge, 6);
		File records = new File(folder.getRoot(), "bob.txt");
		List<String> lines = Files.readAllLines(records.toPath());
		assertEquals(1, lines.size());
		// One line per measurement: an underscore-separated timestamp with a +0000 offset, a dash,
		// a number, then a comma and 30.
		assertTrue(lines.get(0).matches("\\d{4}(_\\d\\d){5}\\+0000-\\d+,30"));
		
		// a second measurement uses both records: with one at the norm the age moves half as far
		Files.write(records.toPath(), Arrays.asList("2026_01_01_00_00_00+0000-35,30"));
		ekg.setHeartAgeOutputPoint(40);
		ekg.setHeartAgeParameters("bob", 80, folder.getRoot().getPath());
		ekg.initEkgAnalysis(new Date(0));
		r = feed(ekg, 42, 512);
		assertEquals(Arrays.asList(40), r.intervalsAt(MSG_HEART_AGE));
		// With heartAge 94 this is 80 + 14 / 2 = 87.
		assertEquals(80 + (heartAge - 80) / 2, (int)r.values(MSG_HEART_AGE).get(0), 1);
		assertEquals(2, Files.readAllLines(records.toPath()).size());
		
		// with the record number 1 only the latest counts
		ekg.setHeartAgeRecordNumber(1);
		ekg.setHeartAgeParameters("bob", 80, folder.getRoot().getPath());
		ekg.initEkgAnalysis(new Date(0));
		assertEquals(heartAge, (int)feed(ekg, 42, 512).values(MSG_HEART_AGE).get(0), 1);
		
		// without a path or external storage there is no file, and no heart age
		TGLibEKG noFile = upright();
		noFile.setHeartAgeParameters("dave", 40, "");
		assertTrue(feed(noFile, 42, 512).values(MSG_HEART_AGE).isEmpty());
		
		// without a path the file is kept in the external-storage folder
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ekg.setHeartAgeParameters("carl", 40, "");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.obrozo.thinkgear/files/HeartAge/carl.txt").exists());
	}
	
	static final long NIGHT = 1767222000000L; // 2025-12-31 23:00 UTC
	
	/** the phase at a minute of the night from 23:00 */
	static int phase(int minute) {
		// Restless for the first 20 minutes and from minute 450, deep from 120 to 179, awake from
		// 180 to 189, light otherwise.
		if(minute < 20 || minute >= 450) return PHASE_RESTLESS;
		if(minute >= 120 && minute < 180) return PHASE_DEEP;
		if(minute >= 180 && minute < 190) return PHASE_WALK_AFTER_ONSET;
		return PHASE_LIGHT;
	}
	
	/** a point a minute from 23:00 to 07:00 */
	static TGLibEKG night() {
		TGLibEKG ekg = new TGLibEKG(512);
		ekg.sleepInitAnalysis();
		// Minutes 0 to 480 inclusive give 481 points, 60 s apart.
		for(int minute = 0; minute <= 480; minute++)
			ekg.sleepAddData(new Date(NIGHT + MINUTES.toMillis(minute)), phase(minute));
		// a phase out of range is not kept
		ekg.sleepAddData(new Date(NIGHT + 90000), 9);
		return ekg;
	}
	
	@Test
	public void sleepAnalysisOfANight() {
		TGLibEKG ekg = night();
		Recorder r = new Recorder();
		Date start = new Date(NIGHT), end = new Date(NIGHT + HOURS.toMillis(8));
		ekg.sleepRequestAnalysis(r, start, end);
		// code, duration, awake before sleep, not asleep, light, deep, total, after sleep,
		// efficiency, wakes
		int[] figures = {0, 480, 20, 10, 360, 60, 420, 30, 88, 1};
		assertArrayEquals(figures, r.sleep);
		
		// A 30 s range gives insufficient data, a reversed range gives negative time, and 49 hours
		// gives more than 48 hours.
		ekg.sleepRequestAnalysis(r, start, new Date(NIGHT + 30000));
		assertEquals(TGLibEKGcallback.TGsleepResult.TGsleepResultInsufficientData.getCode(), r.sleep[0]);
		ekg.sleepRequestAnalysis(r, end, start);
		assertEquals(TGLibEKGcallback.TGsleepResult.TGsleepResultNegativeTime.getCode(), r.sleep[0]);
		ekg.sleepRequestAnalysis(r, start, new Date(NIGHT + HOURS.toMillis(49)));
		assertEquals(TGLibEKGcallback.TGsleepResult.TGsleepResultMoreThan48hours.getCode(), r.sleep[0]);
		
		// the deprecated init changes nothing, and a second request gives the same
		ekg.sleepInitAnalysis(start, end);
		ekg.sleepRequestAnalysis(r, start, end);
		assertArrayEquals(figures, r.sleep);
	}
	
	@Test
	public void sleepPhaseSeriesCutToTheRangeUnlessWholeNight() {
		TGLibEKG ekg = night();
		Recorder r = new Recorder();
		ekg.sleepRequestAnalysis(r, new Date(NIGHT + HOURS.toMillis(2)), new Date(NIGHT + HOURS.toMillis(4)));
		
		// Bins of 10 from minute 120 to 230 each lie within one phase, so each matches the phase
		// at its start.
		assertEquals(0, ekg.sleepSetInterval(r, 10, false));
		assertEquals(10, r.state);
		assertEquals(12, r.times.length);
		for(int i = 0; i < 12; i++) {
			assertEquals(NIGHT + MINUTES.toMillis(120 + 10 * i), r.times[i].getTime());
			assertEquals(phase(120 + 10 * i), r.phases[i]);
		}
		
		ekg.sleepSetInterval(r, 10, true);
		// With the whole night, bins 0 to 480 in steps of 10 give 49.
		assertEquals(49, r.times.length);
		assertEquals(NIGHT, r.times[0].getTime());
		// the bin from 06:20 holds light for 10 minutes, restless for 0
		assertEquals(PHASE_LIGHT, r.phases[44]);
		assertEquals(PHASE_RESTLESS, r.phases[45]);
		
		ekg.sleepSetInterval(r, 0, false);
		// Interval 0 gives one point a minute over the 2-hour range (120), and 61 with the whole
		// night gives 481, also one a minute.
		assertEquals(120, r.times.length);
		ekg.sleepSetInterval(r, 61, true);
		assertEquals(481, r.times.length);
		assertEquals(phase(200), r.phases[200]);
	}
}
