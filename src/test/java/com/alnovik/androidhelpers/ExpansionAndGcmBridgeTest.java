/*
 * Checks the expansion-file licence bridge and the GCM bridge. ExpansionBridge keeps its reply,
 * validity and file name in static fields that outlive a test, so setUp clears them first. The
 * licence tests read those fields after a refused check and after MyPolicy processes licensed and
 * unlicensed replies; the GCM tests cover the Play services package check and the registration
 * result string.
 */
package com.alnovik.androidhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpansionAndGcmBridgeTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpansionBridge.gotReplyFromServer = false;
        ExpansionBridge.LicenseIsValid = false;
        ExpansionBridge.ExpansionName = null;
    }

    @Test
    public void theRefusedLicenceCheckIsReadyButNotValid() {
        assertFalse(ExpansionBridge.IsReady());
        // Under Robolectric the check started here is refused at once, so the bridge is ready but
        // not valid and holds no file name.
        ExpansionBridge.FetchURLs(activity, "public-key");
        assertTrue(ExpansionBridge.IsReady());
        assertFalse(ExpansionBridge.IsValid());
        assertNull(ExpansionBridge.GetExpansionName());
        ExpansionBridge.CleanUp();
    }

    @Test
    public void aLicensedResponseGivesTheExpansionFile() {
        MyPolicy policy = new MyPolicy();
        ResponseData data = new ResponseData();
        data.extra = "FILE_NAME1=main.7.obb&FILE_URL1=https%3A%2F%2Fexample.com%2Fmain.obb%3Fsig%3Dx&FILE_SIZE1=1024";
        policy.processServerResponse(Policy.LICENSED, data);
        assertTrue(policy.allowAccess());
        assertTrue(ExpansionBridge.IsReady());
        assertTrue(ExpansionBridge.IsValid());
        assertEquals("main.7.obb", ExpansionBridge.GetExpansionName());
        assertEquals("https://example.com/main.obb?sig=x", ExpansionBridge.GetExpansionURL());
        assertEquals("1024", ExpansionBridge.GetExpansionSize());

        // The same data with NOT_LICENSED turns access and validity off again.
        policy.processServerResponse(Policy.NOT_LICENSED, data);
        assertFalse(policy.allowAccess());
        assertFalse(ExpansionBridge.IsValid());
    }

    @Test
    public void playServicesAreCheckedByTheirPackage() {
        assertFalse(GCMBridge.CheckGPService(activity));
        // Without the package the check returns false and shows an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(GCMBridge.CheckGPService(activity));
    }

    @Test
    public void registrationGivesAnIdOrTheError() {
        assertTrue(GCMBridge.Register(activity, "1234").startsWith("1234:"));
        // A non-empty sender id yields a string starting with that id and a colon; an empty one
        // yields "Error:" plus the error name.
        assertEquals("Error:INVALID_SENDER", GCMBridge.Register(activity, ""));
    }
}
