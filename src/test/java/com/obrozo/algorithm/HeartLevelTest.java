/*
 * Checks HeartLevel's level for an age and sex, and the edges of the training-zone bands.
 */
package com.obrozo.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeartLevelTest {

	@Test
	public void levelIsAShareOfTheMaximumRateForTheAge() {
		HeartLevel level = new HeartLevel();
		assertEquals(70, level.calculateHeartLevel(30, "Female", 127));
		assertEquals(100, level.calculateHeartLevel(30, "Male", 200));
	}
	
	@Test
	public void trainingZones() {
		HeartLevel level = new HeartLevel();
		// The edges pin zone 0 to below 60, zone 1 to 60 through 75 and zone 2 to 76 up, while a
		// negative level gives -1.
		assertEquals(-1, level.calculateTrainingZone(-1));
		assertEquals(0, level.calculateTrainingZone(59));
		assertEquals(1, level.calculateTrainingZone(60));
		assertEquals(1, level.calculateTrainingZone(75));
		assertEquals(2, level.calculateTrainingZone(76));
	}
}
