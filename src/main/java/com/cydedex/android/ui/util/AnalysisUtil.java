/*
 * Fire-and-forget reporting. It builds a request to the fixed statistics endpoint, or to a URL the
 * caller supplies, and registers it with a CacheManager with caching off. The registered listener
 * discards both success and failure, so callers get nothing back and never see errors.
 */
package com.cydedex.android.ui.util;

import android.text.TextUtils;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.ResType;
import com.cydedex.android.cache.exception.CacheException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 统计上报（只发不收）
 */
public class AnalysisUtil {

    private static final String ANALYSIS_URL = "http://count.appmarket.example/api/ajax.php?action=post&type=analysis";

    /**
     * This one shared no-op listener serves every report.
     */
    private static final OnCacheListener sIgnoreListener = new OnCacheListener() {
        @Override
        public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo info, CacheException e) {
        }
    };

    /**
     * Sends package, download_uri and code, then every extra entry, in that order; an extra key
     * that repeats a fixed name, such as code, adds a second pair instead of replacing the first.
     * For example, code 200 with extra {from: home} gives package, download_uri, code=200,
     * from=home.
     */
    public static void analysis(String packageName, String downloadUri, int code, Map<String, String> extra) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("package", packageName));
        params.add(new BasicNameValuePair("download_uri", downloadUri));
        params.add(new BasicNameValuePair("code", String.valueOf(code)));
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        RequestInfo info = new RequestInfo(ResType.api, ANALYSIS_URL).setParams(params).setUseCache(false);
        // Uses the application-wide CacheManager with request id 0 for every report.
        CacheManager.getInstance(MarketApplication.getInstance()).register(0, info, sIgnoreListener);
    }

    public static void analysis(CacheManager cacheManager, String url) {
        // A null or empty URL is dropped silently; otherwise the URL is requested as is, with no
        // extra parameters, through the caller's manager.
        if (!TextUtils.isEmpty(url)) {
            cacheManager.register(0, new RequestInfo(ResType.api, url).setUseCache(false), sIgnoreListener);
        }
    }
}
