/*
 * Shows a temporary in-app banner over an activity's window for an incoming notification. It fills
 * the banner from the arguments and the local chat-user store, slides it in, and sends the swipe
 * listener's action callback to a screen chosen by the type string. Setters store avatar, sex,
 * invite and league data in fields that showMessageBanner and its callbacks read. The close
 * button, a swipe and a timer all end in dismissView, which animates the banner out and detaches
 * it, and in removeCallBacks, which clears the timer. Each instance tracks one banner view at a
 * time in its view field.
 */
package ir.pellavo.ui.customui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.MessageBannerClicked;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.Listener.SwipeDismissListener;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

public class MessageBannerView {
    /**
     * Delay before the auto-dismiss runnable fires. It counts from when the banner is added, so
     * after the 500 ms entry animation the banner sits fully shown for about 4.5 s.
     */
    private static final int DISMISS_DURITION = 5000;
    /**
     * Shared by the entry and exit animations, so sliding in and sliding out each take half a
     * second.
     */
    private static final int DISMISS_ANIMATION_DURITION = 500;
    /**
     * Gender code passed to the image loader with the avatar link. It is replaced from the chat
     * user only when no avatar link was set beforehand.
     */
    private int sex;
    /**
     * When above zero, this drawable id is drawn instead of loading avatarLink. Zero, the default,
     * means the image is loaded from the link.
     */
    private int avatarResource;
    /**
     * Root of the most recently inflated banner. dismissView animates and removes whatever this
     * field holds when it runs.
     */
    private View view;
    /**
     * Created on each showMessageBanner call with the calling thread's Looper, so that call must
     * come from a thread that has one.
     */
    private Handler dismissHandler;
    private Activity activity;
    private String avatarLink;
    /**
     * categoryId and friendId are read only when an invite banner's action callback fires, so they
     * may be set at any time before then.
     */
    private int categoryId;
    private int friendId;
    /**
     * Read only by the league branch. When it is empty, the league action does nothing beyond
     * dismissing the banner.
     */
    private String extra;

