/*
 * Static helpers for an Android app hosting a Unity player, each taking what it needs from the
 * caller. They cover notifications and alarms, package and device queries, SharedPreferences
 * storage, launching intents, background downloads handed to DownloaderService, logging under the
 * "Unity" tag and runtime permissions. The scheduling methods build broadcasts aimed at
 * AlarmReceiver with title, content, NotificationId and Tag extras, and that receiver turns them
 * back into ShowNotification calls. A PendingIntent is matched by component and request code, not
 * extras, so the request code each method picks decides which earlier alarm a call replaces or
 * cancels. alarmMgr and viberator are static and shared by all callers.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Bridge {

	public static void Toast(Context context , String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Fetched from the first Context passed to Viberate and reused afterwards; each call vibrates
	 * for 250 ms.
	 */
	private static Vibrator viberator = null;
	public static void Viberate(Context context)
	{
		if(viberator == null)
			viberator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		viberator.vibrate(250);
	}
	
	/**
	 * Same icon, style and auto-cancel setup as ShowNotification but without title, text, sound or
	 * content intent; the small icon is the drawable named notification_icon, and getIdentifier
	 * gives 0 when it is absent.
	 */
	public static NotificationCompat.Builder GetNotifBuilder(Context context)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),context.getApplicationInfo().icon);
	    int IconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(IconId)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true);
		
		return mBuilder;
	}
	
	/**
	 * Posts a notification under id, replacing one still shown with the same id; a null
	 * launcIntent falls back to the app's own launch intent.
	 */
	public static void ShowNotification(Context context , String Title , String details 
			, int id , Intent launcIntent )
	{
		Intent intent = launcIntent; 
	
		if(intent == null)
			intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		
		NotificationManager mNotificationManager =
		   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id doubles as request code, so different ids keep separate
		// PendingIntents while FLAG_UPDATE_CURRENT lets a repeated id reuse the existing one with
		// the new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),context.getApplicationInfo().icon);
	    int IconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(IconId)
                .setLargeIcon(bitmap)
                .setContentTitle(Title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details))
                .setContentText(details)
                .setAutoCancel(true);
		
		 Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		 mBuilder.setSound(soundUri);
		 
		 mBuilder.setContentIntent( contentIntent );
		 
		
		 
	    mNotificationManager.notify(id, mBuilder.build());

	    // Vibration is skipped only in silent mode; vibrate mode still vibrates because IsSilent
	    // returns false there.
	    if(IsSilent(context) == false)
		    Viberate(context);
	}

	private static AlarmManager alarmMgr;
	private static PendingIntent AlarmPendingIntent;
	/**
	 * Shared by StartAlarm and StartAlarmNow; both target AlarmReceiver, so either call replaces
	 * the alarm the other set.
	 */
	private static final int DailyNotificationRequestCode = 9093;
	
	/**
	 * Schedules an inexact daily reminder tagged DailyReminder, first due about a day after the
	 * call: called at 20:15, it first fires near 20:15 tomorrow and roughly every 24 hours after.
	 */
	public static void StartAlarm(Context context , String title , String content)
	{
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("NotificationId" , 0);
		intent.putExtra("Tag" , "DailyReminder");
		
		// FLAG_CANCEL_CURRENT drops any PendingIntent with this component and request code, so
		// only the newest title and content stay scheduled.
		AlarmPendingIntent = PendingIntent.getBroadcast(context, 
				DailyNotificationRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());

        //now add +1 day so it is first day tomorrow
        calendar.add(Calendar.DATE, 1);

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, AlarmPendingIntent);
	}

	/**
	 * Same daily alarm but without a Tag extra, so AlarmReceiver shows it with the default launch
	 * intent and logs no event.
	 */
	public static void StartAlarmNow(Context context , String title , String content)
	{
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("NotificationId" , 0);

		AlarmPendingIntent = PendingIntent.getBroadcast(context,
				DailyNotificationRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());

		// Clearing minutes and seconds moves the first trigger to the start of the current hour:
		// called at 14:37:20 it becomes 14:00:00 today, already past, so the first delivery comes
		// promptly and later ones near 14:00 each day.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND , 0);

		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, AlarmPendingIntent);
	}

	
	/**
	 * One-shot wakeup alarm delayMs from now, e.g. 3600000 fires about an hour later; id is both
	 * request code and notification id, so scheduling the same id again replaces the pending one.
	 */
	public static void ShowNotificationDelayed(Context context , String Title , String details 
			, String tag , int id , long delayMs)
	{
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("title", Title);
		intent.putExtra("content", details);
		intent.putExtra("NotificationId" , id);
		intent.putExtra("Tag" , tag);

		PendingIntent pending =
				PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
	}

	/**
	 * Targets the alarm ShowNotificationDelayed set for the same id; matching uses AlarmReceiver
	 * and request code id, not extras, so Title and details need not match.
	 */
	public static void CancelDelaydNotif(Context context , String Title , String details
			, int id )
	{
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("title", Title);
		intent.putExtra("content", details);
		intent.putExtra("NotificationId" , id);

		PendingIntent pending =
				PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmMgr.cancel(pending);
	}
	
	
	/**
	 * True only when getPackageInfo finds the package named by uri; exceptions other than
	 * NameNotFoundException are not caught.
	 */
	public static boolean appInstalledOrNot(Context context , String uri)
	{
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try{
		    packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		    app_installed = false;	
		}
		
		return app_installed;
	}
	
	/**
	 * Returns the first signing certificate as a character string, or null when the package lookup
	 * fails.
	 */
	public static String GetCertificate(Context context)
	{
		String certificate = null;
        try {
        	PackageInfo info = context.getPackageManager().getPackageInfo(
        			context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
        	certificate = info.signatures[0].toCharsString();
        } 
        catch (PackageManager.NameNotFoundException e) { }

        return certificate;
	}
	
	/**
	 * Schedules the launch activity delay milliseconds ahead on the RTC clock, then ends the
	 * process with exit code 2, so code after the call never runs; a delay of 0 becomes 1 ms.
	 */
	public static void Restart(Context context , int delay)
    {
		if(delay==0)
			delay=1;
    	    Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    	    PendingIntent intent = PendingIntent.getActivity(context, 0,
    	    		restartIntent, PendingIntent.FLAG_IMMUTABLE);
    	    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	    manager.set(AlarmManager.RTC, System.currentTimeMillis()+delay, intent);
    	    System.exit(2);
    }
	
	/**
	 * Any exception yields 0, which callers cannot tell apart from a real version code of 0.
	 */
	public static int GetVersionCode(Context context)
	{
		int versionCode = 0;
		 try {
	        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        	versionCode= packageInfo.versionCode;
		 } 
		 catch (Exception e) 
		 {
			 versionCode = 0;
		 }
		return versionCode;
	}
	
	public static String GetPackageName(Context context)
	{
		return context.getPackageName();
	}
	
	/**
	 * Returns the external storage root path; context is not used.
	 */
	public static String GetExternalDir(Context context)
	{
		   return Environment.getExternalStorageDirectory().getAbsolutePath();

	}
	
	/**
	 * Resolves google.com by name: a lookup that throws yields false, a lookup that succeeds
	 * yields true.
	 */
	public static boolean IsInternetAvailable(Context context)
	{
		boolean status = false;
		try
		{
			if(!InetAddress.getByName("google.com").equals(""))
				status=true;
			else
				status=false;
		}
		catch(Exception e)
		{
		 status = false;
		}
		
		return status;
	}
	
	public static String GetInternalDir(Context context)
	{
	    return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Only RINGER_MODE_SILENT gives true; vibrate mode and any other value keep the default false.
	 */
	public static boolean IsSilent(Context context)
	{
		boolean silent = false;
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		switch (am.getRingerMode()) 
		{
	    case AudioManager.RINGER_MODE_SILENT:
	        silent = true;
	        break;
	    case AudioManager.RINGER_MODE_NORMAL:
	        silent = false;
	        break;
	    }
		
		return silent;
	}
	
	/**
	 * Keys written by UpdateLastTimePlayed into the LastTimePlayed preferences file.
	 */
	public final static String LastTimeHourKeyName = "com.AlnoVik.HighwayRacer.LastTimeHour";
	public final static String LastTimeMinuteKeyName = "com.AlnoVik.HighwayRacer.LastTimeMinute";
	
	
	/**
	 * Stores the current local hour (0-23) and minute, e.g. 21 and 5 at 21:05, with commit so the
	 * write finishes before returning.
	 */
	public static void UpdateLastTimePlayed(Context context)
	{
		SharedPreferences prefrences = context.getSharedPreferences("LastTimePlayed", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefrences.edit();
		
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
				
		edit.putInt(LastTimeHourKeyName , hour);
		edit.putInt(LastTimeMinuteKeyName , minute);
		edit.commit();
		Log.i("Unity" , "Last Played Time Saved!");

	  	  
	}

	
	public static void PutIntPrefrences(Context context , String FileName , String key , int value)
	{
		SharedPreferences prefrences = context.getSharedPreferences(FileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefrences.edit();
		edit.putInt(key, value);
		// commit writes synchronously; its success flag is not returned to the caller.
		edit.commit();
	}
	
	/**
	 * A missing key reads as 0, the same as a stored 0.
	 */
	public static int ReadIntPrefrences(Context context , String FileName , String key)
	{
		SharedPreferences prefrences = context.getSharedPreferences(FileName, Context.MODE_PRIVATE);
		int value = prefrences.getInt(key, 0);
		return value;
	}
	
	/**
	 * Offers file_path as a PNG stream plus text through a system chooser.
	 */
	public static void ShareImage(Context context , String file_path , String TextToShare)
	{

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file_path)));
		share.putExtra(Intent.EXTRA_TEXT, TextToShare);
		context.startActivity(Intent.createChooser(share, "Robin"));
	}


	/**
	 * Delivers message to a method on the named Unity GameObject only while a Unity activity
	 * exists; otherwise, and on any exception, it just logs.
	 */
	public static void CallUnityFunction(String ObjectName, String FunctionName, String message)
	{
		
		if(!IsUnityRunning())
		{
			Log.e("Unity" , "Unity Activity is null , ignoring calling to unity");
		}
		else
		{
			try
			{
				UnityPlayer.UnitySendMessage(ObjectName, FunctionName , message);
		    } 
			catch (Exception exc) 
		    {
		           Log.e("Unity" , "Errer Calling Unity Method: " + exc.getMessage());
		    }
		}
	}
	
	/**
	 * Running here means UnityPlayer.currentActivity is non-null.
	 */
	public static boolean IsUnityRunning()
	{
		if(UnityPlayer.currentActivity == null)
		{
			return false;
		}
		
		return true;
	}
	
	public static void PutStringPrefrences(Context context , String FileName , String Key , String value)
	{
		SharedPreferences prefrences = context.getSharedPreferences(FileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefrences.edit();
		Log("Putting " + value + " in " + Key);
		edit.putString(Key, value);
		edit.commit();
	}
	
	/**
	 * Returns null when Key is absent, after logging that it does not exist.
	 */
	public static String ReadStringPrefrences(Context context , String FileName , String Key)
	{
		SharedPreferences prefrences = context.getSharedPreferences(FileName, Context.MODE_PRIVATE);
		
		if(prefrences.contains(Key) == false)
		{
			Log(Key + " Not Exists");
		}
		
		String value = prefrences.getString(Key, null);
		Log("Read " + value + " From "+  Key);
		return value;
		
	}
	
	/**
	 * Starts an activity for Action on UriString and adds extras given as a query string:
	 * "level=3&mode=hard" becomes string extras level="3" and mode="hard". Values are URL-decoded
	 * as UTF-8, a repeated name keeps its last value, and a syntax error drops every extra but
	 * still starts the activity.
	 */
	public static void ImplicitIntent(Context context , String UriString , String Action
			, String extras )
		{
			Uri uri = Uri.parse(UriString);
			Intent intent = new Intent(Action , uri);

			if (extras!=null&&extras.length()>0) {
				try {
					// The "?" prefix turns extras into a URI query so URLEncodedUtils can split it
					// on & and =.
					URI extrasUri = new URI("?"+extras);
					List<NameValuePair> params = URLEncodedUtils.parse(extrasUri, "UTF-8");
					for (NameValuePair param:params) {
						intent.putExtra(param.getName(),param.getValue());
					}
				} catch (URISyntaxException e) {
					Log.w("Unity","Invalid syntax error while decoding extras data");
				}
			}

			context.startActivity(intent);
		}
	
	public static void ImplicitIntentByPackageName(Context context , String UriString , String Action
	, String packageName )
{
	Uri uri = Uri.parse(UriString);
	Intent intent = new Intent(Action , uri);
	 // setPackage limits resolution to packageName; if that app cannot handle Action,
	 // startActivity throws ActivityNotFoundException.
	 intent.setPackage(packageName);

	
	context.startActivity(intent);
}

	/**
	 * Hands the download to DownloaderService through id, url, file, cache and silent extras; the
	 * same id is the key later passed to GetDownloadProgress and CancelDownload.
	 */
	public static void DownloadInBackground(Context context, String id, String url, String filePath, boolean cacheService,boolean silent)
	{
		Intent intent = new Intent(context, DownloaderService.class);
		intent.putExtra("id", id);
		intent.putExtra("url", url);
		intent.putExtra("file", filePath);
		intent.putExtra("cache", cacheService);
		intent.putExtra("silent",silent);
		context.startService(intent);
	}
	
	public static float GetDownloadProgress(Context context , String id)
	{
		return  DownloaderService.GetProgress(context, id);
	}
	
	
	public static void CancelDownload(Context context , String id)
	{
		DownloaderService.CancelDownload(context, id);
	}

	public static void Log(String message)
	{
		Log.i("Unity" , message);
	}

	public static void LogError(String message)
	{
		Log.e("Unity" , message);
	}


	/**
	 * Request code that comes back with the result in the activity's onRequestPermissionsResult.
	 */
	private static final int PERMISSION_CODE = 123;

	public static boolean HavePermission(Context context , String permission)
	{
		return ActivityCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * When the system says a rationale should be shown, shows a non-cancelable dialog on the UI
	 * thread whose only button opens the app's settings page instead of asking again; otherwise
	 * requests the single permission directly with PERMISSION_CODE.
	 */
	public static void RequestPermission(final Activity activity, String permission,final  String rationaleMessage,final  String Ok, String Cancel) {

		Log("Line 1");

		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
			Log("Line 2");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity).setMessage(rationaleMessage)
							.setPositiveButton(Ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Bridge.Log("Line 3");
									GoToSettings(activity);
									dialog.cancel();
								}
							})
							.setCancelable(false)
							.create()
							.show();
				}
			});

		} else {
			Log("Line 4");


			ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_CODE);
		}
	}

	public static void GoToSettings(Activity activity)
	{
		// The package: URI selects this app's details screen in system settings, opened in a new
		// task.
		Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
		myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(myAppSettings);
	}
	
}
