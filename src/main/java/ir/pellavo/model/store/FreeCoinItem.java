/*
 * Describes the fixed set of free-coin offers shown in the store. Each offer pairs an id with
 * Android string, icon-string and colour resource ids and an encoded coin amount string.
 * getFreeCoinItems builds a fresh list of three entries on every call, and getDailyCoin picks one
 * encoded amount at random. getDecodedCoinCount turns an item's stored string into an int through
 * EncodeUtils.decodeNumber, so amounts stay encoded inside the object and are decoded only on
 * request.
 */
package ir.pellavo.model.store;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import ir.pellavo.R;
import ir.pellavo.util.EncodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FreeCoinItem implements Serializable {

    /**
     * Encoded strings stored as coinCount for the daily and invite entries; they become numbers
     * only after EncodeUtils.decodeNumber.
     */
    public static final String DAILY_COIN = "ZKgR";
    public static final String INVITE_FRIENDS = "nsBS#Gwle";

    private int id;
    @StringRes
    private int title;
    @StringRes
    private int description;
    @StringRes
    private int icon;
    @ColorRes
    private int color;
    private String coinCount;

    public FreeCoinItem(int id, int title, int description, int icon, int color, String coin) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.color = color;
        coinCount = coin;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getDescription() {
        return description;
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public String getCoinCount() {
        return coinCount;
    }

    /**
     * Returns a new mutable list on each call, in the order invite, daily, gift code. The
     * gift-code entry takes its amount from EncodeUtils.getZero rather than from a constant.
     */
    public static List<FreeCoinItem> getFreeCoinItems() {
        List<FreeCoinItem> freeCoinItems = new ArrayList<>();
        freeCoinItems.add(new FreeCoinItem(902, R.string.invite_friend, R.string.time_unlimited, R.string.icon_cartooni_friend_invite, R.color.invite_friends_item, INVITE_FRIENDS));
        freeCoinItems.add(new FreeCoinItem(901, R.string.get_free_coin_daily, R.string.get_three_coin_daily, R.string.icon_cartooni_coins, R.color.daily_coin_item, DAILY_COIN));
        freeCoinItems.add(new FreeCoinItem(907, R.string.gift_code, R.string.set_gift_coin_desc, R.string.icon_gift, R.color.gift_code_item, EncodeUtils.getZero()));
        return freeCoinItems;
    }

    // Picks one of the encoded daily coin amounts at random
    public static String getDailyCoin() {
        // A new Random is made per call, and nextInt(9) yields an index from 0 to 8 with equal
        // chance, so each of the nine strings comes back about one time in nine.
        String[] values = new String[]{"jFgA", "wFyP#Gwle", "DSfq#Gwle", "DSfq#jFgA", "cPDM#Gwle", "Aerh#Gwle", "jFgA#Gwle", "wFyP#jFgA", "cPDM#jFgA"};
        return values[new Random().nextInt(values.length)];
    }

    public int getDecodedCoinCount() {
        return EncodeUtils.decodeNumber(coinCount);
    }
}
