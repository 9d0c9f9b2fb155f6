/*
 * Stores the app's local data in SQLite through ORMLite, behind one shared helper instance that
 * creates ten tables on first open and seeds a guest profile row. Each table has a cached
 * RuntimeExceptionDao built on first use by its getter, and the other methods use those getters to
 * run queries, counts, batch inserts, column updates and deletes. Many methods catch SQLException,
 * print it and return an empty list, zero, false or null in place of throwing. Chat messages, chat
 * users, notifications and the single profile row are the most linked: unread chat counts and
 * unseen notifications add up to one badge number, and the profile setters all write back through
 * one update helper.
 */
package ir.pellavo.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.AppInfo;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.ChatModel;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.CityModel;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.db.RecentPlayers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Extends OrmLiteSqliteOpenHelper, so Android opens the file named by DATABASE_NAME and calls
 * onCreate once when that file does not exist yet.
 */
public class DataBaseManager extends OrmLiteSqliteOpenHelper {
    /**
     * The same name is used by the helper, by deleteDatabase and by exportDatabaseToSD, so all
     * three act on one file.
     */
    public static final String DATABASE_NAME = "five";
    /**
     * onUpgrade has an empty body, so raising this number runs no schema change on devices that
     * already have the file.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static DataBaseManager instance = null;

    /**
     * Each DAO field stays null until its getter first runs; the batch callbacks below read these
     * fields directly and depend on the getter having set them first.
     */
    private RuntimeExceptionDao<ChatModel, Long> chatModelDao = null;
    private RuntimeExceptionDao<ChatUser, Integer> chatUserDao = null;
    private RuntimeExceptionDao<Friend, Integer> friendDao = null;
    private RuntimeExceptionDao<Profile, Integer> profileDao = null;
    private RuntimeExceptionDao<CityModel, Integer> cityDao = null;
    private RuntimeExceptionDao<AppInfo, Integer> appInfoDao = null;
    private RuntimeExceptionDao<Category, Integer> categoryDao = null;
    private RuntimeExceptionDao<NotificationModel, Integer> notificationDao = null;
    private RuntimeExceptionDao<BoughtItem, Integer> boughtItemDao = null;
    private RuntimeExceptionDao<RecentPlayers, Integer> recentPlayersDao = null;

    /**
     * Private so instances come only from getInstance; NinjaApp must already be set up, because
     * its application context is read here.
     */
    private DataBaseManager() {
        super(NinjaApp.getInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates every table, then inserts the guest profile so getProfile finds a row on a fresh
     * install.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChatModel.class);
            TableUtils.createTable(connectionSource, ChatUser.class);
            TableUtils.createTable(connectionSource, Friend.class);
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, CityModel.class);
            TableUtils.createTable(connectionSource, AppInfo.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, NotificationModel.class);
            TableUtils.createTable(connectionSource, BoughtItem.class);
            TableUtils.createTable(connectionSource, RecentPlayers.class);

            // Needs the Profile table created just above; createIfNotExists leaves a row that
            // already has the same id untouched.
            getProfileDao().createIfNotExists(Profile.createGuestProfile());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the parent closes the connection, the two chat DAO references are cleared so their
     * getters build new ones on next use.
     */
    @Override
    public void close() {
        super.close();
        chatModelDao = null;
        chatUserDao = null;
    }

