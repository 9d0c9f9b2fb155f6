/*
 * Holds one user's account, profile and counter data as Gson reads it from JSON: @SerializedName
 * maps snake_case keys, and unannotated fields use their own names. Most members store or return a
 * field unchanged. A few getters derive display values: a name from full or first and last name,
 * an avatar URL, a state name decoded from stateCode, a coin total, and AppData parsed from
 * app_data. getProfile copies these derived values into a Profile, so changing how a getter
 * derives its value also changes what getProfile writes.
 */
package ir.pellavo.model.rest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Profile;
import ir.pellavo.util.Base64;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.Logger;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable, so Java serialization of a user succeeds only if every non-null object
 * held in its fields is serializable too. That includes the BoughtItem, Achievements and
 * SearchUserSerializer lists and the UltimateResponse object.
 */
public class UserSerializer implements Serializable {

	@SerializedName("phone_verified")
	public boolean phoneVerified;
	@SerializedName("adv_search")
	public boolean advanceSearchStatus;
	public Integer id;
	public String full_name;
	public String username;
	public String first_name;
	public String last_name;
	public String town;

	public int age;
	public int rank;
	public int sex;
	public int rate;
	@SerializedName("help_count")
	public int helpCount;
	@SerializedName("chat_count")
	public int chatCount;
	@SerializedName("image_help_count")
	public int imageHelpCount;
	@SerializedName("friend_count")
	public int friendCount;
	@SerializedName("friend_request_count")
	public int friendRequestCount;
	@SerializedName("profile_report_count")
	public int profileReportCount;

	/**
	 * friend holds a relation tag that userBlockMe compares with "block_me" and userIsBlockedByMe
	 * compares with "block".
	 */
	public String friend;
	public String gcid;
	public String invited;
	/**
	 * app_data holds encoded text; getAppData decodes it with the project Base64 helper and parses
	 * the result as AppData JSON.
	 */
	public String app_data;
	public boolean logouted;
	public boolean already_registered;
	public boolean is_disabled;

	@SerializedName("bought_item")
	private List<BoughtItem> boughtItems;

	/**
	 * coin and timedCoin are kept apart. getCoin returns their sum, and getOnlyCoin and
	 * getTimedCoin each return one part.
	 */
	public int coin;
	@SerializedName("timed_coin")
	public int timedCoin;

	@SerializedName("daily_prize_time")
	private int dailyPrizeTime;

	@SerializedName("invited_coin")
	public int invitedCoin;
	public int invited_id;

	public String token;
	@SerializedName("version_name")
	public String versionName;
	public String g_token;
	@SerializedName("nick_name")
	private String nickName;
	@SerializedName("last_login")
	public long lastLogin;
	@SerializedName("last_active")
	private int lastSeen;


	public String user_invite_key;
	/**
	 * pictureCount arrives as a string; getPictureCount parses it and falls back to 0.
	 */
	@SerializedName("picture_count")
	public String pictureCount;
	/**
	 * stateCode holds the state in encoded form; getStateName decodes it for display.
	 */
	@SerializedName("state")
	public String stateCode;
	private List<Achievements> achievement;

	/**
	 * avatar_link is read by getAvatarLink only when avatar is empty.
	 */
	@SerializedName("avatar_link")
	private String avatar_link;

	private String avatar;

	@SerializedName("achievement_count")
	private int achievementsCount;

	@SerializedName("win_count")
	private int winCount;

	@SerializedName("loose_count")
	private int looseCount;

	@SerializedName("question_count")
	private int questionCount;

	@SerializedName("match_count")
	private int matchCount;

	@SerializedName("invitation_msg")
	private String invitationMessage;

	@SerializedName("ultimate_play")
	private UltimateResponse ultimateResponse;

	@SerializedName("last_friends")
	private List<SearchUserSerializer> lastFriends;

	public int getMatchCount() {
		return matchCount;
	}

	public int getWinCount() {
		return winCount;
	}

	public int getLooseCount() {
		return looseCount;
	}

	public int getInvitedCoin() {
		return invitedCoin;
	}

	@SerializedName("golden_pack_time")
	private long goldenPackageTime;


	public int getLastSeen() {
		return lastSeen;
	}

	public List<Achievements> getAchievement() {
		return achievement;
	}

	public int getAchievementsCount() {
		return achievementsCount;
	}

