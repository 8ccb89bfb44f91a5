package com.cydedex.android.cache;

/**
 * 资源类型: 接口数据、图片、普通文件
 */
public enum ResType {
    /**
     * A file download is always kept on disk; other bodies are kept only if cached.
     */
    api, image, file
}
