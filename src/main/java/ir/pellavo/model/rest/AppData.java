/*
 * Keeps app-wide settings in one shared static instance that round-trips through the stored
 * profile as Base64-encoded Gson JSON. getInstance and getAppData decode the profile's appData
 * string into that instance on first use, and setAppData replaces it. sendAppData encodes the
 * current instance and uploads it through ServiceHelper for non-guest profiles. On success it
 * writes the same string to CacheHelper and back into the profile. Several instance methods,
 * including the location counter ones, act on the static instance rather than on this.
 */
package ir.pellavo.model.rest;

import com.google.gson.Gson;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.SendAppDataListener;
import ir.pellavo.util.Base64;
import ir.pellavo.util.EncodeUtils;

import java.lang.reflect.Field;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppData {
    /**
     * Shared object; stays null until getInstance decodes one successfully or setAppData or
     * getAppData stores one.
     */
    private static AppData instance = null;
    public String eMainTime;
    public AppData.Awards awards = new AppData.Awards();
    public boolean disableChat = false;
    public boolean disablePlayInvite = false;

    private boolean hideAds;
    /**
     * Private, so the reflection over public fields in createExtra never includes it.
     */
    private int changeLocationCounter = 0;
    /**
     * The only public int field, so it is the only value createExtra reports.
     */
    public int ver;

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public boolean isHideAds() {
        return hideAds;
    }

    public void setHideAds(boolean hideAds) {
        this.hideAds = hideAds;
    }

    public void setChangeLocationCounter(int changeLocationCounter) {
        this.changeLocationCounter = changeLocationCounter;
    }

    public int getChangeLocationCounter() {
        return changeLocationCounter;
    }

    /**
     * Decodes the profile's appData on first use. If the string is missing, shorter than 10
     * characters, decodes to null or throws, a fresh default AppData is returned but not stored,
     * so instance stays null and the next call tries again.
     */
    public static synchronized AppData getInstance() {
        if (instance == null) {
            try {
                String appDate = DataBaseManager.getInstance().getProfile().appData;
                if (appDate != null && !appDate.equals("") && appDate.length() >= 10) {
                    instance = (new Gson()).fromJson(Base64.decode(appDate), AppData.class);
                    if (instance == null) {
                        return new AppData();
                    }
                } else {
                    return new AppData();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new AppData();
            }
        }
        return instance;
    }

    public void setAppData(AppData appData) {
        instance = appData;
    }

    /**
     * Runs the string through getCorrectAppData, Base64-decodes it and parses the JSON. Any
     * failure replaces the shared instance with defaults instead of keeping the old one.
     */
    public void setAppData(String appDate) {
        try {
            appDate = getCorrectAppData(appDate);
            instance = (new Gson()).fromJson(Base64.decode(appDate), AppData.class);
        } catch (Exception e) {
            e.printStackTrace();
            instance = new AppData();
        }

    }

    /**
     * Sets eMainTime from the profile's mainTime through EncodeUtils.encodeNumber; on failure the
     * field keeps its current value.
     */
    private void setProfileFeilds() {
        try {
            eMainTime = EncodeUtils.encodeNumber(DataBaseManager.getInstance().getProfile().mainTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a default first so instance is non-null even if reading the profile throws, then
     * replaces it by decoding the profile string. setProfileFeilds runs on that replacement, so
     * eMainTime lands on the decoded object. An existing instance is returned untouched.
     */
    public AppData getAppData() {
        if (instance == null) {
            instance = new AppData();
            try {
                setAppData(DataBaseManager.getInstance().getProfile().appData);
                instance.setProfileFeilds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * Builds a text of name, value and dash for each public int field, reading values from
     * getInstance rather than this and skipping the names sex, city and state, then Base64-encodes
     * it. With ver set to 5 the text is ver5- before encoding. Any failure yields an empty string.
     */
    public String createExtra() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (Field f : AppData.class.getFields()) {
                if (f.getType().equals(Integer.class) || f.getType().equals(Integer.TYPE)) {
                    try {
                        if (!f.getName().equals("sex") && !f.getName().equals("city") && !f.getName().equals("state")) {
                            stringBuilder.append(f.getName() + f.getInt(getInstance()) + "-");
                        }

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            return Base64.encode(stringBuilder.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getEncryptedAppData(AppData appData) {
        String jason = new Gson().toJson(appData);
        return getEncryptedAppData(jason);
    }

    /**
     * Only Base64-encodes the string; if that throws, the literal fail is returned instead.
     */
    public static String getEncryptedAppData(String appDataString) {
        String encryptedString = "fail";

        try {
            encryptedString = Base64.encode(appDataString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedString;
    }

    public static void sendAppData() {
        sendAppData(null);
    }

    /**
     * With no shared instance, this reports failure, starts a load through getInstance and
     * getAppData, and returns without uploading, so a later call is needed to send. Guest profiles
     * skip the upload and get no listener callback.
     */
    public static void sendAppData(final SendAppDataListener listener) {
        try {
            if (instance == null) {
                if (listener != null) {
                    listener.onDataSyncFailed();
                }
                AppData.getInstance().getAppData();
                return;
            }
            String appDataString = getEncryptedAppData(AppData.getInstance().getAppData());
            if (!DataBaseManager.getInstance().getProfile().isGuest()) {
                ServiceHelper.getInstance().sendUserAppDate(appDataString, new Callback<Object>() {

                    // Only after the server accepts the upload is the same string cached and saved
                    // into the profile, so the stored copy follows the last accepted upload.
                    @Override
                    public void success(Object object, Response response) {
                        CacheHelper.getInstance().setAppData(NinjaApp.getAppContext(), appDataString);
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        profile.appData = appDataString;
                        DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                        try {
                            if (listener != null) {
                                listener.onDataSync();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            if (listener != null) {
                                listener.onDataSyncFailed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads and writes the counter on the shared instance, then uploads the whole object.
     */
    public void updateLocationChangedCount() {
        int count = getInstance().getChangeLocationCounter();
        getInstance().setChangeLocationCounter(count + 1);
        sendAppData();
    }

    public void resetLocationChangedCount() {
        getInstance().setChangeLocationCounter(0);
        sendAppData();
    }

    /**
     * Prints only eMainTime and awards; awards uses the default Object text because Awards defines
     * no toString.
     */
    @Override
    public String toString() {
        return "{" +
                ", mainTime=" + eMainTime +
                ", awards=" + awards +
                '}';
    }

    /**
     * Inner class; followTelegram stays false unless the decoded JSON sets it.
     */
    public class Awards {
        public boolean followTelegram;

    }

    /**
     * Returns its input unchanged; setAppData passes every string through here before decoding.
     */
    public static String getCorrectAppData(String appDate) {
        return appDate;
    }
}
