package com.obrozo.algorithm;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * TGLibEKG analyzes ECG samples through the native ECG library and reports
 * the results through the callback function dataReceived(...).
 * 
 * To start the ECG analysis, following steps are needed:<br>
 * 1. New a TGLibEKG instance.<br>
 * 2. Call initEkgAnalysis() method<br>
 * 3. Call requestEkgAnalysis() or requestEkgAnalysis_s() method<br>
 * 4. Handle the callback method: dataReceived(...)
 * 
 */

public class TGLibEKG{

	/** True when running on the SeaBird device. */
	public static final boolean seabird = true;

	public static final int MSG_EKG_RRINT = 203;
	public static final int MSG_EKG_RRINT_TS = 204;
	public static final int MSG_CARDIOZONE_HEARTRATE = 205;
	public static final int MSG_CARDIOZONE_HEARTRATE_TS = 206;
	public static final int MSG_CARDIOZONE_HRV = 207;
	public static final int MSG_CARDIOZONE_HRV_TS = 208;
	public static final int MSG_TRAINING_ZONE = 211;
	public static final int MSG_TRAINING_ZONE_TS = 212;
	public static final int MSG_SMOOTHED_WAVE = 201;
	public static final int MSG_MOOD_METER = 209;
	public static final int MSG_MOOD_METER_TS = 210;
	public static final int MSG_HEART_LEVEL=213;
	public static final int MSG_HEART_LEVEL_TS=214;
	public static final int MSG_STRESS = 225;
	public static final int MSG_STRESS_TS = 226;
	public static final int MSG_HEART_AGE = 227;
	public static final int MSG_HEART_AGE_TS = 228;
	public static final int MSG_HEART_RATE_ROBUST = 229;
	public static final int MSG_HEART_RATE_ROBUST_TS = 230;
	
	public static final int PHASE_UNKNOWN = 0;
	public static final int PHASE_RESTLESS = 1;
	public static final int PHASE_LIGHT = 2;
	public static final int PHASE_DEEP = 3;
	public static final int PHASE_WALK_AFTER_ONSET = 4;
	
	
	public int getVersion()
	{
		return 136;

			
	}
	
	public String getProductID()
	{
		String id="MindWave";
		
		
		if(seabird)  id="SeaBIRD";
		
		return id;
			
	}
	public String getAlgoVersion()
	{
		// Everything from the first "test" on is cut off, e.g. "1.2.3test4" becomes "1.2.3".
		String version=NativeECG.tgECGGetAlgoVersion();
		
		if(version.indexOf("test") != -1)
		{
			int idx=version.indexOf("test");
			version = version.substring(0, idx);
		}
		return version;
	}
	/**
	 * The version of model in Sleep Analysis Library
	 * 
	 * @return sleep_version   the version of model in Sleep Analysis Library
	 */
	public String getSleepVersion()
	{
		byte[] ver=NativeECG.tgECGGetSleepVersion();
		
		// The three bytes are joined without separators, e.g. 1, 0, 2 gives "102".
		String sleep_version=String.format("%d%d%d", ver[0], ver[1], ver[2]);
		
		return sleep_version;
	}
	
	private long baseTime;
	private int blockSize;
	private int sampleRate;
	private int sampleCount;
	private int lastRRint;
	private int moodMinRriCount;
	private int moodInterval;
	private int hrvInterval;
	private int moodOutputPoint;
	private int lastHrv;
	private int userAge;
	private boolean female;
	private boolean invertSignal;
	private String gender;
	private int settleSamples; // samples to settle down the algorithm
	private Date sleepStart;
	private Date sleepEnd;
	private boolean sleepReady;
	private HeartLevel heartLevel;
	private int heartAge = 0;

	private File heartAgeFile = null;
	private FileReader heartAgeReader = null;
	private FileWriter heartAgeWriter = null;
	private BufferedWriter heartAgeBufferedWriter = null;
	private BufferedReader heartAgeBufferedReader = null;
	private PrintWriter heartAgePrinter = null;
	
	private String heartAgeFileName = "";
	private String heartAgeDirectory = "";
	private ArrayList heartAgeHrvRecords = new ArrayList();
	private ArrayList heartAgePointRecords = new ArrayList();
	private int heartAgeOutputPoint = 30;
	private int heartAgeRecordCount = 0;
	private boolean heartAgeEnabled = false;
	private int heartAgeRecordLimit = 15;
	
	private File stressFile = null;
	private FileReader stressReader = null;
	private FileWriter stressWriter = null;
	private BufferedWriter stressBufferedWriter = null;
	private BufferedReader stressBufferedReader = null;
	private PrintWriter stressPrinter = null;
	
	private String stressFileName = "";
	private int stressRowLength = 16;
	private int stressOutputPoint = 30;
	private boolean stressActive = false;
	private int stressValue = 0;
	private int stressFemale;
	private int stressAge;
	private int stressWindowLength;
	private int stressTimeInterval;
	private double[] stressData;
	private boolean stressLoadFromFile = true;
	
	private int signalQuality = 0;
	private int signalQualityThreshold = 3;
	
	private int robustHeartRate = 0;
	
	private List sleepTimes = null;
	private List sleepPhases = null;

