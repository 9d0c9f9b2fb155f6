/*
 * Declares the HTTP contract that a Retrofit 1 RestAdapter turns into a client for a question-game
 * backend. It covers accounts, rankings, coins and energy, questions, the store, friends, chat,
 * pictures and leagues. Each method is one request, and its annotations give the verb, the path
 * and where every argument goes: header, query, form field, multipart part or JSON body. Every
 * method except pingAddress is asynchronous: it returns void and hands either the converted body
 * or a RetrofitError to its Callback. Most calls carry the session token in the Authorization
 * header, so callers need that token first; categories, cities, hints, registration, login and
 * phone validation send none.
 */
package ir.pellavo.service;

import ir.pellavo.model.RulesItem;
import ir.pellavo.model.UserMessage;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.CityModel;
import ir.pellavo.model.gcm.GcmMessage;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.DailyPrizeResponse;
import ir.pellavo.model.rest.EnergyResponse;
import ir.pellavo.model.rest.FriendListResponse;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.GcmResponse;
import ir.pellavo.model.rest.GiftCodeResponse;
import ir.pellavo.model.rest.GoogleProfile;
import ir.pellavo.model.rest.Hint;
import ir.pellavo.model.rest.ImageResponse;
import ir.pellavo.model.rest.InvantionSerializer;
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

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Package-private, so only classes in ir.pellavo.service can pass it to RestAdapter.create. Every
 * path begins with "/" and is appended to the endpoint of the adapter that built the proxy. Paths
 * such as /fcm/send, /userinfo and /api therefore reach their intended host only through an
 * adapter built with the matching endpoint.
 */
interface NinjaService {
    /**
     * The only blocking method here. It runs on the calling thread, returns the raw Response
     * without conversion, and throws RetrofitError on network or HTTP failure, so on Android it
     * must not be called from the main thread.
     */
    @GET("/")
    Response pingAddress();

    /**
     * The reply is parsed into ServerTime; getUnixTime further down fills the same type from a
     * different path.
     */
    @GET("/rest_api/user/timestamp/")
    void getTimeStamp(@Header("Authorization") String token, Callback<ServerTime> callback);

    /**
     * Needs no token, so it can run before any session exists.
     */
    @GET("/rest_api/category/")
    void getCategories(Callback<List<Category>> callback);

    @GET("/cities.json")
    void getCities(Callback<List<CityModel>> callback);

    /**
     * Callback<Response> hands back the raw HTTP response without conversion, so the caller reads
     * the outcome from the status code or the body stream itself.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/check_username/")
    void checkUserExists(@Field("username") String username, Callback<Response> callback);

    /**
     * Every argument is form encoded. The int fields (sex, age, rate, coin) are always sent, while
     * Retrofit 1 leaves a String field out of the form when its value is null.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/create/")
    void registerWithGoogle(@Field("username") String username, @Field("g_token") String token,
                            @Field("first_name") String fullName, @Field("last_name") String lastName,
                            @Field("state") String state, @Field("town") String town,
                            @Field("coordinate") String coordinate, @Field("sex") int sex,
                            @Field("age") int age, @Field("rate") int rate, @Field("coin") int coin,
                            @Field("nick_name") String nickName, @Field("avatar_link") String avatarLink,
                            @Field("g_user_id") String g_user_id, @Field("invited_by") String invited_by,
                            @Field("app_data") String app_data, @Field("version_name") String version_name,
                            Callback<UserSerializer> callback);


    /**
     * The parameter named mobile goes out as the username field and token as password; the
     * annotation, not the Java name, decides the wire key.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/login/")
    void login(@Field("username") String mobile, @Field("password") String token, Callback<LoginResponse> callback);

    /**
     * Integer rather than int lets callers pass null for size, up or down. Retrofit 1 then leaves
     * that query parameter out of the URL instead of sending a value.
     */
    @GET("/rest_api/user/ranks/")
    void getRanking(@Header("Authorization") String token, @Query("number") Integer size, @Query("up") Integer up,
                    @Query("down") Integer down, Callback<RankingResponse> callback);

