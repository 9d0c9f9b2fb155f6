/*
 * Reaches each Settings tab row from the main screen through row, then drives the fragment that
 * opens. row opens the tab, scrolls its list to the row with a given text and taps its clickable
 * view. The checks read the PUT and POST bodies the fake game server recorded through
 * account.last, the local Profile and the next started activities. The helpers do the rest:
 * clickable finds tap targets by shown text or click listener, and started waits past
 * permission-request intents to the real next screen. fill types a question and four answers, and
 * picture writes a PNG that stands in the gallery's result.
 */
package ir.pellavo.ui.activity;

import static ir.pellavo.core.TestSteps.waitUntil;
import static ir.pellavo.ui.activity.AppUser.PHONE;
import static ir.pellavo.ui.activity.AppUser.dialog;
import static ir.pellavo.ui.activity.AppUser.reachMainScreen;
import static ir.pellavo.ui.activity.AppUser.shown;
import static ir.pellavo.ui.activity.AppUser.startedActivity;
import static ir.pellavo.ui.activity.AppUser.tap;
import static ir.pellavo.ui.activity.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.TestNinjaApp;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.ui.customui.dialogs.ChooseDialogFragment;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.VasSubscribeDialogFragment;
import ir.pellavo.ui.fragment.AboutFragment;
import ir.pellavo.ui.fragment.CommonQuestionFragment;
import ir.pellavo.ui.fragment.RuleItemFragment;
import ir.pellavo.ui.fragment.SendFeedBackFragment;
import ir.pellavo.ui.fragment.SendQuestionFragment;
import ir.pellavo.ui.fragment.SettingsFragment;
import ir.pellavo.ui.fragment.bottom.BottomSettingFragment;
import ir.pellavo.util.Base64;

