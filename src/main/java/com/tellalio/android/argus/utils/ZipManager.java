/*
 * Writes the given files, in list order, as flat entries of one zip archive, each named after its
 * file, streaming every file through one shared 8 KB buffer.
 */
package com.tellalio.android.argus.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive, each under its own name.
 */
public final class ZipManager {

    /**
     * Progress of a zipping job, reported on the main thread.
     */
    public interface ZipProcessListener {
        void onStartZipping();

        void onErrorZipping(Exception e);

        void onSuccessZipping(String outputFileName);
    }

    private ZipManager() {
    }

    public static void zip(List<File> files, File output) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output));
        try {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entries use only the file name, so two files from different folders with the
                // same name make putNextEntry throw a ZipException.
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, read);
                    }
                } finally {
                    FileUtils.quietCloseStream(in);
                }
                zip.closeEntry();
            }
        } finally {
            // Closing in finally completes the archive on success and releases the output file on
            // failure, leaving whatever entries were already written.
            zip.close();
        }
    }
}