    @GET("/rest_api/user/questions_ranks/")
    void getQuestionsRanking(@Header("Authorization") String token, @Query("number") Integer size,
                             Callback<QuestionRankingResponse> callback);

    @GET("/rest_api/user/wealthy_ranks/")
    void getWealthyRanking(@Header("Authorization") String token, @Query("number") Integer size,
                           Callback<WealthyRankingResponse> callback);

    /**
     * league is a primitive int, so it is always in the URL; unlike the Integer parameters of the
     * other ranking calls, it cannot be omitted.
     */
    @GET("/rest_api/user/league_ranks/")
    void getLeagueRanking(@Header("Authorization") String token, @Query("league") int league,
                          Callback<RankingResponse> callback);

    /**
     * Same number/up/down query shape as getRanking but a different path; getRanking, this call
     * and getLeagueRanking all parse into RankingResponse.
     */
    @GET("/rest_api/user/monthly_ranks/")
    void getMonthRanking(@Header("Authorization") String token, @Query("number") Integer size, @Query("up") Integer up,
                          @Query("down") Integer down, Callback<RankingResponse> callback);

    /**
     * Rate, coin, achievement and game result travel as strings under the short keys r, c, a and
     * g, next to the integer enemy_id.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/result/")
    void updateGameResult(@Header("Authorization") String token, @Field("enemy_id") int enemyId,
                          @Field("r") String rate, @Field("c") String coin, @Field("a") String achievement,
                          @Field("g") String GameResult, Callback<ResultResponse> callback);

    /**
     * Posts to the same path as updateGameResult but carries only the r field, so this request
     * contains no enemy_id, c, a or g.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/result/")
    void updateRate(@Header("Authorization") String token, @Field("r") String rate,
                          Callback<ResultResponse> callback);

    /**
     * updateNickName, updateAvatar, both updateProfile overloads and updateNotificationKeys all
     * PUT /rest_api/user/{id}/. They differ only in which form fields they carry, and userId fills
     * the {id} segment.
     */
    @FormUrlEncoded
    @PUT("/rest_api/user/{id}/")
    void updateNickName(@Header("Authorization") String token, @Path("id") int userId,
                          @Field("nick_name") String nickName, Callback<Object> callback);

    @FormUrlEncoded
    @PUT("/rest_api/user/{id}/")
    void updateAvatar(@Header("Authorization") String token, @Path("id") int userId,
                      @Field("avatar_link") String avatarLink, Callback<Object> callback);

    /**
     * The fullest profile update: six fields, including the gcid key that updateNotificationKeys
     * sends on its own.
     */
    @FormUrlEncoded
    @PUT("/rest_api/user/{id}/")
    void updateProfile(@Header("Authorization") String token, @Path("id") int userId,
                      @Field("full_name") String full_name, @Field("sex") int sex,
                       @Field("age") int age, @Field("gcid") String gcid, @Field("state") String state,
                       @Field("town") String town,
                       Callback<Object> callback);

    /**
     * Overload that sends only state and town. Java picks an overload by its parameter list, so a
     * parameter added to either one must keep the two signatures distinct.
     */
    @FormUrlEncoded
    @PUT("/rest_api/user/{id}/")
    void updateProfile(@Header("Authorization") String token, @Path("id") int userId,
                       @Field("state") String state, @Field("town") String town,
                       Callback<Object> callback);

    @FormUrlEncoded
    @PUT("/rest_api/user/{id}/")
    void updateNotificationKeys(@Header("Authorization") String token,
                                @Path("id") int userId, @Field("gcid") String gcid,
                                Callback<Object> callback);

    /**
     * No {id} segment, unlike the per-user PUTs above; only the Authorization header ties this
     * request to a user.
     */
    @FormUrlEncoded
    @PUT("/rest_api/user/app_data/")
    void updateAppDate(@Header("Authorization") String token, @Field("app_data") String app_data,
                       Callback<Object> callback);

