/*
 * Holds static state for a Play licensing check and for the expansion file details it returns.
 * FetchURLs builds a LicenseChecker with MyPolicy and starts a check. MyPolicy writes the validity
 * flag and the file name, URL and size into these public fields. Callers poll IsReady, then read
 * IsValid and the getters.
 */
package com.alnovik.androidhelpers;

import android.content.Context;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public class ExpansionBridge {

	private static final String TAG 						 = "Unity";
	private static LicenseChecker cheker 					 = null;
	private static LicenseCheckerCallback mLicenseCheckerCallback;	
	public static boolean gotReplyFromServer 				 = false;
	public static String ExpansionURL;
	public static String ExpansionName;
	public static String ExpansionSize;
	public static boolean LicenseIsValid 					 = false;

	/**
	 * The checker and callback are built only on the first call, so later calls reuse the first
	 * context and key, but each call starts a new check.
	 */
	public static void FetchURLs(Context context,String PublicKey)
	{
        if (cheker == null) 
        {
            // Every callback path only sets the reply flag; whether the license is valid is
            // decided in MyPolicy.
            mLicenseCheckerCallback = new LicenseCheckerCallback() {
                public void allow(int reason) 
                {
            		Log("allow");
                	gotReplyFromServer = true;
                }
 
                public void dontAllow(int reason) 
                {
                    Log("Don't Allow");
                    gotReplyFromServer = true;
                }
 
                public void applicationError(int errorCode) 
                {
                	Log("License Error");
                	gotReplyFromServer = true;
                }
            };
 
            Log("Initiating License Check");
            cheker = new LicenseChecker(context, new MyPolicy(),PublicKey);

        }
        cheker.checkAccess(mLicenseCheckerCallback);
	}
	
	public static String GetExpansionURL()
	{
		return ExpansionURL;
	}
	
	public static String GetExpansionName()
	{
		return ExpansionName;
	}
	
	public static String GetExpansionSize()
	{
		return ExpansionSize;
	}
	
	/**
	 * True after any reply, including a denial or an error, so IsValid must still be checked.
	 */
	public static boolean IsReady()
	{
		return gotReplyFromServer;
	}
	
	public static boolean IsValid()
	{
		return LicenseIsValid;
	}
	
	
	public static void CleanUp()
	{
		if(cheker != null)
		{
			cheker.onDestroy();
		}
	}
    
    private static void Log(String message)
    {
    	Log.w(TAG,message);
    }
}
