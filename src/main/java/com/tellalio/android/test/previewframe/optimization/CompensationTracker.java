/*
 * Holds a bounded buffer count and a 500-slot ring of frame shifts indexed by frame position. next
 * advances the slot, setCompensation fills the buffer and stores the frames that overflow it at a
 * later slot, and getCompensation returns and clears the current slot.
 */
package com.tellalio.android.test.previewframe.optimization;

public class CompensationTracker {
	
	/**
	 * Use for debugging
	 */
	public static final boolean output = true;
	
	private int frameRate;

	private long startTime;
	
	/**
	 * Wraps by frame position; each slot holds the shift due when next reaches it.
	 */
	private int compensation[] = new int[500]; 
	private int compensationPosition = 0;
	private int framePosition = 0;
	private int bufferSize = 8;
	private int availableBufferSpots = bufferSize;
	
	private boolean enable = true;
	
	private long lostFrames = 0;
	
	/**
	 * Also empties the buffer, so it belongs before tracking starts.
	 */
	public void setBufferSize(int size) {
		bufferSize = size;
		availableBufferSpots = bufferSize;
	}
	
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	
	int setCompensationCount = 0;
	public int getCompensation() {
		int c;
		if(!enable) {
			c = 0;
		} else {
			write("fPos: " + framePosition);
			// Reads the slot next last moved to; clearing it makes each shift apply once.
			c = compensation[framePosition];
			compensation[framePosition] = 0;
		}
		return c;
	}
	
	public boolean isBufferEmpty() {
		return availableBufferSpots == bufferSize;
	}
	
	public void reset() {
		for(int i=0; i < compensation.length; i++) {
			compensation[i] = 0;
		}
		
		lostFrames = 0;
		startTime = 0;
		compensationPosition = 0;
		framePosition = 0;
		availableBufferSpots = bufferSize;
	}
	
	public long getLostFrames() {
		return lostFrames;
	}

	/**
	 * A negative difference frees only one spot whatever its size.
	 */
	public void setCompensation(int framesDifference) {
		int pos = 0, framesAdded;
		if(enable) {
			write("n:" + setCompensationCount++ );
			
			pos = compensationPosition + bufferSize;
			if(pos >= compensation.length) {
				pos -= compensation.length;
			}

			
			if(framesDifference < 0) {
				removeFrameFromBuffer();
			} else if(framesDifference > 0) {
				framesAdded = 0;
				for(int i=0; i < framesDifference; i++) {
					if(!addFrameToBuffer()) {
						// buffer full: the remaining frames are lost and compensated later
						int compensationLocation = 1;
						// With bufferSize 8, one free spot and framePosition 10, a difference of 3
						// adds one frame, then finds the buffer full: location is 8-0+1 = 9, so 2
						// goes to slot 19 and to lostFrames.
						if(framesAdded>0) {
							compensationLocation = bufferSize - availableBufferSpots + 1;
						}
						setCompensationField(framePosition + compensationLocation, framesDifference -i);
						lostFrames += (framesDifference-i);
						write("                                              >> lost frames: " + lostFrames);
						break;
					} else {
						framesAdded++;
						// Adds 0, so it only logs.
						setCompensationField(framePosition + (bufferSize - availableBufferSpots), 0);
					}
					
				}
				
			}
		}
	}
	
	/**
	 * Subtracts the length once, so i must stay below 1000.
	 */
	private void setCompensationField(int i, int val) {
		int posNew = i;
		if(i >= compensation.length) {
			posNew = i - compensation.length;
		}
		compensation[posNew] += val;
		if(output) {
			write("compensation: " + posNew + " :: " + val);
		}
	}

	
	public void next() {
		if(startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		
		// Wraps from 499 back to 0.
		if(framePosition == compensation.length-1) {
			framePosition = 0;
		} else {
			++framePosition;
		}
	}

	public int getFrameRate() {
		return frameRate;
	}
	
	
	private boolean addFrameToBuffer() {
		write("> buffer");
		if(availableBufferSpots == 0) {
			write("> buffer full");
			return false;
		}
		
		availableBufferSpots--;
		return true;
		
	}
	
	private void removeFrameFromBuffer() {
		write("< buffer");
		if(availableBufferSpots < bufferSize) {
			availableBufferSpots++;
		}
		
	}
	
	public static void write(String val) {
		if(output) {
			System.out.println(val);
		}
		
	}
}