    /**
     * Also has no user id in the path. coin and rate are primitive ints, so both are always sent
     * together.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/update_user_date/")
    void updateUserData(@Header("Authorization") String token, @Field("coin") int coin,
                        @Field("rate") int rate, Callback<Object> callback);

    /**
     * Sends no scope query; the overload further down adds one.
     */
    @GET("/rest_api/user/{id}/")
    void getUserInfo(@Header("Authorization") String token, @Path("id") int userId, Callback<UserSerializer> callback);

    /**
     * Both time and info_key go in the POST form body, and the reply is parsed as SplashResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/splash/")
    void getSplashData(@Header("Authorization") String token, @Field("time") int time,
                       @Field("info_key") String infoKey, Callback<SplashResponse> callback);

    /**
     * getHints, getRandomPictures and getStoreItem send no Authorization header, so they work
     * without a session token.
     */
    @GET("/rest_api/user/hint/")
    void getHints(Callback<List<Hint>> callback);

    @GET("/rest_api/user/last/")
    void getRandomPictures(Callback<List<RandomAvatars>> randomAvatarsCallback);

    @GET("/rest_api/user/get_store/")
    void getStoreItem(Callback<StoreItemsResponse> callback);

    /**
     * Unlike getStoreItem, this needs the token. item is a single string field whose contents the
     * caller builds.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/update_item/")
    void updateStoreItem(@Header("Authorization") String token, @Field("item") String item,
                         Callback<UpdateStoreItemResponse> callback);

    /**
     * A GET, so the gift code travels in the URL query string rather than in a form body.
     */
    @GET("/rest_api/user/gift_code/")
    void giftCode(@Header("Authorization") String token, @Query("gift_code") String giftCode,
                  Callback<GiftCodeResponse> callback);

    /**
     * GET and POST share /rest_api/user/co/: this call reads it and addUserCoin posts to it, and
     * both parse into CoinResponse.
     */
    @GET("/rest_api/user/co/")
    void getUserCoin(@Header("Authorization") String token, Callback<CoinResponse> callback);

    @GET("/rest_api/user/energy/")
    void getUserEnergy(@Header("Authorization") String token, Callback<EnergyResponse> callback);

    /**
     * Shares its path with getUserEnergy; the POST form carries pay_type and an int count, and the
     * reply is parsed as EnergyResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/energy/")
    void addOneEnergy(@Header("Authorization") String token, @Field("pay_type") String payType,
                      @Field("count") int count, Callback<EnergyResponse> callback);

    /**
     * The form's only field is m, filled from the parameter named mobile.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/co/")
    void addUserCoin(@Header("Authorization") String token, @Field("m") String mobile,
                     Callback<CoinResponse> callback);

    /**
     * category is an Integer, so null drops category_id from the query; a null roomId likewise
     * leaves room_id out.
     */
    @GET("/rest_api/rand_question/")
    void getRandomWords(@Header("Authorization") String token, @Query("category_id") Integer category,
                        @Query("room_id") String roomId,
                        Callback<List<Question>> listCallback);

    /**
     * Multipart request: the TypedFile becomes the file part image, and question_id travels as its
     * own part.
     */
    @Multipart
    @POST("/rest_api/question/report/")
    void reportQuestion(@Header("Authorization") String token,
                        @Part("question_id") int questionId,
                        @Part("image") TypedFile image,
                        Callback<Object> callback);

    /**
     * Question submission as multipart: category, the image file, the title and four answers each
     * go in a separate part.
     */
    @Multipart
    @POST("/rest_api/question/send/")
    void sendQuestion(@Header("Authorization") String token, @Part("category") int category,
                      @Part("image") TypedFile file, @Part("title") String title,
                      @Part("answer_one") String answer1, @Part("answer_two") String answer2,
                      @Part("answer_three") String answer3, @Part("answer_four") String answer4,
                      Callback<Object> callback);

    /**
     * The body is GcmMessage serialized by the adapter's converter. Authorization here carries a
     * server key, not the session token, and the caller sets Content-Type explicitly. The path is
     * relative, so the call must go through an adapter whose endpoint is the messaging service.
     */
    @POST("/fcm/send")
    void sendGcmChat(@Header("Authorization") String serverKey,
                     @Header("Content-Type") String contentType,
                     @Body GcmMessage gcmMessage,
                     Callback<GcmResponse> callback);

