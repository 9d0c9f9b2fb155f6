/*
 * Schedules the app's reminder and status broadcasts with AlarmManager, each aimed at
 * CallBackAlarmReceiver and tagged with a string under the ACTION_ALARM extra that picks the
 * receiver's branch. All but the invite check are one-shot RTC_WAKEUP alarms set a fixed delay
 * from now; the check repeats, and each alarm uses its own request code. The intent action doubles
 * as the notification action the receiver forwards and as part of the PendingIntent identity, so
 * every cancel must rebuild the request code and action an alarm was scheduled with. startAlarms
 * and stop work over the same five ids.
 */
package ir.pellavo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ir.pellavo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CallbackAlarm {

    /**
     * Values stored under the ACTION_ALARM extra or set as intent actions; the receiver switches
     * on the extra, so ACTION_ALARM is both the extra's key and one of its values.
     */
    public static final String ACTION_ALARM = "alarmAction";
    public static final String ACTION_ADD_ENERGY = "addEnergy";
    public static final String ACTION_HELP_FOR_SIGN_UP = "signUpHelp";
    public static final String ACTION_CHECK_NOTIFICATION = "checkNotification";
    /**
     * Intent actions for the periodic reminders; the receiver forwards them as the notification
     * action, and stop() cancels under each of them.
     */
    public static final String ACTION_ALARM_FREE_COIN = "alarmActionFreeCoin";
    public static final String ACTION_ALARM_WITH_COIN_PRIZE = "alarmActionCoinPrize";
    public static final String ACTION_SAY_HELLO_PUSH = "sendSayHelloPush";
    public static final String ALARM_MESSAGE = "alarmMessage";

    /**
     * Must equal the length of the alarmIds array in stop(), which indexes it this many times.
     */
    public static final int NUMBER_OF_ALARM = 5;

    /**
     * Distinct request codes keep each alarm's PendingIntent separate; two alarms sharing a code
     * and action would replace each other.
     */
    public static final int ALARM_ID_DAY = 5775;
    public static final int ALARM_ID_THREE_DAY = 5776;
    public static final int ALARM_ID_WEEK = 5777;
    public static final int ALARM_ID_MONTH = 5778;
    public static final int ALARM_ID_HELP_FOR_SIGN_UP = 57889;
    public static final int ALARM_ID_UPDATE_ENERGY = 5786;
    public static final int ALARM_ID_CHECK_NOTIFICATION = 5780;

    /**
     * 320000 ms is 5 minutes 20 seconds between invite checks; 180000 ms is 3 minutes.
     */
    public static final long CHECK_NOTIFICATION_DELAY = 320000;
    public static final long SAY_HELLO_PUSH_DELAY = 180000;


    /**
     * 1000*60*60*24 is 86,400,000 ms; the three-day and week products, 259,200,000 and
     * 604,800,000, still fit in an int.
     */
    public static final long AFTER_A_DAY = 1000 * 60 * 60 * 24;
    public static final long AFTER_THREE_DAYS = 1000 * 60 * 60 * 24 * 3;
    public static final long AFTER_WEEK = 1000 * 60 * 60 * 24 * 7;
    /**
     * Thirty days is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647), so the 1000L
     * literal makes the whole product long; in int arithmetic it would overflow before being
     * widened.
     */
    public static final long AFTER_MONTH = 1000L * 60 * 60 * 24 * 30;

    /**
     * Every method uses this context for resources, the alarm service and PendingIntent creation.
     */
    private Context context;
    public long time;

    public CallbackAlarm(Context context) {
        this.context = context;
    }

    /**
     * Fires once, a day from now, with the free-coin action. Calling it again replaces the pending
     * alarm because code, action and target match, and FLAG_UPDATE_CURRENT refreshes the extras.
     */
    public void startDailyAlarm() {
        AlarmManager am;

        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, CallbackAlarm.ACTION_ALARM);
        intent.putExtra(ALARM_MESSAGE, "\uD83C\uDF81" + context.getString(R.string.dayOne));
        intent.setAction(ACTION_ALARM_FREE_COIN);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AFTER_A_DAY,
                PendingIntent.getBroadcast(context, ALARM_ID_DAY, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void startThreeDayAlarm() {
        AlarmManager am;

        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, CallbackAlarm.ACTION_ALARM);
        List<AlarmMessages> alarmMessagesList = createThreeDayArray();
        // nextInt(size) returns 0 to size-1, so with two entries each message has a one-in-two
        // chance.
        int index = new Random().nextInt(alarmMessagesList.size());
        // The chosen action becomes the intent action. A rerun that picks a different action
        // therefore creates a second PendingIntent under the same request code instead of
        // replacing the first, which is why stop() tries every action.
        intent.setAction(alarmMessagesList.get(index).action);
        intent.putExtra(ALARM_MESSAGE, alarmMessagesList.get(index).message);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AFTER_THREE_DAYS,
                PendingIntent.getBroadcast(context, ALARM_ID_THREE_DAY, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void startWeeklyAlarm() {
        AlarmManager am;

        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, CallbackAlarm.ACTION_ALARM);
        List<AlarmMessages> alarmMessagesList = createWeekArray();
        // With three entries, the free-coin message comes up one time in three.
        int index = new Random().nextInt(alarmMessagesList.size());
        intent.setAction(alarmMessagesList.get(index).action);
        intent.putExtra(ALARM_MESSAGE, alarmMessagesList.get(index).message);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AFTER_WEEK,
                PendingIntent.getBroadcast(context, ALARM_ID_WEEK, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void startMonthlyAlarm() {
        AlarmManager am;

        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, CallbackAlarm.ACTION_ALARM);
        List<AlarmMessages> alarmMessagesList = createMonthArray();
        // Two of the three month entries carry the coin-prize action, so it is chosen two times in
        // three.
        int index = new Random().nextInt(alarmMessagesList.size());
        intent.setAction(alarmMessagesList.get(index).action);
        intent.putExtra(ALARM_MESSAGE, alarmMessagesList.get(index).message);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AFTER_MONTH,
                PendingIntent.getBroadcast(context, ALARM_ID_MONTH, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Repeats every 320000 ms, starting one interval from now. No action is set, so cancelling it
     * needs a null action, which stop() includes.
     */
    public void checkNotificationAlarm() {
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, CallbackAlarm.ACTION_CHECK_NOTIFICATION);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_NOTIFICATION_DELAY, CHECK_NOTIFICATION_DELAY,
                PendingIntent.getBroadcast(context, ALARM_ID_CHECK_NOTIFICATION, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Request code 1222 is not among the ids stop() cancels. The receiver has no case for this
     * extra value, so delivery ends in its default branch.
     */
    public void sendSayHelloPushAlarm() {
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.putExtra(ACTION_ALARM, ACTION_SAY_HELLO_PUSH);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SAY_HELLO_PUSH_DELAY,
                PendingIntent.getBroadcast(context, 1222, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Fires once, a day from now; the receiver shows it only if the profile is still a guest by
     * then.
     */
    public void setHelpForSignUpAlarm() {
        AlarmManager am;
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.setAction(ACTION_HELP_FOR_SIGN_UP);
        intent.putExtra(ACTION_ALARM, ACTION_HELP_FOR_SIGN_UP);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AFTER_A_DAY,
                PendingIntent.getBroadcast(context, ALARM_ID_HELP_FOR_SIGN_UP, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Rebuilds the intent with the same action and request code as setHelpForSignUpAlarm, so the
     * PendingIntent passed to cancel matches the scheduled one.
     */
    public void stopHelpForSignUpAlarm() {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.setAction(ACTION_HELP_FOR_SIGN_UP);
        intent.putExtra(ACTION_ALARM, ACTION_HELP_FOR_SIGN_UP);
        try {
            am.cancel(PendingIntent.getBroadcast(context, ALARM_ID_HELP_FOR_SIGN_UP, intent, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * alarmTime is in seconds. alarmTime * 1000 is computed as an int before being added to the
     * long clock value, so it stays exact only up to 2,147,483 seconds (about 24.8 days); for
     * example, 3600 gives 3,600,000 ms, one hour.
     */
    public void setEnergyLevelAlarm(int alarmTime) {
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.setAction(ACTION_ADD_ENERGY);
        intent.putExtra(ACTION_ALARM, ACTION_ADD_ENERGY);
        intent.putExtra(ALARM_MESSAGE, "\uD83C\uDF81" + context.getString(R.string.user_energy_updated));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (alarmTime * 1000),
                PendingIntent.getBroadcast(context, ALARM_ID_UPDATE_ENERGY, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void stopEnergyLevelAlarm() {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        intent.setAction(ACTION_ADD_ENERGY);
        intent.putExtra(ACTION_ALARM, ACTION_ADD_ENERGY);
        // PendingIntent matching ignores extras, so this message extra plays no part in the
        // cancel; the action and request code are what must match.
        intent.putExtra(ALARM_MESSAGE, "\uD83C\uDF81" + context.getString(R.string.user_energy_updated));
        try {
            am.cancel(PendingIntent.getBroadcast(context, ALARM_ID_UPDATE_ENERGY, intent, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Schedules the four one-shot reminders and the repeating invite check; the sign-up, energy
     * and say-hello alarms are set by their own methods.
     */
    public void startAlarms() {
        startDailyAlarm();
        startThreeDayAlarm();
        startWeeklyAlarm();
        startMonthlyAlarm();
        checkNotificationAlarm();
    }

    public void stop() {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CallBackAlarmReceiver.class);
        int[] alarmIds = {ALARM_ID_DAY, ALARM_ID_THREE_DAY, ALARM_ID_WEEK, ALARM_ID_MONTH,
                ALARM_ID_CHECK_NOTIFICATION};
        // The null entry matches the check alarm, which has no action. Every id is tried with all
        // four actions, 20 cancel calls in all, because a reminder's action varies with the random
        // pick.
        String[] actions = {null, ACTION_ALARM, ACTION_ALARM_FREE_COIN, ACTION_ALARM_WITH_COIN_PRIZE};
        for (int i = 0; i < NUMBER_OF_ALARM; i++) {
            // A failure ends the remaining actions for that id, but the catch sits inside the
            // outer loop, so later ids are still tried.
            try {
                for (String action : actions) {
                    intent.setAction(action);
                    am.cancel(PendingIntent.getBroadcast(context, alarmIds[i], intent, 0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pairs an intent action with its notification text for the random picks made by the
     * scheduling methods.
     */
    public class AlarmMessages {
        public String action;
        public String message;

        public AlarmMessages(String action, String message) {
            this.action = action;
            this.message = message;
        }
    }

    /**
     * The list builders run on each scheduling call and read their strings from the stored
     * context's resources at that moment.
     */
    private List<AlarmMessages> createThreeDayArray() {
        List<AlarmMessages> alarmMessagesList = new ArrayList<>();
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM_FREE_COIN, "\uD83C\uDF81" + context.getString(R.string.dayOne)));
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM, context.getString(R.string.dayThree)));

        return alarmMessagesList;
    }

    private List<AlarmMessages> createWeekArray() {
        List<AlarmMessages> alarmMessagesList = new ArrayList<>();
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM_FREE_COIN, "\uD83C\uDF81" + context.getString(R.string.sevenDaysThird)));
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM, context.getString(R.string.sevenDaysFirst)));
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM, context.getString(R.string.sevenDaysSecond)));

        return alarmMessagesList;
    }

    private List<AlarmMessages> createMonthArray() {
        List<AlarmMessages> alarmMessagesList = new ArrayList<>();
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM, context.getString(R.string.oneMonthFirst)));
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM_WITH_COIN_PRIZE, "\uD83C\uDF81" + context.getString(R.string.oneMonthSecond)));
        alarmMessagesList.add(new AlarmMessages(ACTION_ALARM_WITH_COIN_PRIZE, "\uD83C\uDF81" + context.getString(R.string.oneMonthThird)));

        return alarmMessagesList;
    }
}