    /**
     * type picks the layout, the background and the action route, and any type not listed in the
     * switch opens ChatDetailActivity. A stickerId above zero replaces the body with the sticker
     * label. type must not be null, because equals is called on it inside the try.
     */
    public void showMessageBanner(final Activity activity, final String type, final int friendUserId, final String displayName,
                                  final String messageBody, long stickerId, final String dbKey) {
        this.activity = activity;
        if (activity == null) {
            return;
        }
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Only the invite type uses the invite layout with a plain TextView body. Every other
            // type uses the chat layout, which has a name and a body.
            if (type.equals("action_invite_to_play")) {
                view = inflater.inflate(R.layout.component_msg_banner_invite, null);
                TextView txtBody = (TextView) view.findViewById(R.id.txtMsgBannerText);
                txtBody.setText(messageBody);
            } else {
                view = inflater.inflate(R.layout.component_msg_banner_chat, null);
                AutoScaleTextView tvName = (AutoScaleTextView) view.findViewById(R.id.txtMsgBannerName);
                AutoScaleTextView txtBody = (AutoScaleTextView) view.findViewById(R.id.txtMsgBannerText);
                tvName.setText(displayName);
                if (stickerId > 0) {
                    txtBody.setText(activity.getString(R.string.sticker));
                } else {
                    txtBody.setText(messageBody);
                }
            }

            // Both layouts must define bannerParent, msgBannerAvatar and btnCloseMsgBanner, since
            // these lookups run for every type.
            final RelativeLayout container = (RelativeLayout) view.findViewById(R.id.bannerParent);
            final PicHolder tempAvatar = (PicHolder) view.findViewById(R.id.msgBannerAvatar);
            TextView btnClose = (TextView) view.findViewById(R.id.btnCloseMsgBanner);

            if (type.equals("action_invite_to_play")) {
                container.setBackgroundResource(R.drawable.message_banner_search);
            } else {
                container.setBackgroundResource(R.drawable.message_banner_bg);
                // Only chat-style banners get top padding, of the banner_status_bar dimension. The
                // invite background is set without padding.
                container.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.banner_status_bar), 0, 0);
            }

            // Adds the banner as an extra content view on top of the activity's layout, full width
            // and as tall as its content. It stays there until dismissView removes it.
            activity.getWindow().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dismissHandler = new Handler();
            removeCallBacks();
            ChatUser chatUser = new ChatUser();

            // Admin banners use a blank ChatUser marked male instead of a database lookup. For
            // other types a null lookup result leaves avatarLink and sex as they were set.
            if (type.equals("action_admin")) {
                chatUser.setSex(Profile.SEX_TYPE_MALE);
            } else {

                chatUser = DataBaseManager.getInstance().getChatUser(friendUserId);
            }
            // Values from setAvatarLink and setSex take priority. Database values are used only
            // when no link was given, and in that case both the link and the sex come from the
            // chat user.
            if (TextUtils.isEmpty(avatarLink) && chatUser != null) {
                avatarLink = chatUser.getAvaterLink();
                sex = chatUser.getSex();
            }
            if (avatarResource > 0) {
                tempAvatar.setCircleImage(avatarResource);
            } else {
                ImageLoaderHelper.load(activity, tempAvatar, avatarLink, sex);
            }
            // The banner slides from 300 px above its resting place down to 0 while its opacity
            // rises from 0.2 to 1. The overshoot interpolator carries it slightly past 0 before it
            // settles.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "translationY", -300, 0),
                    ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1.0f));
            animatorSet.setInterpolator(new OvershootInterpolator());
            animatorSet.setDuration(DISMISS_ANIMATION_DURITION).start();
            // The close button clears the pending timer first, so dismissView is not run a second
            // time when the timer would have fired.
            btnClose.setOnClickListener(v -> {
                try {
                    removeCallBacks();
                    dismissView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


            // Captures the link as it is now for the chat route, so a later setAvatarLink call
            // does not change what ChatDetailActivity receives.
            final String avatar = avatarLink;
            // The listener takes two callbacks. The first, given the dismissed view, only closes
            // the banner. The second closes it and then acts on type.
            view.setOnTouchListener(new SwipeDismissListener(view,
                    dismissedView -> {
                        try {
                            removeCallBacks();
                            dismissView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, () -> {
                try {
                    dismissView();
                    removeCallBacks();
                    // Each MainActivity route calls the fragment method directly when the banner
                    // sits on MainActivity. Otherwise it starts MainActivity with an action string
                    // for that activity to handle.
                    switch (type) {
                        case "action_visit_profile":
                        case "action_friend_request_accepted":
                            if (MessageBannerView.this.activity instanceof MainActivity) {
                                ((MainActivity) MessageBannerView.this.activity).showMessagesFragment(false, true);
                            } else {

                                Intent intent = new Intent(MessageBannerView.this.activity, MainActivity.class);
                                // Accepted friend requests reuse the visit-profile action string.
                                intent.setAction("action_visit_profile");
                                MessageBannerView.this.activity.startActivity(intent);
                                MessageBannerView.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
                            }
                            break;
                        case "action_friend_request":
                            if (MessageBannerView.this.activity instanceof MainActivity) {
                                ((MainActivity) MessageBannerView.this.activity).showFriendRequestFragment(false);
                            } else {
                                Intent intent = new Intent(MessageBannerView.this.activity, MainActivity.class);
                                intent.setAction("action_friend_request");
                                MessageBannerView.this.activity.startActivity(intent);
                                MessageBannerView.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
                            }
                            break;
                        case "action_invite_to_play":
                            // Uses friendId and categoryId from the setters, not friendUserId; the
                            // inviter's push id comes in as dbKey.
                            EventBus.getDefault().post(new MessageBannerClicked(friendId, displayName, messageBody, categoryId, dbKey));
                            break;
                        case "action_question_denied":
                        case "action_question_confirmed":
                        // Question results reuse the admin action string when starting
                        // MainActivity.
                        case "action_admin":
                            if (MessageBannerView.this.activity instanceof MainActivity) {
                                ((MainActivity) MessageBannerView.this.activity).showMessagesFragment(false, true);
                            } else {
                                Intent intent = new Intent(MessageBannerView.this.activity, MainActivity.class);
                                intent.setAction("action_admin");
                                MessageBannerView.this.activity.startActivity(intent);
                                MessageBannerView.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
                            }
                            break;
                        case "action_league":
                            // The banner is already animating out at this point, so returning here
                            // only skips the navigation.
                            if (TextUtils.isEmpty(extra)) {
                                return;
                            }
                            if (MessageBannerView.this.activity instanceof MainActivity) {
                                ((MainActivity) MessageBannerView.this.activity).showLeagueResultsFragment(extra);
                            } else {

                                Intent intent = new Intent(MessageBannerView.this.activity, MainActivity.class);
                                intent.setAction("leagueResult");
                                intent.putExtra("extra", extra);
                                MessageBannerView.this.activity.startActivity(intent);
                                MessageBannerView.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
                            }
                            break;
                        // Reads the sex field when the callback fires, but uses the avatar
                        // captured when the banner was shown. The values 3 and "friend" are passed
                        // through as given.
                        default:
                            MessageBannerView.this.activity.startActivity(ChatDetailActivity.createIntent(MessageBannerView.this.activity, friendUserId,
                                    displayName, avatar, 3,
                                    sex, "friend", dbKey));
                            MessageBannerView.this.activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            // Auto-dismiss. Closing through the button or a swipe clears this runnable first.
            dismissHandler.postDelayed(() -> {
                dismissView();
                removeCallBacks();
            }, DISMISS_DURITION);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays the entry motion in reverse, moving up 300 px and fading to 0.2 over 500 ms, then
     * detaches the view when the animation ends. The parent null check means a banner that is
     * already detached is left alone.
     */
    private void dismissView() {
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "translationY", 0, -300),
                    ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.2f)
                    );
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (view != null && ((ViewGroup) view.getParent()) != null) {
                            if (view instanceof ViewGroup) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            animatorSet.setDuration(DISMISS_ANIMATION_DURITION).start();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If this is called before any showMessageBanner, dismissHandler is null and the resulting
     * exception is printed and ignored.
     */
    private void removeCallBacks() {
        try {
            // drops the pending auto-dismiss runnable
            dismissHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read during showMessageBanner, so call this before it. A non-empty link stops the database
     * lookup from replacing both link and sex.
     */
    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * Read during showMessageBanner. Only values above zero take effect.
     */
    public void setAvatarResource(int avatarResource) {
        this.avatarResource = avatarResource;

    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
