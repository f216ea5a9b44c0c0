/*
 * Declares the server endpoints for Retrofit, which generates the implementation. Each method
 * returns a Call that does nothing until the caller executes or enqueues it, and each path is
 * resolved against the Retrofit instance's base URL. All form-encoded methods share the same two
 * fields, so they differ only by path and by what the encrypted data holds.
 */
package com.zalsavik.vas3gapi;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.entity.UnifiedResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The service API: each request posts the config's token and the encrypted request as form
 * fields, and gets the encrypted reply back in a UnifiedResponse.
 */
public interface Vas3gAPI {

    @FormUrlEncoded
    @POST("isForceUpdate")
    Call<UnifiedResponse> isForceUpdate(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("authenticate")
    Call<UnifiedResponse> authenticate(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("signOut")
    Call<UnifiedResponse> signOut(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("activate")
    Call<UnifiedResponse> activate(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getMessage")
    Call<UnifiedResponse> getMessage(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getBanner")
    Call<UnifiedResponse> getBanner(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("unSubscribe")
    Call<UnifiedResponse> unSubscribe(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("checkInvite")
    Call<UnifiedResponse> checkInvite(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getRewardList")
    Call<UnifiedResponse> getRewardList(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("claimReward")
    Call<UnifiedResponse> claimReward(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getInvitationCode")
    Call<UnifiedResponse> getInvitationCode(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getOTPCode")
    Call<UnifiedResponse> getOTPCode(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("confirmOTP")
    Call<UnifiedResponse> confirmOTP(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getPhone")
    Call<UnifiedResponse> getPhone(@Field("token") String token, @Field("data") String data);

    /**
     * The one endpoint without a form body: token, phone number and device id go as HTTP headers
     * on an empty POST, and Retrofit leaves out a header whose value is null. The reply converts
     * straight into ParticipantActivation instead of arriving in an encrypted UnifiedResponse.
     */
    @POST("activateByHeader")
    Call<ParticipantActivation> activateByHeader(@Header("token") String token, @Header("phoneNumber") String phoneNumber, @Header("deviceId") String deviceId);

    @FormUrlEncoded
    @POST("getLeaderBoard")
    Call<UnifiedResponse> getLeaderBoard(@Field("token") String token, @Field("data") String data);

    /**
     * Differs from getLeaderBoard only by path; there is no separate field for a period, so any
     * period has to travel inside the encrypted data.
     */
    @FormUrlEncoded
    @POST("getLeaderBoardByTime")
    Call<UnifiedResponse> getLeaderBoardByTime(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("saveInvite")
    Call<UnifiedResponse> saveInvite(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("setUserName")
    Call<UnifiedResponse> setUserName(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getReferrerCode")
    Call<UnifiedResponse> getReferrerCode(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("getInAppCampaignState")
    Call<UnifiedResponse> getInAppCampaignState(@Field("token") String token, @Field("data") String data);

    @FormUrlEncoded
    @POST("sendOdCharging")
    Call<UnifiedResponse> sendOdCharging(@Field("token") String token, @Field("data") String data);

    /**
     * Nothing in the interface ties a confirm to an earlier sendOdCharging, so whatever links the
     * two calls must be carried in the data string.
     */
    @FormUrlEncoded
    @POST("confirmOdCharging")
    Call<UnifiedResponse> confirmOdCharging(@Field("token") String token, @Field("data") String data);
}
