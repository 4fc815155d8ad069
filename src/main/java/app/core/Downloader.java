/*
 * Unpacks a zip archive into a folder, streaming each file entry through one shared 8 KB buffer.
 * Directory entries become folders, and the parent folders of every file are created before it is
 * written.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Downloader {

    /** Extracts every entry of the zip file into the folder destDir. */
    public void unzip(File zipFile, String destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // read on a ZipInputStream stops at the end of the current entry, so each file
                    // receives only its own bytes.
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
        }
    }
}
