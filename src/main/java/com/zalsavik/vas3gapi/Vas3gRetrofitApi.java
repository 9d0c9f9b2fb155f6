/*
 * Retrofit service interface for the backend calls. Every method except activateByHeader posts a
 * form with one data field and an X-Token header to the same newAction path. Those requests
 * therefore differ only in the data string and token, and the method names separate them only on
 * the client. activateByHeader posts phoneNumber and deviceId to its own path instead. Each method
 * returns an unexecuted Call that must be executed or enqueued, and paths resolve against the base
 * URL of the Retrofit instance that creates the service.
 */
package com.zalsavik.vas3gapi;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.entity.UnifiedResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface Vas3gRetrofitApi {

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postNewAction(@Header("X-Token") String apiToken,
                                        @Field("data") String clientData);

    /**
     * The only call that sends its values as separate form parameters instead of packing them into
     * data.
     */
    @FormUrlEncoded
    @POST("activateByHeader")
    Call<ParticipantActivation> activateByHeader(@Header("X-Token") String apiToken,
                                                 @Field("phoneNumber") String phoneNumber,
                                                 @Field("deviceId") String deviceId);

    /**
     * From here on each method builds the same HTTP request as postNewAction, so changing the path
     * or field name of one affects only that caller's requests.
     */
    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postAuthenticate(@Header("X-Token") String apiToken,
                                           @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postSignOut(@Header("X-Token") String apiToken,
                                      @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActivate(
            @Header("X-Token") String apiToken,
            @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActivateByPhone(@Header("X-Token") String apiToken,
                                              @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetMessage(
            @Header("X-Token") String apiToken,
            @Field("data") String clientData);

    /**
     * Retrofit leaves out a header or field whose argument is null, so a null token sends the
     * request without X-Token.
     */
    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetBanner(@Header("X-Token") String apiToken,
                                        @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postUnsubscribe(@Header("X-Token") String apiToken,
                                          @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postCheckInvite(
            @Header("X-Token") String apiToken,
            @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetRewardList(@Header("X-Token") String apiToken,
                                            @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postClaimReward(
            @Header("X-Token") String apiToken,
            @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetInvitationCode(
            @Header("X-Token") String apiToken,
            @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetInvitationLink(@Header("X-Token") String apiToken,
                                                @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetOtpCode(@Header("X-Token") String apiToken,
                                         @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postConfirmOtp(@Header("X-Token") String apiToken,
                                         @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetPhone(@Header("X-Token") String apiToken,
                                       @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetLeaderboard(@Header("X-Token") String apiToken,
                                             @Field("data") String clientData);

    /**
     * Nothing but the data string distinguishes this from postGetLeaderboard on the wire.
     */
    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetLeaderboardByTime(@Header("X-Token") String apiToken,
                                                   @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postSaveInvite(@Header("X-Token") String apiToken,
                                         @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postSetUsername(@Header("X-Token") String apiToken,
                                          @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetReferrerCode(@Header("X-Token") String apiToken,
                                              @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postGetInAppCampaignState(@Header("X-Token") String apiToken,
                                                    @Field("data") String clientData);

    /**
     * As with every newAction alias, sending and confirming differ only in what the caller puts in
     * data.
     */
    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postSendOdCharging(@Header("X-Token") String apiToken,
                                             @Field("data") String clientData);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postConfirmOdCharging(@Header("X-Token") String apiToken,
                                                @Field("data") String clientData);


}
