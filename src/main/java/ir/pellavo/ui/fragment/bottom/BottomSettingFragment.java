/*
 * Shows the settings tab as seven fixed navigation rows and routes each tap by its tag. A tap
 * opens a MainActivity screen, runs MainActivity's share action, or starts an unsubscribe flow.
 * Unsubscribing first asks for confirmation through DialogHelper, then calls the VAS API taken
 * from MainActivity with a key from GeneralHelper and the phone stored in PreferenceHandler. If
 * the service reports success or that the user was not subscribed, the callback sends the user to
 * SplashActivity and finishes the current activity. Every other outcome only shows a failure toast
 * and leaves the user on this screen.
 */
package ir.pellavo.ui.fragment.bottom;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavik.vas3gapi.callback.UnsubscribeCallback;
import com.zalsavik.vas3gapi.entity.Vas3gService;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.PageListItem;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.adapter.PageListAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

public class BottomSettingFragment extends Fragment {
    /**
     * Row tags used as switch labels in handleClick. They must stay final with literal values so
     * they remain compile-time constants.
     */
    private final String ABOUT_TAG = "ABOUT_TAG";
    private final String SETTING_TAG = "SETTING_TAG";
    private final String FREE_COIN_TAG = "FREE_COIN_TAG";
    private final String QUESTION_TAG = "QUESTION_TAG";
    private final String SHARE_TAG = "SHARE_TAG";
    private final String FAQ_TAG = "FAQ_TAG";
    private final String UNSUBSCRIBE_TAG = "UNSUBSCRIBE_TAG";

    /**
     * Filled once in onCreate and shared by every adapter built in onViewCreated.
     */
    private List<PageListItem> pageItems = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows are added once here. createListItem appends without clearing, so calling it for
        // every view would repeat every row.
        createListItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);

        ListView pageList = (ListView) view.findViewById(R.id.pageList);
        PageListAdapter adapter = new PageListAdapter(getActivity(), pageItems, this::handleClick);
        pageList.setAdapter(adapter);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.mainToolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        TextView toolbarTitleTxtView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleTxtView.setText(getString(R.string.settings));

        TextView backBtn = (TextView) toolbar.findViewById(R.id.backBtn);
        TextView questionBtn = (TextView) toolbar.findViewById(R.id.questionBtn);

        backBtn.setVisibility(View.INVISIBLE);
        questionBtn.setVisibility(View.INVISIBLE);
    }

    private List<PageListItem> createListItem() {
        // The order of these adds is the order on screen. The free-coin row is the only one built
        // with an extra string argument.
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_question_mark), R.color.app_green4, getString(R.string.send_question_fragment_title), QUESTION_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_settings), R.color.app_pink, getString(R.string.settings), SETTING_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_coins), R.color.app_yellow, getString(R.string.free_coin), getString(R.string.get_three_coin_daily), FREE_COIN_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_share), R.color.native_blue, getString(R.string.send_apk), SHARE_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_document), R.color.color_5, getString(R.string.question_title), FAQ_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_contact_us), R.color.app_sea_green, getString(R.string.about_ant_contact), ABOUT_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_exit), R.color.badge_red, getString(R.string.vas_unsubscribe_dialog_title), UNSUBSCRIBE_TAG));

        return pageItems;
    }


    /**
     * Each tag maps to one action. The share and unsubscribe rows are handled through this
     * fragment's own methods, and the other rows open MainActivity screens. A tag with no case
     * does nothing.
     */
    private void handleClick(String tag, int id) {
        switch (tag) {
            case ABOUT_TAG:
                ((MainActivity) getActivity()).showAboutFragment();
                break;

            case SETTING_TAG:
                ((MainActivity) getActivity()).showSettingsFragment(false);
                break;

            case FREE_COIN_TAG:
                ((MainActivity) getActivity()).showFreeCoinFragment();
                break;

            case QUESTION_TAG:
                ((MainActivity) getActivity()).showSendQuestionFragment();
                break;

            case SHARE_TAG:
                showInviteCodeDialog();
                break;

            case FAQ_TAG:
                ((MainActivity) getActivity()).showCommonQuestionFragment();
                break;
            case UNSUBSCRIBE_TAG:
                unsubscribeUser();
                break;
        }
    }

    private void showInviteCodeDialog() {
        ((MainActivity) getActivity()).shareWithFriends();
    }


    private void unsubscribeUser() {
        // Only the left-button callback is overridden, so only that button leads to the
        // unsubscribe call.
        DialogHelper.showDialog(getFragmentManager(),
                R.string.vas_unsubscribe,
                R.string.vas_unsubscribe_confirm_dialog,
                getString(R.string.icon_cartooni_exit),
                R.string.yes, R.drawable.popup_btn_gray_selector, R.string.no, R.drawable.popup_btn_green_selector,
                true, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        unsubscribe();
                    }
                });
    }

    /**
     * The third API argument is passed as null. Every callback branch calls getActivity(), so each
     * one relies on the fragment still being attached when the result arrives.
     */
    private void unsubscribe() {
        ((MainActivity) getActivity()).getVas3G().api().unSubscribe(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()), null, new UnsubscribeCallback() {
            @Override
            public void success(Vas3gService vas3gService) {
                try {
                    // After a successful unsubscribe, starting SplashActivity and finishing the
                    // current activity restarts the flow from the splash screen. Errors in these
                    // steps are only logged.
                    Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_successfully));
                    getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
                    getActivity().finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void notSubscribed(Vas3gService vas3gService) {
                // Not being subscribed is treated like success without the toast: the user is also
                // sent to SplashActivity.
                getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            }

            @Override
            public void permissionDenied(Vas3gService vas3gService) {
                // Permission denial, an unknown service, a null response, a connection failure and
                // an unexpected error all show the same failure toast and keep the user on this
                // screen.
                Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_failed));
            }

            @Override
            public void unknownService(Vas3gService vas3gService) {
                Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_failed));
            }

            @Override
            public void nullResponse() {
                Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_failed));
            }

            @Override
            public void connectionFailed() {
                Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_failed));
            }

            @Override
            public void unExpectedError(String s, Vas3gService vas3gService) {
                Toaster.toast(getActivity(), getString(R.string.vas_unsubscribe_failed));
            }
        });
    }


}