	/**
	 * Default constructor will generate nothing. Use parameterized
	 * constructors.
	 * 
	 */
	public TGLibEKG() {
		Log.w("TGLibEKG", "request invalid library.");
	}

	/**
	 * @param sampling_rate
	 *            : rate passed to the native ECG init, values <= 0 fall back to 50
	 */
	public TGLibEKG(int sampling_rate) {
		if(sampling_rate <= 0)
			sampleRate = 50;
		else 
			sampleRate = sampling_rate;
		blockSize = 512;
		
		heartLevel = new HeartLevel();		
		
		moodMinRriCount = 14;
		moodInterval = 4;
		moodOutputPoint = 30;
		hrvInterval = 30;
		
		invertSignal = true;
		
		userAge = 30; // age cannot be 0, invalid. But we still provide default value: 30
		female = true;
		gender = "Female";
	}
	
	public void setUserProfile(int age, boolean isFemale, boolean invert)
	{

		// Out-of-range ages leave the whole profile unchanged, including gender and inversion.
		if(age <= 0 || age > 150) 
		{ // invalid setting
			
		}
		else
		{
			userAge = age;
			female = isFemale;
			if(isFemale) gender = "Female";
			else gender = "Male";
			
			invertSignal = invert;
		}
		
	}

	/**
	 * Do initialization process of entire ECG with block size 512 and
	 * 2 seconds settling time
	 * 
	 * @param startTime
	 *            : time stamp of the first block
	 * @return true: successful, false: unsuccessful
	 */
	public boolean initEkgAnalysis(Date startTime) {
		return initEkgAnalysis(startTime, 512, 2); // default block is 512
		

	}
	
	public boolean initEkgAnalysis(Date startTime, int block_size){
		
		return initEkgAnalysis(startTime, block_size,2);
	}

	/**
	 * Do initialization process of entire ECG
	 * 
	 * @param startTime
	 *            : time stamp of the first block
	 * @param block_size
	 *            : samples per block, 512 or 256, other values fall back to 512
	 * @param timeSettle
	 *            : settling time in blocks, 0 to 5, otherwise 2
	 * @return true: successful, false: block size was forced to be changed
	 */
	public boolean initEkgAnalysis(Date startTime, int block_size, int timeSettle) {

		//make sure it is a valid size
		if (block_size == 512 || block_size == 256) {
			blockSize = block_size; // note, make sure the size matches!
		} else {
			blockSize = 512;
		}

		// Each block is treated as one second of data: baseTime starts here and both request
		// methods add 1000 ms per block, so every timestamp sent to the callback is the start time
		// plus the number of whole blocks seen.
		baseTime = startTime.getTime();
		
		// Seed for RR replacement: until the first interval of 250 or more arrives, any shorter
		// interval is reported as 250.
		lastRRint = 250;

		sampleCount = 0;

		if(timeSettle >= 0 && timeSettle <=5){
			// settleSamples counts samples, not blocks, e.g. 512 * 2 = 1024 samples are dropped
			// before analysis starts.
			settleSamples = blockSize * timeSettle;
		}
		else{
			settleSamples = blockSize*2;
			Log.i("TGLibEKG","initEkgAnalysis: out of rnage settling time, override with 2 seconds");
		}
		

		// The native state is fully re-initialized here with the stored sampleRate, so calling
		// this again restarts all RR, HRV and mood counts.
		NativeECG.tgECGInit(sampleRate);

		if (blockSize == block_size)
			return true;
		else
			return false; // state: if the size is forced to be changed

	}

	/**
	 * Reset EKG algorithm, need to call initEkgAnalysis to restart
	 */
	public void resetEkgAnalysis() {
		// Re-initializes the native state at rate 100 and restores output intervals to defaults;
		// the stored sampleRate is only applied again by initEkgAnalysis.
		NativeECG.tgECGInit(100);
		
		hrvInterval = 30;
		moodOutputPoint = 30;
		heartAgeRecordLimit = 15;
		heartAgeOutputPoint = 30;
		heartAgeEnabled = false;
		
		stressActive = false;
		stressOutputPoint = 30;
	}

	public void setHRVOutputInterval(int interval) {
		// min is 30, max is 250
		if (interval < 30 || interval > 250)
		{
			hrvInterval = 30;
		}
		else hrvInterval = interval;

	}

	/**
	 * Sets the RR interval count from which mood is output, values outside
	 * 30 to 250 fall back to 30
	 * 
	 */
	public void setModdOutputPoint(int point) {
		if (point < 30 || point > 250)
		{
			moodOutputPoint = 30;
		}
		else
		{
			moodOutputPoint = point;
		}
		
	}

	/**
	 * Compute HRV level now
	 * 
	 * @return HRV level, or -1 if fewer than 30 RR intervals are available
	 */
	public int computeHRVNow() {
		// Below 30 RR intervals no HRV is computed and -1 is returned, so callers must treat
		// negative results as "not ready".
		if (NativeECG.tgECGGetTotalRriCount() >= 30) {
			lastHrv = NativeECG.tgECGComputeHRVNow();
		} else {
			lastHrv = -1;
		}
		return lastHrv;
	}
	
