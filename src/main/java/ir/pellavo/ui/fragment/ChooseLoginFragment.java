/*
 * Offers two sign-in choices. The first button, after a click animation, opens the profile when
 * the stored profile is a non-guest, either directly inside MainActivity or by starting
 * MainActivity with the action "showProfile"; otherwise it shows a fixed toast. The Google button
 * and an automatic press both go through showGoogleLoginForm, which asks the host LoginActivity
 * for a loading dialog and the account chooser. The automatic press is scheduled one second after
 * the view is created, and only if setShowGoogleLogin(true) was called before onCreateView. The
 * Google button is made unclickable while a request is being launched.
 */
package ir.pellavo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.activity.LoginActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;

public class ChooseLoginFragment extends SwitchableFragment{
    private LinearLayout loginWithBoomParent, loginWithGoogleParent;
    private Profile profile;
    private boolean showGoogleLogin;
    public String state;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment;
     * it posts the final delayed step of the automatic Google press.
     */
    public Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_login, container, false);
        loginWithBoomParent = (LinearLayout) view.findViewById(R.id.loginWithBoomParent);
        loginWithGoogleParent = (LinearLayout) view.findViewById(R.id.loginWithGoogleParent);
        try{
            loginWithBoomParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationHelper.clickAnimation(loginWithBoomParent, () -> {
                        // The profile is read from the database at click time, so a sign-in that
                        // happened after the view was created is still seen.
                        profile = DataBaseManager.getInstance().getProfile();
                        if(profile != null && !profile.isGuest()){
                            try {
                                if(getActivity() != null){
                                    // Inside MainActivity the profile fragment is shown in place;
                                    // from any other host, a new MainActivity is started and the
                                    // intent's action is the only signal passed.
                                    if(getActivity() instanceof  MainActivity){
                                        ((MainActivity)getActivity()).showProfileFragment(true);
                                    }else{
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.setAction("showProfile");
                                        startActivity(intent);
                                    }
                                }
                            }catch (Exception ex){ex.printStackTrace();}
                        }else{
                            try{
                                Toaster.toast(getActivity(), "این امکان در این نسخه فعال نمی باشد!");
                            }catch (Exception ex){ex.printStackTrace();}
                        }
                    });
                }
            });
        }catch (Exception ex){ex.printStackTrace();}
        try {
            loginWithGoogleParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AnimationHelper.clickAnimation(loginWithGoogleParent, () -> {
                             try{
                                 // Disabling the button before the form opens keeps a second tap
                                 // from starting another request during the call.
                                 loginWithGoogleParent.setClickable(false);
                                 showGoogleLoginForm();
                             }catch (Exception ex){ex.printStackTrace();}
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The flag is read only here, so the setter has no effect once the view exists. The
        // automatic press waits 1000 ms on the view, plays the click animation, then waits another
        // 100 ms on the handler before opening the form.
        if(showGoogleLogin){
            loginWithGoogleParent.setClickable(false);
            loginWithGoogleParent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        AnimationHelper.clickAnimation(loginWithGoogleParent, () -> {
                            try{
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            showGoogleLoginForm();
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 100);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }


                        });
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }, 1000);
        }
        return view;
    }

    private void showGoogleLoginForm(){
        // Clearing the flag stops a recreated view from launching the form again.
        showGoogleLogin = false;
        try{
            // These casts need a LoginActivity host; a ClassCastException from another host lands
            // in the outer catch, which makes the button clickable again.
            if(!((LoginActivity)getActivity()).gmailRequestSend){
                ((LoginActivity)getActivity()).gmailRequestSend = true;
                try {
                    ((LoginActivity)getActivity()).gmailRequestSend = false;
                    ((LoginActivity)getActivity()).showLoadingDialog();
                    ((LoginActivity) getActivity()).showChooseGoogleAccount();
                    loginWithGoogleParent.setClickable(true);
                }catch (Exception ex){
                    ex.printStackTrace();
                    loginWithGoogleParent.setClickable(true);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            try {
                loginWithGoogleParent.setClickable(true);
            }catch (Exception ex2){
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Must be called before onCreateView to trigger the automatic Google press.
     */
    public void setShowGoogleLogin(boolean showGoogleLogin){
        this.showGoogleLogin = showGoogleLogin;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return null;
    }
}
