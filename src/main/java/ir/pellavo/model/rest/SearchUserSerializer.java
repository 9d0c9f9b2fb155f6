/*
 * One user in search results with id, name, avatar, coin, age, sex, picture count, location and
 * distance. getAvatarLink completes relative avatars with UserPicture.PREFIX, getBeautifulDistance
 * renders metres or kilometres, and compareTo orders by distance so sorting puts the nearest
 * first.
 */
package ir.pellavo.model.rest;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class SearchUserSerializer implements Serializable, Comparable {
    @SerializedName(value = "id")
    private int userId;
    @SerializedName(value = "fullname")
    private String fullName;
    private String avatar;
    private int coin;
    private int age;
    private int sex;
    @SerializedName(value = "picture_count")
    private int pictureCount;
    private String location;
    private int distance;

    public void setAge(int age) {
        this.age = age;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public SearchUserSerializer(int userId, String fullName, String avatar, int coin, int age, int sex, int pictureCount, String location, int distance) {
        this.userId = userId;
        this.fullName = fullName;
        this.avatar = avatar;
        this.coin = coin;
        this.age = age;
        this.sex = sex;
        this.pictureCount = pictureCount;
        this.location = location;
        this.distance = distance;
    }

    public int getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getCoin() {
        return coin;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public String getLocation() {
        return location;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Prefixes only non-empty avatars not already starting with http; null, empty or absolute
     * values are returned unchanged.
     */
    public String getAvatarLink() {
        if (!TextUtils.isEmpty(avatar) && !avatar.startsWith("http"))
            return UserPicture.PREFIX + avatar;
        else
            return avatar;
    }

    /**
     * Leaves every other field at its default, so such a user has id 0, distance 0 (rendered 0 m)
     * and a null avatar link.
     */
    public SearchUserSerializer(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Distances from 1 to 499 print as metres, e.g. 320 gives 320 m; 500 and above are divided by
     * 1000 and printed with one decimal, e.g. 2400 gives 2.4 km; zero or negative gives 0 m.
     */
    public String getBeautifulDistance() {

        if (distance > 0) {

            if (distance < 1) {
                return String.valueOf("1 m");
            } else if (distance < 500) {

                return String.valueOf(distance + " m");
            } else {
                float distKM = (float) distance / 1000;
                // Formats with the fa locale, so the digits and decimal separator are that
                // locale's while the km unit stays Latin.
                return String.format(new Locale("fa"), "%.1f", distKM) + " km";
            }
        } else {

            return "0 m";
        }
    }

    /**
     * Ascending by distance: 120 against 300 yields -180, so the 120 m user sorts first; the
     * argument must be a SearchUserSerializer or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object usersList) {
        int compareDistance =  ((SearchUserSerializer) usersList).getDistance();
        return this.getDistance() - compareDistance;
    }
}