	public void setSignalQualityThreshold(int threshold)
	{
		// Values outside 1 to 5 fall back to 3, and the chosen value is always pushed to the
		// native side.
		if(threshold > 0 && threshold <= 5) signalQualityThreshold = threshold;
		else signalQualityThreshold = 3;
		
		NativeECG.tgECGSetSignalQualityThreshold(signalQualityThreshold);
	}
	
	public int getSignalQuality()
	{
		signalQuality = NativeECG.tgECGGetSignalQuality();
		return signalQuality;
	}
	
	public double getOverallSignalQuality()
	{
		return NativeECG.tgECGGetSignalQualitySoFar();
	}
	
	public boolean requestEkgAnalysis(short[] ekg_data_array, TGLibEKGcallback callback) {
		
		if(callback == null) {
			Log.e("TGLibEKG", "EKG analysis: invalid callback");
			return false;
		}
		
		// Only a null callback returns false; a block of the wrong size is logged and dropped, the
		// call still returns true, and baseTime does not advance.
		if (ekg_data_array.length == blockSize) {// parameter match, do EKG
			// Analysis
			if(settleSamples <= 0){ // algo is already settle down
				int i;
				for (i = 0; i < ekg_data_array.length; i++) {
					
					// With 256-sample blocks each sample is fed twice, so the native side receives
					// 512 samples per block either way.
					if(blockSize == 256){
						processSample(ekg_data_array[i], callback);
					}
					
					//always do 512 processing
					processSample(ekg_data_array[i], callback);
				}

			}
			else{ //just discard those samples
				// During settling the whole block is discarded at once, so settleSamples drops by
				// blockSize per call and may go below zero.
				settleSamples -= blockSize;
			}
			
			Log.i("TGLibEKG","requestEkgAnalysis:block mode");
			// shift the cursor to next second
			baseTime = baseTime + 1000; // shift one second for next block
		} else {
			Log.w("TGLibEKG",
					"requestEkgAnalysis: WRONG BLOCK SIZE: " + ekg_data_array.length);
		}
		
		return true;

	}

	public boolean requestEkgAnalysis_s(short ekg_s,  TGLibEKGcallback callback){
		
		if(callback == null) {
			Log.e("TGLibEKG", "EKG analysis: invalid callback");
			return false;
		}
		
		//before settling the algo
		if(settleSamples > 0){
			settleSamples--;
		}
		else {
			if(blockSize == 256) processSample(ekg_s, callback);
			
			// do process as state function
			processSample(ekg_s, callback);
			 
			
		}
		
		// Samples are counted even while settling, so baseTime keeps advancing one second per
		// blockSize samples from the very first sample.
		sampleCount++;
		
		if(sampleCount >= blockSize) {
			sampleCount = 0;
			// shift the cursor to next second
			baseTime = baseTime + 1000; // shift one second for next block
		}
		
		return true;
		
	}
	
	
	/**
	 * private function: processing single EKG data: 
	 * 
	 */
	private void processSample(short ekg_s, TGLibEKGcallback callback) {
		
		// Java short negation wraps, so -32768 stays -32768 after inversion.
		if(invertSignal) ekg_s = (short)(-ekg_s);
		
		 NativeECG.tgECGAddSample(ekg_s);

		// 1) output filtered raw data
		callback.dataReceived(MSG_SMOOTHED_WAVE, NativeECG.tgECGGetSmoothedRaw());

		// 2) output RRint, timestamp
		if(this.ekgReadyRRint(callback) == 1){
			// Order matters: the value is sent before its timestamp, and both use the baseTime of
			// the current block, not the time of the individual sample.
			callback.dataReceived(MSG_EKG_RRINT, lastRRint);
			callback.dataReceived(MSG_EKG_RRINT_TS, new Date(baseTime));
		}

		// 3) output Heart Rate, timestamp
		int hr = this.ekgReadyHR(callback);
		if(hr >= 0){
			callback.dataReceived(MSG_CARDIOZONE_HEARTRATE, hr);
			callback.dataReceived(MSG_CARDIOZONE_HEARTRATE_TS, new Date(baseTime));
		}

		// 4) output HRV at requested frequency, timestamp
		int hrv = this.ekgReadyHRV(callback);
		if(hrv >= 0){
			callback.dataReceived(MSG_CARDIOZONE_HRV, hrv);
			callback.dataReceived(MSG_CARDIOZONE_HRV_TS, new Date(baseTime));
		}
		
		// 5) output Mood, timestamp
		int mood = this.ekgReadyMood(callback);
		if(mood >= 0){
			callback.dataReceived(MSG_MOOD_METER, mood);
			callback.dataReceived(MSG_MOOD_METER_TS, new Date(baseTime));
		}


		// 6) Heart Level output and zone

		int level=-1;
		// userAge is always at least 1 after the int constructor, since setUserProfile rejects
		// ages outside 1 to 150; heartLevel is only created by that constructor.
		if(userAge>0){
			if(hr >=0){
				
				level = heartLevel.calculateHeartLevel(userAge, gender, hr);
				callback.dataReceived(MSG_HEART_LEVEL, level);
				callback.dataReceived(MSG_HEART_LEVEL_TS, new Date(baseTime));
			
				if(level >=0){
					callback.dataReceived(MSG_TRAINING_ZONE, heartLevel.calculateTrainingZone(level));
					callback.dataReceived(MSG_TRAINING_ZONE_TS, new Date(baseTime));
				}
				
			}

		}

		//7) for HeartAge
		if (NativeECG.tgECGIsRPeak()==1 && NativeECG.tgECGGetTotalRriCount()>0) {
			
			// Fires only when the total RR count equals heartAgeOutputPoint exactly, once per
			// setHeartAgeParameters call, because heartAgeEnabled is cleared right after.
			if(NativeECG.tgECGGetTotalRriCount()==heartAgeOutputPoint && heartAgeEnabled){
				
				int ha_hrv = NativeECG.tgECGComputeHRVNow();
				Log.i("TGLibEKG","R-PEAK-C: ha_hrv - "+ ha_hrv);
								
				//find out the current UTC string
				SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ssZZZZZ");
				// Forcing GMT keeps the offset at zero, so it contributes no '-'; computeHeartAge
				// relies on the first '-' in the line being the one before the HRV value.
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				String utcTime = format.format(new Date());
				
				
				// Line layout is "<utc>-<hrv>,<point>", e.g. "..._30+0000-42,30"; computeHeartAge
				// reads the HRV between the first '-' and the first ',', and the rest as the
				// second value.
				String timeHrv = String.format("%s-%d,%d", utcTime, ha_hrv,heartAgeOutputPoint);
				
				appendLine(timeHrv);
				computeHeartAge(callback);
				
				//stop firing
				heartAgeEnabled = false;
				
			}
			else{
				//do nothing
			}
		}

		//8) for Stress
		if (NativeECG.tgECGIsRPeak()==1 && NativeECG.tgECGGetTotalRriCount()>0) {
			
			// Stress is computed at the first R peak whose total RR count is a multiple of
			// stressOutputPoint, e.g. 30, then stressActive is cleared so it fires once per
			// setStressParameters call.
			if(NativeECG.tgECGGetTotalRriCount() % stressOutputPoint == 0 && stressActive){
				
				stressValue = NativeECG.tgECGComputeStressNow();
				Log.i("TGLibEKG","R-PEAK-C: Stress - "+ stressValue);
								
				if(callback != null){
					callback.dataReceived(MSG_STRESS, stressValue);
					callback.dataReceived(MSG_STRESS_TS, new Date(baseTime));
				}
				
				// The export is only written back when a stress file existed at setup time;
				// resetStress also turns this off.
				if(stressLoadFromFile){
					saveStressData(NativeECG.tgECGStressExportData());
				}
				
				//stop firing, unless user call once again to start the process.
				stressActive = false;
				
			}
			else{
				//do nothing
			}
		}	
		
		//9) for HR_Robust
		if(NativeECG.tgECGIsRPeak()==1){
			
			// Sent on every R peak, with no RR count threshold.
			robustHeartRate = NativeECG.tgECGGetHRRobust();
			
			if(callback != null){
				
				callback.dataReceived(MSG_HEART_RATE_ROBUST, robustHeartRate);
				callback.dataReceived(MSG_HEART_RATE_ROBUST_TS, new Date(baseTime));
				
			}
			
		}
		
	}

