/*
 * Shows one stored notification in full: its title, its text, a relative received date, an
 * optional large image, a delete button and an open button whose look and action depend on the
 * notification's action type. The model comes in through setArguments, or after recreation from
 * the saved bundle in onCreateView, and initViews then reads it to fill every view. Delete removes
 * the database row by id and goes back. The open button either builds an intent through
 * NotificationHelper or asks MainActivity to show league results with the notification's extra
 * data.
 */
package ir.pellavo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.rey.material.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.helper.RoundedCornersTransformations;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.AdjustableImageView;
import ir.pellavo.util.FontUtils;

public class NotificationDetailFragment extends SwitchableFragment {
    public static final String ID = "ID";
    private TextView openButton;
    private RelativeLayout openButtonParent;
    private android.widget.TextView openButtonText, openButtonIcon;
    /**
     * The notification on screen, set by setArguments or restored from the saved bundle;
     * initViews, setButtonAction and both click handlers dereference it, so it has to be set
     * before onCreateView runs.
     */
    private NotificationModel adminNotificationModel;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_detail, container, false);
        ((MainActivity) getActivity()).showToolbar();
        // Restoring comes before initViews because every view is filled from
        // adminNotificationModel; after recreation that field is only available from the bundle.
        if (savedInstanceState != null) {
            restoreSaveInstance(savedInstanceState);
        }
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        android.widget.TextView txtNotTitle = (android.widget.TextView) view.findViewById(R.id.notification_title);
        android.widget.TextView txtNotDesc = (android.widget.TextView) view.findViewById(R.id.notification_text);
        android.widget.TextView txtNotDate = (android.widget.TextView) view.findViewById(R.id.notification_date);
        AdjustableImageView image = (AdjustableImageView) view.findViewById(R.id.notification_image);
        TextView deleteButton = (TextView) view.findViewById(R.id.deleteButton);
        android.widget.TextView deleteButtonIcon = (android.widget.TextView) view.findViewById(R.id.deleteButtonIcon);
        android.widget.TextView deleteButtonText = (android.widget.TextView) view.findViewById(R.id.deleteButtonText);
        RelativeLayout deleteButtonParent = (RelativeLayout) view.findViewById(R.id.deleteButtonParent);
        openButton = (TextView) view.findViewById(R.id.openButton);
        openButtonIcon = (android.widget.TextView) view.findViewById(R.id.openButtonIcon);
        openButtonText = (android.widget.TextView) view.findViewById(R.id.openButtonText);
        openButtonParent = (RelativeLayout) view.findViewById(R.id.openButtonParent);
        // The date starts empty: a zero timestamp gives the "unknown" string, and any exception
        // while formatting leaves it empty, which the check further down also shows as unknown.
        String date = "";
        try {
            if (adminNotificationModel.getDate() != 0) {
                date = GeneralHelper.getComparedDate(getActivity(), adminNotificationModel.date);
            } else {
                date = getString(R.string.unknown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(adminNotificationModel.getTitle())) {
            txtNotTitle.setText(adminNotificationModel.getTitle());
        }

        // show description for notification
        if (!TextUtils.isEmpty(adminNotificationModel.getText())) {
            // U+200F is the Unicode right-to-left mark, so text that begins with Latin characters
            // or digits still lays out right to left.
            txtNotDesc.setText("\u200F" + adminNotificationModel.getText());
        }
        // The label always starts with the received-date string; a formatted date has its digits
        // turned into Persian digits, for example a "3" in the date shows as the Persian three.
        if (TextUtils.isEmpty(date)) {
            txtNotDate.setText(getString(R.string.receivedDate) + getString(R.string.unknown));
        } else {
            txtNotDate.setText(getString(R.string.receivedDate) + FontUtils.toPersianNumber(date));
        }
        deleteButtonParent.setBackgroundResource(R.drawable.google_btn);
        deleteButtonText.setText(getString(R.string.deleteMessage));
        deleteButtonIcon.setText(R.string.icon_cartooni_trash);
        // On success the row is deleted by id and the back press leaves this screen; if either
        // step throws, the stack trace is printed and the screen stays open.
        deleteButton.setOnClickListener(view1 ->
        {
            try {
                DataBaseManager.getInstance().deleteNotification(adminNotificationModel.getId());
                getActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The image view is made visible only when a big-image URL exists; Glide loads it, fits it
        // to the view, then applies RoundedCornersTransformations.
        if (!TextUtils.isEmpty(adminNotificationModel.getBigImage())) {
            image.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(adminNotificationModel.getBigImage())
                    .bitmapTransform(new FitCenter(getActivity()), new RoundedCornersTransformations(getActivity(), 10, 0))
                    .into(image);
        }
        // Runs last because it uses the open-button views found above.
        setButtonAction();
    }

    public NotificationDetailFragment setArguments(NotificationModel adminNotificationModel) {
        this.adminNotificationModel = adminNotificationModel;
        return this;
    }


    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getString(R.string.admin_message);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as a Serializable under the same key that restoreSaveInstance reads back.
        outState.putSerializable("adminNotificationModel", adminNotificationModel);
        super.onSaveInstanceState(outState);
    }

    public void restoreSaveInstance(Bundle savedInstanceState) {
        adminNotificationModel = (NotificationModel) savedInstanceState.getSerializable("adminNotificationModel");
    }

    /**
     * Shared by the openPage and link cases: passes the title, action type, url, page name,
     * category id, two false flags and the whole model to NotificationHelper, then starts the
     * returned intent.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = NotificationHelper.getInstance().createIntent(getActivity(),
                    adminNotificationModel.getTitle(), adminNotificationModel.actionType,
                    adminNotificationModel.url, adminNotificationModel.pageName, adminNotificationModel.categoryId, false, false, adminNotificationModel);
            getActivity().startActivity(intent);
        }
    };

    private void setButtonAction() {
        String actionType = adminNotificationModel.actionType;
        // The openPage and link cases differ only in the fallback label when the model has no
        // button text; the admin and question cases hide the button; the league case uses a fixed
        // label and icon. Any other value matches no case and leaves the open button as the layout
        // defines it.
        switch (actionType) {
            case "openPage":
                openButtonParent.setVisibility(View.VISIBLE);
                openButtonParent.setBackgroundResource(R.drawable.blue_rect);
                if (!TextUtils.isEmpty(adminNotificationModel.getButtonText())) {
                    openButtonText.setText(adminNotificationModel.getButtonText());
                } else {
                    openButtonText.setText(getString(R.string.openPage));
                }
                openButtonIcon.setText(getString(R.string.icon_cartooni_link));
                openButton.setOnClickListener(buttonClickListener);
                break;
            case "webViewLink":
            case "openLink":
                openButtonParent.setVisibility(View.VISIBLE);
                openButtonParent.setBackgroundResource(R.drawable.blue_rect);
                if (!TextUtils.isEmpty(adminNotificationModel.getButtonText())) {
                    openButtonText.setText(adminNotificationModel.getButtonText());
                } else {
                    openButtonText.setText(getString(R.string.openLink));
                }
                openButtonIcon.setText(getString(R.string.icon_cartooni_link));
                openButton.setOnClickListener(buttonClickListener);
                break;
            case "action_admin":
            case "action_question_denied":
            case "action_question_confirmed":
                openButtonParent.setVisibility(View.GONE);

                break;
            case "action_league":
                openButtonParent.setVisibility(View.VISIBLE);
                openButtonParent.setBackgroundResource(R.drawable.blue_rect);
                openButtonText.setText(getString(R.string.league_dialog_button));
                openButtonIcon.setText(getString(R.string.icon_cartooni_competition));
                // Hands the model's extra value to MainActivity; a failure is printed and nothing
                // else happens.
                openButton.setOnClickListener(v -> {
                    try {
                        ((MainActivity) getActivity()).showLeagueResultsFragment(adminNotificationModel.getExtra());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;

        }
    }

}
