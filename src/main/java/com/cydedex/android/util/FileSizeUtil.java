/*
 * Formats a byte count with 1024-based thresholds and two decimals.
 */
package com.cydedex.android.util;

import java.text.DecimalFormat;

public class FileSizeUtil {

    /**
     * 把字节数转成 "512B"、"12.34KB"、"1.50MB" 这样的文字
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Negative counts also land here; 1536 bytes gives 1.50KB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        } else {
            return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
    }
}