    /**
     * Left empty; with version 1 there is no older schema to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Lazily builds the single helper; later calls return that same object.
     */
    public static DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }

    /**
     * Deletes every row of one table and keeps the table itself.
     */
    public void clearTable(Class c) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Replaces the inherited connectionSource field with a new source over the writable
        // database before clearing.
        connectionSource = new AndroidConnectionSource(sqLiteDatabase);
        try {
            TableUtils.clearTable(connectionSource, c);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears each given table in order on one new connection source; an exception stops the loop,
     * so the tables after the failing one keep their rows.
     */
    public void clearTables(Class<?>... types) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        connectionSource = new AndroidConnectionSource(sqLiteDatabase);
        try {
            for (Class<?> type : types) {
                TableUtils.clearTable(connectionSource, type);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wipes user data; the city and app-info tables are not listed, so their rows survive.
     */
    public void clearUserTables() {
        clearTables(
                ChatModel.class,
                ChatUser.class,
                ChatModel.class,
                Category.class,
                Profile.class,
                Friend.class,
                BoughtItem.class,
                RecentPlayers.class,
                NotificationModel.class);
    }

    /**
     * Removes the database file through the application context, by the same name the helper
     * opens.
     */
    public void deleteDatabase() {
        NinjaApp.getInstance()
                .getApplicationContext()
                .deleteDatabase(DATABASE_NAME);
    }

    /**
     * Copies the raw database file byte for byte to the root of external storage under the same
     * file name.
     */
    public static void exportDatabaseToSD(Context context) {
        byte[] buffer = new byte[1024];
        int size;

        try {
            // Builds the app's private databases directory from the package name, so the input
            // file is that directory plus DATABASE_NAME.
            String databasePath = "/data/data/" + context.getPackageName() + "/databases/";
            InputStream inputStream = new FileInputStream(databasePath + DATABASE_NAME);
            OutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + DATABASE_NAME);
            // Reads up to 1024 bytes per pass and writes only the count actually read; read
            // returns -1 at end of file, which ends the loop.
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**____________________________________________________ CityModel______________*/

    public RuntimeExceptionDao<CityModel, Integer> getCityDao() {
        // Same lazy pattern as every DAO getter here: the DAO is built once and cached in its
        // field.
        if (cityDao == null) {
            cityDao = getRuntimeExceptionDao(CityModel.class);
        }
        return cityDao;
    }

    /**
     * countOf returns a long and is narrowed to int; an SQLException gives 0.
     */
    public int getCitiesCount() {
        try {
            return (int) getCityDao().queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Inserts all cities in one batch; createIfNotExists skips rows whose id is already stored,
     * and the lambda can use cityDao directly because getCityDao has just set it.
     */
    public void setCityName(final List<CityModel> cityModels) {
        getCityDao().callBatchTasks(() -> {
            for (CityModel cityModel : cityModels)
                cityDao.createIfNotExists(cityModel);

            return null;
        });
    }


    /**
     * Substring match on the state column: the value is wrapped in % and passed as a bound
     * SelectArg, so for "an" any state containing "an" matches; % or _ inside the value still act
     * as wildcards.
     */
    public List<CityModel> getStateNameSuggestion(String value) {
        QueryBuilder<CityModel, Integer> queryBuilder = getCityDao().queryBuilder();
        try {
            queryBuilder.where().like("state", new SelectArg("%" + value + "%"));
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns towns of the first row whose state equals stateName exactly, filtered by townName;
     * no matching state or an SQLException gives an empty list.
     */
    public List<String> getTownNameSuggestion(String stateName, String townName) {
        List<String> suggestions = new ArrayList<>();
        QueryBuilder<CityModel, Integer> queryBuilder = getCityDao().queryBuilder();
        String[] citiesArr;
        try {
            queryBuilder.where().eq("state", stateName);
            List<CityModel> CityModels = queryBuilder.query();
            if (CityModels != null && CityModels.size() > 0) {
                // Only the first matching row is read, even if several rows share the state name.
                citiesArr = CityModels.get(0).cities;
                if (TextUtils.isEmpty(townName)) {
                    // An empty or null townName returns the whole cities array wrapped by
                    // Arrays.asList, a fixed-size list backed by that array.
                    suggestions = Arrays.asList(citiesArr);
                } else {

                    for (String city : citiesArr) {
                        // Case-sensitive substring test, so "ab" keeps "Tabriz" but not "Abadan".
                        if (city.contains(townName)) {
                            suggestions.add(city);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    /**
     * True only when the first row for that state lists the town with an exact equals match; no
     * row or an SQLException gives false.
     */
    public boolean isContainTown(String state, String town) {
        QueryBuilder<CityModel, Integer> cityBuilder = getCityDao().queryBuilder();
        try {
            cityBuilder.where().eq("state", state);
            List<CityModel> cities = cityBuilder.query();
            if (cities != null && cities.size() > 0) {
                List<String> cityList = new ArrayList<>(Arrays.asList(cities.get(0).cities));
                return cityList.contains(town);
            } else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * True when at least one row has exactly this state name.
     */
    public boolean isContainState(String state) {
        QueryBuilder<CityModel, Integer> cityBuilder = getCityDao().queryBuilder();
        try {
            cityBuilder.where().eq("state", state);
            List<CityModel> stateList = cityBuilder.query();
            if (stateList != null && stateList.size() > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**--------------------------------------------- ChatModel --------------------*/

    public RuntimeExceptionDao<ChatModel, Long> getChatModelDao() {
        // Cached DAO for chat messages, keyed by a Long id.
        if (chatModelDao == null) {
            chatModelDao = getRuntimeExceptionDao(ChatModel.class);
        }
        return chatModelDao;
    }

    /**
     * ORMLite's queryForId returns null when no row has this id.
     */
    public ChatModel getChatModel(long id) {
        return getChatModelDao().queryForId(id);
    }

    /**
     * Reads at most the five newest messages of the user, newest first, and picks one while
     * passing over a newest message whose sentOrReceived is 7.
     */
    public ChatModel getLastChatModel(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        queryBuilder.limit(5);
        try {
            queryBuilder.where().eq("user_id", userId);
            queryBuilder.orderBy("date", false);
            List<ChatModel> chatModel = queryBuilder.query();
            if (chatModel != null && chatModel.size() > 0) {
                // With one row: if it has sentOrReceived 7, an empty ChatModel comes back,
                // otherwise that row.
                if (chatModel.size() == 1) {
                    if (chatModel.get(0).getSentOrReceived() == 7)
                        return new ChatModel();
                    return chatModel.get(0);
                } else if (chatModel.size() > 1) {
                    if (chatModel.get(0).getSentOrReceived() == 7)
                        return chatModel.get(1);
                    return chatModel.get(0);
                } else {
                    return new ChatModel();
                }
            } else {
                return new ChatModel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ChatModel();
        }
    }


    /**
     * All messages of one user, newest date first.
     */
    public List<ChatModel> getChatModels(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId);
            queryBuilder.orderBy("date", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<ChatModel>();
    }

    /**
     * Threshold purge: when a user has more than 500 messages, every message of that user is
     * deleted, so 501 stored rows drop to 0 while 500 stay as they are.
     */
    public void clearUserOldchatmodel(int userId) {
        if (getChatModelsCount(userId) > 500) {
            final DeleteBuilder<ChatModel, Long> chatModelDeleteBuilder = getChatModelDao().deleteBuilder();
            try {
                chatModelDeleteBuilder.where().eq("user_id", userId);
                chatModelDeleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages of the user in state STATE_SUCCESSFULL, newest first.
     */
    public List<ChatModel> getSuccessChatModels(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId)
                    .and()
                    .eq("state", ChatModel.STATE_SUCCESSFULL);
            queryBuilder.orderBy("date", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Messages of the user in state STATE_MESSAGE_DELIVERY_NOT_SENT, newest first.
     */
    public List<ChatModel> getDeliveryNotSendChatModels(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId)
                    .and()
                    .eq("state", ChatModel.STATE_MESSAGE_DELIVERY_NOT_SENT);
            queryBuilder.orderBy("date", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * One page of the user's messages, oldest first, with sentOrReceived 7 left out; limit 20 and
     * offset 40 give the 41st to 60th such rows.
     */
    public List<ChatModel> getChatModelsLimited(int userId, long limit, long offset) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId)
                    .and()
                    .notIn("sentOrReceived", 7);
            queryBuilder.orderBy("date", true);
            queryBuilder.limit(limit);
            queryBuilder.offset(offset);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Counts the user's rows whose sentOrReceived equals ChatModel.SENT; isExist starts as true,
     * so an SQLException reports true.
     */
    public boolean isUserAnswered(int userId) {
        boolean isExist = true;
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId)
                    .and()
                    .notIn("sentOrReceived", 7)
                    .and()
                    .eq("sentOrReceived", ChatModel.SENT);
            queryBuilder.orderBy("date", true);

            isExist = queryBuilder.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Rows of the user whose sentOrReceived is 7, in the database's own order.
     */
    public List<ChatModel> getPayForMeChat(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId)
                    .and().eq("sentOrReceived", 7);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Removes only the user's rows with sentOrReceived 7; other messages of that user stay.
     */
    public void deletePayForMeChat(int userId) {
        DeleteBuilder<ChatModel, Long> deleteBuilder = getChatModelDao().deleteBuilder();
        try {
            deleteBuilder.where().eq("user_id", userId)
                    .and().eq("sentOrReceived", 7);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of stored messages for one user; clearUserOldchatmodel compares it with 500.
     */
    public long getChatModelsCount(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("user_id", userId);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Raw SQL that joins chat users with their messages where isViewed is 0 and counts per user;
     * each String[] holds the userId and the count as text, for example ["12", "3"], and users
     * with no unread message are absent.
     */
    public List<String[]> getUnreadChatsCountGroupByUser() {
        try {
            GenericRawResults<String[]> rawResults = getChatModelDao().queryRaw("SELECT userId,COUNT(id) AS chatsCount FROM chat_user user,chat_model chat " +
                    "WHERE user.userId=chat.user_id AND chat.isViewed=0 GROUP BY userId");
            return rawResults.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Unread messages of all users, leaving out rows whose sentOrReceived is 7.
     */
    public List<ChatModel> getChatModelsUnread() {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("isViewed", false)
                    .and().ne("sentOrReceived", 7);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Counts every row with isViewed false and has no sentOrReceived filter; getBadgeCount adds
     * this number.
     */
    public long getChatModelsUnreadCount() {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("isViewed", false);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unread message count for one user.
     */
    public long getChatModelsUnreadCount(int userId) {
        QueryBuilder<ChatModel, Long> queryBuilder = getChatModelDao().queryBuilder();
        try {
            queryBuilder.where().eq("isViewed", false).and()
                    .eq("user_id", userId);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Marks every message of the user as viewed in one UPDATE, which is what lowers the unread
     * counts above.
     */
    public void updateChatViewed(int userId) {
        try {
            UpdateBuilder<ChatModel, Long> updateBuilder = getChatModelDao().updateBuilder();
            updateBuilder.where().eq("user_id", userId);
            updateBuilder.updateColumnValue("isViewed", true);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the date of one message by its id; the id arrives as int although the DAO key is Long.
     */
    public void updateChatDate(int id, long date) {
        try {
            UpdateBuilder<ChatModel, Long> updateBuilder = getChatModelDao().updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("date", date);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the state column of one message chosen by id.
     */
    public void updateChatState(long id, int state) {
        try {
            UpdateBuilder<ChatModel, Long> updateBuilder = getChatModelDao().updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("state", state);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the literal state 5 on every message of the user in one UPDATE.
     */
    public void setAllChatStateDeliverd(int userId) {
        try {
            UpdateBuilder<ChatModel, Long> updateBuilder = getChatModelDao().updateBuilder();
            updateBuilder.where().eq("user_id", userId);
            updateBuilder.updateColumnValue("state", 5);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets state and date together in a single UPDATE on the row with this id.
     */
    public void updateChatStateAndDate(long id, int state, long date) {
        try {
            UpdateBuilder<ChatModel, Long> updateBuilder = getChatModelDao().updateBuilder();
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("state", state);
            updateBuilder.updateColumnValue("date", date);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores a message while keeping two directions apart: when the id exists with a different
     * sentOrReceived, the message is stored under id + 1.
     */
    public void insertChatModel(ChatModel chatModel) {
        if (!getChatModelDao().idExists((long) chatModel.getId())) {
            getChatModelDao().createOrUpdate(chatModel);
        } else {
            ChatModel chatModelSelected = getChatModelDao().queryForId((long) chatModel.getId());
            // For example, a stored received message with id 40 and an incoming sent message with
            // id 40: the new one is written as id 41, and createOrUpdate overwrites row 41 if it
            // exists.
            if (chatModelSelected.getSentOrReceived() != chatModel.getSentOrReceived()) {
                int id = (int) (chatModel.getId() + 1);
                chatModel.setId(id);
                getChatModelDao().createOrUpdate(chatModel);
            } else {
                // Same direction and same id: the stored row is overwritten with the incoming
                // values.
                getChatModelDao().createOrUpdate(chatModel);
            }
        }
    }

    /**
     * Batch insert in one call; createIfNotExists keeps any row whose id is already stored, so the
     * incoming copy of it is dropped.
     */
    public void insertChatModels(final List<ChatModel> chatModels) {
        getChatModelDao().callBatchTasks(new Callable<ChatModel>() {
            @Override
            public ChatModel call() throws Exception {
                for (ChatModel chatModel : chatModels) {
                    chatModelDao.createIfNotExists(chatModel);
                }
                return null;
            }
        });
    }

    /**
     * Deletes one message by its Long id.
     */
    public void deleteChatModel(long id) {
        getChatModelDao().deleteById(id);
    }

    /**
     * Deletes every message of every user.
     */
    public void deleteAllChatModel() {
        try {
            getChatModelDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all messages of one user with no count threshold, unlike clearUserOldchatmodel.
     */
    public void clearUserHistory(int userId) {
        try {
            DeleteBuilder<ChatModel, Long> deleteBuilder = getChatModelDao().deleteBuilder();
            deleteBuilder.where().eq("user_id", userId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /** --------------------------------------------- ChatUser--------------------*/

    public RuntimeExceptionDao<ChatUser, Integer> getChatUserDao() {
        // Cached DAO for chat users, keyed by Integer id.
        if (chatUserDao == null) {
            chatUserDao = getRuntimeExceptionDao(ChatUser.class);
        }
        return chatUserDao;
    }

    /**
     * createOrUpdate inserts a new user or overwrites the row with the same id.
     */
    public void insertChatUser(ChatUser chatUser) {
        getChatUserDao().createOrUpdate(chatUser);
    }

    /**
     * update changes only an existing row; nothing is inserted when the id is absent.
     */
    public void updateChatUser(ChatUser chatUser) {
        getChatUserDao().update(chatUser);
    }

    public void deleteChatUser(int id) {
        getChatUserDao().deleteById(id);
    }

    public void deleteAllChatUser() {
        try {
            getChatUserDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ChatUser getChatUser(int id) {
        return getChatUserDao().queryForId(id);
    }

    /**
     * Total number of chat users; RuntimeExceptionDao wraps any SQLException as a runtime
     * exception here.
     */
    public long getChatUserCount() {
        return getChatUserDao().countOf();
    }

    /**
     * Starts as true, so an SQLException reports the user as present.
     */
    public boolean isContainChatUser(int userId) {
        boolean isContain = true;
        try {
            QueryBuilder<ChatUser, Integer> queryBuilder = getChatUserDao().queryBuilder();
            queryBuilder.where().eq("userId", userId);
            isContain = queryBuilder.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isContain;
    }

    /**
     * @return users that have chatModel, sorted by chat date, followed by the other chatUsers
     */
    public List<ChatUser> getChatUsersSorted(long limit, long offset) {
        // The list is filled in two steps: users joined to the message query first, then users
        // with no messages appended after them.
        List<ChatUser> chatUsers = new ArrayList<>();
        try {
            // Message query ordered by newest date and grouped by user_id; it is only used as the
            // join target below.
            QueryBuilder<ChatModel, Long> chatModelQuery = getChatModelDao().queryBuilder();
            chatModelQuery.orderBy("date", false);
            chatModelQuery.groupBy("user_id");
            chatModelQuery.groupBy("user_id");

            QueryBuilder<ChatUser, Integer> chatUserQueryBuilder = getChatUserDao().queryBuilder();
            // join links ChatUser to ChatModel through their foreign field, so only users that
            // have at least one message come back here.
            PreparedQuery<ChatUser> preparedQuery = chatUserQueryBuilder.join(chatModelQuery).prepare();
            chatUsers.addAll(getChatUserDao().query(preparedQuery));

            QueryBuilder<ChatUser, Integer> otherUsersQuery = getChatUserDao().queryBuilder();
            // Subquery on user_id keeps only users with no message at all, so no user shows up in
            // both steps.
            otherUsersQuery.where().notIn("userId", getChatModelDao().queryBuilder().selectColumns("user_id"));
            chatUsers.addAll(otherUsersQuery.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chatUsers;
    }

    /**
     * One lookup per id in input order; ids with no row add null, so the result size always equals
     * ids.size().
     */
    public List<ChatUser> getChatUsersById(final List<Integer> ids) {
        List<ChatUser> result = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            result.add(getChatUser(ids.get(i)));
        }
        return result;
    }

    /**
     * Sets isBlocked on the row with this userId; true blocks and false unblocks.
     */
    public void blockUser(int userId, boolean state) {
        try {
            UpdateBuilder<ChatUser, Integer> updateBuilder = getChatUserDao().updateBuilder();
            updateBuilder.where().eq("userId", userId);
            updateBuilder.updateColumnValue("isBlocked", state);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing row gives a null user, whose field access throws; the catch turns that into false.
     */
    public boolean isUserBlocked(int userId) {
        try {
            ChatUser chatUser = getChatUserDao().queryForId(userId);
            return chatUser.isBlocked;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**------------------------------------------ User ---------------------- */

    public RuntimeExceptionDao<Profile, Integer> getProfileDao() {
        // Cached DAO for the profile table, which onCreate seeds with a guest row.
        if (profileDao == null) {
            profileDao = getRuntimeExceptionDao(Profile.class);
        }
        return profileDao;
    }

    /**
     * Returns the first profile row; an exception gives a new guest profile, which is not written
     * to the table.
     */
    public Profile getProfile() {
        Profile profile;
        try {
            profile = getProfileDao().queryBuilder().queryForFirst();
            return profile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Profile.createGuestProfile();
    }


    /**
     * Reads the coin count straight off the current profile.
     */
    public int getCoinNum() {
        Profile profile = getProfile();
        return profile.getCoin();
    }

    /**
     * Writes both coin counters in one update; the id passed is the profile's own, so
     * updateProfile keeps the row id.
     */
    public void setCoinNum(int coinNum, int timedcoinNum) {
        Profile profile;
        profile = getProfile();
        profile.setCoin(coinNum);
        profile.setTimedCoin(timedcoinNum);
        updateProfile(profile, profile.getId());
    }

    /**
     * Changes only the chat count, then writes the whole profile back.
     */
    public void setChatNum(int chatnum) {
        Profile profile;
        profile = getProfile();
        profile.setChatCount(chatnum);
        updateProfile(profile, profile.getId());
    }


    /**
     * Stores the energy flag on the profile row.
     */
    public void setEnergyState(boolean hasEnergy) {
        Profile profile = getProfile();
        profile.setHasEnergy(hasEnergy);
        updateProfile(profile, profile.getId());
    }

    /**
     * A guest profile always reports energy, whatever its stored flag.
     */
    public boolean getEnergyState() {
        Profile profile = getProfile();
        if (profile.isGuest()) {
            return true;
        } else
            return profile.getHasEnergy();
    }

    public int getChatNum() {
        Profile profile = getProfile();
        return profile.getChatCount();
    }

    /**
     * Changes only the help count, then writes the whole profile back.
     */
    public void setHelpNum(int helpnum) {
        Profile profile;
        profile = getProfile();
        profile.setHelpCount(helpnum);
        updateProfile(profile, profile.getId());
    }

    public int getHelpNum() {
        Profile profile = getProfile();
        return profile.getHelpCount();
    }

    public void insertProfile(Profile profile) {
        getProfileDao().createOrUpdate(profile);
    }

    /**
     * Plain update by the profile's current id.
     */
    public void updateProfile(Profile profile) {
        getProfileDao().update(profile);
    }

    /**
     * Writes the profile fields under newId, then renames that row's key back to oldId, and
     * finally restores the object's id; when newId equals the current id, as in every call in this
     * class, the net effect is one plain update.
     */
    public void updateProfile(Profile profile, int newId) {
        int oldId = profile.getId();
        profile.setId(newId);
        getProfileDao().update(profile);
        // ORMLite updateId moves the row keyed by the object's current id, newId at this point, to
        // oldId.
        getProfileDao().updateId(profile, oldId);
        // The caller's object keeps its original id afterward.
        profile.setId(oldId);
    }

    /**------------------------------------------ appInfo ---------------------- */
    public RuntimeExceptionDao<AppInfo, Integer> getAppInfoDao() {
        // Cached DAO for the app-info table.
        if (appInfoDao == null) {
            appInfoDao = getRuntimeExceptionDao(AppInfo.class);
        }
        return appInfoDao;
    }

    public void insertAppInfo(AppInfo appInfo) {
        getAppInfoDao().createOrUpdate(appInfo);
    }

    /**
     * First app-info row, or null when the table is empty or the query throws.
     */
    public AppInfo getAppInfo() {
        try {
            return getAppInfoDao().queryBuilder().queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateAppInfo(AppInfo appInfo) {
        getAppInfoDao().update(appInfo);
    }

    /**
     * Changes the extra field only when an app-info row exists; otherwise nothing is stored.
     */
    public void updateAppInfoExtra(String extra) {
        AppInfo appInfo = getAppInfo();
        if (appInfo != null) {
            appInfo.setExtra(extra);
            updateAppInfo(appInfo);
        }
    }


    /**------------------------------------------ Category ---------------------- */
    public RuntimeExceptionDao<Category, Integer> getCategoryDao() {
        // Cached DAO for categories and leagues, which share one table told apart by the type
        // column.
        if (categoryDao == null) {
            categoryDao = getRuntimeExceptionDao(Category.class);
        }
        return categoryDao;
    }


    /**
     * Batch insert; createIfNotExists leaves any row whose id is already stored as it is.
     */
    public void insertCategories(final List<Category> categories) {
        getCategoryDao().callBatchTasks(new Callable<Category>() {
            @Override
            public Category call() throws Exception {
                for (Category category : categories) {
                    categoryDao.createIfNotExists(category);
                }
                return null;
            }
        });
    }

    public List<Category> getCategories() {
        return getCategoryDao().queryForAll();
    }

    /**
     * All rows, highest sort first; with values from refreshCategories, leagues come first, then
     * stick-on-top categories, then the rest.
     */
    public List<Category> getShuffledCategoriesAndLeague() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.orderBy("sort", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Only rows whose type is the string "Category", highest sort first.
     */
    public List<Category> getOnlyCategories() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Category");
            queryBuilder.orderBy("sort", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }


    /**
     * Categories with the fewest questions first.
     */
    public List<Category> getCategoriesSortbyCount() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Category");
            queryBuilder.orderBy("questionCount", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Only rows whose type is "League", highest sort first.
     */
    public List<Category> getOnlyLeagues() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "League");
            queryBuilder.orderBy("sort", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * First row with exactly this name; an empty result makes get(0) throw, and the catch returns
     * a new empty Category instead of null.
     */
    public Category getCategoryByName(String name) {
        Category category = null;
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("name", name);
            category = queryBuilder.query().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            category = new Category();
        }
        return category;
    }


    /**
     * Categories whose era is not the empty string, highest level first.
     */
    public List<Category> getPlayedCategories() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Category")
                    .and().ne("era", "");
            queryBuilder.orderBy("level", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }



    /**
     * queryForId returns null when the id is absent.
     */
    public Category getCategory(int id) {
        return getCategoryDao().queryForId(id);
    }

    /**
     * Categories flagged stickOnTop, in database order.
     */
    public List<Category> getTopsCategory() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Category")
                    .and()
                    .eq("stickOnTop", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Categories not flagged stickOnTop; together with getTopsCategory this splits all rows of
     * type "Category".
     */
    public List<Category> getNotTopCategory() {
        QueryBuilder<Category, Integer> queryBuilder = getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "Category")
                    .and()
                    .eq("stickOnTop", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }



    public void updateCategory(Category category) {
        getCategoryDao().update(category);
    }

    /**
     * Prepares a downloaded category list for storage: each item gets the same fixed tag text and
     * a sort value, then all go in through insertCategories.
     */
    public void refreshCategories(List<Category> categoryList) {
        List<Category> newCategoryList = new ArrayList<>();
        for (Category category : categoryList) {
            // Every item gets this fixed tag text, replacing whatever tag it carried.
            category.setTag("جدید");
            newCategoryList.add(category);
        }

        // Sort value by index: a league at index 3 gets 20003, a stick-on-top category at index 5
        // gets 10005, and any other gets a random 0 to 99, so leagues always sort above
        // stick-on-top items, which sort above the rest.
        Random random = new Random();
        for (int i = 0; i < newCategoryList.size(); i++) {
            if (newCategoryList.get(i).isLeague()) {
                newCategoryList.get(i).setSort(20000 + i);
            } else if (newCategoryList.get(i).isStickOnTop()) {
                newCategoryList.get(i).setSort(10000 + i);
            } else
                newCategoryList.get(i).setSort(random.nextInt(100));
        }

        insertCategories(newCategoryList);
    }

    //--- NOTIFICATION-----/

    public void insertAdminNotification(NotificationModel notificationModel) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("actionType", notificationModel.getActionType());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Passes null to the cache helper's last league result users before the insert, using the
        // app context.
        CacheHelper.getInstance().setLastLeagueResultUsers(NinjaApp.getAppContext(), null);
        // createIfNotExists skips the insert when a row with this id is already present.
        getNotificationDao().createIfNotExists(notificationModel);
    }


    /**
     * All notifications with this exact actionType.
     */
    public List<NotificationModel> getNotification(String action) {
        try {
            QueryBuilder<NotificationModel, Integer> queryBuilder = getNotificationDao().queryBuilder();
            queryBuilder.where().eq("actionType", action);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Despite its parameter name, matches on the text column with exact equality.
     */
    public List<NotificationModel> getNotificationByTitle(String title) {
        try {
            QueryBuilder<NotificationModel, Integer> queryBuilder = getNotificationDao().queryBuilder();
            queryBuilder.where().eq("text", title);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * True when at least one notification has exactly this text.
     */
    public boolean isNotificationExists(String text) {
        List<NotificationModel> notificationList = getNotificationByTitle(text);
        return notificationList != null && notificationList.size() > 0;
    }

    /**
     * Sets isViewed on every notification with this actionType.
     */
    public void updateNotificationSeenState(String action, boolean isSeen) {
        try {
            UpdateBuilder<NotificationModel, Integer> updateBuilder = getNotificationDao().updateBuilder();
            updateBuilder.where().eq("actionType", action);
            updateBuilder.updateColumnValue("isViewed", isSeen);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void deleteNotification(int id) {
        getNotificationDao().deleteById(id);
    }


    public void updateNotification(NotificationModel notificationModel) {
        getNotificationDao().update(notificationModel);
    }

    /**
     * Inserts only when the id is not stored yet.
     */
    public void insertNotification(NotificationModel notificationModel) {
        getNotificationDao().createIfNotExists(notificationModel);
    }


    public RuntimeExceptionDao<NotificationModel, Integer> getNotificationDao() {
        // Same lazy pattern: the DAO is built on first call and cached.
        if (notificationDao == null) {
            notificationDao = getRuntimeExceptionDao(NotificationModel.class);
        }
        return notificationDao;
    }


    /**
     * Adds a notification while keeping at most one row per type and user, and trims the table
     * when it has grown past 100 rows.
     */
    public void insertVisitProfile(NotificationModel visitProfileModel) {
        try {
            // The count covers every notification type, so with 101 rows of any kind one row is
            // removed before the insert.
            if (getVisibleProfileCount() > 100) {
                try {
                    // queryForFirst has no ordering here, so the removed row is whichever one the
                    // database returns first.
                    NotificationModel lastNotificationVisitProfile = getNotificationDao().queryBuilder().queryForFirst();
                    deleteVisitProfileModel(lastNotificationVisitProfile.id);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            QueryBuilder<NotificationModel, Integer> queryBuilder = getNotificationDao().queryBuilder();

            try {
                // Finds older rows with the same type and userId; each match leads to a delete of
                // all rows with that pair, so at most the new row remains for it.
                queryBuilder.where().eq("type",
                        visitProfileModel.getType()).and().eq("userId",
                        visitProfileModel.getUserId());
                if (queryBuilder.query().size() > 0) {
                    for (NotificationModel deletedNotificationModel : queryBuilder.query()) {
                        deleteVisitProfileModelByUserAndType(deletedNotificationModel.getUserId(),
                                deletedNotificationModel.getType());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when the cleanup steps above fail, since their exceptions are caught
            // inside.
            getNotificationDao().createOrUpdate(visitProfileModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every notification of the user, whatever its type.
     */
    public void deletePlayInvitationMessage(int userId) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("userId", userId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the user's notifications of FRIEND_REQUEST_TYPE.
     */
    public void deleteLastFriendRequestMessage(int userId) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("userId", userId)
                    .and().eq("type", NotificationModel.FRIEND_REQUEST_TYPE);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the user's notifications of FRIEND_REQUEST_ACCEPTED_TYPE.
     */
    public void deleteLastFriendMessage(int userId) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("userId", userId)
                    .and().eq("type", NotificationModel.FRIEND_REQUEST_ACCEPTED_TYPE);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts all notification rows, not only visit ones; insertVisitProfile uses this for its
     * 100-row limit.
     */
    public int getVisibleProfileCount() {
        try {
            return (int) getNotificationDao().queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * All notifications, newest date first.
     */
    public List<NotificationModel> getAllNotificationSorted() {
        QueryBuilder<NotificationModel, Integer> chatUserQueryBuilder = getNotificationDao().queryBuilder();
        try {
            chatUserQueryBuilder.orderBy("date", false);
            return chatUserQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Only VISIT_TYPE notifications, newest first.
     */
    public List<NotificationModel> getVisitNotificationSorted() {
        QueryBuilder<NotificationModel, Integer> chatUserQueryBuilder = getNotificationDao().queryBuilder();
        try {
            chatUserQueryBuilder.where().eq("type", NotificationModel.VISIT_TYPE);
            chatUserQueryBuilder.orderBy("date", false);
            return chatUserQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Only PLAY_INVITE_TYPE notifications, newest first.
     */
    public List<NotificationModel> getPlayInviteNotificationSorted() {
        QueryBuilder<NotificationModel, Integer> chatUserQueryBuilder = getNotificationDao().queryBuilder();
        try {
            chatUserQueryBuilder.where().eq("type", NotificationModel.PLAY_INVITE_TYPE);
            chatUserQueryBuilder.orderBy("date", false);
            return chatUserQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Deletes notifications whose state is STATE_SEEN and leaves unseen ones.
     */
    public void deleteAllSeenNotification() {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("state", NotificationModel.STATE_SEEN);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every notification row.
     */
    public void deleteAllNotification() {
        try {
            getNotificationDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the state of all notifications matching both user and type.
     */
    public void updateNotificationState(int userId, int type, int state) {
        try {
            UpdateBuilder<NotificationModel, Integer> updateBuilder = getNotificationDao().updateBuilder();
            updateBuilder.where().eq("userId", userId)
                    .and().eq("type", type);
            updateBuilder.updateColumnValue("state", state);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes any notification by id; nothing limits it to visit rows.
     */
    public void deleteVisitProfileModel(int id) {
        getNotificationDao().deleteById(id);
    }

    /**
     * Same filter as deletePlayInvitationMessage: every notification of the user goes.
     */
    public void deleteVisitProfileModelByUser(int userId) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("userId", userId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all notifications with this user and type pair; insertVisitProfile relies on it.
     */
    public void deleteVisitProfileModelByUserAndType(int userId, int type) {
        try {
            DeleteBuilder<NotificationModel, Integer> deleteBuilder = getNotificationDao().deleteBuilder();
            deleteBuilder.where().eq("userId", userId)
                    .and().eq("type", type);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unseen notifications plus one extra when the profile has any pending friend request, so 3
     * unseen rows with requests pending give 4.
     */
    public int getUnseenNotificationCount() {
        QueryBuilder<NotificationModel, Integer> queryBuilder = getNotificationDao().queryBuilder();
        try {
            queryBuilder.where().eq("state", NotificationModel.STATE_NOT_SEEN);
            if (getProfile().getFriendRequestCount() > 0)
                return (int) queryBuilder.countOf() + 1;
            else
                return (int) queryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Unseen notification rows only, without the friend-request extra.
     */
    public int getNotificationCount() {
        QueryBuilder<NotificationModel, Integer> queryBuilder = getNotificationDao().queryBuilder();
        try {
            queryBuilder.where().eq("state", NotificationModel.STATE_NOT_SEEN);
            return (int) queryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sum of all unread chat rows and unseen notifications, including the friend-request extra.
     */
    public int getBadgeCount() {
        return (int) (getChatModelsUnreadCount() + getUnseenNotificationCount());
    }


    /**------------------------------------------ Friend ---------------------- */
    public RuntimeExceptionDao<Friend, Integer> getFriendDao() {
        // Cached DAO for friends, keyed by Integer id.
        if (friendDao == null) {
            friendDao = getRuntimeExceptionDao(Friend.class);
        }
        return friendDao;
    }

    /**
     * Batch upsert: createOrUpdate inserts new friends and overwrites stored ones with the same
     * id.
     */
    public void insertFriends(final List<Friend> friends) {
        getFriendDao().callBatchTasks(new Callable<Friend>() {
            @Override
            public Friend call() throws Exception {
                for (Friend friend : friends) {
                    friendDao.createOrUpdate(friend);
                }
                return null;
            }
        });
    }

    public void updateFriend(Friend friend) {
        getFriendDao().update(friend);
    }

    public void insertFriend(Friend friend) {
        getFriendDao().createOrUpdate(friend);
    }

    public void deleteFriend(int id) {
        getFriendDao().deleteById(id);
    }

    public Friend getFriend(int id) {
        return getFriendDao().queryForId(id);
    }

    public List<Friend> getAllFriend() {
        return getFriendDao().queryForAll();
    }

    /**
     * Loads every friend row and takes the list size; a failure gives 0.
     */
    public int getFriendCount() {
        try {
            return getFriendDao().queryForAll().size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Substring match on name as a bound argument, so "ali" matches any name containing "ali".
     */
    public List<Friend> getFriendByName(String name) {
        QueryBuilder<Friend, Integer> queryBuilder = getFriendDao().queryBuilder();
        try {
            queryBuilder.where().like("name", new SelectArg("%" + name + "%"));
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }


    /**
     * Returns the first lastId rows in database order, since the value is used as the row limit
     * with offset 0.
     */
    public List<Friend> getLastFriend(int lastId) {

        QueryBuilder<Friend, Integer> queryBuilder = getFriendDao().queryBuilder();
        try {
            queryBuilder.limit(lastId);
            queryBuilder.offset(0);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**------------------------------------------ BoughtItem ---------------------- */
    public RuntimeExceptionDao<BoughtItem, Integer> getBoughtItemDao() {
        // Cached DAO for bought items.
        if (boughtItemDao == null) {
            boughtItemDao = getRuntimeExceptionDao(BoughtItem.class);
        }
        return boughtItemDao;
    }

    /**
     * A null or empty list is skipped; otherwise all items are upserted in one batch.
     */
    public void insertBoughtItems(final List<BoughtItem> boughtItemList) {
        if (boughtItemList != null && boughtItemList.size() > 0) {
            getBoughtItemDao().callBatchTasks(new Callable<BoughtItem>() {
                @Override
                public BoughtItem call() throws Exception {
                    for (BoughtItem item : boughtItemList) {
                        boughtItemDao.createOrUpdate(item);
                    }
                    return null;
                }
            });
        }
    }

    public void insertBoughtItem(BoughtItem item) {
        getBoughtItemDao().createOrUpdate(item);
    }

    public List<BoughtItem> getBoughtItems() {
        return getBoughtItemDao().queryForAll();
    }

    public BoughtItem getBoughtItem(int id) {
        return getBoughtItemDao().queryForId(id);
    }

    /**
     * An item counts as unlocked when a bought-item row exists for its id.
     */
    public boolean checkForItemsLockState(int id) {

        BoughtItem boughtItem = DataBaseManager.getInstance().getBoughtItem(id);
        return boughtItem != null ? true : false;
    }

    /**------------------------------------------ RecentPlayers ---------------------- */
    private RuntimeExceptionDao<RecentPlayers, Integer> getRecentPlayerDao() {
        // Private, so recent players are reached only through the methods below.
        if (recentPlayersDao == null) {
            recentPlayersDao = getRuntimeExceptionDao(RecentPlayers.class);
        }
        return recentPlayersDao;
    }

    /**
     * Keeps one entry per player: rows with the same userId are deleted before the new one is
     * written.
     */
    public void insertRecentPlayer(RecentPlayers recentPlayers) {
        try {
            List<RecentPlayers> list = getRecentPlayerDao().queryForAll();
            for (RecentPlayers players : list) {
                if (players.getUserId() == recentPlayers.getUserId())
                    getRecentPlayerDao().delete(players);
            }
            // Uses the size read before those deletes; with 201 loaded rows the first loaded row
            // is also deleted by its id.
            if (list.size() > 200)
                getRecentPlayerDao().deleteById(list.get(0).getId());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the cleanup above throws, so the new entry is always attempted.
        getRecentPlayerDao().createOrUpdate(recentPlayers);
    }

    /**
     * The 12 rows with the highest ids, highest first; an SQLException gives an empty list.
     */
    public List<RecentPlayers> getRecentPlayersLimited() {
        QueryBuilder<RecentPlayers, Integer> queryBuilder = getRecentPlayerDao().queryBuilder();
        queryBuilder.orderBy("id", false);
        queryBuilder.limit(12L);
        try {
            return queryBuilder.query();
        } catch (SQLException e) {
        }
        return new ArrayList<>();
    }

    /**
     * Every recent player row, in database order.
     */
    public List<RecentPlayers> getRecentPlayers() {
        return getRecentPlayerDao().queryForAll();
    }


}
