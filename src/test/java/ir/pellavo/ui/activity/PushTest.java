/*
 * Feeds FCM pushes to the app by starting its messaging and instance-id services with the intents
 * FCM would deliver. It then follows what the app shows or starts: a banner, the detail page, a
 * dialog activity, a notification whose tap opens a screen, or a saved token. push turns key and
 * value pairs into the service's string extras. started drains the app's queue of started
 * activities until one of a given type appears. notification and tapped turn the first posted
 * notification into the intent its tap would send.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.shown;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.subscribed;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.tapIcon;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.core.TestSteps;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.service.firebase.MyFirebaseInstanceIDService;
import ir.pellavo.service.firebase.MyFirebaseMessagingService;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.fragment.AvatarFragment;
import ir.pellavo.ui.fragment.NotificationDetailFragment;

/** Pushes as FCM hands them to the app and the push token's refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAdminPushShowsABannerAndOneWithDetailOpensItsPage() {
        MainActivity main = reachMainScreen();
        // A push with only a title and description shows its description as a banner on the
        // running main screen.
        push("action", "action_admin", "title", "خبر تازه", "description", "لیگ تازه آغاز شد.");
        waitUntil("the banner", () -> text(main.getWindow().getDecorView(), "لیگ تازه آغاز شد.") != null);
        push("action", "openPage", "title", "فروشگاه", "description", "آواتارهای تازه رسید.", "pageName", "store",
                "showDetail", "true", "buttonText", "ببین");
        // The push starts MainActivity; its intent is passed to onNewIntent by hand, the way an
        // already running main screen receives it.
        main.onNewIntent(started(MainActivity.class));
        View detail = shown(main, NotificationDetailFragment.class).getView();
        // The detail shows the description with a right-to-left mark (U+200F) in front of it.
        assertNotNull(text(detail, "\u200Fآواتارهای تازه رسید."));
        assertNotNull(text(detail, "ببین"));
    }

    @Test
    public void anAdminPushWithADialogShowsItsButtonTextAndTheButtonOpensTheLink() {
        reachMainScreen();
        push("action", "openLink", "title", "مسابقه", "description", "در مسابقه شرکت کنید.", "url", "quizapp.example/contest",
                "showDialog", "true", "buttonText", "شرکت می‌کنم");
        // A push with showDialog set starts DialogActivity rather than opening the link directly.
        // The dialog's button then opens the link.
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        SingleButtonDialogFragment popup = dialog(dialogActivity, SingleButtonDialogFragment.class);
        assertEquals("شرکت می‌کنم", ((TextView) popup.getView().findViewById(R.id.popup_button_text)).getText().toString());
        tap(popup.getView().findViewById(R.id.popup_buttonsContainer));
        Intent link = startedActivity(dialogActivity);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://quizapp.example/contest", link.getDataString());
    }

    @Test
    public void anAvatarPushOpensTheAvatarEditorWhereAPickedAvatarIsSaved() {
        subscribed();
        // The main screen is built from what the launcher icon starts, the same path a person
        // opening the app takes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startedActivity(tapIcon())).setup();
        waitUntil("the start intent to be handled", () -> "".equals(main.get().getIntent().getAction()));
        // The main screen is paused and stopped so the push arrives while it is in the background.
        // It then shows up as a notification.
        main.pause().stop();
        push("action", "openPage", "title", "آواتار", "description", "چهره‌ی تازه برگزینید.", "pageName", "avatar");
        // restart, newIntent and resume follow the order Android uses to bring a stopped activity
        // forward with a new intent.
        main.restart().newIntent(tapped(notification())).resume();
        View avatar = shown(main.get(), AvatarFragment.class).getView();
        assertEquals(TestNinjaApp.gameServer.user(PHONE).fullName, ((TextView) avatar.findViewById(R.id.profileName)).getText().toString());
        // The avatar editor shows one tab per avatar pack the store offers, three here.
        waitUntil("a tab for each of the store's three avatar packs", () -> ((ViewGroup) avatar.findViewById(R.id.stickerTabStrip)).getChildCount() == 3);

        GridView stickers = avatar.findViewById(R.id.strickerGridView);
        // The grid's adapter builds the view at position 1, the second sticker, directly, without
        // waiting for the grid to lay it out.
        View secondFree = stickers.getAdapter().getView(1, null, stickers);
        secondFree.findViewById(R.id.imgStickerBackground).performClick();
        main.get().onBackPressed();
        // Back asks whether to save the change. The left button confirms, and the new avatar must
        // then reach both the server and the phone.
        tap(dialog(main.get(), PopupMessageDialogFragment.class).getView().findViewById(R.id.popup_leftButton));
        waitUntil("the new avatar saved", () -> "/media/avatar/2.png".equals(TestNinjaApp.gameServer.user(PHONE).avatar)
                && (UserPicture.PREFIX + "/media/avatar/2.png").equals(DataBaseManager.getInstance().getProfile().getAvatarLink()));
    }

    @Test
    public void aWebViewLinkPushOpensTheWebPageFromItsNotification() {
        // Only login is done and no screen is built, so the notification's tap intent is the way
        // into the web page.
        TestSteps.logIn(PHONE);
        push("action", "webViewLink", "title", "راهنما", "description", "راهنمای بازی را بخوانید.", "url", "quizapp.example/help");
        Intent page = tapped(notification());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("http://quizapp.example/help", shadowOf(view).getLastLoadedUrl());
        assertEquals("راهنما", ((TextView) web.findViewById(R.id.activityTitle)).getText().toString());
    }

    @Test
    public void aNewPushTokenIsSavedOnTheServerAndThePhone() {
        TestSteps.logIn(PHONE);
        // Starting the instance-id service with this action stands in for FCM's token-refresh
        // event.
        app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app, MyFirebaseInstanceIDService.class));
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil("the token saved", () -> token.equals(DataBaseManager.getInstance().getProfile().getGCMId()));
        assertEquals(token, TestNinjaApp.gameServer.user(PHONE).gcid);
    }

    /** A push as FCM hands it to the app: its data as the messaging service's string extras. */
    private void push(String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class);
        // The arguments are read as key and value pairs, so their count must be even.
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        // Under Robolectric, startService only records the request. The app's startAskedServices
        // is called next so that recorded request is acted on.
        app.startService(message);
        ((TestNinjaApp) app).startAskedServices();
    }

    /** Waits for the app to start an activity of this type. */
    private Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next;
            // Each poll takes started activities off the queue and discards the ones of other
            // types. It stops as soon as one matches, so later starts stay queued.
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null)
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Only the first notification posted is used, so the test relies on it being the push's.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The activity intent that tapping the notification sends. */
    private static Intent tapped(Notification notification) {
        // The shadow of the PendingIntent gives back the intent it was created with, which is what
        // a tap on the notification would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
