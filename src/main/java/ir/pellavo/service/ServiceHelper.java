/*
 * Wraps the app's REST API behind Retrofit 1. Each ServiceHelper holds two NinjaService proxies
 * for one base address: a plain one with short timeouts and a gzip one with long timeouts. Every
 * public method forwards its arguments to one of them, with a Callback that Retrofit invokes when
 * the call completes. Five instances are built when the class loads, one per server, so the caller
 * picks the host by picking the getter: getTimeApi().getUnixTime(...) and
 * getInstance().getUnixTime(...) reach different servers. Nearly every request first reads the
 * session token from the stored profile through getToken(), making DataBaseManager's profile the
 * state they all share.
 */
package ir.pellavo.service;

import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.RulesItem;
import ir.pellavo.model.UserMessage;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.CityModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.gcm.GcmMessage;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.DailyPrizeResponse;
import ir.pellavo.model.rest.EnergyResponse;
import ir.pellavo.model.rest.FriendListResponse;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.GcmResponse;
import ir.pellavo.model.rest.GiftCodeResponse;
import ir.pellavo.model.rest.Hint;
import ir.pellavo.model.rest.ImageResponse;
import ir.pellavo.model.rest.LastFriendRequestResponse;
import ir.pellavo.model.rest.LeagueResponse;
import ir.pellavo.model.rest.LoginResponse;
import ir.pellavo.model.rest.LostPasswordResponse;
import ir.pellavo.model.rest.Message;
import ir.pellavo.model.rest.PulledMessage;
import ir.pellavo.model.rest.PurchaseResponse;
import ir.pellavo.model.rest.Question;
import ir.pellavo.model.rest.QuestionRankingResponse;
import ir.pellavo.model.rest.RandomAvatars;
import ir.pellavo.model.rest.RankingResponse;
import ir.pellavo.model.rest.ResultResponse;
import ir.pellavo.model.rest.SearchUserResponse;
import ir.pellavo.model.rest.SendMessageResponse;
import ir.pellavo.model.rest.ServerTime;
import ir.pellavo.model.rest.SplashResponse;
import ir.pellavo.model.rest.UltimateResponse;
import ir.pellavo.model.rest.UploadPhotoResponse;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.rest.WealthyRankingResponse;
import ir.pellavo.model.store.StoreItemsResponse;
import ir.pellavo.model.store.StoreResponse;
import ir.pellavo.model.store.UpdateStoreItemResponse;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Has no public constructor, so the five static instances below are the only ones; each public
 * method only uses the proxies of the instance it is called on.
 */
public class ServiceHelper {
    /**
     * Timeouts are in milliseconds and go to OkHttp with TimeUnit.MILLISECONDS. The first pair is
     * for the plain proxy (20 s read, 15 s connect), the LARGE pair for service_largeREST (80 s
     * read, 60 s connect).
     */
    public static final int READ_TIMEOUT = 20000;
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int LARGE_REST_READ_TIMEOUT = 80000;
    public static final int LARGE_REST_CONNECT_TIMEOUT = 60000;
    /**
     * Request header that plain adapters fill with versionCode + "#" + versionName; for example
     * code 42 and name "1.3" give "42#1.3".
     */
    public static final String APP_VERSION_HEADER = "AppVersion";
    public static final String CONTENT_TYPE = "application/json";
    public static final String ENDPOINT = "http://quizapp.example/";

