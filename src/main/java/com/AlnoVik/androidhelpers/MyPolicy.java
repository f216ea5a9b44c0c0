/*
 * Licensing policy that records the last server response and copies the result into
 * ExpansionBridge's static fields. On a licensed reply it parses the response extras for the first
 * expansion file's name, URL and size. allowAccess is true only after a LICENSED response.
 */
package com.alnovik.androidhelpers;

import android.util.Log;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MyPolicy implements Policy {
	
	private final String TAG  = "Unity";
	/**
	 * Starting at RETRY keeps access denied until a server reply arrives.
	 */
	private int LastResponse  = Policy.RETRY;

	public MyPolicy()
	{
		LastResponse = Policy.RETRY;
	}
	
	@Override
	public void processServerResponse(int response,ResponseData rawData)
	{
		Log.i(TAG, "Got Reply From Google Play Licensing...");
		ExpansionBridge.LicenseIsValid = response == Policy.LICENSED ? true : false;		
		LastResponse = response;
		
		if(ExpansionBridge.LicenseIsValid && rawData != null)
		{			
			// Extras are parsed like a URL query, for example "FILE_NAME1=a.obb&FILE_SIZE1=123"
			// gives two entries; a key that is absent leaves its field null.
			Map<String, String> data = decodeExtras(rawData.extra);
			ExpansionBridge.ExpansionName = data.get("FILE_NAME1");
			ExpansionBridge.ExpansionURL  = data.get("FILE_URL1");
			ExpansionBridge.ExpansionSize = data.get("FILE_SIZE1");
		}
		
		// Set last so the file details are already stored when IsReady turns true, and set on
		// denials as well.
		ExpansionBridge.gotReplyFromServer = true;		
	}

	@Override
	public boolean allowAccess()
	{
		return  LastResponse == Policy.LICENSED ? true : false;		
	}

	private Map<String, String> decodeExtras(String extras) {
	    Map<String, String> results = new HashMap<String, String>();
	    try {
	        // The "?" prefix makes the whole string the query part; a syntax error is logged and
	        // yields an empty map.
	        URI rawExtras = new URI("?" + extras);
	        List<NameValuePair> extraList = URLEncodedUtils.parse(rawExtras,
	                            "UTF-8");
	        for (NameValuePair item : extraList) {
	            results.put(item.getName(), item.getValue());
	        }
	    } catch (URISyntaxException e) {
	        Log.w("Unity", "Invalid syntax error while decoding extras data from server.");
	    }
	    return results;
	}
}
