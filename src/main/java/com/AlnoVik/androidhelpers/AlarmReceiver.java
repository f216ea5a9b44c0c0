/*
 * Turns alarm broadcasts scheduled by Bridge into notifications. It reads the title, content, id
 * and tag extras and drops alarms with no title. For tagged alarms it puts the tag on the launch
 * intent and records a NotificationShown event, then hands off to Bridge.ShowNotification.
 */
package com.alnovik.androidhelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.unity.android.FabricInitializer;

public class AlarmReceiver extends BroadcastReceiver 
{


	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String Title = intent.getStringExtra("title");
		String Content = intent.getStringExtra("content");
		int id = intent.getIntExtra("NotificationId" , 0);
		String tag = intent.getStringExtra("Tag");

		Log.i("Unity" , "Notification Reciever recieved");
		if(Title == null || Title.equals(""))
		{
			Log.i("Unity" , "No message for Notification , ignoring it...");
			return;
		}
		Intent launchingIntent = null;
		// Without a tag, launchingIntent stays null and ShowNotification builds the plain launch
		// intent itself; with one, the NotifTag extra travels to the launched activity.
		if(tag!=null&&!tag.isEmpty()) {
			launchingIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launchingIntent.putExtra("NotifTag", tag);
			// Analytics errors are only logged, so the notification is still shown.
			try {
				FabricInitializer.initializeFabric(context, FabricInitializer.Caller.Android);
				Answers.getInstance().logCustom(new CustomEvent("NotificationShown").putCustomAttribute("tag", tag));
			} catch (Exception e) {
				Log.e("Unity" , String.valueOf(e.getMessage()));
			}
		}
		
		Bridge.ShowNotification(context, Title, Content, id , launchingIntent);
	}

	
}
