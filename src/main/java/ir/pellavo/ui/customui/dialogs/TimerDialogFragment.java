/*
 * Shows a dialog with a title, a description and a countdown that drains a ProgressView from 1 to
 * 0 while a counter shows the whole seconds left. init gives the duration in milliseconds and the
 * string resource ids, and it must run before the view is created. setDescription can replace the
 * description text later.
 */
package ir.pellavo.ui.customui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.ValueAnimator;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.util.FontUtils;

public class TimerDialogFragment extends BaseDialog {
    private int titleRes;
    private int descriptionRes;
    private View rootView;
    private ProgressView loadingTimer;
    private TextView txtCounter;
    /**
     * The countdown length in milliseconds, which also serves as the animator duration. The
     * counter shows it divided by 1000.
     */
    private int timer;
    private TextView txtDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_timer, container);
        try {

            if (isAdded())
                initViews(rootView);
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        TextView txtTitle = rootView.findViewById(R.id.popup_title);
        txtDescription = rootView.findViewById(R.id.popup_description);
        try {
            if (isAdded()) {
                txtTitle.setText(getString(titleRes));
                txtDescription.setText(getString(descriptionRes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            loadingTimer = (ProgressView) rootView.findViewById(R.id.progressCounter);
            txtCounter = (TextView) rootView.findViewById(R.id.counter);
            // The starting seconds are cut off by integer division, so 5000 shows 5 and 4500 shows
            // 4.
            txtCounter.setText(FontUtils.toPersianNumber(String.valueOf(timer / 1000)));
            // counts down from full to empty over the timer duration (milliseconds)
            ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
            animator.addUpdateListener(animation -> {
                try {
                    loadingTimer.setProgress((float) animation.getAnimatedValue());
                    // Seconds left are the animated fraction times timer divided by 1000, then
                    // truncated. With timer 5000 and fraction 0.5 this gives 2.5, so the counter
                    // reads 2.
                    txtCounter.setText(FontUtils.toPersianNumber(String.valueOf((int) ((float) animation.getAnimatedValue() * timer / 1000f))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The animator is local and is not stored or cancelled here, so once started it runs
            // for the full duration.
            animator.setDuration(timer).start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * This takes effect only after initViews has assigned txtDescription and while the fragment is
     * added. Otherwise the text stays as it is.
     */
    public void setDescription(int descriptionRes) {
        try {
            if (isAdded())
                try {
                    txtDescription.setText(getString(descriptionRes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void init(int timer, int titleRes, int descriptionRes) {
        this.timer = timer;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }
}
