/*
 * Gathers one Report per replayed file, in the order added, and writes them as a CSV under a fixed
 * header. Report holds the numbers of one file, and write turns each into one row whose thirteen
 * fields follow the header's column order.
 */
package com.tellalio.android.test.previewframe;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects one {@link Report} per replayed file and writes them to one CSV file.
 */
public class BulkReport {
    private final List<Report> mReports = new ArrayList<>();

    public void addReport(Report report) {
        mReports.add(report);
    }

    public void write(String path) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            // The header has no trailing line break; each row writes its break first, so the file
            // ends without one and an empty list leaves only the header.
            writer.write("file,start time,duration,optimized,lost frames,"
                    + "old frames before reading,old frames before valid reading,old first valid bpm,old last valid bpm,"
                    + "new frames before reading,new frames before valid reading,new first valid bpm,new last valid bpm");
            for (Report r : mReports) {
                writer.newLine();
                // With %s, longs and booleans appear as their toString, e.g. -1 for an event that
                // never happened and true or false for the optimized column.
                writer.write(String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", r.file, r.startTimeSystem, r.duration,
                        r.wasOptimized, r.lostFramesCount, r.framesBeforeReadingOld, r.framesBeforeValidReadingOld,
                        r.firstValidBpmOld, r.lastValidBpmOld, r.framesBeforeReadingNew, r.framesBeforeValidReadingNew,
                        r.firstValidBpmNew, r.lastValidBpmNew));
            }
            System.out.println("Report: " + path);
        } catch (IOException e) {
            // The IOException is printed and not rethrown, so a caller cannot tell that the write
            // failed.
            System.out.println("Could not write report " + path);
        }
    }

    /**
     * Results of one file; a frame count of -1 means the event did not happen.
     */
    public static class Report {
        final String file;
        long startTimeSystem;
        long duration;
        boolean wasOptimized;
        long lostFramesCount;
        long framesBeforeReadingOld = -1;
        long framesBeforeValidReadingOld = -1;
        int firstValidBpmOld;
        int lastValidBpmOld;
        long framesBeforeReadingNew = -1;
        long framesBeforeValidReadingNew = -1;
        int firstValidBpmNew;
        int lastValidBpmNew;

        public Report(String file) {
            this.file = file;
        }
    }
}
