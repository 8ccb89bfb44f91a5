package com.cydedex.android.cache;

import android.content.Context;

/**
 * Fills info.mRequestParams, the parameters actually sent with the request.
 */
public interface IUrlTranslator {

    /**
     * Called for each download, after info.mRequestParams is reset to null.
     */
    void decodeUrl(Context context, RequestInfo info);

}
