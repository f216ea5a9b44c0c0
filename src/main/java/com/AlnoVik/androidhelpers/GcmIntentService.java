/*
 * Handles incoming cloud messages. Every extra is logged, then the branch is chosen by the message
 * type and, for data messages, by the "type" extra. Most branches show a notification through
 * Bridge.ShowNotification with a fixed id per kind. Some attach a click intent to LauncherActivity
 * carrying one of its type codes, and some also call the Unity listener. A "msg" message can be
 * shown at once or deferred with an alarm to the hour and minute last stored in the
 * "LastTimePlayed" preferences, which then goes to AlarmReceiver.
 */
package com.alnovik.androidhelpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;
import java.util.TimeZone;

public class GcmIntentService extends IntentService {

	/**
	 * With a fixed request code and FLAG_UPDATE_CURRENT, a new deferred message replaces the
	 * extras of any pending alarm, so at most one deferred notification waits at a time.
	 */
	private static final int PushNotificationRequestCode = 959094;

	public GcmIntentService() {
		super("GcmIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();	    
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			Log.d("Unity", String.format("%s %s (%s)", key,value.toString(), value.getClass().getName()));
		}

		GoogleCloudMessaging gcm   = GoogleCloudMessaging.getInstance(this);
		// Message types other than the three tested here are ignored.
		String messageType = gcm.getMessageType(intent);

		if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
		{
			// Send errors and deleted messages both show the raw extras under notification id 5.
			Bridge.ShowNotification(this, "Error", extras.toString(), 5, null);
		}
		else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
		{
			Bridge.ShowNotification(this, "Deleted", extras.toString(), 5, null);        
		}
		else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{

			// Matching ignores case; a missing "type" becomes "" and falls through every branch.
			String type = extras.getString("type", "");
			if (type.equalsIgnoreCase("msg"))
			{
				// Only the string "true", in any case, shows the notification at once; anything
				// else, including a missing value, defers it.
				boolean rightnow = "true".equalsIgnoreCase(intent.getStringExtra("rightnow"));
				Intent NotificationIntent = new Intent(this, LauncherActivity.class);
				NotificationIntent.putExtra("type", LauncherActivity.NOTIFICATION_CLICK);	
				// The message id travels to LauncherActivity, which stores it as the clicked
				// notification's id.
				NotificationIntent.putExtra("NotificationID",intent.getStringExtra("mes_id"));								
				Bridge.Log("MessageID: " + intent.getStringExtra("mes_id"));
				
				ScheduleNotification(rightnow,intent.getStringExtra("title"), intent.getStringExtra("content"),NotificationIntent);
			}
			else if (type.equalsIgnoreCase("link"))
			{
				// The "extra" value is opened as a URI by whatever app handles ACTION_VIEW when
				// the notification is clicked.
				Intent NotificationIntent = new Intent(Intent.ACTION_VIEW);
				NotificationIntent.setData(Uri.parse(intent.getStringExtra("extra")));
				Bridge.ShowNotification(this, intent.getStringExtra("title"), intent.getStringExtra("content"), 8, NotificationIntent);			
			}	
			else if(type.equalsIgnoreCase("friendrequest") || type.equalsIgnoreCase("friend"))
			{
				Intent NotificationIntent = new Intent(this, LauncherActivity.class);
				// Both friend types send the FRIEND_APPROVED code to LauncherActivity.
				NotificationIntent.putExtra("type", LauncherActivity.FRIEND_APPROVED);				
				Bridge.ShowNotification(this, intent.getStringExtra("title"), intent.getStringExtra("content"), 9, NotificationIntent);
				
				Bridge.Log("In Friend if");
				Bridge.CallUnityFunction("NotificationListenerObject", "OnNotificationRecieved", intent.getStringExtra("title"));
			}						
			else if(type.equalsIgnoreCase("matchInvite"))
			{
				Intent NotificationIntent = new Intent(this, LauncherActivity.class);
				NotificationIntent.putExtra("type", LauncherActivity.CHALLENGE_REQUEST);				
				Bridge.ShowNotification(this, intent.getStringExtra("title"), intent.getStringExtra("content"), 10, NotificationIntent);
				Bridge.Log("In matchInvite if");
				Bridge.CallUnityFunction("NotificationListenerObject", "OnNotificationRecieved", intent.getStringExtra("title"));
				
			}
			else if(type.equalsIgnoreCase("breakRecord"))
			{
				Intent NotificationIntent = new Intent(this, LauncherActivity.class);
				NotificationIntent.putExtra("type", LauncherActivity.CHALLENGE_REQUEST);
				Bridge.Log("In breakRecord if");
				Bridge.ShowNotification(this, intent.getStringExtra("title"), intent.getStringExtra("content"), 10, NotificationIntent);
				Bridge.CallUnityFunction("NotificationListenerObject", "OnNotificationRecieved", intent.getStringExtra("title"));
				
			}
			else if(type.equalsIgnoreCase("challengeRefresh"))
			{
				// A refresh only informs Unity and shows no notification.
				Bridge.CallUnityFunction("NotificationListenerObject", "OnNotificationRecieved", intent.getStringExtra("title"));
			}
		}  
	}

	private void ScheduleNotification(boolean RightNow, String Title, String Content,Intent ClickIntent)
	{
		Log.i("Unity", "Now: " + RightNow);
		if(RightNow == true)
		{
			Bridge.ShowNotification(this, Title, Content, 7, ClickIntent);  
		}
		else
		{
			SharedPreferences me = getSharedPreferences("LastTimePlayed", Context.MODE_PRIVATE);
			int LastPlayedHour   = me.getInt("com.AlnoVik.HighwayRacer.LastTimeHour", -1);
			int LastPlayedMinute = me.getInt("com.AlnoVik.HighwayRacer.LastTimeMinute",-1);	
			Log.i("Unity", "LastPlayedHour: " + LastPlayedHour);
			Log.i("Unity", "LastPlayedMinute: " + LastPlayedMinute);	

			// Both values at -1 mean no play time was ever stored, so the notification is shown at
			// once through the immediate branch.
			if(LastPlayedHour == -1 && LastPlayedMinute == -1)
			{  
				ScheduleNotification(true,Title, Content,ClickIntent);
			}
			else
			{
				// Show the notification at the time of day the game was last played
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getDefault());
				int NowHour = calendar.get(Calendar.HOUR_OF_DAY);
				// If today's play time has passed or is the current minute, the alarm moves to
				// tomorrow. For example, last played 18:30 and now 20:10 gives tomorrow 18:30,
				// while now 18:10 gives today 18:30.
				if(LastPlayedHour < NowHour || (LastPlayedHour == NowHour && LastPlayedMinute <= calendar.get(Calendar.MINUTE)))
				{
					calendar.add(Calendar.DATE, 1);
				}

				// The hour and minute are set after the day is chosen, so adding a day cannot be
				// undone by these calls.
				calendar.set(Calendar.HOUR_OF_DAY, LastPlayedHour);
				calendar.set(Calendar.MINUTE, LastPlayedMinute);
				calendar.set(Calendar.SECOND, 0);

				Intent intent = new Intent(this, AlarmReceiver.class);

				intent.putExtra("title", Title);
				intent.putExtra("content", Content);
				// Deferred notifications use id 6, separate from the 7 used when shown at once.
				intent.putExtra("NotificationId", 6);

				PendingIntent pending = PendingIntent.getBroadcast(this, PushNotificationRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am;
				am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Wall-clock alarm that wakes the device at the chosen time.
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
			}
		}

	}

}
