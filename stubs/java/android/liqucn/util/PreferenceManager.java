// Stand-in for the maker's shared utility library: a singleton over the "liqu_prefs" SharedPreferences.
package android.liqucn.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {

    private static final String PREFS_NAME = "liqu_prefs";

    private static PreferenceManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferenceManager(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 每个 Application 一个实例
    public static synchronized PreferenceManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferenceManager(context);
        }
        return sInstance;
    }

    public String getSharedString(String key, String def) {
        return mPreferences.getString(key, def);
    }

    public boolean getSharedBoolean(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    public int getSharedInt(String key, int def) {
        return mPreferences.getInt(key, def);
    }

    public long getSharedLong(String key, long def) {
        return mPreferences.getLong(key, def);
    }

    public void putSharedString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public void putSharedInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putSharedBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putSharedLongAsyn(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void putSharedBooleanAsyn(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