    /**
     * Sends chat through the game backend instead of sendGcmChat: receiver_id and chat_data are
     * form fields, and the reply is SendMessageResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/send_gcm_message/")
    void sendChat(@Header("Authorization") String token, @Field("receiver_id") int receiverId,
                  @Field("chat_data") String chatMessage, Callback<SendMessageResponse> callback);

    /**
     * This path and /messages/unread/ lack the /rest_api prefix that most paths here share.
     */
    @GET("/conversations/{user_id}/messages/")
    void getConversationMessages(@Header("Authorization") String token, @Path("user_id") int userId,
                                 Callback<List<Message>> callback);

    @GET("/messages/unread/")
    void getUnreadMessages(@Header("Authorization") String token, Callback<List<UserMessage>> callback);

    /**
     * receiverId is sent as reported_user and profilePic as img_url.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/report/")
    void reportUser(@Header("Authorization") String token,
                        @Field("reported_user") int receiverId,
                        @Field("img_url") String profilePic,
                        Callback<Object> callback);

    /**
     * count and page_number are ints and always sent; a null word is dropped from the query.
     */
    @GET("/rest_api/user/search_names/")
    void searchUser(@Header("Authorization") String token, @Query("word") String word,
                    @Query("count") int count, @Query("page_number") int page,
                    Callback<SearchUserResponse> callback);

    /**
     * Same path as the first getUserInfo plus a scope query. Passing a null scope drops it from
     * the URL, which makes the request identical to the shorter overload.
     */
    @GET("/rest_api/user/{id}/")
    void getUserInfo(@Header("Authorization") String token,
                          @Path("id") int userId,
                          @Query("scope") String scope,
                          Callback<UserSerializer> callback);

    /**
     * userId is an Integer: null omits user_id from the query.
     */
    @GET("/rest_api/user/achievement/")
    void getAllAchievements(@Header("Authorization") String token,
                          @Query("user_id") Integer userId,
                          Callback<List<Achievements>> achievements);

    /**
     * Posts a single id field to the same path that getAllAchievements reads, and leaves the reply
     * as a raw Response.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/achievement/")
    void setNickName(@Header("Authorization") String token,
                     @Field("id") int nickNameId, Callback<Response> response);

    /**
     * subject, description and extra_data are sent as form fields, and the reply stays a raw
     * Response.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/contact/")
    void sendEmail(@Header("Authorization") String token,
                   @Field("subject") String subject,
                   @Field("description") String description,
                   @Field("extra_data") String extra,
                   Callback<Response> response);

    /**
     * Exception reports go up as body, title and version form fields, with the token in the
     * header.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/get_exceptions/")
    void sendExceptions(@Header("Authorization") String token,
                                @Field("body") String body,
                                @Field("title") String title,
                                @Field("version") String versionName,
                                Callback<Object> callback);

    /**
     * A DELETE has no form body here, so friend_id travels in the query string.
     */
    @DELETE("/rest_api/user/friend/")
    void deleteFriend(@Header("Authorization") String token,
                      @Query("friend_id") int userId, Callback<FriendRequestResponse> response);

    /**
     * getFriendsList and getBlockList take the same page_number and count queries, and both parse
     * into FriendListResponse.
     */
    @GET("/rest_api/user/friend/")
    void getFriendsList(@Header("Authorization") String token,
                          @Query("page_number") int page, @Query("count") int count,
                          Callback<FriendListResponse> response);

    @GET("/rest_api/user/block/")
    void getBlockList(@Header("Authorization") String token,
                        @Query("page_number") int page, @Query("count") int count,
                        Callback<FriendListResponse> response);

    /**
     * POST on the path that deleteFriend and getFriendsList use; status is a free string, and the
     * server decides which values it accepts.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/friend/")
    void changeFriendshipStatus(@Header("Authorization") String token,
                          @Field("friend_id") int friendId, @Field("status") String status,
                          Callback<FriendRequestResponse> response);

    /**
     * Mirrors deleteFriend on the block path: DELETE with friend_id in the query.
     */
    @DELETE("/rest_api/user/block/")
    void unBlockFriend(@Header("Authorization") String token,
                        @Query("friend_id") int friendId,
                        Callback<FriendRequestResponse> response);

