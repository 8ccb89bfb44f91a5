/*
 * Builds lists of installed apps (package name, label, icon) from the PackageManager, filtered and
 * ordered by usage rows read through DataBaseHandler, and closes usage records that are still
 * open. The constructor loads usage rows newest end_time first into appInfoSet, which isLatest
 * searches. getLatestApps and getCommonToolApps read the database again through their own context.
 * getRunningAppsInfo first calls getTempInfo to fill temp and temp_bg from temp_info. It then
 * writes an end time and duration for each of those names and deletes its temp_info row.
 */
package com.cydedex.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.liqu.market.util.ApkUtil;
import android.util.Log;

import com.cydedex.android.database.DataBaseHandler;
import com.cydedex.android.ui.base.AppInfo;
import com.cydedex.android.ui.base.AppUsageDTO;
import com.cydedex.android.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * Use this class to get information about the apps installed in your android
 * device.
 */

@SuppressLint("SimpleDateFormat")
public class AppInfoProvider {

	/**
	 * Set from the constructor's context, and again from the context handed to isLatest,
	 * getLatestApps, getCommonToolApps or addCommonToolAppsList. getAllApps uses whichever
	 * manager was stored last.
	 */
	private PackageManager packageManager;
	private Context mContext;

	/**
	 * Usage rows loaded by the constructor, ordered by end_time descending; isLatest walks this
	 * list.
	 */
	private ArrayList<AppUsageDTO> appInfoSet = new ArrayList<AppUsageDTO>();
	/**
	 * Foreground app names read from temp_info by getTempInfo; getRunningAppsInfo closes one usage
	 * record per entry.
	 */
	private ArrayList<String>  temp = new ArrayList<String>();
	/**
	 * Background app names read from temp_info by getTempInfo, handled by the second loop of
	 * getRunningAppsInfo.
	 */
	private ArrayList<String>  temp_bg = new ArrayList<String>();
	private ArrayList<String> current = new ArrayList<String>();
	/**
	 * Created by the constructor and replaced by getLatestApps and getCommonToolApps with one on
	 * their own context; getTempInfo and getRunningAppsInfo open the database through whichever
	 * helper is current.
	 */
	private DataBaseHandler dbhelper;
	/**
	 * Shared by every query in getTempInfo and getRunningAppsInfo; each query reassigns it and the
	 * finally blocks close it.
	 */
	private Cursor cursor = null;

	/**
	 * Constructors takes {@link Context} as a parameter
	 * 
	 * @param mContext
	 */
	public AppInfoProvider(Context mContext) {
		packageManager = mContext.getPackageManager();
		dbhelper= new DataBaseHandler(mContext);
		// Reads usage rows once at construction, so isLatest sees only rows present at that
		// moment.
		appInfoSet = dbhelper.getAppUsageDtl("end_time DESC");
	}

	/**
	 * This methods returns a list of type {@link AppInfo} containing
	 * application package, application name and icon.
	 * 
	 * @return List of {@link AppInfo}
	 */
	public List<AppInfo> getAllApps() {
		List<AppInfo> listAppInfo = new ArrayList<AppInfo>();

		// GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their data
		// directory, so those appear in the list too.
		List<PackageInfo> packageList = packageManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo packageInfo : packageList) {
			AppInfo tmpAppInfo = new AppInfo();

			String packageName = packageInfo.packageName;
			ApplicationInfo ai = packageInfo.applicationInfo;
			Drawable appIcon = ai.loadIcon(packageManager);
			String appName = ai.loadLabel(packageManager).toString();

			tmpAppInfo.setPackageName(packageName);
			tmpAppInfo.setAppName(appName);
			tmpAppInfo.setIcon(appIcon);
			listAppInfo.add(tmpAppInfo);
		}

