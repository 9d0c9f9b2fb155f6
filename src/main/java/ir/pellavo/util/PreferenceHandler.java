/*
 * Keeps app settings, counters and cached strings in one private SharedPreferences file, exposed
 * as static getter and setter pairs so callers never handle key names. Each accessor reopens the
 * file through getSharedPreferences(Context), so any Context works and the class holds no state of
 * its own. Setters write with apply(), which updates the in-memory copy at once and saves to disk
 * in the background; clear() alone uses commit(). Guest coin and rate totals are kept as strings
 * passed through EncodeUtils, and the ultimate time is stored as an absolute wall-clock deadline
 * rather than a duration.
 */
package ir.pellavo.util;

import android.content.Context;
import android.content.SharedPreferences;

import ir.pellavo.helper.GeneralHelper;

public class PreferenceHandler {


    /**
     * The string values are the identifiers actually saved on the device, so changing a value (not
     * the constant name) leaves data saved under the old key unread and callers fall back to the
     * defaults below.
     */
    private static final String PREF_INVITATION_LINK = "invitationLink";
    private static final String PREF_INVITATION_MESSAGE = "invitationMessage";
    private static final String PREF_USER_PHONE_NUM = "userPhoneNum";
    private static final String PREF_IN_GAME = "inGameActivity";
    private static final String PREF_RESULT_UPDATED = "isResultUpdated";
    private static final String PREF_SENDER_USER_ID = "snederId";
    private static final String PREF_SOCKET_RETRY_COUNT = "socketRetryCount";
    private static final String PREF_GCM_REGISTER_RETRY_COUNT = "gcmRegisterRetryCount";
    private static final String PREF_IS_CHAT_LIST_UP = "isChatListUp";
    private static final String PREF_IS_CHAT_DETAIL_UP = "isChatDetailUp";
    private static final String PREF_SLIDER_LOAD_FLAG = "sliderLoadFlag";
    private static final String PREF_USER_RATE = "userRate";
    private static final String PREF_LAST_ROOM_ID = "lastRoomId";
    private static final String PREF_LAST_FRIEND_REQUEST_NMAE = "lastFriendRequestName";
    private static final String PREF_LAST_GAME_BROKEN = "lastGameBroken";
    private static final String PREF_LAST_DOWNLOADED_APK_NAME = "lastDownloadedApkName";
    private static final String PREF_ALL_SOUND_ALLOWED = "allSoundAllowed";
    private static final String PREF_VIBRATE_ALLOWED = "vibrateAllowed";
    private static final String PREF_MAIN_SOUND_PLAY = "mainSound";
    private static final String PREF_FIRST_TIME_LOGIN = "firstTimeLogin";
    private static final String PREF_HAS_SAVE_CITIES = "hasSavedCities";
    private static final String PREF_SPLASH_VIEWED = "isSplashViewed";
    private static final String PREF_VALIDATION_CODE_SENDER = "validationCodeSender";
    private static final String PREF_GET_USER_TOWN = "getUserTown";
    private static final String PREF_VISIT_NOTIFICATION_STATUS = "visitNotification";
    private static final String PREF_DAILY_NOTIFICATION_STATUS = "dailyNotification";
    private static final String PREF_FRIEND_REQUEST_NOTIFICATION = "friendRequestNotification";
    private static final String PREF_SHOW_RESULT_HELP_DIALOG = "resultHelpDialog";
    private static final String PREF_LAST_EXCEPTION = "lastException";
    private static final String PREF_LAST_VERSION_INSTALLED = "lastInstalledVersion";
    private static final String PREF_HELP_COIN_COUNT = "helpCoinCount";
    private static final String PREF_TIME_HELP_COIN_COUNT = "timeHelpCoinCount";
    private static final String PREF_RESULT_AD_SHOW_COUNT = "resultAdShowCount";
    private static final String PREF_AD_SHOW_COUNT = "AdShowCount";
    private static final String PREF_GAME_AD_SHOW_COUNT = "gameAdShowCount";
    private static final String PREF_KORI_VOICE_SHOW_COUNT = "KoriVoiceCount";
    private static final String PREF_PROFILE_SHOWED_COUNT = "ProfileShowedCount";
    private static final String PREF_IS_USER_SUBSCRIBE = "userSubscribe";
    private static final String PREF_ULTIMATE_COIN = "ultimateCoin";
    private static final String PREF_ULTIMATE_TIME = "ultimateTime";
    private static final String PREF_RANDOM_CATEGORIES = "randomCategories";
    private static final String PREF_SPECIAL_PACKAGE_PRICE = "special_package_price";
    private static final String PREF_GUEST_COIN = "guestCoin";
    private static final String PREF_GUEST_RATE = "guestRate";
    private static final String PREF_HINT_UPDATE_INTERVAL = "hintUpdateInterval";
    private static final String PREF_KAL_KAL_PROMOT_COUNTER = "kalkalPromotCounter";
    private static final String PREF_DISMISS_PLAY_COUNT = "dismissPlayCount";
    private static final String PREF_DISMISS_PLAY_VIDEO = "dismissPlayVideo";
    /**
     * Name of the preferences file itself, not a key; every accessor opens this one file, so
     * changing it makes all stored values read as their defaults.
     */
    private static final String DEFAULT_PREFERENCE = "defaultPreferences";
    private static final String PREF_SAVE_INVITE_CODE = "saveInviteCode";
    private static final String PREF_LAST_VERSION_CODE = "lastVersionCode";
    private static final String PREF_IS_USER_WIN = "isUserWin";
    private static final String PREF_LEARN_PAINTING = "learnPainting";

