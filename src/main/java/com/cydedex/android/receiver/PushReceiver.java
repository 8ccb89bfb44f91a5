/*
 * On the push wake-up action, fetches a push message, posts it as a notification once data loads,
 * and schedules the next wake-up alarm.
 */
package com.cydedex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.Push;
import android.liqucn.business.BusinessListener;

import com.cydedex.android.business.PushBusiness;
import com.cydedex.android.ui.util.Helper;

public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals("liqu.intent.action.PUSH_WAKEUP")) {
			final PushBusiness pushBusiness = new PushBusiness();
			// Only onDataLoaded does anything; the start, finish and error callbacks are empty, so
			// a failed fetch posts nothing.
			pushBusiness.setBusinessListener(new BusinessListener() {
				
				@Override
				public void onStartLoad(String dialogMessage) {
					
				}
				
				@Override
				public void onLoadFinish(String message) {
					
				}
				
				@Override
				public void onError(String message, int errorCode,
						String dialogMessage) {
					
				}
				
				@Override
				public void onDataLoaded(String message) {
					Push push = pushBusiness.getPush();
					Helper.postPushNotification(context, push);
				}
			});
			
			// The alarm below is set right after this call returns, without waiting on the
			// listener.
			pushBusiness.doGetPush();
			
			//设置下次
			Helper.schedulePostAlarm(context);
		}
	}
}
