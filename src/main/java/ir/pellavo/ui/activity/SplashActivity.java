/*
 * Runs the app's startup screen: it plays a timed logo animation while a chain of network calls
 * checks for a forced update, the phone-state permission, operator subscription and login, and
 * then downloads and stores the user's startup data. Control passes from loadData through
 * checkForceUpdate, checkPhoneStatePermission and checkVasAuthenticate, then through
 * checkUserExistance, vasLogin, processAfterLogin, getUserFullData, getCities and getPrimaryData,
 * and ends in startMainActivity. Each step starts the next from inside its network callback, so
 * the order is fixed by the callbacks. Failures lead to retry dialogs that call loadData again, or
 * to a logout that also restarts at loadData. The animation and the data chain run in parallel and
 * meet at the isAnimationsFinished flag, which startMainActivity waits for.
 */
package ir.pellavo.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.Vas3gApplication;
import com.zalsavik.vas3gapi.callback.AuthenticationCallback;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ForceUpdateCallback;
import com.zalsavik.vas3gapi.callback.InvitationLinkCallback;
import com.zalsavik.vas3gapi.callback.MessageCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.ForceUpdate;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.zalsavik.vas3gapi.entity.Vas3gService;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.helper.PermissionHelper;
import ir.pellavo.model.db.AppInfo;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.CityModel;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.LoginResponse;
import ir.pellavo.model.rest.SearchUserSerializer;
import ir.pellavo.model.rest.SliderPosts;
import ir.pellavo.model.rest.SplashResponse;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.StoreItemsResponse;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ThreeButtonClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseAppCompatActivity {


    /**
     * Error code in the splash reply that handleErrorCode matches with equals before it opens the
     * date-settings dialog.
     */
    private final String TIME_ERROR = "time";
    /**
     * Key sent with every splash data request in getUserFullData.
     */
    private static final String INFO_KEY = "info_farsi";
    /**
     * Set while one of the exit/retry dialogs is on screen, so showDialog and showServerFailDialog
     * open at most one at a time; either button clears it again.
     */
    private boolean isDialogUp = false;
    /**
     * Body and title of the offline dialog; set in findViews and set again in onOffline before the
     * dialog opens.
     */
    private String updateDesc;
    private String title = "";
    /**
     * Counts retries of getCities(SplashResponse). It is only ever incremented, so once three
     * retries are used, every later failure in this activity goes straight to checkInternet.
     */
    private int getCityRetryCount = 0;
    private TextView versionName, copyRightText;
    /**
     * Snapshot of the stored categories, taken by clearCategories just before the table is
     * emptied, so getPackages can tag categories that were not there before.
     */
    private List<Category> oldCategories;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * onDestroy removes everything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Becomes true one second after the last animation ends; startMainActivity polls it so the
     * main screen never opens over an unfinished animation.
     */
    private boolean isAnimationsFinished = false;
    private ImageView splashBg;
    private ImageView splashLogoBg;
    private ImageView splashLogo;

    private RelativeLayout container;
    /**
     * Dialog reported through EventBus while it could not be shown; showLostDialogIfAny shows it
     * on the next resume.
     */
    private DialogLostEvent dialogLostEvent;

    private Vas3G vas3G;
    private Vas3G.Page page;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Application application = getApplication();
        if (application instanceof Vas3gApplication) {
            // The Vas3G client comes from the application object, and every subscription, invite,
            // reward and message call here goes through it, so the app class must implement
            // Vas3gApplication.
            vas3G = ((Vas3gApplication) application).vas3G();
        } else {
            throw new RuntimeException("Your app must implement Vas3gApplication");
        }
        page = Vas3G.Page.ActivationPage;

        // make sure the screen is not kept on
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // remove the title bar and set full screen
        // view
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /*
         * if started again from the launcher while not being the task root,
         * just close this instance
         */
        try {
            // This check runs before setContentView and EventBus registration, so the early finish
            // leaves no views or subscriptions behind.
            if (!isTaskRoot()) {
                if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null
                        && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // all is ok setContent
        setContentView(R.layout.activity_splash);

        // Registered so onDialogLost can receive DialogLostEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // Flips the slider load flag on every launch, so it alternates between true and false from
        // one start to the next.
        if (PreferenceHandler.getSliderLoadFlag(this))
            PreferenceHandler.updateSliderLoadFlag(this, false);
        else
            PreferenceHandler.updateSliderLoadFlag(this, true);

        // findViews also starts the animation, the city prefetch and the whole startup chain, so
        // it must run after setContentView.
        findViews();
        CacheHelper.getInstance().clearAllCachedNotification(this);
        CacheHelper.getInstance().setRandomUsers(this, new ArrayList<>());

        PreferenceHandler.setAllowMainSoundPlayed(this, false);

        PreferenceHandler.setGetTown(this, true);

        PreferenceHandler.setSenderUserId(this, -1);
    }


    /**
     * Besides binding views, this sets the default offline dialog text and then starts three
     * independent things: the logo animation, a one-shot city prefetch and the main chain through
     * loadData.
     */
    private void findViews() {
        container = (RelativeLayout) findViewById(R.id.contents);
        splashBg = (ImageView) findViewById(R.id.splash_bg);
        splashLogoBg = (ImageView) findViewById(R.id.splash_logo_bg);
        splashLogo = (ImageView) findViewById(R.id.splash_logo);
        copyRightText = (TextView) findViewById(R.id.copyRightText);
        versionName = (TextView) findViewById(R.id.versionNameText);
        versionName.setText("v " + GeneralHelper.getAppVersionName());
        versionName.setBackgroundResource(R.drawable.rectangle_black_trans_round_full);
        updateDesc = getString(R.string.checkInternetConnectionAndRetry);
        title = (getString(R.string.notOnline));
        setLogoAnimations();
        getCities();
        loadData();
    }


    /**
     * Single entry point of the startup chain. The retry dialogs, the offline retry and logOut all
     * call it, so a retry repeats the whole sequence from the force-update check.
     */
    private void loadData() {
        checkForceUpdate();
    }

    /**
     * Only a successful reply moves the flow forward. A failed connection or an empty reply runs
     * the internet check, whose dialogs retry loadData(). The other callbacks do nothing, so the
     * splash stays as it is.
     */
    private void checkForceUpdate() {
        // The phone's unique key identifies the device to the update service; this key is built
        // again for every later Vas3G call.
        vas3G.api().needsForceUpdate(GeneralHelper.createPhoneUniqueKey(), null,
                new ForceUpdateCallback() {
                    @Override
                    public void success(boolean needsUpdate, ForceUpdate forceUpdate) {

                        Logger.d("Update", "need update" + " : " + needsUpdate);

                        // When an update is required, only the update dialog is shown and the
                        // chain stops until the user follows the download link.
                        if (needsUpdate)
                            showUpdateDialog(forceUpdate.getMessageTitle(), forceUpdate.getNotificationMessage(), forceUpdate.getUrl());
                        else {
                            // we dont need update
                            checkPhoneStatePermission();
                        }
                    }

                    @Override
                    public void connectionFailed() {
                        checkInternet();
                    }

                    @Override
                    public void nullResponse() {
                        checkInternet();
                    }

                    @Override
                    public void permissionDenied(ForceUpdate message) {

                    }

                    @Override
                    public void unExpectedError(String description, ForceUpdate message) {

                    }

                    @Override
                    public void unknownService(ForceUpdate message) {

                    }
                });
    }

    /**
     * With the permission already granted, this goes straight on to authentication. Otherwise it
     * explains the request first. Its confirm button asks the system for the permission, and the
     * answer arrives in onRequestPermissionsResult. Closing the dialog ends the activity. If
     * showing the dialog throws, the exception is printed and the chain does not continue.
     */
    public void checkPhoneStatePermission() {

        if (!PermissionHelper.getInstance().isPhoneStatePermissionGranted(this)) {

            try {

                DialogHelper.showDialog(getSupportFragmentManager(),
                        R.string.phone_permission_dialog_title,
                        R.string.phone_permission_dialog_desc,
                        getString(R.string.icon_cartooni_mobile),
                        R.string.ok,
                        R.drawable.popup_btn_green_selector,
                        null,
                        R.drawable.popup_btn_gray_selector, true,
                        false, new DialogButtonsClickListenerAdapter() {

                            @Override
                            public void onLeftButtonClick() {

                                //get permission
                                PermissionHelper.getInstance().requestPhoneStatePermissions(
                                        SplashActivity.this);
                            }

                            @Override
                            public void onCloseButtonClick() {
                                finish();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            checkVasAuthenticate();
        }
    }

//region Permission methods
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // request code of the phone state permission request
        if (requestCode == 25783) {

            // An empty grantResults array, as returned when the request is cancelled, counts as a
            // denial and shows the dialog again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                checkVasAuthenticate();

            } else {
                try {
                    // The denial dialog loops: yes asks again and leads back here, while close
                    // finishes the activity, so the chain goes on only once the permission is
                    // granted.
                    DialogHelper.showDialog(getSupportFragmentManager(),
                            R.string.phone_permission_dialog_title,
                            R.string.phone_permission_dialog_desc,
                            getString(R.string.icon_cartooni_exit),
                            R.string.yes,
                            R.drawable.popup_btn_gray_selector,
                            R.string.no,
                            R.drawable.popup_btn_green_selector, true,
                            false, new DialogButtonsClickListenerAdapter() {

                                @Override
                                public void onLeftButtonClick() {
                                    //get permission
                                    PermissionHelper.getInstance().requestPhoneStatePermissions(
                                            SplashActivity.this);
                                }

                                @Override
                                public void onCloseButtonClick() {
                                    finish();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Results for other request codes go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
//endregion

    private void checkInternet() {
        // Decides which dialog a failed call leads to: with network access the server is blamed,
        // without it the offline dialog is shown. Both retry through loadData.
        GeneralHelper.checkInternet(startupCheckConnectionListener);
    }

    /**
     * Starts the animation sequence after 1200 ms. Each stage starts the next when it ends: logo
     * background (700 ms), logo (700 ms), background (1000 ms), then a 1000 ms wait. The flag is
     * set about 4.6 seconds after findViews at the earliest.
     */
    private void setLogoAnimations() {
        this.container.postDelayed(
                () -> SplashActivity.this.showLogoBg()
                , 1200);
    }

    private void showLogoBg() {
        // The sound and the visibility change happen when the animation starts, so the view is
        // hidden until it begins to bounce in.
        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
                splashLogoBg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showLogo();
            }
        }).duration(700).playOn(splashLogoBg);
    }

    private void showLogo() {
        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
                splashLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showAvatars();
            }
        }).duration(700).playOn(splashLogo);
    }

    private void showAvatars() {
        YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                MediaHelper.getInstance().playSoundEffect(R.raw.logo, false);
                splashBg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The extra second lets the last frame stay visible before startMainActivity is
                // allowed to leave.
                handler.postDelayed(() -> {
                    isAnimationsFinished = true;
                }, 1000);

            }
        }).duration(1000).playOn(splashBg);

    }

    /**
     * Every caller ends up here. While the animation flag is false, the method reposts itself
     * every 50 ms with the same response. Once the flag is set, it forwards the current intent's
     * action and extras to MainActivity, adds the response's messages under "pulledMessages" when
     * there are any, and finishes the splash.
     */
    private void startMainActivity(SplashResponse splashResponse) {
        if (!isAnimationsFinished) {
            // These polls are queued on handler, so onDestroy removing its callbacks also stops a
            // pending start.
            handler.postDelayed(() -> startMainActivity(splashResponse), 50);
            return;
        }
        PreferenceHandler.setSplashViewed(this, true);
        Bundle extras = null;
        String action = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
            action = getIntent().getAction();
        }
        Intent intent = new Intent(SplashActivity.this,
                MainActivity.class);
        if (!TextUtils.isEmpty(action))
            intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (splashResponse != null && splashResponse.getMessage() != null)
            intent.putExtra("pulledMessages", (Serializable) splashResponse.getMessage());

        startActivity(intent);
        // No enter animation for the main screen; the splash fades out over it.
        overridePendingTransition(0, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Shows a dialog that was lost while the activity was in the background.
            showLostDialogIfAny();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes startMainActivity forward the newest action and extras
        // rather than those of the first launch.
        setIntent(intent);

    }

    /**
     * Requests the store items first, in every case, and then branches on the stored profile. With
     * no profile it logs out and restarts the chain. A guest gets fresh AppData and goes straight
     * to the main screen. Other users go through handleSplashData, the invite check and the coin
     * update.
     */
    private void getPrimaryData(SplashResponse splashResponse) {
        getStorePackagesFromServer();
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (profile == null) {
            logOut();
        } else {
            if (profile.isGuest()) {
                AppData.getInstance().setAppData(new AppData());
                /////set guest_coin and rate
                if (PreferenceHandler.getGuestCoin(this) <= 0)
                    PreferenceHandler.setGuestCoin(this, "DSfq#Gwle");
                PreferenceHandler.setGuestRate(this, "Gwle");
                startMainActivity(splashResponse);
            } else {
                handleSplashData(splashResponse);
            }
        }
    }

    /**
     * Asks the server for the user's splash data, sending the current time in whole seconds. A
     * reply with an empty error code is stored in several places and then continues to
     * getCities(SplashResponse). A reply with an error code goes to handleErrorCode. A failed
     * request ends in the block screen, a logout or the connection check.
     */
    private void getUserFullData() {

        int unixTimeSeconds;
        try {
            // Dividing by 1000 turns milliseconds into seconds before the narrowing cast; if
            // anything throws, 0 is sent.
            unixTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            unixTimeSeconds = 0;
        }

        ServiceHelper.getInstance().getSplashData(

                unixTimeSeconds,
                INFO_KEY,
                new Callback<SplashResponse>() {

                    @Override
                    public void success(SplashResponse splashResponse, Response response) {

                        if (TextUtils.isEmpty(splashResponse.getErrorCode())) {

                            AppInfo appInfo =
                                    new Gson().fromJson(
                                            splashResponse.getInfo(),
                                            AppInfo.class);

                            // A single AppInfo row is kept: it is inserted the first time and
                            // updated afterwards.
                            if (DataBaseManager.getInstance().getAppInfo() == null) {

                                DataBaseManager.getInstance().insertAppInfo(appInfo);
                            } else {

                                DataBaseManager.getInstance().updateAppInfo(appInfo);
                            }
                            // Each group of preferences is in its own try block, so a missing part
                            // of the reply, such as no ultimate-play section, skips only that
                            // group.
                            try {
                                PreferenceHandler.setHelpCoinCount(SplashActivity.this,
                                        appInfo.getHelpCoinCount());
                                PreferenceHandler.setTimeHelpCoinCount(SplashActivity.this,
                                        appInfo.getTimeCoinCount());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                PreferenceHandler.setUltimateCoin(SplashActivity.this,
                                        splashResponse.getUltimatePlay().getCost());
                                PreferenceHandler.setUltimateTime(SplashActivity.this,
                                        splashResponse.getUltimatePlay().getTotalTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                PreferenceHandler.setSpecialPrices(SplashActivity.this,
                                        splashResponse.getPriceJson());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The user's rate is passed only when the reply carries a user;
                            // otherwise 0 is used.
                            if (splashResponse.getUser() != null) {
                                getPackages(
                                        splashResponse.getCategory(),
                                        splashResponse.getRate());
                            } else {
                                getPackages(
                                        splashResponse.getCategory(),
                                        0);
                            }
                            // cacheInfoData starts the slider and invitation requests, and
                            // getCities(splashResponse) carries the chain on toward the main
                            // screen.
                            cacheInfoData(appInfo);
                            getCities(splashResponse);
                        } else {
                            handleErrorCode(splashResponse);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        try {
                            // The order matters: a disabled user is checked first, a duplicate
                            // user next, and any other failure falls back to the connection check.
                            if (RetrofitErrorHandler.isUserDisabled(error)) {//Unauthorized
                                startBlockActivity();
                            } else if (RetrofitErrorHandler.isDuplicateUserError(error)) {//Duplicated
                                logOut();
                            } else
                                checkInternet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void getStorePackagesFromServer() {
        // The reward list is requested only after the store items have been cached successfully. A
        // failure is ignored and does not hold up the startup chain.
        ServiceHelper.getInstance().getStoreItems(new Callback<StoreItemsResponse>() {
            @Override
            public void success(StoreItemsResponse storeItemsResponse, Response response) {
                try {
                    CacheHelper.getInstance().cacheStoreItems(NinjaApp.getAppContext(), storeItemsResponse.getStore());
                    getRewardList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Needs a stored profile and a non-null bought-items list from the reply. The bought-items
     * table is replaced wholesale, then the invite check continues the chain.
     */
    private void handleSplashData(SplashResponse splashResponse) {
        splashResponse.user.setUltimateResponse(splashResponse.getUltimatePlay());
        getUserInfoData(splashResponse.getUser());

        // save bought items
        DataBaseManager.getInstance().clearTable(BoughtItem.class);
        for (BoughtItem item :
                splashResponse.getBoughtItems()) {
            // The server sends remaining lifetime in seconds; this turns it into an absolute time
            // in milliseconds. For example, 3600 becomes now + 3,600,000.
            item.setExpireTime(System.currentTimeMillis() + item.getExpireTime() * 1000L);
        }
        DataBaseManager.getInstance().insertBoughtItems(splashResponse.getBoughtItems());
        checkInvite(splashResponse);
    }

    /**
     * Updates the stored profile, which must exist, from the server's user model. The app-data
     * string is corrected, Base64-decoded and parsed with Gson into the AppData singleton and
     * cached. If any of these steps throws, the profile's previously stored app-data string is
     * used instead.
     */
    private void getUserInfoData(UserSerializer userModel) {
        Profile oldProfile = DataBaseManager.getInstance().getProfile();
        try {
            AppData.getInstance().setAppData(userModel.getAppDataString());
            String appData = userModel.app_data;
            appData = AppData.getCorrectAppData(appData);
            AppData.getInstance().setAppData(new Gson().fromJson(ir.pellavo.util.Base64.decode(appData), AppData.class));
            CacheHelper.getInstance().setAppData(this, appData);
            oldProfile.appData = appData;
        } catch (Exception e) {
            AppData.getInstance().setAppData(oldProfile.appData);
            e.printStackTrace();
        }

        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().createExtra());

        oldProfile.setAppData(AppData.getInstance());

        oldProfile.setUserSerializer(userModel);
        DataBaseManager.getInstance().updateProfile(oldProfile);

    }

    /**
     * Replaces the whole city table off the main thread and marks the cities as saved.
     */
    private class SaveCities extends AsyncTask<Void, Void, Void> {

        List<CityModel> citiesModels;

        private SaveCities(List<CityModel> citiesModels) {
            this.citiesModels = citiesModels;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataBaseManager.getInstance().clearTable(CityModel.class);
            DataBaseManager.getInstance().setCityName(citiesModels);
            try {
                PreferenceHandler.setHasSavedCities(SplashActivity.this, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Rebuilds the category table. Categories that are not in the snapshot from clearCategories
     * get the new tag, and each is given a sort value. If packages is null, clearCategories has
     * already emptied the table and nothing is inserted.
     */
    private void getPackages(List<Category> packages, int rate) {
        clearCategories();
        if (packages != null) {
            List<Category> packagesArrayList = new LinkedList<>();
            for (Category pack :
                    packages) {
                if (rate == 0) {
                    if (!oldCategories.contains(pack)) {//new category
                        pack.setTag(getString(R.string.newTag));
                    }
                    packagesArrayList.add(pack);
                } else {
                    if (!oldCategories.contains(pack))
                        pack.setTag(getString(R.string.newTag));
                    packagesArrayList.add(pack);
                }
            }
            //sort categories
            Random rn = new Random();
            // League categories get 20000 + j and stick-on-top ones 10000 + j, so they keep their
            // list order and stay above every other category, each of which gets a random value
            // from 0 to 99. For example, [normal, league, sticky] might become 42, 20001, 10002.
            for (int j = 0; j < packagesArrayList.size(); j++) {

                if (packagesArrayList.get(j).isLeague()) {
                    packagesArrayList.get(j).setSort(10 * 2000 + j);
                } else if (packagesArrayList.get(j).isStickOnTop()) {
                    packagesArrayList.get(j).setSort(10 * 1000 + j);
                } else {
                    packagesArrayList.get(j).setSort(rn.nextInt(100));
                }
            }
            DataBaseManager.getInstance().clearTable(Category.class);

            DataBaseManager.getInstance().insertCategories(packagesArrayList);
            DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());
        }
    }

    /**
     * errorCode is non-empty here because getUserFullData checked it. Any code other than
     * TIME_ERROR leaves n at -1, shows nothing and leaves the splash as it is.
     */
    private void handleErrorCode(SplashResponse splashResponse) {
        int n = -1;
        String errorCode = splashResponse.getErrorCode();
        switch (errorCode.hashCode()) {
            // 3560141 equals "time".hashCode(); the equals call then rules out other strings with
            // the same hash.
            case 3560141:
                if (errorCode.equals(TIME_ERROR))
                    n = 0;
                break;
        }
        switch (n) {
            case 0:
                // date dialog
                showCheckDateDialog();
                break;

        }
    }

    /**
     * Takes the snapshot before clearing, because getPackages compares new categories with it once
     * the table is empty.
     */
    public void clearCategories() {
        oldCategories = DataBaseManager.getInstance().getCategories();
        DataBaseManager.getInstance().clearTable(Category.class);
    }

    /**
     * Exit/retry dialog: retry runs the given runnable and exit finishes the activity. While
     * another such dialog is up, the call is dropped and the runnable never runs.
     */
    public void showDialog(String title, String description, Runnable runnable) {
        if (!isDialogUp) {
            isDialogUp = true;
            DialogHelper.showDialog(
                    getSupportFragmentManager(),
                    title,
                    description,
                    getString(R.string.exit),
                    getString(R.string.retry),
                    false,
                    false,
                    new DialogButtonsClickListenerAdapter() {

                        @Override
                        public void onRightButtonClick() {
                            isDialogUp = false;
                            runnable.run();
                        }

                        @Override
                        public void onLeftButtonClick() {
                            isDialogUp = false;
                            finish();
                        }

                    });
        }
    }

    /**
     * Receives the result of checkInternet: online means the server failed, offline means the
     * device has no connection. Both dialogs retry through loadData.
     */
    private ConnectionListener startupCheckConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            showServerFailDialog();
        }

        @Override
        public void onOffline() {
            // The text is set again here before every offline dialog is shown.
            SplashActivity.this.updateDesc = SplashActivity.this.getString(R.string.checkInternetConnectionAndRetry);
            SplashActivity.this.title = (SplashActivity.this.getString(R.string.notOnline));
            SplashActivity.this.showYouAreOfflineDialog(() -> loadData(), title, updateDesc);
        }
    };

    /**
     * The event is cleared only after show returns normally; if showing throws, it stays stored
     * and is tried again on the next resume.
     */
    private void showLostDialogIfAny() {
        if (dialogLostEvent != null) {
            try {
                dialogLostEvent.getDialog().show(
                        getSupportFragmentManager(),
                        dialogLostEvent.getTag());
                dialogLostEvent = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * May arrive while the activity is paused; it is only stored here and shown on resume.
     */
    @Subscribe
    public void onDialogLost(DialogLostEvent event) {
        this.dialogLostEvent = event;
    }

    /**
     * Clears the stored login and restarts the chain from the force-update check, which leads to
     * authentication and login again.
     */
    private void logOut() {
        Profile.logOut();
        loadData();
    }

    @Override
    protected void onDestroy() {
        if (oldCategories != null) {
            oldCategories.clear();
        }
        try {
            // Removing every queued callback stops the animation flag and any startMainActivity
            // polling from running after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Shown when the network works but a request failed. It shares the isDialogUp guard with
     * showDialog, and retry restarts the chain through loadData.
     */
    private void showServerFailDialog() {
        try {
            if (!isDialogUp) {
                isDialogUp = true;
                DialogHelper.showDialog(getSupportFragmentManager(),
                        R.string.notConnectToServer,
                        R.string.cant_connect_to_server,
                        getString(R.string.exit),
                        getString(R.string.retry),
                        false,
                        false,
                        new DialogButtonsClickListenerAdapter() {

                            @Override
                            public void onRightButtonClick() {
                                isDialogUp = false;
                                SplashActivity.this.loadData();
                            }

                            @Override
                            public void onLeftButtonClick() {
                                isDialogUp = false;
                                finish();
                            }

                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showYouAreOfflineDialog(Runnable r, String title, String description) {
        // Posting through handler makes showDialog run on the main thread, whichever thread the
        // connection listener calls from.
        handler.post(() -> showDialog(title, description, r));
    }

    /**
     * Reached only for the time error. The single button opens the system date settings and closes
     * the splash, so the app has to be started again afterwards.
     */
    private void showCheckDateDialog() {
        try {

            DialogHelper.showDialog(getSupportFragmentManager(),
                    getString(R.string.time_dialog_title),
                    getString(R.string.time_dialog_desc),
                    getString(R.string.icon_cartooni_timer),
                    getString(R.string.time_dialog_left_button),
                    null,
                    false,
                    false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            // go to setting
                            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            finish();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every way out of the splash goes through here, so the sound effects are released whether the
     * activity closes early or hands over to MainActivity.
     */
    @Override
    public void finish() {
        MediaHelper.getInstance().release();

        super.finish();

    }

    /**
     * Stores the two static banner URLs from AppInfo, then starts the slider request, which in
     * turn leads to the invitation requests.
     */
    private void cacheInfoData(AppInfo infoModel) {
        CacheHelper.getInstance().setStaticBannerUrls(this, new String[]{infoModel.login_banner, infoModel.select_first_banner});
        //Images
        try {
            getSliders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the bottom button does anything: it opens the download URL in a browser and finishes
     * the activity. The other buttons and closing do nothing, so the splash stays on screen with
     * the chain stopped.
     */
    private void showUpdateDialog(String title, String text, String url) {

        String loadFromBoom = getString(R.string.getFromBoom);
        DialogHelper.showUpdateDialogFragment(getSupportFragmentManager(),
                title,
                text,
                loadFromBoom,
                R.drawable.popup_btn_gray_selector,
                R.drawable.popup_btn_green_selector,
                R.drawable.popup_btn_green_selector,
                false,
                new String[0],
                false,
                new ThreeButtonClickListenerAdapter() {

                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onMidButtonClick() {


                    }

                    @Override
                    public void onDownButtonClick() {
                        // open the download link
                        try {
                            IntentHelper.viewInBrowser(SplashActivity.this, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }

                    @Override
                    public void onClose() {
                    }
                });
    }

    /**
     * Every button and dismissal closes the activity; the top button opens support before closing.
     */
    private void showAdminMessageDialog(String message,
                                        String toastMessage,
                                        boolean showToast) {

        DialogHelper.showTwoBigButtonDialog(getSupportFragmentManager(),
                message,
                toastMessage,
                getString(R.string.ok),
                showToast,
                new DialogHorizontalButtonClickListenerAdapter() {

                    @Override
                    public void onDismissed() {
                        finish();
                    }

                    @Override
                    public void onTopButtonClick() {
                        IntentHelper.showTelegramSupport(SplashActivity.this);
                        finish();
                    }

                    @Override
                    public void onDownButtonClick() {
                        finish();
                    }
                });
    }

    /**
     * Skips the request when cities are already marked as saved and the table holds at least one;
     * otherwise it downloads them. The chain continues to getPrimaryData as soon as the list
     * arrives, while SaveCities is still writing in the background. A failure retries up to three
     * times, so up to four requests in all, before the connection check.
     */
    private void getCities(SplashResponse splashResponse) {
        if (PreferenceHandler.getSavedCityStatus(this)
                && DataBaseManager.getInstance().getCitiesCount() != 0) {
            getPrimaryData(splashResponse);
        } else {
            ServiceHelper.getInfoApi().getCities(new Callback<List<CityModel>>() {

                @Override
                public void success(List<CityModel> list, Response response) {
                    Logger.i("getCities success");
                    PreferenceHandler.setHasSavedCities(SplashActivity.this, true);
                    new SaveCities(list).execute();
                    getPrimaryData(splashResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.i("getCities failed");
                    if (getCityRetryCount < 3) {
                        getCityRetryCount++;
                        getCities(splashResponse);
                    } else {
                        checkInternet();
                    }
                }
            });
        }
    }

    /**
     * Startup prefetch under the same condition as above, written in negated form; it makes one
     * attempt and ignores failures, since getCities(SplashResponse) retries later if needed.
     */
    private void getCities() {
        if (!PreferenceHandler.getSavedCityStatus(this)
                || DataBaseManager.getInstance().getCitiesCount() == 0) {
            ServiceHelper.getInfoApi().getCities(new Callback<List<CityModel>>() {

                @Override
                public void success(List<CityModel> list, Response response) {
                    Logger.i("getCities success");
                    PreferenceHandler.setHasSavedCities(SplashActivity.this, true);
                    new SaveCities(list).execute();
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.i("getCities failed");
                }
            });
        }
    }

    /**
     * Authenticates the device with the Vas3G service. An authenticated user moves on to the
     * existence check with the phone number the service returns. Not authenticated, payment
     * required, not subscribed and permission denied all lead to getMessage and its subscribe
     * dialog, the last three after a toast. Unknown service and unexpected errors only toast. Null
     * responses and connection failures only log, leaving the splash with no retry dialog.
     */
    public void checkVasAuthenticate() {
        vas3G.api().authenticate(GeneralHelper.createPhoneUniqueKey(),
                Pushe.getPusheId(this), null, new AuthenticationCallback() {
                    @Override
                    public void authenticated(boolean isAuthenticate, Vas3gService service) {
                        Logger.d("Authenticated ? : " + isAuthenticate);

                        if (isAuthenticate) {

                            // get user msisdn
                            checkUserExistance(service.getPhoneNumber());


                        } else {

                            // show activation and get message from server
                            getMessage();
                        }
                    }

                    @Override
                    public void paymentRequired(Vas3gService service) {

                        // alert that user must charge the wallet
                        try {
                            Toaster.toast(SplashActivity.this, service.getMessage());
                            getMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void notSubscribed(Vas3gService service) {
                        try {
                            Toaster.toast(SplashActivity.this, service.getMessage());
                            getMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void permissionDenied(Vas3gService service) {
                        // alert that access denied
                        try {
                            Toaster.toast(SplashActivity.this, service.getMessage());
                            getMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unknownService(Vas3gService service) {

                        try {
                            Toaster.toast(SplashActivity.this, service.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("null response");
                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("connection failed");
                    }

                    @Override
                    public void unExpectedError(String message, Vas3gService service) {
                        try {
                            Toaster.toast(SplashActivity.this, service.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches the "Reg_message" text and shows it as the title of the subscribe dialog; other
     * results only toast, and connection failures and null replies do nothing.
     */
    public void getMessage() {
        vas3G.api().getMessage(GeneralHelper.createPhoneUniqueKey(), "Reg_message", null,
                new MessageCallback() {
                    @Override
                    public void success(String s, Result result) {
                        try {
                            // show info -> if the user subscribes, we check the user again
                            showMustSubscribeDialog(result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void messageNotDefined(Result result) {
                        try {
                            Toaster.toast(SplashActivity.this, result.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void permissionDenied(Result result) {
                        try {
                            Toaster.toast(SplashActivity.this, result.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unknownService(Result result) {
                        try {
                            Toaster.toast(SplashActivity.this, result.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unExpectedError(String s, Result result) {
                        try {
                            Toaster.toast(SplashActivity.this, result.getMessage());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void connectionFailed() {

                    }

                    @Override
                    public void nullResponse() {

                    }
                });
    }

    /**
     * Looks up the invite status for the stored phone number. On success the profile's rank and
     * rate are updated and the score and remaining points go to updateUserData. Every other result
     * goes straight to the main screen with the same splash response.
     */
    private void checkInvite(SplashResponse splashResponse) {
        vas3G.api().checkInvite(GeneralHelper.createPhoneUniqueKey(),
                PreferenceHandler.getUserPhone(this), null, new CheckInviteCallback() {
                    @Override
                    public void success(CheckInvite checkInvite) {
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        try {
                            // A rank that is not a number keeps the previous rank; the rate is
                            // still updated below.
                            profile.setRank(Integer.parseInt(checkInvite.getRank()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        profile.setRate(checkInvite.getScore());
                        DataBaseManager.getInstance().updateProfile(profile);
                        SplashActivity.this.updateUserData(checkInvite.getRemainedPoint(),
                                checkInvite.getScore(), splashResponse);
                    }

                    @Override
                    public void invalidPhoneIdentifier(CheckInvite checkInvite) {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void campaignFinished(CheckInvite checkInvite) {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void permissionDenied(CheckInvite checkInvite) {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void unknownService(CheckInvite checkInvite) {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void nullResponse() {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void connectionFailed() {
                        startMainActivity(splashResponse);
                    }

                    @Override
                    public void unExpectedError(String s, CheckInvite checkInvite) {
                        startMainActivity(splashResponse);
                    }
                });
    }

    /**
     * Sends the invite coin and rate to the server. The local coin count is changed only when the
     * call succeeds, but the main screen opens either way.
     */
    private void updateUserData(int coin, int rate, SplashResponse splashResponse) {
        ServiceHelper.getInstance().updateUserData(coin, rate, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                DataBaseManager.getInstance().setCoinNum(coin, 0);
                startMainActivity(splashResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                startMainActivity(splashResponse);
            }
        });
    }

    /**
     * RetrofitErrorHandler has already opened the block screen for the 406, so the splash only
     * closes under it.
     */
    private void startBlockActivity() {
        finish();
    }


    /**
     * Turns qualifying rewards into coin packages for the store cache. A package's size is the
     * reward code divided by 1000, using integer division, and it picks the image. The reward text
     * becomes the package's integer value. Nothing is cached when the list is empty or null.
     */
    private void getRewardList() {

        vas3G.api().getRewardList(GeneralHelper.createPhoneUniqueKey(),
                null, new RewardListCallback() {
                    @Override
                    public void success(RewardList rewardList) {
                        Logger.d("RewardList", "success");
                        if (rewardList.getRewardDTOList() != null &&
                                rewardList.getRewardDTOList().size() > 0) {

                            List<CoinPackage> coinStoreItems = new ArrayList<>();

                            for (Reward reward : rewardList.getRewardDTOList()) {
                                //check if reward is zarrabkhune
                                if (reward.getPoint() == -2) {
                                    int coinSize = Integer.parseInt(reward.getCode()) / 1000;

                                    // set store view image based on reward size
                                    String imagePath = "/media/zarrabkhone_images/coins5.svg";
                                    // For example, code "1500" gives size 1 and coins2, "2000"
                                    // gives 2 and koochik, and "500" or "3000" keep the coins5
                                    // default. Integer.parseInt throws on a non-numeric code or
                                    // text, which ends success before the cache write.
                                    switch (coinSize) {
                                        case 1:
                                            imagePath = "/media/zarrabkhone_images/coins2.svg";

                                            break;
                                        case 2:
                                            imagePath = "/media/zarrabkhone_images/koochik.svg";
                                            break;
                                        default:
                                            break;
                                    }

                                    CoinPackage coinPackage = new CoinPackage(reward.getCode(), Integer.parseInt(reward.getText())
                                            , coinSize, imagePath);
                                    coinStoreItems.add(coinPackage);
                                }
                            }
                            try {
                                CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(), coinStoreItems);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void campaignFinished(RewardList rewardList) {
                        Logger.d("RewardList", "campaignFinished");
                    }

                    @Override
                    public void connectionFailed() {

                    }

                    @Override
                    public void nullResponse() {

                    }

                    @Override
                    public void permissionDenied(RewardList rewardList) {

                    }

                    @Override
                    public void unExpectedError(String s, RewardList rewardList) {

                    }

                    @Override
                    public void unknownService(RewardList rewardList) {

                    }
                });
    }

    /**
     * Fetches the "slider" message, parses its JSON into SliderPosts and caches the posts; the
     * invitation message and link are requested only after that succeeds.
     */
    public void getSliders() {
        vas3G.api().getMessage(GeneralHelper.createPhoneUniqueKey(),
                "slider", null, new MessageCallback() {
                    @Override
                    public void success(String s, Result result) {
                        Logger.d("Sliders", result.getMessage());
                        SliderPosts sliderPosts = new Gson().fromJson(result.getMessage(), SliderPosts.class);
                        CacheHelper.getInstance().setMainSliderPosts(NinjaApp.getAppContext(), sliderPosts.getSliderPosts());
                        getInvitationMessage();
                        getInviteLink();
                    }

                    @Override
                    public void messageNotDefined(Result result) {
                        Logger.d("Sliders", "messageNotDefined");
                    }

                    @Override
                    public void permissionDenied(Result result) {
                        Logger.d("Sliders", "permissionDenied");
                    }

                    @Override
                    public void unknownService(Result result) {
                        Logger.d("Sliders", "unknownService");
                    }

                    @Override
                    public void unExpectedError(String s, Result result) {
                        Logger.d("Sliders", "unExpectedError" + s);
                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("Sliders", "connectionFailed");
                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("Sliders", "nullResponse");
                    }
                });
    }

    /**
     * Stores the text of the "sliders" invitation message; every other outcome is ignored.
     */
    public void getInvitationMessage() {
        vas3G.api().getInvitationLink(GeneralHelper.createPhoneUniqueKey(),
                "sliders", null, new InvitationLinkCallback() {
                    @Override
                    public void success(String s, Result result) {
                        try {
                            PreferenceHandler.setInvitationMessage(NinjaApp.getAppContext(), result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void messageNotDefined(Result result) {

                    }

                    @Override
                    public void notSubscribed(Result result) {

                    }

                    @Override
                    public void permissionDenied(Result result) {

                    }

                    @Override
                    public void unknownService(Result result) {

                    }

                    @Override
                    public void unExpectedError(String s, Result result) {

                    }

                    @Override
                    public void connectionFailed() {

                    }

                    @Override
                    public void nullResponse() {

                    }
                });
    }

    /**
     * Requests the invitation link for the stored phone number and stores it; other outcomes are
     * only logged.
     */
    private void getInviteLink() {
        vas3G.api().getInvitationLink(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(this),
                null, new InvitationLinkCallback() {
                    @Override
                    public void success(String invitationLink, Result result) {
                        PreferenceHandler.setInvitationLink(NinjaApp.getAppContext(), invitationLink);
                    }

                    @Override
                    public void messageNotDefined(Result result) {
                        Logger.d("invite", result.getMessage());

                    }

                    @Override
                    public void notSubscribed(Result result) {
                        Logger.d("invite", result.getMessage());

                    }

                    @Override
                    public void permissionDenied(Result result) {
                        Logger.d("invite", result.getMessage());

                    }

                    @Override
                    public void unknownService(Result result) {
                        Logger.d("invite", result.getMessage());

                    }

                    @Override
                    public void unExpectedError(String s, Result result) {

                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("invite", "connection failed");

                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("invite", "null response");

                    }
                });
    }

    /**
     * When the subscribe dialog is dismissed, a stored subscribed status leads to the existence
     * check with the stored phone number, and anything else closes the activity.
     */
    private void showMustSubscribeDialog(String title) {

        try {
            DialogHelper.showVasSubscribeDialog(getSupportFragmentManager(),
                    "", title, vas3G, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onDismissed() {
                            if (PreferenceHandler.getUserSubscribeStatus(SplashActivity.this)) {
                                checkUserExistance(PreferenceHandler.getUserPhone(SplashActivity.this));
                            } else {
                                finish();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the phone number has an account. A success or a not-found reply both store
     * the number and log in; the not-found case uses a fixed display name. Any other failure only
     * shows a toast, and the chain stops there.
     */
    public void checkUserExistance(String msisdn) {
        ServiceHelper.getInstance().checkUserExists(msisdn, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    PreferenceHandler.setUserPhone(SplashActivity.this, msisdn);
                    vasLogin(msisdn, "", 0, 0, "", "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    if (RetrofitErrorHandler.isNotFoundError(error)) {
                        PreferenceHandler.setUserPhone(SplashActivity.this, msisdn);
                        vasLogin(msisdn, "کاربر مهمان", 0, 0, "", "", "");
                    } else {
                        Toaster.toast(SplashActivity.this, getString(R.string.server_connecting_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Logs in with the phone number as both identifier fields. It sends the guest coin, guest rate
     * and encrypted app data (set to version 3 first), so values gathered as a guest go to the
     * server. Success rebuilds the profile through processAfterLogin, while forbidden or not-found
     * errors show a login-code toast and other failures a server toast.
     */
    private void vasLogin(String msisdn, String displayName, int sex, int age, String city, String province, String referralCode) {

        AppData appData = AppData.getInstance().getAppData();

        DataBaseManager.getInstance().getProfile().setNickName(getString(R.string.defultNickName));
        appData.setVer(3);

        String appDataEncrypted = AppData.getEncryptedAppData(appData);

        String referralCodeStr = "";
        try {
            // Keeps everything after the first six characters: "ABCDEF123" becomes "123". A
            // shorter code throws, which is caught, and the empty string is sent.
            referralCodeStr = referralCode.substring(6, referralCode.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ServiceHelper.getInstance().vasLogin(msisdn, msisdn, displayName, sex, age,
                PreferenceHandler.getGuestCoin(this), PreferenceHandler.getGuestRate(this),
                appDataEncrypted, city, province, GeneralHelper.getAppVersionName(), referralCodeStr,

                new Callback<LoginResponse>() {

                    @Override
                    public void success(LoginResponse loginResponse, Response response) {

                        // The old profile row is cleared before processAfterLogin inserts the new
                        // one, so only one profile exists afterwards.
                        DataBaseManager.getInstance().clearTable(Profile.class);
                        loginResponse.user.setBoughtItems(loginResponse.getBoughtItems());
                        loginResponse.user.setToken(loginResponse.token);

                        loginResponse.user.setUltimateResponse(loginResponse.getUltimatePlay());
                        processAfterLogin(loginResponse.user);
                        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        if (RetrofitErrorHandler.isForbiddenError(error)
                                || RetrofitErrorHandler.isNotFoundError(error)) {//Forbidden
                            Toaster.toast(SplashActivity.this, getString(R.string.login_code_error));
                        } else {
                            Toaster.toast(SplashActivity.this, getString(R.string.server_connecting_failed));
                        }
                    }
                }
        );
    }

    /**
     * Builds a new Profile from the login reply, stores it with the user's friends, app data and
     * bought items, and then requests the full splash data through getUserFullData.
     */
    private void processAfterLogin(UserSerializer userModel) {

        // set user profile
        Profile profile = new Profile();
        profile.initToken(userModel.getToken());
        profile.setId(userModel.getId());

        // A link whose first character is 'h' is stored as given; any other link gets
        // UserPicture.PREFIX in front, so "a/1.png" becomes PREFIX + "a/1.png".
        if (!TextUtils.isEmpty(userModel.getAvatarLink()))
            profile.setAvatarLink(userModel.getAvatarLink().substring(0, 1).equals("h") ? userModel.getAvatarLink() :
                    UserPicture.PREFIX + userModel.getAvatarLink());

        profile.setName(userModel.getFirstName());
        profile.setName(userModel.getLastName());
        profile.setDisplayName(userModel.getFullName());

        profile.setUsername(userModel.getUsername());

        // Zero or negative sex and age are not stored, so the profile's defaults stay in place.
        if (userModel.getSex() > 0)
            profile.setSex(userModel.getSex());

        if (userModel.getAge() > 0)
            profile.setAge(userModel.getAge());

        //set new parameters
        try {
            profile.setCoin(userModel.getOnlyCoin());
            // A successful invitation with a positive invited coin replaces the plain coin count
            // set just above.
            if (!TextUtils.isEmpty(userModel.getInvited()) && userModel.getInvited().equals("Succesfully")
                    && userModel.getInvitedCoin() > 0)
                profile.setCoin(userModel.getInvitedCoin());
            profile.setTimedCoin(userModel.getTimedCoin());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(userModel.getStateCode()))
            profile.setStateCode(userModel.getStateCode());
        try {

            PreferenceHandler.setUltimateTime(this, userModel.getUltimateResponse().getTotalTime());
            PreferenceHandler.setUltimateCoin(this, userModel.getUltimateResponse().getCost());
            profile.setUltimatePlayTimeLeft(userModel.getUltimateResponse().getTimeLeft());
        } catch (Exception e) {

            e.printStackTrace();
        }

        profile.setTown(userModel.getTownName());

        profile.setEmail(userModel.getUsername());


        profile.setChatCount(userModel.getChatCount());
        profile.setHelpCount(userModel.getHelpCount());
        profile.setFriendCount(userModel.getFriendCount());
        profile.setFriendRequestCount(userModel.getFriendRequestCount());
        // Match, win and loss counts are stored through EncodeUtils.encodeNumber rather than as
        // raw numbers.
        profile.seteMatchCount(EncodeUtils.encodeNumber(userModel.getMatchCount()));
        profile.seteWinCount(EncodeUtils.encodeNumber(userModel.getWinCount()));
        profile.seteLoseCount(EncodeUtils.encodeNumber(userModel.getLooseCount()));

        profile.setUserAchievements(userModel.getAchievement());
        profile.setAchievementsCount(userModel.getAchievementsCount());
        try {
            profile.setRate(userModel.getRate());
            profile.setRank(userModel.getRank());
            // The level is derived from the rate just stored, so these two calls must stay in this
            // order.
            profile.setLevel(Profile.getLevel(profile.getRate()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        profile.setGoldenPackageTimeLeft(userModel.getGoldenPackageTime());
        profile.setDailyPrizeTimeLeft(userModel.getDailyPrizeTime());

        if (userModel.getLastFriends() != null && userModel.getLastFriends().size() > 0) {
            List<Friend> friends = new ArrayList<>();
            for (SearchUserSerializer searUser :
                    userModel.getLastFriends()) {
                friends.add(new Friend(searUser.getUserId(), searUser.getFullName(), searUser.getAvatarLink(), searUser.getLocation(),
                        searUser.getAge(), searUser.getSex()));
            }
            DataBaseManager.getInstance().insertFriends(friends);
        }

        try {
            // If decoding or parsing the app data fails, the AppData singleton keeps its previous
            // value, and that value is what the next line writes into the profile.
            AppData.getInstance().setAppData(new Gson().fromJson(ir.pellavo.util.Base64.decode(AppData.getCorrectAppData(userModel.getAppDataString())), AppData.class));
            profile.appData = userModel.getAppDataString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        profile.setAppData(AppData.getInstance());
        DataBaseManager.getInstance().insertProfile(profile);
        DataBaseManager.getInstance().updateAppInfoExtra(AppData.getInstance().getAppData().createExtra());
        if (userModel.getBoughtItems() != null && userModel.getBoughtItems().size() > 0) {

            for (BoughtItem item :
                    userModel.getBoughtItems()) {
                // Same conversion as in handleSplashData: remaining seconds from the server become
                // an absolute time in milliseconds.
                item.setExpireTime(System.currentTimeMillis() + item.getExpireTime() * 1000L);
            }

            DataBaseManager.getInstance().insertBoughtItems(userModel.getBoughtItems());
        }

        // Goes on to the splash data request only after the profile is stored, because
        // getPrimaryData later reads it from the database.
        getUserFullData();

    }
}
