/*
 * Exercises the SDK's calls against a local Vas3gServer: each test sets a canned JSON answer for
 * one action, makes the call with a proxy callback from Outcome, waits for its single callback and
 * compares the callback method's name and last argument. sent then reads the last request the
 * server got for that action to check which fields went out. setUp points the SDK at a fresh
 * server with version 12 and "test", and tearDown stops it, so answers and recorded requests never
 * carry over. Which reply code counts as success differs from call to call, and the tests pin each
 * one down.
 */
package com.zalsavik.vas3gapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alnovik.androidhelpers.MainActivity;
import com.zalsavik.vas3gapi.callback.ActivationByHeaderCallback;
import com.zalsavik.vas3gapi.callback.ApplicationForceUpdateCallback;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOdChargingCallback;
import com.zalsavik.vas3gapi.callback.GetReferrerCodeCallback;
import com.zalsavik.vas3gapi.callback.InAppCampaignStateCallback;
import com.zalsavik.vas3gapi.callback.LeaderBoardCallback;
import com.zalsavik.vas3gapi.callback.ParticipantActivationCallback;
import com.zalsavik.vas3gapi.callback.ResultCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.callback.SendOdChargingCallback;
import com.zalsavik.vas3gapi.callback.Vas3gServiceCallback;
import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.server.Vas3gServer;
import com.zalsavik.vas3gapi.util.Vas3gTimeType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class Vas3gAPIServicesTest {

    private static final String KEY = "private-key";
    private Vas3gServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new Vas3gServer();
        Vas3gAPIServices.setConfig(context, server.config(), 12, "test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Implements any callback interface and records the one call the SDK makes on it. */
    private static class Outcome implements InvocationHandler {
        /**
         * A count of one, released by the first callback call.
         */
        private final CountDownLatch called = new CountDownLatch(1);
        private String method;
        private Object[] args;

        <T> T as(Class<T> type) {
            // The proxy implements only the given interface and routes every method to invoke,
            // which returns null, fitting void callback methods.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public synchronized Object invoke(Object proxy, Method m, Object[] a) {
            // Only the first call is recorded; synchronized so a callback on another thread sets
            // method and args together.
            if (method == null) {
                method = m.getName();
                args = a;
            }
            called.countDown();
            return null;
        }

        /** The callback method, then the last argument's JSON. */
        String await() throws Exception {
            // Fails the test with "no callback" if nothing arrives within 30 seconds.
            assertTrue("no callback", called.await(30, TimeUnit.SECONDS));
            // Gives, for example, "success {…}", relying on the last argument's toString producing
            // JSON.
            return method + " " + args[args.length - 1];
        }

        Object arg(int i) {
            return args[i];
        }
    }

    private JSONObject sent(String action) throws Exception {
        // The server keeps each action's last request body, an envelope whose "action" must match
        // and whose "data" holds the call's fields.
        JSONObject request = new JSONObject(server.lastRequest(action));
        assertEquals(action, request.getString("action"));
        return request.getJSONObject("data");
    }

    @Test
    public void needsForceUpdateReportsAForcedNewerVersion() throws Exception {
        server.answer("isForceUpdate", "{\"code\":0,\"force\":true,\"versionCode\":15}");
        Outcome outcome = new Outcome();
        Vas3gAPIServices.needsForceUpdate(context, 12, "dev", KEY, outcome.as(ApplicationForceUpdateCallback.class));
        // The reply is echoed with message filled in as "", and the first argument is true because
        // force is set and 15 is newer than 12.
        assertEquals("success {\"force\":true,\"versionCode\":15,\"code\":0,\"message\":\"\"}", outcome.await());
        assertEquals(true, outcome.arg(0));
        JSONObject data = sent("isForceUpdate");
        assertEquals("dev", data.getString("deviceId"));
        assertEquals("android", data.getString("platform"));
        assertEquals(KEY, data.getString("privateKey"));
    }

    @Test
    public void needsForceUpdateIsFalseWhenNotForcedOrNotNewer() throws Exception {
        // Either force false, or versionCode 15 with force false, or versionCode 12 equal to the
        // current version gives a successful reply reporting no update.
        String[] answers = {"{\"force\":false,\"versionCode\":15}", "{\"force\":true,\"versionCode\":12}"};
        for (String answer : answers) {
            server.answer("isForceUpdate", answer);
            Outcome outcome = new Outcome();
            Vas3gAPIServices.needsForceUpdate(context, 12, "dev", KEY, outcome.as(ApplicationForceUpdateCallback.class));
            assertTrue(outcome.await().startsWith("success"));
            assertEquals(answer, false, outcome.arg(0));
        }
    }

    @Test
    public void serviceCallsAuthenticateSignOutAndUnsubscribe() throws Exception {
        // Code 7 still reaches success, and the first argument follows the reply's authenticated
        // field.
        server.answer("authenticate", "{\"code\":7,\"authenticated\":true}");
        Outcome auth = new Outcome();
        Vas3gAPIServices.authenticate(context, "dev", "signal", KEY, auth.as(Vas3gServiceCallback.class));
        assertTrue(auth.await().startsWith("success"));
        assertEquals(true, auth.arg(0));
        assertEquals("signal", sent("authenticate").getString("oneSignalId"));

        server.answer("signOut", "{\"code\":0}");
        Outcome signOut = new Outcome();
        Vas3gAPIServices.signOut(context, "dev", KEY, signOut.as(Vas3gServiceCallback.class));
        assertTrue(signOut.await().startsWith("success"));
        // The signOut reply has no authenticated field, so the first argument is false.
        assertEquals(false, signOut.arg(0));

        server.answer("unsubscribe", "{\"code\":3,\"message\":\"not subscribed\"}");
        Outcome unsubscribe = new Outcome();
        Vas3gAPIServices.unSubscribe(context, "dev", "0912", KEY, unsubscribe.as(Vas3gServiceCallback.class));
        // Code 3 reaches error, with authenticated defaulting to false in the echoed reply.
        assertEquals("error {\"authenticated\":false,\"code\":3,\"message\":\"not subscribed\"}", unsubscribe.await());
        assertEquals("0912", sent("unsubscribe").getString("phone"));
    }

    @Test
    public void activationsSucceedOn101Only() throws Exception {
        server.answer("activate", "{\"code\":101}");
        Outcome activate = new Outcome();
        Vas3gAPIServices.activate(context, "1234", "dev", KEY, activate.as(ParticipantActivationCallback.class));
        assertTrue(activate.await().startsWith("success"));
        assertEquals("1234", sent("activate").getString("code"));

        server.answer("activateByPhone", "{\"code\":0}");
        Outcome byPhone = new Outcome();
        Vas3gAPIServices.activateByPhone(context, "0912", "dev", "signal", KEY, byPhone.as(ParticipantActivationCallback.class));
        assertTrue(byPhone.await().startsWith("error"));
        assertEquals("0912", sent("activateByPhone").getString("phoneNumber"));
    }

    @Test
    public void activateByHeaderSendsHeadersAndHandsOnTheRawReply() throws Exception {
        server.answer("activateByHeader", "{\"code\":101,\"message\":\"active\"}");
        Outcome outcome = new Outcome();
        // Takes no Context, sends its fields as HTTP headers and passes the raw retrofit Response
        // as the second callback argument.
        Vas3gAPIServices.activateByHeader("0912", "dev", KEY, outcome.as(ActivationByHeaderCallback.class));
        assertTrue(outcome.await().startsWith("onResponse"));
        @SuppressWarnings("unchecked")
        Response<ParticipantActivation> response = (Response<ParticipantActivation>) outcome.arg(1);
        assertEquals(101, response.body().getCode());
        assertEquals("0912", server.lastHeaders().getFirst("phoneNumber"));
        assertEquals("dev", server.lastHeaders().getFirst("deviceId"));
    }

    /** Calls that answer a ResultCallback: each sends its fields and succeeds on its own code. */
    @Test
    public void resultCallsSucceedOnTheirOwnCode() throws Exception {
        // Each row: action, the one code that counts as success for it, and a field that must
        // appear in the request data; codes 101, 0 and 200 all occur.
        Object[][] calls = {
                {"getMessage", 101, "messageCode"},
                {"getBanner", 101, "params"},
                {"claimReward", 0, "rewardCode"},
                {"get-invitation-code", 0, "invitationCode"},
                {"get-invitation-link", 101, "phoneNumber"},
                {"getPhone", 200, "deviceId"},
                {"save-invite", 0, "referralCode"},
                {"set-username", 0, "userName"},
        };
        for (Object[] call : calls) {
            String action = (String) call[0];
            server.answer(action, "{\"code\":" + call[1] + "}");
            Outcome outcome = new Outcome();
            ResultCallback callback = outcome.as(ResultCallback.class);
            switch (action) {
                case "getMessage": Vas3gAPIServices.getMessage("dev", "m1", KEY, callback); break;
                case "getBanner": Vas3gAPIServices.getBanner("dev", KEY, callback); break;
                case "claimReward": Vas3gAPIServices.claimReward("dev", "0912", "r1", KEY, callback); break;
                case "get-invitation-code": Vas3gAPIServices.getInvitationCode("0912", "dev", "i1", KEY, callback); break;
                case "get-invitation-link": Vas3gAPIServices.getInvitationLink("dev", "0912", KEY, callback); break;
                case "getPhone": Vas3gAPIServices.getPhone("dev", KEY, callback); break;
                case "save-invite": Vas3gAPIServices.saveInvite("dev", "ref", KEY, callback); break;
                // The default branch serves the last row, set-username.
                default: Vas3gAPIServices.setUserName("dev", "0912", "racer", KEY, callback);
            }
            assertEquals(action, "success {\"code\":" + call[1] + ",\"message\":\"\"}", outcome.await());
            assertNotNull(action, sent(action).getString((String) call[2]));
        }
        // getPhone succeeds only on 200, so code 0 must reach error.
        server.answer("getPhone", "{\"code\":0}");
        Outcome other = new Outcome();
        Vas3gAPIServices.getPhone("dev", KEY, other.as(ResultCallback.class));
        assertTrue(other.await().startsWith("error"));
    }

    @Test
    public void checkInviteAndLeaderBoards() throws Exception {
        server.answer("checkInvite", "{\"code\":0}");
        Outcome invite = new Outcome();
        Vas3gAPIServices.checkInvite("dev", "0912", KEY, invite.as(CheckInviteCallback.class));
        assertTrue(invite.await().startsWith("success"));

        server.answer("get-leaderboard", "{\"code\":0}");
        Outcome board = new Outcome();
        Vas3gAPIServices.getLeaderBoard("dev", "0912", "10", "2026-01-01", "2026-02-01", KEY, board.as(LeaderBoardCallback.class));
        assertTrue(board.await().startsWith("success"));
        assertEquals("2026-02-01", sent("get-leaderboard").getString("toDate"));

        server.answer("get-leaderboard-by-time", "{\"code\":4}");
        Outcome byTime = new Outcome();
        Vas3gAPIServices.getLeaderBoardByTime("dev", "0912", "10", Vas3gTimeType.WEEKLY, KEY, byTime.as(LeaderBoardCallback.class));
        assertTrue(byTime.await().startsWith("error"));
        // The time type is sent as its id string.
        assertEquals(Vas3gTimeType.WEEKLY.id, sent("get-leaderboard-by-time").getString("timeType"));
    }

    @Test
    public void rewardListAndCampaignStatesGoToTheirOwnCallbacks() throws Exception {
        // getRewardList maps 0, 1002 and other codes to three callbacks; getInAppCampaignState
        // maps 2000, 2001 and 2002 to three more and anything else to error.
        Object[][] rewards = {{0, "success"}, {1002, "campaignFinished"}, {5, "error"}};
        for (Object[] reward : rewards) {
            server.answer("getRewardList", "{\"code\":" + reward[0] + "}");
            Outcome outcome = new Outcome();
            Vas3gAPIServices.getRewardList("dev", KEY, outcome.as(RewardListCallback.class));
            assertTrue(outcome.await().startsWith((String) reward[1]));
        }
        Object[][] states = {{2000, "campaignOpen"}, {2001, "invitationFinished"}, {2002, "campaignFinished"}, {0, "error"}};
        for (Object[] state : states) {
            server.answer("getInAppCampaignState", "{\"code\":" + state[0] + "}");
            Outcome outcome = new Outcome();
            Vas3gAPIServices.getInAppCampaignState(KEY, outcome.as(InAppCampaignStateCallback.class));
            assertTrue(outcome.await().startsWith((String) state[1]));
        }
    }

    @Test
    public void otpCallsTagTheUserOnSuccessOnly() throws Exception {
        // Codes 0 and 410 succeed and write three log lines under "RateAPIServices"; code 3 errors
        // and writes one.
        for (int code : new int[]{0, 410, 3}) {
            ShadowLog.clear();
            server.answer("get-otp-code", "{\"code\":" + code + "}");
            Outcome outcome = new Outcome();
            Vas3gAPIServices.getOTPCode(context, "0912", "dev", "signal", KEY, outcome.as(ResultCallback.class));
            assertTrue(outcome.await().startsWith(code == 3 ? "error" : "success"));
            assertEquals(code == 3 ? 1 : 3, ShadowLog.getLogsForTag("RateAPIServices").size());
        }
        ShadowLog.clear();
        server.answer("confirm-otp", "{\"code\":0}");
        Outcome confirm = new Outcome();
        Vas3gAPIServices.confirmOTP(context, "0912", "dev", "5555", "signup", KEY, confirm.as(ResultCallback.class));
        assertTrue(confirm.await().startsWith("success"));
        // After a successful confirm the third line under that tag starts with "tag
        // status=confirm-otp".
        assertTrue(ShadowLog.getLogsForTag("RateAPIServices").get(2).msg.startsWith("tag status=confirm-otp"));
        assertEquals("5555", sent("confirm-otp").getString("otp"));
    }

    @Test
    public void referrerCodeMustNotBeEmpty() throws Exception {
        server.answer("get-referrer-code", "{\"code\":0,\"referrerCode\":\"R42\"}");
        Outcome real = new Outcome();
        Vas3gAPIServices.getReferrerCode("0912", "dev", KEY, real.as(GetReferrerCodeCallback.class));
        assertTrue(real.await().startsWith("success"));
        assertEquals("R42", real.arg(0));

        // Code 0 with an empty referrerCode becomes an error with code -1 and "Empty
        // referrerCode".
        server.answer("get-referrer-code", "{\"code\":0,\"referrerCode\":\"\"}");
        Outcome empty = new Outcome();
        Vas3gAPIServices.getReferrerCode("0912", "dev", KEY, empty.as(GetReferrerCodeCallback.class));
        assertEquals("error {\"code\":-1,\"message\":\"Empty referrerCode\"}", empty.await());
    }

    @Test
    public void operatorChargingIsUnpaidUnlessTheServerConfirms() throws Exception {
        // No answer is set for send-od-charging, so the call reaches error with "no answer set",
        // yet the request and its price are still recorded.
        Outcome unpaid = new Outcome();
        Vas3gAPIServices.sendOdCharging(context, "0912", "dev", "5000", KEY, unpaid.as(SendOdChargingCallback.class));
        assertEquals("error {\"code\":-1,\"message\":\"no answer set\"}", unpaid.await());
        assertEquals("5000", sent("send-od-charging").getString("price"));

        server.answer("confirm-od-charging", "{\"code\":0}");
        Outcome paid = new Outcome();
        Vas3gAPIServices.confirmOdCharging(context, "0912", "dev", "1111", "5000", KEY, paid.as(ConfirmOdChargingCallback.class));
        assertTrue(paid.await().startsWith("success"));
        assertEquals("1111", sent("confirm-od-charging").getString("otp"));
    }

    @Test
    public void refusedUnreadableAndUnreachableRepliesReachError() throws Exception {
        // A body that cannot be read as the reply type reaches error as "Null Response" with code
        // -1.
        server.answer("getBanner", "not an entity");
        Outcome unreadable = new Outcome();
        Vas3gAPIServices.getBanner("dev", KEY, unreadable.as(ResultCallback.class));
        assertEquals("error {\"code\":-1,\"message\":\"Null Response\"}", unreadable.await());

        server.answer("getBanner", "{\"code\":101}");
        // A config built with another token makes the server refuse, which also surfaces as "Null
        // Response".
        Vas3gAPIServices.setConfig(context, server.config("another-token"), 12, "test");
        Outcome refused = new Outcome();
        Vas3gAPIServices.getBanner("dev", KEY, refused.as(ResultCallback.class));
        assertEquals("error {\"code\":-1,\"message\":\"Null Response\"}", refused.await());

        // The right config is restored before stopping, so only reachability differs and the
        // failure text starts with "Failed to connect".
        Vas3gAPIServices.setConfig(context, server.config(), 12, "test");
        server.stop();
        Outcome unreachable = new Outcome();
        Vas3gAPIServices.getBanner("dev", KEY, unreachable.as(ResultCallback.class));
        String failure = unreachable.await();
        assertTrue(failure, failure.startsWith("error {\"code\":-1,\"message\":\"Failed to connect"));
    }

    @Test
    public void autoConfigReadsTheConfigFromTheManifestContainer() throws Exception {
        // The meta-data key comes from Vas3gServer.decode; the working config is stored under it.
        String name = Vas3gServer.decode("B\\\\E:4<Q\\K;.7KZP?31N_UB10@RXG5");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(name, server.config());
        // A config with another token is set first, so success proves autoConfig replaced it with
        // the one from the meta-data.
        Vas3gAPIServices.setConfig(context, server.config("another-token"), 12, "test");
        Vas3gAPIServices.autoConfig(context, 12, "test");
        server.answer("getBanner", "{\"code\":101}");
        Outcome outcome = new Outcome();
        Vas3gAPIServices.getBanner("dev", KEY, outcome.as(ResultCallback.class));
        assertTrue(outcome.await().startsWith("success"));
    }

    @Test
    public void initOpensTheDeepLinkedPageOnly() {
        // The deep link is the string resource prefix followed by a target URL; init should start
        // ACTION_VIEW on the part after the prefix, while a plain launch starts nothing.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.vas_deep_link) + "https://example.com/offer"));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity linked = Robolectric.buildActivity(MainActivity.class, link).create().get();
        Vas3gAPIServices.init(linked);
        Intent opened = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());

        Activity plain = Robolectric.buildActivity(MainActivity.class).create().get();
        Vas3gAPIServices.init(plain);
        assertNull(shadowOf(plain).getNextStartedActivity());
    }
}
