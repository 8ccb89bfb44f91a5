/*
 * Adds query parameters to a request in place. It first copies in the caller's own parameters, or
 * adds a timestamp if there are none. Then, if the clamped auth level is above zero, it appends
 * device and app details: screen size, dpi, SDK, locale, version code, channel and package name.
 * The channel is read once from the manifest meta-data and kept in a static field.
 */
package com.cydedex.android.cache.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;

import com.cydedex.android.cache.CacheConstants;
import com.cydedex.android.cache.IUrlTranslator;
import com.cydedex.android.cache.RequestInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {

	/** 渠道(从meta-data读取后缓存) */
	private static String mChannel;

	/** 屏幕宽度 */
	private static final String LABEL_WIDE = "w";
	/** 屏幕高度 */
	private static final String LABEL_HEIGHT = "h";

	/** 渠道 */
	private static final String LABEL_CHANNEL = "channel";

	/** apk包名 */
	private static final String LABEL_CLIENT_PACKAGE = "client_packagename";
	/** stamp */
	private static final String LABEL_CLIENT_T = "t";
	/** 客户端版本号 */
	private static final String LABEL_CLIENT_VERSION = "client_version";
	/** 当前语言 */
	private static final String LABEL_LOCALE = "locale";
	/** sdk版本号 */
	private static final String LABEL_SDK = "sdk";
	/** 设备型号 */
	private static final String LABEL_CLIENT_MODEL = "model";
	/** dpi */
	private static final String LABEL_DPI = "dpi";

	/**
	 * Nothing is returned; the parameters are added to object.mRequestParams.
	 */
	@Override
	public void decodeUrl(Context context, RequestInfo object) {
		appendUriParameter(context, object);
	}

	private static void appendUriParameter(Context context, RequestInfo object) {
		// The list is created only when it is missing, so existing entries are kept and new ones
		// are added after them.
		if (object.mRequestParams == null) {
			object.mRequestParams = new ArrayList<NameValuePair>();
		}
		if (object.mParams != null) {
			object.mRequestParams.addAll(object.mParams);
		} else {
			// The "t" stamp is added only when mParams is null, and its value is the current
			// millis doubled, so 1000 becomes "2000".
			object.mRequestParams.add(new BasicNameValuePair(LABEL_CLIENT_T,
					String.valueOf(System.currentTimeMillis() * 2)));
		}
		// 认证级别限制在 0..3 之间,级别 3 按 1 处理
		int mAuthLevel = 0;
		// Negative levels become 0, 1 and 2 stay the same, 3 becomes 1, and anything above 3
		// becomes 3. So 5 still adds device info.
		if (object.mAuthLevel < 0) {
			mAuthLevel = 0;
		} else if (object.mAuthLevel > 3) {
			mAuthLevel = 3;
		} else if (object.mAuthLevel == 3) {
			mAuthLevel = 1;
		} else {
			mAuthLevel = object.mAuthLevel;
		}
		if (mAuthLevel > 0) {
			appendOprationInfo(context, object.mRequestParams);
		}
	}

	private static void appendOprationInfo(Context context,
			List<NameValuePair> list) {
		// The right and bottom edges of the rect from DeviceUtil are sent as width and height.
		Rect rect = DeviceUtil.getScreenRect(context);
		list.add(new BasicNameValuePair(LABEL_WIDE, String.valueOf(rect.right)));
		list.add(new BasicNameValuePair(LABEL_HEIGHT, String
				.valueOf(rect.bottom)));
		list.add(new BasicNameValuePair(LABEL_DPI, String
				.valueOf(DeviceUtil.getScreenDensityDpi(context))));
		list.add(new BasicNameValuePair(LABEL_SDK, DeviceUtil.getSDKVersion()));
		// The locale is sent in its toString form, such as "en_US".
		list.add(new BasicNameValuePair(LABEL_LOCALE, String.valueOf(context
				.getResources().getConfiguration().locale)));
		list.add(new BasicNameValuePair(LABEL_CLIENT_VERSION, String
				.valueOf(ApkUtil.getVersionCode(context))));
		list.add(new BasicNameValuePair(LABEL_CHANNEL, getChannel(context)));
		list.add(new BasicNameValuePair(LABEL_CLIENT_PACKAGE, context
				.getPackageName()));
	}

	public static String getChannel(Context context) {
		// Only a non-null result is cached, so when the key is missing, the manifest is read again
		// on every call. The meta-data value must be a String, or the cast throws
		// ClassCastException.
		if (mChannel == null) {
			mChannel = (String) readKey(context, "UMENG_CHANNEL");
		}
		return mChannel;
	}

	private static Object readKey(final Context context, final String key) {
		try {
			final PackageManager manager = context.getPackageManager();
			final ApplicationInfo applicationInfo = manager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data.
			return applicationInfo.metaData != null ? applicationInfo.metaData.get(key) : null;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the channel is null.
			return null;
		}
	}
}