	private int ekgReadyHR(TGLibEKGcallback callback) {
		/* Output HR */
		return NativeECG.tgECGGetHeartRate();
	}

	private int ekgReadyRRint(TGLibEKGcallback callback) {
		/* Output RRint */
		int temp_rri = -1;
		boolean isRri = false;

		// A negative native value means no new interval is ready for this sample.
		if ((temp_rri = NativeECG.tgECGGetRRint()) >= 0) {
			isRri = true;
		}

		if (isRri) { // ready to output data
			// intervals below 250 are replaced by the last valid one
			
			if (temp_rri < 250)
				temp_rri = lastRRint;
			lastRRint = temp_rri;

			return 1;
		}

		return -1;
	}
	
	// sends the mood through the callback itself, always returns -1
	private int ekgReadyMood(TGLibEKGcallback callback) {

		// Mood is computed on every R peak once moodMinRriCount intervals exist, but only sent
		// from the output point on, every moodInterval intervals: with 30 and 4 that is at counts
		// 30, 34, 38, and so on.
		if (NativeECG.tgECGIsRPeak()==1 && NativeECG.tgECGGetTotalRriCount()>= moodMinRriCount) {
			int temp = NativeECG.tgECGComputeMoodNow();
			
			if((NativeECG.tgECGGetTotalRriCount() - moodOutputPoint >= 0)
					&& ((NativeECG.tgECGGetTotalRriCount() - moodOutputPoint)
							% moodInterval == 0)) {
				if(callback != null)
				{
					callback.dataReceived(MSG_MOOD_METER, temp);
					callback.dataReceived(MSG_MOOD_METER_TS, new Date(baseTime));
				}
			}
		}

		return -1;
	}
	
	private int ekgReadyHRV(TGLibEKGcallback callback) {
		int temp = -1;
		
		if (NativeECG.tgECGIsRPeak()==1 && NativeECG.tgECGGetTotalRriCount() > 0) {
			
			// With hrvInterval 30, HRV is returned at counts 30, 60, 90; other R peaks return -1.
			if(NativeECG.tgECGGetTotalRriCount() % hrvInterval == 0){
				temp = NativeECG.tgECGComputeHRVNow();
			}
		}

		return temp;
	}
	
