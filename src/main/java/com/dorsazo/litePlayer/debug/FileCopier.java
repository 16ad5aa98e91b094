/*
 * Copies a file's bytes into a temporary sibling of the destination, then renames it into place
 * and returns whether the rename succeeded.
 */
package com.dorsazo.litePlayer.debug;

import ashy.earl.retry.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    // Copies into a temporary file beside dst, then renames it onto dst.
    public static boolean copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        // The temp file is dst's name plus "_tmp" in the same directory. If the rename fails, it
        // stays on disk.
        File tempFile = new File(dst.getParent(), dst.getName()+"_tmp");
        try {
            in  = new FileInputStream(src);
            out = new FileOutputStream(tempFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // Both streams close even when read or write throws, and the IOException still
            // propagates.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
        if (tempFile.renameTo(dst)) {
            return true;
        }
        return false;
    }

}
