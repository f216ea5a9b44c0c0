/*
 * Drives the download bridge through the fake system services: each test makes Unity's download
 * call, runs the service with the intent it started, and reads back the id the service stored in
 * shared preferences. A test then shapes that request's status and sizes and broadcasts completion
 * to check renaming, reporting, notifications and bookkeeping. HostDownloadManager replaces
 * Robolectric's DownloadManager shadow so that queries return a cursor with a local file name, a
 * reason the test chooses and sizes read as ints. Its static fields outlive a test, so setUp
 * resets the reason, and UnityPlayer.currentActivity is set before each test and cleared after.
 */
package com.alnovik.androidhelpers;

import static com.alnovik.androidhelpers.AndroidComponentsTest.logged;
import static com.alnovik.androidhelpers.AndroidComponentsTest.notification;
import static com.alnovik.androidhelpers.AndroidComponentsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.HostDownloadManager.class)
public class DownloadTest {

    /**
     * Robolectric's DownloadManager cursor gives no local file name, no reason and sizes only as
     * longs; the host's cursor gives them as a device's does.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        /**
         * Reported for COLUMN_REASON by every cursor from query; static, so it carries over
         * between tests unless setUp resets it.
         */
        static int reason;
        /**
         * The most recent cursor handed out, kept so a test can check the code under test closed
         * it.
         */
        static Cursor last;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return last = new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    // Only the local file name column is rebuilt; every other string column comes
                    // from Robolectric's cursor unchanged.
                    if (column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return super.getString(column);
                    }
                    DownloadManager.Request request = getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                    return ((ShadowRequest) Shadow.extract(request)).getDestination().getPath();
                }

                @Override
                public int getInt(int column) {
                    // The reason column answers the static value and status comes from the base
                    // cursor; any other int column, such as total size or bytes so far, is read as
                    // a long and narrowed, so values past Integer.MAX_VALUE would wrap.
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON) ? reason
                            : column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column)
                            : (int) getLong(column);
                }
            };
        }
    }

    private Activity activity;
    private DownloadManager downloads;
    private File file;
    private String url = "https://example.com/map.pak";

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        file = new File(activity.getFilesDir(), "map.pak");
        HostDownloadManager.reason = 0;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /** Unity's call, then the service run with the intent it started; the download's id, or -1. */
    private long download(boolean cache) {
        Bridge.DownloadInBackground(activity, "map", url, file.getPath(), cache, false);
        Intent started = shadowOf(activity).getNextStartedService();
        // The bridge only starts the service; building it from that same intent and calling
        // onHandleIntent directly makes the enqueue finish before the next line.
        Robolectric.buildIntentService(DownloaderService.class, started).create().get().onHandleIntent(started);
        // The id is kept under the download's name "map"; -1 means nothing was enqueued, as with
        // the ftp URL below.
        return activity.getSharedPreferences(DownloaderService.STORAGE_NAME, 0).getLong("map", -1);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // Two extractions: the manager's shadow to find the request, then the request's own shadow
        // to read and set its fields.
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(downloads)).getRequest(id));
    }

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the receivers the broadcast queued, so the checks that
        // follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFinishedDownloadIsRenamedReportedAndShown() throws Exception {
        // The name holds ".temp" partway through, so a rename that cut at the first ".temp"
        // instead of the appended suffix would leave the wrong file.
        file = new File(activity.getFilesDir(), "map.template"); // ".temp" before the end stays
        long id = download(false);
        ShadowDownloadManager.ShadowRequest request = request(id);
        assertEquals("file://" + file.getPath() + ".temp", request.getDestination().toString());
        assertEquals("Downloading game data", request.getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.getNotificationVisibility());

        request.setTotalSize(200);
        request.setBytesSoFar(50);
        // 50 of 200 bytes is exactly 0.25, so no tolerance is needed.
        assertEquals(0.25f, Bridge.GetDownloadProgress(activity, "map"), 0f);
        assertTrue(HostDownloadManager.last.isClosed());

        // The temporary file must exist for the completion handler to rename it to the final name.
        assertTrue(new File(file.getPath() + ".temp").createNewFile());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        assertTrue(file.exists());
        assertTrue(logged("Unity", "DownloadAgent.DownloadDone({\"id\":\"map\"})"));
        assertEquals("Download complete", title(notification((int) id)));
        assertFalse(activity.getSharedPreferences(DownloaderService.STORAGE_NAME, 0).contains("que:" + id));
    }

    @Test
    public void aFailedDownloadIsReportedAndOnlyReason1006IsShown() {
        long id = download(false);
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        HostDownloadManager.reason = 1004;
        complete(id);
        assertTrue(logged("Unity", "DownloadAgent.DownloadFailed({\"id\":\"map\",\"reason\":1004})"));
        assertNull(notification((int) id));

        id = download(false);
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        HostDownloadManager.reason = 1006;
        complete(id);
        assertEquals("Download failed", title(notification((int) id)));

        url = "ftp://example.com/map.pak"; // DownloadManager refuses to enqueue it
        download(false);
        assertTrue(logged("Unity", "DownloadAgent.DownloadFailed({\"id\":\"map\",\"reason\":0})"));
    }

    @Test
    public void theCacheStartsAgainOnlyAFailedOrMissingDownload() throws Exception {
        long first = download(true);
        request(first).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(file.createNewFile());
        assertEquals(first, download(true));

        assertTrue(file.delete());
        long second = download(true);
        assertTrue(second != first);

        request(second).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(file.createNewFile());
        assertTrue(download(true) != second);
    }

    @Test
    public void aCancelledDownloadIsRemovedAndForgotten() {
        long id = download(false);
        Bridge.CancelDownload(activity, "map");
        // Cancelling removes the request from the manager and the "que:" entry for its id.
        assertEquals(0, ((ShadowDownloadManager) Shadow.extract(downloads)).getRequestCount());
        assertFalse(activity.getSharedPreferences(DownloaderService.STORAGE_NAME, 0).contains("que:" + id));
    }

    @Test
    public void aClickOnTheSystemDownloadNotificationOpensTheGame() {
        // The system's click broadcast on a download notification must end in MainActivity being
        // started.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
