package com.tellalio.android.test.previewframe.optimization;

/**
 * Estimates the frame rate from the last 30 timestamps and decides from the first 10 estimates
 * whether optimization stays enabled.
 */
public class FrameRateOptimizer {
	private int reportedFrameRate = 0;
	private int calculatedFrameRate = 0;
	private int framesSinceLastFrameRateCall = 0;
	private int framePointer = 0;
	private long[] timestamps = new long[30];
	
	private int[] calculatedFrameRates = new int[10];
	private int calculatedFrameRatePointer = 0;
	
	private boolean optimizationEnabled = true;
	
	//set once the timestamp ring buffer has been filled completely
	private boolean hasBeenFilled = false;
	
	private int currentTimestampPoistion = 0;
	private int lastTimestampPosition = 0;
	private boolean endReached = false;
	
	private static final int RECALCULATION_DELAY = 10;
	
	public void setReportedFrameRate(int frameRate) {
		CompensationTracker.write("setReportedFrameRate" + frameRate);
		reportedFrameRate = frameRate;
		calculatedFrameRate = reportedFrameRate;
	}
	
	public int getReportedFrameRate() {
		return reportedFrameRate;
	}
	
	public int getFrameRate() {
		/*
		 * Tries to re-calculate the frame rate. Fails and the previous value is returned if
		 * buffer is invalid.
		 * 
		 * After calculating it is also checked to see if it should be optimized. If values differ
		 * beyond expansions then optimization is disabled.
		 * 
		 */
		
		
		if(isBufferValid()) {
			calculatedFrameRate = calculateFrameRate();
			framesSinceLastFrameRateCall = 0;
		}
		// Only the first 10 estimates are recorded, so after that the enabled decision no longer
		// changes.
		if(calculatedFrameRatePointer < calculatedFrameRates.length) {
			calculatedFrameRates[calculatedFrameRatePointer] = calculatedFrameRate;
			calculatedFrameRatePointer++;
		}
		optimizationEnabled = canBeOptimized();
		System.out.println("calculatedFrameRate: " + calculatedFrameRate);
		return calculatedFrameRate;
	}
	
	private boolean canBeOptimized() {
		int prevFrameRate = 0;
		int frameDiffSum = 0;
		int frameRateSum = 0;
		
		// Drift is the sum of each rate's distance from the first nonzero rate, and both averages
		// use integer division. Example: a first rate of 30 followed by nine rates of 28 gives a
		// drift of 18/10 = 1 and an average of 282/10 = 28, so optimization stays enabled.
		if(calculatedFrameRatePointer == calculatedFrameRates.length) {
			for(int i = 0; i < calculatedFrameRates.length; i++) {
				if(prevFrameRate == 0) {
					prevFrameRate = calculatedFrameRates[i];
				} else {
					frameDiffSum+= Math.abs(calculatedFrameRates[i] - prevFrameRate);
				}
				frameRateSum += calculatedFrameRates[i];
			}
			// disabled when the average frame rate is below 20 or the average drift is above 3
			if(frameRateSum/calculatedFrameRates.length < 20 || frameDiffSum/calculatedFrameRates.length > 3) {
				return false;
			} 
			return true;
		} else {
			//frame rates buffer not yet filled, assume optimization can be used until calculations could say otherwise
			return true;
		}		
	}
	
	public boolean optimizationEnabled() {
		return optimizationEnabled;
	}
	
	/**
	 * The recorded estimates and the enabled flag survive reset.
	 */
	public void reset() {
		framePointer = 0;
		hasBeenFilled = false;
	}
	
	/**
	 * Returns false until the ring has been filled once.
	 */
	private boolean isBufferValid() {
		if(hasBeenFilled) {
			
			long timestamp, prevTimestamp = timestamps[framePointer], diff, biggest = 0, smallest = 10000;
			moveToFirst();
			
			// getNext starts after the oldest stamp and returns it last, so the ring ends there
			while(true) {
				timestamp = getNext();
				if(endReached) {
					break;
				}
				if(prevTimestamp != 0) {
					diff = timestamp - prevTimestamp;
					if(diff > biggest) {
						biggest = diff;
					}
					if(diff < smallest) {
						smallest = diff;
					}
				}
				prevTimestamp = timestamp;
			}
			
			// two equal stamps make smallest 0, and the ratio then fails the check
			if((double)biggest/smallest <=1.5) {
				return true;
			} 
		}
		
		return false;
	}
	
	private int calculateFrameRate() {
		moveToFirst();
		long t;
		// Counts the timestamps less than 1000 ms after the first one read, plus that one. With 30
		// stamps 33 ms apart the result is 30, and it can never exceed the ring size.
		int calcFr = 1; //first frame, assume it was valid
		long seconds = 0, tm;
		while((t = getNext())!=-1) {
			if(seconds == 0) {
				seconds = t;
			} else {
				tm = t;
				if(tm < seconds + 1000) {
					calcFr++;
				}
			}
		}
		
		return calcFr;
	}

	
	private void moveToFirst() {
		currentTimestampPoistion = framePointer;
		lastTimestampPosition = framePointer;
		endReached = false;
	}
	
	/**
	 * Starts after framePointer and returns that slot last, so every slot is visited once; calls
	 * after that return -1.
	 */
	private long getNext() {
		if(endReached) {
			return -1;
		}
		
		long timestamp = 0;
		currentTimestampPoistion++;
		
		if(currentTimestampPoistion == timestamps.length) {
			currentTimestampPoistion = 0;
		}
		
		if(currentTimestampPoistion == lastTimestampPosition) {
			endReached = true;
		}
		
		timestamp = timestamps[currentTimestampPoistion];
		
		return timestamp;
	}
	
	/**
	 * framePointer always points at the oldest entry, which is the next one to be overwritten.
	 */
	public void addTimestamp(long timestamp) {
		timestamps[framePointer++] = timestamp;
		if(framePointer == timestamps.length) {
			framePointer = 0;
			hasBeenFilled = true;
		}

		framesSinceLastFrameRateCall++;
	}
	
}
