/*
 * Runs a one-to-one chat screen for a single other user. That user's id, name, avatar, sex,
 * friendship status and push token arrive as intent extras built by createIntent. On creation it
 * checks the friendship status and, only for a friend, downloads the conversation, replaces the
 * local history for that user and refills the ChatAdapter. Outgoing text goes from the send button
 * through sendChat and sendGCMChat, which store the message and hand it to ChatService only when
 * the profile has chat credits or an unexpired golden package. Sent rows move between sending,
 * successful and failed states in both the database and the adapter. Incoming messages and
 * delivery updates reach listeners installed in onResume, are filtered by receiverId and are
 * applied on the UI thread, while a text watcher enforces the 280-character counter and the rules
 * for leading whitespace and repeated line breaks.
 */
package ir.pellavo.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.rey.material.widget.Button;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.chat.ChatAdapter;
import ir.pellavo.chat.ChatHelper;
import ir.pellavo.chat.ChatService;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.FriendShipChangedEvent;
import ir.pellavo.event.OnResumedCalled;
import ir.pellavo.event.RecreateAdapter;
import ir.pellavo.event.UserBlockedMe;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.db.ChatModel;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.Message;
import ir.pellavo.model.store.UpdateStoreItemResponse;
import ir.pellavo.model.websocket.ChatRequestBody;
import ir.pellavo.model.websocket.WsChat;
import ir.pellavo.receiver.NewMessageReceiver;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.KeyboardListener;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.emojiKeyboard.EmojiActions;
import ir.pellavo.ui.customui.emojiKeyboard.EmojiRecentsManager;
import ir.pellavo.ui.fragment.ChatListFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Per-screen state lives in instance fields, but chatInput and isSticker are static and therefore
 * shared by every instance and by any other class that touches them.
 */
public class ChatDetailActivity extends BaseAppCompatActivity {

