/*
 * Provides a static client for a remote service: it configures an HTTP client and then sends
 * encrypted requests whose parsed replies are routed to typed callbacks. autoConfig or setConfig
 * must run first. They decode a config string into a host URL and a token and build the Retrofit
 * proxy, and every request method relies on that shared static state. Most request methods build a
 * map of parameters that includes a fresh requestId, requestTime and the caller's privateKey.
 * createJsonData wraps the map with an action name and encrypts it, and the result is posted with
 * the token. Replies are decrypted by convertResponse, parsed into an entity, and passed to
 * success or error according to the server's code.
 */
package com.zalsavik.vas3gapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalsavik.rate.common.dto.ResponseDto;
import com.zalsavik.rate.sdk.callback.AddUserTagCallback;
import com.zalsavik.rate.sdk.callback.VisitCallback;
import com.zalsavik.rate.sdk.service.RateAPIServices;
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
import com.zalsavik.vas3gapi.entity.ApplicationForceUpdate;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.LeaderBoard;
import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.entity.ReferrerCodeResponse;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.zalsavik.vas3gapi.entity.UnifiedResponse;
import com.zalsavik.vas3gapi.entity.Vas3gService;
import com.zalsavik.vas3gapi.util.BeepContainer;
import com.zalsavik.vas3gapi.util.CryptoUtil;
import com.zalsavik.vas3gapi.util.LinkHandler;
import com.zalsavik.vas3gapi.util.RequestKey;
import com.zalsavik.vas3gapi.util.Validator;
import com.zalsavik.vas3gapi.util.Vas3gTimeType;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * All members are static, so the configuration is shared by the whole process, and the most recent
 * setConfig call decides where every later request goes. The class is never instantiated by the
 * code shown.
 */
@SuppressWarnings("WeakerAccess")
public class Vas3gAPIServices {

    /**
     * Log tag for every Log.e call in this class. The request methods log their inputs at error
     * level.
     */
    private static final String TAG = "Vas3gAPIServices";

    /**
     * Error message used whenever convertResponse returns null. That happens when the HTTP body is
     * absent (for example on a non-2xx reply), when decryption fails, or when the decrypted text
     * does not parse into the target entity.
     */
    private static final String NULL_RESPONSE = "Null Response";
    /**
     * Base URL read from the decoded config in setConfig. If parsing fails on the first setConfig
     * call it is still null when the Retrofit builder receives it. On later calls it keeps the
     * value from the previous successful parse.
     */
    private static String hostUrl;
    /**
     * Token read from the same decoded config. It is passed as the first argument of every
     * Vas3gAPI call, so a failed parse leaves requests carrying null or a stale token.
     */
    private static String token;
    /**
     * Retrofit proxy built at the end of setConfig. Each request method dereferences it directly,
     * so calling any of them before setConfig throws a NullPointerException in the calling thread
     * instead of reaching a callback.
     */
    private static Vas3gAPI vas3gAPI;

    /**
     * Obtains the encoded config from BeepContainer.fetch, passing the context and a decoded key,
     * then hands it to setConfig unchanged. The fetched string must be in decode's three-digit
     * format, because setConfig decodes it before parsing it as JSON.
     */
    public static void autoConfig(Context context, int versionCode, String flavorName) {
        String key = "B\\\\E:4<Q\\K;.7KZP?31N_UB10@RXG5";
        // The key goes through the same decode routine as the config. Any key string must
        // therefore satisfy decode's rules: its length is a multiple of three, and every shifted
        // character is a digit.
        String config = BeepContainer.fetch(context, decode(key));
        setConfig(context, config, versionCode, flavorName);
    }

    /**
     * Initializes RateAPIServices, then reads hostUrl and token from the decoded JSON, then
     * rebuilds the Retrofit proxy. The proxy uses Gson with HTML escaping disabled and an OkHttp
     * client with 60-second connect, read and write timeouts. The steps must stay in this order,
     * because the builder reads hostUrl after parsing. A new proxy replaces the old one on each
     * call, and requests already enqueued keep using the one they were created with.
     */
    public static void setConfig(Context context, String config, int versionCode, String flavorName) {
        // RateAPIServices is initialized here, before any request can be sent, because several
        // response handlers call visitAsync and addUserTagAsync on it. versionCode is passed as
        // its decimal string, so 57 becomes "57".
        RateAPIServices.initialize(context, String.valueOf(versionCode), flavorName);

        try {
            // The config is itself encoded and is decoded before parsing. A null config decodes to
            // an empty result, and the JSON parse error that follows lands in the catch below.
            JSONObject jsonObject = new JSONObject(decode(config));
            String key1 = "CTZF2.<Q\\L736S\\Q<12E^";
            // The cast requires the JSON value to be a string or absent. A missing key yields null
            // through getValue. A number or object throws ClassCastException, which this catch
            // does not handle, so it propagates out of setConfig.
            hostUrl = (String) getValue(jsonObject, decode(key1));
            String key2 = "CU\\F2.<P^L6.7LW";
            token = (String) getValue(jsonObject, decode(key2));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "setConfig: error<" + e.getMessage() + ">");
        }