    /**
     * logout and removeUser are both GETs that hand back a raw Response.
     */
    @GET("/rest_api/user/logout/")
    void logout(@Header("Authorization") String token, Callback<Response> response);

    @GET("/rest_api/user/remove_user/")
    void removeUser(@Header("Authorization") String token, Callback<Response> response);

    /**
     * to_user and invitation_msg are form fields; getFriendRequests reads the same path, filtered
     * by a type query.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/friend_request/")
    void sendFriendRequest(@Header("Authorization") String token, @Field("to_user") int friendId,
                          @Field("invitation_msg") String message, Callback<FriendRequestResponse> response);

    @GET("/rest_api/user/friend_request/")
    void getFriendRequests(@Header("Authorization") String token, @Query("type") String type,
                          Callback<List<UserSerializer>> response);

    @GET("/rest_api/user/last_friend_request/")
    void getLastFriendRequest(@Header("Authorization") String token,
                             Callback<List<LastFriendRequestResponse>> response);

    /**
     * Declared with ArrayList rather than List, so the converter has to build that concrete type.
     */
    @GET("/rest_api/user/new_messages/")
    void getMessage(@Header("Authorization") String token,
                            Callback<ArrayList<PulledMessage>> response);

    /**
     * Sends no Authorization header, unlike searchUser, although both parse into
     * SearchUserResponse.
     */
    @GET("/rest_api/user/random_users/")
    void randomUsers(Callback<SearchUserResponse> response);

    /**
     * Two overloads share this GET. The second adds a user_id query, which is always sent because
     * it is an int.
     */
    @GET("/rest_api/user/pictures/")
    void getUserPictures(@Header("Authorization") String token,
                             Callback<ImageResponse> response);

    @GET("/rest_api/user/pictures/")
    void getUserPictures(@Header("Authorization") String token, @Query("user_id") int userId,
                             Callback<ImageResponse> response);

    /**
     * The picture id goes in the query, and the reply is parsed as a list of UserPicture.
     */
    @DELETE("/rest_api/user/pictures/")
    void deleteUserPicture(@Header("Authorization") String token, @Query("id") int id,
                            Callback<List<UserPicture>> response);

    @FormUrlEncoded
    @POST("/rest_api/user/set_primary_picture/")
    void setDefaultPicture(@Header("Authorization") String token, @Field("picture_id") int id,
                           Callback<Object> response);

    /**
     * Multipart upload to the path that getUserPictures reads; delete_photo travels as its own
     * part beside the file.
     */
    @Multipart
    @POST("/rest_api/user/pictures/")
    void uploadUserPicture(@Header("Authorization") String token,
                            @Part("user_picture") TypedFile userPicture,
                           @Part("delete_photo") boolean deletePhoto,
                            Callback<UploadPhotoResponse> response);

    /**
     * All ids travel in the single user_ids query value, whose format the caller builds.
     */
    @GET("/rest_api/user/get_list_user/")
    void getUsersInfo(@Header("Authorization") String token, @Query("user_ids") String ids,
                                   Callback<List<UserSerializer>> response);

    /**
     * A static JSON file fetched relative to the adapter endpoint, with no Authorization header.
     */
    @GET("/commonQuestions.json")
    void getCommonQuestion(Callback<List<RulesItem>> response);

