/*
 * Screen shown to a blocked user. onCreate inflates the layout, binds the icon, the support
 * button, the toolbar and its back/close button, and then requests admin messages from the server.
 * Each returned message that qualifies is first saved as an admin notification in the local
 * database and then shown in a dialog. The Handler's queued work is removed on back press and on
 * destroy. Almost every step is wrapped in its own try block that only prints the exception, so
 * one failing step does not end the screen.
 */
package ir.pellavo.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.Button;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.rest.PulledMessage;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BlockActivity extends BaseAppCompatActivity {
    private ScrollView layoutContainer;
    private LinearLayout textContainer;
    private Button btnContactSupport;
    private Toolbar toolbar;
    private TextView btnBack;
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        initViews();
        getAdminMessages();

    }


    private void initViews() {

        layoutContainer = (ScrollView) findViewById(R.id.layoutContainer);
        textContainer = (LinearLayout) findViewById(R.id.textContainer);

        TextView icon = (TextView) findViewById(R.id.user_blocked_icon);
        // On small phones the icon is set to a 150dp square and its text to 60dp. LayoutParams
        // take pixels, so dipToPx converts the size first, while setTextSize takes dp directly
        // through COMPLEX_UNIT_DIP.
        if (ViewUtils.isSmallPhone(this)) {
            int smallPhoneSize = GeneralHelper.dipToPx(getResources(), 150);
            icon.getLayoutParams().height = smallPhoneSize;
            icon.getLayoutParams().width = smallPhoneSize;
            icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        }
        btnContactSupport = (Button) findViewById(R.id.btn_contact_support);
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        btnBack = (TextView) findViewById(R.id.backBtn);
        // setValues must run after the findViewById calls because it uses btnBack and
        // btnContactSupport.
        setValues();
    }

    private void setValues() {

        // The toolbar button starts with the close icon text; setToolbarBackButton swaps it for
        // the back icon text.
        setToolbarCloseButton();
        // Routing the click through onBackPressed means the handler cleanup and the toolbar logic
        // run as well.
        btnBack.setOnClickListener(view -> onBackPressed());
        btnContactSupport.setOnClickListener(view -> {
            // A failure to open the support chat is only printed; the screen stays as it is.
            try {
                IntentHelper.showTelegramSupport(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    public void setToolbarBackButton() {
        try {
            btnBack.setText(getString(R.string.icon_cartooni_back));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setToolbarCloseButton() {
        try {
            btnBack.setText(getString(R.string.icon_custom_close));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showToolbarWithAnimation() {
        YoYo.with(Techniques.SlideInDown)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        toolbar.setAlpha(1f);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                })
                .duration(500)
                .playOn(toolbar);
    }

    private void hideToolbarWithAnimation() {
        YoYo.with(Techniques.FadeOut)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                })
                .duration(500)
                .playOn(toolbar);
    }

    @Override
    public void onBackPressed() {
        // Pending handler work is removed before super, so nothing queued runs after the activity
        // starts finishing.
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
        try {
            // The fade-out runs only when no fragment is left on the back stack after super has
            // popped one.
            if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                hideToolbarWithAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void getAdminMessages() {
        try {
            // The request is asynchronous: onCreate returns at once, and messages appear when
            // success is called back. The failure callback does nothing, so a failed request
            // leaves the screen without any message.
            ServiceHelper.getInstance().getMessage(new Callback<ArrayList<PulledMessage>>() {
                @Override
                public void success(ArrayList<PulledMessage> pullMessages, Response response) {
                    try {
                        // A null list throws inside the try block and is only printed.
                        // TextUtils.isEmpty is true for both null and "", so only messages with no
                        // extra text are saved and shown.
                        for (int i = 0; i < pullMessages.size(); i++) {
                            PulledMessage pullMessage = pullMessages.get(i);
                            if (TextUtils.isEmpty(pullMessage.getExtra())) {
                                // Saving comes before showing, and each step has its own try
                                // block, so a message stays stored even if its dialog fails, and
                                // the loop goes on to the next message.
                                saveAdminMessage(pullMessage.getTitle(), pullMessage.getBody(), pullMessage.getExtra());
                                showAdminMessage(pullMessage.getTitle(), pullMessage.getBody());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAdminMessage(String title, String text) {

        try {
            DialogHelper.showDialog(getSupportFragmentManager(), title, text, null, null, true, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void saveAdminMessage(String title, String text, String extra) {

        try {
            NotificationModel notificationModelNew = new NotificationModel();
            // Each saved row is tagged with actionType "action_admin" and with ADMIN_TYPE.
            notificationModelNew.actionType = "action_admin";
            notificationModelNew.title = title;
            notificationModelNew.text = text;
            notificationModelNew.extra = extra;
            // The time stamp is the device's clock, in milliseconds since the epoch, at the moment
            // of saving, not a time sent by the server.
            notificationModelNew.date = System.currentTimeMillis();
            notificationModelNew.type = NotificationModel.ADMIN_TYPE;

            // An insert failure is only printed, so the caller still goes on to show the dialog.
            DataBaseManager.getInstance().insertNotification(notificationModelNew);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
