package ir.pellavo.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.model.rest.ServerTime;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.service.RetrofitErrorModel;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.util.CalendarTool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helpers the whole app shares: device and app facts, the network, dates and a few intents.
 */
public class GeneralHelper {

    public static int dipToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * The id that the VAS server knows this phone by: made from the device's Android id and its
     * build, so it stays the same on every call.
     */
    public static String createPhoneUniqueKey() {
        String androidId = null;
        Context context = NinjaApp.getAppContext();
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String device = androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    /**
     * Whether the phone has a connected network. checkInternet tells whether it reaches the
     * internet.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the time server, which is not the game's own, for the time: the listener hears on the
     * main thread onOnline if any server answered, onOffline if none did.
     */
    public static void checkInternet(final ConnectionListener listener) {
        ServiceHelper.getTimeApi().getUnixTime(new Callback<ServerTime>() {
            @Override
            public void success(ServerTime serverTime, Response response) {
                listener.onOnline();
            }

            @Override
            public void failure(RetrofitError error) {
                // ServiceHelper's error handler hands the HTTP status on in the cause; 0 means no
                // answer came.
                if (error.getCause() instanceof RetrofitErrorModel
                        && ((RetrofitErrorModel) error.getCause()).getStatusCode() != 0) {
                    listener.onOnline();
                } else {
                    listener.onOffline();
                }
            }
        });
    }

    /**
     * The manifest's versionName, or "" if it can't be read.
     */
    public static String getAppVersionName() {
        try {
            Context context = NinjaApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The manifest's versionCode, or 0 if it can't be read.
     */
    public static int getAppVersionCode() {
        try {
            Context context = NinjaApp.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * How long ago the time was: right now, minutes, hours, yesterday, days within a week, and the
     * Iranian date after that.
     */
    public static String getComparedDate(Context context, long timeMillis) {
        long seconds = (System.currentTimeMillis() - timeMillis) / 1000;
        if (seconds < 60) {
            return context.getString(R.string.right_now);
        } else if (seconds < 3600) {
            return context.getString(R.string.some_minutes_ago, String.valueOf(seconds / 60));
        } else if (seconds < 86400) {
            return context.getString(R.string.some_hours_ago, String.valueOf(seconds / 3600));
        } else if (seconds < 172800) {
            return context.getString(R.string.yesterday);
        } else if (seconds < 604800) {
            return context.getString(R.string.some_days_ago, String.valueOf(seconds / 86400));
        }
        return getDateString(timeMillis);
    }

    /**
     * The Iranian date of the time, taken in Iran's fixed +3:30 offset as the other date helpers
     * do.
     */
    public static String getDateString(long timeMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:30"));
        calendar.setTimeInMillis(timeMillis);
        return new CalendarTool(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)).getIranianDate();
    }

    /**
     * The crash report: where it happened, the phone, and the stack trace.
     */
    public static String createCrashDetail(Activity activity, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return "Activity : " + activity.getClass().getName() + "\n"
                + getPhoneDetailForContact(activity) + "\n"
                + stackTrace;
    }

    /**
     * Android 4.1 to 4.3.
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Android 4.4 or newer.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean emailValidation(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whether the text holds a Latin letter.
     */
    public static boolean isEnglishChar(String text) {
        return text != null && text.matches("(?s).*[A-Za-z].*");
    }

    /**
     * The phone's total memory in bytes.
     */
    public static long getDeviceRamSize(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * The invite notification's text with who sent it in front, as the lists show a name before
     * what the person did.
     */
    public static String getInviteText(String senderName) {
        return "\u200F" + senderName + " " + NinjaApp.getAppContext().getString(R.string.inviteText);
    }

    /**
     * The phone and app, for a message to support.
     */
    public static String getPhoneDetailForContact(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return "Device : " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android : " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "App version : " + getAppVersionName() + " (" + getAppVersionCode() + ")\n"
                + "Screen : " + metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Offers the image with the text to the apps that share, through the app's file provider.
     */
    public static void shareResultScreenShot(Activity activity, File image, String text) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", image);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The same items in a new random order.
     */
    public static StoreItem[] shuffleStoreItems(StoreItem[] items) {
        List<StoreItem> list = new ArrayList<>(Arrays.asList(items));
        Collections.shuffle(list);
        return list.toArray(new StoreItem[0]);
    }
}
