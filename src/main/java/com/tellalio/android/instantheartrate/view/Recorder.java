/*
 * Buffers timestamp and amplitude pairs in two parallel fixed-size arrays and writes them as text
 * lines to a timestamped file under external storage. The static disabled flag, true as
 * initialized, turns the constructor, addPoint and writeToCard into no-ops. The arrays are
 * allocated only if the flag is false when the recorder is constructed. Callers add points and
 * then call writeToCard, which resets the count so recording can start again.
 */
package com.tellalio.android.instantheartrate.view;

import android.os.Environment;
import android.text.format.DateFormat;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Records sample points and writes them to external storage.
 */
public class Recorder {
	public static boolean disabled = true;
	long[] xpoints;
	float[] ypoints;
	int cnt = 0;

	public Recorder(int sz) {
		if (!disabled) {
			xpoints = new long[sz];
			ypoints = new float[sz];
		}
	}

	/**
	 * Add a Point to the list
	 */
	public void addPoint(long ts, float ampl) {
		if (disabled) {
			return;
		}
		// Stores at most sz - 1 points (99 for sz = 100); further points are dropped without
		// notice.
		if (cnt < (xpoints.length - 1)) {
			xpoints[cnt] = ts;
			ypoints[cnt] = ampl;
			cnt++;
		}
	}

	/**
	 * Write the recorded data to the SD card
	 */
	public void writeToCard() {
        if (disabled || cnt == 0){
            return;
        }
        FileOutputStream fos = null;
        OutputStreamWriter out = null;
        try {
            String dateString = DateFormat.format("yyyy-MM-dd-hh.mm.ss",
                    new Date()).toString();
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard + "/InstantHeartRate");
            // mkdirs also returns false when the directory already exists, so this message can
            // appear even when writing then succeeds.
            if (!dir.mkdirs()) {
                Log.e("Recorder", "MKDIR failed");
            }
            fos = new FileOutputStream(dir.getAbsolutePath() + "/samples_"
                    + dateString + ".txt");
            out = new OutputStreamWriter(fos);
            for (int i = 0; i < cnt; i++) {
                // Each line reads "0,<timestamp>,<amplitude>", for example "0,1500,0.25".
                out.write("0," + xpoints[i] + "," + ypoints[i] + "\n");
            }
        } catch (Exception e) {
            Log.e("Recorder", "" + e);
        } finally {
            // close the writer first so its buffered data reaches the file
            if (out != null) {
                FileUtils.quietCloseWriter(out);
            }
            if (fos != null) {
                FileUtils.quietCloseStream(fos);
            }
        }
		// The count is cleared even when the write threw, so the buffered points are discarded
		// either way.
		cnt = 0;
	}
}
