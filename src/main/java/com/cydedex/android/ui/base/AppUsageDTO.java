package com.cydedex.android.ui.base;

/**
 * app_usage_info 中的一行 (app_name 列保存的是包名)
 */
public class AppUsageDTO {

    private String mPackageName;
    private String mApp_name;
    private String mStart_time;
    private String mEnd_time;
    private String mDuration;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getApp_name() {
        return mApp_name;
    }

    public void setApp_name(String app_name) {
        mApp_name = app_name;
    }

    public String getStart_time() {
        return mStart_time;
    }

    public void setStart_time(String start_time) {
        mStart_time = start_time;
    }

    public String getEnd_time() {
        return mEnd_time;
    }

    public void setEnd_time(String end_time) {
        mEnd_time = end_time;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }
}
