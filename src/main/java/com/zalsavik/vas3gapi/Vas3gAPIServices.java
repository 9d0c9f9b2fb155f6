/*
 * Client for a remote subscription and campaign service. Each public method builds a map of
 * request fields, wraps it with an action name in a JSON envelope, encrypts it with a key from
 * CodeBuilder, and posts it asynchronously through the Retrofit interface along with the shared
 * token. Replies arrive as UnifiedResponse; their data is decrypted with a key from the
 * MainDelegate and parsed by Gson into an entity whose numeric code selects exactly one callback
 * method. Several handlers also report the parsed result to RateAPIServices, update the
 * CacheStore, or ask the delegate to inject a page. Only the full constructor builds the Retrofit
 * proxy and stores the token, cache and delegate, so it must be used before any request.
 */
package com.zalsavik.vas3gapi;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalsavik.rate.common.dto.ResponseDto;
import com.zalsavik.rate.sdk.callback.AddUserTagCallback;
import com.zalsavik.rate.sdk.callback.VisitCallback;
import com.zalsavik.rate.sdk.service.RateAPIServices;
import com.zalsavik.vas3gapi.storage.CacheStore;
import com.zalsavik.vas3gapi.callback.ActivationByHeaderCallback;
import com.zalsavik.vas3gapi.callback.ActivationByPhoneCallback;
import com.zalsavik.vas3gapi.callback.ActivationCallback;
import com.zalsavik.vas3gapi.callback.AuthenticationCallback;
import com.zalsavik.vas3gapi.callback.BannerCallback;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ClaimRewardCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOTPCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOdChargingCallback;
import com.zalsavik.vas3gapi.callback.ForceUpdateCallback;
import com.zalsavik.vas3gapi.callback.GetPhoneCallback;
import com.zalsavik.vas3gapi.callback.GetReferrerCodeCallback;
import com.zalsavik.vas3gapi.callback.InAppCampaignStateCallback;
import com.zalsavik.vas3gapi.callback.InvitationCodeCallback;
import com.zalsavik.vas3gapi.callback.InvitationLinkCallback;
import com.zalsavik.vas3gapi.callback.LeaderBoardCallback;
import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.callback.OtpCodeCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.callback.SaveInviteCallback;
import com.zalsavik.vas3gapi.callback.SendOdChargingCallback;
import com.zalsavik.vas3gapi.callback.SetUserNameCallback;
import com.zalsavik.vas3gapi.callback.SignOutCallback;
import com.zalsavik.vas3gapi.callback.UnsubscribeCallback;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.ConfirmOTP;
import com.zalsavik.vas3gapi.entity.ForceUpdate;
import com.zalsavik.vas3gapi.entity.LeaderBoard;
import com.zalsavik.vas3gapi.entity.ParticipantActivation;
import com.zalsavik.vas3gapi.entity.ReferrerCodeResponse;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.zalsavik.vas3gapi.entity.UnifiedResponse;
import com.zalsavik.vas3gapi.entity.Vas3gService;
import com.zalsavik.vas3gapi.util.CodeBuilder;
import com.zalsavik.vas3gapi.util.Vas3gTimeType;
import com.zalsavik.vas3gapi.util.TripleDesCipher;
import com.zalsavik.vas3gapi.util.StringUtils2;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Holds one Retrofit proxy and the state every call shares. No per-request state is kept in
 * fields, so several requests may be enqueued at once. Each request reports only through the
 * callback object handed to it, and every request method follows the same order: build the
 * payload, log, encrypt, enqueue, then decode and branch on the code.
 */
public class Vas3gAPIServices {

    /**
     * Retrofit proxy built once in the full constructor. It stays null when the single-argument
     * constructor is used, and every request method calls through it.
     */
    private Vas3gRetrofitApi vas3gAPI;
    /**
     * Context handed to RateAPIServices for the visit and user-tag reports made inside the
     * response handlers.
     */
    private Context         appContext;
    /**
     * Supplies the response decryption key through genAxbsz2, and injects the activation page
     * after some activation and OTP outcomes.
     */
    private MainDelegate    mainDelegate;

    /**
     * Shared store. activate, confirmOTP and activateByPhone read its referral code into the
     * social field. Successful authentication and activation write the returned phone number into
     * it, and signOut and unSubscribe clear it on code 0. It also receives API logs while dev mode
     * is on.
     */
    private CacheStore vas3GCache;
    /**
     * Installed app version. needsForceUpdate compares it with the server's version code, and the
     * constructor passes it as text to RateAPIServices.initialize.
     */
    private int        appVersionCode;
    /**
     * Event name. It is passed to RateAPIServices.initialize and is sent only by confirmOTP, as
     * the event field.
     */
    private String     event;
    /**
     * Passed as the first argument of every Vas3gRetrofitApi call. Method parameters that are also
     * called token hold the per-request private key and shadow this field, which is why every call
     * writes this.token explicitly.
     */
    private String     token;

