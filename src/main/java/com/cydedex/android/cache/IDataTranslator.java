/*
 * Turns a downloaded or cached file, given as a Uri, into a result.
 */
package com.cydedex.android.cache;

import android.content.Context;
import android.net.Uri;

/**
 * 将下载或缓存的文件转换为结果对象
 */
public interface IDataTranslator {

    Object translator(Context context, RequestInfo info, Uri uri);

}
