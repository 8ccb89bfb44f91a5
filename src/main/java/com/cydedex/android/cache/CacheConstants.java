/*
 * Shared cache and network constants: download and cache directories, index-file suffix, a
 * one-hour default expiry, and timeouts.
 */
package com.cydedex.android.cache;

import android.os.Environment;

public interface CacheConstants {

    /** 默认下载目录, 安装包和客户端升级包都放在这里 */
    String DEFAULT_DL_SUBDIR = Environment.getExternalStorageDirectory() + "/Iuu9Market/Download";

    /** 缓存目录, 位于 context.getCacheDir() 下 */
    String CACHE_SUBDIR = "liqucache";

    /** 缓存索引文件后缀 */
    String CACHE_INDEX_SUFFIX = ".idx";

    /** 默认缓存有效期(毫秒) */
    long DEFAULT_EXPIRES = 60 * 60 * 1000L;

    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read.
     */
    int CONNECT_TIMEOUT = 15 * 1000;

    int READ_TIMEOUT = 30 * 1000;

}