    /**
     * Keys for the intent extras written by createIntent and read in onCreate; the saved-state
     * bundle uses its own literal keys instead.
     */
    public static final String EXTRA_RECEIVER_ID = "receiverId";
    public static final String EXTRA_RECEIVER_NAME = "receiverName";
    public static final String EXTRA_AVATAR_LINK = "receiverAvatarLink";
    public static final String EXTRA_CONVERSATION_ID = "conversationId";
    public static final String EXTRA_SEX_USER = "sex";
    public static final String EXTRA_FROM = "fromActivity";
    public static final String EXTRA_FRIEND_STATUS = "friend";
    public static final String EXTRA_FCM_TOKEN = "FcmToken";
    /**
     * Values for EXTRA_FROM; back() only tells FROM_CHAT_LIST_FRAGMENT apart from every other
     * value when it picks the exit animation.
     */
    public static final int FROM_CHAT_LIST_FRAGMENT = 1;
    public static final int FROM_PROFILE_PAGE = 2;
    public static final int FROM_MESSAGE_BANNER = 3;
    /**
     * Page size that refreshMaxPage divides the stored chat count by.
     */
    public static final int CHAT_PAGE_INATION_LIMIT = 200;
    /**
     * Base duration in ms for the avatar reveal: showReceiverAvatar bounces each view for this
     * plus 200 ms and delays the caption by exactly this amount.
     */
    public static final int AVATAR_ANIMAION_DURATION = 800;
    /**
     * Static, so the reference is shared across instances and outlives this one; initViews
     * reassigns it on every creation.
     */
    public static EditText chatInput;
    public int emojiKeyboardCurrentPosition = 1;
    /**
     * When true, the send handler skips its three-character minimum; this class only ever sets it
     * back to false, on send and when the input becomes empty.
     */
    public static boolean isSticker;
    /**
     * Maximum length the counter in initChatWatcher counts down from.
     */
    private final int CHAT_CHARACTER_INPUT_LIMIT = 280;
    /**
     * Position of the last long-pressed list row, -1 until a row is pressed.
     */
    int selectedChatPosition = -1;
    boolean flag_loading = true;
    /**
     * Paging figures: initViews resets page to 1 and refreshMaxPage fills chatsCount, chatPages
     * and maxPage from the database.
     */
    int page = 1;
    long maxPage;
    long chatsCount;
    double chatPages;
    private int receiverId;
    private String receiverName;
    private String receiverAvatar;
    private String receiverFcmToken;
    private PicHolder receiverAvatarPicHolder;
    private TextView txtSaySomething;
    private ListView chatList;
    private TextView counter;
    private EmojiActions emojiKeyboard;
    private RelativeLayout rootLayout;
    private ChatAdapter chatAdapter;
    private String conversationId;
    private int from;
    private int sex;
    private Profile profile;
    private View btnChatSend;
    private TextView notificationCount;
    private ProgressView prgLoadMoreChat;
    private View footerView;
    private RelativeLayout footerViewContainer;
    private RelativeLayout scrollToBottomContainer;
    private TextView scrollToBottomIcon;
    private String friendShipStatus;
    private RelativeLayout chatNumberContainer;
    private TextView chatNumber;
    private TextView txtChatIcon;
    private TextView txtPlusIcon;
    private TextView txtRemainingChat;
    private Button btnChangeStatusUser;
    private TextView btnShowEmoji;
    private TextView btnShowKeyboard;
    /**
     * Input-watcher state: the flags and counters track leading spaces and line breaks so send
     * stays disabled while the text begins with whitespace, and oldLen keeps the previous length
     * so deletions can be detected.
     */
    private boolean isFirstCharSpace = false;
    private boolean isFirstCharEnter = false;
    private boolean firstChar = true;
    private int enterCount = 0;
    private int spaceCount = 0;
    private int oldLen = 0;
    /**
     * Set by setChatCount so the reveal in startChatAnimation knows whether to show the plus icon.
     */
    private boolean visiblePlusButton = false;
    private boolean isDialogShowed = false;
    private boolean showEmoji = false;
    /**
     * Animators cancelled and cleared in onDestroy.
     */
    private List<ValueAnimator> infiniteAnimations = new ArrayList<>();
    private ChatUser otherUser;
    /**
     * Main-thread handler whose pending callbacks onPause and onDestroy drop.
     */
    private Handler handler = new Handler();
    private NewMessageReceiver messageReceiver;
    /**
     * Keeps setHeartBeatAnimation looping while true; the scroll-to-bottom button sets it to
     * false.
     */
    private boolean playAnimation;
    /**
     * Registered only between onResume and onPause, for the local broadcast action
     * updateChatDetailNotif; each broadcast recomputes the toolbar badge.
     */
    BroadcastReceiver updateNotifIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationCountIcon();
        }
    };
    /**
     * Passed to GeneralHelper.checkInternet by checkInternet; only the offline callback reacts,
     * with a toast.
     */
    private ConnectionListener checkConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
        }

        @Override
        public void onOffline() {
            Toaster.toast(ChatDetailActivity.this, getString(R.string.checkInternetConnection));
        }
    };
    /**
     * Installed into ChatHelper in onResume. Messages whose sender is not this chat's receiver are
     * ignored; the rest are applied inside runOnUiThread because the adapter and views must be
     * touched on the main thread.
     */
    private MessageReceivedListener chatReceivedListener = new MessageReceivedListener() {
        @Override
        public void onMessageReceived(final WsChat chat, final int senderId) {
            if (receiverId == senderId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is built from the websocket payload and added to the adapter
                        // only; this callback writes nothing to the database itself.
                        final ChatModel chatModel = ChatModel.createReceivedChat(senderId, chat.getId(), chat.getMessage(), chat.getSentDate());
                        synchronized (chatAdapter) {
                            chatAdapter.additem(chatModel);
                        }
                        scrollMyListToButton();
                        // A received message removes any footer, such as the delete-friend card.
                        // Receipts then go out, and every own message still in the successful
                        // state is marked delivered.
                        removeFooterView();
                        sendDeliveryToOtherUser();
                        setSendingMessageDeliverd();
                    }
                });
            }
        }
    };
    /**
     * Installed into PushNotificationHelper in onResume and also called directly by
     * setSendingMessageDeliverd. It replaces the matching adapter row and, when isOtherUserPay is
     * true, shows the otherUserPaied toast.
     */
    private MessageDeliveryListener chatDeliveredListener = new MessageDeliveryListener() {
        @Override
        public void onMessageDelivered(final ChatModel chatModel, int userId, final boolean isOtherUserPay) {
            if (receiverId == userId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (chatAdapter) {
                            chatAdapter.updateItem(chatModel);
                        }
                        if (isOtherUserPay)
                            Toaster.toast(ChatDetailActivity.this, getString(R.string.otherUserPaied));
                    }
                });
            }
        }
    };
    /**
     * showReceiverAvatar plays its reveal only while this is false.
     */
    private boolean payformeAdded = false;
    /**
     * Opens MainActivity with action showProfile and the receiver's id, the same intent that
     * showProfile builds.
     */
    private View.OnClickListener recieverAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ChatDetailActivity.this, MainActivity.class);
            intent.setAction("showProfile");
            intent.putExtra("userId", receiverId);
            startActivity(intent);
        }
    };
    /**
     * Click handler for the delete-friend footer button, which starts the server call in
     * deleteFriendShip.
     */
    private View.OnClickListener deleteFriendShipClickListener = view -> deleteFriendShip();

    /**
     * Builds the launch intent; each argument is stored under its EXTRA_ key and read back in
     * onCreate, where the receiver fields also build otherUser.
     */
    public static Intent createIntent(Context context, int receiverUserId, String reveiverDisplayName, String receiverAvaterLink, int from, int sex, String friendStatus, String fcmToken) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra(EXTRA_RECEIVER_ID, receiverUserId);
        intent.putExtra(EXTRA_RECEIVER_NAME, reveiverDisplayName);
        intent.putExtra(EXTRA_AVATAR_LINK, receiverAvaterLink);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_SEX_USER, sex);
        intent.putExtra(EXTRA_FRIEND_STATUS, friendStatus);
        intent.putExtra(EXTRA_FCM_TOKEN, fcmToken);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);
        emojiKeyboardCurrentPosition = 1;
        // Extras are read before initViews because the adapter, the avatar loader and the
        // friendship check there depend on receiverId, otherUser, sex and friendShipStatus.
        if (getIntent() != null && getIntent().getExtras() != null) {
            receiverId = getIntent().getExtras().getInt(EXTRA_RECEIVER_ID);
            receiverName = getIntent().getExtras().getString(EXTRA_RECEIVER_NAME);
            receiverAvatar = getIntent().getExtras().getString(EXTRA_AVATAR_LINK);
            from = getIntent().getExtras().getInt(EXTRA_FROM);
            sex = getIntent().getExtras().getInt(EXTRA_SEX_USER);
            friendShipStatus = getIntent().getExtras().getString(EXTRA_FRIEND_STATUS);
            receiverFcmToken = getIntent().getExtras().getString(EXTRA_FCM_TOKEN);
            // otherUser is created only when extras are present; later calls such as
            // otherUser.getName() and otherUser.getUserId() rely on it.
            otherUser = new ChatUser(receiverId, receiverName, receiverAvatar, sex, receiverFcmToken);
        }
        // Restoring after the extras lets the saved id, name, avatar, conversation id, origin and
        // sex override the intent values before any view is built.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // The profile is loaded before initToolbar because setChatCount reads its golden package
        // end time.
        profile = DataBaseManager.getInstance().getProfile();
        initToolbar();
        // initViews must run before initEmojiKeyboard, which uses the rootLayout and chatInput
        // found there.
        initViews();
        initEmojiKeyboard();
        ChatListFragment.updateList = true;
        // Registration is guarded so the same object is not registered twice; onDestroy
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these six values are saved; friendShipStatus, the push token and otherUser come
        // from the intent alone.
        outState.putInt("receiverId", receiverId);
        outState.putString("receiverName", receiverName);
        outState.putString("receiverAvatar", receiverAvatar);
        outState.putString("conversationId", conversationId);
        outState.putInt("from", from);
        outState.putInt("sex", sex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        receiverId = savedInstanceState.getInt("receiverId");
        receiverName = savedInstanceState.getString("receiverName");
        receiverAvatar = savedInstanceState.getString("receiverAvatar");
        conversationId = savedInstanceState.getString("conversationId");
        from = savedInstanceState.getInt("from");
        sex = savedInstanceState.getInt("sex");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keyboard listener keeps the two toggle buttons in step. On open it shows the keyboard
     * toggle if showEmoji is set and the emoji toggle otherwise, and on close it always returns to
     * the emoji toggle.
     */
    private void initEmojiKeyboard() {
        emojiKeyboard = new EmojiActions(this, rootLayout, chatInput);
        emojiKeyboard.setKeyboardListener(new KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                if (showEmoji) {
                    btnShowKeyboard.setClickable(true);
                    btnShowEmoji.setClickable(false);
                    btnShowKeyboard.setVisibility(View.VISIBLE);
                    btnShowEmoji.setVisibility(View.INVISIBLE);
                } else {
                    btnShowKeyboard.setClickable(false);
                    btnShowEmoji.setClickable(true);
                    btnShowKeyboard.setVisibility(View.INVISIBLE);
                    btnShowEmoji.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardClose() {
                btnShowKeyboard.setClickable(false);
                btnShowEmoji.setClickable(true);
                btnShowKeyboard.setVisibility(View.INVISIBLE);
                btnShowEmoji.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        receiverAvatarPicHolder = (PicHolder) findViewById(R.id.avatarPicHolder);
        receiverAvatarPicHolder.setOnClickListener(recieverAvatarClickListener);
        txtSaySomething = (TextView) findViewById(R.id.txtSaySomething);
        chatInput = (EditText) findViewById(R.id.textchat);
        btnShowEmoji = (TextView) findViewById(R.id.btnShowEmoji);
        btnShowEmoji.setText("\uD83D\uDE00");
        btnChangeStatusUser = (Button) findViewById(R.id.btnUnblockUser);
        btnShowKeyboard = (TextView) findViewById(R.id.btnShowKeyboard);
        btnShowKeyboard.setText(getString(R.string.icon_keyboard));
        // refreshMaxPage only queries the database, so it can run before the list is set up.
        refreshMaxPage();
        chatList = (ListView) findViewById(R.id.thischat_list);
        prgLoadMoreChat = (ProgressView) findViewById(R.id.prgLoadMoreChat);
        counter = (TextView) findViewById(R.id.counter);
        // The adapter receives the receiver id and otherUser, plus a click callback that opens the
        // receiver's profile.
        chatAdapter = new ChatAdapter(this, receiverId, otherUser, view -> showProfile());
        // An empty RelativeLayout is added once as the list footer. Later footers are inflated
        // into it, and removeFooterView only empties it, so the footer slot itself stays in the
        // list.
        footerViewContainer = new RelativeLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footerViewContainer.setLayoutParams(params);
        // The footer is added before setAdapter, as older ListView versions require.
        chatList.addFooterView(footerViewContainer);
        page = 1;
        chatList.setAdapter(chatAdapter);
        scrollToBottomContainer = (RelativeLayout) findViewById(R.id.scrollToBottomContainer);
        scrollToBottomIcon = (TextView) findViewById(R.id.scrollToButtonIcon);
        FloatingActionButton scrollToButton = (FloatingActionButton) findViewById(R.id.btnScrollToBottom);
        scrollMyListToButton();
        // A long press offers one copy action and sticker rows get no dialog; every path returns
        // false.
        chatList.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                selectedChatPosition = position;
                List<String> actions;
                final ChatModel chatModel;
                actions = new ArrayList<String>();
                // get_list() is indexed with the raw list position; any exception here is caught
                // and printed, so no dialog appears.
                chatModel = (ChatModel) chatAdapter.get_list().get(selectedChatPosition);
                if (chatModel.isSticker())
                    return false;
                actions.add(getResources().getString(R.string.dialog_copy));
                DialogHelper.showChooseDialog(getSupportFragmentManager(), getString(R.string.what_do_u_want_to_do), actions, (dialogParent, itemView, which, itemId) -> {
                    try {
                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        // The message text goes to the clipboard as plain text under the label
                        // "label".
                        ClipData clip = ClipData.newPlainText("label", chatModel.getMessage());
                        clipboard.setPrimaryClip(clip);
                        Toaster.toast(getApplicationContext(), getString(R.string.text_copied_to_clipboard), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        initChatWatcher();
        btnChatSend = findViewById(R.id.sendBtn);
        // Sending is refused when the device reports offline and ChatService is not connected.
        // Next the friendship must be friend, and finally non-sticker text of 2 characters or
        // fewer is rejected with a toast.
        btnChatSend.setOnClickListener(view -> {
            if (!GeneralHelper.isOnline(ChatDetailActivity.this) && !ChatService.getInstance().isConnected()) {
                Toaster.toast(this, getString(R.string.fail_chat_message_toast));
                return;
            }
            if (!checkFriendShipStatus()) {
                return;
            }
            // For example, "hi" (2 characters) is rejected and "hey" (3) is sent.
            if (!isSticker && chatInput.getText().toString().length() <= 2) {
                Toaster.toast(this, getString(R.string.enterMoreCharacter), 0);
            } else {
                isSticker = false;
                // The button is disabled only around sendChat; sendChat returns synchronously, so
                // the button is enabled again right after.
                btnChatSend.setEnabled(false);
                String chat = chatInput.getText().toString();
                // Trailing spaces and line breaks are trimmed for every length except exactly 3,
                // so "ab " keeps its space while "abc \n" becomes "abc".
                if (chat.length() != 3) {
                    chat = deleteLastEntersChar(chat);
                }
                // Clearing the field fires the watcher's empty-text branch, which hides the
                // counter, resets firstChar and disables send until new text arrives.
                chatInput.setText("");
                sendChat(chat);
                btnChatSend.setEnabled(true);
            }

        });
        // Focuses the input, opens the emoji panel, swaps the toggles and posts OnResumedCalled.
        // It records showEmoji so a later keyboard-open callback keeps the keyboard toggle shown.
        btnShowEmoji.setOnClickListener(view -> {
            chatInput.requestFocus();
            emojiKeyboard.ShowEmojIcon();
            btnShowEmoji.setClickable(false);
            btnShowKeyboard.setVisibility(View.VISIBLE);
            btnShowEmoji.setVisibility(View.INVISIBLE);
            btnShowKeyboard.setClickable(true);
            EventBus.getDefault().post(new OnResumedCalled());
            showEmoji = true;
        });
        // Reverse of the emoji toggle: closes the panel, refocuses the input and clears showEmoji.
        btnShowKeyboard.setOnClickListener(view -> {
            btnShowKeyboard.setClickable(false);
            btnShowKeyboard.setVisibility(View.INVISIBLE);
            btnShowEmoji.setVisibility(View.VISIBLE);
            emojiKeyboard.closeEmojIcon();
            chatInput.requestFocus();
            btnShowEmoji.setClickable(true);
            showEmoji = false;
        });
        btnChangeStatusUser.setOnClickListener(view -> unBlockOtherUser());
        // Fades the scroll-to-bottom container out over 500 ms, then scrolls to the last row and
        // stops the heartbeat loop.
        scrollToButton.setOnClickListener(view -> YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                smoothScrollMyListViewToBottom();
                playAnimation = false;
            }
        }).duration(500).playOn(scrollToBottomContainer));
        // The conversation is fetched only for friend. Every other status shows its dialog, toast
        // or unblock button through checkFriendShipStatus instead.
        if (checkFriendShipStatus())
            getConversationMessage();
    }

    /**
     * Same navigation as recieverAvatarClickListener, wrapped so any failure to start MainActivity
     * is only printed.
     */
    private void showProfile() {
        try {
            Intent intent = new Intent(ChatDetailActivity.this, MainActivity.class);
            intent.setAction("showProfile");
            intent.putExtra("userId", receiverId);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps friendShipStatus to whether chatting is allowed, and only friend returns true. block
     * shows the unblock button, not_friend and sent_rq show the not-friend dialog, block_me toasts
     * and hides the button, and any other string returns false silently. An exception, for
     * instance from a null status in the switch, is printed and the method returns true.
     */
    private boolean checkFriendShipStatus() {
        try {
            switch (friendShipStatus) {
                case "friend":
                    return true;
                case "block":
                    setUserBlockState();
                    return false;
                case "not_friend":
                    showNotFriendDialog();
                    return false;
                case "block_me":
                    Toaster.toast(this, getString(R.string.otherUserBlockedMe, otherUser.getName()));
                    btnChangeStatusUser.setVisibility(View.GONE);
                    return false;
                case "sent_rq":
                    showNotFriendDialog();
                    return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void updateConversationDetail(ChatUser chatUser) {
        if (TextUtils.isEmpty(conversationId))
            return;
    }

    /**
     * EventBus subscriber. When the blocker is this chat's other user, the status becomes
     * block_me, so the next checkFriendShipStatus call refuses sending and shows the toast; the
     * screen itself does not change when the event arrives.
     */
    @Subscribe
    public void otherUserBlockMe(UserBlockedMe event) {
        if (event.getBlockerId() == otherUser.getUserId()) {
            friendShipStatus = "block_me";
        }
    }

    /**
     * Shows the unblock button for a user this account has blocked. The label is a styled span of
     * text plus icon; if building it returns null or throws, plain text is used instead. The
     * finally block makes the button visible in every case, and a toast follows.
     */
    private void setUserBlockState() {
        removeFooterView();
        try {
            final SpannableStringBuilder spanString;
            spanString = ViewUtils.getStyledText(this, getString(R.string.dialog_unblock), R.string.font_iransans, getResources().getDimension(R.dimen.app_loginBtn_textSize), getString(R.string.icon_cartooni_unlock), R.string.font_icon_cartoony, getResources().getDimension(R.dimen.icon_font_medium));
            if (spanString != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        btnChangeStatusUser.setAllCaps(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                btnChangeStatusUser.setText(spanString);
            } else {
                btnChangeStatusUser.setText(getString(R.string.dialog_unblock));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btnChangeStatusUser.setAllCaps(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                btnChangeStatusUser.setText(getString(R.string.dialog_unblock));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            btnChangeStatusUser.setVisibility(View.VISIBLE);
        }
        Toaster.toast(this, getString(R.string.userIsBlocked), 1);
    }

    /**
     * Wires the custom toolbar: the title opens the profile, the chat-count area opens the store
     * dialog, back runs back() and refresh fetches the conversation again. The count views must be
     * found before setChatCount, which uses them all.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.chatToolbar);
        setSupportActionBar(toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.activityTitle);
        txtTitle.setText(receiverName);
        txtTitle.setOnClickListener(view -> showProfile());
        notificationCount = (TextView) toolbar.findViewById(R.id.notificationCount);
        updateNotificationCountIcon();
        txtRemainingChat = (TextView) toolbar.findViewById(R.id.txtChatNumberDescription);
        chatNumberContainer = (RelativeLayout) toolbar.findViewById(R.id.chatNumberContainer);
        chatNumber = (TextView) toolbar.findViewById(R.id.chatNumber);
        txtPlusIcon = (TextView) toolbar.findViewById(R.id.txtCoinPlus);
        txtChatIcon = (TextView) toolbar.findViewById(R.id.txtChatIcon);
        setChatCount();
        chatNumberContainer.setOnClickListener(view -> showChatPackageInStore());
        // The default navigation icon is removed because a separate back view handles navigation.
        toolbar.setNavigationIcon(null);
        View backBtn = toolbar.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> onBackPressed());
        View refreshBtn = toolbar.findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(view -> getConversationMessage());
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Picks the exit animation by origin: from the chat list it slides left-in and right-out, from
     * anywhere else it fades in and slides down.
     */
    private void back() {
        if (from != FROM_CHAT_LIST_FRAGMENT) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        finish();
    }

    /**
     * Returns without a server call while the golden package end time, compared with
     * System.currentTimeMillis, is still in the future. Otherwise it fetches the updated count,
     * stores it, opens the store dialog below 3 credits and redraws the toolbar. Failures are
     * ignored, leaving the stored count as it was.
     */
    private void updateChatCount() {
        if (DataBaseManager.getInstance().getProfile().getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0)
            return;
        ServiceHelper.getInstance().updateChatCount(new retrofit.Callback<UpdateStoreItemResponse>() {
            @Override
            public void success(UpdateStoreItemResponse userStoreItemResponse, Response response) {
                DataBaseManager.getInstance().setChatNum(userStoreItemResponse.getChatCount());
                if (userStoreItemResponse.getChatCount() < 3) {
                    showChatPackageInStore();
                }
                updateToolbarChatCount(userStoreItemResponse.getChatCount());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Like setChatCount but without the golden package mode or the reveal animation. Below 5
     * credits the plus icon turns green and pulses; below 100 it stays visible with wider left
     * padding; from 100 up it is hidden.
     */
    private void updateToolbarChatCount(int chatNum) {
        try {
            chatNumber.setText(FontUtils.toPersianNumber(String.valueOf(chatNum)));
            if (chatNum < 5) {
                txtPlusIcon.setTextColor(getResources().getColor(R.color.app_green2));
                YoYo.with(Techniques.Pulse).duration(1000).delay(500).playOn(txtPlusIcon);
            } else {
                txtPlusIcon.setTextColor(getResources().getColor(R.color.white));
            }
            int paddingLeft;
            int paddingRight;
            if (chatNum < 100) {
                paddingLeft = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
                paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
                chatNumber.setPadding(paddingLeft, 0, paddingRight, 0);
                txtPlusIcon.setVisibility(View.VISIBLE);
                txtPlusIcon.setPadding(0, GeneralHelper.dipToPx(getResources(), 2), 0, 0);
            } else {
                txtPlusIcon.setVisibility(View.GONE);
                paddingLeft = getResources().getDimensionPixelSize(R.dimen.global_padding_small);
                paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
                chatNumber.setPadding(paddingLeft, 0, paddingRight, 0);
            }
            TextPaint p = chatNumber.getPaint();
            Rect bounds = new Rect();
            p.getTextBounds(chatNumber.getText().toString(), 0, chatNumber.getText().toString().length(), bounds);
            // Width is the measured text plus both paddings plus radius_tiny; for example, text 30
            // px wide, paddings of 24 and 16 px and a 4 px radius give 74 px.
            int textWidth = bounds.width() + paddingLeft + paddingRight;
            textWidth += getResources().getDimensionPixelSize(R.dimen.radius_tiny);
            chatNumber.getLayoutParams().width = textWidth;
            chatNumber.requestLayout();
            chatNumberContainer.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the stored count, lays out the toolbar counter in one of three modes and posts
     * startChatAnimation, so the reveal starts from the freshly laid-out width. It runs from
     * initToolbar and again on every onResume.
     */
    public void setChatCount() {
        final int chatNum = DataBaseManager.getInstance().getChatNum();
        chatNumber.setText(FontUtils.toPersianNumber(String.valueOf(chatNum)));
        if (chatNum < 5) {
            txtPlusIcon.setTextColor(getResources().getColor(R.color.app_green2));
            YoYo.with(Techniques.Pulse).duration(1000).delay(500).playOn(txtPlusIcon);
        } else {
            txtPlusIcon.setTextColor(getResources().getColor(R.color.white));
        }
        // From 10000 up the number is shrunk to 13 dip to fit; both branches re-format the shown
        // text in Persian digits.
        if (chatNum < 10000) {
            chatNumber.setText(FontUtils.toPersianNumber(String.valueOf(Integer.parseInt(chatNumber.getText().toString()))));
        } else {
            chatNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            chatNumber.setText(FontUtils.toPersianNumber(String.valueOf(Integer.parseInt(chatNumber.getText().toString()))));
        }
        // The icon, number and plus start hidden; startChatAnimation reveals them.
        txtChatIcon.setVisibility(View.INVISIBLE);
        chatNumber.setVisibility(View.INVISIBLE);
        txtPlusIcon.setVisibility(View.GONE);
        int paddingLeft;
        int paddingRight;
        // Golden package active: the number is blanked and an infinity icon replaces the plus. A
        // -35 dp right margin pulls that icon over the counter, which gets 40 dp right padding to
        // leave room for it.
        if (profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
            visiblePlusButton = true;
            txtPlusIcon.setText(getString(R.string.icon_cartooni_infinity));
            txtPlusIcon.setTextColor(ContextCompat.getColor(this, R.color.white));
            txtPlusIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
            paddingRight = GeneralHelper.dipToPx(getResources(), 40);
            chatNumber.setPadding(paddingLeft, 0, paddingRight, 0);
            chatNumber.setText("");
            txtPlusIcon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.LEFT_OF, R.id.chatNumber);
            params.setMargins(0, 0, GeneralHelper.dipToPx(getResources(), -35), 0);
            txtPlusIcon.setLayoutParams(params);
            txtPlusIcon.setPadding(0, GeneralHelper.dipToPx(getResources(), 2), 0, 0);
        } else if (chatNum < 100) {
            visiblePlusButton = true;
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.global_padding_large);
            paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
            chatNumber.setPadding(paddingLeft, 0, paddingRight, 0);
            txtPlusIcon.setVisibility(View.VISIBLE);
            txtPlusIcon.setPadding(0, GeneralHelper.dipToPx(getResources(), 2), 0, 0);
        } else {
            visiblePlusButton = false;
            txtPlusIcon.setVisibility(View.GONE);
            paddingLeft = getResources().getDimensionPixelSize(R.dimen.global_padding);
            paddingRight = getResources().getDimensionPixelSize(R.dimen.global_padding_mediumLarge);
            chatNumber.setPadding(paddingLeft, 0, paddingRight, 0);
        }
        TextPaint p = chatNumber.getPaint();
        Rect bounds = new Rect();
        p.getTextBounds(chatNumber.getText().toString(), 0, chatNumber.getText().toString().length(), bounds);
        int textWidth = bounds.width() + paddingLeft + paddingRight;
        textWidth += getResources().getDimensionPixelSize(R.dimen.radius_tiny);
        chatNumber.getLayoutParams().width = textWidth;
        chatNumber.requestLayout();
        chatNumberContainer.requestLayout();
        // Posted so that getWidth in startChatAnimation reads the width set just above after
        // layout has run.
        chatNumber.post(() -> startChatAnimation(chatNum));
    }

    /**
     * Chains three stages. The chat icon fades and scales in over 250 ms. The counter width then
     * grows from 0 to its laid-out width over 400 ms after a 200 ms delay, and finally the
     * description text fades in over 300 ms.
     */
    private void startChatAnimation(final int chatParam) {
        // Single-element array so the update lambda can store the last animated width, which the
        // end listener reapplies.
        final int[] maxValue = new int[]{0};
        AnimatorSet chatIconAnimation = AnimationHelper.fadeInWithScaleAnimator(txtChatIcon);
        chatIconAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                txtChatIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // With the overshoot interpolator the width briefly passes the target before
                // settling on it, giving a springy reveal.
                ValueAnimator num = ValueAnimator.ofInt(0, chatNumber.getWidth());
                num.addUpdateListener(valueAnimator -> {
                    maxValue[0] = (int) valueAnimator.getAnimatedValue();
                    chatNumber.getLayoutParams().width = maxValue[0];
                    chatNumber.requestLayout();
                });
                num.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        chatNumber.setVisibility(View.VISIBLE);
                        // The plus icon appears only when setChatCount chose a mode that shows it.
                        if (visiblePlusButton) {
                            txtPlusIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        chatNumber.setVisibility(View.VISIBLE);
                        chatNumberContainer.setVisibility(View.VISIBLE);
                        txtChatIcon.setVisibility(View.VISIBLE);
                        chatNumber.getLayoutParams().width = maxValue[0];
                        chatNumber.requestLayout();
                        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation1) {
                                txtRemainingChat.setVisibility(View.VISIBLE);
                            }
                        }).duration(300).playOn(txtRemainingChat);
                    }
                });
                num.setInterpolator(new OvershootInterpolator());
                num.setStartDelay(200);
                num.setDuration(400).start();
            }
        });
        chatIconAnimation.setDuration(250).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // System UI is restored on the next main-loop pass; onPause drops this post if it has not
        // yet run.
        handler.post(() -> {
            try {
                ViewUtils.showSystemUi(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            // Marks this chat as open for receiverId; onPause clears the flag and resets the id to
            // -1.
            PreferenceHandler.setChatDetailIsUp(this, true);
            PreferenceHandler.setSenderUserId(this, receiverId);
            // Both listeners are static installs, so the latest resumed chat screen receives the
            // callbacks.
            ChatHelper.setChatListener(chatReceivedListener);
            PushNotificationHelper.setDeliveryListener(chatDeliveredListener);
            // Pending receipts are sent and the credit display is rebuilt each time the screen
            // returns to the front.
            sendDelivery();
            setChatCount();
            NotificationHelper.cancelChatNotifications(this);
            flag_loading = false;
            LocalBroadcastManager.getInstance(this).registerReceiver(updateNotifIconReceiver, new IntentFilter("updateChatDetailNotif"));
            // A new receiver is created on every resume, and onPause unregisters exactly the
            // instance registered here.
            messageReceiver = new NewMessageReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("showMsgBannerAction"));
            EventBus.getDefault().post(new OnResumedCalled());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Kept in its own try so that a failure in the block above does not skip the footer
            // check.
            checkMessageAndShowBlockUserFooter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Undoes the preference flags and the two local receivers registered in onResume.
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        PreferenceHandler.setChatDetailIsUp(this, false);
        PreferenceHandler.setSenderUserId(this, -1);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNotifIconReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // Persists the recent emoji list whenever the screen leaves the foreground.
        EmojiRecentsManager.getInstance(this).saveRecents();
    }

    @Override
    protected void onDestroy() {
        // The cleanup steps are wrapped so that EventBus unregistering and super.onDestroy still
        // run if any of them throws.
        try {
            handler.removeCallbacksAndMessages(null);
            emojiKeyboard.closeEmojIcon();
            for (ValueAnimator animator : infiniteAnimations) {
                animator.cancel();
            }
            infiniteAnimations.clear();
            if (chatAdapter != null)
                chatAdapter.clearArrays();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * setSelection jumps to the last row at once, and a smooth scroll 100 ms later settles on it
     * after pending layout.
     */
    private void smoothScrollMyListViewToBottom() {
        chatList.setSelection(chatList.getCount() - 1);
        chatList.setSmoothScrollbarEnabled(true);
        chatList.postDelayed(() -> chatList.smoothScrollToPosition(chatList.getCount() - 1), 100);
    }

    /**
     * Delayed by 100 ms so getCount includes rows added just before; it jumps without animation.
     */
    private void scrollMyListToButton() {
        chatList.postDelayed(() -> chatList.setSelection(chatList.getCount() - 1), 100);
    }

    /**
     * Ceiling division of the stored chat count by 200: 450 chats give maxPage 3 and chatPages
     * 2.25, 400 give 2, and 0 give 0.
     */
    public void refreshMaxPage() {
        chatsCount = DataBaseManager.getInstance().getChatModelsCount(receiverId);
        chatPages = chatsCount / (double) CHAT_PAGE_INATION_LIMIT;
        if (chatsCount % CHAT_PAGE_INATION_LIMIT == 0) {
            maxPage = chatsCount / CHAT_PAGE_INATION_LIMIT;
        } else {
            maxPage = (chatsCount / CHAT_PAGE_INATION_LIMIT) + 1;
        }
    }

    /**
     * Only onTextChanged does work. It slides the counter in on the first character and out when
     * the text empties, and shows characters left out of 280. It also tracks leading whitespace
     * and line breaks to enable or disable send, and removes a third line break in a row.
     */
    public void initChatWatcher() {
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txt = s.toString();
                String lastChar = null;
                int len = txt.length();
                // Empty input resets sticker mode and firstChar, disables send and slides the
                // counter down by its own height over 300 ms before making it transparent and
                // invisible.
                if (len == 0) {
                    isSticker = false;
                    firstChar = true;
                    btnChatSend.setEnabled(false);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(counter, "translationY", 0, counter.getHeight());
                    objectAnimator.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            counter.getBackground().setAlpha(0);
                            counter.setTextColor(Color.TRANSPARENT);
                            counter.setVisibility(View.INVISIBLE);
                        }
                    });
                    objectAnimator.setDuration(300).start();
                }
                if (len > 0) {
                    lastChar = txt.substring(len - 1, len);
                    // First character after empty text: the counter is restyled and slides up from
                    // its height to 0 over 500 ms.
                    if (firstChar) {
                        counter.setTextColor(getResources().getColor(R.color.gray110));
                        counter.setBackgroundResource(R.drawable.text_chat_counter_bg);
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(counter, "translationY", counter.getHeight(), 0);
                        objectAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                counter.getBackground().setAlpha(255);
                                counter.setTextColor(Color.BLACK);
                                counter.setVisibility(View.VISIBLE);
                            }
                        });
                        objectAnimator.setDuration(500).start();
                        firstChar = false;
                    }
                    // Below the limit the counter shows remaining over limit, e.g. 30 characters
                    // give 250/280 in Persian digits. At exactly 280 it shows 0/280 on the
                    // overflow background with a toast, and longer text leaves the counter
                    // unchanged.
                    if (len < CHAT_CHARACTER_INPUT_LIMIT) {
                        counter.setTextColor(getResources().getColor(R.color.gray110));
                        counter.setBackgroundResource(R.drawable.text_chat_counter_bg);
                        String newCounterText = FontUtils.toPersianNumber(String.valueOf(CHAT_CHARACTER_INPUT_LIMIT - s.length()) + "/" + String.valueOf(CHAT_CHARACTER_INPUT_LIMIT));
                        counter.setText(newCounterText);
                    } else if (CHAT_CHARACTER_INPUT_LIMIT - s.length() == 0) {
                        counter.setTextColor(getResources().getColor(R.color.white));
                        counter.setBackgroundResource(R.drawable.text_chat_counter_bg_overflow);
                        String newCounterText = FontUtils.toPersianNumber(String.valueOf(0) + "/" + String.valueOf(CHAT_CHARACTER_INPUT_LIMIT));
                        counter.setText(newCounterText);
                        Toaster.toast(ChatDetailActivity.this, getString(R.string.chatInputCharLimit), 0);
                    }
                }
                // Deletion: a pending line-break count is reduced before a space count, and once
                // both reach zero the leading-whitespace flags clear and send is enabled again.
                if (oldLen > len) {
                    oldLen = len;
                    if (enterCount > 0)
                        enterCount--;
                    else if (spaceCount > 0)
                        spaceCount--;
                    if (spaceCount == 0 && enterCount == 0) {
                        isFirstCharSpace = false;
                        isFirstCharEnter = false;
                        btnChatSend.setEnabled(true);
                    }
                } else if (lastChar != null && lastChar.equals(" ") && len == 1) {
                    oldLen = len;
                    isFirstCharSpace = true;
                    btnChatSend.setEnabled(false);
                    spaceCount++;
                } else if (lastChar != null && lastChar.equals("\n") && len == 1) {
                    oldLen = len;
                    isFirstCharEnter = true;
                    btnChatSend.setEnabled(false);
                    enterCount++;
                } else if (lastChar != null && lastChar.equals("\n") && isFirstCharSpace) {
                    oldLen = len;
                    btnChatSend.setEnabled(false);
                    enterCount++;
                } else if (lastChar != null && lastChar.equals(" ") && isFirstCharSpace) {
                    oldLen = len;
                    btnChatSend.setEnabled(false);
                    spaceCount++;
                } else if (lastChar != null && lastChar.equals("\n")) {
                    enterCount++;
                    oldLen = len;
                    if (enterCount > 2) {
                        chatInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                } else if (len <= CHAT_CHARACTER_INPUT_LIMIT) {
                    oldLen = len;
                    enterCount = 0;
                    isFirstCharSpace = false;
                    isFirstCharEnter = false;
                    btnChatSend.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Loads the receiver's avatar, then 400 ms later bounces it in for 1000 ms, resetting its
     * scale to 1 as the animation starts. The caption follows after 800 ms with the same 1000 ms
     * bounce.
     */
    public void showReceiverAvatar() {
        if (!payformeAdded) {
            ImageLoaderHelper.load(this, receiverAvatarPicHolder, receiverAvatar, sex);
            receiverAvatarPicHolder.postDelayed(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    receiverAvatarPicHolder.setScaleX(1);
                    receiverAvatarPicHolder.setScaleY(1);
                    receiverAvatarPicHolder.setVisibility(View.VISIBLE);
                }
            }).duration(AVATAR_ANIMAION_DURATION + 200).playOn(receiverAvatarPicHolder), 400);

            txtSaySomething.postDelayed(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    txtSaySomething.setVisibility(View.VISIBLE);
                }
            }).duration(AVATAR_ANIMAION_DURATION + 200).playOn(txtSaySomething), AVATAR_ANIMAION_DURATION);
        }
    }

    public void hideReceiverAvatar() {
        receiverAvatarPicHolder.setVisibility(View.GONE);
        txtSaySomething.setVisibility(View.GONE);
    }

    /**
     * Lets callers test whether the empty-chat avatar is showing; sendChat checks the same
     * visibility directly.
     */
    public int getReceiverAvatarVisibilityState() {
        return receiverAvatarPicHolder.getVisibility();
    }

    /**
     * Shows unread chats from other conversations: the global badge count minus this receiver's
     * unread count. Values 1 to 98 show at 12 dip, values above 99 show 99+ at 10 dip, and any
     * other value hides the badge. For example, badge 7 with 3 unread here shows 4.
     */
    public void updateNotificationCountIcon() {
        int count = DataBaseManager.getInstance().getBadgeCount() - (int) DataBaseManager.getInstance().getChatModelsUnreadCount(receiverId);
        if (count > 0 && count < 99) {
            notificationCount.setVisibility(View.VISIBLE);
            notificationCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            notificationCount.setText(FontUtils.toPersianNumber(String.valueOf(count)));
        } else if (count > 99) {
            notificationCount.setVisibility(View.VISIBLE);
            notificationCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            notificationCount.setText(FontUtils.toPersianNumber("99+"));
        } else {
            notificationCount.setVisibility(View.INVISIBLE);
            notificationCount.setText("");
        }
    }

    /**
     * Walks back from the end one character at a time and stops at the first character that is
     * neither a space nor a line break: "hi \n\n" becomes "hi", an all-whitespace string becomes
     * empty, and inner whitespace is kept.
     */
    private String deleteLastEntersChar(String chat) {
        int len = chat.length();
        while (len > 0) {
            String sub = chat.substring(len - 1, len);
            if (sub.equals("\n") || sub.equals(" ")) {
                chat = chat.substring(0, len - 1);
            } else {
                break;
            }
            len--;
        }
        return chat;
    }

    /**
     * Stores the message in the database, adds it to the adapter, marks it as sending and hands it
     * to sendGCMChat, which decides success or failure. The empty-chat avatar is hidden as soon as
     * a message exists, and adapter work runs while holding the adapter's monitor, like the other
     * adapter updates here.
     */
    public void sendChat(String text) {
        if (receiverAvatarPicHolder.getVisibility() == View.VISIBLE) {
            hideReceiverAvatar();
        }
        final ChatModel chatModel = ChatModel.createSentChat(receiverId, text);
        DataBaseManager.getInstance().insertChatModel(chatModel);
        synchronized (chatAdapter) {
            chatAdapter.additem(chatModel);
            smoothScrollMyListViewToBottom();
            // The payload copies the stored model's id, text and date plus the sender's display
            // name; sendingChatProcess later looks the row up again by that id.
            final WsChat chat = new WsChat(chatModel.id, chatModel.message, profile.getDisplayName());
            chat.setId(chatModel.getId());
            chat.setSentDate(chatModel.getDate());
            chatModel.setState(ChatModel.STATE_SENDING);
            chatAdapter.updateItem(chatModel);
            sendGCMChat(chat);
            smoothScrollMyListViewToBottom();
        }
    }

    /**
     * Sends an existing model again without touching the database, the adapter or the row's state
     * first; sendGCMChat still applies the outcome.
     */
    public void sendChat(ChatModel chatModel) {
        final WsChat chat = new WsChat(chatModel.id, chatModel.message, profile.getDisplayName());
        chat.setId(chatModel.getId());
        chat.setSentDate(chatModel.getDate());
        sendGCMChat(chat);
    }

    public void setEmojiCurrentPage(int position) {
        emojiKeyboardCurrentPosition = position;
    }

    public int getEmojiCurrentPage() {
        return emojiKeyboardCurrentPosition;
    }

    public void checkInternet() {
        GeneralHelper.checkInternet(checkConnectionListener);
    }

    /**
     * Decides the send outcome. Offline, the row is marked failed in the database and adapter with
     * no send attempt. Online with credits or an unexpired golden package, the message goes to
     * ChatService with copies of both users and the push token, the credit count is refreshed and
     * the row is marked successful. Otherwise the row is marked failed without sending.
     */
    private void sendGCMChat(final WsChat chat) {
        removeFooterView();
        if (!GeneralHelper.isOnline(this)) {
            ChatModel chatModel = DataBaseManager.getInstance().getChatModel(chat.getId());
            chatModel.state = ChatModel.STATE_FAIL;
            DataBaseManager.getInstance().updateChatState(chat.getId(), ChatModel.STATE_FAIL);
            synchronized (chatAdapter) {
                chatAdapter.updateItem(chatModel);
            }
            return;
        }
        Profile user = DataBaseManager.getInstance().getProfile();
        if (user.getChatCount() > 0 || user.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
            Logger.d("SPECIAL PACKAGE", "special package is enabled, returned");
            ChatUser me = new ChatUser(user.getId(), user.getDisplayName(), user.getAvatarLink(), user.getSex());
            ChatUser other = new ChatUser(otherUser.getUserId(), otherUser.getName(), otherUser.getAvaterLink(), otherUser.getSex());
            ChatService.getInstance().sendNewMessage(me, other, chat, receiverId, receiverFcmToken);
            updateChatCount();
            // Success is recorded as soon as sendNewMessage returns.
            sendingChatProcess(chat, true);
        } else {
            sendingChatProcess(chat, false);
        }
    }

    /**
     * Applies the outcome to the stored row and the adapter, then jumps to the bottom after 500
     * ms. A row missing from the database leaves everything unchanged and skips the scroll.
     */
    private void sendingChatProcess(final WsChat chatPellavo, final boolean success) {
        try {
            if (success) {
                final ChatModel chatModel = DataBaseManager.getInstance().getChatModel(chatPellavo.getId());
                if (checkChatModelNullable(chatModel))
                    return;
                chatModel.setState(ChatModel.STATE_SUCCESSFULL);
                DataBaseManager.getInstance().updateChatState(chatPellavo.getId(), ChatModel.STATE_SUCCESSFULL);
                chatAdapter.updateItem(chatModel);
            } else {
                setChatStateFailed(chatPellavo);
            }
            handler.postDelayed(() -> {
                try {
                    scrollMyListToButton();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the row failed, scrolls down and runs the connectivity check, whose offline callback
     * shows a toast.
     */
    private void failedChatProcess(WsChat chatPellavo) {
        try {
            setChatStateFailed(chatPellavo);
            smoothScrollMyListViewToBottom();
            checkInternet();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Downgrades a row to failed only when it is not yet successful and in none of the delivery
     * states, so a late failure never overwrites a confirmed message. The database and the adapter
     * are both updated.
     */
    private void setChatStateFailed(WsChat chatPellavo) {
        final ChatModel chatModel = DataBaseManager.getInstance().getChatModel(chatPellavo.getId());
        if (checkChatModelNullable(chatModel))
            return;
        if (chatModel.getState() != ChatModel.STATE_SUCCESSFULL && chatModel.getState() != ChatModel.STATE_MESSAGE_DELIVERD
                && chatModel.getState() != ChatModel.STATE_MESSAGE_DELIVERY_SEND && chatModel.getState() != ChatModel.STATE_MESSAGE_DELIVERY_NOT_SENT) {
            chatModel.state = ChatModel.STATE_FAIL;
            DataBaseManager.getInstance().updateChatState(chatPellavo.getId(), ChatModel.STATE_FAIL);
            synchronized (chatAdapter) {
                chatAdapter.updateItem(chatModel);
            }
        }
    }

    /**
     * Sends a receipt for this receiver through ChatService, then marks each local model that
     * still awaited a receipt as receipt sent. Each update is tried separately, so one failure
     * does not stop the rest.
     */
    private void sendDeliveryToOtherUser() {
        ChatService.getInstance().sendDeliveryMessage(receiverId);
        List<ChatModel> chatModels = null;
        try {
            chatModels = DataBaseManager.getInstance().getDeliveryNotSendChatModels(receiverId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (ChatModel chatModel : chatModels) {
                try {
                    DataBaseManager.getInstance().updateChatState(chatModel.getId(), ChatModel.STATE_MESSAGE_DELIVERY_SEND);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every own message currently successful for this receiver becomes delivered in the database.
     * Each is pushed to the adapter through chatDeliveredListener with isOtherUserPay false, so no
     * payment toast appears.
     */
    private void setSendingMessageDeliverd() {
        for (ChatModel chatModel : DataBaseManager.getInstance().getSuccessChatModels(receiverId)) {
            DataBaseManager.getInstance().updateChatState(chatModel.getId(), ChatModel.STATE_MESSAGE_DELIVERD);
            chatModel.setState(ChatModel.STATE_MESSAGE_DELIVERD);
            chatDeliveredListener.onMessageDelivered(chatModel, receiverId, false);

        }
    }

    /**
     * Receipts go out on resume only when the newest stored message for this receiver still awaits
     * one.
     */
    private void sendDelivery() {
        ChatModel chatModel = DataBaseManager.getInstance().getLastChatModel(receiverId);
        if (chatModel != null && chatModel.getState() == ChatModel.STATE_MESSAGE_DELIVERY_NOT_SENT) {
            sendDeliveryToOtherUser();
        }
    }

    /**
     * Empties the footer container while the container itself stays attached, so the count check
     * passes after initViews.
     */
    private void removeFooterView() {
        try {
            if (chatList.getFooterViewsCount() > 0) {
                try {
                    footerViewContainer.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the special package dialog unless isDialogShowed is set or the activity is finishing.
     */
    public void showChatPackageInStore() {
        try {
            if (!isDialogShowed) {
                if (!isFinishing())
                    DialogHelper.showSpecialPackageDialog(getSupportFragmentManager(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offers to delete the friend when the query returns 11 or 12 of up to 12 messages, none of
     * them sent from this side, the user has not answered and the status is friend. The loop stops
     * at the first sent message, which leaves the flag false.
     */
    private void checkMessageAndShowBlockUserFooter() {
        boolean shouldBlocked = false;
        try {
            List<ChatModel> chatModels = DataBaseManager.getInstance().getChatModelsLimited(receiverId, 12, 0);
            if (chatModels != null && chatModels.size() > 10) {
                for (ChatModel chatModel : chatModels) {
                    if (chatModel.getSentOrReceived() != ChatModel.SENT) {
                        shouldBlocked = true;
                    } else {
                        shouldBlocked = false;
                        break;
                    }
                }
            }
            if (shouldBlocked && !DataBaseManager.getInstance().isUserAnswered(receiverId) && friendShipStatus.equals("friend")) {
                try {
                    addDeleteOtherUserToFooter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the delete-friend card into the footer container and notifies the adapter so the
     * list remeasures. It then scrolls down, styles the card red, bounces it in over 600 ms and
     * wires its button to deleteFriendShip and its close button to removeFooterView.
     */
    private void addDeleteOtherUserToFooter() {
        removeFooterView();
        LayoutInflater inflater = (android.view.LayoutInflater) ChatDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.footer_layout, null);
        footerViewContainer.addView(footerView);
        synchronized (chatAdapter) {
            chatAdapter.notifyDataSetChanged();
        }
        smoothScrollMyListViewToBottom();
        final RelativeLayout parent = (RelativeLayout) footerView.findViewById(R.id.parent);
        TextView title = (TextView) footerView.findViewById(R.id.title);
        title.setText(getString(R.string.delete_friend));
        TextView titleIcon = (TextView) footerView.findViewById(R.id.title_icon);
        titleIcon.setText(getString(R.string.icon_material_friend));
        titleIcon.setTextColor(getResources().getColor(R.color.badge_red));
        TextView description = (TextView) footerView.findViewById(R.id.description);
        description.setText(getString(R.string.delete_user_footer_dialog));
        RelativeLayout button = (RelativeLayout) footerView.findViewById(R.id.button);
        ViewUtils.setBackground(getResources(), button, R.color.badge_red, R.drawable.special_chat_button_bg);
        // The card's parent view must have a GradientDrawable background for this cast; its stroke
        // is set to 1 dp in badge red.
        GradientDrawable gd = (GradientDrawable) parent.getBackground();
        gd.setStroke(GeneralHelper.dipToPx(getResources(), 1), getResources().getColor(R.color.badge_red));
        TextView btnTitle = (TextView) footerView.findViewById(R.id.txtFooterButtonTitle);
        TextView btnIcon = (TextView) footerView.findViewById(R.id.txtFooterButtonIcon);
        btnTitle.setText(getString(R.string.delete_friend));
        btnIcon.setText(getString(R.string.icon_material_friend));
        YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                parent.setVisibility(View.VISIBLE);
            }
        }).duration(600).playOn(parent);
        View btnRipple = footerView.findViewById(R.id.btnRipple);
        btnRipple.setOnClickListener(deleteFriendShipClickListener);
        FrameLayout footerCloseButton = (FrameLayout) footerView.findViewById(R.id.footer_closeButton);
        footerCloseButton.setVisibility(View.VISIBLE);
        footerCloseButton.setOnClickListener(view -> {
            removeFooterView();
        });
    }

    /**
     * Callback for incoming chat messages; userId is the sender and is compared with receiverId.
     */
    public interface MessageReceivedListener {
        void onMessageReceived(WsChat chat, int userId);
    }

    /**
     * Callback for delivery updates; userId is compared with receiverId, and isOtherUserPay
     * triggers the otherUserPaied toast.
     */
    public interface MessageDeliveryListener {
        void onMessageDelivered(ChatModel chatModel, int userId, boolean isOtherUserPay);
    }

    /**
     * Plays a 500 ms fade-out-down on the scroll icon after a 1000 ms delay and restarts from its
     * end listener until playAnimation becomes false.
     */
    private void setHeartBeatAnimation() {
        try {
            if (playAnimation) {
                YoYo.with(Techniques.FadeOutDown).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setHeartBeatAnimation();
                    }
                }).duration(500).delay(1000).playOn(scrollToBottomIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe dismissal that prints and swallows any exception from dismiss.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-button dialog whose left-button callback opens the other user's profile.
     */
    private void showNotFriendDialog() {
        DialogHelper.showOneBigButtonDialog(getSupportFragmentManager(),
                getString(R.string.not_friend_dialog_title),
                getString(R.string.not_friend_dialog_description),
                "", getString(R.string.not_friend_dialog_button),
                R.drawable.popup_btn_green_selector, true, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        showProfile();
                    }
                });
    }

    /**
     * Shows a loading dialog, then asks the server to unblock the receiver. On success the local
     * block flag is cleared, the status becomes not_friend, the unblock button hides and
     * FriendShipChangedEvent is posted. On failure only a toast appears and the status stays as it
     * was.
     */
    private void unBlockOtherUser() {
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().unBlockFriend(receiverId, new retrofit.Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    DataBaseManager.getInstance().blockUser(receiverId, false);
                    friendShipStatus = "not_friend";
                    removeFooterView();
                    btnChangeStatusUser.setVisibility(View.GONE);
                    EventBus.getDefault().post(new FriendShipChangedEvent("adv_search"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(ChatDetailActivity.this, getString(R.string.server_connecting_failed), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On success the friend is removed locally, the stored friend count drops by one and the
     * status becomes not_friend, so later sends are refused. The footer is then cleared and the
     * friend list adapter is asked to rebuild; on failure only a toast appears.
     */
    private void deleteFriendShip() {
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().deleteFriend(receiverId, new retrofit.Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    DataBaseManager.getInstance().deleteFriend(receiverId);
                    Profile profile = DataBaseManager.getInstance().getProfile();
                    profile.setFriendCount(profile.getFriendCount() - 1);
                    DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                    friendShipStatus = "not_friend";
                    dismissDialog(loadingDialog);
                    removeFooterView();
                    EventBus.getDefault().post(new RecreateAdapter(RecreateAdapter.FRIEND_LIST_ADAPTER));
                    Toaster.toast(ChatDetailActivity.this, getString(R.string.friend_deleted_successfully, receiverName), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(ChatDetailActivity.this, getString(R.string.server_connecting_failed), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads the whole conversation behind a loading dialog. Success replaces the local history
     * through createChatModel, while failure shows a toast and keeps whatever is stored.
     */
    private void getConversationMessage() {
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getChatApi().getConversationMessages(receiverId, new retrofit.Callback<List<Message>>() {
            @Override
            public void success(List<Message> messages, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    createChatModel(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(ChatDetailActivity.this, getString(R.string.server_connecting_failed), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each server message holds JSON that Gson parses into ChatRequestBody. A message whose
     * receiver is the other user is a sent message, marked delivered when read and successful
     * otherwise; anything else becomes a received message. conversationId ends up as the last
     * message's value.
     */
    private void createChatModel(List<Message> messages) {
        Gson personGson = new Gson();
        ChatRequestBody chatRequestBody;
        List<ChatModel> chatModels = new ArrayList<ChatModel>();
        for (Message message : messages) {
            conversationId = message.getConversationId();
            chatRequestBody = personGson.fromJson(message.getMessage(), ChatRequestBody.class);
            if (chatRequestBody.getRecieverId() == receiverId) {
                chatModels.add(ChatModel.createSentChat(receiverId, chatRequestBody.getWsChat().getMessage(), message.isRead() ? ChatModel.STATE_MESSAGE_DELIVERD : ChatModel.STATE_SUCCESSFULL, chatRequestBody.getWsChat().getSentDate()));
            } else {
                chatModels.add(ChatModel.createReceivedChat(receiverId, chatRequestBody.getWsChat().getId(), chatRequestBody.getWsChat().getMessage(), chatRequestBody.getWsChat().getSentDate()));
            }
        }
        // Local history for this user is wiped and replaced, and the adapter is refilled, so an
        // empty list clears both while conversationId keeps its earlier value.
        DataBaseManager.getInstance().clearUserHistory(receiverId);
        DataBaseManager.getInstance().insertChatModels(chatModels);
        chatAdapter.clearArrays();
        chatAdapter.addNewMessages(chatModels);
        chatList.setSmoothScrollbarEnabled(true);
        scrollMyListToButton();
        updateConversationDetail(otherUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5788 goes to the purchase helper; if the helper does not handle the
        // result, super.onActivityResult runs a second time.
        if (requestCode == 5788)
            try {
                if (!PurchaseHandler.getInstance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Logger.d("onActivityResult handled by IABUtil.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private boolean checkChatModelNullable(ChatModel chatModel) {
        return chatModel == null;
    }
}
