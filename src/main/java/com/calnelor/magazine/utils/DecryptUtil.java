/*
 * Singleton without state whose one method restores a downloaded page file in place by XORing its
 * leading bytes with KEY. It opens the file once for both the read and the write.
 */
package com.calnelor.magazine.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Decrypts a downloaded magazine page in place. Pages are served with their first KEY.length
 * bytes XORed with KEY; XORing them again gives back the JPEG. A file that already starts with
 * the JPEG marker FF D8 is left as it is.
 */
public class DecryptUtil {

    private static final byte[] KEY = { (byte) 0x69, (byte) 0x47, (byte) 0xAC, (byte) 0x70,
            (byte) 0xA3, (byte) 0x33, (byte) 0xDF, (byte) 0x23, (byte) 0x65, (byte) 0x84,
            (byte) 0x62, (byte) 0x8A, (byte) 0x02, (byte) 0x93, (byte) 0x12, (byte) 0xA0 };

    private static DecryptUtil decryptUtil = null;

    private DecryptUtil() {

    }

    /**
     * Lazily created under the class lock. The instance has no fields, so every caller gets the
     * same stateless object.
     */
    public synchronized static DecryptUtil getInstance() {
        if (decryptUtil == null) {
            decryptUtil = new DecryptUtil();
        }
        return decryptUtil;
    }

    /**
     * Rewrites the file at path as the plain picture and returns path, or null when the file
     * cannot be read or written. Never throws: it runs inside the page download, where an
     * exception would count the page as failed.
     */
    public String getDecryptedImagePath(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            byte[] head = new byte[KEY.length];
            // Reads at most KEY.length bytes. For an empty file read returns -1, so the loop and
            // the write below are both skipped and path is still returned.
            int length = file.read(head);
            // A restored page starts with FF D8, so a second call on an already decrypted file
            // returns here without rewriting it.
            if (length > 1 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8) {
                return path;
            }
            // Only the bytes actually read are XORed. A 5-byte file has just those 5 bytes
            // restored and uses KEY only below index 5.
            for (int i = 0; i < length; i++) {
                head[i] ^= KEY[i];
            }
            if (length > 0) {
                // The read moved the file pointer past the header, so it is reset to overwrite
                // those same bytes. The rest of the file is left unchanged.
                file.seek(0);
                file.write(head, 0, length);
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
