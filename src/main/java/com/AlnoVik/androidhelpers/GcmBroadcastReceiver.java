/*
 * Redirects each broadcast it receives to GcmIntentService by setting the intent's component, then
 * starts that service with the same intent and its extras.
 */
package com.alnovik.androidhelpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each received push message to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
		context.startService(intent);
	}
}
