// Stand-in for the Umeng share SDK: the share platforms the app offers.
package com.umeng.socialize.bean;

/**
 * Only three platforms, while the SDK's SHARE_MEDIA has many more.
 */
public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE
}
