package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellavo.R;
import ir.pellavo.util.ViewUtils;

/**
 * Show toast with typeface of application
 */
public class Toaster {

    /**
     * These are local estimates of how long a toast stays on screen. They are used only to decide
     * whether the previous toast still needs cancelling.
     */
    private static final int SHORT_DELAY = 2000; // 2 seconds
    private static final int LONG_DELAY = 3500; // 3.5 seconds
    /**
     * There is one shared toast for the whole app, so a new message replaces the one still showing
     * instead of queuing behind it.
     */
    private static Toast toast;
    private static long lastTimeStamp, lastDuration;


    /**
     * Show the argument string in a toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param messageId string id to show in the toast
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void toast(Context context, int messageId, int duration) {
        // Colors of 0 mean keep the colors defined in the custom_toast layout.
        toast(context, context.getString(messageId), 0, 0, duration);
    }



    /**
     * Show the argument string in a toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param message string to show in the toast
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void toast(Context context, String message, int duration) {
        toast(context, message, 0, 0, duration);
    }

    public static void toastLight(Context context, String message, int duration) {
        toast(context, message, context.getResources().getColor(R.color.gray220), context.getResources().getColor(R.color.purple_dark), duration);
    }

    /**
     * Show the argument string in a toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param messageId string id to show in toast
     * @param backgroundColor backgroundColor of the toast
     * @param textColor text color of toast
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void toast(Context context, int messageId, int backgroundColor, int textColor, int duration) {
    	toast(context, context.getString(messageId), backgroundColor, textColor, duration);
    }

    /**
     * Show the argument string in a SHORT toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param message string to show in toast
     */
    public static void toast(Context context, String message) {
        // A duration of 0 equals Toast.LENGTH_SHORT.
        toast(context, message, 0, 0, 0);
    }

    /**
     * Show the argument string in a SHORT toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param messageId string id to show in toast
     */
    public static void toast(Context context, int messageId) {
        toast(context, context.getString(messageId), 0, 0, 0);
    }

    /**
     * Show the argument string in a toast. If toast is already shown, it will cancelled and new toast displayed.
     * @param context
     * @param message string to show in toast
     * @param backgroundColor backgroundColor of the toast
     * @param textColor text color of toast
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void toast(Context context, String message, int backgroundColor, int textColor, int duration) {
        
        if (context == null) // Always stay on the safe side.
            return;

        long now = System.currentTimeMillis();

        // Cancel only while the last toast is estimated to be visible. For example, a short toast
        // shown at t=1000 counts as visible until 3000, so a call at t=2500 cancels it.
        if (now < (lastTimeStamp + lastDuration) && toast != null) {
            toast.cancel();
        }
        lastTimeStamp = now;

        // Any value other than SHORT or LONG is shown as a short toast.
        switch (duration) {
            case Toast.LENGTH_SHORT:
                lastDuration = SHORT_DELAY;
                break;
            case Toast.LENGTH_LONG:
                lastDuration = LONG_DELAY;
                break;
            default:
                duration = Toast.LENGTH_SHORT;
                lastDuration = SHORT_DELAY;
                break;
        }

        View v = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView txt = (TextView) v.findViewById(R.id.message);
        // Because 0 means "no override", a fully transparent black (0) cannot be requested as a
        // color.
        if (backgroundColor != 0)
            ViewUtils.setBackgroundWithColor(context.getResources(), txt, backgroundColor, R.drawable.toaster_bg);
        if (textColor != 0)
            txt.setTextColor(textColor);
        txt.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_iransans)));
        txt.setText(message);

        // A new Toast is built on every call, and its reference is kept so the next call can
        // cancel it.
        toast = new Toast(context);
        toast.setView(v);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.show();
    }

}
