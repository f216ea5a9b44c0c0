/*
 * Receives notification clicks, records in the "Notifications" preferences what kind of click it
 * was, then starts the app's normal launch intent. The type codes are shared with
 * GcmIntentService, which puts them in the click intents.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {

	public static final int NOTIFICATION_CLICK = 0;
	public static final int FRIEND_REQUEST     = 1;
	public static final int FRIEND_APPROVED    = 2;
	public static final int DAILY_CLICKED      = 3;
	public static final int CHALLENGE_REQUEST  = 4;
	public static final int BREAK_RECORD       = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState)	
	{
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// An intent without a "type" extra is treated as a plain notification click.
		int type = intent.getIntExtra("type",NOTIFICATION_CLICK);
		Bridge.Log("type: " + type);
		if(type == NOTIFICATION_CLICK)
		{
			Bridge.PutIntPrefrences(this, "Notifications", "NotifClick", 1);
			Bridge.PutStringPrefrences(this, "Notifications", "NotifID", intent.getStringExtra("NotificationID"));
			Bridge.Log("Recived MesID: " + intent.getStringExtra("NotificationID"));			
		}
		else if(type == FRIEND_REQUEST || type == FRIEND_APPROVED)
		{			
			// The flag is written only when Bridge.IsUnityRunning returns false.
			if(!Bridge.IsUnityRunning())
			Bridge.PutIntPrefrences(this, "Notifications", "Friend", 1);
		}
		else if(type == DAILY_CLICKED)
		{

		}
		else if(type == CHALLENGE_REQUEST)
		{
			if(!Bridge.IsUnityRunning())			
			Bridge.PutIntPrefrences(this, "Notifications", "Challenge", 1);
		}
		else if(type == BREAK_RECORD)
		{
			if(!Bridge.IsUnityRunning())
			Bridge.PutIntPrefrences(this, "Notifications", "Challenge", 1);
		}

		// Every type ends here, including DAILY_CLICKED, which records nothing.
		this.startActivity(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()));

	}

}
