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
                                        @Field("data") String user);

    @FormUrlEncoded
    @POST("activateByHeader")
    Call<ParticipantActivation> activateByHeader(@Header("X-Token") String apiToken,
                                                 @Field("phoneNumber") String phoneNumber,
                                                 @Field("deviceId") String deviceId);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionB(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionC(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionD(
            @Header("X-Token") String apiToken,
            @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionE(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionF(
            @Header("X-Token") String apiToken,
            @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionG(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionH(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionI(
            @Header("X-Token") String apiToken,
            @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionJ(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionK(
            @Header("X-Token") String apiToken,
            @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionL(
            @Header("X-Token") String apiToken,
            @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionM(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionN(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionO(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionP(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionQ(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionR(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionS(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionT(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionU(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionV(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionW(@Header("X-Token") String apiToken,
                                      @Field("data") String user);

    @FormUrlEncoded
    @POST("newAction")
    Call<UnifiedResponse> postActionX(@Header("X-Token") String apiToken,
                                      @Field("data") String user);


}
