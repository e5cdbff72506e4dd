package com.tellalio.android.test.previewframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * The frame-rate optimizer tool replays a folder of recorded "timestamp,value" files: each gets
 * its side-by-side output and the folder a bulk report with the heart rate found in each.
 */
public class OptimizerTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void replaysAFolderOfRecordingsIntoOutputsAndABulkReport() throws Exception {
        File recording = mFolder.newFile("finger.csv");
        try (FileWriter writer = new FileWriter(recording)) {
            long t = 1000;
            for (int frame = 0; frame < 900; frame++) {
                // 30 frames a second with jitter and every 50th frame lost; a 72 bpm pulse.
                t += frame % 50 == 49 ? 66 : 30 + frame % 7;
                writer.write(t + "," + Math.round(180 + 8 * Math.sin(2 * Math.PI * 1.2 * t / 1000.0)) + "\n");
            }
        }
        new Optimizer().optimize(mFolder.getRoot().getAbsolutePath(), 30, 8);

        List<String> output = Files.readAllLines(new File(recording.getAbsolutePath() + ".out.csv").toPath());
        assertEquals(901, output.size());
        File[] reports = mFolder.getRoot().listFiles((dir, name) -> name.startsWith("report_"));
        assertEquals(1, reports.length);
        List<String> report = Files.readAllLines(reports[0].toPath());
        assertEquals(2, report.size());
        String[] row = report.get(1).split(",");
        assertEquals(recording.getAbsolutePath(), row[0]);
        // the last valid rate from the recorded and from the frame-grid timestamps
        assertTrue(report.get(1), Math.abs(Integer.parseInt(row[8]) - 72) <= 5 && Math.abs(Integer.parseInt(row[12]) - 72) <= 5);
    }

    @Test
    public void aStalledCameraKeepsTheLastFrameRateWhileTheRingHoldsTheGap() throws Exception {
        File recording = mFolder.newFile("stall.csv");
        try (FileWriter writer = new FileWriter(recording)) {
            for (int frame = 0; frame < 300; frame++) {
                // 30 frames a second; the camera stalls for a second after frame 100
                long t = 1000 + Math.round(frame * 1000 / 30.0) + (frame > 100 ? 1000 : 0);
                writer.write(t + "," + Math.round(180 + 8 * Math.sin(2 * Math.PI * 1.2 * t / 1000.0)) + "\n");
            }
        }
        new Optimizer().optimize(recording.getAbsolutePath(), 30, 8);

        List<String> output = Files.readAllLines(new File(recording.getAbsolutePath() + ".out.csv").toPath());
        for (String row : output.subList(30, output.size())) {
            assertEquals(row, "30", row.split(",")[5]);
        }
    }
}
