/*
 * Shows a grid of achievements for the current user, or for another user when setOtherUserId was
 * given a positive id. Building the view starts a ServiceHelper request behind a progress spinner.
 * On success the grid adapter is built, told whether the list is the user's own, and a sound
 * effect plays 700 ms later. On failure a dialog offers a retry of the same request. The sound is
 * paused in onPause, and media and the adapter are released when the view is destroyed.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.AchievementAdpater;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.util.MediaHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AchievementsFragment extends SwitchableFragment {
    private AchievementAdpater achievementAdapter;
    private ProgressView progress;
    private GridView achievmentsGrid;
    /**
     * Zero or a negative value means the user's own achievements; only positive ids are sent to
     * the service.
     */
    private int otherUserId = 0;

    public AchievementsFragment() {
    }


    /**
     * Must be called before the view is created, because initViews reads the id once to pick the
     * request.
     */
    public void setOtherUserId(int otherUserId) {
        this.otherUserId = otherUserId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievements, container, false);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view) {

        progress = (ProgressView) view.findViewById(R.id.progressView);
        achievmentsGrid = (GridView) view.findViewById(R.id.achievement_gridView);
        // For example, the default 0 sends null (own achievements), while 42 sends 42.
        if (otherUserId > 0)
            getAchievements(otherUserId);
        else
            getAchievements(null);
    }


    private void getAchievements(final Integer otherUserId) {
        // The spinner is shown before the request and stopped on both success and failure.
        startProgress();
        ServiceHelper.getInstance().getAllAchievements(otherUserId, new Callback<List<Achievements>>() {
            @Override
            public void success(List<Achievements> achievementses, Response response) {
                try {
                    stopProgress();
                    boolean isOwnAchievement;
                    // The adapter treats null or a non-positive id as the user's own list, which
                    // matches the null that initViews passes for the default id.
                    if (otherUserId == null || otherUserId <= 0)
                        isOwnAchievement = true;
                    else
                        isOwnAchievement = false;
                    achievementAdapter = new AchievementAdpater(getActivity(), getFragmentManager(), achievementses, isOwnAchievement);
                    achievmentsGrid.setAdapter(achievementAdapter);
                    // The sound is delayed 700 ms after the adapter is set; onPause pauses this
                    // same resource.
                    achievmentsGrid.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MediaHelper.getInstance().playSoundEffect(R.raw.achievements_fragment, false);
                        }
                    }, 700);
                } catch (Exception e) {
                   e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                stopProgress();
                try {

                    // Shows an error dialog whose left button is labeled retry and whose right
                    // label is null. The two flags are passed as is. Each retry calls
                    // getAchievements again with the same id, which restarts the spinner, and any
                    // new failure opens a new dialog.
                    DialogHelper.showDialog(getFragmentManager(),
                            getString(R.string.error),
                            getString(R.string.server_connecting_failed),
                            getString(R.string.retry),
                            null,
                            true,
                            false,
                            new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onLeftButtonClick() {
                                    getAchievements(otherUserId);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Errors from the progress view are printed and swallowed, so a late callback does not crash
     * the request handler.
     */
    private void startProgress() {
        try {
            progress.setVisibility(View.VISIBLE);
            progress.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgress() {
        try {
            progress.stop();
            progress.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.achievements);
    }

    @Override
    public void onPause() {
        // Pauses the achievement sound so it does not keep playing after the fragment leaves the
        // foreground.
        MediaHelper.getInstance().pauseSoundEffect(R.raw.achievements_fragment);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Media is released and the adapter dropped before the view goes; the grid gets a new
        // adapter on the next successful request.
        MediaHelper.getInstance().release();
        achievementAdapter = null;
        super.onDestroyView();
    }
}
