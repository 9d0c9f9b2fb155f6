package ir.pellavo.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that leave the app: support on Telegram, the store page of Google Play services,
 * sharing text, and links in the browser.
 */
public class IntentHelper {

    /**
     * The support channel that the sign-up reminder also links to.
     */
    private static final String TELEGRAM_SUPPORT_URL = "http://telegram.me/example_support";
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static void showTelegramSupport(Activity activity) {
        viewInBrowser(activity, TELEGRAM_SUPPORT_URL);
    }

    /**
     * Opens Google Play services in the store app, or on the store's site when no store app is
     * there.
     */
    public static void updateGooglePlayService(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            viewInBrowser(activity, "https://play.google.com/store/apps/details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE);
        }
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void viewInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