    /**
     * MODE_PRIVATE limits the file to this app; Android keeps one SharedPreferences instance per
     * file name in a process, so reopening it on every call is cheap and all callers share the
     * same in-memory values.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(DEFAULT_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static boolean isInGame(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IN_GAME, false);
    }

    public static void setInGame(Context context, boolean inGameActivity) {
        getSharedPreferences(context).edit().putBoolean(PREF_IN_GAME, inGameActivity).apply();
    }

    public static boolean isResultUpdated(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_RESULT_UPDATED, false);
    }

    public static void setResultUpdatedStatus(Context context, boolean resultStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(PREF_RESULT_UPDATED, resultStatus).apply();

    }

    public static void setSenderUserId(Context context, int userId) {
        getSharedPreferences(context).edit().putInt(PREF_SENDER_USER_ID, userId).apply();
    }

    /**
     * Returns -1 when the key is absent, so an unset sender can be told apart from any stored id
     * of zero or more.
     */
    public static int getSenderId(Context context) {
        return getSharedPreferences(context).getInt(PREF_SENDER_USER_ID, -1);
    }

    public static void setSocketConnectionRetryCount(Context context, int retryCount) {
        getSharedPreferences(context).edit().putInt(PREF_SOCKET_RETRY_COUNT, retryCount).apply();
    }

