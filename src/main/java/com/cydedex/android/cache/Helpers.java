package com.cydedex.android.cache;

import android.content.Context;

import com.cydedex.android.cache.exception.CacheException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

final class Helpers {

    /** 服务端错误码字段 */
    private static final String KEY_ERROR_CODE = "error_code";
    /** 服务端错误信息字段 */
    private static final String KEY_ERROR_MSG = "error_msg";

    private Helpers() {
    }

    /**
     * Builds the url to request. mRequestParams is made anew on every call, since the translator
     * appends to it. GET carries the params in the query, POST sends them as the body (Downloader).
     */
    static String decodeUrl(Context context, CacheManager mgr, RequestInfo info) {
        // Cleared on each call, so a retry never sends params left from an earlier run. With a
        // translator set, mParams is not copied here.
        info.mRequestParams = null;
        IUrlTranslator translator = mgr.getUrlTranslator();
        if (translator != null) {
            translator.decodeUrl(context, info);
        } else if (info.mParams != null) {
            // A copy, so later appends never change mParams, which equals() and hashCode() use.
            info.mRequestParams = new ArrayList<NameValuePair>(info.mParams);
        }
        if (info.mMethod == ResMethod.post) {
            return info.mUri;
        }
        String query = encodeParams(info.mRequestParams);
        if (query.length() == 0) {
            return info.mUri;
        }
        String url = info.mUri;
        // With query "y=2": "a" gives "a?y=2", "a?x=1" gives "a?x=1&y=2", and "a?" gives "a?y=2".
        if (url.indexOf('?') < 0) {
            url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            url += "&";
        }
        return url + query;
    }

    /**
     * name=value pairs joined with '&', both url-encoded in UTF-8; a null value is sent empty.
     */
    static String encodeParams(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (NameValuePair pair : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                sb.append('=');
                if (pair.getValue() != null) {
                    sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * An error reply is {"error_code":N,"error_msg":"..."} with N != 0 and throws N. A JSON array
     * or an object without a non-zero error_code passes; a body that is not JSON throws -2.
     */
    static void checkResponse(String response) throws CacheException {
        Object json;
        try {
            // Only the first value is read; any text after it is ignored.
            json = new JSONTokener(response).nextValue();
        } catch (JSONException e) {
            throw new CacheException(CacheException.ERROR_CODE_UNABLE_PARSE_RESPONSE, "unable parse response", response);
        }
        if (json instanceof JSONArray) {
            return;
        }
        if (!(json instanceof JSONObject)) {
            // A bare string or number parses but is not an object.
            throw new CacheException(CacheException.ERROR_CODE_UNABLE_PARSE_RESPONSE, "unable parse response", response);
        }
        JSONObject object = (JSONObject) json;
        // A missing or non-numeric error_code counts as 0.
        int errorCode = object.optInt(KEY_ERROR_CODE, 0);
        if (errorCode != 0) {
            throw new CacheException(errorCode, object.optString(KEY_ERROR_MSG, null), response);
        }
    }

}
