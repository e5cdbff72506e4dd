/*
 * Declares a native parse of a file path, running Interface.load() when the class is first
 * initialized.
 */
package com.tellalio.android.sleeptime.jni;

public class CSVParser {	
	
	static {
		Interface.load();
	}
	
	public native void parse(String filePath);
}
