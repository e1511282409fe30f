/*
 * Each instance is bound to one destination folder and to one source, a path or an open stream,
 * fixed by its constructor. unzip reads entries in order, creating folders for directory entries
 * and copying each file entry through one shared buffer into a file under that folder. A
 * stream-backed instance can unzip only once, because the stream is closed at the end.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file, given by path or as a stream, into a folder, creating its sub-folders.
 * Errors are logged; what was written stays.
 */
public class DeCompress {

    private final String zipFile;
    /**
     * The constructor used sets exactly one of zipFile and zipStream to non-null; unzip uses the
     * stream when it is present.
     */
    private final InputStream zipStream;
    private final String location;

    public DeCompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.zipStream = null;
        this.location = location;
    }

    public DeCompress(InputStream zipStream, String location) {
        this.zipFile = null;
        this.zipStream = zipStream;
        this.location = location;
    }

    public void unzip() {
        ZipInputStream zin = null;
        try {
            // new File drops a trailing separator from the path
            InputStream in = zipStream != null ? zipStream : new FileInputStream(new File(zipFile));
            zin = new ZipInputStream(in);
            File root = new File(location);
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file entry may come before any entry for its folder, so the parent folders are
                // created here.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = zin.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    // Closed in finally so a failed copy still releases the output file before the
                    // error reaches the outer catch.
                    out.close();
                }
                zin.closeEntry();
            }
        } catch (Exception e) {
            Log.e("DeCompress", "unzip", e);
        } finally {
            if (zin != null) {
                try {
                    // Closing the ZipInputStream also closes the stream under it, including a
                    // caller's zipStream.
                    zin.close();
                } catch (IOException e) {
                    Log.e("DeCompress", "close", e);
                }
            }
        }
    }
}