	public int setStressParameters(String stressName, boolean stressFemaleInput, int stressAgeInput, int stressWindowLengthInput, int stressTimeIntervalInput, String dataPath){
		
		
		// Checks run in this order and the first failure returns its code: -1 already active, -3
		// age outside 16 to 90, -4 window, -5 interval, -2 empty name, -6 empty path; fields set
		// before a failing check keep their new values.
		if(stressActive){
			Log.i("TGLibEKG","Set Stress duplicated");
			return -1;
		}
		
		if(stressFemaleInput) stressFemale = 1;
		else stressFemale = 0;
		
		if(stressAgeInput >= 16 && stressAgeInput <= 90)
			stressAge = stressAgeInput;
		else return -3;
		
		if(stressWindowLengthInput > 0 && stressWindowLengthInput <= 300)
			stressWindowLength = stressWindowLengthInput;
		else return -4;
		
		if(stressTimeIntervalInput > 0 && stressTimeIntervalInput <= 300)
			stressTimeInterval = stressTimeIntervalInput;
		else return -5;		
		
		if(!stressName.isEmpty())
			stressFileName = stressName + ".txt";
		else return -2;
		
		if(dataPath.isEmpty()){
			return -6;
		}
		
		// 16 rows of stressRowLength (16) values, 256 doubles in all; the first value of each row
		// is its row id.
		stressData=new double[stressRowLength*stressRowLength];
		
		File stressDataDir=new File(dataPath);
		
		stressFile=new File(stressDataDir, stressFileName);
		
		Log.i("TGLibEKG","Stress name: "+stressFileName);
		
		if(stressDataDir.exists() && stressFile.exists()){
			Log.w("TGLibEKG","File exsits, load data");
			stressLoadFromFile=true;
			this.loadStressData();
		}
		else{
			Log.w("TGLibEKG","No such a file, fill all 0");
			Arrays.fill(stressData, 0);
			stressLoadFromFile=false;
		}
		
		// The native side is given the loaded table, or all zeros when no file exists, before its
		// stress state is reset.
		NativeECG.tgECGSetStressParam(stressFemale, stressAge, stressWindowLength, stressTimeInterval, stressData);
		NativeECG.tgECGResetStress();
		
		stressActive = true;
		
		Log.i("TGLibEKG","Set Stress succeed");
		
		return 0;		
		
	}
	
