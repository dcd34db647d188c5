/*
 * Reads the first line of a bundled asset file as UTF-8 and returns it trimmed. Returns "" when
 * the asset is missing or cannot be read.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取assets目录下的文件
 */
public class ReadAssetsUtil {

    private static final String TAG = "ReadAssetsUtil";

    private Context context;

    public ReadAssetsUtil(Context context) {
        this.context = context;
    }

    /**
     * 读取渠道号(文件的第一行)，文件不存在时返回""
     */
    public String readAgencyID(String assetFileName) {
        String agencyId = "";
        InputStream in = null;
        try {
            in = context.getAssets().open(assetFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in, "UTF-8"));
            // Only the first line is read. For an empty file readLine returns null and the result
            // stays "".
            String line = reader.readLine();
            if (line != null) {
                agencyId = line.trim();
            }
        } catch (IOException e) {
            YokaLog.d(TAG, "读取渠道号出错------>" + e.getMessage());
        } finally {
            // Closing the asset stream in finally releases it even when reading fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return agencyId;
    }
}
