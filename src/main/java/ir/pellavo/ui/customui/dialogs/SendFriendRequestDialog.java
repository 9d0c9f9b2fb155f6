/*
 * Asks the user to confirm a friend request to a named friend, optionally with a typed invitation
 * message. init supplies the name, whether the message field is shown and the listener, and these
 * values are read when the views are built. Send passes the field's text to the listener after a
 * click animation, then dismisses unless setNotDismiss(true) was called; close just dismisses.
 */
package ir.pellavo.ui.customui.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.InvitationMessageClickListener;
import ir.pellavo.util.AnimationHelper;

public class SendFriendRequestDialog extends BaseDialog {

    private String friendName;
    private InvitationMessageClickListener invitationMessageClickListener;
    /**
     * Decides whether the message field and its title are shown; false unless init sets it.
     */
    private boolean hasAdvanceSearch = false;
    /**
     * When true, Send leaves the dialog open and the caller must dismiss it.
     */
    private boolean notDismiss = false;

    public void setNotDismiss(boolean notDismiss) {
        this.notDismiss = notDismiss;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false, so the fragment attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.dialog_send_friend_request, container, false);
        initViews(rootView);
        rootView.post(() -> {
            try {
                YoYo.with(Techniques.BounceInUp).playOn(rootView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return rootView;
    }

    private void initViews(View rootView) {
        EditText invationMessageTxt = rootView.findViewById(R.id.invitation_message);
        TextView invationMessageTitle = rootView.findViewById(R.id.popup_invitation_message);
        TextView send = rootView.findViewById(R.id.popup_rightButton);
        TextView close = rootView.findViewById(R.id.popup_closeButton);
        TextView description = rootView.findViewById(R.id.popup_description);

        // friendName fills the placeholder in friends_request_dialog_desc, so init must run before
        // the view is created.
        description.setText(getString(R.string.friends_request_dialog_desc, friendName));
        if (hasAdvanceSearch) {
            invationMessageTxt.setVisibility(View.VISIBLE);
            invationMessageTitle.setVisibility(View.VISIBLE);
        } else {
            invationMessageTxt.setVisibility(View.GONE);
            invationMessageTitle.setVisibility(View.GONE);
        }

        send.setOnClickListener((view) -> {
            try {
                AnimationHelper.clickAnimation(send, () -> {
                    if (invitationMessageClickListener != null)
                        invitationMessageClickListener.onSendFriendRequest(invationMessageTxt.getText().toString());
                    if (isAdded() && !notDismiss)
                        dismiss();
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        close.setOnClickListener((view) -> {
            if (isAdded())
                dismiss();
        });

    }

    /**
     * Must be called before the dialog is shown; later calls do not update views that already
     * exist.
     */
    public void init(String friendName, boolean hasAdvanceSearch, InvitationMessageClickListener invitationMessageClickListener) {
        this.friendName = friendName;
        this.invitationMessageClickListener = invitationMessageClickListener;
        this.hasAdvanceSearch = hasAdvanceSearch;
    }
}
