package com.tellalio.android.sleeptime.accelerometer.providers;

import android.content.Context;
import android.os.Environment;

import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener;
import com.tellalio.android.sleeptime.jni.CSVParser;
import com.tellalio.android.sleeptime.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class simulate csv data provider
 */
public class CSVDataProvider {

    /**
     * Static, so the flag is shared by every instance; this class only stores it through setState
     * and never reads it itself.
     */
    private static boolean isRunning = false;
    private File source;
    
    /**
     * CSV parser
     */
    CSVParser parser = new CSVParser();

    public CSVDataProvider()
    {
        
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static void setState(boolean isRunning) {
        CSVDataProvider.isRunning = isRunning;
    }

    /**
     * Set the source file for feed
     * 
     * @param filePath
     */
    public void setSurce(String filePath) {
        // Only a regular file is accepted. A directory or a missing path leaves source null, so
        // read(callbacks) then parses nothing.
        File test = new File(filePath);
        if (test.isFile()) {
            source = test;
        } else {
            source = null;
        }
    }

    /**
     * Parses the source file; the stream and the callbacks are not used
     * 
     * @param isrc
     *            - unused
     * @param callbacks
     *            - unused
     */
    public void read(InputStream isrc,
            ArrayList<AccelerometerListener.AccelerometerCallback> callbacks) {
        try {
            parser.parse(source.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the source file if it is set and readable; the callbacks are not used
     * 
     * @param callbacks
     *            - unused
     */
    public void read(ArrayList<AccelerometerListener.AccelerometerCallback> callbacks) {
        // Parsing runs only if setSurce accepted a regular file and that file is readable now.
        if (source != null && source.canRead()) {

            try {

                Log.d("CSVDataProvider", "started");
                
                parser.parse(source.getAbsolutePath());
                
                Log.d("CSVDataProvider", "complete");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static interface ReadStateCallback {
        void onReadStarted(String what);

        void onReadCompleted(String with);

        void onReadInterrupted(String what);

        void onProcessingStarted(String what);

        void onProcessingCompleted(String with, int error);
    }

    /**
     * Write data as "x,y" lines to a timestamped csv file
     * 
     * @param dataSet
     * @param context
     */
    @SuppressWarnings("deprecation")
    public static void writeData(final double[][] dataSet, Context context) {

        // mkdir below creates only the last directory level, so "accelData" must already exist
        // under external storage or the file cannot be created.
        File storageDir = new File(
                Environment.getExternalStorageDirectory(),
                "/accelData/" + "processed" + "/");

        // The file is named after the current time in milliseconds, so two writes in the same
        // millisecond target the same file.
        File destFile = new File(storageDir, Long.valueOf(System
                .currentTimeMillis())
                + ".csv");

        try {
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }

            destFile.createNewFile();

            FileWriter fw = new FileWriter(destFile);
            try {

            // Each row needs at least two values, and only the first two are written; a shorter
            // row throws and ends the write through the catch below.
            for (double[] els : dataSet) {
                fw.write(Double.valueOf(els[0]) + "," + els[1] + "\n");
            }

            } finally {
                fw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
