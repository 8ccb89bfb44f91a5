/*
 * Performs one HTTP request per downloadFile call and saves a 2xx body into a new temp file under
 * the cache folder. For POST it writes the form-encoded params as a fixed-length body before
 * reading the status, and any status outside 200–299 returns null while getStatusCode() keeps the
 * code. On an IOException it deletes the partial file and returns null, and the finally block
 * closes whichever streams are still open and disconnects.
 */
package com.cydedex.android.cache;

import android.content.Context;
import android.liqucn.util.LQLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one url over HttpURLConnection (which follows the http.proxyHost / http.proxyPort
 * settings) and writes the body to a new file in the cache folder.
 */
class Downloader {

    private final Context mContext;

    /** 最近一次请求的HTTP状态码, 未得到响应时为0 */
    private int mStatusCode;

    Downloader(Context context) {
        mContext = context;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns the file holding the body, or null on a failure; a status outside 2xx is a failure,
     * and getStatusCode() then tells it.
     */
    File downloadFile(RequestInfo info, String url) {
        // Reset first so that a connect failure, or an IOException before any response, leaves 0
        // here and not the code of an earlier call.
        mStatusCode = 0;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CacheConstants.CONNECT_TIMEOUT);
            conn.setReadTimeout(CacheConstants.READ_TIMEOUT);
            if (info.mMethod == ResMethod.post) {
                // encodeParams yields "" for null params, so a POST without params sends an empty
                // body of length 0.
                byte[] body = Helpers.encodeParams(info.mRequestParams).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                os = conn.getOutputStream();
                os.write(body);
                // Closed and nulled here so the finally block does not close the request stream a
                // second time; os is then reused for the file.
                os.close();
                os = null;
            }
            mStatusCode = conn.getResponseCode();
            // getResponseCode returns -1 for a reply that is not valid HTTP, and that also fails
            // this check; a 304, a 404 or -1 all return null.
            if (mStatusCode < 200 || mStatusCode >= 300) {
                LQLog.logE("http status " + mStatusCode + " for " + url);
                return null;
            }
            is = conn.getInputStream();
            file = File.createTempFile("dl_", ".tmp", CacheFiles.getCacheDir(mContext));
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // Closed before returning so every byte is flushed before the caller checks the file's
            // length.
            os.close();
            os = null;
            return file;
        } catch (IOException e) {
            LQLog.logE("download failed: " + url, e);
            // Removes a body that was only partly written when reading or writing fails midway.
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
