/*
 * Builds a randomized robot user and random small ints, all drawn from one shared Random.
 * getRobotInfo fills a UserSerializer with the fixed ROBOT_ID, a random sex, state, coins, rate
 * and age, and an avatar taken from cached store data. It then picks a full name from the resource
 * list that matches the sex.
 */
package ir.pellavo.model;

import android.content.Context;

import ir.pellavo.R;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.model.store.StoreSubItem;

import java.util.Random;

public class Robot {
    private Context context;
    public static final int ROBOT_ID = -85;

    Random random = new Random();

    public Robot(Context ctx) {
        this.context = ctx;
    }

    public UserSerializer getRobotInfo() {
        UserSerializer robot = new UserSerializer();
        robot.setId(ROBOT_ID);
        // nextInt(2) + 1 gives only 1 or 2; the switch below sets a full name only if that value
        // matches one of the listed Profile constants.
        robot.setSex(random.nextInt(2) + 1);
        String[] states = context.getResources().getStringArray(R.array.robot_states);
        robot.setStateCode(states[random.nextInt(states.length)]);
        robot.setNickName(context.getString(R.string.defultNickName));
        robot.setCoin(random.nextInt(250));
        // Gives a multiple of 100 from 0 to 1900; coins above run from 0 to 249, and age below
        // from 15 to 34.
        robot.setRate(random.nextInt(20) * 100);
        robot.setAge(random.nextInt(20) + 15);
        robot.setAvatar(getRandomAvatarLink(context));

        switch (robot.getSex()) {
            case Profile.SEX_TYPE_UNKNOWN:
            case Profile.SEX_TYPE_MALE:
                String[] boysNames = context.getResources().getStringArray(R.array.boys_names);
                robot.setFullName(boysNames[random.nextInt(boysNames.length)]);
                break;
            case Profile.SEX_TYPE_FEMALE:
                String[] girlsNames = context.getResources().getStringArray(R.array.girls_names);
                robot.setFullName(girlsNames[random.nextInt(girlsNames.length)]);
                break;
        }
        return robot;
    }

    public int getRandomChoose() {
        // Returns 0, 1 or 2.
        return random.nextInt(3);
    }

    public int getRandomChooserTime() {
        // Returns a value from 1 to 6.
        return random.nextInt(6) + 1;
    }

    /**
     * Returns the image URL of a random sub-item from the first free item of cached store package
     * 2, or an empty string if the package is null or has no free item.
     */
    private String getRandomAvatarLink(Context ctx) {
        StorePackage storePackage = CacheHelper.getInstance().getStorePackage(ctx, 2);

        if (storePackage != null) {
            if (storePackage.getItems().length > 0) {
                for (StoreItem item : storePackage.getItems()) {
                    if (item.isFree()) {
                        return ((StoreSubItem) item.getSubItems().get(random.nextInt(item.getSubItems().size()))).getImageUrl();
                    }
                }
            }
        }

        return "";
    }
}