/** The Settings tab's rows: settings, unsubscribe, contact, send a question, about and FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The shared Robolectric application used for strings, permissions and files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void turningPlayInvitesOffSavesTheAppDataOnTheServer() throws Exception {
        MainActivity main = reachMainScreen();
        row(main, app.getString(R.string.settings));
        tap(shown(main, SettingsFragment.class).getView().findViewById(R.id.btnDisablePlayInvite));
        PopupMessageDialogFragment confirm = dialog(main, PopupMessageDialogFragment.class);
        tap(text(confirm.getView(), app.getString(R.string.yes)));
        // Waits until the fake server has recorded a PUT of the app data.
        waitUntil("the app data saved", () -> TestNinjaApp.gameServer.account.last("PUT /rest_api/user/app_data/") != null);
        String appData = TestNinjaApp.gameServer.user(PHONE).appData;
        // The server keeps appData as Base64 text; decoded and parsed as AppData, it must have
        // disablePlayInvite set, and the phone's profile must end up holding the exact same
        // string.
        assertTrue(new Gson().fromJson(Base64.decode(appData), AppData.class).disablePlayInvite);
        waitUntil("the app data kept on the phone", () -> appData.equals(DataBaseManager.getInstance().getProfile().appData));
    }

    @Test
    public void unsubscribingStartsAgainAtTheSubscribeDialog() {
        MainActivity main = reachMainScreen();
        row(main, app.getString(R.string.vas_unsubscribe_dialog_title));
        PopupMessageDialogFragment confirm = shown(main, PopupMessageDialogFragment.class);
        tap(text(confirm.getView(), app.getString(R.string.yes)));
        // Confirming the unsubscribe finishes main and starts SplashActivity; a splash built from
        // that intent must show the subscribe dialog again.
        Intent splash = startedActivity(main);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        dialog(again, VasSubscribeDialogFragment.class);
    }

    @Test
    public void aMessageFromAboutAndContactReachesTheServer() {
        MainActivity main = reachMainScreen();
        row(main, app.getString(R.string.about_ant_contact));
        tap(shown(main, AboutFragment.class).getView().findViewById(R.id.contactUsContainer));
        View form = shown(main, SendFeedBackFragment.class).getView();
        ((EditText) form.findViewById(R.id.feedBack_email)).setText("sara@quizapp.example");
        ((EditText) form.findViewById(R.id.feedBack_title)).setText("پیشنهاد");
        String body = "لطفا دسته‌ی تازه‌ای برای پرسش‌های ادبیات و شعر فارسی به بازی بیفزایید.";
        ((EditText) form.findViewById(R.id.feedBack_body)).setText(body);
        tap(form.findViewById(R.id.feedBack_send_button));
        waitUntil("the thanks", () -> text(form, app.getString(R.string.sending_email_success)) != null);
        // last returns the most recent body recorded for that method and path as a map. The title
        // goes out as subject, and the typed email is appended inside description as an Email line
        // rather than sent as a field of its own.
        Map<String, Object> sent = TestNinjaApp.gameServer.account.last("POST /rest_api/user/contact/");
        assertEquals("پیشنهاد", sent.get("subject"));
        assertTrue(((String) sent.get("description")).startsWith(body));
        assertTrue(((String) sent.get("description")).contains("Email : sara@quizapp.example"));
        assertFalse(((String) sent.get("extra_data")).isEmpty());
    }

    @Test
    public void aQuestionIsSentWithoutAnImageThenWithACroppedOne() throws Exception {
        MainActivity main = reachMainScreen();
        row(main, app.getString(R.string.send_question_fragment_title));
        View form = shown(main, SendQuestionFragment.class).getView();
        Spinner category = form.findViewById(R.id.categorySpinner);
        category.setSelection(1);
        // The category id is found by looking up the selected spinner name in the database, and it
        // must be sent as a string.
        String categoryId = String.valueOf(DataBaseManager.getInstance().getCategoryByName((String) category.getSelectedItem()).getId());
        fill(form, "پایتخت ایران کجاست؟", "تهران", "اصفهان", "شیراز", "تبریز");
        tap(form.findViewById(R.id.sendQuestionButton));
        waitUntil("the question sent", () -> TestNinjaApp.gameServer.account.last("POST /rest_api/question/send/") != null);
        Map<String, Object> sent = TestNinjaApp.gameServer.account.last("POST /rest_api/question/send/");
        assertEquals(categoryId, sent.get("category"));
        assertEquals("پایتخت ایران کجاست؟", sent.get("title"));
        assertEquals("تبریز", sent.get("answer_four"));
        // A question sent with no picture chosen carries no image field.
        assertNull(sent.get("image"));
        // After a successful send the form is cleared, so the second question is typed into an
        // empty form.
        waitUntil("the form cleared", () -> ((EditText) form.findViewById(R.id.questionTitle)).getText().length() == 0);

        // The picture: the storage permission, asked by the form itself, then the gallery and the cropper.
        tap(form.findViewById(R.id.questionImage_container));
        // Robolectric only records permission requests, so the permission is granted on the shadow
        // application and the result is delivered by hand with two GRANTED entries.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ListView choices = dialog(main, ChooseDialogFragment.class).getView().findViewById(R.id.itemsList);
        // Item 1 of the chooser leads to the gallery, opened with ACTION_OPEN_DOCUMENT.
        choices.performItemClick(choices, 1, 1);
        Intent gallery = started(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The picture comes back as a file Uri, after which main starts the cropper.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        Intent crop = started(main);
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        tap(cropper.findViewById(R.id.crop_cropButton));
        // The cropper's result code and intent are handed back to main, as the system would do
        // when it finishes.
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        fill(form, "بلندترین کوه ایران؟", "دماوند", "سبلان", "الوند", "تفتان");
        tap(form.findViewById(R.id.sendQuestionButton));
        // last is read again on each poll, so the condition holds only once a newer request
        // carrying an image arrives.
        waitUntil("the question with its image", () -> TestNinjaApp.gameServer.account.last("POST /rest_api/question/send/").get("image") != null);
        assertEquals("بلندترین کوه ایران؟", TestNinjaApp.gameServer.account.last("POST /rest_api/question/send/").get("title"));
    }

    @Test
    public void aboutShowsTheServersTextAndTheFaqOpensAnAnswer() {
        MainActivity main = reachMainScreen();
        row(main, app.getString(R.string.about_ant_contact));
        View about = shown(main, AboutFragment.class).getView();
        waitUntil("the about text", () -> text(about, "بازی پرسش و پاسخ") != null);
        // Back goes to the Settings tab so that the next row can be opened.
        main.onBackPressed();
        row(main, app.getString(R.string.question_title));
        View faq = shown(main, CommonQuestionFragment.class).getView();
        waitUntil("the questions", () -> text(faq, "چطور سکه بگیرم؟") != null);
        ListView questions = faq.findViewById(R.id.notificationList);
        questions.performItemClick(questions, 1, 1);
        View answer = shown(main, RuleItemFragment.class).getView();
        // The opened answer must show the tapped question's text.
        assertNotNull(text(answer, "چطور سکه بگیرم؟"));
    }

    /** Opens the Settings tab and taps its row of this text, scrolling down to it when needed. */
    private static void row(MainActivity main, String text) {
        // Rows are used only after main's intent action has become empty, the sign that its start
        // intent was handled.
        waitUntil("the start intent to be handled", () -> "".equals(main.getIntent().getAction()));
        // The tab is found by its label anywhere in the window and tapped through its nearest
        // clickable ancestor.
        tap(clickable(main.getWindow().getDecorView(), main.getString(R.string.settings)));
        ListView list = shown(main, BottomSettingFragment.class).getView().findViewById(R.id.pageList);
        View[] row = new View[1];
        // Each poll scans only the rows the ListView has laid out; if the text is not among them,
        // the list jumps to its last item so later polls see rows further down. The one-element
        // array carries the found view out of the lambda.
        waitUntil("the row " + text, () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++)
                if (text(list.getChildAt(i), text) != null)
                    row[0] = clickable(list.getChildAt(i));
            if (row[0] == null)
                list.setSelection(list.getCount() - 1);
            return row[0] != null;
        });
        tap(row[0]);
    }

    /** The shown view of this text, or its nearest ancestor, that answers a tap. */
    private static View clickable(View view, String text) {
        // A match must be a shown TextView with exactly this text; from it the walk climbs parents
        // until one has a click listener, stopping at the first parent that is not a View. A match
        // with no clickable ancestor gives null, since a TextView has no children to search.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.hasOnClickListeners())
                    return v;
        // Depth-first search in child order: the first match found wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first view in this row that answers a tap. */
    private static View clickable(View row) {
        // Depth-first: the row itself wins, otherwise the first child subtree with a listener;
        // null if none has one.
        if (row.hasOnClickListeners())
            return row;
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            View found = clickable(((ViewGroup) row).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Waits for the next screen the activity starts, past its permission requests. */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the shadow's queue, so permission-request
        // intents are consumed and skipped until a different one arrives.
        waitUntil("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction()));
        return next[0];
    }

    private static void fill(View form, String title, String... answers) {
        ((EditText) form.findViewById(R.id.questionTitle)).setText(title);
        int[] fields = {R.id.answer_one, R.id.answer_two, R.id.answer_three, R.id.answer_four};
        // answers must hold at least four values: any past four are ignored, and fewer throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++)
            ((EditText) form.findViewById(fields[i])).setText(answers[i]);
    }

    /** A photo in the phone's gallery. */
    private File picture() throws Exception {
        File file = new File(app.getFilesDir(), "mountain.png");
        // A 900 by 600 bitmap in a single opaque colour, written as a lossless PNG into the app's
        // files directory, which is where the gallery result points.
        Bitmap bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4CAF50);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
