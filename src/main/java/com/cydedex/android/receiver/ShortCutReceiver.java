/*
 * Logs one info line for any broadcast delivered to it and does nothing else.
 */
package com.cydedex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShortCutReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ShortCutReceiver", "ShortCutReceiver.onReceive: ");
	}
}
