/*
 * ORMLite-mapped record of the signed-in user, or of a guest with id 0, stored in the "profile"
 * table. setUserSerializer copies a server response into it. That copy derives the level from the
 * rate, encodes the match, win, lose and picture counters through EncodeUtils, and turns remaining
 * seconds into absolute millisecond deadlines. The getters then decode or combine those stored
 * values, for example coins plus timed coins, or a state name decoded from Base64. logOut clears
 * the user tables and stores a fresh guest profile. The static getLevel and getXpForLevel share
 * one piecewise rate scale, which the progress methods rely on.
 */
package ir.pellavo.model.db;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ir.pellavo.chat.ChatService;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.util.Base64;
import ir.pellavo.util.EncodeUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

@DatabaseTable(tableName = Profile.TABLE_NAME)
public class Profile implements Serializable {
    public static final String TABLE_NAME = "profile";
    /**
     * Codes for sex; getSexType turns them into the labels "Boy", "Girl" or "Unknown".
     */
    public static final int SEX_TYPE_MALE = 1;
    public static final int SEX_TYPE_FEMALE = 2;
    public static final int SEX_TYPE_UNKNOWN = 0;

    /**
     * Marker values that setHasEnergy writes into loginToken and getHasEnergy compares against.
     */
    public static final String NO_ENERGY = "nsBSoWEalDin";
    public static final String HAS_ENERGY = "cPDMAerhjFgA";
    /**
     * Prepended by initToken and removed by getTokenWithoutPrefix, which strips exactly its six
     * characters.
     */
    public static final String TOKEN_PREFIX = "Token ";

    /**
     * Not generated: the caller supplies this id. The value 0 marks a guest, as isGuest checks.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public int sex;

    @DatabaseField
    public String name;

    @DatabaseField
    public String family;

    @DatabaseField
    public int age;

    @DatabaseField
    public int coin;

    /**
     * Kept separate from coin; getCoin returns the sum of the two.
     */
    @DatabaseField
    public int timedCoin;

    /**
     * Written only by setAppData, from the decoded eMainTime.
     */
    @DatabaseField
    public int mainTime;

    @DatabaseField
    public String displayName;

    @DatabaseField
    public String email;

    @DatabaseField
    public String username;

    @DatabaseField
    public String avatarLink;

    @DatabaseField
    public String nickName;


    /**
     * Base64 text; getStateName decodes it for display.
     */
    @DatabaseField
    public String stateCode;


    @DatabaseField
    public String town;

    @DatabaseField
    public String token;

    @DatabaseField
    public int loginType;

    @DatabaseField
    public String gmailid;

    @DatabaseField
    public String gcid;

    /**
     * This counter and its e-prefixed siblings are stored as EncodeUtils strings. They are changed
     * only by decoding, adding and re-encoding.
     */
    @DatabaseField
    public String eWinCount;

    @DatabaseField
    public String eLoseCount;

    @DatabaseField
    private String ePictureCount;
    @DatabaseField
    public String eMatchCount;

    @DatabaseField
    public int friendCount;

    @DatabaseField
    public int friendRequestCount;

    @DatabaseField
    public int chatCount;

    @DatabaseField
    public int helpCount;

    /**
     * Holds only one of the two energy markers. No other code in this class writes it.
     */
    @DatabaseField
    private String loginToken;

    /**
     * The achievement list, serialized to JSON by Gson.
     */
    @DatabaseField
    private String achievements;

    @DatabaseField
    public int achievementsCount;

    /**
     * Absolute deadline in epoch milliseconds, or 0 when nothing is pending. The two fields below
     * follow the same rule.
     */
    @DatabaseField
    private long ultimatePlayTimeLeft;

    @DatabaseField
    private long goldenPackageTimeLeft;

    @DatabaseField
    private long dailyPrizeTimeLeft;

    @DatabaseField
    private int rank;

    @DatabaseField
    private int rate;

    /**
     * Set from getLevel(rate) in setUserSerializer, so it follows the rate scale.
     */
    @DatabaseField
    private int level;

    @DatabaseField
    public String appData;


    /**
     * Any failure while decoding, and a null or empty code, both give an empty string rather than
     * an exception.
     */
    public String getStateName() {
        try {
            if (!TextUtils.isEmpty(stateCode)) {
                return Base64.decode(stateCode);
            }

        } catch (Exception e) {
            return "";
        }

        return "";
    }

    public String getTownName() {
        return town;
    }