		return listAppInfo;
	}
	
	
	/**
	 * Returns true if the package is a non-system app that has a usage record.
	 */
	public boolean isLatest(Context context,String packageName){
		boolean isLatest = false;
		packageManager=context.getPackageManager();
		// The system-flag lookup depends only on packageName but runs once per usage row; if the
		// package is not installed, NameNotFoundException is caught on each pass and the result
		// stays false.
		if(appInfoSet.size()>0){
		for(int i =0;i<appInfoSet.size();i++){
        	try {
        		
				if ((packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0 )
				{
					if(packageName.equals(appInfoSet.get(i).getPackageName())){
						isLatest = true;
						break;
					}
				}
				
	       	}
	       	catch(PackageManager.NameNotFoundException e)
			{
	       		e.printStackTrace();
			}
		  }
		}
		return isLatest;
	}

	/**
	 * This methods returns the installed non-system applications that have
	 * usage records, ordered by their last end time.
	 
	 * @param context
	 * @return List of {@link AppInfo}
	 */
	public List<AppInfo> getLatestApps(Context context,ArrayList<AppUsageDTO> appInfoSet,String tablename) {
		
		
		List<AppInfo> listAppInfo = new ArrayList<AppInfo>();
		
		packageManager=context.getPackageManager();
		dbhelper= new DataBaseHandler(context);
		// Reloads usage rows newest first, so the returned apps are ordered by most recent
		// end_time.
		appInfoSet = dbhelper.getAppUsageDtl("end_time DESC");
		
		List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		// The outer loop runs over usage rows, so the output keeps their order. A package with
		// several usage rows is listed once, at its first row.
		HashSet<String> listed = new HashSet<String>();
		if(appInfoSet.size()>0){
			for(int i =0;i<appInfoSet.size();i++){
					if(!listed.add(appInfoSet.get(i).getPackageName()))
						continue;
					for (PackageInfo packageInfo : packageList)
					{
						// System packages are skipped, so a usage row for a system app, or for a
						// package no longer installed, produces no entry.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
							continue;
						AppInfo tmpAppInfo = new AppInfo();
	
						String packageName = packageInfo.packageName;
						
						if(!packageName.equals(appInfoSet.get(i).getPackageName()))
							continue;
					
						ApplicationInfo ai = packageInfo.applicationInfo;
						Drawable appIcon = ai.loadIcon(packageManager);
						String appName = ai.loadLabel(packageManager).toString();
						
						tmpAppInfo.setPackageName(packageName);
						tmpAppInfo.setAppName(appName);
						tmpAppInfo.setIcon(appIcon);
						listAppInfo.add(tmpAppInfo);
						// One installed package matches a name, so the scan of installed packages
						// stops at the first hit.
						break;
					}
			}
		}
		
		return listAppInfo;
	}
	
	
	
	/**
	 * This methods returns the installed applications saved in the given
	 * table (commonapp_info is limited by the "commons" setting), followed
	 * by an extra "add" entry.
	 
	 * @param context
	 * @return List of {@link AppInfo}
	 */
	public List<AppInfo> getCommonToolApps(Context context,ArrayList<AppUsageDTO> appInfoSet,String tablename) {
		
		
		packageManager=context.getPackageManager();
		dbhelper= new DataBaseHandler(context);
		// Rows come back ordered by app_name, and that column holds the package name compared at
		// the match below.
		ArrayList<AppUsageDTO> commanapps = dbhelper.getLimitedAppUsageDtl(tablename,"app_name");
		
		List<AppInfo> listAppInfo = new ArrayList<AppInfo>();
		List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		// With a null or empty result the list still gets the trailing add entry, so callers
		// always receive at least one item.
		if(commanapps!=null&&commanapps.size()>0){
			
			for(int i =0;i<commanapps.size();i++){
					for (PackageInfo packageInfo : packageList)
					{
						AppInfo tmpAppInfo = new AppInfo();
	
						String packageName = packageInfo.packageName;
						
						if(!packageName.equals(commanapps.get(i).getApp_name()))
							continue;
						
						// For commonapp_info, entries stop once the list reaches the "commons"
						// setting (default 8); with 8, a ninth matching package is found but not
						// added.
						if("commonapp_info".equals(tablename)&&listAppInfo.size()<Utils.getInstance(context).getInt("commons", 8)){
						ApplicationInfo ai = packageInfo.applicationInfo;
						Drawable appIcon = ai.loadIcon(packageManager);
						String appName = ai.loadLabel(packageManager).toString();
						
						tmpAppInfo.setPackageName(packageName);
						tmpAppInfo.setAppName(appName);
						tmpAppInfo.setIcon(appIcon);
						tmpAppInfo.setIconDel(null);
						listAppInfo.add(tmpAppInfo);
						}else if("toolapp_info".equals(tablename)){
							ApplicationInfo ai = packageInfo.applicationInfo;
							Drawable appIcon = ai.loadIcon(packageManager);
							String appName = ai.loadLabel(packageManager).toString();
							
							tmpAppInfo.setPackageName(packageName);
							tmpAppInfo.setAppName(appName);
							tmpAppInfo.setIcon(appIcon);
							tmpAppInfo.setIconDel(null);
							listAppInfo.add(tmpAppInfo);
						}
						// Breaks whether or not the match was added, so a capped package still
						// ends the scan for that row.
						break;
					}
			}
		}
		// The trailing add entry has only a name set, with no package name or icon.
		AppInfo tmpAppInfo = new AppInfo();
		tmpAppInfo.setAppName("添加");
		listAppInfo.add(tmpAppInfo);
		return listAppInfo;
	}

	
	/**
	 * Returns the installed non-system applications that are not in the given list.
	 */
	public List<AppInfo> addCommonToolAppsList(Context context,ArrayList<AppUsageDTO> appInfoSet,String tablename) {
		
		
		List<AppInfo> listAppInfo = new ArrayList<AppInfo>();
		packageManager=context.getPackageManager();
		
		List<ApplicationInfo> installedapps = packageManager.getInstalledApplications(0);
    	
		if(installedapps.size()>0){
			for(ApplicationInfo app :installedapps ){
					// appInfoSet must be non-null here. Each installed app whose package name
					// equals a row's app_name has its packageName set to "" so the second loop can
					// skip it.
					for(int i = 0; i < appInfoSet.size(); i ++){
						String packageName = app.packageName;
						if(appInfoSet.get(i).getApp_name() == null || !packageName.equals(appInfoSet.get(i).getApp_name()))
							continue;
						else app.packageName = "";
					}
			}
			if(installedapps.size()>0){
				for(ApplicationInfo app :installedapps ){
					// Skips apps blanked above, one hard-coded package, and apps for which
					// ApkUtil.isSystemApp returns true.
					if(app.packageName == null || "".equals(app.packageName))
						continue;
					else if("com.wandoujia.phoenix2.usbproxy".equals(app.packageName))
						continue;
			        else if(ApkUtil.isSystemApp(app))
			        	continue;
			        
					AppInfo tmpAppInfo = new AppInfo();
					
						String packageName = app.packageName;
						
						Drawable appIcon = app.loadIcon(packageManager);
						String appName = app.loadLabel(packageManager).toString();
						
						tmpAppInfo.setPackageName(packageName);
						tmpAppInfo.setAppName(appName);
						tmpAppInfo.setIcon(appIcon);
						listAppInfo.add(tmpAppInfo);	
					}
					
			}
		}
		return listAppInfo;
	}
	


	

	/**
	 * Loads the foreground and background app names recorded in temp_info
	 * into temp and temp_bg.
	 */
	public void getTempInfo()
	     {
			SQLiteDatabase mydb = null;
			try{
	    	
			mydb = dbhelper.getWritableDatabase();
			// Collects foreground names from rows that have one; a row may hold a foreground name,
			// a background name, or both.
			cursor = mydb.rawQuery("SELECT app_name FROM temp_info where app_name is not null", null);
							 
		    if(cursor.getCount()>0){
		    	if(cursor.moveToFirst()){
		    		do{
		    			temp.add(cursor.getString(0));
		    		   } while (cursor.moveToNext());
		    		}  
		    	 }
		    	// The first cursor is closed before the field is reassigned to the second query.
		    	cursor.close();
		    	
		    	
		    	  cursor = mydb.rawQuery("SELECT bg_app_name FROM temp_info where bg_app_name is not null", null);
		    	  
		    	    if(cursor.getCount()>0){
		    	    	if(cursor.moveToFirst()){
		    	    		do{
		    	    			temp_bg.add(cursor.getString(0));
		    	    		   } while (cursor.moveToNext());
		    	    		}  
		    	    	 }
		    	
			}catch(Exception e){
			
			}finally {
	    	        if (cursor != null) {
	    	            cursor.close();
	    	            if (mydb != null) 
	    	            	mydb.close();
	    	        }
	    	    }
				
	   }
	
	/**
	 * Closes the open usage records of every app listed in temp_info and
	 * removes those apps from temp_info.
	 */
	public void getRunningAppsInfo()
    {
		SQLiteDatabase mydb = null;
    try{
    	
	    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    // The time is captured once, so every record closed in one call gets the same end time.
	    Calendar cal = Calendar.getInstance();
	    dateFormat.format(cal.getTime());
	    
	    String app_start_time="";
    	String app_current_time="";
    	String duration="";
    	
    
		 // Must run first; it fills temp and temp_bg, which the loops below iterate.
		 getTempInfo();
		 
		
		  
		for(int i=0;i<temp.size();i++){
		// Reset for each app so that a name with no open usage row gets an empty start time
		// instead of the previous app's.
		app_start_time="";
    	try{
		mydb = dbhelper.getWritableDatabase();
		cursor = mydb.rawQuery("SELECT start_time FROM app_usage_info where end_time is null and app_name=?", new String[]{temp.get(i).toString()});
		 
	    if(cursor.getCount()>0){
	    	if(cursor.moveToFirst()){
	    		do{
	    			// If several open rows exist, the last start_time returned is kept, and only
	    			// that row is updated below because the update also matches on start_time.
	    			app_start_time=cursor.getString(0);
	    		   } while (cursor.moveToNext());
	    		}  
	    	 }
	    
	    app_current_time = dateFormat.format(cal.getTime()).toString();

	    duration  = Utils.getTimeDiff(app_start_time,app_current_time);
	    
	    // The update runs before the temp_info delete. An exception in the update skips the
	    // delete, so the name stays in temp_info for a later call.
	    mydb.execSQL("update app_usage_info set duration=?,end_time=? where end_time is null and app_name=? and start_time=?", new Object[]{duration, app_current_time, temp.get(i).toString(), app_start_time});
		mydb.execSQL(" delete from temp_info where app_name=?", new Object[]{temp.get(i).toString()});
		
		}catch(Exception e){
			// Caught per app, so one failure does not stop the remaining names from being
			// processed.
			Log.i("===", " Error in app_usage_info()"+e);
		}finally {
    	        if (cursor != null) 
    	            cursor.close();
    	        if (mydb != null) 
    	        	mydb.close();
    	    }
		Log.i("----UsageStats ", "----FG App Ended:::"+temp.get(i).toString());
		}
		
		for(int i=0;i<temp_bg.size();i++){
	    	try{
			mydb = dbhelper.getWritableDatabase();
			cursor = mydb.rawQuery("SELECT bg_start_time FROM app_usage_info where bg_end_time is null and bg_app_name=?", new String[]{temp_bg.get(i).toString()});
			 
		    if(cursor.getCount()>0){
		    	if(cursor.moveToFirst()){
		    		do{
		    			app_start_time=cursor.getString(0);
		    		   } while (cursor.moveToNext());
		    		}  
		    	 }
		    else app_start_time = "";
		    
		    app_current_time = dateFormat.format(cal.getTime()).toString();

		    duration  = Utils.getTimeDiff(app_start_time,app_current_time);
		    
		    // Closing a background record also sets bg_runtimes to '1'.
		    mydb.execSQL("update app_usage_info set bg_duration=?,bg_end_time=?,bg_runtimes='1' where bg_end_time is null and bg_app_name=? and bg_start_time=?", new Object[]{duration, app_current_time, temp_bg.get(i).toString(), app_start_time});
			mydb.execSQL(" delete from temp_info where bg_app_name=?", new Object[]{temp_bg.get(i).toString()});
			
			}catch(Exception e){
				Log.i("===", " Error in app_usage_info()"+e);
			}finally {
	    	        if (cursor != null) 
	    	            cursor.close();
	    	        if (mydb != null) 
	    	        	mydb.close();
	    	    }
			Log.i("----UsageStats ", "---- BG App Ended:::"+temp_bg.get(i).toString());
			}
		
    }catch(Exception e){
    	
		Log.e("----UsageStats ", "--Error in DeviceBootReceiver  getRunningAppsInfo()"+e);
		
	}finally {
	        // Closes the database if the failure happened outside the per-app try blocks.
	        if (mydb != null) 
	        	mydb.close();
	    }
	}
}
