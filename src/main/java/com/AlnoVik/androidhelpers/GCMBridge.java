/*
 * Checks that Google Play services are usable and registers the device for cloud messaging.
 * Register reports failure in its return value instead of throwing.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMBridge {
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns false on any non-success code, showing the platform's fix-up dialog when the error
	 * is user-recoverable.
	 */
	public static boolean CheckGPService(Activity activity) {
		int ResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);		
		if (ResultCode != ConnectionResult.SUCCESS) {			
			if(GooglePlayServicesUtil.isUserRecoverableError(ResultCode)) 
			{
				GooglePlayServicesUtil.getErrorDialog(ResultCode, activity,PLAY_SERVICES_RESOLUTION_REQUEST).show();					
			}
			else 
			{
				Log.e("Unity", "This device is not supported.");			    
			}
			return false;
		}
		return true;		
	}

	/**
	 * Returns the registration id, or "Error:" followed by the exception message, so callers must
	 * check for that prefix.
	 */
	public static String Register(Context context,String ProjectID)
	{
	    String regid = "";
		try 
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);							
			regid = gcm.register(ProjectID);			
		} 
		catch (Exception ex) 
		{
			regid = "Error:" + ex.getMessage();
		}
		return regid;
	}		
}
