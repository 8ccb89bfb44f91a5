package com.cydedex.android.cache;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

import java.util.List;

/**
 * One request. Equal requests share one download and one cache entry; equality is over type, uri,
 * params and method only. mRequestParams is filled by the url translator after the object has
 * become a map key, so it is left out.
 */
public class RequestInfo {

    public ResType mType;

    public String mUri;

    /** 调用方的参数 */
    public List<NameValuePair> mParams;

    /** 实际发送的参数, 每次请求由 Helpers.decodeUrl 重新生成 */
    public List<NameValuePair> mRequestParams;

    public ResMethod mMethod = ResMethod.get;

    public boolean mUseCache = true;

    /** 缓存有效期(毫秒), 负数表示不从缓存读取 */
    public long mExpires = CacheConstants.DEFAULT_EXPIRES;

    /** 大于0时附带设备信息 */
    public int mAuthLevel = 1;

    /** 调用方自用的标记 */
    public Object mObject;

    public RequestInfo(ResType type, String uri) {
        super();
        this.mType = type;
        this.mUri = uri;
    }

    /**
     * The list is kept, not copied. Changing it after registering changes equals() and hashCode().
     */
    public RequestInfo setParams(List<NameValuePair> params) {
        this.mParams = params;
        return this;
    }

    public RequestInfo setExpires(long expires) {
        this.mExpires = expires;
        return this;
    }

    public RequestInfo setUseCache(boolean useCache) {
        this.mUseCache = useCache;
        return this;
    }

    public RequestInfo setMethod(ResMethod method) {
        this.mMethod = method;
        return this;
    }

    public RequestInfo setAuthLevel(int authLevel) {
        this.mAuthLevel = authLevel;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RequestInfo)) {
            return false;
        }
        RequestInfo info = (RequestInfo) obj;
        // LangUtils.equals accepts nulls. Lists compare in order, so the same pairs reordered make
        // another request.
        return mType == info.mType
                && LangUtils.equals(mUri, info.mUri)
                && LangUtils.equals(mParams, info.mParams)
                && mMethod == info.mMethod;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals(), so equal requests land on one hash key.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, mType);
        hash = LangUtils.hashCode(hash, mUri);
        hash = LangUtils.hashCode(hash, mParams);
        hash = LangUtils.hashCode(hash, mMethod);
        return hash;
    }

}