    /**
     * Stores only the context. The Retrofit proxy, token, cache, delegate and version stay unset,
     * so the request methods rely on the other constructor.
     */
    public Vas3gAPIServices(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Wires everything a request needs. The internal token goes to every call, the event to
     * confirmOTP, the cache and delegate to the response handlers, and baseUrl to Retrofit.
     * Nothing is sent to the server here.
     */
    public Vas3gAPIServices(Context context, MainDelegate mainDelegate, String internalToken, String event, CacheStore vas3GCache, String baseUrl, int appVersionCode) {
        // Initialises RateAPIServices before any field is set, with the version code turned into
        // text by string concatenation (42 becomes "42") and the event name.
        RateAPIServices.initialize(context, appVersionCode + "", event);

        // Kept for the visitAsync and addUserTagAsync calls made later inside response handlers.
        appContext = context;
        this.token = internalToken;
        this.event = event;
        this.vas3GCache = vas3GCache;
        this.appVersionCode = appVersionCode;
        this.mainDelegate = mainDelegate;

        // Builds the proxy once. Gson converts replies into UnifiedResponse, or straight into
        // ParticipantActivation for activateByHeader. The OkHttp client allows 60 seconds each for
        // connecting, reading and writing, so a stalled request ends in onFailure and
        // connectionFailed once a phase exceeds that limit.
        vas3gAPI = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(
                        GsonConverterFactory.create(new GsonBuilder().create()))
                .client(
                        new OkHttpClient().newBuilder()
                                .connectTimeout(60, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .build()
                )
                .build()
                .create(Vas3gRetrofitApi.class);

    }

    /**
     * Decrypts the envelope's data and parses it into tClass. Any exception is logged and turned
     * into a null return, so callers see every decoding problem as a null entity and report it
     * through nullResponse. A null body, which makes getData throw, is one such exception.
     */
    private <T> T convertResponse(String methodName, UnifiedResponse unifiedResponse, Class<T> tClass) {
        T convertedResponse = null;
        try {
            // processResponse returns null when decryption fails, and Gson then parses a null
            // string to null instead of throwing, so that case also yields a null entity.
            String response = processResponse(methodName, unifiedResponse.getData());
            // A new Gson with default settings is used here, separate from the one given to
            // Retrofit. Fields in the JSON that tClass does not declare are ignored.
            convertedResponse = new Gson().fromJson(response, tClass);
        } catch (Exception e) {
            // Both a stack trace and a Timber error line are written. The caller still gets only
            // the null result, not the exception.
            e.printStackTrace();
            Timber.e("convertResponse.failed: error<" + e.getMessage() + ">");
        }
        return convertedResponse;
    }


    /**
     * Wraps the map in an envelope with an action and a data member and returns it encrypted. For
     * action signOut and a map holding deviceId d1, the plain text is {"action":"signOut",
     * "data":{"deviceId":"d1",...}}. The key order inside data follows HashMap iteration, not the
     * order of the put calls.
     */
    private String createJsonData(String methodName, HashMap<String, String> data) {
        // methodName is joined in as raw text with no escaping, so it must be a plain literal
        // without quotes. The map's keys and values are escaped by Gson.
        String json = "{" +
                "\"action\":\"" + methodName + "\", " +
                "\"data\":" + new Gson().toJson(data) +
                "}";

        // Returns null if encryption throws, and every caller passes that value on as the body
        // without checking.
        return processRequest(json);
    }

    /**
     * Writes to the cache log only while the static CacheStore.devMode flag is on. The entry title
     * has the form "Api Request: signOut" or "Api Response: signOut", and the body is logged as
     * given.
     */
    private void logApi(String type, String methodName, String body){
        if(CacheStore.devMode) vas3GCache.appendLog("Api "+type+": "+methodName, body);
    }

    /**
     * Logs the masked request string built by each public method, never the encrypted envelope.
     */
    private void logRequest(String methodName, String body){
        logApi("Request", methodName, body);
    }
    /**
     * Used both for decrypted replies and for the diagnostic text written when a reply cannot be
     * decoded.
     */
    private void logResponse(String methodName, String body){
        logApi("Response", methodName, body);
    }

    /**
     * Encrypts a full envelope. Each call builds a new TripleDesCipher around a new code from
     * CodeBuilder.buildCode, so no cipher object is shared between requests.
     */
    private String processRequest(String json) {
        try {
            String receptionId = CodeBuilder.buildCode();

            return new TripleDesCipher(receptionId).encrypt(json);
        } catch (Exception ex) {
            // Any failure, in buildCode or in encryption, yields null instead of an exception, and
            // the request is still enqueued.
            return null;
        }
    }


    /**
     * Decrypts a reply's data with a key from mainDelegate.genAxbsz2. This key comes from a
     * different source than the request key from CodeBuilder. The plain text is logged under the
     * caller's method name before it is returned.
     */
    private String processResponse(String methodName, String jsonResponse) {

        try {
            String password = mainDelegate.genAxbsz2();
            String results = new TripleDesCipher(password).decrypt(jsonResponse);
            // The reply is logged in full, unlike the requests, whose private key is masked. This
            // happens only in dev mode.
            logResponse(methodName, results);
            return results;

        } catch (Exception e) {
            // Any exception, including a null input or a delegate failure, gives null, which
            // convertResponse then passes through as a null entity.
            return null;
        }
    }


    /**
     * Tells the server to end the session for deviceId. Code 0 clears the whole CacheStore before
     * success is called, so the callback already sees an empty cache. Codes 403 and 404 map to
     * permissionDenied and unknownService, and anything else goes to unExpectedError with the
     * server message.
     */
    public void signOut(String deviceId, String privateKey, final SignOutCallback callback) {

        // Every request carries a random UUID and the send time as a count of epoch milliseconds,
        // both turned into strings.
        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The private key never enters the log string; only the masked placeholder does, while the
        // device id is logged as given.
        final String logString = "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        // Logged before encryption and sending, so the dev log shows the request even if
        // encryption or the network fails later.
        logRequest("signOut", logString);
        Timber.e("signOut.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // The action sent to the server is signOut. Other methods often use hyphenated action
        // names that differ from their Java names.
        String clientData = createJsonData("signOut", data);
        // enqueue sends in the background. On Android, Retrofit delivers onResponse and onFailure
        // on the main thread, so callback methods run there.
        vas3gAPI.postSignOut(token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                // Exceptions thrown while handling the reply are caught below and reported through
                // unExpectedError with a null entity. This includes exceptions thrown by the
                // callback's own methods.
                try {

                    // An HTTP error status such as 500 does not take this branch. It arrives as a
                    // non-null response whose body() is null, goes through conversion below, and
                    // ends in nullResponse.
                    if (response == null) {
                        logResponse("signOut", null);
                        callback.nullResponse();
                    } else {
                        // Vas3gService carries the code and message that drive the switch. A null
                        // here means decryption, parsing or the body failed.
                        Vas3gService vas3gService = convertResponse("signOut", response.body(), Vas3gService.class);

                        // Reported to RateAPIServices before the code is inspected, so every
                        // outcome is recorded, including errors. A failed parse is recorded as the
                        // text null. The result of the report is ignored by the empty callback.
                        RateAPIServices.visitAsync(appContext
                                , "signOut"
                                , vas3gService == null ? "null" : vas3gService.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (vas3gService != null) {
                            // Exactly one callback method runs per decoded reply, chosen only by
                            // the numeric code.
                            switch (vas3gService.getCode()) {
                                case 0:
                                    // Cleared before success is called, so any cached phone number
                                    // or referral code is already gone when the caller reacts.
                                    vas3GCache.clearCache();
                                    callback.success(vas3gService);
                                    break;
                                case 403:
                                    callback.permissionDenied(vas3gService);
                                    break;
                                case 404:
                                    callback.unknownService(vas3gService);
                                    break;
                                default:
                                    // Any code other than 0, 403 or 404 passes the server's own
                                    // message text to the caller.
                                    callback.unExpectedError(vas3gService.getMessage(), vas3gService);
                            }

                        } else {
                            // Reached when decryption or parsing failed or the HTTP body was null.
                            // The raw UnifiedResponse is logged, and its toString output is what
                            // appears.
                            logResponse("signOut", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    // The whole Retrofit Response is serialised with Gson into the message so the
                    // caller sees what arrived. The entity argument is null because the failure
                    // may have happened before parsing.
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                // Network errors and timeouts land here instead of in onResponse. The caller
                // receives only connectionFailed, without the Throwable, which is logged here.
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }


    /**
     * Asks whether the in-app campaign is open. The token parameter is the private key and shadows
     * the field of the same name, so the call must keep using this.token. Codes 2000, 2001 and
     * 2002 select campaignOpen, invitationFinished and campaignFinished.
     */
    public void getInAppCampaignState(String token, final InAppCampaignStateCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // No caller value except the masked key exists to log for this request.
        final String logString = "privateKey<***>";

        logRequest("getInAppCampaignState", logString);
        Timber.e("getInAppCampaignState.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        // Adds a constant entry whose key and value are both the literal params. getRewardList,
        // sendOdCharging, confirmOdCharging and getBanner add the same entry.
        data.put("params", "params");
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        // The caller's token parameter becomes the privateKey field of the payload, not the shared
        // token.
        data.put("privateKey", token);

        String clientData = createJsonData("getInAppCampaignState", data);
        // this.token, not the parameter, goes as the first argument. Dropping the qualifier would
        // send the private key there instead.
        vas3gAPI.postGetInAppCampaignState(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("getInAppCampaignState", null);
                        callback.nullResponse();
                    } else {
                        Result result = convertResponse("getInAppCampaignState", response.body(), Result.class);

                        if (result != null) {
                            // This action uses four-digit codes for its normal outcomes, so a
                            // reply with code 0 falls to the default branch and reaches
                            // unExpectedError.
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
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            // Here nullResponse runs before the log entry is written. If that
                            // callback throws, the log line is skipped and the outer catch reports
                            // the error.
                            callback.nullResponse();
                            logResponse("getInAppCampaignState", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }

                    }

                } catch (Exception e) {
                    // Same recovery as every handler: log the exception, then give the caller
                    // unExpectedError with no entity.
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }

            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                // A timeout after the 60-second limits set in the constructor also arrives here.
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Records that this device was invited with referralCode. Success is code 0 and hands both the
     * server message and the Result to the callback.
     */
    public void saveInvite(String deviceId, String referralCode, String privateKey, final SaveInviteCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The referral code is logged in clear. Only the private key is masked.
        final String logString = "deviceId<" + deviceId + "> " +
                "referralCode<" + referralCode + "> " +
                "privateKey<***>";

        logRequest("saveInvite", logString);
        Timber.e("saveInvite.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        // The referral code is sent exactly as given, with no trimming or validation in this
        // method.
        data.put("referralCode", referralCode);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the hyphenated action save-invite, while the logs and conversion use the name
        // saveInvite.
        String clientData = createJsonData("save-invite", data);
        vas3gAPI.postSaveInvite(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("saveInvite", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("saveInvite", response.body(), Result.class);

                        if (result != null) {

                            // Only codes 0, 403 and 404 have their own callbacks. Every other
                            // code, including other 4xx values, goes to unExpectedError with the
                            // server message.
                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            // A reply that cannot be decoded counts as a null response, the same
                            // as an absent one.
                            callback.nullResponse();
                            logResponse("saveInvite", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });

    }

    /**
     * Sends a display name for the device and phone number. The outcome mapping matches
     * saveInvite: 0 for success with the message, 403, 404, and unExpectedError for everything
     * else.
     */
    public void setUserName(String deviceId, String phoneNumber, String userName, String privateKey, final SetUserNameCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The phone number and user name appear unmasked in the log string.
        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "userName<" + userName + "> " +
                "privateKey<***>";

        logRequest("setUserName", logString);
        Timber.e("setUserName.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        // The user name is sent unchanged. Gson escapes any quotes or non-ASCII characters when
        // the envelope is built.
        data.put("userName", userName);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // The action name set-username differs from the Java method name.
        String clientData = createJsonData("set-username", data);
        vas3gAPI.postSetUsername(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("setUserName", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("setUserName", response.body(), Result.class);

                        if (result != null) {

                            // The server's message is passed to success, so the callback can show
                            // the server's wording.
                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            callback.nullResponse();
                            logResponse("setUserName", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });

    }

    /**
     * Requests an invitation link for the device and phone number. Success is code 101, and the
     * callback receives the Result's message together with the Result. Code 411 selects
     * notSubscribed.
     */
    public void getInvitationLink(String deviceId, String phoneNumber, String privateKey, final InvitationLinkCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "privateKey<***>";

        logRequest("getInvitationLink", logString);
        Timber.e("getInvitationLink.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Action get-invitation-link is sent through its own Retrofit method,
        // postGetInvitationLink.
        String clientData = createJsonData("get-invitation-link", data);
        vas3gAPI.postGetInvitationLink(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getInvitationLink", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("getInvitationLink", response.body(), Result.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                // 101 rather than 0 signals success for this action. A 0 would
                                // reach unExpectedError.
                                case 101:
                                    callback.success(result.getMessage(), result);
                                    break;
                                // Only 411 is mapped to notSubscribed here. Unlike
                                // getInvitationCode, 412 falls to the default branch.
                                case 411:
                                    callback.notSubscribed(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    // The message is lower-cased and its spaces removed, so
                                    // "Message Not Defined" becomes messagenotdefined and selects
                                    // messageNotDefined. Any other text means unknownService. A
                                    // null message throws here and ends in the outer
                                    // unExpectedError.
                                    if (result.getMessage().toLowerCase().replaceAll(" ", "").equals("messagenotdefined"))
                                        callback.messageNotDefined(result);
                                    else
                                        callback.unknownService(result);

                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            // Here the diagnostic log is written before nullResponse, the opposite
                            // order to getInAppCampaignState.
                            logResponse("getInvitationLink", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Fetches the reward list. As in getInAppCampaignState, the token parameter is the private key
     * and this.token is the shared token. Code 0 is success and 1002 is campaignFinished.
     */
    public void getRewardList(String deviceId, String token, final RewardListCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("getRewardList", logString);
        Timber.e("getRewardList.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        // Same constant params entry as the campaign-state request, sent beside the device id.
        data.put("params", "params");
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        // The parameter token is placed here as privateKey, while the field of the same name goes
        // into the call below.
        data.put("privateKey", token);

        String clientData = createJsonData("getRewardList", data);
        vas3gAPI.postGetRewardList(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getRewardList", null);
                        callback.nullResponse();

                    } else {
                        // Parsed directly into RewardList, so the list and the code come out of
                        // the same decrypted object.
                        RewardList result = convertResponse("getRewardList", response.body(), RewardList.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result);
                                    break;
                                // 1002 marks an ended campaign, the same code checkInvite and
                                // claimReward map to campaignFinished.
                                case 1002:
                                    callback.campaignFinished(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            logResponse("getRewardList", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Starts an on-demand charge of price for phoneIdentifier. confirmOdCharging sends the same
     * fields plus an otp. Code 0 is success and 412 is subscriptionDoesNotExist.
     */
    public void sendOdCharging(String phoneIdentifier, String deviceId, String price, String privateKey, final SendOdChargingCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The phone identifier and price are logged in clear.
        final String logString = "phoneIdentifier<" + phoneIdentifier + "> " +
                "deviceId<" + deviceId + "> " +
                "price<" + price + "> " +
                "privateKey<***>";

        logRequest("sendOdCharging", logString);
        Timber.e("sendOdCharging.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("params", "params");
        data.put("phoneIdentifier", phoneIdentifier);
        data.put("deviceId", deviceId);
        // price is passed through as a string and never parsed here, so its format is whatever the
        // caller supplies.
        data.put("price", price);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action send-od-charging.
        String clientData = createJsonData("send-od-charging", data);
        vas3gAPI.postSendOdCharging(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("sendOdCharging", null);
                        callback.nullResponse();
                    } else {
                        Result result = convertResponse("sendOdCharging", response.body(), Result.class);

                        // Reported to RateAPIServices before branching, as in signOut. The result
                        // of the report is not used.
                        RateAPIServices.visitAsync(appContext
                                , "sendOdCharging"
                                , result == null ? "null" : result.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                    }
                                });

                        if (result != null) {

                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result);
                                    break;
                                // 412 here selects subscriptionDoesNotExist, while
                                // getInvitationCode and claimReward map the same code to
                                // notSubscribed.
                                case 412:
                                    callback.subscriptionDoesNotExist(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            // As in the other charge call, a reply that cannot be decoded is
                            // reported only as nullResponse, with no code to inspect.
                            callback.nullResponse();
                            logResponse("sendOdCharging", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }

                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Sends the one-time password for a charge along with the same phoneIdentifier, deviceId and
     * price as sendOdCharging, and maps codes exactly as that method does.
     */
    public void confirmOdCharging(String phoneIdentifier, String deviceId, String otp, String price, String privateKey, final ConfirmOdChargingCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The otp appears in clear in the log string, unlike the private key.
        final String logString = "phoneIdentifier<" + phoneIdentifier + "> " +
                "deviceId<" + deviceId + "> " +
                "otp<" + otp + "> " +
                "price<" + price + "> " +
                "privateKey<***>";

        logRequest("confirmOdCharging", logString);
        Timber.e("confirmOdCharging.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("params", "params");
        data.put("phoneIdentifier", phoneIdentifier);
        data.put("deviceId", deviceId);
        // The otp travels inside the encrypted envelope together with the price.
        data.put("otp", otp);
        data.put("price", price);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action confirm-od-charging.
        String clientData = createJsonData("confirm-od-charging", data);
        vas3gAPI.postConfirmOdCharging(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("confirmOdCharging", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("confirmOdCharging", response.body(), Result.class);

                        // Every reply, decoded or not, is reported to RateAPIServices under the
                        // name confirmOdCharging.
                        RateAPIServices.visitAsync(appContext
                                , "confirmOdCharging"
                                , result == null ? "null" : result.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (result != null) {

                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result);
                                    break;
                                // 412 again selects subscriptionDoesNotExist, matching the first
                                // charge step.
                                case 412:
                                    callback.subscriptionDoesNotExist(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            callback.nullResponse();
                            logResponse("confirmOdCharging", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }

                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Fetches a leaderboard of the given size for a period chosen by Vas3gTimeType, whose id
     * string is sent as timeType. Code 0 is success, -2 means no leaderboard, and 503 is
     * invalidPhoneIdentifier.
     */
    public void getLeaderBoardByTime(String deviceId, String phoneNumber, String size, Vas3gTimeType vas3gTimeType, String privateKey, final LeaderBoardCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // vas3gTimeType must not be null. Its id is read here, before anything is sent, so a null
        // throws in the caller's thread and no callback runs.
        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "size<" + size + "> " +
                "vas3gTimeType<" + vas3gTimeType.id + "> " +
                "privateKey<***>";

        logRequest("getLeaderBoardByTime", logString);
        Timber.e("getLeaderBoardByTime.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        // size is sent as a string, so the caller formats the number.
        data.put("size", size);
        data.put("timeType", vas3gTimeType.id);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action get-leaderboard-by-time.
        String clientData = createJsonData("get-leaderboard-by-time", data);
        vas3gAPI.postGetLeaderboardByTime(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getLeaderBoardByTime", null);
                        callback.nullResponse();

                    } else {
                        // Parsed into LeaderBoard, the same type getLeaderBoard uses, so both
                        // methods share one callback interface.
                        LeaderBoard leaderBoard = convertResponse("getLeaderBoardByTime", response.body(), LeaderBoard.class);

                        if (leaderBoard != null) {

                            switch (leaderBoard.getCode()) {
                                case 0:
                                    callback.success(leaderBoard);
                                    break;
                                // -2 selects noLeaderBoard. Negative codes are matched like any
                                // other int.
                                case -2:
                                    callback.noLeaderBoard(leaderBoard);
                                    break;
                                // 503 selects invalidPhoneIdentifier even though this request
                                // carries phoneNumber rather than phoneIdentifier.
                                case 503:
                                    callback.invalidPhoneIdentifier(leaderBoard);
                                    break;
                                case 403:
                                    callback.permissionDenied(leaderBoard);
                                    break;
                                case 404:
                                    callback.unknownService(leaderBoard);
                                    break;
                                default:
                                    callback.unExpectedError(leaderBoard.getMessage(), leaderBoard);
                            }

                        } else {
                            logResponse("getLeaderBoardByTime", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Same as getLeaderBoardByTime, except that the period is given by the fromDate and toDate
     * strings, which are sent unchanged. The code mapping is identical.
     */
    public void getLeaderBoard(String deviceId, String phoneNumber, String size, String fromDate, String toDate, String privateKey, final LeaderBoardCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "size<" + size + "> " +
                "fromDate<" + fromDate + "> " +
                "toDate<" + toDate + "> " +
                "privateKey<***>";

        logRequest("getLeaderBoard", logString);
        Timber.e("getLeaderBoard.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        data.put("size", size);
        // Dates are forwarded as supplied. No format or order between fromDate and toDate is
        // checked here.
        data.put("fromDate", fromDate);
        data.put("toDate", toDate);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action get-leaderboard.
        String clientData = createJsonData("get-leaderboard", data);
        vas3gAPI.postGetLeaderboard(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getLeaderBoard", null);
                        callback.nullResponse();

                    } else {
                        LeaderBoard leaderBoard = convertResponse("getLeaderBoard", response.body(), LeaderBoard.class);

                        if (leaderBoard != null) {

                            switch (leaderBoard.getCode()) {
                                case 0:
                                    callback.success(leaderBoard);
                                    break;
                                // -2 again selects noLeaderBoard, so a caller can reuse one
                                // LeaderBoardCallback for both leaderboard methods.
                                case -2:
                                    callback.noLeaderBoard(leaderBoard);
                                    break;
                                case 503:
                                    callback.invalidPhoneIdentifier(leaderBoard);
                                    break;
                                case 403:
                                    callback.permissionDenied(leaderBoard);
                                    break;
                                case 404:
                                    callback.unknownService(leaderBoard);
                                    break;
                                default:
                                    callback.unExpectedError(leaderBoard.getMessage(), leaderBoard);
                            }

                        } else {
                            logResponse("getLeaderBoard", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Sends invitationCode together with the phone and device. Code 0 gives success with the
     * server message; 411 and 412 both mean notSubscribed.
     */
    public void getInvitationCode(String phoneNumber, String deviceId, String invitationCode, String privateKey, final InvitationCodeCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The invitation code is logged in clear.
        final String logString = "phoneNumber<" + phoneNumber + "> " +
                "deviceId<" + deviceId + "> " +
                "invitationCode<" + invitationCode + "> " +
                "privateKey<***>";

        logRequest("getInvitationCode", logString);
        Timber.e("getInvitationCode.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("phoneNumber", phoneNumber);
        data.put("deviceId", deviceId);
        data.put("invitationCode", invitationCode);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action get-invitation-code.
        String clientData = createJsonData("get-invitation-code", data);
        vas3gAPI.postGetInvitationCode(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("getInvitationCode", null);
                        callback.nullResponse();
                    } else {
                        Result result = convertResponse("getInvitationCode", response.body(), Result.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 411:
                                // 411 falls through to 412, so both select notSubscribed.
                                case 412:
                                    callback.notSubscribed(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            logResponse("getInvitationCode", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }

                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Fetches a server message by messageCode. Success is 101 and hands the message text to the
     * callback. 404 is split into messageNotDefined and unknownService by its normalised message,
     * as in getInvitationLink.
     */
    public void getMessage(String deviceId, String messageCode, String privateKey, final MessageCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "messageCode<" + messageCode + "> " +
                "privateKey<***>";

        logRequest("getMessage", logString);
        Timber.e("getMessage.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        // The message code is sent as given. The server decides whether it is defined, and answers
        // 404 with that message when it is not.
        data.put("messageCode", messageCode);
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        String clientData = createJsonData("getMessage", data);
        vas3gAPI.postGetMessage(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getMessage", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("getMessage", response.body(), Result.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                // 101 is success for this action, as it is for getInvitationLink
                                // and getBanner.
                                case 101:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    // For example, "message not defined" becomes messagenotdefined
                                    // after lower-casing and space removal, so it matches. Text
                                    // that differs in any other way goes to unknownService.
                                    if (result.getMessage().toLowerCase().replaceAll(" ", "").equals("messagenotdefined"))
                                        callback.messageNotDefined(result);
                                    else
                                        callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }
                        } else {
                            logResponse("getMessage", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Fetches banner content. The token parameter is the private key and shadows the field. Codes
     * are handled exactly as in getMessage, with 101 for success.
     */
    public void getBanner(String deviceId, String token, final BannerCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("getBanner", logString);
        Timber.e("getBanner.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        // Same constant params entry as the reward and campaign requests.
        data.put("params", "params");
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", token);

        String clientData = createJsonData("getBanner", data);
        // The shared this.token goes first; the shadowing parameter is already in the payload.
        vas3gAPI.postGetBanner(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getBanner", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("getBanner", response.body(), Result.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                case 101:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    // A 404 whose message is null throws during normalisation, and
                                    // the outer catch then reports unExpectedError with no entity.
                                    if (result.getMessage().toLowerCase().replaceAll(" ", "").equals("messagenotdefined"))
                                        callback.messageNotDefined(result);
                                    else
                                        callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            logResponse("getBanner", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Checks whether deviceId is authenticated and sends oneSignalId along. Code 0 caches the
     * returned phone number and passes isAuthenticated() through, so 0 alone does not mean
     * authenticated. -1 reports authenticated(false), and 402 and 423 add paymentRequired and
     * notSubscribed.
     */
    public void authenticate(String deviceId, String oneSignalId, String privateKey, final AuthenticationCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "oneSignalId<" + oneSignalId + "> " +
                "privateKey<***>";

        logRequest("authenticate", logString);
        Timber.e("authenticate.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        // oneSignalId is sent as given, and the log shows it in clear.
        data.put("oneSignalId", oneSignalId);
        data.put("privateKey", privateKey);

        // Uses the action authenticate.
        String clientData = createJsonData("authenticate", data);
        vas3gAPI.postAuthenticate(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("authenticate", null);
                        callback.nullResponse();

                    } else {
                        Vas3gService vas3gService = convertResponse("authenticate", response.body(), Vas3gService.class);

                        RateAPIServices.visitAsync(appContext
                                , "authenticate"
                                , vas3gService == null ? "null" : vas3gService.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (vas3gService != null) {
                            // The whole parsed reply is written to the error log on every
                            // authentication, whether or not dev mode is on.
                            Timber.e("authenticate.onResponse: vas3gService<" + new Gson().toJson(vas3gService) + ">");

                            switch (vas3gService.getCode()) {
                                // -1 is a definite not-authenticated answer and goes to the same
                                // callback as code 0, but with false.
                                case -1:
                                    callback.authenticated(false, vas3gService);
                                    break;
                                case 0:
                                    // The phone number is cached before the callback runs, even
                                    // when isAuthenticated() returns false.
                                    vas3GCache.setCellNumber(vas3gService.getPhoneNumber());
                                    callback.authenticated(vas3gService.isAuthenticated(), vas3gService);
                                    break;
                                // 402 selects paymentRequired and 423 selects notSubscribed.
                                // Neither code is mapped by any other method here.
                                case 402:
                                    callback.paymentRequired(vas3gService);
                                    break;
                                case 403:
                                    callback.permissionDenied(vas3gService);
                                    break;
                                case 404:
                                    callback.unknownService(vas3gService);
                                    break;
                                case 423:
                                    callback.notSubscribed(vas3gService);
                                    break;
                                default:
                                    callback.unExpectedError(vas3gService.getMessage(), vas3gService);
                            }

                        } else {
                            // A reply that cannot be decoded leaves the cache unchanged.
                            logResponse("authenticate", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Sends an activation code for the device. 101 caches the phone number and calls success, and
     * 102 calls wrongCode. A 403 whose normalised message is invaliddeviceid calls
     * invalidDeviceId. If the reply cannot be decoded, nullResponse is followed by injecting the
     * activation page into callerActivity.
     */
    public void activate(final Activity callerActivity, final String code, String deviceId, String privateKey, final ActivationCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The referral code is read from the cache once, when the request is built, so a value
        // stored later is not sent with this request.
        String socialId = this.vas3GCache.getReferralCode();

        // The code is logged in clear; the social value is not part of this log string.
        final String logString = "code<" + code + "> " +
                "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("activate", logString);
        Timber.e("activate.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("code", code);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);
        // Sent under the key social, the same key confirmOTP and activateByPhone use for the
        // cached referral code.
        data.put("social", socialId);

        String clientData = createJsonData("activate", data);
        vas3gAPI.postActivate(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("activate", null);
                        callback.nullResponse();

                    } else {
                        ParticipantActivation participantActivation = convertResponse("activate", response.body(), ParticipantActivation.class);

                        RateAPIServices.visitAsync(appContext
                                , "activate"
                                , participantActivation == null ? "null" : participantActivation.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (participantActivation != null) {
                            switch (participantActivation.getCode()) {
                                case 101:
                                    // 101 rather than 0 is success here. The phone number is
                                    // cached before success runs.
                                    vas3GCache.setCellNumber(participantActivation.getPhoneNumber());
                                    callback.success(participantActivation);
                                    break;
                                // 102 selects wrongCode, a case activateByHeader does not have.
                                case 102:
                                    callback.wrongCode(participantActivation);
                                    break;
                                case 403:
                                    String message = participantActivation.getMessage();

                                    // The message is normalised by lower-casing and removing
                                    // spaces, so "Invalid Device Id" matches. A null message
                                    // throws and ends in unExpectedError.
                                    if (message.toLowerCase().replaceAll(" ", "").equals("invaliddeviceid")) {
                                        callback.invalidDeviceId(participantActivation);
                                    } else {
                                        callback.permissionDenied(participantActivation);
                                    }
                                    break;
                                case 404:
                                    callback.unknownService(participantActivation);
                                    break;
                                default:
                                    callback.unExpectedError(participantActivation.getMessage(), participantActivation);
                            }
                        } else {
                            logResponse("activate", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                            // Injection happens only on this path, after nullResponse. A
                            // successful activation here does not inject.
                            mainDelegate.inject(callerActivity, Vas3G.Page.ActivationPage);
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Activates with phoneNumber and deviceId passed as direct arguments of the Retrofit call
     * instead of in an encrypted envelope. The reply is parsed straight into ParticipantActivation
     * without decryption. Outcomes match activate, except that 102 has no own branch and no page
     * is injected.
     */
    public void activateByHeader(String phoneNumber, String deviceId, String privateKey, final ActivationByHeaderCallback callback) {

        final String logString = "phoneNumber<" + phoneNumber + "> " +
                "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("activateByHeader", logString);
        Timber.e("activateByHeader.request: " + logString);


        // No requestId or requestTime is generated, and no RateAPIServices visit is reported for
        // this call.
        vas3gAPI.activateByHeader(this.token, phoneNumber, deviceId).enqueue(new Callback<ParticipantActivation>() {

            @Override
            public void onResponse(Call<ParticipantActivation> call, Response<ParticipantActivation> response) {
                // The reply is logged before any check. A null Response is logged as the JSON
                // null.
                logResponse("activateByHeader", new Gson().toJson(response == null ? null : response.body()));
                try {

                    if (response == null) {
                        callback.nullResponse();

                    } else {
                        // body() is null for an HTTP error status, which leads to nullResponse
                        // below.
                        ParticipantActivation participantActivation = response.body();

                        if (participantActivation != null) {
                            switch (participantActivation.getCode()) {
                                // Code 101 caches the phone number exactly as activate does.
                                case 101:
                                    vas3GCache.setCellNumber(participantActivation.getPhoneNumber());
                                    callback.success(participantActivation);
                                    break;
                                case 403:
                                    String message = participantActivation.getMessage();

                                    // Same normalisation as activate: lower-cased, spaces removed,
                                    // then compared with invaliddeviceid.
                                    if (message.toLowerCase().replaceAll(" ", "").equals("invaliddeviceid"))
                                        callback.invalidDeviceId(participantActivation);
                                    else
                                        callback.permissionDenied(participantActivation);

                                    break;
                                case 404:
                                    callback.unknownService(participantActivation);
                                    break;
                                default:
                                    callback.unExpectedError(participantActivation.getMessage(), participantActivation);
                            }

                        } else {
                            // Here a null entity can only come from an absent body, because no
                            // decryption step runs.
                            logResponse("activateByHeader", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<ParticipantActivation> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });

    }

    /**
     * Asks the server for the phone number tied to deviceId. Success is code 200 and passes the
     * message text and the Result to the callback. -1 with the normalised message invalidmsisdn
     * selects invalidMsisdn.
     */
    public void getPhone(String deviceId, String privateKey, final GetPhoneCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("getPhone", logString);
        Timber.e("getPhone.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action getPhone.
        String clientData = createJsonData("getPhone", data);
        vas3gAPI.postGetPhone(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getPhone", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("getPhone", response.body(), Result.class);

                        if (result != null) {
                            switch (result.getCode()) {
                                // 200 is success for this action only. A 0 or 101 would reach
                                // unExpectedError.
                                case 200:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case -1:
                                    // For example, "Invalid MSISDN" becomes invalidmsisdn and
                                    // selects invalidMsisdn. Any other -1 message goes to
                                    // unExpectedError.
                                    if (result.getMessage().toLowerCase().replaceAll(" ", "").equals("invalidmsisdn"))
                                        callback.invalidMsisdn(result);
                                    else
                                        callback.unExpectedError(result.getMessage(), result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }
                        } else {
                            logResponse("getPhone", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Confirms the OTP sent to phoneIdentifier, with the cached referral code as social and the
     * instance's event. On code 0 it adds two user tags, injects the activation page only if
     * isSuccess() is true, then calls success. So code 0 with isSuccess() false still reaches
     * success, but without the page.
     */
    public void confirmOTP(final Activity callerActivity, final String phoneIdentifier, String deviceId, String otp, String privateKey, final ConfirmOTPCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());
        // The referral code is read once, at request time, as in activate.
        String socialId = this.vas3GCache.getReferralCode();

        // The otp, event and social values are all logged in clear. Only the private key is
        // masked.
        final String logString = "phoneIdentifier<" + phoneIdentifier + "> " +
                "deviceId<" + deviceId + "> " +
                "otp<" + otp + "> " +
                "event<" + event + "> " +
                "privateKey<***> " +
                "social<" + socialId + ">";

        logRequest("confirmOTP", logString);
        Timber.e("confirmOTP.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("phoneIdentifier", phoneIdentifier);
        data.put("deviceId", deviceId);
        data.put("otp", otp);
        // event comes from the constructor, not from the caller, and is sent only by this request.
        data.put("event", event);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);
        data.put("social", socialId);

        // Uses the action confirm-otp.
        String clientData = createJsonData("confirm-otp", data);
        vas3gAPI.postConfirmOtp(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("confirmOTP", null);
                        callback.nullResponse();

                    } else {
                        ConfirmOTP confirmOTP = convertResponse("confirmOTP", response.body(), ConfirmOTP.class);

                        RateAPIServices.visitAsync(appContext
                                , "confirmOTP"
                                , confirmOTP == null ? "null" : confirmOTP.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (confirmOTP != null) {

                            switch (confirmOTP.getCode()) {
                                case 0:

                                    // Two tags are set: confirm-otp with value 1, and status with
                                    // value confirm-otp. Both are sent asynchronously with ignored
                                    // results and do not hold back the callback.
                                    RateAPIServices.addUserTagAsync(appContext, "confirm-otp", "1", new AddUserTagCallback() {
                                        @Override
                                        public void onResponse(ResponseDto<Boolean> responseDto) {
                                            return;
                                        }
                                    });

                                    // This overwrites the same status tag that getOTPCode sets to
                                    // get-otp, as far as RateAPIServices keeps one value per tag.
                                    RateAPIServices.addUserTagAsync(appContext, "status", "confirm-otp", new AddUserTagCallback() {
                                        @Override
                                        public void onResponse(ResponseDto<Boolean> responseDto) {
                                            return;
                                        }
                                    });

                                    // Injection comes before success, so the page is already in
                                    // place when the caller reacts.
                                    if (confirmOTP.isSuccess()) {
                                        mainDelegate.inject(callerActivity, Vas3G.Page.ActivationPage);
                                    }

                                    callback.success(confirmOTP);
                                    break;
                                // The non-zero codes skip the tags and the injection entirely.
                                case 403:
                                    callback.permissionDenied(confirmOTP);
                                    break;
                                case 404:
                                    callback.unknownService(confirmOTP);
                                    break;
                                default:
                                    callback.unExpectedError(confirmOTP.getMessage(), confirmOTP);
                            }

                        } else {
                            logResponse("confirmOTP", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Activates by phone number, sending oneSignalId and the cached referral code. On 101 it
     * caches the phone number, calls success, then injects the activation page, the reverse order
     * of confirmOTP. 102, 403 and 404 are handled as in activate, but a reply that cannot be
     * decoded does not inject a page here.
     */
    public void activateByPhone(final Activity callerActivity, final String phoneNumber, String deviceId, String oneSignalId, String privateKey, final ActivationByPhoneCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());
        // Read once from the cache when the request is built.
        String socialId = this.vas3GCache.getReferralCode();

        final String logString = "phoneNumber<" + phoneNumber + "> " +
                "deviceId<" + deviceId + "> " +
                "oneSignalId<" + oneSignalId + "> " +
                "privateKey<***> " +
                "social<" + socialId + ">";

        logRequest("activateByPhone", logString);
        Timber.e("activateByPhone.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("phoneNumber", phoneNumber);
        data.put("deviceId", deviceId);
        data.put("oneSignalId", oneSignalId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);
        data.put("social", socialId);

        // Uses the action activateByPhone.
        String clientData = createJsonData("activateByPhone", data);
        vas3gAPI.postActivateByPhone(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("activateByPhone", null);
                        callback.nullResponse();

                    } else {
                        ParticipantActivation participantActivation = convertResponse("activateByPhone", response.body(), ParticipantActivation.class);

                        RateAPIServices.visitAsync(appContext
                                , "activateByPhone"
                                , participantActivation == null ? "null" : participantActivation.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (participantActivation != null) {
                            switch (participantActivation.getCode()) {
                                case 101:
                                    vas3GCache.setCellNumber(participantActivation.getPhoneNumber());
                                    callback.success(participantActivation);
                                    // The page is injected after success, so the callback runs
                                    // before the page appears. An exception thrown by success
                                    // skips the injection.
                                    mainDelegate.inject(callerActivity, Vas3G.Page.ActivationPage);
                                    break;
                                case 102:
                                    callback.wrongCode(participantActivation);
                                    break;
                                case 403:
                                    String message = participantActivation.getMessage();

                                    // Same normalisation as activate, so "Invalid Device Id"
                                    // selects invalidDeviceId.
                                    if (message.toLowerCase().replaceAll(" ", "").equals("invaliddeviceid")) {
                                        callback.invalidDeviceId(participantActivation);
                                    } else {
                                        callback.permissionDenied(participantActivation);
                                    }
                                    break;
                                case 404:
                                    callback.unknownService(participantActivation);
                                    break;
                                default:
                                    callback.unExpectedError(participantActivation.getMessage(), participantActivation);
                            }
                        } else {
                            // Unlike activate, an undecodable reply here reports nullResponse
                            // without injecting the page.
                            logResponse("activateByPhone", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Asks whether this app version must be updated. success(true) is given only when the server
     * marks the update as forced and appVersionCode is below its version code. Installed 41
     * against server 42 with force set yields true; 42 against 42, or force unset, yields false.
     */
    public void needsForceUpdate(String deviceId, String privateKey, final ForceUpdateCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("needsForceUpdate", logString);
        Timber.e("needsForceUpdate.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        // The platform is always sent as the literal android.
        data.put("platform", "android");
        data.put("deviceId", deviceId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // The action is isForceUpdate, and it goes through postNewAction, the only call here that
        // uses that endpoint.
        String clientData = createJsonData("isForceUpdate", data);
        vas3gAPI.postNewAction(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {
            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("needsForceUpdate", null);
                        callback.nullResponse();

                    } else {
                        ForceUpdate forceUpdate = convertResponse("needsForceUpdate", response.body(), ForceUpdate.class);

                        // Every reply is reported to RateAPIServices before the version check.
                        RateAPIServices.visitAsync(appContext
                                , "needsForceUpdate"
                                , forceUpdate == null ? "null" : forceUpdate.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (forceUpdate != null) {

                            switch (forceUpdate.getCode()) {
                                // -1 and 200 share one branch, so both end in success. The boolean
                                // depends only on the force flag and the version comparison.
                                case -1:
                                case 200:
                                    // Both versions go to the error log on every check, whether or
                                    // not dev mode is on.
                                    Timber.e("onResponse: BuildConfig.VERSION_CODE<" + appVersionCode + "> version<" + forceUpdate.getVersionCode() + ">");
                                    // The comparison is strict: equal versions never force an
                                    // update, even with the force flag set.
                                    if (forceUpdate.isForce() && appVersionCode < forceUpdate.getVersionCode())
                                        callback.success(true, forceUpdate);
                                    else
                                        callback.success(false, forceUpdate);
                                    break;
                                case 403:
                                    callback.permissionDenied(forceUpdate);
                                    break;
                                case 404:
                                    callback.unknownService(forceUpdate);
                                    break;
                                default:
                                    callback.unExpectedError(forceUpdate.getMessage(), forceUpdate);
                            }

                        } else {
                            logResponse("needsForceUpdate", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Requests a one-time password for phoneNumber. Code 0 adds the get-otp tags and calls
     * success; 408 selects subscribedBefore and 410 selects multipleRequest.
     */
    public void getOTPCode(String phoneNumber, String deviceId, String oneSignalId, String privateKey, final OtpCodeCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The phone number and oneSignalId are logged in clear.
        final String logString = "phoneNumber<" + phoneNumber + "> " +
                "deviceId<" + deviceId + "> " +
                "oneSignalId<" + oneSignalId + "> " +
                "privateKey<***>";

        logRequest("getOTPCode", logString);
        Timber.e("getOTPCode.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("phoneNumber", phoneNumber);
        data.put("deviceId", deviceId);
        data.put("oneSignalId", oneSignalId);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action get-otp-code. confirmOTP later sends the password back with the action
        // confirm-otp.
        String clientData = createJsonData("get-otp-code", data);
        vas3gAPI.postGetOtpCode(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {
                    if (response == null) {
                        logResponse("getOTPCode", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("getOTPCode", response.body(), Result.class);

                        RateAPIServices.visitAsync(appContext
                                , "getOTPCode"
                                , result == null ? "null" : result.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (result != null) {
                            switch (result.getCode()) {
                                case 0:
                                    // Sets the tag get-otp to 1 and the status tag to get-otp.
                                    // Both are sent asynchronously, and their results are ignored.
                                    RateAPIServices.addUserTagAsync(appContext, "get-otp", "1", new AddUserTagCallback() {
                                        @Override
                                        public void onResponse(ResponseDto<Boolean> responseDto) {
                                            return;
                                        }
                                    });

                                    RateAPIServices.addUserTagAsync(appContext, "status", "get-otp", new AddUserTagCallback() {
                                        @Override
                                        public void onResponse(ResponseDto<Boolean> responseDto) {
                                            return;
                                        }
                                    });

                                    // success runs after both tag requests have been enqueued, not
                                    // after they finish.
                                    callback.success(result.getMessage(), result);
                                    break;
                                // 408 selects subscribedBefore. The code is mapped only in this
                                // method.
                                case 408:
                                    callback.subscribedBefore(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                // 410 selects multipleRequest, the same callback claimReward uses
                                // for an active session.
                                case 410:
                                    callback.multipleRequest(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }
                        } else {
                            logResponse("getOTPCode", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }

                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Checks the invite state for the device and phone. Code 0 is success, 1002 is
     * campaignFinished, and 503 is invalidPhoneIdentifier.
     */
    public void checkInvite(String deviceId, String phoneNumber, String privateKey, final CheckInviteCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "privateKey<***>";

        logRequest("checkInvite", logString);
        Timber.e("checkInvite.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action checkInvite, with no RateAPIServices visit report.
        String clientData = createJsonData("checkInvite", data);
        vas3gAPI.postCheckInvite(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("checkInvite", null);
                        callback.nullResponse();
                    } else {
                        // Parsed into CheckInvite, which carries its own data beside the code and
                        // message.
                        CheckInvite checkInvite = convertResponse("checkInvite", response.body(), CheckInvite.class);

                        if (checkInvite != null) {
                            switch (checkInvite.getCode()) {
                                case 0:
                                    callback.success(checkInvite);
                                    break;
                                // 1002 is the same ended-campaign code used by getRewardList and
                                // claimReward.
                                case 1002:
                                    callback.campaignFinished(checkInvite);
                                    break;
                                case 503:
                                    callback.invalidPhoneIdentifier(checkInvite);
                                    break;
                                case 403:
                                    callback.permissionDenied(checkInvite);
                                    break;
                                case 404:
                                    callback.unknownService(checkInvite);
                                    break;
                                default:
                                    callback.unExpectedError(checkInvite.getMessage(), checkInvite);
                            }
                        } else {
                            logResponse("checkInvite", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }

                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

    /**
     * Claims rewardCode for the phone. A 503 is split by its normalised message into invalid phone
     * identifier, invalid reward, top-up failure, insufficient balance and active session. 1002
     * and 412 add campaignFinished and notSubscribed.
     */
    public void claimReward(String deviceId, String phoneNumber, String rewardCode, String privateKey, final ClaimRewardCallback callback) {

        String requestId = String.valueOf(UUID.randomUUID());
        String requestTime = String.valueOf(System.currentTimeMillis());

        // The reward code is logged in clear.
        final String logString = "deviceId<" + deviceId + "> " +
                "phoneNumber<" + phoneNumber + "> " +
                "rewardCode<" + rewardCode + "> " +
                "privateKey<***>";

        logRequest("claimReward", logString);
        Timber.e("claimReward.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        data.put("phoneNumber", phoneNumber);
        data.put("rewardCode", rewardCode);
        data.put("requestId", requestId);
        data.put("requestTime", requestTime);
        data.put("privateKey", privateKey);

        // Uses the action claimReward.
        String clientData = createJsonData("claimReward", data);
        vas3gAPI.postClaimReward(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("claimReward", null);
                        callback.nullResponse();

                    } else {
                        Result result = convertResponse("claimReward", response.body(), Result.class);

                        if (result != null) {

                            switch (result.getCode()) {
                                case 0:
                                    callback.success(result.getMessage(), result);
                                    break;
                                case 503:
                                    // The message is lower-cased and stripped of spaces but not of
                                    // underscores or dots. So "Insufficient Balance." and
                                    // "INSUFFICIENT_BALANCE" both match, while "Insufficient
                                    // Balance" without the dot matches no case and reaches
                                    // unExpectedError. A null message throws and ends in the outer
                                    // catch.
                                    switch (result.getMessage().toLowerCase().replaceAll(" ", "")) {
                                        case "invalidphoneidentifier":
                                            callback.invalidPhoneIdentifier(result);
                                            break;
                                        case "invalidreward":
                                            callback.invalidReward(result);
                                            break;
                                        case "topupfailed":
                                            callback.topUpFailed(result);
                                            break;
                                        case "insufficientbalance.":
                                        case "insufficient_balance":
                                            callback.insufficientBalance(result);
                                            break;
                                        // Both spellings of an active session select
                                        // multipleRequest.
                                        case "activesession":
                                        case "active_session":
                                            callback.multipleRequest(result);
                                            break;
                                        // An unrecognised 503 message still passes the server's
                                        // original text, not the normalised one.
                                        default:
                                            callback.unExpectedError(result.getMessage(), result);
                                    }
                                    // This break ends the outer 503 case. Without it, a 503 would
                                    // also run the 1002 branch.
                                    break;
                                case 1002:
                                    callback.campaignFinished(result);
                                    break;
                                // 412 selects notSubscribed here, as in getInvitationCode.
                                case 412:
                                    callback.notSubscribed(result);
                                    break;
                                case 403:
                                    callback.permissionDenied(result);
                                    break;
                                case 404:
                                    callback.unknownService(result);
                                    break;
                                default:
                                    callback.unExpectedError(result.getMessage(), result);
                            }

                        } else {
                            logResponse("claimReward", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }

                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Fetches this subscriber's referrer code. Code 0 also requires a non-empty code: a null or
     * empty one is reported through unExpectedError with the text Empty ReferrerCode.
     */
    public void getReferrerCode(String phoneNumber, String deviceId, String privateKey, final GetReferrerCodeCallback callback) {

        final String logString = "phoneNumber<" + phoneNumber + "> " +
                "deviceId<" + deviceId + "> " +
                "privateKey<***>";

        logRequest("getReferrerCode", logString);
        Timber.e("getReferrerCode.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("phoneNumber", phoneNumber);
        data.put("deviceId", deviceId);
        data.put("privateKey", privateKey);
        // requestId and requestTime are built inline here, but they are the same fields every
        // other request sends.
        data.put("requestId", String.valueOf(UUID.randomUUID()));
        data.put("requestTime", String.valueOf(System.currentTimeMillis()));

        // Uses the action get-referrer-code.
        String clientData = createJsonData("get-referrer-code", data);
        vas3gAPI.postGetReferrerCode(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("getReferrerCode", null);
                        callback.nullResponse();

                    } else {
                        ReferrerCodeResponse referrerCodeResponse = convertResponse("getReferrerCode", response.body(), ReferrerCodeResponse.class);

                        if (referrerCodeResponse != null) {

                            switch (referrerCodeResponse.getCode()) {
                                case 0:
                                    String referrerCode = referrerCodeResponse.getReferrerCode();
                                    // StringUtils2.isNullOrEmpty decides. Only a code it accepts
                                    // as non-empty reaches success, so the success callback always
                                    // receives a usable code.
                                    if (!StringUtils2.isNullOrEmpty(referrerCode))
                                        callback.success(referrerCode, referrerCodeResponse);
                                    else
                                        callback.unExpectedError("Empty ReferrerCode", referrerCodeResponse);
                                    break;
                                case 403:
                                    callback.permissionDenied(referrerCodeResponse);
                                    break;
                                case 404:
                                    callback.unknownService(referrerCodeResponse);
                                    break;
                                default:
                                    callback.unExpectedError(referrerCodeResponse.getMessage(), referrerCodeResponse);
                            }

                        } else {
                            // nullResponse runs before the diagnostic log here, the same order as
                            // getInAppCampaignState.
                            callback.nullResponse();
                            logResponse("getReferrerCode", "The 'newAction' method is not found: response<" + response.body() + ">");
                        }

                    }
                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }
        });
    }

    /**
     * Ends the subscription for deviceId and phone. Code 0 clears the cache before success, as
     * signOut does. -1 with the normalised message participantnotsubscribed gives notSubscribed.
     */
    public void unSubscribe(String deviceId, String phone, String privateKey, final UnsubscribeCallback callback) {

        final String logString = "deviceId<" + deviceId + "> " +
                "phone<" + phone + "> " +
                "privateKey<***>";

        logRequest("unSubscribe", logString);
        Timber.e("unSubscribe.request: " + logString);

        HashMap<String, String> data = new HashMap<>();
        data.put("deviceId", deviceId);
        // The field is named phone here, not phoneNumber as in the other requests.
        data.put("phone", phone);
        data.put("requestId", String.valueOf(UUID.randomUUID()));
        data.put("requestTime", String.valueOf(System.currentTimeMillis()));
        data.put("privateKey", privateKey);

        // Uses the action unsubscribe.
        String clientData = createJsonData("unsubscribe", data);
        vas3gAPI.postUnsubscribe(this.token, clientData).enqueue(new Callback<UnifiedResponse>() {

            @Override
            public void onResponse(Call<UnifiedResponse> call, Response<UnifiedResponse> response) {
                try {

                    if (response == null) {
                        logResponse("unSubscribe", null);
                        callback.nullResponse();
                    } else {
                        Vas3gService vas3gService = convertResponse("unSubscribe", response.body(), Vas3gService.class);

                        // Every reply is reported to RateAPIServices before branching, including
                        // failures.
                        RateAPIServices.visitAsync(appContext
                                , "unSubscribe"
                                , vas3gService == null ? "null" : vas3gService.toString()
                                , new VisitCallback() {
                                    @Override
                                    public void onResponse(ResponseDto<Boolean> responseDto) {
                                        return;
                                    }
                                });

                        if (vas3gService != null) {
                            switch (vas3gService.getCode()) {
                                case -1:
                                    // For example, "Participant Not Subscribed" becomes
                                    // participantnotsubscribed and selects notSubscribed. Any
                                    // other -1 message goes to unExpectedError.
                                    if (vas3gService.getMessage().toLowerCase().replaceAll(" ", "").equals("participantnotsubscribed"))
                                        callback.notSubscribed(vas3gService);
                                    else
                                        callback.unExpectedError(vas3gService.getMessage(), vas3gService);
                                    break;
                                case 0:
                                    // Cleared before success, so the caller sees no cached phone
                                    // number or referral code afterwards.
                                    vas3GCache.clearCache();
                                    callback.success(vas3gService);
                                    break;
                                case 403:
                                    callback.permissionDenied(vas3gService);
                                    break;
                                case 404:
                                    callback.unknownService(vas3gService);
                                    break;
                                default:
                                    callback.unExpectedError(vas3gService.getMessage(), vas3gService);
                            }

                        } else {
                            // A reply that cannot be decoded leaves the cache untouched.
                            logResponse("unSubscribe", "The 'newAction' method is not found: response<" + response.body() + ">");
                            callback.nullResponse();
                        }
                    }

                } catch (Exception e) {
                    Timber.e("onResponse: error<" + e + ">");
                    e.printStackTrace();
                    callback.unExpectedError("Error<" + e.getMessage() + ">\nResponse<" + new Gson().toJson(response) + ">", null);
                }
            }

            @Override
            public void onFailure(Call<UnifiedResponse> call, Throwable t) {
                Timber.e("onFailure: error<" + t + ">");
                t.printStackTrace();
                callback.connectionFailed();
            }

        });
    }

}