    private static final String INFO_ENDPOINT = "http://quizapp.example/static";
    private static final String FCM_ENDPOINT = "https://fcm.googleapis.com";
    private static final String TIMESTAMP_ENDPOINT = "http://www.convert-unix-time.com";
    /**
     * Static initialisers run in order at class load, so all five instances, and their ten
     * proxies, exist before any getter can be called.
     */
    private static final ServiceHelper instance = new ServiceHelper(ENDPOINT);
    private static ServiceHelper infoApi = new ServiceHelper(INFO_ENDPOINT);
    private static ServiceHelper fcmApi = new ServiceHelper(FCM_ENDPOINT);
    private static ServiceHelper timeApi = new ServiceHelper(TIMESTAMP_ENDPOINT);
    private static ServiceHelper chatApi = new ServiceHelper("http://chatserver.example:8000/");
    /**
     * Scope values appended to user-info requests by getChatUserInfo and getPlayUserInfo so the
     * server can tell the two contexts apart.
     */
    private final String SCOPE_CHAT = "chat";
    private final String SCOPE_PLAY = "play";
    private final String APPROVE_FRIENDSHIP = "approve";
    private final String REJECT_FRIENDSHIP = "reject";
    private final String BLOCK_FRIENDSHIP = "block";
    private final String SENDED_FRIEND_REQUEST = "sent";
    private final String CHAT = "chat";
    private final String HELP = "help";
    /**
     * service is for ordinary calls, service_largeREST for calls that may be slow or large; both
     * are null only if the constructor got an empty endpoint, which none of the static instances
     * do.
     */
    private NinjaService service, service_largeREST;


    /**
     * Builds both proxies for the same base address up front, so later calls reuse the same
     * OkHttpClient and adapter instead of creating new ones.
     */
    private ServiceHelper(String endPoint) {

        if (!TextUtils.isEmpty(endPoint)) {

            service = createAdapter(endPoint, false).create(NinjaService.class);

            service_largeREST = createAdapter(endPoint, LARGE_REST_READ_TIMEOUT, LARGE_REST_CONNECT_TIMEOUT, true).create(NinjaService.class);
        }

    }

    public static ServiceHelper getInfoApi() {
        return infoApi;
    }

    public static ServiceHelper getGcmApi() {
        return fcmApi;
    }

    public static ServiceHelper getTimeApi() {
        return timeApi;
    }

    public static ServiceHelper getChatApi() {
        return chatApi;
    }

    // Zipped adapters use the gzip client and interceptor; plain ones send the app version header instead.
    private static RestAdapter createAdapter(String endPoint, int read, int connect, boolean useZipper) {
        // A fresh OkHttpClient per adapter, so the timeouts set here affect only this adapter's
        // calls.
        OkHttpClient okhttpclient = new OkHttpClient();
        okhttpclient.setReadTimeout(read, TimeUnit.MILLISECONDS);
        okhttpclient.setConnectTimeout(connect, TimeUnit.MILLISECONDS);
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(endPoint);
        builder.setErrorHandler(new RetrofitErrorHandler());
        if (useZipper) {
            builder.setClient(new GZipClient(new OkClient(okhttpclient)));
            builder.setRequestInterceptor(new GzipInterceptor());
        } else {
            builder.setClient(new OkClient(okhttpclient));
            // Runs for every request on a plain adapter and reads the version from GeneralHelper
            // each time rather than caching it.
            builder.setRequestInterceptor(requestFacade -> requestFacade.addHeader(APP_VERSION_HEADER, String.valueOf(GeneralHelper.getAppVersionCode() + "#" + GeneralHelper.getAppVersionName())));
        }
        // Logging is off, so request and response bodies, including tokens, are not written to the
        // log by Retrofit.
        builder.setLogLevel(RestAdapter.LogLevel.NONE);
        return builder.build();
    }

    /**
     * Convenience overload with the short default timeouts; the constructor uses it for the plain
     * proxy.
     */
    private static RestAdapter createAdapter(String address, boolean useZipper) {
        return createAdapter(address, READ_TIMEOUT, CONNECT_TIMEOUT, useZipper);
    }

    public static ServiceHelper getInstance() {

        return instance;
    }