	public List<BoughtItem> getBoughtItems() {
		return boughtItems;
	}

	public void setBoughtItems(List<BoughtItem> boughtItems) {
		this.boughtItems = boughtItems;
	}

	public long getGoldenPackageTime() {
		return goldenPackageTime;
	}

	public int getDailyPrizeTime() {
		return dailyPrizeTime;
	}

	public UltimateResponse getUltimateResponse() {
		return ultimateResponse;
	}

	public void setUltimateResponse(UltimateResponse ultimateResponse) {
		this.ultimateResponse = ultimateResponse;
	}

	public List<SearchUserSerializer> getLastFriends() {
		return lastFriends;
	}

	public UserSerializer(String username) {
		super();
		this.username = username;
	}

	/**
	 * Gson uses a no-argument constructor when one exists, so this one leaves every field at its
	 * default until the JSON values are written in.
	 */
	public UserSerializer() {
		super();
	}

	public UserSerializer(String displayName, int rank, int rate) {
		this.full_name = displayName;
		this.rank = rank;
		this.rate = rate;
	}

	/**
	 * Prefers full_name. When it is empty, returns first_name alone if last_name is empty, else
	 * first and last name joined by a space. For example, full_name "", first_name "Sara" and
	 * last_name "Karimi" give "Sara Karimi"; with last_name null the result is "Sara". The catch
	 * branch applies the same first and last name rule.
	 */
	public String getDisplayName() {
		try {
			if (TextUtils.isEmpty(full_name))
				if (TextUtils.isEmpty(last_name))
					return first_name;
				else
					return first_name + " " + last_name;
			else
				return full_name;
		} catch (Exception e) {
			Logger.d("exception in getting display name");
			if (TextUtils.isEmpty(last_name))
				return first_name;
			else
				return first_name + " " + last_name;

		}

	}

	/**
	 * Decodes app_data with the project Base64 helper and parses the text with a new Gson
	 * instance. Any exception from decoding or parsing is logged, and an AppData built by its
	 * no-argument constructor is returned instead of the exception reaching the caller.
	 */
	public AppData getAppData() {
		try {
			return new Gson().fromJson(Base64.decode(app_data), AppData.class);
		} catch (Exception e) {
			Logger.e("base64error is ", "" + e);
			return new AppData();
		}

	}

