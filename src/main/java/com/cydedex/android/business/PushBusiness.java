/*
 * Requests the latest push message through CacheManager, sending the last stored id. A reply is
 * kept only if its id is greater than the stored id, which is then advanced, so each message is
 * surfaced once. The listener is told on both success and failure, and getPush returns the kept
 * message or null.
 */
package com.cydedex.android.business;

import android.content.Context;
import android.liqu.market.model.Push;
import android.liqucn.business.BaseBusiness;
import android.liqucn.util.PreferenceManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;

/**
 * 获取最新的推送消息; 已经显示过的消息不再返回
 */
public class PushBusiness extends BaseBusiness {

    private static final int REQUEST_ID_PUSH = 1;
    private static final String PREF_LAST_PUSH_ID = "push_last_movement_id";

    private Push mPush;

    public void doGetPush() {
        final Context context = MarketApplication.getInstance();
        int lastId = PreferenceManager.getInstance(context).getSharedInt(PREF_LAST_PUSH_ID, 0);
        RequestInfo info = ApiRequest.getPushRequest(lastId);
        CacheManager.getInstance(context).register(REQUEST_ID_PUSH, info, new OnCacheListener() {

            @Override
            public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object data) {
                Push push = ApiResponse.getPush((String) data);
                // The stored id is read again here rather than reused from the request. For
                // example, with 5 stored, a reply with id 7 is kept and 7 is saved, and a later
                // reply with id 7 gives null.
                int lastId = PreferenceManager.getInstance(context).getSharedInt(PREF_LAST_PUSH_ID, 0);
                if (push != null && push.mId > lastId) {
                    mPush = push;
                    PreferenceManager.getInstance(context).putSharedInt(PREF_LAST_PUSH_ID, push.mId);
                } else {
                    mPush = null;
                }
                if (mListener != null) {
                    // This is called even when no new message was kept, so callers must check
                    // getPush for null.
                    mListener.onDataLoaded(null);
                }
            }

            @Override
            public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
                // A failure also clears any previously kept message.
                mPush = null;
                if (mListener != null) {
                    mListener.onError(e.getMessage(), e.getErrorCode(), null);
                }
            }
        });
    }

    /** 新的推送消息, 没有时为 null */
    public Push getPush() {
        return mPush;
    }
}
