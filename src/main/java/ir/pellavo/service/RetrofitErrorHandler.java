/*
 * Converts failed Retrofit calls into a RetrofitErrorModel that carries the HTTP status, a coin
 * count, a server error code and a user-facing description. For the status codes it has special
 * cases for, it also shows a toast on the main thread, opens a screen or logs the user out. The
 * static is-methods read that model back from a RetrofitError's cause. logOut resets profile,
 * preferences, disk cache and app data, but keeps the category list and three preference values
 * across the wipe.
 */
package ir.pellavo.service;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.rest.ErrorResponse;
import ir.pellavo.ui.activity.BlockActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.PreferenceHandler;

import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitErrorHandler implements ErrorHandler {

    /**
     * These status codes are compared only against the HTTP status of the response. Both
     * isIncorrectEmailError and isBadRequestError test 400.
     */
    public static final int DUPLICATE_USER = 401;
    public static final int EMAIL_EXISTS = 409;
    public static final int INCORRECT_EMAIL = 400;
    public static final int SERVER_INTERNAL_ERROR = 500;
    public static final int NOT_FOUND = 404;
    public static final int PAYMENT_REQUAIRED = 402;
    public static final int FORBIDDEN = 403;
    public static final int USER_DISABLED = 406;
    public static final int UPGRADE_REQUIRED = 426;

    @Override
    public Throwable handleError(RetrofitError cause) {
        // statusCode stays 0 when there is no response, so the switch falls to default and the
        // model reports 0.
        int statusCode = 0;
        String description = "عدم برقراری ارتباط با سرور";
        int coin = 0;
        String error = "";

        // A null response means no HTTP reply arrived at all, so the no-response description
        // replaces the default one.
        final Response r = cause.getResponse();
        if (r != null) {
            statusCode = cause.getResponse().getStatus();

            try {
                // On any failure here, such as a missing body, a body that won't parse or a
                // non-numeric coin, coin stays 0. For example, a coin field of 15 gives "15" and
                // then 15, while a null coin gives "null", which throws and leaves 0.
                coin = Integer.parseInt(String.valueOf(((CoinResponse)(cause.getBodyAs(CoinResponse.class))).coin));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This parse is separate from the coin parse, so one failing doesn't stop the
                // other. If it fails, error stays empty.
                ErrorResponse errorResponse = (ErrorResponse) cause.getBodyAs(ErrorResponse.class);
                error = errorResponse.getErrorCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            description = "پاسخی از سمت سرور دریافت نشد";
        }
        switch (statusCode) {
            case DUPLICATE_USER:
                description = "حساب کاربری شما منقضی شده است، لطفا مجددا ورود نمایید";
                // Guests get the expiry description but no toast and no logout. If reading the
                // profile throws, the logout is skipped.
                try {
                    if (!DataBaseManager.getInstance().getProfile().isGuest()) {
                        toast("حساب کاربری شما منقضی شده است، لطفا مجددا ورود نمایید");
                        logOut();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UPGRADE_REQUIRED:
                description = "متاسفانه نسخه شما قدیمی شده است، برای استفاده از بازی بروزرسانی کنید و از نسخه جدید لذت ببرید!";
                // The toast is posted before the splash screen starts, so the message still shows
                // after the navigation.
                toast(description);
                startSplashActivity();
                break;
            case USER_DISABLED:
                description = "حساب کاربری شما مسدود شده است";
                toast(description);
                startBlockActivity();
                break;
            case SERVER_INTERNAL_ERROR:
                description = "متاسفانه مشکلی در پاسخ دریافتی از سرور وجود دارد";
                toast(description);
                break;

            default:
                break;
        }
        // This object is the Throwable that Retrofit gets back. The static checks below cast a
        // RetrofitError's cause to this type.
        RetrofitErrorModel retrofitErrorModel = new RetrofitErrorModel();
        retrofitErrorModel.setStatusCode(statusCode);
        retrofitErrorModel.setCoin(coin);
        retrofitErrorModel.setDescription(description);
        retrofitErrorModel.setError(error);

        return retrofitErrorModel;
    }

    private void toast(final String message) {
        try {
            // Posting to the main looper lets this run from a network thread. Failures in posting
            // and in showing the toast are both swallowed.
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toaster.toast(NinjaApp.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDuplicateUserError(RetrofitError cause) {
        try {
            // A null cause or a cause of another type makes the cast or the call throw, and the
            // method then returns false.
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == DUPLICATE_USER;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isServerInternalError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == SERVER_INTERNAL_ERROR;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNotFoundError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == NOT_FOUND;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isForbiddenError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == FORBIDDEN;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIncorrectEmailError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == INCORRECT_EMAIL;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBadRequestError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == INCORRECT_EMAIL;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmailExistsError(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == EMAIL_EXISTS;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPaymentRequaired(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == PAYMENT_REQUAIRED;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUserDisabled(RetrofitError cause) {
        try {
            return ((RetrofitErrorModel) cause.getCause()).getStatusCode() == USER_DISABLED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Started from the application context, which needs a new-task flag.
     */
    private void startBlockActivity() {
        // The flag is needed because an application context has no task of its own.
        Context context = NinjaApp.getAppContext();
        context.startActivity(new Intent(context, BlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startSplashActivity() {
        Context context = NinjaApp.getAppContext();
        // Sending the user to the splash screen with the same new-task flag restarts the app's
        // entry flow after the upgrade toast.
        context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void logOut() {
        try {
            Context context = NinjaApp.getAppContext();
            // Categories are read before Profile.logOut and written back after it, so they survive
            // the logout.
            List<Category> categories = DataBaseManager.getInstance().getCategories();

            Profile.logOut();

            DataBaseManager.getInstance().refreshCategories(categories);

            // keep these values across the preference wipe
            String paidOrLockedCategories = PreferenceHandler.getSpecialPrices(context);
            int ultimateTime = PreferenceHandler.getUltimateTime(context);
            int ultimateReward = PreferenceHandler.getUltimateCoin(context);

            PreferenceHandler.clear(context);
            CacheHelper.getInstance().clearDiskCache(context);
            // Replaces the shared AppData contents with a fresh, empty instance.
            AppData.getInstance().setAppData(new AppData());

            // The values are restored only after clear and the cache wipe, so clear does not erase
            // them again.
            PreferenceHandler.setSpecialPrices(context, paidOrLockedCategories);
            PreferenceHandler.setUltimateCoin(context, ultimateReward);
            PreferenceHandler.setUltimateTime(context, ultimateTime);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
