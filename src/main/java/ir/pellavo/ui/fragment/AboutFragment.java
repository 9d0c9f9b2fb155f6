/*
 * Builds the about screen: it sets up the MainActivity toolbar, wires the contact button to the
 * feedback screen, and shrinks that button on small phones. It also asks the Vas3G API for an
 * "About" message, which replaces the made_by_idek text. About 1500 ms after the views are built,
 * a reveal chain starts: the credit text fades down, then the version text and bottom container
 * fade in together, and when the container finishes the page music plays. The shared handler and
 * MediaHelper are cleared in onDestroyView so none of this outlives the views.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.entity.Result;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.ViewUtils;

public class AboutFragment extends SwitchableFragment {
    private RelativeLayout contactUsButton;
    private LinearLayout buttonContainer;
    private RelativeLayout bottomContainer;
    private TextView versionText;
    private TextView madeByIdekText;
    private Handler handler;
    /**
     * Raw audio resource played once the bottom container has finished fading in.
     */
    private int musicRes = R.raw.about_page;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so the
     * delayed reveal posted in initView runs on that thread.
     */
    public AboutFragment() {
        handler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        initView(view);
        // Runs after initView because its success callback writes into madeByIdekText, which
        // initView assigns.
        getAboutMessage();
        return view;
    }

    /**
     * Looks up the views, builds the version label and wires the contact button. It applies
     * small-phone sizing, then posts showMadeByIdek on the handler with a 1500 ms delay.
     */
    private void initView(View view) {
        madeByIdekText = (TextView) view.findViewById(R.id.made_by_idek);
        versionText = (TextView) view.findViewById(R.id.version_text);
        // The label is the localized "version" word, a space, and the app version name passed
        // through FontUtils.toPersianNumber.
        versionText.setText(getString(R.string.version) + " " + FontUtils.toPersianNumber(GeneralHelper.getAppVersionName()));
        bottomContainer = (RelativeLayout) view.findViewById(R.id.bottom_container);
        buttonContainer = (LinearLayout) view.findViewById(R.id.button_container);
        contactUsButton = (RelativeLayout) view.findViewById(R.id.contactUsContainer);
        ViewUtils.setBackground(getResources(), contactUsButton, R.color.app_green, R.drawable.result_score_purple_bg);
        // The feedback fragment opens only from the click animation's completion callback, so the
        // press animation always plays first.
        contactUsButton.setOnClickListener((View clickedView) -> {
            AnimationHelper.clickAnimation(contactUsButton, () -> {
                ((MainActivity) getActivity()).showFeedBackFragment(false);
            });
        });
        // On small phones the contact text loses its padding and drops to 12 dip. The button
        // becomes 40 dp tall, converted to pixels, with width 0 and weight 1 so its parent
        // LinearLayout sizes it by weight. These new layout params replace the ones from the
        // layout file.
        if (ViewUtils.isSmallPhone(getActivity())) {
            view.findViewById(R.id.contact_us_text).setPadding(0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.contact_us_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            int heightPx = GeneralHelper.dipToPx(getResources(), 40);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, heightPx, 1f);
            contactUsButton.setLayoutParams(lp);

            // The container gets the same horizontal padding on both sides, the standard padding
            // at the bottom, and none at the top.
            int horizontalpadding = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.global_padding);
            buttonContainer.setPadding(horizontalpadding, 0, horizontalpadding, verticalPadding);
        }

        // Shows the texts after a short delay
        handler.postDelayed(this::showMadeByIdek, 1500L);

    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.about_ant_contact);
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending callback and message, so the 1500 ms reveal cannot
        // fire after the views are gone. Media is released before the view is torn down.
        handler.removeCallbacksAndMessages(null);
        MediaHelper.getInstance().release();
        super.onDestroyView();
    }

    /**
     * Plays a 500 ms fade-down on the credit text. The view is made visible only when the
     * animation starts, so it never appears in its final place first. Animation errors are printed
     * and swallowed.
     */
    private void showMadeByIdek() {
        try {
            YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        madeByIdekText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both follow-up animations start at the same moment, when the credit
                    // animation ends.
                    showVersionText();
                    showBottomContainer();
                }
            }).duration(500).playOn(madeByIdekText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the version text down over 500 ms, making it visible at animation start.
     */
    private void showVersionText() {
        try {
            YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        versionText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }).duration(500).playOn(versionText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the bottom container up over 500 ms and starts musicRes when it finishes, which makes
     * the music the last step of the reveal.
     */
    private void showBottomContainer() {
        try {
            YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        bottomContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The false argument is passed to playMusic as is; a failure to play is
                        // printed and ignored.
                        MediaHelper.getInstance().playMusic(musicRes, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).duration(500).playOn(bottomContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the message named "About" for the key from GeneralHelper.createPhoneUniqueKey, with
     * null as the third argument. Only success changes anything; every other outcome leaves the
     * text from the layout.
     */
    private void getAboutMessage() {
        ((MainActivity) getActivity()).getVas3G().api().getMessage(GeneralHelper.createPhoneUniqueKey(), "About", null, new MessageCallback() {
            @Override
            public void success(String message, Result response) {
                try {
                    // View.post queues the text change on the view's UI thread, whatever thread
                    // delivers the callback.
                    madeByIdekText.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                madeByIdekText.setText(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d("about message : ");
            }

            @Override
            public void connectionFailed() {

            }

            @Override
            public void messageNotDefined(Result response) {

            }

            @Override
            public void nullResponse() {

            }

            @Override
            public void permissionDenied(Result response) {

            }

            @Override
            public void unExpectedError(String message, Result response) {

            }

            @Override
            public void unknownService(Result response) {

            }
        });
    }
}
