package com.obrozo.algorithm;

//Calculates the heart level and the training zone from it
public class HeartLevel {
	
	private int heartLevel;
	private int maxHeartRate;
	
	//Resets both values; declared as a method, not a constructor
	public void HeartLevel() {
		heartLevel = -1;
		maxHeartRate = -1;
	}
	
	//Calculate the heart level as a percentage of the maximum heart rate for the age
	public int calculateHeartLevel(int age, String gender, int currentHeartRate) {
		maxHeartRate = 210 - age;
		// Integer division truncates: age 30 and rate 127 give 12700 / 180 = 70. An age of 210
		// makes the divisor zero and throws.
		heartLevel = currentHeartRate * 100 / maxHeartRate;
		
		//Make sure the heart level does not exceed 100%
		if (heartLevel > 100) {
			heartLevel = 100;
		}
		
		return heartLevel;
	}
	
	//Calculate the heart training zone using the current heart level
	public int calculateTrainingZone(int currentLevel) {
		if (currentLevel == -1)
			return -1;
		else if (currentLevel < 60)
			return 0;
		else if (currentLevel > 75)
			return 2;
		
		// Levels 60 to 75 inclusive fall in zone 1.
		return 1;
	}

}
