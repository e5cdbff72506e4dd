/*
 * Replays CSV recordings of timestamp and sample pairs, moves each timestamp onto an evenly spaced
 * frame grid, and feeds both the raw and the regridded series to two HRProcessorRealTime instances
 * so their heart-rate output can be compared. For a directory, optimize calls itself on each input
 * .csv and then writes the collected BulkReport; for one file it writes a .out.csv beside it with
 * a row per parsed line. onPreviewFrameOptimized tracks how far real gaps drift from the nominal
 * frame length and takes each grid step's shift from the CompensationTracker. The listeners copy
 * each reading into shared fields and the current report, and the row writer reads them.
 */
package com.tellalio.android.test.previewframe;

import com.tellalio.android.test.previewframe.optimization.CompensationTracker;
import com.tellalio.android.test.previewframe.optimization.FrameRateOptimizer;
import com.tellalio.instantheartrate.dsp.HrpFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Optimizer{
	/**
	 * True only during the directory loop, so each nested per-file call also adds its report to
	 * bulkReport.
	 */
	boolean bulk = false;
	private BulkReport.Report report;
	private BulkReport bulkReport = new BulkReport();
	public void optimize(String fPath, int frameRate, int bufferSize) {
    	this.frameRate = frameRate;
    	this.previewBufferSize = bufferSize;
		
    	compensationTracker = new CompensationTracker();
    	frameRateOptimizer = new FrameRateOptimizer();
    	compensationTracker.setBufferSize(bufferSize);
    	compensationTracker.setFrameRate(frameRate);
    	
    	hrProcessorOldSamples = new HRProcessorRealTime();
    	hrProcessorNewSamples = new HRProcessorRealTime();
    	
		File file = new File(fPath);
		// if diectory iterate over files
		if(file.isDirectory()) {
			File f;
			bulkReport = new BulkReport();
			bulk = true;
			// Each nested call rebuilds the tracker, optimizer and both processors, so files share
			// no frame state, while bulkReport carries across them.
			for(String fileName : file.list()) {
				f = new File(file.getAbsolutePath() + "/" + fileName);
					if(f.isFile()) {
						// Excludes this program's own results, which also end in .csv.
						if(f.getName().endsWith(".csv") && !f.getName().endsWith(".out.csv")) {
							System.out.println("Processing file: " + f.getAbsolutePath());
							System.out.println("============================================");
							optimize(f.getAbsolutePath(), frameRate, bufferSize);
							System.out.println("============================================");
						}
					} 
			}
			bulk = false;
			
			bulkReport.write(file.getAbsolutePath() + "/report_" + System.currentTimeMillis() + ".csv");
			
			System.out.println("== BULK OPTIMIZATION COMPLETED ==");
		}
		// reset calls into the tracker and optimizer built above, so it cannot come before them;
		// clearing frameLength there makes the new frameRate take effect.
		reset();
		hrProcessorOldSamples.reset();
    	hrProcessorOldSamples.setHrListener(new HRListener() {
			@Override
			public void onValidatedRR(long timestamp, int rate) {
				
			}
			@Override
			public void onValidRR(long timestamp, int rate) {
				
			}
			@Override
			public void onHRUpdate(int bpm, int avgDurationMs, int beats) {
				
				System.out.println(String.format("old bpm: %s (%s : %s)",  bpm, avgDurationMs, beats));
				
				// report is the entry of the file being read. Each -1 check lets only the first
				// qualifying update write its frame count, since frameCounter is at least 1 by
				// then.
				if(report!=null) {
					if(avgDurationMs > 5000) {
						if(report.framesBeforeValidReadingOld==-1) {
							report.framesBeforeValidReadingOld = frameCounter;
							report.firstValidBpmOld = bpm;
						}
						if(bpm > 0) report.lastValidBpmOld = bpm;
					} else {
						if(bpm > 0) {
							if(report.framesBeforeReadingOld==-1) report .framesBeforeReadingOld = frameCounter;
						}
					} 
				}
				
				// The row writer reads these, so a row repeats the last update until another
				// arrives.
				hrOldBeats = beats;
				hrOldBpm = bpm;
				hrOldLength = avgDurationMs;
			}
			
		});

    	hrProcessorNewSamples.reset();
    	hrProcessorNewSamples.setHrListener(new HRListener() {
			@Override
			public void onValidatedRR(long timestamp, int rate) {
				
			}
			@Override
			public void onValidRR(long timestamp, int rate) {
				
			}
			@Override
			public void onHRUpdate(int bpm, int avgDurationMs, int beats) {
				System.out.println(String.format("new bpm: %s (%s : %s)",  bpm, avgDurationMs, beats));
				hrNewBeats = beats;
				hrNewBpm = bpm;
				hrNewLength = avgDurationMs;

				// Same rules as the old listener, for the regridded series.
				if(report!=null) {
					if(avgDurationMs > 5000) {
						if(report.framesBeforeValidReadingNew==-1) {
							report.framesBeforeValidReadingNew = frameCounter;
							report.firstValidBpmNew = bpm;
						}
						if(bpm > 0) report.lastValidBpmNew = bpm;
					} else {
						if(bpm > 0) {
							if(report.framesBeforeReadingNew==-1) report .framesBeforeReadingNew = frameCounter;
						}
					} 
				}


			}
			
		});
	
	   // process a single input file
	   if (file.canRead() && file.isFile()) {
	    try {
	    	// Replacing report points both listeners at this file's entry.
	    	report = new BulkReport.Report(file.getAbsolutePath());
			report.startTimeSystem  = System.currentTimeMillis();
			long endTime = 0;
	     // construct the objects needed for reading the data
	     DataInputStream dis = new DataInputStream(new FileInputStream(file));
	     BufferedReader bis = new BufferedReader(new InputStreamReader(dis));
	    
	     String line;
	     long prevTimestamp = -1, timestamp, rr;
	     String[] val;

	    	// If an old output cannot be deleted, createNewFile returns false and the catch below
	    	// ends this file with "File not found".
	    	File out = new File(file.getAbsolutePath() + ".out.csv");
	     if(out.exists()) {
	    	 if(out.delete()) {
	    		 System.out.println("File exists. Deleting.");
	    	 } else {
	    		 System.out.println("Could not delete existing file!");
	    	 }
	     }
	     if(!out.createNewFile()) {
	    	 throw new FileNotFoundException("Could not create out file");
	     }
	     
	     
	     System.out.println("Processing");
	 	System.out.println();
	     BufferedWriter outWriter = new BufferedWriter(new FileWriter(out));
	     outWriter.write("old timestamp,old hr,new timestamp,new hr,rr,calculated frame rate,optimizer status");
	     outWriter.newLine();
	     
	     while((line = bis.readLine()) != null) {
	    	
	    	 double optimized = 0 ;
	    	 val = line.split(",");
	    	 if(val.length < 2) continue;
	    	 
	    		 // A line whose first two fields are not integers, such as a header, is skipped by
	    		 // the catch below before frameCounter moves.
	    		 try {
		    		 timestamp = Long.parseLong(val[0]);
		    		 rr = Long.parseLong(val[1]);
		    		 

		    		 frameCounter++;
		    		 endTime = timestamp;
		    		 // _dcFilter is applied first and its result passes through _lpFilter; the
		    		 // value is truncated to int.
		    		 rr = (int) HrpFilter.hrp_filter(HrpFilter._lpFilter, HrpFilter.hrp_filter(HrpFilter._dcFilter,  rr));
		    		 
    			 // This local is separate from the prevTimestamp field that
    			 // onPreviewFrameOptimized uses.
    			 if(prevTimestamp == -1) {
        			 prevTimestamp = timestamp;
    			 }

    			 if(prevTimestamp!=-1) {
	            	 optimized = onPreviewFrameOptimized(timestamp);
    			 }
    			 
    			 prevTimestamp = timestamp;
    			 
    			 // Both processors get the same filtered value; only the old one sees the raw
    			 // timestamp.
    			 hrProcessorOldSamples.addSample(timestamp,         (int) rr);
    			 hrProcessorNewSamples.addSample((long) optimized,  (int) rr);
    			 
    			 frameRateOptimizer.addTimestamp((long)  optimized);

 				 // Arguments evaluate left to right, so getFrameRate recalculates and updates the
 				 // enabled flag before optimizationEnabled is read for the same row.
 				 outWriter.write(String.format("%s,%s,%s,%s,%s,%s,%s", timestamp, hrOldBpm, (long) optimized, hrNewBpm, rr, frameRateOptimizer.getFrameRate(), frameRateOptimizer.optimizationEnabled() ? "enabled" : "disabled"));
	             outWriter.newLine();
		    	 }
	    		 catch(NumberFormatException e){
	    			 System.out.println("Number format exception");
	    		 }
	    	 
	     }
	     
	     if(bulk) {
	    	 report.wasOptimized=frameRateOptimizer.optimizationEnabled();
	    	 // duration receives the last parsed timestamp, not a difference.
	    	 report.duration = endTime;
		     report.lostFramesCount = compensationTracker.getLostFrames();
		        
	    	 bulkReport.addReport(report);
	     }
	     
	     
	     bis.close();
	     outWriter.close();

	 	System.out.println();
	 	System.out.println("Completed!");
	     System.out.println("Output:");
	    	System.out.println(out.getAbsolutePath());
	     System.out.println();
	     
	    } catch (FileNotFoundException e) {
	     System.out.println("File not found");
	    } catch (IOException e) {
	     System.out.println("IO error");
	    }
	   }
	}
	
	
	
	int frameRate = 30;
	boolean useFrameRateTiming = false;
	FrameRateOptimizer frameRateOptimizer;
    double lastTime = 0;
    double startTime = 0;
    double lastFrameRateBoundTimestamp = 0;

    HRProcessorRealTime hrProcessorNewSamples;
    HRProcessorRealTime hrProcessorOldSamples;

    
    int cntSamplesThisSession = 0;

    int droppedFrames = 0;

	CompensationTracker compensationTracker;

    int previewBufferSize = 8;
	
	
	public void reset() {
	    lastTime = 0;
	    startTime = 0;
	    lastFrameRateBoundTimestamp = 0;
	    cntSamplesThisSession = 0;
	    droppedFrames = 0;
	    
	    timeDiff = 0;
	    prevTimestamp = 0;
	    timestamp = 0;
	    
	    frameLength = 0;
	    diffSum = 0;
	    frameCounter = 0;
	    
	    compensationTracker.reset();
	    frameRateOptimizer.reset();
	}

	
    double timeDiff = 0;
    double prevTimestamp = 0;
	double timestamp = 0;
	double frameLength = 0;
	double diffSum = 0;
	
	long frameCounter = 0;

	int hrOldBpm;
	int hrOldLength;
	int hrOldBeats;
	int hrNewBpm;
	int hrNewLength;
	int hrNewBeats;
	
	/**
	 * t only feeds the drift sum; the returned value depends on the previous result, frameLength
	 * and the tracker.
	 */
	public double onPreviewFrameOptimized(long t) {
    	long now;
    	
        this.cntSamplesThisSession++;

        now = System.nanoTime();
        
        if (lastTime == 0)
            lastTime = now;

        timestamp = t;
        // Advancing before getCompensation below means a shift stored at a later slot is returned
        // when that frame arrives.
        compensationTracker.next();
        
        // Computed once per reset, e.g. 25 fps gives 40 ms.
        if(frameLength==0) {
        	frameLength = (double)1000 / (double)frameRate;
        } 
        
        // A prevTimestamp of 0 marks the first frame after reset, which adds no drift.
        if(prevTimestamp > 0) {
        	double diff = (timestamp - prevTimestamp);
        	// With 40 ms frames and a 130 ms gap, diffSum rises by 90; that exceeds 40, so 2
        	// frames go to the tracker and 10 remains.
        	diffSum += diff - frameLength;
			System.out.println("d: " + diffSum);
        	
        	if(diffSum > frameLength) {
        		int lostFrames = (int) (diffSum / frameLength) ;
        		compensationTracker.setCompensation(lostFrames);
        		diffSum -= lostFrames*frameLength;
        	}
        	else if(diffSum < -frameLength) {
        		// Early frames are taken back only while the tracker's buffer holds some;
        		// otherwise diffSum restarts at one frame length and nothing shifts.
        		if(!compensationTracker.isBufferEmpty()) {

            		int lostFrames = (int) (Math.abs(diffSum) / frameLength) ;
            		compensationTracker.setCompensation(-lostFrames);
            		diffSum += lostFrames*frameLength;
        		} else {
        			diffSum = frameLength;
            		compensationTracker.setCompensation(0);
        		}
        		
        	} else {
        		compensationTracker.setCompensation(0);
        	}
        } 
    	prevTimestamp = timestamp;
        
        // Reading clears the tracker's slot, so each stored shift applies once.
        int compensation = compensationTracker.getCompensation();
        System.out.println("c: " + compensation);

	    // snap to the frame rate grid, shifted by the compensation for this frame
	    timestamp = Math.abs(lastFrameRateBoundTimestamp + frameLength + (compensation * frameLength)); 
	    
	    // With 40 ms frames, a previous result of 400 and compensation 2 give 520, and -1 gives
	    // 400.
	    lastFrameRateBoundTimestamp = timestamp;
        
	    return timestamp;
	}

}