	private void loadStressData(){
	    ArrayList strLines=new ArrayList();	  
	    String strLine;
	    int lineAmount=0;
	    int index=0;
	    
	    try {
			stressReader=new FileReader(stressFile);
			stressBufferedReader=new BufferedReader(stressReader);
			
			try {
				while((strLine = stressBufferedReader.readLine()) != null){
					strLines.add(strLine);
					lineAmount++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Log.i("TGLibEKG","get stress imported data size: "+lineAmount);
			index=0;
			
			// The file must have exactly 16 lines, each with 16 comma-separated values; any other
			// shape leaves the table all zeros.
			if(lineAmount==stressRowLength){//validate
				
				String[] strValues;
				int elementPerLine=stressRowLength;
				int validation=0;
				
				for(int i=0;i<lineAmount;i++){
					
					// saveStressData ends every value with a comma; String.split drops the
					// trailing empty string, so a saved line still yields 16 values.
					strValues=strLines.get(i).toString().split(",");
					
					validation=strValues.length;
					if(validation==elementPerLine){
						for(int j=0;j<validation;j++){
							
							stressData[index]=Double.parseDouble(strValues[j]);
							index++;
						}								
					}
					else{
						Arrays.fill(stressData, 0);
						break;
						
					}
				}
				
				
				//validate final data
				// Row ids are at indices 0, 16, 32, ...: row 0 must be 1 and each later row
				// either 0 or one more than the row before, e.g. 1, 2, 3, 0, 0 passes but 1,
				// 2, 0, 4 is cleared.
				if(stressData[0]==1){
					for(int j=1;j<stressRowLength;j++){
						if(stressData[j<<4]==0 || ((stressData[j<<4]-stressData[(j-1)<<4])==1)){
							
						}
						else{
							Log.w("TGLibEKG","Stress - corrupted data, fill all 0");
							Arrays.fill(stressData, 0);
							break;
						}
					}
				}
				else if(stressData[0]==0){
					Arrays.fill(stressData, 0);
				}
				
				
				
			}
			else{
				Arrays.fill(stressData, 0);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(stressBufferedReader!=null){			
			try {
				stressBufferedReader.close();
				stressReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	private void saveStressData(double[] stressDataNow){
		
		//validate the stress data
		
		//stressDataNow[0] is the data id
		if(stressDataNow[0]<17 && stressDataNow[0]>0){
			
			// Id n selects row n-1, e.g. id 3 fills indices 32 to 47; ids outside 1 to 16 leave
			// the table unchanged but it is still written out.
			int startIndex=((int)stressDataNow[0]-1)<<4;
			
			for(int i=0;i<stressRowLength;i++){
				stressData[i+startIndex]=stressDataNow[i];
			}
			//set the remains 0
			if(stressDataNow[0]<16){
				// For id 3 the rows after it, indices 48 to 255, are zeroed, so the stored table
				// ends at the latest row.
				for(int j=startIndex+stressRowLength;j<stressRowLength*stressRowLength;j++){
					stressData[j]=0;
				}
			}
		}
		else{
			//do nothing;
		}
		
		try {
		
			stressWriter = new FileWriter(stressFile, false);
			stressBufferedWriter=new BufferedWriter(stressWriter);
			stressPrinter = new PrintWriter(stressBufferedWriter);
			
			// Writes 16 lines of 16 values, each followed by a comma, with no newline after the
			// last line, overwriting the whole file.
			for(int i=1; i<=stressRowLength*stressRowLength;i++){
				stressPrinter.print(stressData[i-1] + ",");
				if(i%stressRowLength==0 && i!=stressRowLength*stressRowLength) stressPrinter.println();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(stressPrinter!=null) {
			stressPrinter.flush();
			stressPrinter.close();
			
			try {
				stressBufferedWriter.close();
				stressWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public void resetStress(){
		
		stressActive = false;

		stressLoadFromFile = false;
		
	}
	
	public void setStressOutputInterval(int stressOutputInterval) {
		// min is 30, max is 512
		if (stressOutputInterval < 30 || stressOutputInterval > 512)
		{
			stressOutputPoint = 30;
		}
		else stressOutputPoint = stressOutputInterval;

	}
	
	private boolean appendLine(String fileInputLine){
		
		if(heartAgeFile!=null){
			try {

				// Opens in append mode, so every heart-age measurement adds one line to the file.
				heartAgeWriter = new FileWriter(heartAgeFile, true);
				heartAgeBufferedWriter=new BufferedWriter(heartAgeWriter);
				heartAgePrinter = new PrintWriter(heartAgeBufferedWriter);
				
				heartAgePrinter.println(fileInputLine);
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		if(heartAgePrinter!=null) {
			heartAgePrinter.flush();
			heartAgePrinter.close();
			try {
				heartAgeBufferedWriter.close();
				heartAgeWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	
	//age and name should be required, dataPath could be provided by user optionally
	public void setHeartAgeParameters(String haFileName,int haAge, String haPath){
		
		//in case duplicated calling
		if(heartAgeEnabled) return;
		
		// The age is stored in stressAge, which computeHeartAge passes to the native heart-age
		// call; setStressParameters writes the same field.
		if(haAge >= 16 && haAge <= 90) stressAge = haAge;
		else return;		
		
		if(!"".equals(haFileName)) heartAgeFileName = haFileName + ".txt";
		else return;
		
		
		// A given path is the folder of the file; with none, the external-storage folder is used
		// when it is mounted, otherwise heartAgeFile keeps its previous value.
		if(!"".equals(haPath) || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			heartAgeDirectory = "".equals(haPath) ? Environment.getExternalStorageDirectory() + "/Android/data/com.obrozo.thinkgear/files/HeartAge" : haPath;
							
			File heartAgeDir = new File(heartAgeDirectory);
			//create the directory if it doesn't exit
			if(!heartAgeDir.exists()){
				if(heartAgeDir.mkdirs()) {
					Log.i("TGLibEKG","HeartAge record directory created successfully!");
				}
			}
			
			heartAgeFile = new File(heartAgeDir, heartAgeFileName);
			if(!heartAgeFile.exists()){
				Log.w("TGLibEKG",heartAgeFileName + " does not exit, need create!");
				try {
					heartAgeFile.createNewFile();
					Log.i("TGLibEKG","create new file: " + heartAgeFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}			
		}

		// without a file there is nothing to record or read, so heart age stays off
		heartAgeEnabled = heartAgeFile != null;
				
	}
	
	public void setHeartAgeOutputPoint(int hrvPoint){
		if (hrvPoint < 30 || hrvPoint > 512)
			heartAgeOutputPoint = 30;
		else heartAgeOutputPoint = hrvPoint;
	}
	
	public void setHeartAgeRecordNumber(int recNum){
		if(recNum > 0) heartAgeRecordLimit = recNum;
		else  heartAgeRecordLimit = 15;
	}
	
	private void computeHeartAge(TGLibEKGcallback callback){
		
		String strLine;
	    
	    if(!heartAgeEnabled) return;
	    
	    //load all data out
		try {
			Log.i("TGLibEKG","file exists, load heart age data");
			
			heartAgeReader = new FileReader(heartAgeFile);
			heartAgeBufferedReader = new BufferedReader(heartAgeReader);
			
			try {
				int dashIndex,commaIndex;
				
				while((strLine = heartAgeBufferedReader.readLine()) != null){
					
					dashIndex = strLine.indexOf("-");
					commaIndex = strLine.indexOf(",");
					
					
					heartAgeHrvRecords.add(strLine.substring(dashIndex+1, commaIndex));
					heartAgePointRecords.add(strLine.substring(commaIndex+1));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.w("TGLibEKG","get heart age imported number of hrv: " + heartAgeHrvRecords.size());
		
		
		//close reader
		if(heartAgeBufferedReader!=null) {
			try {
				heartAgeBufferedReader.close();
				heartAgeReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(heartAgeHrvRecords.size() > heartAgeRecordLimit){
			heartAgeRecordCount = heartAgeRecordLimit;
		}
		else{
			heartAgeRecordCount = heartAgeHrvRecords.size();
		}
		
		int[] latestHrv = new int[heartAgeRecordCount];
		int[] latestPoints = new int[heartAgeRecordCount];
		
		// use only the latest records
		for(int j = heartAgeHrvRecords.size() - heartAgeRecordCount; j < heartAgeHrvRecords.size();j++){
			latestHrv[j - heartAgeHrvRecords.size() + heartAgeRecordCount] = Integer.parseInt((String) heartAgeHrvRecords.get(j));
			latestPoints[j - heartAgeHrvRecords.size() + heartAgeRecordCount] = Integer.parseInt((String) heartAgePointRecords.get(j));
		}
		
		heartAge = NativeECG.tgECGComputeHeartAge(stressAge, heartAgeRecordCount, latestHrv, latestPoints);
		
		if(callback != null){
			callback.dataReceived(MSG_HEART_AGE, heartAge);
			callback.dataReceived(MSG_HEART_AGE_TS, new Date(baseTime));
		}						
		
		//clear the data
		heartAgeHrvRecords.clear();
		heartAgePointRecords.clear();
		
		return;
	}
	
	/**
	 * SleepAnalysis Library
	 * Init Sleep Analysis, must be called before Add Data
	 * 
	 */
	public void sleepInitAnalysis(){
		NativeECG.tgECGSleepInit();
		sleepTimes = new ArrayList();
		sleepPhases = new ArrayList();
		sleepReady = false;
		
	}
	
	/**
	 * SleepAnalysis Library
	 * This method is deprecated.
	 * Please use sleepInitAnalysis() instead.
	 * 
	 */
	public void sleepInitAnalysis(Date startTime, Date currentTime){
		Log.i("TGLibEKG","This method is deprecated. Please use sleepInitAnalysis() instead.");
	 	
	}
	
	
	/**
	 * SleepAnalysis Library
	 * Add TimePhase to Algorithm
	 * 
	 * @param timePoint	TimePoint in UTC sequence
	 * @param timePhase	TimePhase
	 * 
	 */
	public void sleepAddData(Date timePoint, int timePhase){
		
		// sleepRequestAnalysis has no such check, so sleepInitAnalysis must have run before it
		// too.
		if (sleepTimes == null || sleepPhases == null) {
			Log.i("TGLibEKG","SleepAnalysis Add Data: Algorithm not initialized");
			return;
		}
		sleepTimes.add(timePoint);
		sleepPhases.add(timePhase);

	}
	
	/**
	 * 
	 * SleepAnalysis Library
	 * Start SleepAnalysis, callback results
	 * 
	 * @param callback
	 * 
	 */
	public void sleepRequestAnalysis(TGLibEKGcallback callback, Date analysisStartTime, Date analysisEndTime){
		
		TGLibEKGcallback.TGsleepResult ret = TGLibEKGcallback.TGsleepResult.TGsleepResultNotValid;
		int i,err;
		
		sleepStart = analysisStartTime;
		sleepEnd = analysisEndTime;

		long total_ms = analysisEndTime.getTime() - analysisStartTime.getTime();
		long adjust_ms;
		Date tmp_start, tmp_end;
		
		if(total_ms < 0) { //negative time is really not allowed
			err = -10;

		} else if (total_ms <= 172800000) { // 172800000 ms = 48 hrs
			// The window is widened on both sides to 48 hours in total, e.g. an 8 hour range gets
			// 20 hours added before and after, and every stored point inside the widened window is
			// passed to the native side.
			adjust_ms = (172800000 - total_ms) / 2;
			
			tmp_start = new Date(analysisStartTime.getTime() - adjust_ms);
			tmp_end = new Date(analysisEndTime.getTime() + adjust_ms);

			int validData = 0;
			for(i=0; i<sleepTimes.size(); i++) {
				
				if(tmp_start.after((Date)(sleepTimes.get(i))) == false
						&& tmp_end.before((Date)(sleepTimes.get(i))) == false) {
					
					// The native side takes time in seconds as a double, e.g. 1500 ms becomes 1.5.
					err = NativeECG.tgECGSleepAddData(((Date)(sleepTimes.get(i))).getTime() / 1000., (byte)(((Integer)(sleepPhases.get(i))).intValue()));
					
					if(err != 0) {
						Log.i("TGLibEKG","sleepRequestAnalysis Add data: error code: " + err);	
						continue;
					}
					
					// Only points inside the requested range, ends included, count toward
					// validData; at least 2 are needed, otherwise the result is -2.
					if((analysisStartTime.before((Date)(sleepTimes.get(i)))
							&& analysisEndTime.after((Date)(sleepTimes.get(i)))) ||
							analysisStartTime.equals(sleepTimes.get(i)) ||
							analysisEndTime.equals(sleepTimes.get(i))){
						validData++;
					}
					
				}
			}

			double start = analysisStartTime.getTime()/1000.;
			double end = analysisEndTime.getTime()/1000.;

			if(validData > 1) {
				err = NativeECG.tgECGSleepAnalyzePhase(start, end);
			} else {
				Log.i("TGLibEKG","sleepRequestAnalysis Add data: Not enough data");	
				err = -2;
			}
		} else {
			err = -3;
		}
		
		if(err != 0) {
			Log.i("TGLibEKG","sleepRequrestAnalysis Analyis fail. error code: " + err);
			// Native error codes not listed here leave the result as TGsleepResultNotValid.
			switch(err){
			case -10: ret = TGLibEKGcallback.TGsleepResult.TGsleepResultNegativeTime; break;
			case -3: ret = TGLibEKGcallback.TGsleepResult.TGsleepResultMoreThan48hours; break;
			case -2: ret = TGLibEKGcallback.TGsleepResult.TGsleepResultInsufficientData; break;
			case -1: ret = TGLibEKGcallback.TGsleepResult.TGsleepResultNotValid; break;
			case -5: ret = TGLibEKGcallback.TGsleepResult.TGsleepResultNotValid; break;
			default: break;
			}
		} else {
			ret = TGLibEKGcallback.TGsleepResult.TGsleepResultValid;
		}
		
		callback.sleepResults(
				ret.getCode(),
				sleepStart, sleepEnd,
				NativeECG.tgECGSleepGetDuration(),
				NativeECG.tgECGSleepGetAwakePresleep(),
				NativeECG.tgECGSleepGetNotsleep(),
				NativeECG.tgECGSleepGetLightsleep(),
				NativeECG.tgECGSleepGetDeepsleep(),
				NativeECG.tgECGSleepGetTotalsleep(),
				NativeECG.tgECGSleepGetAwakePostsleep(),
				NativeECG.tgECGSleepGetEfficiency(),
				NativeECG.tgECGSleepGetWakecount());

	}
	
	/**
	 * 
	 * SleepAnalysis Library
	 * Down Sample sleep package with interval and return a list of TimePhase
	 * always remember to call sleepRequestAnalysis before calling this function
	 * 
	 * @param callback
	 * @param interval
	 * @param wholeNight, if user request all data
	 * 
	 */
	public int sleepSetInterval(TGLibEKGcallback callback, int interval, boolean wholeNight){
		
		int err = 0;
		long[] tLongSleepTime = null;
		char[] tcharSleepPhase = null;
		Date[] tDateSleepTime;
		int[] tIntSleepPhase;
		int i;
		
		// Intervals 1 to 60 get downsampled data; any other value, including 0, returns the full
		// time-phase series.
		if(interval > 0 && interval <= 60){ 
			err = NativeECG.tgECGSleepDownsampleTimephase(interval);
			if(err != 0){
				Log.i("TGLibEKG","Sleep Analysis: Down sampel fail. error code: " + err);	
				return err;
			}
			//get down sample results
			tLongSleepTime = NativeECG.tgECGSleepGetDSSleeptime();
			tcharSleepPhase = NativeECG.tgECGSleepGetDSSleepphase();
		} else{
			err = 0;
			//not downsample
			NativeECG.tgECGSleepGetTimephase();
			
			//get full results
			tLongSleepTime = NativeECG.tgECGSleepGetSleeptime();
			tcharSleepPhase = NativeECG.tgECGSleepGetSleepphase();

		}
		
		if(tLongSleepTime == null || tcharSleepPhase == null || tLongSleepTime.length != tcharSleepPhase.length) {
			Log.i("TGLibEKG","Sleep Analysis: Down sampel fail. error code: " + err);	
			return err; 
		}
		
		tDateSleepTime = new Date[tLongSleepTime.length];
		tIntSleepPhase = new int[tcharSleepPhase.length];

		int index = 0, end = tLongSleepTime.length;
		for(i = 0; i < tLongSleepTime.length; i++){
			
			// Native sleep times are in seconds, scaled to milliseconds for Date.
			tDateSleepTime[i] = new Date(tLongSleepTime[i] * 1000);
			tIntSleepPhase[i] = tcharSleepPhase[i];
			
			// index ends on the last point at or before sleepStart, and end is an exclusive bound:
			// with points at 0, 60, 120, 180 s and a range of 60 to 150 s the copy is points 1 and
			// 2, that is 60 and 120; a point exactly at sleepEnd is excluded.
			if(wholeNight == false && tLongSleepTime.length > 1) {
				if(tDateSleepTime[i].before(sleepStart) || tDateSleepTime[i].equals(sleepStart)){
					index = i;
				}
				if(tDateSleepTime[i].before(sleepEnd)){
					end = i + 1;
				}else if(tDateSleepTime[i].equals(sleepEnd)){
					end = i;
				}
			}
		}
		
		if(index >= 0 && end >= 0 && index <= end){
			tDateSleepTime = Arrays.copyOfRange(tDateSleepTime, index, end);
			tIntSleepPhase = Arrays.copyOfRange(tIntSleepPhase, index, end);
		}
		
		// interval is passed on unchanged, even when it was outside 1 to 60 and the full series
		// was returned.
		callback.sleepSmoothData(interval, tDateSleepTime, tIntSleepPhase);
		
		return err;
		
	}
	
	
	
}