    /**
     * Any exception while reading the profile or its token is printed and swallowed, and the
     * request is still sent with an empty string in place of the token.
     */
    private String getToken() {
        try {
            return DataBaseManager.getInstance().getProfile().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String getTokenWithoutPerfix() {
        try {

            return DataBaseManager.getInstance().getProfile().getTokenWithoutPrefix();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    public void getCities(Callback<List<CityModel>> callback) {
        service_largeREST.getCities(callback);
    }

    public void getCommonQuestion(Callback<List<RulesItem>> callback) {
        service.getCommonQuestion(callback);
    }

    public void getTimeStamp(Callback<ServerTime> callback) {
        service.getTimeStamp(getToken(), callback);
    }

    /**
     * Both values pass through unchanged; splash data goes over the long-timeout gzip proxy.
     */
    public void getSplashData(int time, String infoKey, Callback<SplashResponse> callback) {
        service_largeREST.getSplashData(getToken(), time, infoKey, callback);
    }

    /**
     * Uses the token stored on the given profile rather than getToken(), so it can update a
     * profile that is not yet the one DataBaseManager returns.
     */
    public void updateProfile(Profile profile, Callback<Object> callback) {
        service.updateProfile(profile.getToken(), profile.getId(), profile.getDisplayName(), profile.getSex(), profile.getAge(), profile.getGCMId(), profile.getStateCode(), profile.getTownName(), callback);
    }

    /**
     * Calls a shorter updateProfile overload that sends only the state and town for the user.
     */
    public void updateProfileLocation(int userId, String state, String town, Callback<Object> callback) {
        service.updateProfile(getToken(), userId, state, town, callback);
    }

    public void updateProfileGcmId(int userId, String gcmId, Callback<Object> callback) {

        service.updateNotificationKeys(getToken(), userId, gcmId, callback);
    }

    public void updateNickName(int userID, String name, Callback<Object> callback) {
        service.updateNickName(getToken(), userID, name, callback);
    }

    public void updateAvatar(int userId, String image, Callback<Object> callback) {
        service.updateAvatar(getToken(), userId, image, callback);
    }

    public void reportUser(int userId, String imageUrl, Callback<Object> callback) {
        service.reportUser(getToken(), userId, imageUrl, callback);
    }

    /**
     * Builds a one-off plain adapter with the long read timeout but the short connect timeout for
     * this multipart upload. An exception while building the file part or adapter is only printed,
     * and the callback is then never invoked.
     */
    public void reportQuestion(int questionId, File file, Callback<Object> callback) {
        String type = "image/*";
        try {
            TypedFile image = new TypedFile(type, file);
            NinjaService myService = createAdapter(ENDPOINT, LARGE_REST_READ_TIMEOUT, CONNECT_TIMEOUT, false).create(NinjaService.class);
            myService.reportQuestion(getToken(), questionId, image, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void lostPassword(String username, Callback<LostPasswordResponse> callback) {
        service.lostPassword(username, callback);
    }

    public void getUserInfo(int id, Callback<UserSerializer> callback) {
        service_largeREST.getUserInfo(getToken(), id, callback);
    }

    /**
     * Unlike getUserInfo, takes the token from the caller and adds the chat scope; getPlayUserInfo
     * does the same with the play scope.
     */
    public void getChatUserInfo(String token, int id, Callback<UserSerializer> callback) {
        service_largeREST.getUserInfo(token, id, SCOPE_CHAT, callback);
    }

    public void getPlayUserInfo(String token, int id, Callback<UserSerializer> callback) {
        service_largeREST.getUserInfo(token, id, SCOPE_PLAY, callback);
    }

    /**
     * Joins ids with '#', for example [3, 7, 12] becomes "3#7#12". The list must be non-empty,
     * because the trailing-separator removal below needs at least one character to delete.
     */
    public void getUsersInfo(List<Integer> idList, Callback<List<UserSerializer>> callback) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer id : idList) {
            stringBuilder.append(String.valueOf(id));
            stringBuilder.append('#');
        }
        // Removes the final '#' appended by the loop.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        service_largeREST.getUsersInfo(getToken(), stringBuilder.toString(), callback);
    }

    public void getCategories(Callback<List<Category>> callback) {
        service_largeREST.getCategories(callback);
    }

    /**
     * NinjaService takes these in a different order from this method: appData, state and town come
     * before sex and age, and rate precedes coin. Keep both lists aligned when adding parameters.
     * vasLogin below reorders the same way.
     */
    public void registerWithPhone(String validationCode, String username, String phone, String fullName, int sex, int age, int coin, int rate, String appData, String state, String town, String versionName, String invitedBy, Callback<LoginResponse> callback) {
        service_largeREST.registerWithPhone(validationCode, username, phone, fullName, appData, state, town, sex, age, rate, coin, versionName, invitedBy, callback);
    }

    public void vasLogin(String username, String phone, String fullName, int sex, int age, int coin, int rate, String appData, String state, String town, String versionName, String invitedBy, Callback<LoginResponse> callback) {
        service_largeREST.vasLogin(username, phone, fullName, appData, state, town, sex, age, rate, coin, versionName, invitedBy, callback);
    }

    /**
     * Forwards the arguments in the same order except that rate is passed before coin.
     */
    public void registerWithGoogle(String username, String token, String firstName, String lastName, String state, String town, String coordinate, int sex, int age, int coin, int rate, String nickName, String avatarLink, String gUserId, String invitedBy, String appData, String versionName, Callback<UserSerializer> callback) {
        service_largeREST.registerWithGoogle(username, token, firstName, lastName, state, town, coordinate, sex, age, rate, coin, nickName, avatarLink, gUserId, invitedBy, appData, versionName, callback);
    }

    public void sendValidationCode(String phoneNumber, Callback<Object> callback) {
        service.sendValidationCode(phoneNumber, callback);
    }

    /**
     * Passes null for the size, up and down values; getResultMonthRanking below is the variant
     * that supplies them.
     */
    public void getRanking(Callback<RankingResponse> callback) {
        service.getRanking(getToken(), null, null, null, callback);
    }

    public void getMonthRanking(Callback<RankingResponse> callback) {
        service.getMonthRanking(getToken(), null, null, null, callback);
    }

    public void getQuestionRanking(int size, Callback<QuestionRankingResponse> callback) {
        service.getQuestionsRanking(getToken(), size, callback);
    }

    public void getWealthyRanking(int size, Callback<WealthyRankingResponse> callback) {
        service.getWealthyRanking(getToken(), size, callback);
    }

    public void getLeagueRanking(int id, Callback<RankingResponse> callback) {
        service.getLeagueRanking(getToken(), id, callback);
    }

    public void getResultMonthRanking(int size, int up, int down, Callback<RankingResponse> callback) {
        service.getMonthRanking(getToken(), size, up, down, callback);
    }

    public void joinLeague(int id, Callback<LeagueResponse> callback) {
        service.joinLeague(getToken(), id, callback);
    }

    public void checkUserJoinedLeague(int id, Callback<LeagueResponse> callback) {
        service.checkUserJoinedLeague(getToken(), id, callback);
    }

    /**
     * categoryId is boxed and may be null; the long-timeout proxy is used for fetching question
     * sets.
     */
    public void getRandomWords(Integer categoryId, String roomId, Callback<List<Question>> callback) {
        service_largeREST.getRandomWords(getToken(), categoryId, roomId, callback);
    }

    public void getMessage(Callback<ArrayList<PulledMessage>> callback) {
        service.getMessage(getToken(), callback);
    }

    public void sendUserAppDate(String appData, Callback<Object> callback) {
        service_largeREST.updateAppDate(getToken(), appData, callback);
    }

    /**
     * Overload for sending app data with an explicit token, for use before the stored profile
     * holds one.
     */
    public void sendUserAppDate(String token, String appData, Callback<Object> callback) {
        service_largeREST.updateAppDate(token, appData, callback);
    }

    /**
     * Passes the authorization value and content type as arguments instead of relying on adapter
     * defaults; the plain adapter still adds the AppVersion header.
     */
    public void sendGcmNotification(GcmMessage gcmMessage, Callback<GcmResponse> callback) {
        service.sendGcmChat("key=YOUR_FCM_SERVER_KEY", "application/json", gcmMessage, callback);
    }

    public void sendEmail(String subject, String description, String extraData, Callback<Response> callback) {
        service.sendEmail(getToken(), subject, description, extraData, callback);

    }

    public void logout(Callback<Response> callback) {
        service.logout(getToken(), callback);
    }

    public void removeUser(Callback<Response> callback) {
        service.removeUser(getToken(), callback);
    }

    public void getUserCoin(Callback<CoinResponse> callback) {
        service.getUserCoin(getToken(), callback);
    }

    /**
     * Reads the profile email before the try block, so a failure there reaches the caller. The
     * coin amount and sign are encoded together with that email by EncodeUtils and sent as one
     * string.
     */
    public void addUserCoin(String coin, boolean isNegative, Callback<CoinResponse> callback) {
        String email = DataBaseManager.getInstance().getProfile().getEmail();
        try {
            String encodeCoin = EncodeUtils.getEncodedCoin(email, coin, isNegative);
            service_largeREST.addUserCoin(getToken(), encodeCoin, callback);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("Base 64 encoding has an exception");
        }
    }

    public void getUserPictures(Callback<ImageResponse> callback) {
        service.getUserPictures(getToken(), callback);
    }

    public void getUserPictures(int userId, Callback<ImageResponse> callback) {
        service.getUserPictures(getToken(), userId, callback);
    }

    /**
     * Same one-off adapter pattern as reportQuestion; this overload always sends false for the
     * default flag.
     */
    public void uploadUserPicture(File file, Callback<UploadPhotoResponse> callback) {
        String type = "image/*";
        try {
            TypedFile image = new TypedFile(type, file);
            NinjaService myService = createAdapter(ENDPOINT, LARGE_REST_READ_TIMEOUT, CONNECT_TIMEOUT, false).create(NinjaService.class);
            myService.uploadUserPicture(getToken(), image, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, but the caller decides whether the uploaded picture becomes the
     * default.
     */
    public void uploadUserPicture(File file, boolean isDefault, Callback<UploadPhotoResponse> callback) {
        String type = "image/*";
        try {
            TypedFile image = new TypedFile(type, file);
            NinjaService myService = createAdapter(ENDPOINT, LARGE_REST_READ_TIMEOUT, CONNECT_TIMEOUT, false).create(NinjaService.class);
            myService.uploadUserPicture(getToken(), image, isDefault, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteUserPicture(int pictureId, Callback<List<UserPicture>> callback) {
        service.deleteUserPicture(getToken(), pictureId, callback);
    }

    public void setDefaultPicture(int pictureId, Callback<Object> callback) {
        service.setDefaultPicture(getToken(), pictureId, callback);
    }

    public void getRandomPictures(Callback<List<RandomAvatars>> callback) {
        service.getRandomPictures(callback);
    }

    public void checkUserExists(String username, Callback<Response> callback) {
        service.checkUserExists(username, callback);
    }

    public void checkPurchase(String itemId, Callback<PurchaseResponse> callback) {
        service_largeREST.checkPurchase(getToken(), itemId, callback);
    }

    /**
     * Static and synchronous: it returns the Response directly and has no callback, so on Android
     * it must run off the main thread. The given time in milliseconds is used as both read and
     * connect timeout, over a gzip adapter built for this call only.
     */
    public static Response pingAddress(String address, int time) {
        RestAdapter adapter = createAdapter(address, time, time, true);
        NinjaService service = adapter.create(NinjaService.class);
        return service.pingAddress();
    }

    public void searchUser(String query, int count, int page, Callback<SearchUserResponse> callback) {
        service.searchUser(getToken(), query, count, page, callback);
    }

    public void randomUsers(Callback<SearchUserResponse> callback) {
        service.randomUsers(callback);
    }

    public void getUserEnergy(Callback<EnergyResponse> callback) {
        service.getUserEnergy(getToken(), callback);
    }

    public void addOneEnergy(String payType, int count, Callback<EnergyResponse> callback) {
        service.addOneEnergy(getToken(), payType, count, callback);
    }

    public void buyUltimatePlay(Callback<UltimateResponse> callback) {
        service.ultimatePlay(getToken(), callback);
    }

    public void giftCode(String code, Callback<GiftCodeResponse> callback) {
        service.giftCode(getToken(), code, callback);
    }

    public void getHints(Callback<List<Hint>> callback){
        service.getHints(callback);
    }

    public void updateDailyPrize(String valueType, String value, boolean premium, Callback<DailyPrizeResponse> callback) {
        service.addDailyPrize(getToken(), valueType, value, premium, callback);
    }

    public void updateUserData(int coins, int rate, Callback<Object> callback) {

        service.updateUserData(getToken(), coins, rate, callback);
    }

    /**
     * null requests received friend requests; getSentFriendRequests passes "sent" to the same call
     * for requests the user sent.
     */
    public void getFriendRequests(Callback<List<UserSerializer>> callback) {
        service.getFriendRequests(getToken(), null, callback);
    }

    public void getSentFriendRequests(Callback<List<UserSerializer>> callback) {
        service.getFriendRequests(getToken(), "sent", callback);
    }

    public void sendFriendRequest(int id, String reason, Callback<FriendRequestResponse> callback) {
        service.sendFriendRequest(getToken(), id, reason, callback);
    }

    public void getFriendList(int page, int count , Callback<FriendListResponse> callback) {
        service.getFriendsList(getToken(), page, count, callback);
    }

    /**
     * Approve, reject and block all go to one endpoint and differ only by the status string
     * passed.
     */
    public void approveFriendRequest(int id, Callback<FriendRequestResponse> callback) {
        service.changeFriendshipStatus(getToken(), id, APPROVE_FRIENDSHIP, callback);
    }

    public void rejectFriendRequest(int id, Callback<FriendRequestResponse> callback) {
        service.changeFriendshipStatus(getToken(), id, REJECT_FRIENDSHIP, callback);
    }

    public void blockFriend(int id, Callback<FriendRequestResponse> callback) {
        service.changeFriendshipStatus(getToken(), id, BLOCK_FRIENDSHIP, callback);
    }

    public void deleteFriend(int id, Callback<FriendRequestResponse> callback) {
        service.deleteFriend(getToken(), id, callback);
    }

    public void getBlockList(int page, int count , Callback<FriendListResponse> callback) {
        service.getBlockList(getToken(), page, count, callback);
    }

    public void unBlockFriend(int id, Callback<FriendRequestResponse> callback) {
        service.unBlockFriend(getToken(), id, callback);
    }

    public void getLastFriendRequestName(Callback<List<LastFriendRequestResponse>> callback) {
        service.getLastFriendRequest(getToken(), callback);
    }

    /**
     * The level, androidId and win flag are encoded into one string and the count and sign into
     * another, both keyed on the profile email. Only newWin, gameMode and roomId travel as plain
     * values.
     */
    public void updateGameResult(int level, int newWin, String androidId, boolean isWin, String count, boolean isNegative, String gameMode, String roomId, Callback<ResultResponse> callback) {
        String userId = DataBaseManager.getInstance().getProfile().getEmail();
        try {
            String encodeLevel = EncodeUtils.getEncodedRate(userId, level, androidId, isWin);
            String encodeS = EncodeUtils.getEncodedCoin(userId, count, isNegative);
            service_largeREST.updateGameResult(getToken(), newWin, encodeLevel, encodeS, gameMode, roomId, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Encoding errors are reported through callback.failure(null), so the failure handler
            // must accept a null error.
            if (callback != null) {
                callback.failure(null);
            }
        }
    }

    /**
     * Encodes the same way as updateGameResult but only the rate part. Here the caller's userId
     * argument fills the slot that updateGameResult fills with androidId.
     */
    public void updateRate(int level, String userId, boolean isWin, Callback<ResultResponse> callback) {
        String email = DataBaseManager.getInstance().getProfile().getEmail();
        try {
            String encodeLevel = EncodeUtils.getEncodedRate(email, level, userId, isWin);
            service_largeREST.updateRate(getToken(), encodeLevel, callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.failure(null);
            }
        }
    }

    public void sendChat(int id, String message, Callback<SendMessageResponse> callback) {
        service.sendChat(getToken(), id, message, callback);
    }

    public void getConversationMessages(int userId, Callback<List<Message>> callback) {
        service.getConversationMessages(getToken(), userId, callback);
    }

    public void getUnreadMessages(Callback<List<UserMessage>> callback) {
        service.getUnreadMessages(getToken(), callback);
    }

    public void getStoreItems (Callback<StoreItemsResponse> callback) {
        service.getStoreItem(callback);
    }

    /**
     * Buying and activating share one endpoint: false buys the item, true activates it.
     */
    public void buyStoreItem (int id, Callback<StoreResponse> callback) {
        service.buyStoreItem(getToken(), id, false, callback);
    }

    public void activateStoreItem (int id, Callback<StoreResponse> callback) {
        service.buyStoreItem(getToken(), id, true, callback);
    }

    /**
     * The store-item update is chosen by the CHAT or HELP constant; both calls return the updated
     * counts in UpdateStoreItemResponse.
     */
    public void updateChatCount(Callback<UpdateStoreItemResponse> callback) {
        service.updateStoreItem(getToken(), CHAT, callback);
    }

    public void updateHelpCount(Callback<UpdateStoreItemResponse> callback) {
        service.updateStoreItem(getToken(), HELP, callback);
    }

    /**
     * The service receives body before title, the reverse of this method's parameter order.
     */
    public void sendExceptions (String title, String body, String versionName, Callback<Object> callback) {
        service.sendExceptions(getToken(), body, title, versionName, callback);
    }

    /**
     * itemId is passed before user, the reverse of this method's parameter order.
     */
    public void sendFailedPurchase (String user, String itemId, Callback<Object> callback) {
        service.saveFailedPurchase(getToken(), itemId, user, callback);
    }

    /**
     * Sends the fixed value "now" and no token, so it can be called on getTimeApi(), whose host is
     * not the game server.
     */
    public void getUnixTime(Callback<ServerTime> callback) {
        service.getUnixTime("now", callback);
    }

    /**
     * With a file the image goes as a multipart part; with none, null is sent in that slot and the
     * text fields still go through. Both branches use a one-off plain adapter with the long read
     * timeout, and an exception is printed without calling the callback.
     */
    public void sendQuestion(int category, File file, String question, String ans1, String ans2, String ans3, String ans4, Callback<Object> callback) {
        try {
            if (file != null) {
                TypedFile image = new TypedFile("image/*", file);
                NinjaService myService = createAdapter(ENDPOINT, LARGE_REST_READ_TIMEOUT, CONNECT_TIMEOUT, false).create(NinjaService.class);
                myService.sendQuestion(getToken(), category, image, question, ans1, ans2, ans3, ans4, callback);
            } else {
                NinjaService myService = createAdapter(ENDPOINT, LARGE_REST_READ_TIMEOUT, CONNECT_TIMEOUT, false).create(NinjaService.class);
                myService.sendQuestion(getToken(), category, null, question, ans1, ans2, ans3, ans4, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * userId is boxed and may be null; it is forwarded unchanged with the stored token.
     */
    public void getAllAchievements(Integer userId, Callback<List<Achievements>> callback) {
        service.getAllAchievements(getToken(), userId, callback);
    }

    public void setNickName(int id, Callback<Response> callback) {
        service.setNickName(getToken(), id, callback);
    }
}
