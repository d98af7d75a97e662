/*
 * Receives generic typed data, sleep summaries with start and end dates, and smoothed sleep phase
 * series.
 */
package com.obrozo.algorithm;

import java.util.Date;

public interface TGLibEKGcallback 
{
	void dataReceived(int type, Object data);
	
	public static enum TGsleepResult 
	{
		/**
		 * Codes differ from declaration order: NotValid is 1 and Valid is 0, so compare getCode()
		 * values, never ordinal().
		 */
		TGsleepResultNotValid(1),
		TGsleepResultValid(0),
		TGsleepResultInsufficientData(2),
		TGsleepResultNegativeTime(3),
		TGsleepResultMoreThan48hours(4),
		TGsleepResultAnalysisInProgress(5);
		
		private int code;
		TGsleepResult(int c) {
	           code = c;
	    }
		  
		public final int getCode() {
	           return code;
	    }
	}
	
	//sleep results
	void sleepResults(int result, Date sleepTimeFrom, Date sleepTimeTo, int sleepDuration,
			int sleepLatency, int relaxationTime, int lightSleep,
			int deepSleep, int sleepTotal, int wakeUp, int efficiency, int wakeCount);
	
	
	void sleepSmoothData(int state, Date[] measurementTimes, int[] phaseValues);
}
