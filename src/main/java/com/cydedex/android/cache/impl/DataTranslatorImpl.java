/*
 * Turns a content URI into the object the request asks for, based on the request's resource type.
 * Image requests are decoded into a Drawable, and api requests are read into a String; both go
 * through the context's ContentResolver. Any other type, or a missing context, type or URI, gets
 * the URI back unchanged. Read failures are logged and give null instead of throwing.
 */
package com.cydedex.android.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.cydedex.android.cache.IDataTranslator;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.ResType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 翻译URI到目标对象工具类
 * 
 */
public class DataTranslatorImpl implements IDataTranslator {
	private static final String TAG = DataTranslatorImpl.class
			.getSimpleName();

	private Drawable getImageData(Context context, Uri uri) {
		InputStream is = null;
		Drawable drawable = null;
		// Decodes at half width and height with 16-bit pixels to save memory, so an 800x600 source
		// becomes a 400x300 bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 2;

		try {
			is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			// decodeStream returns null for data it cannot decode, so the result is then null
			// rather than an exception.
			drawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found error when create Drawable from URI="
					+ uri, e);
		} catch (Exception e) {
			// A missing file is not retried, but any other error gets exactly one more attempt; if
			// that also fails, null is returned.
			Log.e(TAG, "Do retry, after unknow error when create Drawable from URI="
					+ uri, e);
			
			try {
				// Retries on a newly opened stream, as the first attempt may have consumed part of
				// the old one.
				if (is != null) {
					is.close();
				}
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
				drawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
			} catch (Exception e1) {
				Log.e(TAG, "Failed. Unknow error when create Drawable from URI="
						+ uri, e1);
			}
		} finally { 
			// This closes the last stream opened, which is the retry's stream if a retry happened.
			if(is != null){
				try{
					is.close();
				}catch(Exception e){}
			}
		}

		return drawable;
	}

	private String getAPIData(Context context, Uri uri) {
		InputStream is = null;
		BufferedReader br = null;

		try {
			StringBuffer stringBuffer = new StringBuffer();
			is = context.getContentResolver().openInputStream(uri);
			br = new BufferedReader(new InputStreamReader(is));

			String line = null;

			// readLine drops line terminators, so lines are joined with no separator: "a\nb"
			// becomes "ab".
			while ((line = br.readLine()) != null) {
				stringBuffer.append(line);
			}

			return stringBuffer.toString();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found error when get api data from URI=" + uri,
					e);
		} catch (Exception e) {
			Log.e(TAG, "Translate to JSONObject failed.", e);
		} finally { 
			if(is != null){
				try{
					is.close();
				}catch(Exception e){}
			}
			if(br != null){
				try{
					br.close();
				}catch(Exception e){}
			}
		}

		// Reached only after an exception, so null means the read failed.
		return null;
	}

	/**
	 * 将uri封装为对应响应对象
	 */
	@Override
	public Object translator(Context context, RequestInfo object, Uri uri) {
		// A null request leaves type null, so the URI itself is returned.
		ResType type = object != null ? object.mType : null;
		if (context == null || type == null || uri == null) {
			return uri;
		}
		switch (type) {
		case image:
			return getImageData(context, uri);
		case api:
			return getAPIData(context, uri);
		default:
			break;
		}
		return uri;
	}
}
