/*
 * Queues file downloads through Android's DownloadManager on a background intent worker and keeps
 * a private preferences file that maps each caller-chosen id to its DownloadManager id, plus a
 * reverse "que:" entry. onHandleIntent writes both entries after enqueueing. GetProgress and
 * CancelDownload read the forward entry, so they only find downloads that a handled intent has
 * already recorded. Failures become a JSON object with the id, passed to Bridge.CallUnityFunction
 * on "DownloadAgent".
 */
package com.alnovik.androidhelpers;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService  extends IntentService{

	/**
	 * Used as the name of the worker thread and as the name of the preferences file that holds the
	 * id mapping.
	 */
	public  final static String STORAGE_NAME    = "DownloaderService";	
	private static final String DEBUG_TAG       = "Unity";
	public  final static String URL             = "url";
	public  final static String FILE_PATH       = "file";
	public  final static String ID              = "id";
	public  final static String CACHE           = "cache";
	public  final static String SILENT          = "silent";
	/**
	 * Instance state that each handled intent overwrites before the request is built.
	 */
	private boolean silent                      = true;
	
	public DownloaderService() {
	    super(STORAGE_NAME);	    
	}
	
	/**
	 * Returns the fraction downloaded, from 0 to 1, for example 250 of 1000 bytes gives 0.25. It
	 * stays 0 when no row matches the stored id or the total size is not yet positive.
	 */
	public static float GetProgress(Context context, String id)
	{	
		float returner     = 0f;			
		DownloadManager DM = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		
    	SharedPreferences  preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);		    	
    	// -1 when this id was never recorded or was removed by CancelDownload.
    	long downloadUniqueId  = preferences.getLong(id,-1);		    	
    	Log.i(DEBUG_TAG,"Loaded QueId:" + downloadUniqueId);
	    
	    DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(downloadUniqueId);
	    Cursor c = DM.query(query);
	    if (c.moveToFirst()) 
	    {
	        int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
	        int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
	        long size = c.getLong(sizeIndex);
	        long downloaded = c.getLong(downloadedIndex);
	        // The total size is -1 until the server tells it
	        if (size > 0) returner = (float)downloaded / size;
	    }
	    c.close();
		return returner;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {						
		// Defaults to false, so the download notification is visible unless the caller asks for
		// silence.
		silent          = intent.getBooleanExtra(SILENT,false);
		String url      = intent.getStringExtra(URL);
		String id       = intent.getStringExtra(ID);	 
		String filepath = "file://" + intent.getStringExtra(FILE_PATH) + ".temp";
		boolean cache   = intent.getBooleanExtra(CACHE,false);
		boolean shouldDownload = true;		
		
		DownloadManager DM = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		
		if(DM == null)
		{
			// Reason 0 is passed for every failure this method reports.
			ReportFailureToUnity(id,0);
		}
		else
		{
			// In cache mode an earlier recorded download is reused unless it failed, or unless
			// neither the final file nor its ".temp" file exists on disk.
			if(cache == true)
			{
		    	SharedPreferences  preferences = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);		    	
		    	long downloadUniqueId          = preferences.getLong(id,-1);
	    		
		    	DownloadManager.Query query = new DownloadManager.Query();
		        query.setFilterById(downloadUniqueId);
		        Cursor c    = DM.query(query);		        
		        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		        
		        if(c.moveToFirst()) {		            
		            int status = c.getInt(columnIndex);		            
		            // Only a failed earlier download is started again
		            shouldDownload = DownloadManager.STATUS_FAILED == status ? true : false;	
		            if(!shouldDownload)
		            {
		            	// Either file being present counts as usable, so a finished file or one
		            	// still being written both prevent a new request.
		            	if(new File(intent.getStringExtra(FILE_PATH)).exists() == false && new File(intent.getStringExtra(FILE_PATH) + ".temp").exists() == false)
			        	{
			        		shouldDownload = true;
			        	}		            	           		    
		            }
		            
		        }	
		        c.close();
			}
			
			if(shouldDownload)
			{
				try{
					// Any exception from building or enqueueing the request lands in the outer
					// catch and is reported as a failure.
					DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));  
					req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
					req.setTitle("Downloading Data...");
					req.setDestinationUri(Uri.parse(filepath));								
					req.setVisibleInDownloadsUi(false);					
					try
					{
				        // The title comes from the manifest's "download-notif-title" metadata; if
				        // reading it throws, the default "Downloading Data..." title stays.
				        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				        Bundle aBundle = ai.metaData;				        
				        req.setTitle(aBundle.getString("download-notif-title"));				
					}
					catch(Exception ex)
					{
						Bridge.LogError("Error setting title for downloading: " + ex.getMessage());
					}
					
					if(silent)
					{
						req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
					}
					else
					{
						req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					}
					// The returned id is stored only after a successful enqueue, so a failed
					// request leaves any older mapping untouched.
					long downloadUniqueId = DM.enqueue(req);	
					Log.i(DEBUG_TAG,"Download Started With Id:" + downloadUniqueId);
					SharedPreferences  preferences    = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);		    	
			    	SharedPreferences.Editor Editor   = preferences.edit();
			    	Editor.putLong(id, downloadUniqueId);
			    	// Reverse entry keyed by the DownloadManager id, for example "que:42", so a
			    	// download id can be turned back into the caller's id.
			    	Editor.putString("que:" + Long.toString(downloadUniqueId), id);
			    	Editor.apply();
				}
				catch(Exception ex)
				{					
					Log.e(DEBUG_TAG,String.valueOf(ex.getMessage()));
					ReportFailureToUnity(id,0);
				}
			}	
		}				
	}

	
	/**
	 * Sends {"id": id} to DownloadAgent.DownloadDone; a JSONException is only logged and the call
	 * is still made.
	 */
	public static void ReportDoneToUnity(String id)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
		} 
		catch (JSONException e) 
		{
			Log.e(DEBUG_TAG,"JSONException for downloading: " + e.getMessage());
		}		
		Bridge.CallUnityFunction("DownloadAgent","DownloadDone", obj.toString());
	}
	
	/**
	 * Same as the done report but adds the numeric reason and targets DownloadFailed.
	 */
	public static void ReportFailureToUnity(String id, int reason)
	{		
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("reason", reason);
		} 
		catch (JSONException e) 
		{
			Log.e(DEBUG_TAG,"JSONException for downloading: " + e.getMessage());
		}		
		Bridge.CallUnityFunction("DownloadAgent","DownloadFailed", obj.toString());
	}
	
	/**
	 * Removes the download from DownloadManager and deletes both mapping entries; an unknown id
	 * does nothing.
	 */
	public static void CancelDownload(Context context, String Id)
	{
	    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    	SharedPreferences  preferences  = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);		    	
    	long downloadUniqueId = preferences.getLong(Id,-1);
    	
    	if(downloadUniqueId != -1)
    	{
       		downloadManager.remove(downloadUniqueId);
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.remove(Id);
    		editor.remove("que:" + Long.toString(downloadUniqueId));
    		editor.apply();
    	}
	}
}
