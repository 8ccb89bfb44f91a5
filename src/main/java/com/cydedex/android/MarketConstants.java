/*
 * Holds app-wide constants: this client's package name and the download directory it shares with
 * the cache layer.
 */
package com.cydedex.android;

import com.cydedex.android.cache.CacheConstants;

public final class MarketConstants {

    /** 本客户端的包名 */
    public static final String PACKAGE_NAME = "com.cydedex.android";

    /** 下载目录, 自更新的 APK 也放在这里 */
    public static final String PATH_ROOT = CacheConstants.DEFAULT_DL_SUBDIR;

    private MarketConstants() {
    }
}