    /**
     * With no state the result is empty even when town is set. For example, a state and the town
     * "X" give the state name, an Arabic comma, a space and "X".
     */
    public String getStateAndTownName() {
        if (TextUtils.isEmpty(getStateName())) {
            return "";

        }
        if (!TextUtils.isEmpty(town)) {
            return getStateName() + "، " + town;
        }
        return getStateName();
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public void setTown(String town) {
        this.town = town;
    }


    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Falls back from displayName to name plus family, and then to name alone. The result can be
     * null when all of them are null.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        } else {
            if (TextUtils.isEmpty(family)) {
                return name;

            } else {
                return name + " " + family;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null or empty nickname is replaced by a fixed default label.
     */
    public String getNickName() {
        if (nickName != null && !nickName.equals("")) {
            return nickName;
        }
        return "مبتدی";
    }


    public String getToken() {
        return token;
    }


    /**
     * Assumes the token begins with TOKEN_PREFIX, as initToken makes it. The first six characters
     * are removed whatever they are.
     */
    public String getTokenWithoutPrefix() {
        if(!isTokenNull()) {
            return token.substring(TOKEN_PREFIX.length());
        }
        return "";
    }

    /**
     * Java's string concatenation makes initToken(null) store "Token null", so that value counts
     * as having no token.
     */
    public boolean isTokenNull() {
        return TextUtils.isEmpty(token) || (token.equals(TOKEN_PREFIX +"null"));
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isGuest() {
        return id == 0;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Use this for raw server tokens. setToken stores its argument unchanged.
     */
    public void initToken(String token) {
        this.token = "Token " + token;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setTimedCoin(int timedCoin) {
        this.timedCoin = timedCoin;
    }

    /**
     * Total spendable coins. For example, coin 50 and timedCoin 20 give 70; use getOnlyCoin or
     * getOnlyTimedCoin for either part.
     */
    public int getCoin() {
        return coin + timedCoin;
    }

    public int getOnlyCoin() {
        return coin;
    }

    public int getOnlyTimedCoin() {
        return timedCoin;
    }

    public int getPictureCount() {
        return EncodeUtils.decodeNumber(ePictureCount);
    }

    public void setPictureCount(String pictureCount) {
        this.ePictureCount = pictureCount;
    }

    public void setGCMId(String id) {
        gcid = id;
    }

    public String getGCMId() {
        return gcid;
    }

    /**
     * SEX_TYPE_UNKNOWN and any unlisted code both map to "Unknown".
     */
    public String getSexType() {
        String userSex = "Unknown";
        if (sex == SEX_TYPE_MALE) {
            userSex = "Boy";
        } else if (sex == SEX_TYPE_FEMALE) {
            userSex = "Girl";
        }
        return userSex;
    }

    public String geteWinCount() {
        return eWinCount;
    }

    public String geteLoseCount() {
        return eLoseCount;
    }

    public String geteMatchCount() {
        return eMatchCount;
    }

    public void seteMatchCount(String eMatchCount) {
        this.eMatchCount = eMatchCount;
    }

    public void seteWinCount(String eWinCount) {
        this.eWinCount = eWinCount;
    }

    public void seteLoseCount(String eLoseCount) {
        this.eLoseCount = eLoseCount;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public int getFriendRequestCount() {
        return friendRequestCount;
    }

    public void setFriendRequestCount(int friendRequestCount) {
        this.friendRequestCount = friendRequestCount;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getHelpCount() {
        return helpCount;
    }

    public void setHelpCount(int helpCount) {
        this.helpCount = helpCount;
    }

    public void setHasEnergy(boolean gameEnergy) {
        if (gameEnergy) {
            loginToken = HAS_ENERGY;
        } else {
            loginToken = NO_ENERGY;
        }
    }


    /**
     * Decodes the stored counter, adds one and re-encodes it; the win and lose counters below work
     * the same way.
     */
    public void increaseMatchCount() {
        eMatchCount = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(eMatchCount) + 1);
    }

    public void increaseWinCount() {
        eWinCount = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(eWinCount) + 1);

    }

    public void increaseLooseCount() {

        eLoseCount = EncodeUtils.encodeNumber(EncodeUtils.decodeNumber(eLoseCount) + 1);

    }

    /**
     * The list is kept as a single JSON column instead of a separate table.
     */
    public void setUserAchievements(List<Achievements> userAchievements) {
        Gson gson = new Gson();
        achievements = gson.toJson(userAchievements);

    }

    public List<Achievements> getUserAchievements() {
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, which Java erases at runtime, so Gson can
        // rebuild a List<Achievements>.
        Type collectionType = new TypeToken<List<Achievements>>() {
        }.getType();
        List<Achievements> achievementsList = gson.fromJson(achievements, collectionType);
        return achievementsList;

    }

    public int getAchievementsCount() {
        return achievementsCount;
    }

    public void setAchievementsCount(int achievementsCount) {
        this.achievementsCount = achievementsCount;
    }

    /**
     * True only when loginToken equals HAS_ENERGY exactly. Null, empty or any other value means no
     * energy.
     */
    public boolean getHasEnergy() {
        return !TextUtils.isEmpty(loginToken) && (loginToken.equals (HAS_ENERGY));
    }

    /**
     * Turns seconds remaining into an absolute deadline. For example, 60 at a clock time T stores
     * T + 60000. Zero or a negative value stores 0.
     */
    public void setUltimatePlayTimeLeft(long timeLeft) {
        if (timeLeft > 0) {
            ultimatePlayTimeLeft = System.currentTimeMillis() + (timeLeft * 1000);
        } else {
            this.ultimatePlayTimeLeft = 0;
        }
    }

    public long getUltimatePlayTimeLeft() {
        return ultimatePlayTimeLeft;
    }


    public long getGoldenPackageTimeLeft() {
        return goldenPackageTimeLeft;
    }

    public void setGoldenPackageTimeLeft(long goldenPackageTimeLeft) {
        if (goldenPackageTimeLeft > 0) {
            this.goldenPackageTimeLeft = System.currentTimeMillis() + (goldenPackageTimeLeft * 1000);
        } else {
            this.goldenPackageTimeLeft = 0;
        }
    }

    public long getDailyPrizeTimeLeft() {
        return dailyPrizeTimeLeft;
    }

    public void setDailyPrizeTimeLeft(long dailyPrizeTimeLeft) {
        if (dailyPrizeTimeLeft > 0) {
            this.dailyPrizeTimeLeft = System.currentTimeMillis() + (dailyPrizeTimeLeft * 1000);
        } else {
            this.dailyPrizeTimeLeft = 0;
        }
    }


    /**
     * Guests never qualify. Otherwise the golden-package deadline must still lie ahead of the
     * clock, and a stored 0 always counts as expired.
     */
    public boolean isSpecialPackageEnabled() {
        if (isGuest()) {
            return false;
        }

        long diff = getGoldenPackageTimeLeft() - System.currentTimeMillis();

        return diff > 0;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }


    public void setLevel(int level) {
        this.level = level;
    }


    /**
     * The id 0 makes isGuest true; the name is a fixed guest label.
     */
    public static Profile createGuestProfile() {
        Profile guestProfile = new Profile();
        guestProfile.setId(0);
        guestProfile.setName("کاربر مهمان");
        return guestProfile;
    }

    /**
     * Exceptions are printed and swallowed, so a caller cannot tell whether clearing or
     * reinserting the profile failed.
     */
    public static void logOut() {
        try {
            // Disconnecting runs first, and any failure in it is caught separately, so the
            // database is cleared even when the chat connection cannot be closed.
            try {
                ChatService.getInstance().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DataBaseManager dbm = DataBaseManager.getInstance();
            dbm.clearUserTables();
            Profile guestProfile = Profile.createGuestProfile();
            guestProfile.setToken(null);
            if (guestProfile != null) {

                dbm.insertProfile(guestProfile);
            }
            // Replaces the shared AppData with an empty instance, so nothing from the old session
            // stays in memory.
            AppData.getInstance().setAppData(new AppData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only mainTime is taken from the data, and a null argument leaves the profile unchanged.
     */
    public void setAppData(AppData data) {
        if (data != null) {
            mainTime = EncodeUtils.decodeNumber(data.eMainTime);
        }
    }


    /**
     * Piecewise inverse of getXpForLevel, using integer division. For example, 0 to 399 gives
     * level 1, and 400 gives 2. A rate of 1200 gives (0 / 7800) + 4 = 4, and 100000 gives (36400 /
     * 29000) + 12 = 13.
     */
    public static int getLevel(int rate) {
        if (rate >= 4022100) {
            return ((rate - 4022100) / 58200) + 112 + 1;
        } else if (rate >= 933600 && rate < 4022100) {
            return ((rate - 933600) / 43500) + 41 + 1;
        } else if (rate < 933600 && rate >= 63600) {
            return ((rate - 63600) / 29000) + 11 + 1;
        } else if (rate < 63600 && rate >= 1200) {
            return ((rate - 1200) / 7800) + 3 + 1;
        } else {
            return (rate / 400) + 1;
        }
    }

    /**
     * Divides the whole rate by the threshold of the stored level, not just the part earned within
     * that level. For example, level 13 with rate 100000 gives 100000 / 121600, about 0.82. A
     * ratio that is not positive becomes 0.001f.
     */
    public float getProgress() {

        float xpForCurrentLevel = getXpForLevel(level);
        if (((float) rate / xpForCurrentLevel) <= 0) {
            return 0.001f;
        }
        return (float) rate / xpForCurrentLevel;

    }

    /**
     * Distance between the rate and the stored level's threshold. For example, level 13 with rate
     * 100000 gives 121600 - 100000 = 21600.
     */
    public int getNextLevelXp() {
        float xpForCurrentLevel = getXpForLevel(level);
        return (int) Math.abs(rate - xpForCurrentLevel);

    }

    /**
     * Same ratio as the instance version, for a rate and level that are not stored in a profile.
     */
    public static float getProgress(int rate, int level) {
        float progress = ((float) rate / (float) getXpForLevel(level));
        if (progress <= 0) {

            return 0.001f;
        } else {
            return progress;
        }
    }


    /**
     * An unset or non-positive level is reported as 1.
     */
    public int getLevel() {

        if (level < 1) {
            return 1;
        }
        return level;
    }

    /**
     * name and displayName both take the serializer's display name. Counters are encoded before
     * they are stored. The three timers pass through setters that turn seconds into deadlines.
     */
    public void setUserSerializer(UserSerializer userSerializer) {

        this.setName(userSerializer.getDisplayName());
        this.setUsername(userSerializer.getUsername());
        this.setDisplayName(userSerializer.getDisplayName());
        this.setSex(userSerializer.getSex());
        this.setAge(userSerializer.getAge());
        this.setNickName(userSerializer.getNickName());
        this.setAvatarLink(userSerializer.getAvatarLink());
        this.setStateCode(userSerializer.getStateCode());
        this.setTown(userSerializer.getTownName());
        this.setCoin(userSerializer.getOnlyCoin());
        this.setTimedCoin(userSerializer.getTimedCoin());
        this.setGCMId(userSerializer.getGCMId());
        this.setFriendCount(userSerializer.getFriendCount());
        this.setFriendRequestCount(userSerializer.getFriendRequestCount());
        this.setPictureCount(EncodeUtils.encodeNumber(userSerializer.getPictureCount()));
        this.setChatCount(userSerializer.getChatCount());
        this.setHelpCount(userSerializer.getHelpCount());
        this.seteMatchCount(EncodeUtils.encodeNumber(userSerializer.getMatchCount()));
        this.seteWinCount(EncodeUtils.encodeNumber(userSerializer.getWinCount()));
        this.seteLoseCount(EncodeUtils.encodeNumber(userSerializer.getLooseCount()));
        this.setUserAchievements(userSerializer.getAchievement());
        this.setAchievementsCount(userSerializer.getAchievementsCount());
        this.setUltimatePlayTimeLeft(userSerializer.getUltimateResponse().getTimeLeft());
        this.setGoldenPackageTimeLeft(userSerializer.getGoldenPackageTime());
        this.setDailyPrizeTimeLeft(userSerializer.getDailyPrizeTime());
        this.setRank(userSerializer.getRank());
        this.setRate(userSerializer.getRate());
        // The level is recomputed from the new rate instead of being copied, so the level and the
        // rate always agree after a sync.
        this.setLevel(getLevel(userSerializer.getRate()));

    }


    /**
     * Returns email, which may be null.
     */
    @Override
    public String toString() {
        return email;
    }


    /**
     * The cumulative rate at which getLevel moves past the given level. For example, level 3 gives
     * 1200, and getLevel(1200) is 4. Level 11 gives 63600, and level 112 gives 71 * 43500 + 933600
     * = 4022100. Levels above 112 or below 1 use the final formula.
     */
    public static int getXpForLevel(final int level) {
        if (1 <= level && level <= 3) {
            return level * 400;
        } else if (4 <= level && level <= 11) {
            return (level - 3) * 7800 + 1200;
        } else if (12 <= level && level <= 41) {
            return (level - 11) * 29000 + 63600;
        } else if (42 <= level && level <= 112) {
            return (level - 41) * 43500 + 933600;
        } else {
            return (level - 101) * 58200 + 3543600;
        }
    }

}