	/**
	 * Takes avatar when it is non-empty, otherwise avatar_link. A value that does not start with
	 * "http" gets UserPicture.PREFIX in front of it; a full URL is returned unchanged. If both are
	 * null, startsWith throws and the catch returns an empty string. An empty avatar_link yields
	 * just the prefix.
	 */
	public String getAvatarLink() {
		String avatarLink;
		if (!TextUtils.isEmpty(avatar))
			avatarLink = avatar;
		else
			avatarLink = avatar_link;
		try {
			if (!avatarLink.startsWith("http"))
				return UserPicture.PREFIX + avatarLink;
			else
				return avatarLink;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns "" for a null or empty stateCode and the decoded text otherwise. If decoding throws,
	 * the raw stateCode is returned.
	 */
	public String getStateName() {
		try {
			if (!TextUtils.isEmpty(stateCode))
				return Base64.decode(stateCode);
			else
				return "";
		} catch (Exception e) {
			return stateCode;
		}

	}

	/**
	 * An empty town returns only the state name, which is "" when stateCode is empty too. An empty
	 * stateCode with a town returns only the town. Otherwise the result is the decoded state name,
	 * the separator character, a space and the town.
	 */
	public String getStateAndTownName() {
		if (TextUtils.isEmpty(town))
			return getStateName();
		else if (TextUtils.isEmpty(stateCode))
			return town;
		return getStateName() + "\u060c " + town;
	}

	public Integer getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFirstName() {
		return first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public String getFullName() {
		return full_name;
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getTownName() {
		return town;
	}

	public int getAge() {
		return age;
	}

	public int getSex() {
		return sex;
	}

	public String getAppDataString() {
		return app_data;
	}

	/**
	 * Returns the sum of both balances; for example, coin 150 and timedCoin 30 give 180, while
	 * getOnlyCoin gives 150.
	 */
	public int getCoin() {
		return coin + timedCoin;
	}

	public int getOnlyCoin() {
		return coin;
	}

	public int getTimedCoin() {
		return timedCoin;
	}

	public String getGToken() {
		return g_token;
	}

	public String getToken() {
		return token;
	}

	public String getUserInviteKey() {
		return user_invite_key;
	}

	public String getInvited() {
		return invited;
	}

	public int getInvitedId() {
		return invited_id;
	}

	public int getRank() {
		return rank;
	}

	public int getRate() {
		return rate;
	}

	public boolean isLogouted() {
		return logouted;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}

	public void setLastName(String last_name) {
		this.last_name = last_name;
	}

	public void setFullName(String full_name) {
		this.full_name = full_name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setAppData(String app_data) {
		this.app_data = app_data;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public void setTimedCoin(int timedCoin) {
		this.timedCoin = timedCoin;
	}

	public void setGToken(String g_token) {
		this.g_token = g_token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUserInviteKey(String user_invite_key) {
		this.user_invite_key = user_invite_key;
	}

	public void setInvited(String invited) {
		this.invited = invited;
	}

	public void setInvitedId(int invited_id) {
		this.invited_id = invited_id;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setLogouted(boolean logouted) {
		this.logouted = logouted;
	}

	public void setGCMId(String id) {
		gcid = id;
	}

	public String getGCMId() {
		return gcid;
	}

	public long getLastLogin() {
		return lastLogin;
	}

	public int getProfileReportCount() {
		return profileReportCount;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text. That
	 * exception is printed and turned into 0, so "12" gives 12 and "abc" gives 0.
	 */
	public int getPictureCount() {
		try {
			return Integer.parseInt(pictureCount);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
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

	public String getFriend() {
		return friend;
	}

	public void setFriend(String friend) {
		this.friend = friend;
	}

	public String getInvitationMessage() {
		return invitationMessage;
	}

	public void setInvitationMessage(String invitationMessage) {
		this.invitationMessage = invitationMessage;
	}

	public int getImageHelpCount() {
		return imageHelpCount;
	}

	public void setImageHelpCount(int imageHelpCount) {
		this.imageHelpCount = imageHelpCount;
	}

	public int getHelpCount() {
		return helpCount;
	}

	public void setHelpCount(int helpCount) {
		this.helpCount = helpCount;
	}

	public int getChatCount() {
		return chatCount;
	}

	public void setChatCount(int chatCount) {
		this.chatCount = chatCount;
	}

	/**
	 * Calls equals on the literal, so a null friend gives false without an exception.
	 */
	public boolean userBlockMe() {
		return "block_me".equals(friend);
	}

	/**
	 * A null friend makes equals throw, and the catch turns that into false. Only the exact text
	 * "block" returns true.
	 */
	public boolean userIsBlockedByMe() {
		try {
			return friend.equals("block");
		} catch (Exception e) {
			return false;
		}
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public boolean isAdvanceSearchStatus() {
		return advanceSearchStatus;
	}

	public boolean isPhoneVerified() {
		return phoneVerified;
	}

	/**
	 * Builds a new Profile from this user. Both name and display name receive getDisplayName(),
	 * while family receives the raw last_name, and the avatar is the URL resolved by
	 * getAvatarLink. coin and timedCoin are stored separately, not summed. The picture, match, win
	 * and loss counts pass through EncodeUtils.encodeNumber. The picture count is parsed by
	 * getPictureCount first, so an unparsable string stores the encoding of 0.
	 */
	public Profile getProfile() {
		Profile profile = new Profile();
		profile.setId(id);
		profile.setName(getDisplayName());
		profile.setFamily(last_name);
		profile.setNickName(nickName);
		profile.setDisplayName(getDisplayName());
		profile.setAvatarLink(getAvatarLink());
		profile.setSex(sex);
		profile.setAge(age);
		profile.setStateCode(stateCode);
		profile.setTown(town);
		profile.setGCMId(gcid);
		profile.setPictureCount(EncodeUtils.encodeNumber(getPictureCount()));
		profile.setCoin(coin);
		profile.setTimedCoin(timedCoin);
		profile.setChatCount(chatCount);
		profile.setHelpCount(helpCount);
		profile.seteMatchCount(EncodeUtils.encodeNumber(matchCount));
		profile.seteWinCount(EncodeUtils.encodeNumber(winCount));
		profile.seteLoseCount(EncodeUtils.encodeNumber(looseCount));
		return profile;
	}
}
