/*
 * Drives sign-in in two ways: by phone with an SMS token, or by Google account. onCreate builds
 * the Google client and toolbar and shows the chooser fragment; the fragments then call back into
 * showPhoneLoginFragment, showChooseGoogleAccount or checkUserExistance. A Google result is
 * handled in onActivityResult, which stores the account's id, token and name in fields before
 * checkUserExistance reads them. An existing user is registered at once with blank details, while
 * a 404 first opens a dialog to collect them. On server success, processAfterLogin saves the
 * profile, friends and bought items, opens MainActivity and finishes. One loadingDialog field is
 * shared by every request, and onPause or the callbacks dismiss it.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.LoginResponse;
import ir.pellavo.model.rest.SearchUserSerializer;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.service.firebase.MyFirebaseInstanceIDService;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.CompleteInfoDialogListener;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.fragment.ChooseLoginFragment;
import ir.pellavo.ui.fragment.PhoneLoginFragment;
import ir.pellavo.ui.fragment.SwitchableFragment;
import ir.pellavo.util.Base64;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseAppCompatActivity {

    public static final String GOOGLE_LOGIN_FAILED = "google login failed";

    /**
     * Request code passed to startActivityForResult for the Google sign-in screen and matched
     * again in onActivityResult.
     */
    private final int GOOGLE_LOGIN_RESULT_CODE = 1252;
    private final int DEFAULT_COIN = 20;
    private final int DEFAULT_COIN_INVITED = 40;
    /**
     * Both flags are only written through their setters or declarations, and neither is read
     * anywhere in this class.
     */
    private boolean isContainLocation = false;
    private boolean isGPSPromoted = false;
    public boolean gmailRequestSend = false;
    /**
     * While true, showLoadingDialog does nothing, so no spinner can cover a Google Play services
     * dialog.
     */
    public boolean isPlayServiceDialogShowed = false;

    public void setPlayServiceDialogShowed(boolean playServiceDialogShowed) {
        isPlayServiceDialogShowed = playServiceDialogShowed;
    }

    private boolean chooseLoginVisible = false;

    public static final String EXTRA_GOOGLE_LOGIN = "googleLogin";

    public static final int REQUEST_CODE_REGISTER = 10;
    /**
     * Derived request codes: 10 + 85 = 95 and 10 + 75 = 85.
     */
    public static final int REQUEST_CODE_REGISTER_FROM_ZARRABKHUNE = REQUEST_CODE_REGISTER + 85;
    public static final int REQUEST_CODE_REGISTER_FROM_STORE = REQUEST_CODE_REGISTER + 75;
    public static final int RESULT_CODE_INVITED_SUCCESS = 9585;
    /**
     * Always one above the success code: 9585 + 1 = 9586.
     */
    public static final int RESULT_CODE_INVITED_FAILED = RESULT_CODE_INVITED_SUCCESS + 1;

    private GoogleApiClient mGoogleApiClient;
    private DialogFragment loadingDialog;
    private String googleProfileId;
    private Location userLocation;
    private String googleToken, googleFullName, state, town, tempStateName, tempTownName, gmailLoginMail;
    private TextView toolbarTitle;
    public TextView backIcon;

    public static final int LOGIN_WITH_GOOGLE = 21221;
    public static final int LOGIN_WITH_PHONE = 23344;

    public static final String EXTRA_INVITE_KEY = "inviteKey";

    /**
     * Twenty strings: the Persian digits zero to nine, then the ASCII digits zero to nine. Index i
     * and index i + 10 hold the same digit value, for example 3 and 13.
     */
    public static String[] numbers = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * The boolean is read once by showChooseLoginFragment, which then removes it from the intent.
     */
    public static Intent createIntent(Context context, boolean googleLogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_GOOGLE_LOGIN, googleLogin);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        setContentView(R.layout.activity_login);

        initializeGoogleApi(false);
        initToolbar();
        showChooseLoginFragment();
    }

    private void initToolbar() {
        Toolbar mMainToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        mMainToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(mMainToolbar);

        toolbarTitle = (TextView) mMainToolbar.findViewById(R.id.activityTitle);
        toolbarTitle.setText(getString(R.string.login));

        backIcon = (TextView) mMainToolbar.findViewById(R.id.backBtn);
        backIcon.setVisibility(View.VISIBLE);
        mMainToolbar.findViewById(R.id.questionBtn).setVisibility(View.GONE);
        // Routes the toolbar back button through onBackPressed, so it follows the same
        // chooser-or-finish rule as the hardware key.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void setToolbarTitle(String titleRes) {
        toolbarTitle.setText(titleRes);
    }

    private void showChooseLoginFragment() {
        chooseLoginVisible = true;
        setToolbarTitle(getString(R.string.login));
        ChooseLoginFragment chooseLoginFragment = new ChooseLoginFragment();
        // Only the first chooser opens the Google sign-in by itself, when the intent asks for it.
        chooseLoginFragment.setShowGoogleLogin(getIntent().getBooleanExtra(EXTRA_GOOGLE_LOGIN, false));
        // Removing the extra means the chooser shown later from onBackPressed or a dismissed info
        // dialog does not open Google sign-in again.
        getIntent().removeExtra(EXTRA_GOOGLE_LOGIN);
        showFragment(chooseLoginFragment, true, true, true);
    }

    public void showPhoneLoginFragment() {
        chooseLoginVisible = false;
        showFragment(new PhoneLoginFragment(), true, true, true);
        setToolbarTitle(getString(R.string.loginTosystem));
    }

    /**
     * Every fragment passed in must implement SwitchableFragment, because its getNameRes value is
     * cast out and used as both the back-stack name and the fragment tag. The result is always
     * true.
     */
    public boolean showFragment(Fragment fragment, boolean addToBackStack, Boolean reverse, boolean clear) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(((SwitchableFragment) fragment).getNameRes());
        }
        if (clear) {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack only queues a pop, so the entry count does not change inside the loop,
            // and one pop is queued for each current entry.
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
        }
        // reverse is a boxed Boolean and is unboxed here: true gives the vertical slide used by
        // the chooser and phone screens, false the horizontal slide.
        if (reverse) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_back_to_bottom);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
        }

        fragmentTransaction.replace(R.id.content_frame, fragment, ((SwitchableFragment) fragment).getNameRes());
        try {
            // commitAllowingStateLoss lets the replace go through even after the state is saved,
            // as can happen when a network callback or a dialog triggers it late. Any exception is
            // printed and not rethrown.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * A successful reply means the account already exists, so login goes ahead at once with empty
     * names, place and invite code and zero sex and age. For Google, username is the e-mail, and
     * the token and profile id come from the fields set in handleGoogleLoginResult. smsToken is
     * used only for phone login.
     */
    public void checkUserExistance(final int loginType, final String username, final String smsToken) {
        loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        ServiceHelper.getInstance().checkUserExists(username, new Callback<retrofit.client.Response>() {
            @Override
            public void success(Response response, retrofit.client.Response response2) {
                try {
                    dismissDialog(loadingDialog);
                    if (loginType == LOGIN_WITH_GOOGLE) {
                        loginWithGoogle(username, googleToken, "", "", "", "", 0, 0, "", googleProfileId, "");
                    } else {
                        loginWithPhone(smsToken, username, "", 0, 0, "", "", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    // Only a 404 is read as a new user who must fill in the info dialog. Any other
                    // failure only shows a connection message and leaves the user on the current
                    // screen.
                    if (RetrofitErrorHandler.isNotFoundError(error)) {
                        showCompleteInfoDialog(loginType, username, smsToken);
                    } else {
                        Toaster.toast(LoginActivity.this, LoginActivity.this.getString(R.string.server_connecting_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * After the dialog is confirmed, the flow goes back into the same login call chosen by
     * loginType. Dismissing the dialog resets the screen to the login chooser.
     */
    private void showCompleteInfoDialog(final int loginType, final String username, final String smsToken) {
        DialogHelper.showCompleteInfoDialog(getSupportFragmentManager(), loginType, new CompleteInfoDialogListener() {
            @Override
            public void onLocationButtonClicked() {
            }

            @Override
            public void onConfirmButtonClicked(final String displayName, String age, int sex,
                                               String stateName, String townName, String customEditRegistrationText) {
                int intAge;
                // The age text falls back to 0 if it does not parse, for example an empty field or
                // "abc". processAfterLogin then skips ages that are not positive.
                try {
                    intAge = Integer.parseInt(age);
                } catch (NumberFormatException e) {
                    intAge = 0;
                    e.printStackTrace();
                }

                switch (loginType) {
                    case LoginActivity.LOGIN_WITH_PHONE:
                        loginWithPhone(smsToken, username, displayName, sex, intAge, stateName, townName, customEditRegistrationText);
                        break;
                    case LoginActivity.LOGIN_WITH_GOOGLE:
                        // For Google, the name comes from the stored googleFullName, not from the
                        // displayName typed in the dialog. The last name and distributor name are
                        // sent empty.
                        loginWithGoogle(username, googleToken, googleFullName, "", stateName, townName, sex, intAge, "", googleProfileId, customEditRegistrationText);
                        break;
                }
            }

            @Override
            public void onDismissed() {
                showChooseLoginFragment();
            }
        });
    }


    private void loginWithPhone(String smsToken, final String phoneNumber, final String displayName, int sex, int age
            , String stateName, String townName, String invitationCode) {
        showLoadingDialog();
        AppData appData = AppData.getInstance();
        AppData callbackValue = appData.getAppData();
        // The locally stored profile gets the default nickname before the request is sent,
        // whatever the outcome.
        DataBaseManager.getInstance().getProfile().setNickName(getString(R.string.defultNickName));
        // The app data is marked version 3 and then encrypted into the appInfo string sent with
        // the request.
        callbackValue.setVer(3);
        String appInfo = appData.getEncryptedAppData(callbackValue);


        String trimmedRegCode = "";
        try {
            // Drops the first six characters of the invite code. For a nine-character code, only
            // characters seven to nine are sent. A code shorter than six, or null, throws, and the
            // catch leaves the empty string.
            trimmedRegCode = invitationCode.substring(6, invitationCode.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The phone number is passed twice, once for each of the first two phone-number
        // parameters. The guest coin and rate from preferences go along as well.
        ServiceHelper.getInstance().registerWithPhone(smsToken, phoneNumber, phoneNumber,
                displayName, sex, age, PreferenceHandler.getGuestCoin(this),
                PreferenceHandler.getGuestRate(this), appInfo, stateName, townName, GeneralHelper.getAppVersionName(), trimmedRegCode, new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse result, retrofit.client.Response response) {
                        dismissDialog(loadingDialog);
                        // The old profile row is cleared before processAfterLogin inserts the new
                        // one. Bought items, token and ultimate-play data are copied from the
                        // wrapper response into the user, because processAfterLogin reads them
                        // only from the user object.
                        DataBaseManager.getInstance().clearTable(Profile.class);
                        result.user.setBoughtItems(result.getBoughtItems());
                        result.user.setToken(result.token);
                        result.user.setUltimateResponse(result.getUltimatePlay());
                        processAfterLogin(result.user);
                        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());
                        Toaster.toast(LoginActivity.this, R.string.registerSuccessful);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dismissLoadingDialog();
                        // A 403 or a 404 both mean the SMS code was not accepted. Any other error
                        // is reported as a connection failure.
                        if (RetrofitErrorHandler.isForbiddenError(error) || RetrofitErrorHandler.isNotFoundError(error)) {
                            Toaster.toast(LoginActivity.this, LoginActivity.this.getString(R.string.login_code_error));

                        } else {
                            Toaster.toast(LoginActivity.this, LoginActivity.this.getString(R.string.server_connecting_failed));
                        }
                    }
                });
    }

    /**
     * The options ask for an ID token for the web client id in resources, plus the e-mail. When
     * showChooseAccount is true, connecting opens the account picker and a suspended connection
     * runs the Play services check. Both calls in this class pass false, so the picker is opened
     * through showChooseGoogleAccount instead. Each call replaces mGoogleApiClient with a new
     * client.
     */
    private void initializeGoogleApi(final boolean showChooseAccount) {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        try {
                            if (showChooseAccount) {
                                showChooseGoogleAccount();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        try {
                            if (showChooseAccount) {
                                checkPlayService();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();

    }

    /**
     * Uses the current mGoogleApiClient. The result comes back to onActivityResult under
     * GOOGLE_LOGIN_RESULT_CODE.
     */
    public void showChooseGoogleAccount() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, GOOGLE_LOGIN_RESULT_CODE);
    }

    private void handleGoogleLoginResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Sign-in counts only when an ID token is present, because that token is what
            // loginWithGoogle sends to the server. Without one, the flow goes to checkPlayService
            // to explain the failure instead.
            if (!TextUtils.isEmpty(acct.getIdToken())) {
                dismissLoadingDialog();
                googleProfileId = acct.getId();
                googleToken = acct.getIdToken();
                googleFullName = acct.getDisplayName();
                gmailLoginMail = acct.getEmail();
                checkUserExistance(LOGIN_WITH_GOOGLE, gmailLoginMail, "");
            } else {
                dismissLoadingDialog();
                checkPlayService();
            }
        } else {
            dismissLoadingDialog();
            checkPlayService();
        }
    }

    private void checkPlayService() {
        // The availability status picks the message. SIGN_IN_REQUIRED asks the user to sign in to
        // a Google account, and NETWORK_ERROR gives a retry toast. Missing, invalid or unavailable
        // services, and updating services, offer a dialog that opens the Play services update.
        switch (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getApplicationContext())) {
            case ConnectionResult.SIGN_IN_REQUIRED:
                DialogHelper.showDialog(getSupportFragmentManager(), null, getString(R.string.register_google),
                        getString(R.string.signInGoogleAccount), "", getString(R.string.ok), null, true, false, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                            }
                        });
                break;
            case ConnectionResult.NETWORK_ERROR:
                Toaster.toast(this, getString(R.string.checkInternetConnectionAndRetry));
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.API_UNAVAILABLE:
                DialogHelper.showDialog(getSupportFragmentManager(), null, getString(R.string.register_google),
                        getString(R.string.installGooglePlayServiceApp), "", getString(R.string.installGooglePlayService), null, true, false, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                IntentHelper.updateGooglePlayService(LoginActivity.this);
                            }
                        });
                break;
            case ConnectionResult.SERVICE_UPDATING:
                DialogHelper.showDialog(getSupportFragmentManager(), null, getString(R.string.register_google),
                        getString(R.string.updateGooglePlayServiceApp), "", getString(R.string.updateGooglePlayService), null, true, false, new DialogButtonsClickListenerAdapter() {
                            @Override
                            public void onLeftButtonClick() {
                                IntentHelper.updateGooglePlayService(LoginActivity.this);
                            }
                        });
                break;
            // Reached for every other status, including success. If the Google Play services
            // package is installed, a generic error toast is shown and the client is rebuilt.
            // Otherwise the install dialog is shown.
            default:
                if (GeneralHelper.isAppInstalled(LoginActivity.this, "com.google.android.gms")) {
                    Toaster.toast(LoginActivity.this, getString(R.string.login_activity_gLogin_error));
                    initializeGoogleApi(false);
                } else
                    DialogHelper.showDialog(getSupportFragmentManager(), null, getString(R.string.register_google),
                            getString(R.string.installGooglePlayServiceApp), "", getString(R.string.installGooglePlayService), null, true, false, new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onLeftButtonClick() {
                                    IntentHelper.updateGooglePlayService(LoginActivity.this);
                                }
                            });
        }
    }

    private void loginWithGoogle(String email, String token, String firstName, String lastName, String stateName, String townName, int sex, int age, String distributerName, String googleId, String customEditRegistrationText) {
        showLoadingDialog();
        AppData appData = AppData.getInstance();
        AppData callbackValue = appData.getAppData();
        callbackValue.setVer(3);
        String appInfo = appData.getEncryptedAppData(callbackValue);

        String trimmedRegCode = "";
        try {
            // Same six-character trim as in loginWithPhone: a short or null code leaves the empty
            // string.
            trimmedRegCode = customEditRegistrationText.substring(6, customEditRegistrationText.length());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The location is sent as "lat,lng", or as an empty string when no location is set. An
        // empty string also fills one unnamed parameter between distributerName and googleId.
        ServiceHelper.getInstance().registerWithGoogle(email, token, firstName, lastName, stateName, townName, getLocationCoordinate()
                , sex, age, PreferenceHandler.getGuestCoin(this),
                PreferenceHandler.getGuestRate(this), distributerName, "", googleId, trimmedRegCode, appInfo, GeneralHelper.getAppVersionName(), new Callback<UserSerializer>() {
                    @Override
                    public void success(UserSerializer userSerializer, retrofit.client.Response response) {
                        dismissDialog(loadingDialog);
                        DataBaseManager.getInstance().clearTable(Profile.class);
                        processAfterLogin(userSerializer);
                        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());
                        Toaster.toast(LoginActivity.this, R.string.registerSuccessful);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            dismissLoadingDialog();
                            // A duplicate-user error shows the user_is_disabled message for
                            // longer. Every failure clears gmailRequestSend.
                            if (RetrofitErrorHandler.isDuplicateUserError(error)) {
                                Toaster.toast(LoginActivity.this, getString(R.string.user_is_disabled), Toast.LENGTH_LONG);
                            } else {
                                Toaster.toast(LoginActivity.this, getString(R.string.googleConnectError), Toast.LENGTH_LONG);
                            }
                            gmailRequestSend = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Builds "latitude,longitude", for example 35.7 and 51.4 give "35.7,51.4". A null userLocation
     * throws inside the try and leaves "".
     */
    private String getLocationCoordinate() {
        String coordinate = "";
        try {
            coordinate = userLocation.getLatitude() + "," + userLocation.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coordinate;
    }

    /**
     * Copies the server user into a new Profile and stores it, replaces the AppData singleton with
     * the data sent from the server, saves friends and bought items, then opens MainActivity and
     * finishes this activity. The callers that run this have already cleared the Profile table.
     */
    private void processAfterLogin(UserSerializer userSerializer) {
        Profile mProfile = new Profile();
        mProfile.initToken(userSerializer.getToken());
        mProfile.setId(userSerializer.getId());
        if (!TextUtils.isEmpty(userSerializer.getAvatarLink())) {
            // A link whose first character is "h", as an absolute http address has, is kept as it
            // is. Any other link, such as a relative file name, gets UserPicture.PREFIX in front.
            mProfile.setAvatarLink(userSerializer.getAvatarLink().substring(0, 1).equals("h") ?
                    userSerializer.getAvatarLink() : UserPicture.PREFIX + userSerializer.getAvatarLink());
        }
        mProfile.setName(userSerializer.getFirstName());
        mProfile.setName(userSerializer.getLastName());
        mProfile.setDisplayName(userSerializer.getFullName());
        mProfile.setUsername(userSerializer.getUsername());
        // Sex and age are set only when positive, so a zero sent for an unknown value leaves the
        // Profile default.
        if (userSerializer.getSex() > 0) {
            mProfile.setSex(userSerializer.getSex());
        }
        if (userSerializer.getAge() > 0) {
            mProfile.setAge(userSerializer.getAge());
        }
        try {
            mProfile.setCoin(userSerializer.getOnlyCoin());
            // The invited coin replaces the normal coin only when the invite status is exactly
            // "Succesfully", spelled as the server sends it, and the coin is above zero. For
            // example, onlyCoin 20 with invitedCoin 40 stores 40, and invitedCoin 0 keeps 20.
            if (!TextUtils.isEmpty(userSerializer.getInvited()) && userSerializer.getInvited().equals("Succesfully")) {
                if (userSerializer.getInvitedCoin() > 0) {
                    mProfile.setCoin(userSerializer.getInvitedCoin());
                }
            }
            mProfile.setTimedCoin(userSerializer.getTimedCoin());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(userSerializer.getStateCode()))
            mProfile.setStateCode(userSerializer.getStateCode());

        try {
            // A missing ultimate-play response throws here. The catch then skips both preferences
            // and the time left, leaving their old values.
            PreferenceHandler.setUltimateTime(this, userSerializer.getUltimateResponse().getTotalTime());
            PreferenceHandler.setUltimateCoin(this, userSerializer.getUltimateResponse().getCost());

            mProfile.setUltimatePlayTimeLeft(userSerializer.getUltimateResponse().getTimeLeft());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mProfile.setTown(userSerializer.getTownName());

        mProfile.setEmail(userSerializer.getUsername());
        mProfile.setChatCount(userSerializer.getChatCount());
        mProfile.setHelpCount(userSerializer.getHelpCount());
        mProfile.setFriendCount(userSerializer.getFriendCount());
        mProfile.setFriendRequestCount(userSerializer.getFriendRequestCount());
        // Match, win and lose counts are stored only in their EncodeUtils-encoded form.
        mProfile.seteMatchCount(EncodeUtils.encodeNumber(userSerializer.getMatchCount()));
        mProfile.seteWinCount(EncodeUtils.encodeNumber(userSerializer.getWinCount()));
        mProfile.seteLoseCount(EncodeUtils.encodeNumber(userSerializer.getLooseCount()));
        mProfile.setUserAchievements(userSerializer.getAchievement());
        mProfile.setAchievementsCount(userSerializer.getAchievementsCount());
        try {
            mProfile.setRate(userSerializer.getRate());
            mProfile.setRank(userSerializer.getRank());
            // The level is worked out from the rate just stored, so it must run after setRate.
            mProfile.setLevel(Profile.getLevel(mProfile.getRate()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProfile.setGoldenPackageTimeLeft(userSerializer.getGoldenPackageTime());
        mProfile.setDailyPrizeTimeLeft(userSerializer.getDailyPrizeTime());

        if (userSerializer.getLastFriends() != null && userSerializer.getLastFriends().size() > 0) {
            List<Friend> friends = new ArrayList<>();
            for (SearchUserSerializer friend : userSerializer.getLastFriends()) {
                friends.add(new Friend(friend.getUserId(), friend.getFullName(), friend.getAvatarLink(), friend.getLocation(), friend.getAge(), friend.getSex()));
            }
            DataBaseManager.getInstance().insertFriends(friends);
        }

        try {
            // The server's app-data string is corrected by AppData.getCorrectAppData,
            // Base64-decoded and parsed as JSON into a new AppData singleton, and the raw string
            // is kept on the profile. If any step throws, the earlier singleton is stored instead.
            AppData.getInstance().setAppData(new Gson().fromJson(
                    Base64.decode(AppData.getCorrectAppData((userSerializer.getAppDataString()))), AppData.class));
            mProfile.appData = userSerializer.getAppDataString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mProfile.setAppData(AppData.getInstance());
        DataBaseManager.getInstance().insertProfile(mProfile);
        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());

        Toaster.toast(LoginActivity.this, R.string.loginSuccessful, Toast.LENGTH_SHORT);
        // store bought items with absolute expiry times
        if (userSerializer.getBoughtItems() != null && userSerializer.getBoughtItems().size() > 0) {
            for (BoughtItem item : userSerializer.getBoughtItems()) {
                // The server sends a remaining lifetime in seconds, which is turned into an
                // absolute time in milliseconds. For example, at now = 1,000,000 ms an expiry of
                // 3600 becomes 1,000,000 + 3,600,000 = 4,600,000.
                item.setExpireTime(System.currentTimeMillis() + item.getExpireTime() * 1000L);
            }
            DataBaseManager.getInstance().insertBoughtItems(userSerializer.getBoughtItems());
        }
        MyFirebaseInstanceIDService.checkAndUpdateProfile();

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity is started with the "showMYProfile" action, and this activity finishes, so
        // back does not return to login. The caller's success callback still runs its own lines
        // after this.
        intent.setAction("showMYProfile");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        // A spinner left open by an unfinished request is closed whenever the activity pauses, for
        // example while the Google sign-in screen is in front.
        dismissLoadingDialog();
        super.onPause();
    }

    /**
     * Each call replaces loadingDialog, so only the most recently shown spinner can be dismissed
     * later.
     */
    public void showLoadingDialog() {
        try {
            if (!isPlayServiceDialogShowed)
                loadingDialog = DialogHelper.showLoadingDialog(getSupportFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingDialog() {
        dismissDialog(loadingDialog);
    }


    /**
     * Null is allowed, for when no spinner was ever shown. A failing dismiss, for example after
     * state is saved, is printed and ignored.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A spinner is shown while the result is handled. handleGoogleLoginResult dismisses it on
        // every branch before calling the server or the Play services check.
        if (requestCode == GOOGLE_LOGIN_RESULT_CODE) {
            showLoadingDialog();
            handleGoogleLoginResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }

    }

    @Override
    public void onBackPressed() {
        // The fragment back stack is not used here. Any screen other than the chooser returns to
        // the chooser, and from the chooser the activity ends with RESULT_CANCELED.
        if (!chooseLoginVisible) {
            showChooseLoginFragment();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void setState(String state) {
        try {
            // The state is stored Base64-encoded, while the town below is stored as given. An
            // encoding failure is printed and leaves the previous value.
            this.state = Base64.encode(state);
        } catch (Exception he) {
            he.printStackTrace();
        }
    }

    public void setTown(String selectedForTownId) {
        this.town = selectedForTownId;
    }

    @Override
    public void finish() {
        super.finish();
        MediaHelper.getInstance().release();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
    }


}
