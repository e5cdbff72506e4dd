/*
 * Configures a CSV source file, a first-line offset and the column positions of four values per
 * line, and passes the file's absolute path to a CSVParser for reading. setSurce must run before
 * read, because both read overloads parse the stored source. writeData is static and separate: it
 * writes the first two values of each row to a new CSV file under external storage.
 */
package com.tellalio.android.sleeptime.dataproviders;

import android.content.Context;
import android.os.Environment;

import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener;
import com.tellalio.android.sleeptime.jni.CSVParser;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;

public class CSVDataProvider {

	private int[] pos;
	private File source;
	private int firstLineOffset = 0;
	CSVParser parser;
	
	public CSVDataProvider(){
		super();
		// The default positions take the first four columns in their file order.
		pos = new int[]{0,1,2,3};
		parser = new CSVParser();
	}

	public void setSurce(String csvPath){
		File source = new File(csvPath);
		// A missing path or a directory clears the source to null, which also drops any source set
		// earlier.
		if(source.isFile()){
			this.source = source;
		}else{
			this.source = null;
		}
	}

	public void setFirstDataLineOffset(int firstDataLineOffset){
		this.firstLineOffset = firstDataLineOffset;
	}

	/**
	 * the csv file may contain more than just the data lines X,Y,Z,T
	 * @param xPos position of X component (0-based indexing)
	 * @param yPos position of Y component
	 * @param zPos position of Z component
	 * @param tPos position of T component
	 */
	public void setDataPositions(int xPos, int yPos, int zPos, int tPos){
		pos = new int[]{xPos, yPos, zPos, tPos};
	}

	public void read(InputStream csv, ArrayList<AccelerometerListener.AccelerometerCallback> callbacks){
		try {
			parser.parse(source.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void read(ArrayList<AccelerometerListener.AccelerometerCallback> callbacks){
		// With no readable source the method returns without parsing and without reporting
		// anything.
		if(this.source == null || !this.source.canRead()){
			return;
		}

		try {
			parser.parse(source.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private float[] extractData(String line){
		float[] val = new float[4];
		if(line == null){
			return val;
		}
		// For example, with the default positions the line "1.5,2,3,400" gives [1.5, 2.0, 3.0,
		// 400.0]. If a field is missing or not numeric, the exception is caught, and the slots
		// from that field onward stay 0.
		String arr[] = line.split(",");
		try {
			val[0] = Float.parseFloat(arr[pos[0]]);
			val[1] = Float.parseFloat(arr[pos[1]]);
			val[2] = Float.parseFloat(arr[pos[2]]);
			val[3] = Float.parseFloat(arr[pos[3]]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	static public void writeData(float[][] puw, Context context){
		File graphFolder = new File(Environment.getExternalStorageDirectory(), "/accelData/processed/");
		// The name is the current time in milliseconds, so each call writes a new file unless two
		// calls share the same millisecond.
		File graphFile = new File(graphFolder, System.currentTimeMillis() + ".csv");

		try {
			if(!graphFolder.exists())
				graphFolder.mkdirs();

			graphFile.createNewFile();
			FileWriter fw = new FileWriter(graphFile);
			try {
				for(float p[]: puw){
					// Only the first two values of each row are written, one row per line; a row
					// with fewer than two entries throws, and the outer catch handles it.
					fw.write(p[0] + "," + p[1] + "\n");
				}
			} finally {
				// The writer is closed even when a write fails, before the exception reaches the
				// outer catch.
				fw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