    /**
     * isPrize is sent as the form field prize, beside the int item_id.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/buy_item/")
    void buyStoreItem(@Header("Authorization") String token, @Field("item_id") int itemId,
                                   @Field("prize") boolean isPrize, Callback<StoreResponse> storeResponseCallback);

    /**
     * Sends productId as product_id, and the reply is parsed as PurchaseResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/check_purchase/")
    void checkPurchase(@Header("Authorization") String token, @Field("product_id") String productId,
                      Callback<PurchaseResponse> purchaseResponseCallback);

    /**
     * Records a failed purchase with description and package_name form fields.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/failed_purchase/")
    void saveFailedPurchase(@Header("Authorization") String token,
                            @Field("description") String description,
                            @Field("package_name") String packageName,
                            Callback<Object> callback);

    /**
     * Sends no Authorization header; extra is the only field.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/add_subscribe/")
    void  sendSubscriptionStatus(@Field("extra") String extra,
                          Callback<Object> callback);

    /**
     * Wire keys differ from parameter names: value_type goes out as type, prize_item_id as value,
     * and the boolean as permium.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/daily_prize/")
    void addDailyPrize(@Header("Authorization") String token,
                         @Field("type") String value_type,
                           @Field("value") String prize_item_id,
                           @Field("permium") boolean permium,
                           Callback<DailyPrizeResponse> callback);

    /**
     * Sends phone_num without a token; registerWithPhone later returns a code in its
     * validation_Code field.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/send_validation_code/")
    void sendValidationCode(@Field("phone_num") String phoneNumber,
                            Callback<Object> callback);

    /**
     * Carries the same profile fields as vasLogin plus validation_Code, and the reply is parsed as
     * LoginResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/verified_register/")
    void registerWithPhone(@Field("validation_Code") String validationCode,
                           @Field("username") String username,
                           @Field("phone") String phone,
                           @Field("first_name") String fullName,
                           @Field("app_data") String app_data,
                           @Field("state") String state,
                           @Field("town") String town,
                           @Field("sex") int sex,
                           @Field("age") int age, @Field("rate") int rate, @Field("coin") int coin,
                           @Field("version_name") String version_name,
                           @Field("invited_by") String invite,
                           Callback<LoginResponse> response);

    /**
     * Sends only username, with no token.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/lost_pass/")
    void lostPassword(@Field("username") String username,
                                      Callback<LostPasswordResponse> response);

    /**
     * The same fields as registerWithPhone minus validation_Code, also answered with
     * LoginResponse.
     */
    @FormUrlEncoded
    @POST("/rest_api/user/vas_login/")
    void vasLogin(@Field("username") String username,
                           @Field("phone") String phone,
                           @Field("first_name") String fullName,
                           @Field("app_data") String app_data,
                           @Field("state") String state,
                           @Field("town") String town,
                           @Field("sex") int sex,
                           @Field("age") int age, @Field("rate") int rate, @Field("coin") int coin,
                           @Field("version_name") String version_name,
                           @Field("invited_by") String invite,
                           Callback<LoginResponse> response);

    /**
     * Multipart request made only of plain int parts, with no file and no Authorization header.
     */
    @Multipart
    @POST("/rest_api/user/invitation_list/")
    void get_invantion_list(@Part("user") int user_id,
                                @Part("limit") int limit,
                                Callback<InvantionSerializer> responce);

    /**
     * The access token goes in the query string rather than a header, and the relative /userinfo
     * path needs an adapter built for the profile service's host.
     */
    @GET("/userinfo")
    void getGmailProfile(@Query("access_token") String token,
                            Callback<GoogleProfile> profile);

    /**
     * timestamp is a String query; the reply fills the same ServerTime type as getTimeStamp.
     */
    @GET("/api")
    void getUnixTime(@Query("timestamp") String time,
                     Callback<ServerTime> response);

    /**
     * GET that carries only the session token.
     */
    @GET("/rest_api/user/ultimate_play/")
    void ultimatePlay(@Header("Authorization") String token,
                      Callback<UltimateResponse> ultimateResponse);

    /**
     * GET and POST share league_join: the GET sends league_id as a query and the POST sends it as
     * a form field, and both parse into LeagueResponse.
     */
    @GET("/rest_api/user/league_join/")
    void checkUserJoinedLeague(@Header("Authorization") String token, @Query("league_id") int league_id,
                     Callback<LeagueResponse> checkJoinedObject);

    @FormUrlEncoded
    @POST("/rest_api/user/league_join/")
    void joinLeague(@Header("Authorization") String token, @Field("league_id") int league_id,
            Callback<LeagueResponse> checkJoinedObject);
}