        //Retrofit Config
        vas3gAPI = new Retrofit.Builder()
                .baseUrl(hostUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().disableHtmlEscaping().create()))
                .client(new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build()
                )
                .build()
                .create(Vas3gAPI.class);
    }

    // Shifts each char back by a sine-based offset; every three resulting digits form one char code.
    private static String decode(String encoded) {
        // Accumulates one output character per complete group of three input characters.
        StringBuilder decoded = new StringBuilder();
        // A null input skips the loop and yields an empty string instead of throwing.
        if (encoded != null) {
            // The index counts positions across the whole input and is never reset per group. The
            // shift applied to a character therefore depends on its absolute position, not its
            // position within the group.
            int index = 0;
            // Collects the shifted characters of the current group until three are present.
            StringBuilder digits = new StringBuilder();
            for (char c : encoded.toCharArray()) {
                // The shift is (int)(22·sin(index) + 18), truncated toward zero, so it always lies
                // between -4 and 40. Worked offsets: index 0 gives 18, index 1 gives (int)36.51 =
                // 36, and index 2 gives (int)38.004 = 38. Each input character must be its target
                // digit's code plus that offset.
                digits.append((char) (c - (int) (22.0 * Math.sin(index) + 18.0)));
                // Each position with index % 3 == 2 (indices 2, 5, 8 and so on) closes a group. A
                // trailing one or two characters that never complete a group are silently dropped.
                if (index % 3 == 2) {
                    // The three shifted characters are parsed as a decimal number from 0 to 999
                    // and cast to a char; for example "072" becomes code 72. A non-digit after
                    // shifting makes parseInt throw NumberFormatException, which decode does not
                    // catch.
                    decoded.append((char) Integer.parseInt(digits.toString()));
                    // A fresh builder is started so that the next group parses only its own three
                    // digits.
                    digits = new StringBuilder();
                }
                // Incremented for every character, including those that close a group, so the sine
                // offsets keep advancing continuously.
                index++;
            }
        }
        return decoded.toString();
    }

    /**
     * Returns the value stored under the key, or null if the key is missing. The JSONException is
     * only printed, so the caller has to handle null. setConfig's casts accept null without error.
     */
    private static Object getValue(@NonNull JSONObject jsonObject, String key) {
        Object value = null;
        try {
            value = jsonObject.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reads the vas_deep_link string resource and hands it, together with the activity, to
     * deepLinking. Call it from the activity whose launching intent may carry a link. It has no
     * effect if that intent has no data URI.
     */
    public static void init(@NonNull Activity activity) {
        String vasDeepLinkString = activity.getString(R.string.vas_deep_link);
        // Logs the configured deep link value at error level on every call.
        Log.e(TAG, "init: vasDeepLinkString<" + vasDeepLinkString + ">");
        deepLinking(activity, vasDeepLinkString);
    }

    /**
     * Forwards the full incoming URI string and the configured deep link to LinkHandler.openLink,
     * which decides what to do with them. Intents without a data URI are ignored.
     */
    private static void deepLinking(@NonNull Activity activity, @NonNull String deepLink) {
        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        if (null != data) {
            String url = data.toString();
            LinkHandler.openLink(activity, deepLink, url);
        }
    }

    /**
     * Asks the server for the latest app version. The callback's first argument is true only when
     * the reply marks the update as forced and the caller's versionCode is below the server's
     * versionCode. Example: with force set and server version 12, an app at 10 gets true and an
     * app at 12 gets false. If force is unset the argument is false for any version.
     */
    public static void needsForceUpdate(
            @NonNull final Context context,
            final int versionCode,
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final ApplicationForceUpdateCallback callback
    ) {
        // Logs the deviceId and version code at error level.
        Log.e(TAG, "isForceUpdate.request: deviceId<" + deviceId + "> VersionCode<" + versionCode + ">");
        // The action name travels inside the encrypted payload. The RateAPIServices visit below is
        // labelled "needsForceUpdate" instead.
        final String action = "isForceUpdate";

        // Of all the request methods, only this map carries "platform", fixed to "android".
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("platform", "android");
        // requestId is a new random UUID for each call, so two identical calls still produce
        // different payloads.
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        // requestTime is the device clock in epoch milliseconds, sent as a decimal string.
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        // The encrypted envelope, or null if encryption failed. Even a null value is still sent as
        // the data argument.
        String data = createJsonData(action, requestHashMap);

        // The call is asynchronous. Retrofit's Android platform delivers onResponse and onFailure
        // on the main thread, so the callback methods run there.
        vas3gAPI.isForceUpdate(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    // Non-2xx replies usually have a null body. convertResponse then fails
                    // internally and returns null, which surfaces below as NULL_RESPONSE rather
                    // than as an HTTP status.
                    ApplicationForceUpdate applicationForceUpdate = convertResponse(response.body(), ApplicationForceUpdate.class);

                    // Reports the parsed entity's toString, or the literal "null", to
                    // RateAPIServices. The callback ignores the outcome, so reporting never delays
                    // or changes the result given to the caller.
                    RateAPIServices.visitAsync(context, "needsForceUpdate", applicationForceUpdate != null ? applicationForceUpdate.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (applicationForceUpdate != null) {
                        // Called on the parsed entity before it reaches any callback. Every
                        // handler in this class does the same on its non-null entity.
                        applicationForceUpdate.makeUnity2018_2Friendly();
                        // Short-circuits: if the server does not force the update, the version
                        // comparison is skipped and the result is false. Equal versions also give
                        // false.
                        if (!applicationForceUpdate.isForce() || versionCode >= applicationForceUpdate.getVersionCode()) {
                            callback.success(false, applicationForceUpdate);
                        } else {
                            callback.success(true, applicationForceUpdate);
                        }
                    } else {
                        // A fresh entity carries the error message, because the server's reply
                        // could not be decrypted or parsed.
                        callback.error(new ApplicationForceUpdate().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new ApplicationForceUpdate().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                // Network and I/O failures arrive here. Only the throwable's message is kept, and
                // it may be null.
                callback.error(new ApplicationForceUpdate().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Sends the device and oneSignalId for authentication. When the reply parses, success is
     * called with the entity's isAuthenticated flag, whatever the server code is. error is
     * reserved for unparsable replies, exceptions and network failures.
     */
    public static void authenticate(
            @NonNull final Context context,
            @NonNull String deviceId,
            @NonNull String oneSignalId,
            @NonNull String privateKey,
            @NonNull final Vas3gServiceCallback callback
    ) {
        // Logs identifiers at error level before sending.
        Log.e(TAG, "authenticate.request: deviceId<" + deviceId + "> oneSignalId<" + oneSignalId + ">");
        final String action = "authenticate";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        // The oneSignalId parameter is forwarded unchanged under this key.
        requestHashMap.put("oneSignalId", oneSignalId);
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.authenticate(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Vas3gService vas3gService = convertResponse(response.body(), Vas3gService.class);

                    // The visit label is the action string, "authenticate".
                    RateAPIServices.visitAsync(context, action, vas3gService != null ? vas3gService.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (vas3gService != null) {
                        vas3gService.makeUnity2018_2Friendly();
                        // An unauthenticated result is still delivered through success, with false
                        // as its first argument, so callers must check that flag.
                        callback.success(vas3gService.isAuthenticated(), vas3gService);
                    } else {
                        callback.error(new Vas3gService().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Vas3gService().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Vas3gService().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Sends a sign-out request. Server code 0 calls success with false as its first argument. Any
     * other code passes the server's entity to error so the caller can read its code and message.
     */
    public static void signOut(
            @NonNull final Context context,
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final Vas3gServiceCallback callback
    ) {
        // The log label says signOutAsync, although the method is named signOut.
        Log.e(TAG, "signOutAsync: deviceId<" + deviceId + ">");
        final String action = "signOut";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.signOut(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Vas3gService vas3gService = convertResponse(response.body(), Vas3gService.class);

                    // The visit label reuses the action string "signOut".
                    RateAPIServices.visitAsync(context, action, vas3gService != null ? vas3gService.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (vas3gService != null) {
                        vas3gService.makeUnity2018_2Friendly();
                        // Only code 0 counts as success here, unlike activate, which expects 101.
                        if (vas3gService.getCode() == 0) {
                            callback.success(false, vas3gService);
                        } else {
                            callback.error(vas3gService);
                        }
                    } else {
                        callback.error(new Vas3gService().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Vas3gService().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Vas3gService().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Sends an activation code for the device. Success requires server code 101. Any other code
     * returns the server's entity through error.
     */
    public static void activate(
            @NonNull final Context context,
            @NonNull String code,
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final ParticipantActivationCallback callback
    ) {
        Log.e(TAG, "activate.request: code<" + code + "> deviceId<" + deviceId + ">");
        final String action = "activate";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        // The activation code travels inside the encrypted payload alongside the device fields.
        requestHashMap.put("code", code);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        // Uses the activate endpoint. activateByPhone posts to the same endpoint, and the two
        // differ only in the action field and the map keys.
        vas3gAPI.activate(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    ParticipantActivation participantActivation = convertResponse(response.body(), ParticipantActivation.class);

                    RateAPIServices.visitAsync(context, action, participantActivation != null ? participantActivation.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (participantActivation != null) {
                        participantActivation.makeUnity2018_2Friendly();
                        // 101 is the success code for activation, getMessage, getBanner and
                        // getInvitationLink. Most other requests here expect 0.
                        if (participantActivation.getCode() == 101) {
                            callback.success(participantActivation);
                        } else {
                            callback.error(participantActivation);
                        }
                    } else {
                        callback.error(new ParticipantActivation().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new ParticipantActivation().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new ParticipantActivation().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Requests activation by phone number, sending the oneSignalId as well. The response handling
     * matches activate: 101 means success, and any other code goes to error with the server
     * entity.
     */
    public static void activateByPhone(
            @NonNull final Context context,
            @NonNull String phoneNumber,
            @NonNull String deviceId,
            @NonNull String oneSignalId,
            @NonNull String privateKey,
            @NonNull final ParticipantActivationCallback callback
    ) {
        Log.e(TAG, "activateByPhone.request: phoneNumber<" + phoneNumber + "> deviceId<" + deviceId + "> oneSignalId<" + oneSignalId + ">");
        // The action "activateByPhone" is what lets the server tell this request apart from
        // activate, since both use the same endpoint.
        final String action = "activateByPhone";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("oneSignalId", oneSignalId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        // Posts through vas3gAPI.activate, the same Retrofit method that activate uses.
        vas3gAPI.activate(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    ParticipantActivation participantActivation = convertResponse(response.body(), ParticipantActivation.class);

                    RateAPIServices.visitAsync(context, action, participantActivation != null ? participantActivation.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (participantActivation != null) {
                        participantActivation.makeUnity2018_2Friendly();
                        // Same success rule as activate: only code 101.
                        if (participantActivation.getCode() == 101) {
                            callback.success(participantActivation);
                        } else {
                            callback.error(participantActivation);
                        }
                    } else {
                        callback.error(new ParticipantActivation().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new ParticipantActivation().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new ParticipantActivation().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Fetches a message by its code. There is no Context parameter, so no RateAPIServices visit is
     * reported. Code 101 is success.
     */
    public static void getMessage(
            @NonNull String deviceId,
            @NonNull String messageCode,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getMessage.request: deviceId<" + deviceId + "> messageCode<" + messageCode + ">");
        final String action = "getMessage";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        // messageCode is forwarded unchanged under this key.
        requestHashMap.put("messageCode", messageCode);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getMessage(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    // Parsed as a Result. Its code alone decides between success and error.
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Any code other than 101, including 0, is reported as an error.
                        if (result.getCode() == 101) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                // Network failures build the error object through ParticipantActivation's
                // makeError before passing it to the ResultCallback.
                callback.error(new ParticipantActivation().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Requests banner data for a device. The success rule is code 101, and no visit is reported.
     */
    public static void getBanner(
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getBanner.request: deviceId<" + deviceId + ">");
        final String action = "getBanner";

        HashMap<String, String> requestHashMap = new HashMap<>();
        // A constant "params" entry is included here and in getRewardList, getInAppCampaignState,
        // sendOdCharging and confirmOdCharging. It is sent with the literal value "params".
        requestHashMap.put("params", "params");
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getBanner(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Any code other than 101 goes to error along with the server's entity.
                        if (result.getCode() == 101) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Sends an unsubscribe request for a device and phone. Code 0 calls success with false as its
     * first argument, and other codes go to error with the server entity.
     */
    public static void unSubscribe(
            @NonNull final Context context,
            @NonNull String deviceId,
            @NonNull String phone,
            @NonNull String privateKey,
            @NonNull final Vas3gServiceCallback callback
    ) {
        Log.e(TAG, "unSubscribe.request: deviceId<" + deviceId + "> phone<" + phone + ">");
        // The action is all lowercase, while the visit label below is "unSubscribe".
        final String action = "unsubscribe";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phone", phone);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.unSubscribe(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Vas3gService vas3gService = convertResponse(response.body(), Vas3gService.class);

                    // Reports the parsed entity, or "null", to RateAPIServices whatever the
                    // outcome.
                    RateAPIServices.visitAsync(context, "unSubscribe", vas3gService != null ? vas3gService.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (vas3gService != null) {
                        vas3gService.makeUnity2018_2Friendly();
                        // Same rule as signOut: only code 0 succeeds.
                        if (vas3gService.getCode() == 0) {
                            callback.success(false, vas3gService);
                        } else {
                            callback.error(vas3gService);
                        }
                    } else {
                        callback.error(new Vas3gService().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Vas3gService().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Vas3gService().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Checks the invite status for a phone number. Code 0 is success, and no visit is reported.
     */
    public static void checkInvite(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String privateKey,
            @NonNull final CheckInviteCallback callback
    ) {
        Log.e(TAG, "checkInvite.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + ">");
        final String action = "checkInvite";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.checkInvite(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    CheckInvite checkInvite = convertResponse(response.body(), CheckInvite.class);
                    if (checkInvite != null) {
                        checkInvite.makeUnity2018_2Friendly();
                        // Other codes pass the server's CheckInvite to error unchanged.
                        if (checkInvite.getCode() == 0) {
                            callback.success(checkInvite);
                        } else {
                            callback.error(checkInvite);
                        }
                    } else {
                        callback.error(new CheckInvite().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new CheckInvite().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new CheckInvite().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Fetches the reward list. Unlike the two-way handlers, it routes to three callbacks: code 0
     * to success, 1002 to campaignFinished, and anything else to error.
     */
    public static void getRewardList(
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final RewardListCallback callback
    ) {
        Log.e(TAG, "getRewardList.request: deviceId<" + deviceId + ">");
        final String action = "getRewardList";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("params", "params");
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getRewardList(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    RewardList rewardList = convertResponse(response.body(), RewardList.class);
                    if (rewardList != null) {
                        rewardList.makeUnity2018_2Friendly();
                        // Code 1002 gets its own path, so callers see a finished campaign
                        // separately from failures.
                        switch (rewardList.getCode()) {
                            case 0:
                                callback.success(rewardList);
                                break;
                            case 1002:
                                callback.campaignFinished(rewardList);
                                break;
                            default:
                                // Being the last branch, the default needs no break.
                                callback.error(rewardList);
                        }
                    } else {
                        callback.error(new RewardList().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new RewardList().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new RewardList().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Claims a reward for a phone number. Code 0 is success, and other codes pass the server
     * Result to error.
     */
    public static void claimReward(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String rewardCode,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "claimReward.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + "> rewardCode<" + rewardCode + ">");
        final String action = "claimReward";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        // rewardCode is forwarded as given. No validation happens on the client.
        requestHashMap.put("rewardCode", rewardCode);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.claimReward(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Only 0 succeeds.
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Requests an invitation code. Code 0 is success, and other codes go to error.
     */
    public static void getInvitationCode(
            @NonNull String phoneNumber,
            @NonNull String deviceId,
            @NonNull String invitationCode,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getInvitationCode.request: phoneNumber<" + phoneNumber + "> deviceId<" + deviceId + "> invitationCode<" + invitationCode + ">");
        // Hyphenated action names such as this one are sent exactly as written, inside the
        // encrypted envelope.
        final String action = "get-invitation-code";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("deviceId", deviceId);
        // The caller's invitationCode is included in the payload together with the phone and
        // device.
        requestHashMap.put("invitationCode", invitationCode);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getInvitationCode(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // This handler expects 0, while getInvitationLink, which uses the same
                        // endpoint, expects 101.
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Requests an invitation link. It posts to the getInvitationCode endpoint with its own action
     * name, and only code 101 counts as success.
     */
    public static void getInvitationLink(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getInvitationLink.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + ">");
        // The action "get-invitation-link" is what separates this request from getInvitationCode
        // on the shared endpoint.
        final String action = "get-invitation-link";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        // Posts through vas3gAPI.getInvitationCode.
        vas3gAPI.getInvitationCode(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Code 101 is success here, whereas the sibling getInvitationCode handler
                        // treats 0 as success.
                        if (result.getCode() == 101) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Requests a one-time code for a phone number. Codes 0 and 410 are both treated as success. On
     * either code two user tags are recorded through RateAPIServices before the callback fires,
     * and any other code goes to error.
     */
    public static void getOTPCode(
            @NonNull final Context context,
            @NonNull String phoneNumber,
            @NonNull String deviceId,
            @NonNull String oneSignalId,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getOTPCode.request: phoneNumber<" + phoneNumber + "> deviceId<" + deviceId + "> oneSignalId<" + oneSignalId + ">");
        // The action is hyphenated, while the visit label below is "getOTPCode".
        final String action = "get-otp-code";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("oneSignalId", oneSignalId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getOTPCode(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);

                    // The visit is reported before the code is examined, so it is recorded for
                    // failures as well as successes.
                    RateAPIServices.visitAsync(context, "getOTPCode", result != null ? result.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        switch (result.getCode()) {
                            // Case 0 falls through to 410 on purpose, so both codes share the
                            // tagging and success path.
                            case 0:
                            case 410:
                                // Tag "get-otp" is set to "1". The tag result is ignored, and the
                                // call does not hold back the success callback.
                                RateAPIServices.addUserTagAsync(context, "get-otp", "1", new AddUserTagCallback() {
                                    @Override
                                    public void onResponse(@NonNull ResponseDto<Boolean> response) {
                                    }
                                });
                                // Tag "status" is set to "get-otp". Both tag calls are issued
                                // before callback.success runs.
                                RateAPIServices.addUserTagAsync(context, "status", "get-otp", new AddUserTagCallback() {
                                    @Override
                                    public void onResponse(@NonNull ResponseDto<Boolean> response) {
                                    }
                                });
                                callback.success(result);
                                break;
                            default:
                                // Every other code, including negative ones, returns the server
                                // Result through error.
                                callback.error(result);
                                break;
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Submits the one-time code the user entered, together with a phone identifier and an event
     * string. On code 0 it records two user tags and calls success. Any other code returns the
     * server Result through error.
     */
    public static void confirmOTP(
            @NonNull final Context context,
            @NonNull String phoneIdentifier,
            @NonNull String deviceId,
            @NonNull String otp,
            @NonNull String event,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        // The otp value itself is not logged, though it is sent in the payload.
        Log.e(TAG, "confirmOTP.request: phoneIdentifier<" + phoneIdentifier + "> deviceId<" + deviceId + "> event<" + event + ">");
        final String action = "confirm-otp";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("phoneIdentifier", phoneIdentifier);
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("otp", otp);
        // The event string is forwarded unchanged. Its meaning is left to the server.
        requestHashMap.put("event", event);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.confirmOTP(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);

                    // The visit is reported for every parsed or unparsed reply, before the code
                    // check.
                    RateAPIServices.visitAsync(context, "confirmOTP", result != null ? result.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {
                            
                        }
                    });
                    
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Only code 0 triggers tagging and success. The 410 code accepted by
                        // getOTPCode is not accepted here.
                        if (result.getCode() == 0) {
                            // Tag "confirm-otp" is set to "1", and the result of the call is
                            // ignored.
                            RateAPIServices.addUserTagAsync(context, "confirm-otp", "1", new AddUserTagCallback() {
                                @Override
                                public void onResponse(@NonNull ResponseDto<Boolean> response) {
                                }
                            });
                            // Tag "status" is set to "confirm-otp", the same tag key that
                            // getOTPCode sets to "get-otp".
                            RateAPIServices.addUserTagAsync(context, "status", "confirm-otp", new AddUserTagCallback() {
                                @Override
                                public void onResponse(@NonNull ResponseDto<Boolean> response) {
                                }
                            });
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Asks the server for the phone linked to a device. Its success code is 200, which no other
     * handler here uses.
     */
    public static void getPhone(
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "getPhone.request: deviceId<" + deviceId + ">");
        final String action = "getPhone";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getPhone(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Any code other than 200 goes to error.
                        if (result.getCode() == 200) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Calls the activateByHeader endpoint with phoneNumber and deviceId as separate arguments.
     * There is no encrypted envelope and no requestId or requestTime. The caller's callback is
     * given straight to Retrofit, so ActivationByHeaderCallback must be a Retrofit Callback of
     * ParticipantActivation. It receives raw HTTP responses, with no code mapping or
     * makeUnity2018_2Friendly applied.
     */
    public static void activateByHeader(
            @NonNull String phoneNumber,
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final ActivationByHeaderCallback callback
    ) {
        Log.e(TAG, "activateByHeader.request: phoneNumber<" + phoneNumber + "> deviceId<" + deviceId + ">");
        // The privateKey parameter is not part of this call.
        Call<ParticipantActivation> call = vas3gAPI.activateByHeader(token, phoneNumber, deviceId);
        call.enqueue(callback);
    }

    /**
     * Fetches a leaderboard for a date range. size, fromDate and toDate are strings passed through
     * unchecked, so their format must match what the server expects. Code 0 is success.
     */
    public static void getLeaderBoard(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String size,
            @NonNull String fromDate,
            @NonNull String toDate,
            @NonNull String privateKey,
            @NonNull final LeaderBoardCallback callback
    ) {
        // Logs every parameter except privateKey.
        Log.e(TAG, "getLeaderBoard.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + "> size<" + size + "> fromDate<" + fromDate + "> toDate<" + toDate + ">");
        final String action = "get-leaderboard";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("size", size);
        requestHashMap.put("fromDate", fromDate);
        requestHashMap.put("toDate", toDate);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getLeaderBoard(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    LeaderBoard leaderBoard = convertResponse(response.body(), LeaderBoard.class);
                    if (leaderBoard != null) {
                        leaderBoard.makeUnity2018_2Friendly();
                        // Other codes pass the server LeaderBoard to error.
                        if (leaderBoard.getCode() == 0) {
                            callback.success(leaderBoard);
                        } else {
                            callback.error(leaderBoard);
                        }
                    } else {
                        callback.error(new LeaderBoard().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new LeaderBoard().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new LeaderBoard().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Same as getLeaderBoard, but the range is given by a Vas3gTimeType instead of two dates. The
     * type's id field is sent as "timeType". Code 0 is success.
     */
    public static void getLeaderBoardByTime(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String size,
            @NonNull Vas3gTimeType vas3gTimeType,
            @NonNull String privateKey,
            @NonNull final LeaderBoardCallback callback
    ) {
        // vas3gTimeType must be non-null, because its id is read here while logging, before the
        // request is built.
        Log.e(TAG, "getLeaderBoardByTime.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + "> size<" + size + "> vas3gTimeType<" + vas3gTimeType.id + ">");
        final String action = "get-leaderboard-by-time";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("size", size);
        // Only the id string of the time type is sent.
        requestHashMap.put("timeType", vas3gTimeType.id);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getLeaderBoardByTime(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    LeaderBoard leaderBoard = convertResponse(response.body(), LeaderBoard.class);
                    if (leaderBoard != null) {
                        leaderBoard.makeUnity2018_2Friendly();
                        if (leaderBoard.getCode() == 0) {
                            callback.success(leaderBoard);
                        } else {
                            callback.error(leaderBoard);
                        }
                    } else {
                        callback.error(new LeaderBoard().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new LeaderBoard().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new LeaderBoard().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Records a referral code for a device. Code 0 is success, and other codes pass the server
     * Result to error.
     */
    public static void saveInvite(
            @NonNull String deviceId,
            @NonNull String referralCode,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "saveInvite.request: deviceId<" + deviceId + "> referralCode<" + referralCode + ">");
        final String action = "save-invite";

        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        // The referralCode is sent as given, with no client-side check.
        requestHashMap.put("referralCode", referralCode);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.saveInvite(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Sets a user name for a phone and device. Code 0 is success, and other codes go to error with
     * the server Result.
     */
    public static void setUserName(
            @NonNull String deviceId,
            @NonNull String phoneNumber,
            @NonNull String userName,
            @NonNull String privateKey,
            @NonNull final ResultCallback callback
    ) {
        Log.e(TAG, "setUserName.request: deviceId<" + deviceId + "> phoneNumber<" + phoneNumber + "> userName<" + userName + ">");
        final String action = "set-username";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("deviceId", deviceId);
        requestHashMap.put("phoneNumber", phoneNumber);
        // userName is sent unmodified. Gson escapes it as a JSON string inside the data object.
        requestHashMap.put("userName", userName);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.setUserName(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Fetches the referrer code for a phone. Success needs code 0 and a referrer code that passes
     * Validator. The code string is then given to success along with the full response.
     */
    public static void getReferrerCode(
            @NonNull String phoneNumber,
            @NonNull String deviceId,
            @NonNull String privateKey,
            @NonNull final GetReferrerCodeCallback callback
    ) {
        Log.e(TAG, "getReferrerCode.request: phoneNumber<" + phoneNumber + "> deviceId<" + deviceId + ">");
        final String action = "get-referrer-code";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("phoneNumber", phoneNumber);
        requestHashMap.put("deviceId", deviceId);
        // The map is a HashMap, so the order of these puts does not control the order of keys in
        // the JSON.
        requestHashMap.put("privateKey", privateKey);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getReferrerCode(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    ReferrerCodeResponse referrerCodeResponse = convertResponse(response.body(), ReferrerCodeResponse.class);
                    if (referrerCodeResponse != null) {
                        referrerCodeResponse.makeUnity2018_2Friendly();
                        if (referrerCodeResponse.getCode() == 0) {
                            // The referrer code is checked only when the server reports code 0.
                            String referrerCode = referrerCodeResponse.getReferrerCode();
                            // Validator.invalid decides whether the code is usable. A rejected
                            // value goes to error as a fresh entity carrying "Empty referrerCode",
                            // so the server's own entity is not passed along in that case.
                            if (!Validator.invalid(referrerCode)) {
                                callback.success(referrerCode, referrerCodeResponse);
                            } else {
                                callback.error(new ReferrerCodeResponse().makeError("Empty referrerCode"));
                            }
                        } else {
                            // A non-zero server code passes the server's entity to error.
                            callback.error(referrerCodeResponse);
                        }
                    } else {
                        callback.error(new ReferrerCodeResponse().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new ReferrerCodeResponse().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new ReferrerCodeResponse().makeError(t.getMessage()));
            }
        });

    }

    /**
     * Queries the campaign state with no device or phone fields. It routes code 2000 to
     * campaignOpen, 2001 to invitationFinished, 2002 to campaignFinished, and anything else to
     * error.
     */
    public static void getInAppCampaignState(
            @NonNull String privateKey,
            @NonNull final InAppCampaignStateCallback callback
    ) {
        Log.e(TAG, "getInAppCampaignState.request");
        final String action = "getInAppCampaignState";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("params", "params");
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.getInAppCampaignState(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);
                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // None of the 2000 to 2002 codes goes through success, so callers handle
                        // those three states through their own callbacks.
                        switch (result.getCode()) {
                            case 2000:
                                callback.campaignOpen(result);
                                break;
                            case 2001:
                                callback.invitationFinished(result);
                                break;
                            case 2002:
                                callback.campaignFinished(result);
                                break;
                            default:
                                // Code 0 is not special here and, like any unlisted code, reaches
                                // error.
                                callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Starts a charge of the given price for a phone identifier. Code 0 is success. The parsed
     * reply is reported to RateAPIServices before the code is checked.
     */
    public static void sendOdCharging(
            @NonNull final Context context,
            @NonNull String phoneIdentifier,
            @NonNull String deviceId,
            @NonNull String price,
            @NonNull String privateKey,
            @NonNull final SendOdChargingCallback callback
    ) {
        Log.e(TAG, "sendOdCharging.request: phoneIdentifier<" + phoneIdentifier + "> deviceId<" + deviceId + "> price<" + price + ">");
        final String action = "send-od-charging";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("params", "params");
        requestHashMap.put("phoneIdentifier", phoneIdentifier);
        requestHashMap.put("deviceId", deviceId);
        // price is a caller-supplied string sent unchanged, so its units and format are set by the
        // caller.
        requestHashMap.put("price", price);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        // Logs the encrypted payload, or "null" when encryption failed.
        Log.e(TAG, "sendOdCharging: data<" + data + ">");

        vas3gAPI.sendOdCharging(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);

                    // The visit is reported whether the charge succeeded or not.
                    RateAPIServices.visitAsync(context, "sendOdCharging", result != null ? result.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Only 0 succeeds. Any other code passes the server's Result to error.
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Confirms a charge with the one-time code and the price. Code 0 is success, and the reply is
     * reported to RateAPIServices first.
     */
    public static void confirmOdCharging(
            @NonNull final Context context,
            @NonNull String phoneIdentifier,
            @NonNull String deviceId,
            @NonNull String otp,
            @NonNull String price,
            @NonNull String privateKey,
            @NonNull final ConfirmOdChargingCallback callback
    ) {
        Log.e(TAG, "confirmOdCharging.request: phoneIdentifier<" + phoneIdentifier + "> deviceId<" + deviceId + "> price<" + price + ">");
        final String action = "confirm-od-charging";
        HashMap<String, String> requestHashMap = new HashMap<>();
        requestHashMap.put("params", "params");
        requestHashMap.put("phoneIdentifier", phoneIdentifier);
        requestHashMap.put("deviceId", deviceId);
        // The otp and price travel together, so the price sent here is the one the server
        // compares.
        requestHashMap.put("otp", otp);
        requestHashMap.put("price", price);
        requestHashMap.put("requestId", String.valueOf(UUID.randomUUID()));
        requestHashMap.put("requestTime", String.valueOf(System.currentTimeMillis()));
        requestHashMap.put("privateKey", privateKey);

        String data = createJsonData(action, requestHashMap);

        vas3gAPI.confirmOdCharging(token, data).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(@NonNull Call<UnifiedResponse> call, @NonNull Response<UnifiedResponse> response) {
                try {
                    Result result = convertResponse(response.body(), Result.class);

                    // The visit is reported before the code check, as in sendOdCharging.
                    RateAPIServices.visitAsync(context, "confirmOdCharging", result != null ? result.toString() : "null", new VisitCallback() {
                        @Override
                        public void onResponse(@NonNull ResponseDto<Boolean> response) {

                        }
                    });

                    if (result != null) {
                        result.makeUnity2018_2Friendly();
                        // Other codes go to error with the server Result.
                        if (result.getCode() == 0) {
                            callback.success(result);
                        } else {
                            callback.error(result);
                        }
                    } else {
                        callback.error(new Result().makeError(NULL_RESPONSE));
                    }
                } catch (Exception e) {
                    callback.error(new Result().makeError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<UnifiedResponse> call, @NonNull Throwable t) {
                callback.error(new Result().makeError(t.getMessage()));
            }
        });
    }

    /**
     * Builds the envelope by string concatenation and encrypts it. For example, action "signOut"
     * with map {deviceId:"d1"} gives {"action":"signOut", "data":{"deviceId":"d1"}}. The action is
     * inserted without escaping, so it must not contain quotes or backslashes. Every caller passes
     * a fixed literal. Key order inside data follows HashMap iteration and is not fixed.
     */
    private static String createJsonData(String action, HashMap<String, String> requestHashMap) {
        // A plain Gson instance is used here, and it escapes HTML characters such as < and &. This
        // differs from the Retrofit converter, which disables that escaping.
        String request = "{" +
                "\"action\":" + "\"" + action + "\"" + ", " +
                "\"data\":" + new Gson().toJson(requestHashMap) +
                "}";

        // The encrypted result, or null on failure, is what the Vas3gAPI method receives as its
        // data argument.
        return processRequest(request);
    }

    /**
     * Encrypts with the key returned by RequestKey.get(). Any exception is swallowed and null is
     * returned, and the calling request method still enqueues the call with that null as its data
     * argument.
     */
    private static String processRequest(String data) {
        // Stays null if CryptoUtil construction or encryption throws.
        String encryptedData = null;
        try {
            // A new CryptoUtil is created for each request with the key from RequestKey.get(), so
            // no cipher state is kept between calls.
            encryptedData = new CryptoUtil(RequestKey.get()).encrypt(data);
        } catch (Exception e) {
            //ignore
        }
        return encryptedData;
    }

    /**
     * Decrypts a response's data field with the key from responseKey. Any failure, including null
     * input, is swallowed and returns null. convertResponse passes that null on to Gson.
     */
    private static String processResponse(String data) {
        String decryptedData = null;
        try {
            // A new CryptoUtil per response, paired with the decoded response key, which differs
            // from the request key.
            decryptedData = new CryptoUtil(responseKey()).decrypt(data);
        } catch (Exception e) {
            //ignore
        }
        return decryptedData;
    }

    /**
     * Decodes the response key on every call. The decoded value is not cached, so each reply pays
     * for a full decode.
     */
    private static String responseKey() {
        String key = "CTXE60;U]K?56P[P@/1JWTF2/DVWL:->QWR>-8HXR>/0DTZE13>QWJ529K\\V;22E_\\A98?W_";
        return decode(key);
    }

    /**
     * Turns a UnifiedResponse into an entity of the requested class: decrypt the data field, then
     * parse it with Gson. A null response triggers a NullPointerException, which is caught. Gson
     * returns null for null decrypted text. Malformed JSON throws and is caught. Each of these
     * paths yields null, which every handler reports as NULL_RESPONSE.
     */
    private static <T> T convertResponse(UnifiedResponse unifiedResponse, Class<T> clazz) {
        try {
            // The decrypted JSON must match the target class's field layout, because each handler
            // reads getCode and other fields straight from the result.
            return new Gson().fromJson(processResponse(unifiedResponse.getData()), clazz);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is logged and printed, but only null reaches the handler, so the
            // handler's error message is the generic NULL_RESPONSE.
            Log.e(TAG, "convertResponse.failed: error<" + e.getMessage() + ">");
        }
        return null;
    }

}
