/*
 * Reacts to DownloadManager broadcasts. On completion it queries the finished download and maps
 * its numeric id back to a caller id stored under "que:<downloadId>" in the DownloaderService
 * preferences. On success it strips a trailing .temp from the file and reports done to Unity; on
 * failure it reports the reason. Notification titles and texts come from the app's manifest
 * meta-data. A click on the system download notification opens the app's launch activity.
 */
package com.alnovik.androidhelpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bridge.Log("In DownloadReceiver");
        Bridge.Log(intent.getAction());
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = mgr.query(query);
            if (c.moveToFirst()) {
                SharedPreferences pref = context.getSharedPreferences(
                        "DownloaderService", Context.MODE_PRIVATE);
                // With no mapping stored, the literal string "null" is what gets reported as the
                // id.
                String id = pref.getString("que:" + Long.toString(downloadId), "null");
                Bridge.Log("read id for: "+id);
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String localFile = c.getString(c
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    File from = new File(localFile);
                    // Removes the ".temp" ending alone: /d/map.pak.temp becomes /d/map.pak.
                    File to = new File(localFile.replaceAll("\\.temp$", ""));
                    Bridge.Log("Renaming to: " + to.getPath());
                    from.renameTo(to);
                    // ReportDoneToUnity runs whatever renameTo returns.
                    DownloaderService.ReportDoneToUnity(id);

                    try {
                        ApplicationInfo app= context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = app.metaData;
                        // The download id cast to int serves as the notification id, so each
                        // download gets its own slot; a missing meta-data bundle throws and lands
                        // in the catch below.
                        Bridge.ShowNotification(context, bundle.getString("download-completed-notif-title"),bundle.getString("download-completed-notif-details"), (int)downloadId,  null);

                    }catch(Exception ex)
                    {
                        Bridge.LogError("Error showing download notif comp: "+ex.getMessage());
                    }
                } else {
                    int reasonColix = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = c.getInt(reasonColix);
                    DownloaderService.ReportFailureToUnity(id, reason);
                    // Only an out-of-space failure produces a user notification; other reasons go
                    // to Unity alone.
                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE){
                        try {
                            ApplicationInfo app= context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
                            Bundle bundle = app.metaData;
                            Bridge.ShowNotification(context, bundle.getString("download-faild-notif-title"),bundle.getString("download-failed-notif-details"), (int)downloadId,  null);

                        }catch(Exception ex)
                        {
                            Bridge.LogError("Error showing failure notif comp: "+ex.getMessage());
                        }
                    }
                }
                // The mapping is removed after reporting, for success and failure alike, so a
                // later broadcast for the same download would read "null".
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("que:" + Long.toString(downloadId));
                editor.apply();
            }

            // The cursor is closed whether or not a row was found.
            c.close();
        }else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
            // Opens the app's own launch activity.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }
    }
}
