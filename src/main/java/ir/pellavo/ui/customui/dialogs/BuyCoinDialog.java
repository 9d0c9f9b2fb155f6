/*
 * Lists coin packages in a grid and carries out a purchase when a BuyItem event arrives on the
 * EventBus. The purchase is a chain of asynchronous API calls made through the hosting
 * MainActivity's getVas3G().api(). The chain runs: a charge request, a code-entry dialog, a
 * confirmation with the entered code, then checkInvite. The checkInvite result updates the stored
 * profile rank and is sent to the server through ServiceHelper, and only then is the local coin
 * count set and CoinCountUpdated posted. A shared loadingDialog field covers each network step,
 * and EventBus registration lasts from view creation to view destruction.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOdChargingCallback;
import com.zalsavik.vas3gapi.callback.SendOdChargingCallback;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.Result;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.BuyItem;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.adapter.CoinPackageAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.ValidateCodeListener;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.WrapGridView;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuyCoinDialog extends BaseDialog {
    private WrapGridView coinGrid;
    private View root;
    private CoinPackageAdapter coinGridAdapter;
    private DialogFragment loadingDialog;
    private int checkPurchaseRetry=0;
    /**
     * Set through setCoinPackages before the view is created; initViews hands this list to the
     * adapter once.
     */
    private List<CoinPackage> coinPackages=new ArrayList<>();

    public void setCoinPackages(List<CoinPackage> coinPackages) {
        this.coinPackages = coinPackages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        root = inflater.inflate(R.layout.dialog_buy_coin, container, false);
        initViews(root);
        root.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(root);
        });
        // The isRegistered check avoids registering twice. Unregistration happens in
        // onDestroyView, so events are received only while the view exists.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        return root;
    }

    private void initViews(View root) {
        coinGrid=(WrapGridView)root.findViewById(R.id.zarrabkhuneGrid);
        coinGridAdapter =new CoinPackageAdapter(getActivity());
        coinGrid.setAdapter(coinGridAdapter);
        coinGridAdapter.setItems(coinPackages);
        root.findViewById(R.id.popup_closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * EventBus subscriber: any BuyItem posted while this dialog's view exists starts a purchase
     * for its package.
     */
    @Subscribe
    public void buyCoin(BuyItem buyItem)
    {
        buyCoin(buyItem.getCoinPackage());
    }

    private void buyCoin(CoinPackage coinPackage)
    {
        sendOdCharging(coinPackage);

    }
    /**
     * Requires the host activity to be a MainActivity, because getActivity is cast to it. The
     * amount sent is cost times 10000 as a string; for example a cost of 3 gives "30000", and the
     * same string is passed on to the confirmation step. Every callback dismisses the loading
     * dialog first, and only success continues to code entry.
     */
    private void sendOdCharging(final CoinPackage coinPackage) {
        loadingDialog= DialogHelper.showLoadingDialog(getFragmentManager());
        MainActivity activity= (MainActivity) getActivity();
        activity.getVas3G().api().sendOdCharging(PreferenceHandler.getUserPhone(getActivity()), GeneralHelper.createPhoneUniqueKey(), String.valueOf(coinPackage.getCost() * 10000), null, new SendOdChargingCallback() {
            @Override
            public void success(Result result) {
                dismissLoadingDialog();
                showEnterOtpCodePopup(coinPackage.getSku(),String.valueOf(coinPackage.getCost()*10000));
            }

            // Besides the toast, this sends the user to SplashActivity and finishes the current
            // activity.
            @Override
            public void subscriptionDoesNotExist(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
                getActivity().startActivity(new Intent(getActivity(),SplashActivity.class));
                getActivity().finish();
            }

            @Override
            public void permissionDenied(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }

            @Override
            public void unknownService(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }

            @Override
            public void nullResponse() {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),getString(R.string.server_connecting_failed));
            }

            @Override
            public void connectionFailed() {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),getString(R.string.check_internet));
            }

            @Override
            public void unExpectedError(String message, Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }
        });
    }
    /**
     * Opens the code dialog with an empty initial text; the code the user enters is sent by
     * confirmOdCharging along with the same price string.
     */
    private void showEnterOtpCodePopup(final String sku,final String price) {
        DialogHelper.showValidateCodeDialog(getFragmentManager(), "", false, new ValidateCodeListener() {
            @Override
            public void onValidateCode(String code) {
                confirmOdCharging(sku,price,code);
            }
        });
    }
    /**
     * Opens a new loading dialog and stores it in loadingDialog, replacing the reference from the
     * charge step.
     */
    private void confirmOdCharging(final String sku,final String price,String code) {
        loadingDialog= DialogHelper.showLoadingDialog(getFragmentManager());
        MainActivity activity= (MainActivity) getActivity();
        final ConfirmOdChargingCallback cb=new ConfirmOdChargingCallback() {
            @Override
            public void success(Result result) {
                // On success the loading dialog stays up; it is dismissed only after checkInvite
                // and updateUserData both succeed. The toast is shown right after the checkInvite
                // request is sent.
                try{
                    checkInvite();
                    Toaster.toast(getActivity(),result.getMessage());

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void subscriptionDoesNotExist(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
                getActivity().startActivity(new Intent(getActivity(),SplashActivity.class));
                getActivity().finish();
            }

            @Override
            public void permissionDenied(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }

            @Override
            public void unknownService(Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }

            @Override
            public void nullResponse() {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),getString(R.string.server_connecting_failed));
            }

            @Override
            public void connectionFailed() {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),getString(R.string.check_internet));
            }

            @Override
            public void unExpectedError(String message, Result result) {
                dismissLoadingDialog();
                Toaster.toast(getActivity(),result.getMessage());
            }
        };
        // The entered code is sent together with the price string computed in sendOdCharging.
        activity.getVas3G().api().confirmOdCharging(PreferenceHandler.getUserPhone(getActivity()), GeneralHelper.createPhoneUniqueKey(), code, price, null, cb);
    }

    /**
     * Fetches the remaining points and score after a confirmed purchase; every callback other than
     * success is left empty.
     */
    private void checkInvite() {
        MainActivity activity = (MainActivity) getActivity();
        CheckInviteCallback cb = new CheckInviteCallback() {
            @Override
            public void success(CheckInvite invite) {
                try {
                    // A rank that does not parse as an integer leaves the stored profile
                    // unchanged, but the point update below still runs.
                    Profile profile = DataBaseManager.getInstance().getProfile();
                    profile.setRank(Integer.parseInt(invite.getRank()));
                    DataBaseManager.getInstance().updateProfile(profile);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                updateUserData(invite.getRemainedPoint(), invite.getScore());
            }
            @Override
            public void campaignFinished(CheckInvite checkInvite) {
            }
            @Override
            public void invalidPhoneIdentifier(CheckInvite checkInvite) {
            }

            @Override
            public void unknownService(CheckInvite checkInvite) {
            }

            @Override
            public void permissionDenied(CheckInvite checkInvite)
            {
            }

            @Override
            public void unExpectedError(String s, CheckInvite errorBox) {
            }

            @Override
            public void nullResponse()
            {
            }

            @Override
            public void connectionFailed() {

            }
        };
        activity.getVas3G().api().checkInvite(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()), null,cb);
    }
    /**
     * Sends the new coin and promote-point values to the server. Only on success does it write
     * coin to the local database, post CoinCountUpdated with it and close the loading dialog; on
     * failure local data stays as it was.
     */
    private void updateUserData(int coin,int promotePoint)
    {
        ServiceHelper.getInstance().updateUserData(coin, promotePoint, new retrofit.Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try
                {
                    DataBaseManager.getInstance().setCoinNum(coin, 0);
                    EventBus.getDefault().post(new CoinCountUpdated(coin));
                    dismissLoadingDialog();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
    /**
     * Null-checked because loadingDialog is set only once a network step has started; an exception
     * from dismiss is printed instead of thrown.
     */
    private void dismissLoadingDialog(){
        if (loadingDialog!=null){
            try {
                loadingDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Pairs with the registration in onCreateView, so no BuyItem is handled after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