    /**
     * Retry counts default to 0 and the setters overwrite with whatever is passed, so counting up
     * means reading, adding and writing back from the caller.
     */
    public static int getSocketConnectionRetryCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_SOCKET_RETRY_COUNT, 0);
    }

    public static void setGcmRegisterRetryCount(Context context, int retryCount) {
        getSharedPreferences(context).edit().putInt(PREF_GCM_REGISTER_RETRY_COUNT, retryCount).apply();
    }

    public static int getGcmRegisterRetryCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_GCM_REGISTER_RETRY_COUNT, 0);
    }

    public static boolean isChatListUp(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_CHAT_LIST_UP, false);
    }

    public static void setChatListIsUp(Context context, boolean isUp) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_CHAT_LIST_UP, isUp).apply();
    }

    public static boolean isChatDetailUp(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_CHAT_DETAIL_UP, false);
    }

    public static void setChatDetailIsUp(Context context, boolean isUp) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_CHAT_DETAIL_UP, isUp).apply();
    }

    public static boolean getSliderLoadFlag(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_SLIDER_LOAD_FLAG, false);
    }

    public static void updateSliderLoadFlag(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_SLIDER_LOAD_FLAG, flag).apply();
    }

    /**
     * Any exception while reading, such as the ClassCastException getBoolean throws when the key
     * holds a non-boolean, is printed and reported as false, so the caller always gets a value.
     */
    public static boolean isUserRate(Context context) {
        try {
            return getSharedPreferences(context).getBoolean(PREF_USER_RATE, false);
        } catch (Exception t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * A failure while writing is printed and the flag is simply not stored.
     */
    public static void setUserRate(Context context, boolean flag) {
        try {
            getSharedPreferences(context).edit().putBoolean(PREF_USER_RATE, flag).apply();
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    public static boolean islastGameBroken(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_LAST_GAME_BROKEN, false);
    }

    public static void setLastGameBroken(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_LAST_GAME_BROKEN, flag).apply();
    }

    /**
     * Returns null, not an empty string, when no room id has been saved, so callers must check for
     * null before using it.
     */
    public static String getlastRoomId(Context context) {
        return getSharedPreferences(context).getString(PREF_LAST_ROOM_ID, null);
    }

    public static void setLastRoomId(Context context, String roomId) {
        getSharedPreferences(context).edit().putString(PREF_LAST_ROOM_ID, roomId).apply();
    }

    /**
     * Null when absent, like the room id above.
     */
    public static String getLastFriendRequestName(Context context) {
        return getSharedPreferences(context).getString(PREF_LAST_FRIEND_REQUEST_NMAE, null);
    }

    public static void setLastFriendRequestName(Context context, String requestName) {
        getSharedPreferences(context).edit().putString(PREF_LAST_FRIEND_REQUEST_NMAE, requestName).apply();
    }

    /**
     * Unlike the room id and friend request name, an absent value reads as an empty string.
     */
    public static String getLastDownloadedApkName(Context context) {
        return getSharedPreferences(context).getString(PREF_LAST_DOWNLOADED_APK_NAME, "");
    }

    public static void setLastDownloadedApkName(Context context, String lastDownloadedApkName) {
        getSharedPreferences(context).edit().putString(PREF_LAST_DOWNLOADED_APK_NAME, lastDownloadedApkName).apply();
    }

    public static void setAllSoundAllowed(Context context, boolean isAllowed) {
        getSharedPreferences(context).edit().putBoolean(PREF_ALL_SOUND_ALLOWED, isAllowed).apply();
    }

    /**
     * Defaults to true, so sound is on until something stores false.
     */
    public static boolean isAllSoundAllowed(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_ALL_SOUND_ALLOWED, true);
    }

    public static void setVibrateAllowed(Context context, boolean isAllowed) {
        getSharedPreferences(context).edit().putBoolean(PREF_VIBRATE_ALLOWED, isAllowed).apply();
    }

    /**
     * Also defaults to true.
     */
    public static boolean isVibrateAllowed(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_VIBRATE_ALLOWED, true);
    }

    public static boolean isMainSoundPlayed(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_MAIN_SOUND_PLAY, false);
    }

    public static void setAllowMainSoundPlayed(Context context, boolean isAllowed) {
        getSharedPreferences(context).edit().putBoolean(PREF_MAIN_SOUND_PLAY, isAllowed).apply();
    }

    public static void setFirsTimeLogin(Context context, boolean isAllowed) {
        getSharedPreferences(context).edit().putBoolean(PREF_FIRST_TIME_LOGIN, isAllowed).apply();
    }

    /**
     * Reads false until setFirsTimeLogin stores true, so a fresh install reports false here.
     */
    public static boolean isFirsTimeLogin(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_FIRST_TIME_LOGIN, false);
    }

    public static void setHasSavedCities(Context context, boolean isSaved) {
        getSharedPreferences(context).edit().putBoolean(PREF_HAS_SAVE_CITIES, isSaved).apply();
    }

    public static boolean getSavedCityStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_HAS_SAVE_CITIES, false);
    }

    public static void setSplashViewed(Context context, boolean isViewd) {
        getSharedPreferences(context).edit().putBoolean(PREF_SPLASH_VIEWED, isViewd).apply();
    }

    /**
     * Defaults to true, so a fresh install reports the splash as viewed until
     * setSplashViewed(false) is called.
     */
    public static boolean getSplashViewedStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_SPLASH_VIEWED, true);
    }

    public static void setValidationCodeSender(Context context, String numberUrl) {
        getSharedPreferences(context).edit().putString(PREF_VALIDATION_CODE_SENDER, numberUrl).apply();
    }

    public static String getValidationCodeSender(Context context) {
        return getSharedPreferences(context).getString(PREF_VALIDATION_CODE_SENDER, null);
    }

    public static void setGetTown(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_GET_USER_TOWN, flag).apply();
    }

    public static boolean getGetTownStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_GET_USER_TOWN, false);
    }

    public static void setVisitNotificationStatus(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_VISIT_NOTIFICATION_STATUS, flag).apply();
    }

    /**
     * The three notification switches all default to true, meaning enabled until something stores
     * false.
     */
    public static boolean getVisitNotificationStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_VISIT_NOTIFICATION_STATUS, true);
    }

    public static void setDailyNotificationStatus(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_DAILY_NOTIFICATION_STATUS, flag).apply();
    }

    public static boolean getDailyNotificationStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_DAILY_NOTIFICATION_STATUS, true);
    }

    public static void setFriendRequestNotificationStatus(Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(PREF_FRIEND_REQUEST_NOTIFICATION, flag).apply();
    }

    public static boolean getFriendRequestNotificationStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_FRIEND_REQUEST_NOTIFICATION, true);
    }

    public static void setResultHelpDialogShowed(Context context, boolean value) {
        getSharedPreferences(context).edit().putBoolean(PREF_SHOW_RESULT_HELP_DIALOG, value).apply();
    }

    public static boolean getResultHelpDialogShowed(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_SHOW_RESULT_HELP_DIALOG, false);
    }

    public static void setLastException(Context context, String exception) {
        getSharedPreferences(context).edit().putString(PREF_LAST_EXCEPTION, exception).apply();
    }

    public static String getLastException(Context context) {
        return getSharedPreferences(context).getString(PREF_LAST_EXCEPTION, "");
    }

    public static void setLastInstalledVersion(Context context, int installedVersion) {
        getSharedPreferences(context).edit().putInt(PREF_LAST_VERSION_INSTALLED, installedVersion).apply();
    }

    public static int getLastInstalledVersion(Context context) {
        // When nothing is stored the default comes from GeneralHelper.getAppVersionCode(); that
        // call runs on every read, even when the key exists, because Java evaluates the argument
        // first.
        return getSharedPreferences(context).getInt(PREF_LAST_VERSION_INSTALLED, GeneralHelper.getAppVersionCode());
    }

    /**
     * Removes every key in this file, including sound, notification, counter and guest coin
     * values, so each getter afterwards returns its default.
     */
    public static void clear(Context context) {
        try {
            final SharedPreferences pfs = getSharedPreferences(context);
            final SharedPreferences.Editor edit = pfs.edit();
            edit.clear();
            // commit() writes synchronously on the calling thread before returning, unlike apply()
            // elsewhere; any exception from the wipe is printed and swallowed.
            edit.commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coin counts are kept as strings with an empty-string default, so parsing and the empty case
     * are left to callers.
     */
    public static String getHelpCoinCount(Context context) {
        return getSharedPreferences(context).getString(PREF_HELP_COIN_COUNT, "");
    }

    public static void setHelpCoinCount(Context context, String coinCount) {
        getSharedPreferences(context).edit().putString(PREF_HELP_COIN_COUNT, coinCount).apply();
    }

    public static String getTimeHelpCoinCount(Context context) {
        return getSharedPreferences(context).getString(PREF_TIME_HELP_COIN_COUNT, "");
    }

    public static void setTimeHelpCoinCount(Context context, String coinCount) {
        getSharedPreferences(context).edit().putString(PREF_TIME_HELP_COIN_COUNT, coinCount).apply();
    }

    /**
     * Reads the key named resultAdShowCount; counts default to 0 and the setter overwrites rather
     * than increments.
     */
    public static int getResultPageShowedCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_RESULT_AD_SHOW_COUNT, 0);
    }

    public static void setResultPageShowedCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_RESULT_AD_SHOW_COUNT, count).apply();
    }

    /**
     * Uses the gameAdShowCount key, separate from the result and general ad counts.
     */
    public static int getGamePageShowedCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_GAME_AD_SHOW_COUNT, 0);
    }

    public static void setGamePageShowedCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_GAME_AD_SHOW_COUNT, count).apply();
    }

    public static int getAdShowedCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_AD_SHOW_COUNT, 0);
    }

    public static void setAdShowedCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_AD_SHOW_COUNT, count).apply();
    }

    public static int getKoriVoiceCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_KORI_VOICE_SHOW_COUNT, 0);
    }

    public static void setKoriVoiceCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_KORI_VOICE_SHOW_COUNT, count).apply();
    }

    public static int getProfileShowedCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_PROFILE_SHOWED_COUNT, 0);
    }

    public static void setProfileShowedCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_PROFILE_SHOWED_COUNT, count).apply();
    }

    public static void setUserSubscribe(Context context, boolean status) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_USER_SUBSCRIBE, status).apply();
    }

    public static boolean getUserSubscribeStatus(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_USER_SUBSCRIBE, false);
    }

    /**
     * Returns 200 when nothing has been stored.
     */
    public static int getUltimateCoin(Context context) {
        return getSharedPreferences(context).getInt(PREF_ULTIMATE_COIN, 200);
    }

    public static void setUltimateCoin(Context context, int coinCount) {
        getSharedPreferences(context).edit().putInt(PREF_ULTIMATE_COIN, coinCount).apply();
    }

    /**
     * The stored value is an epoch-millisecond deadline, and this returns the whole seconds left:
     * with a deadline of now + 90000 ms it returns 90, and once the deadline has passed the result
     * is negative; with nothing stored the deadline is 0, giving a large negative value.
     */
    public static int getUltimateTime(Context context) {

        long time = getSharedPreferences(context).getLong(PREF_ULTIMATE_TIME, 0);
        return (int) ((time - System.currentTimeMillis()) / 1000);
    }

    /**
     * Turns a relative number of seconds into an absolute deadline: called with 90 at time T it
     * stores T + 90000, which getUltimateTime later counts down from.
     */
    public static void setUltimateTime(Context context, int untilTimeSec) {
        long l = System.currentTimeMillis() + untilTimeSec * 1000;
        getSharedPreferences(context).edit().putLong(PREF_ULTIMATE_TIME, l).apply();
    }

    public static String getRandomCategories(Context context) {
        return getSharedPreferences(context).getString(PREF_RANDOM_CATEGORIES, "");

    }

    public static void setRandomCategories(Context context, String randomCategories) {
        getSharedPreferences(context).edit().putString(PREF_RANDOM_CATEGORIES, randomCategories).apply();
    }

    public static String getSpecialPrices(Context context) {
        return getSharedPreferences(context).getString(PREF_SPECIAL_PACKAGE_PRICE, "");
    }

    public static void setSpecialPrices(Context context, String packagePrice) {
        getSharedPreferences(context).edit().putString(PREF_SPECIAL_PACKAGE_PRICE, packagePrice).apply();
    }


    /**
     * The total is stored encoded; when the key is absent, a fixed encoded default string is
     * decoded instead of an empty one.
     */
    public static int getGuestCoin(Context context) {
        return EncodeUtils.decodeNumber(getSharedPreferences(context).getString(PREF_GUEST_COIN, "DSfq#Gwle"));
    }

    /**
     * Adds rather than overwrites: the current decoded total plus the decoded coin argument is
     * re-encoded and stored, so with a total of 50 and an argument encoding 20 it stores the
     * encoding of 70.
     */
    public static void setGuestCoin(Context context, String coin) {
        getSharedPreferences(context).edit().putString(PREF_GUEST_COIN, EncodeUtils.encodeNumber(getGuestCoin(context) + EncodeUtils.decodeNumber(coin))).apply();
    }


    /**
     * Subtracts the decoded argument from the current total with no floor applied here, so a total
     * of 10 minus 30 stores the encoding of -20.
     */
    public static void decreaseGuestCoin(Context context, String coin) {
        getSharedPreferences(context).edit().putString(PREF_GUEST_COIN, EncodeUtils.encodeNumber(getGuestCoin(context) - EncodeUtils.decodeNumber(coin))).apply();
    }


    /**
     * Unlike getGuestCoin, the absent case hands an empty string straight to
     * EncodeUtils.decodeNumber.
     */
    public static int getGuestRate(Context context) {
        String s = getSharedPreferences(context).getString(PREF_GUEST_RATE, "");
        return EncodeUtils.decodeNumber(s);
    }

    /**
     * Accumulates like setGuestCoin: the decoded argument is added to the current decoded rate and
     * the sum is re-encoded.
     */
    public static void setGuestRate(Context context, String rate) {
        getSharedPreferences(context).edit().putString(PREF_GUEST_RATE, EncodeUtils.encodeNumber(getGuestRate(context) + EncodeUtils.decodeNumber(rate))).apply();
    }

    public static int getHintUpdateIntervalCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_HINT_UPDATE_INTERVAL, 0);
    }

    public static void setHintUpdateInterval(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_HINT_UPDATE_INTERVAL, count).apply();
    }

    /**
     * This counter and the dismiss play count default to 1, not 0 like the other counters.
     */
    public static int getKalKalPromotCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_KAL_KAL_PROMOT_COUNTER, 1);
    }

    public static void setKalKalPromotCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_KAL_KAL_PROMOT_COUNTER, count).apply();
    }

    public static int getDismissPlayCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_DISMISS_PLAY_COUNT, 1);
    }

    public static void setDismissPlayCount(Context context, int count) {
        getSharedPreferences(context).edit().putInt(PREF_DISMISS_PLAY_COUNT, count).apply();
    }

    public static void setDismissPlayVideo(Context context, boolean status) {
        getSharedPreferences(context).edit().putBoolean(PREF_DISMISS_PLAY_VIDEO, status).apply();
    }

    public static boolean getDismissPlayVideo(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_DISMISS_PLAY_VIDEO, false);
    }

    public static void setSavedInviteCode(Context context, String inviteCode) {
        getSharedPreferences(context).edit().putString(PREF_SAVE_INVITE_CODE, inviteCode).apply();
    }

    public static String getSavedInviteCode(Context context) {
        return getSharedPreferences(context).getString(PREF_SAVE_INVITE_CODE, "");

    }

    public static void setLastVersionCode(Context context, int versionCode) {
        getSharedPreferences(context).edit().putInt(PREF_LAST_VERSION_CODE, versionCode).apply();
    }

    /**
     * Kept under its own key with a default of 0, separate from the last installed version read
     * above.
     */
    public static int getLastVersionCode(Context context) {
        return getSharedPreferences(context).getInt(PREF_LAST_VERSION_CODE, 0);
    }

    public static boolean isUserWinLastMatch(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_USER_WIN, false);
    }

    public static void setUserWinLastMatch(Context context, boolean userWin) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_USER_WIN, userWin).apply();
    }


    public static void setUserPhone(Context context, String phoneNumber) {
        getSharedPreferences(context).edit().putString(PREF_USER_PHONE_NUM, phoneNumber).apply();
    }

    /**
     * Returns an empty string, not null, when no phone number has been saved; the invitation
     * getters below do the same.
     */
    public static String getUserPhone(Context context) {
        return getSharedPreferences(context).getString(PREF_USER_PHONE_NUM, "");
    }

    public static void setInvitationMessage(Context context, String message) {
        getSharedPreferences(context).edit().putString(PREF_INVITATION_MESSAGE, message).apply();
    }

    public static String getInvitationMessage(Context context) {
        return getSharedPreferences(context).getString(PREF_INVITATION_MESSAGE, "");
    }

    public static void setInvitationLink(Context context, String invitationLink) {
        getSharedPreferences(context).edit().putString(PREF_INVITATION_LINK, invitationLink).apply();
    }

    public static String getInvitationLink(Context context) {
        return getSharedPreferences(context).getString(PREF_INVITATION_LINK, "");
    }
}
