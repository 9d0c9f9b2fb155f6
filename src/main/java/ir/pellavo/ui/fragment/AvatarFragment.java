/*
 * Lets the user pick a sticker as their avatar. A square top area, sized from the screen width,
 * shows the current avatar over a faint copy of it on a gradient chosen by sex. A child
 * StickerFragment in a sliding panel reports each pick through AvatarChangedListener, which
 * animates the preview, swaps the backdrop and records lastAvatar and avatarChanged. Nothing is
 * sent until back is pressed: the registered backPressedListener offers to save if the avatar
 * changed. Saving uploads the sticker id, stores the full string in the local profile, unregisters
 * the listener and goes back. onDestroyView undoes the toolbar and listener setup.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ir.pellavo.R;
import ir.pellavo.anim.AnimUtils;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.BackPressedListener;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AvatarFragment extends SwitchableFragment {
    private PicHolder userAvatar;
    private RelativeLayout topLayout;
    private TextView txtUserName;
    private Profile profile;
    private DialogFragment dialog;
    private RelativeLayout avatarContainer;
    private boolean avatarChanged = false;
    private String lastAvatar;
    /**
     * Public and static, so it is reachable without an instance and keeps the most recently
     * inflated panel until a new view replaces it.
     */
    public static SlidingUpPanelLayout avatarSlider;
    private DialogFragment loadingDialog;
    private ImageView backgroundImage;


    /**
     * Registered with MainActivity in onCreateView and cleared on destroy or after a successful
     * save. Without a change it simply goes back; with a change it asks before leaving.
     */
    private BackPressedListener backPressedListener = new BackPressedListener() {
        @Override
        public void onBack() {
            try {
                if (avatarChanged) {
                    try {
                        // The left button saves lastAvatar, which leads to going back once the
                        // upload succeeds. The right button goes back without saving, dropping the
                        // pick.
                        DialogHelper.showDialog(
                                getFragmentManager(),
                                R.string.save_photo,
                                R.string.wantToSetAvatar,
                                getString(R.string.icon_cartooni_save),
                                R.string.yes,
                                R.string.no,
                                false,
                                false,
                                new DialogButtonsClickListenerAdapter() {
                                    @Override
                                    public void onLeftButtonClick() {
                                        try {
                                            // Only the most recent pick is saved; earlier picks in
                                            // the same visit are overwritten in lastAvatar.
                                            saveAvatar(lastAvatar);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onRightButtonClick() {
                                        try {
                                            ((MainActivity) getActivity()).back();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ((MainActivity) getActivity()).back();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avatar, container, false);
        // The profile is read before initViews, which uses it for the name, images and gradient.
        profile = DataBaseManager.getInstance().getProfile();
        initViews(view);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).showToolbarQuestionBtn(v -> {
            DialogHelper.showDialog(getFragmentManager(),
                    R.string.helpDialogTitle,
                    R.string.helpDialogSticker,
                    R.string.getit,
                    null,
                    false,
                    false,
                    null);

        });
        ((MainActivity) getActivity()).setOnBackListener(backPressedListener);
        return view;
    }

    private void initViews(View view) {

        topLayout = (RelativeLayout) view.findViewById(R.id.avatarTopLayout);

        avatarContainer = (RelativeLayout) view.findViewById(R.id.avatarContainer);
        backgroundImage = (ImageView) view.findViewById(R.id.transparentAvatar);
        // An alpha of 0.15 keeps the backdrop copy of the avatar faint behind the main picture.
        backgroundImage.setAlpha(0.15f);
        userAvatar = (PicHolder) view.findViewById(R.id.avatarPicHolder);
        txtUserName = (TextView) view.findViewById(R.id.profileName);
        // Sizing happens before the images load, so they fill the final square bounds.
        setLayoutSize();
        txtUserName.setText(profile.getDisplayName());
        ImageLoaderHelper.load(getActivity(), userAvatar, profile.getAvatarLink(), profile.getSex());
        ImageLoaderHelper.load(getActivity(), backgroundImage, profile.getAvatarLink());
        setBackgroundColor();
        // Assigned before the sticker listeners are attached, since the tab listener reads it.
        avatarSlider = (SlidingUpPanelLayout) view.findViewById(R.id.avatarSlider);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        StickerFragment stickerFragment = new StickerFragment();
        stickerFragment.setTabLayoutTransparent(true);
        stickerFragment.changeTabIndicator();
        // A tab click expands the panel only if it is not already expanded; the float argument is
        // passed as is.
        stickerFragment.setTabClickListener(new TabClickedListener() {
            @Override
            public void setTabClicked() {
                if (!avatarSlider.isPanelExpanded()) {
                    avatarSlider.expandPanel(1394.0f);
                }
            }
        });
        stickerFragment.setAvatarChangedListener(new AvatarChangedListener() {
            @Override
            public void setNewAvatar(String change) {
                avatarChanged = true;
                setStickerImage(change);
                lastAvatar = change;
                // Both the drawable and the bitmap are cleared so the previous picture does not
                // linger while the new one loads.
                backgroundImage.setImageDrawable(null);
                backgroundImage.setImageBitmap(null);
                ImageLoaderHelper.load(getActivity(), backgroundImage, change);
            }
        });
        // Any exception from building or committing the child transaction is printed and
        // swallowed, leaving the panel without stickers.
        try {

            ft.replace(R.id.avatarGridContainer, stickerFragment);
            ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_back_to_bottom);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.differentAvatars);
    }

    /**
     * Removes the question button, back listener and close button so MainActivity stops routing
     * them to this fragment.
     */
    @Override
    public void onDestroyView() {
        try {
            ((MainActivity) getActivity()).hideToolbarQuestionBtn();
            ((MainActivity) getActivity()).setOnBackListener(null);
            ((MainActivity) getActivity()).hideToolbarCloseBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    /**
     * Makes the top area a square as wide as the display and the avatar half that size. For
     * example, a 1080 px width gives a 1080×1080 top area and a 540×540 avatar.
     */
    private void setLayoutSize() {

        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        topLayout.getLayoutParams().height = width;
        topLayout.getLayoutParams().width = width;
        topLayout.requestLayout();

        userAvatar.getLayoutParams().height = width / 2;
        userAvatar.getLayoutParams().width = width / 2;
        userAvatar.requestLayout();
    }

    /**
     * Male maps to the blue gradient and female to the pink one; any other value, including an
     * unset one, falls to the default gradient.
     */
    private void setBackgroundColor() {
        int id;
        switch (profile.getSex()) {
            case Profile.SEX_TYPE_MALE:
                id = R.drawable.gradient_blue;
                break;
            case Profile.SEX_TYPE_FEMALE:
                id = R.drawable.gradient_pink;
                break;
            default:
                id = R.drawable.gradiant_unknown;
                break;
        }
        topLayout.setBackgroundResource(id);
    }

    /**
     * The loading dialog is kept in the dialog field so that either upload callback can dismiss
     * it. If showing it throws, dialog keeps its old value and the upload still runs.
     */
    private void saveAvatar(String avatarId) {
        try {
            dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            uploadPicture(avatarId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void uploadPicture(final String avatarString) {
        // The server receives the id with every UserPicture.PREFIX occurrence removed, while the
        // local profile stores the full string. A value without the prefix is sent unchanged.
        ServiceHelper.getInstance().updateAvatar(profile.id, avatarString.replace(UserPicture.PREFIX, ""), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    dismissDialog(dialog);
                    profile.setAvatarLink(avatarString);
                    DataBaseManager.getInstance().updateProfile(profile);

                    // The response can arrive after the fragment is detached; this check keeps
                    // getString and getActivity from being used then, while the database update
                    // above still happens.
                    if (isAdded()) {

                        Toaster.toast(getActivity(), getString(R.string.saving_image_successful));
                        ((MainActivity) getActivity()).setOnBackListener(null);
                        getActivity().onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.saving_image_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * The null check covers the case where the loading dialog never got assigned; dismissal errors
     * are printed and ignored.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null)
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Called by the StickerFragment when one of its tabs is clicked; here it expands the sliding
     * panel.
     */
    public interface TabClickedListener {
        void setTabClicked();
    }

    /**
     * Receives the chosen sticker string; here it marks the avatar as changed and updates the
     * preview and backdrop.
     */
    public interface AvatarChangedListener {
        void setNewAvatar(String change);
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Clears the current photo and placeholder, then runs a 350 ms scale-from-center animation.
     * The sticker loads when the animation starts, with 0 passed as the last load argument.
     */
    private void setStickerImage(final String sticker) {
        userAvatar.clearPhoto();
        userAvatar.gonePlaceHolder();
        final AnimatorSet animationSet = AnimUtils.getScaleFromCenterAnimation(userAvatar);
        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ImageLoaderHelper.load(getActivity(), userAvatar, sticker, 0);
            }
        });
        animationSet.setDuration(350).start();
    }
}
