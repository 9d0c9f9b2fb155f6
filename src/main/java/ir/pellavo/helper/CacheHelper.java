/*
 * Stores app values in an on-disk object cache under fixed string keys, mostly as one setter and
 * one getter per key. Every accessor first calls initializeDiskCache, which creates a DiskCache
 * over the Objects folder of the app cache directory and gets a CacheManager for it, so there is
 * no separate setup step and a valid Context is needed on every call. Most getters catch failures
 * and return a default (0, an empty string, null or an empty collection), while the others declare
 * throws Exception and leave failures to the caller. Keys used as time limits hold an expiry time
 * (now plus a window) that callers compare with the current time, as checkSayHelloLimit does.
 */
package ir.pellavo.helper;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.DiskCache;
import com.iainconnor.objectcache.PutCallback;

import ir.pellavo.model.CachedNotificationModel;
import ir.pellavo.model.MainSliderPost;
import ir.pellavo.model.RulesItem;
import ir.pellavo.model.db.RecentPlayers;
import ir.pellavo.model.rest.Hint;
import ir.pellavo.model.rest.RandomAvatars;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheHelper
{
    /**
     * 24 hours in milliseconds (24*60*60*1000 = 86,400,000). updateLastTimeUploadPushSend adds it
     * to the current time.
     */
    public static final long UPLOAD_PHOTO_PUSH_LIMIT = 24 * 60 * 60 * 1000;
    /**
     * 3 hours in milliseconds (10,800,000). cacheSayHelloLimit adds it to the current time.
     */
    public static final long SAY_HELLO_PUSH_LIMIT = 3 * 60 * 60 * 1000;

    /**
     * Subfolder created under the app cache directory; initializeDiskCache adds a separator on
     * each side of it.
     */
    public static final String CACHE_DIRECTORY_NAME = "Objects";
    /**
     * Size in megabytes; initializeDiskCache multiplies it by 1024*1024, which gives 8,388,608
     * bytes.
     */
    public static final int CACHE_SIZE = 8;

    /**
     * Each key names one cache entry and must be unique, or two accessors would overwrite each
     * other's data. Changing a key's value leaves entries already on disk under the old key, so
     * they can no longer be read.
     */
    public static final String APP_DATA_CACHE_KEY = "appDataKey";
    public static final String STORE_CACHE_KEY = "storeCache";
    public static final String ZARRABKHUNE_CACHE_KEY = "zarrabKey";
    /**
     * The stored value does not match the constant's name; other code reaches this entry only
     * through the constant.
     */
    public static final String MAIN_SLIDER_CACHE_KEY = "onlineTimeKey";
    public static final String STATIC_BANNER_CACHE_KEY = "staticBannerKey";
    public static final String WIN_IN_HOUR_CACHE_KEY = "winInHourKey";
    public static final String RANDOM_AVATAR_CACHE_KEY = "randomAvatarKey";
    public static final String VISIT_PROFILE_CACHE_KEY = "visitProfileKey";
    public static final String CACHED_NOTIFICATION_KEY = "cachedNotificationKey";
    public static final String RECENT_PLAYED_FRIEND_KEY = "recentPlayedFriendKey";
    public static final String SAY_HELLO_CACHE_KEY = "sayHelloKey";

    public static final String RANDOM_TIME_CACHE_KEY = "randomTimeKey";
    public static final String RANDOM_COUNT_CACHE_KEY = "randomCountKey";
    public static final String SEND_UPLOAD_PHOTO_PUSH_LIMIT_KEY = "uploadPhotoLimit";
    public static final String RATE_US_COUNTER = "rateUsCounterKey";
    public static final String SEND_PAY_FOR_ME_COUNT_KEY = "payForMeCountKey";

    public static final String GAME_RULES = "gameRules";
    public static final String COMMON_QUESTION = "commonQuestion";

    public static final String LAST_LEAGUE_RESULT_USERS_KEY = "lastLeagueResultUsers";
    public static final String RANDOM_USERS_KEY = "randomUsers";
    public static final String HINTS_KEY = "HINTS";

    public static final String DISMISSED_CACHED_USER_KEY = "dismissCachedUser";
    public static final String SEND_PLAY_INVITE_LIMIT_KEY = "sendPlayInviteLimit";

    /**
     * One hour in milliseconds (3,600,000), used by setWinInHour to build an expiry time.
     */
    public static final long HOUR = 60 * 60 * 1000;
    /**
     * Size threshold checked in addFriendToRecentList before the oldest recent-friend entry is
     * dropped.
     */
    public static final int CACHED_USER_LIMIT_COUNT = 21;

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    public static CacheHelper instance;
    private DiskCache diskCache;
    private File cacheDirectory = null;
    private CacheManager cacheManager;
    /**
     * Holds the list that getStorePackage loaded most recently; each call to it replaces the list.
     */
    private List<StorePackage> storeItems;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static CacheHelper getInstance()
    {
        if (instance == null)
            instance = new CacheHelper();

        return instance;
    }

    /**
     * Runs at the start of every accessor, so each call builds a new DiskCache over the same
     * folder. Exceptions are printed and not rethrown, despite the throws clause. If setup fails,
     * the fields keep their earlier values (null before the first success), and the caller's next
     * cacheManager call fails inside the caller's own try block.
     */
    public void initializeDiskCache(Context context) throws Exception
    {
        try
        {
            // Builds "<app cache dir>/Objects/" from the platform separator.
            String cachePath = context.getCacheDir().getPath().concat(File.separator).concat(CACHE_DIRECTORY_NAME).concat(File.separator);
            cacheDirectory = new File(cachePath);

            // The third argument is the size limit in bytes, derived from CACHE_SIZE.
            diskCache = new DiskCache(cacheDirectory, 1, CACHE_SIZE * 1024 * 1024);
            cacheManager = CacheManager.getInstance(diskCache);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes every entry in the cache folder, including all keys this class uses. Afterwards each
     * getter returns its empty default.
     */
    public void clearDiskCache(Context context)
    {
        try
        {
            initializeDiskCache(context);
            diskCache.clearCache();
            Logger.d("disk cache cleared !!");
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Logger.d("clear disk cache failed !!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored value; no history is kept.
     */
    public void setRandomAvatarTime(Context context, long time)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(RANDOM_TIME_CACHE_KEY, time);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored long, or 0 when the entry is missing, has another type, or the read
     * fails. The TypeToken gives the cache the target type for deserializing.
     */
    public long getRandomAvatarTime(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Long>(){}.getType();
            Object object = cacheManager.get(RANDOM_TIME_CACHE_KEY, Long.class, listType);
            if(object != null && object instanceof Long)
                return (long) object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public void updateRandomAvatarLimitCount(Context context, int count)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(RANDOM_COUNT_CACHE_KEY, count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing is stored or the read fails, so callers see the same value for a
     * missing count and for zero.
     */
    public int getRandomAvatarLimitCount(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Integer>(){}.getType();
            Object object = cacheManager.get(RANDOM_COUNT_CACHE_KEY, Integer.class, listType);
            if(object != null && object instanceof Integer)
                return (int)object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Stores the time when the next push becomes allowed, not the time it was sent. For example, a
     * send at 1,000,000 ms stores 87,400,000.
     */
    public void updateLastTimeUploadPushSend(Context context)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(SEND_UPLOAD_PHOTO_PUSH_LIMIT_KEY, System.currentTimeMillis() + UPLOAD_PHOTO_PUSH_LIMIT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the expiry time written by updateLastTimeUploadPushSend. A result of 0 (nothing
     * stored or the read failed) is always earlier than the current time.
     */
    public long getLastUploadPushTime(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Long>(){}.getType();
            Object object = cacheManager.get(SEND_UPLOAD_PHOTO_PUSH_LIMIT_KEY, Long.class, listType);
            if(object != null && object instanceof Long)
                return (long) object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public void setAppData(Context context, String data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(APP_DATA_CACHE_KEY, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" rather than null when nothing is stored or the read fails.
     */
    public String getAppData(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<String>(){}.getType();
            Object object = cacheManager.get(APP_DATA_CACHE_KEY, String.class, listType);
            if(object != null && object instanceof String)
                return (String) object;

            return "";
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return "";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Values above 5 are stored as 0, so a counter that callers increment by one cycles 0 to 5:
     * passing 6 stores 0, and passing 5 stores 5. Negative values are stored unchanged.
     */
    public void setRateUsCounter(Context context, int counter)
    {
        try
        {
            initializeDiskCache(context);

            if(counter > 5)
                counter = 0;

            cacheManager.put(RATE_US_COUNTER, counter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getRateUsCounter(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Integer>(){}.getType();
            Object object = cacheManager.get(RATE_US_COUNTER, Integer.class, listType);
            if(object != null && object instanceof Integer)
                return (int) object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public void setPayForMeCount(Context context, int counter)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(SEND_PAY_FOR_ME_COUNT_KEY, counter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Read, add one, write. If the read fails, getPayForMeCount returns 0 and the stored count
     * becomes 1.
     */
    public void updatePayForMecounter(Context context)
    {
        setPayForMeCount(context, getPayForMeCount(context) + 1);
    }

    /**
     * Resets the count by writing 0 rather than deleting the entry.
     */
    public void removePayForMeCounter(Context context)
    {
        setPayForMeCount(context, 0);
    }

    public int getPayForMeCount(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Integer>(){}.getType();
            Object object = cacheManager.get(SEND_PAY_FOR_ME_COUNT_KEY, Integer.class, listType);
            if(object != null && object instanceof Integer)
                return (int) object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public void setStaticBannerUrls(Context context, String[] url)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(STATIC_BANNER_CACHE_KEY, url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty array, when nothing is stored or the read fails, so callers must
     * check for null.
     */
    public String[] getStaticBannerUrls(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<String[]>(){}.getType();
            Object object = cacheManager.get(STATIC_BANNER_CACHE_KEY, String[].class, listType);
            if(object != null && object instanceof String[])
                return (String[]) object;

            return null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void setMainSliderPosts(Context context, List<MainSliderPost> posts)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(MAIN_SLIDER_CACHE_KEY, posts);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The stored object is cast to a list without a type check; an empty list is returned when
     * nothing is stored or the read fails.
     */
    public List<MainSliderPost> getMainSliderPosts(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<List<MainSliderPost>>(){}.getType();
            Object object = cacheManager.get(MAIN_SLIDER_CACHE_KEY, MainSliderPost.class, listType);
            if(object != null)
                return (List<MainSliderPost>) object;

            return new ArrayList<>();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stores now + HOUR. For example, a call at 5,000,000 ms stores 8,600,000, which getWinINHour
     * later returns.
     */
    public void setWinInHour(Context context)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(WIN_IN_HOUR_CACHE_KEY, System.currentTimeMillis() + HOUR);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the expiry time written by setWinInHour, or 0 when it is missing or the read fails.
     */
    public long getWinINHour(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<Long>(){}.getType();
            Object object = cacheManager.get(WIN_IN_HOUR_CACHE_KEY, Long.class, listType);
            if(object != null && object instanceof Long)
                return (long) object;

            return 0;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Exceptions from the write reach the caller, unlike the setters that catch them.
     */
    public void cacheStoreItems(Context context, List<StorePackage> items) throws Exception
    {
        initializeDiskCache(context);
        cacheManager.put(STORE_CACHE_KEY, items); //blocking
    }

    public void cacheZarrabkhuneItems(Context context, List<CoinPackage> items) throws Exception
    {
        initializeDiskCache(context);
        cacheManager.put(ZARRABKHUNE_CACHE_KEY, items); //blocking
    }

    /**
     * The write runs asynchronously and this method returns before the data is saved. The callback
     * only logs the result, so a getRandomAvatars call made right after may still return the
     * earlier list.
     */
    public void cacheRandomAvatar(final Context context, final List<RandomAvatars> items) throws Exception
    {
        initializeDiskCache(context);

        cacheManager.putAsync(RANDOM_AVATAR_CACHE_KEY, items, new PutCallback()
        {
            @Override
            public void onSuccess()
            {
                Logger.d("avatar cache successful");
            }

            @Override
            public void onFailure(Exception e)
            {
                Logger.d("avatar cache failed");
            }
        });
    }

    /**
     * Returns an empty list when nothing is stored. Read errors reach the caller.
     */
    public List<StorePackage> getAllStoreItems(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<List<StorePackage>>(){}.getType();
        Object object = cacheManager.get(STORE_CACHE_KEY, StorePackage.class, listType);
        if(object != null)
            return (List<StorePackage>)object;

        return new ArrayList<>();
    }

    public List<CoinPackage> getZarrabKhuneItems(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<List<CoinPackage>>(){}.getType();
        Object object = cacheManager.get(ZARRABKHUNE_CACHE_KEY, CoinPackage.class, listType);
        if(object != null)
            return (List<CoinPackage>)object;

        return new ArrayList<>();
    }

    public List<RandomAvatars> getRandomAvatars(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<List<RandomAvatars>>(){}.getType();
        Object object = cacheManager.get(RANDOM_AVATAR_CACHE_KEY, RandomAvatars.class, listType);
        if(object != null)
            return (List<RandomAvatars>)object;

        return new ArrayList<>();
    }

    /**
     * Loads the store list and does a linear search for the first package whose getType() equals
     * type. It returns null when no package matches, when the list is empty, or when the read
     * fails.
     */
    public StorePackage getStorePackage(Context context, int type)
    {
        try
        {
            storeItems = getAllStoreItems(context);

            for (int i = 0; i < storeItems.size(); i++)
            {
                if (storeItems.get(i).getType() == type)
                    return storeItems.get(i);
            }

            return null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Game rules and common questions are both RulesItem lists, kept under separate keys.
     */
    public void setGameRules(Context context, List<RulesItem> data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(GAME_RULES, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<RulesItem> getGameRules(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<List<RulesItem>>(){}.getType();
            Object object = cacheManager.get(GAME_RULES, RulesItem.class, listType);
            if(object != null)
                return (List<RulesItem>)object;

            return new ArrayList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void setCommonQuestion(Context context, List<RulesItem> data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(COMMON_QUESTION, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<RulesItem> getCommonQuestion(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<List<RulesItem>>(){}.getType();
            Object object = cacheManager.get(COMMON_QUESTION, RulesItem.class, listType);
            if(object != null)
                return (List<RulesItem>)object;

            return new ArrayList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the whole stored list; no merge with earlier data.
     */
    public void setLastLeagueResultUsers(Context context, List<UserSerializer> data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(LAST_LEAGUE_RESULT_USERS_KEY, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<UserSerializer> getLastLeagueResultUsers(Context context)
    {
        try
        {
            initializeDiskCache(context);

            // The TypeToken gives the generic element type that the class argument alone cannot
            // express.
            Type listType = new TypeToken<List<UserSerializer>>(){}.getType();
            Object object = cacheManager.get(LAST_LEAGUE_RESULT_USERS_KEY, UserSerializer.class, listType);
            if(object != null)
                return (List<UserSerializer>)object;

            return new ArrayList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void setRandomUsers(Context context, List<RecentPlayers> data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(RANDOM_USERS_KEY, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<RecentPlayers> getRandomUsers(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<List<RecentPlayers>>(){}.getType();
            Object object = cacheManager.get(RANDOM_USERS_KEY, RecentPlayers.class, listType);
            if(object != null)
                return (List<RecentPlayers>)object;

            return new ArrayList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Replaces any hints stored before.
     */
    public void setHints(Context context, List<Hint> data)
    {
        try
        {
            initializeDiskCache(context);
            cacheManager.put(HINTS_KEY, data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public List<Hint> getHints(Context context)
    {
        try
        {
            initializeDiskCache(context);

            Type listType = new TypeToken<List<Hint>>(){}.getType();
            Object object = cacheManager.get(HINTS_KEY, Hint.class, listType);
            if(object != null)
                return (List<Hint>)object;

            return new ArrayList<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Writes the Integer-to-Long map asynchronously and logs the result only. Failures inside the
     * write do not reach the caller.
     */
    public void cacheVisitProfileContext(Context context, HashMap<Integer, Long> visitProfile) throws Exception
    {
        initializeDiskCache(context);

        cacheManager.putAsync(VISIT_PROFILE_CACHE_KEY, visitProfile, new PutCallback()
        {
            @Override
            public void onSuccess()
            {
                Logger.d("cache successful");
            }

            @Override
            public void onFailure(Exception e)
            {
                Logger.d("cache failed");
            }
        });
    }

    /**
     * Returns an empty map when nothing is stored. Read errors reach the caller.
     */
    public HashMap<Integer, Long> getAllVisitedProfile(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<HashMap<Integer, Long>>(){}.getType();
        Object object = cacheManager.get(VISIT_PROFILE_CACHE_KEY, StorePackage.class, listType);
        if(object != null)
            return (HashMap<Integer, Long>)object;

        return new HashMap<>();
    }

    /**
     * Same map shape as the visit-profile entry, but written synchronously under its own key.
     */
    public void cachePlayInviteRequest(Context context, HashMap<Integer, Long> visitProfile) throws Exception
    {
        initializeDiskCache(context);
        cacheManager.put(SEND_PLAY_INVITE_LIMIT_KEY, visitProfile); //blocking
    }

    public HashMap<Integer, Long> getAllPlayInviteRequest(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<HashMap<Integer, Long>>(){}.getType();
        Object object = cacheManager.get(SEND_PLAY_INVITE_LIMIT_KEY, StorePackage.class, listType);
        if(object != null)
            return (HashMap<Integer, Long>)object;

        return new HashMap<>();
    }
    public void cacheInviteNotification(Context context, List<CachedNotificationModel> items) throws Exception
    {
        initializeDiskCache(context);
        cacheManager.put(CACHED_NOTIFICATION_KEY, items); //blocking
    }

    /**
     * Returns an empty list when nothing is stored. Read errors reach the caller.
     */
    public List<CachedNotificationModel> getAllCachedNotification(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<List<CachedNotificationModel>>(){}.getType();
        Object object = cacheManager.get(CACHED_NOTIFICATION_KEY, StorePackage.class, listType);
        if(object != null)
            return (List<CachedNotificationModel>)object;

        return new ArrayList<>();
    }

    /**
     * Dismisses each cached notification through NotificationHelper, then stores an empty list.
     * Dismissing comes first because the ids are needed to do it. If the read throws, nothing is
     * dismissed and the stored list is left as it was.
     */
    public void clearAllCachedNotification(Context context)
    {
        try
        {
            List<CachedNotificationModel> cachedNotificationModels = getAllCachedNotification(context);
            if(cachedNotificationModels != null && cachedNotificationModels.size() > 0)
            {
                for(CachedNotificationModel cachedNotificationModel : cachedNotificationModels)
                    NotificationHelper.getInstance().dismissNotification(context, cachedNotificationModel.getNotificationId(), false);
            }

            cacheInviteNotification(context, new ArrayList<CachedNotificationModel>());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps recent friend ids with the newest first. For example, with [5, 7, 9], adding 7 leaves
     * the size (3) at or below the limit, so nothing is trimmed; the loop removes 7, giving [5,
     * 9], and 7 is inserted at the front, giving [7, 5, 9].
     */
    public void addFriendToRecentList(Context context, int friendId)
    {
        try
        {
            List<Integer> friends = getRecentFriends(context);

            if(friends != null && friends.size() > 0)
            {
                // The trim applies only when the size is over CACHED_USER_LIMIT_COUNT and drops a
                // single entry. A 22-entry list loses its last (oldest) id before the new id is
                // added at the front.
                if(friends.size() > CACHED_USER_LIMIT_COUNT)
                {
                    int deleteIndex = friends.size() - 1;
                    friends.remove(deleteIndex);
                }

                for (int i = 0; i < friends.size(); i++)
                {
                    if(Integer.valueOf(friendId).equals(friends.get(i)))
                        friends.remove(i);
                }

                friends.add(0, friendId);
            }
            else
            {
                friends = new ArrayList<>();
                friends.add(friendId);
            }

            // The write is asynchronous through cacheRecentFriends. Exceptions from reading go to
            // the catch below, and the list on disk stays unchanged.
            cacheRecentFriends(context, friends);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void cacheRecentFriends(Context context, List<Integer> recentFriends) throws Exception
    {
        initializeDiskCache(context);

        cacheManager.putAsync(RECENT_PLAYED_FRIEND_KEY, recentFriends, new PutCallback()
        {
            @Override
            public void onSuccess()
            {
                Logger.d("cache successful");
            }

            @Override
            public void onFailure(Exception e)
            {
                Logger.d("cache failed");
            }
        });
    }

    /**
     * Returns an empty list when nothing is stored. Read errors reach the caller.
     */
    public List<Integer> getRecentFriends(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<List<Integer>>(){}.getType();
        Object object = cacheManager.get(RECENT_PLAYED_FRIEND_KEY, StorePackage.class, listType);
        if(object != null)
            return (List<Integer>)object;

        return new ArrayList<>();
    }

    /**
     * Written synchronously; any map stored before under this key is replaced.
     */
    public void cacheDismissedUsers(Context context, HashMap<Integer, Integer> dismissedUsers) throws Exception
    {
        initializeDiskCache(context);
        cacheManager.put(DISMISSED_CACHED_USER_KEY, dismissedUsers); //blocking
    }

    public HashMap<Integer, Integer> getCachedDismissedUser(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<HashMap<Integer, Integer>>(){}.getType();
        Object object = cacheManager.get(DISMISSED_CACHED_USER_KEY, StorePackage.class, listType);
        if(object != null)
            return (HashMap<Integer, Integer>)object;

        return new HashMap<>();
    }

    /**
     * Stores now + SAY_HELLO_PUSH_LIMIT asynchronously, so a check made right after may still read
     * the earlier value.
     */
    public void cacheSayHelloLimit(Context context) throws Exception
    {
        initializeDiskCache(context);

        cacheManager.putAsync(SAY_HELLO_CACHE_KEY, System.currentTimeMillis() + SAY_HELLO_PUSH_LIMIT, new PutCallback()
        {
            @Override
            public void onSuccess()
            {
                Logger.d("cache successful");
            }

            @Override
            public void onFailure(Exception e)
            {
                Logger.d("cache failed");
            }
        });
    }

    /**
     * Returns 0 when nothing is stored, so the first checkSayHelloLimit call passes.
     */
    public Long getSayHelloLimit(Context context) throws Exception
    {
        initializeDiskCache(context);

        Type listType = new TypeToken<Long>(){}.getType();
        Object object = cacheManager.get(SAY_HELLO_CACHE_KEY, long.class, listType);
        if(object != null)
            return (long)object;

        return 0l;
    }

    /**
     * Returns true and starts a new 3-hour window once the current time is past the stored expiry.
     * Inside the window it returns false. For example, a window set at 0 ms stores 10,800,000: a
     * check at 5,000,000 returns false, and a check at 10,800,001 returns true and stores
     * 21,600,001.
     */
    public boolean checkSayHelloLimit(Context context)
    {
        try
        {
            long lastPushTime = getSayHelloLimit(context);
            long currentTime = System.currentTimeMillis();

            // The comparison is strict, so a check at exactly the stored time still returns false.
            if(currentTime > lastPushTime)
            {
                cacheSayHelloLimit(context);

                return true;
            }

            return false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }
}
