/*
 * Keeps the server-side profile's push token in step with the current Firebase token. On each
 * token refresh the Firebase callback logs the new token and runs checkAndUpdateProfile, which is
 * static and can also be called without a service instance. The check reads the local profile from
 * DataBaseManager and skips guests and tokens that are already stored. Otherwise it sends the
 * token to the server through ServiceHelper, and writes the profile back to the local database
 * only after the server reports success.
 */
package ir.pellavo.service.firebase;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.db.Profile;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.util.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Logger.d("FCM", "FireBase registered: " + "regId = " + FirebaseInstanceId.getInstance().getToken());
        checkAndUpdateProfile();
    }

    /**
     * Does nothing when no token is available yet or the profile is a guest. Any exception,
     * including a NullPointerException if no profile is returned, is caught and printed rather
     * than propagated.
     */
    public static void checkAndUpdateProfile() {
        try {
            final String registrationId = FirebaseInstanceId.getInstance().getToken();
            Logger.d("FCM", "FireBase token = " + registrationId);
            if (TextUtils.isEmpty(registrationId))
                return;
            final Profile profile = DataBaseManager.getInstance().getProfile();
            if (profile.isGuest()) {
                return;
            } else {
                if (!TextUtils.isEmpty(profile.getGCMId()) && profile.getGCMId().equals(registrationId)) {
                    Logger.d("GCM", "profile is already updated");
                } else {
                    // The token is set on the in-memory profile before the request so that the
                    // success callback persists this same object; on failure nothing is written
                    // locally.
                    profile.setGCMId(registrationId);
                    ServiceHelper.getInstance().updateProfileGcmId(profile.getId(),
                            profile.getGCMId(), new Callback<Object>() {
                                @Override
                                public void success(Object s, Response response) {
                                    Logger.d("GCM", "profile updated");
                                    DataBaseManager.getInstance().updateProfile(profile, profile.id);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Logger.d("GCM", "update profile failed");
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
