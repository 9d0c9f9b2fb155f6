/*
 * Shows a popup with an optional title, description, one bottom button, an optional close button
 * and a list of change-log lines. Callers fill the fields through init and the setters before the
 * view is built, because onCreateView reads them once, through initViews, to decide what is hidden
 * or shown. The bottom button and the close button both report to a ThreeButtonClickListener, and
 * onDismiss reports to it too. The inner adapter reads the shared changeLogs array directly, so
 * the list appears only when that array holds at least one line.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.Listeners.ThreeButtonClickListener;
import ir.pellavo.util.AnimationHelper;

public class ChangeLogDialog extends BaseDialog {
    private View rootView;
    private String title;
    private String description;
    private ThreeButtonClickListener listener;
    private String downButtonText;
    /**
     * Zero means keep the layout's own background; only a nonzero drawable resource id is applied
     * to the bottom button container.
     */
    private int downButtonBackground = 0;
    private boolean showCloseButton;
    private int topButtonBackground = 0;
    private int middleButtonBackground = 0;
    /**
     * When true, which is the default, the bottom button closes the dialog after notifying the
     * listener; when false, the dialog stays open and only the listener runs.
     */
    private boolean dismissDialog = true;
    private boolean showChangeLog = true;
    private String[] changeLogs;
    private int buttonCount = 0;

    public void setDownButtonBackground(int downButtonBackground) {
        this.downButtonBackground = downButtonBackground;
    }

    public void setTopButtonBackground(int backgroundResource) {
        this.topButtonBackground = backgroundResource;
    }

    public void setMiddleButtonBackground(int backgroundResource) {
        this.middleButtonBackground = backgroundResource;
    }

    public void setDismissDialog(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    public void setShowChangeLog(boolean showChangeLog) {
        this.showChangeLog = showChangeLog;
    }

    public void setChangeLogs(String[] changeLogs) {
        this.changeLogs = changeLogs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_changelog, container);
        // initViews needs a host for getResources and getActivity, so it runs only while the
        // fragment is attached. Any exception is printed and not rethrown, which leaves the
        // inflated layout with its default content.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posting defers the bounce until the view has been attached and laid out, so the
        // animation works on measured sizes.
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(rootView);
        });
        return rootView;
    }

    private void initViews(View vi) {
        RelativeLayout popup_view = (RelativeLayout) vi.findViewById(R.id.popup_balloon);
        // A null or empty title hides the title view instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            ((TextView) vi.findViewById(R.id.popup_title)).setVisibility(View.GONE);
        } else {
            ((TextView) vi.findViewById(R.id.popup_title)).setText(title);
        }

        TextView description_view = (TextView) vi.findViewById(R.id.popup_description);
        if (TextUtils.isEmpty(description)) {
            description_view.setVisibility(View.GONE);
        } else {
            description_view.setText(description);
        }


        // The click listener goes on the container, not on the text, so the whole button area
        // reacts to taps even when the text itself is hidden.
        LinearLayout okParent = (LinearLayout) vi.findViewById(R.id.popup_downButton_container);
        TextView okText = (TextView) vi.findViewById(R.id.popup_downButton);
        if (TextUtils.isEmpty(downButtonText)) {
            okText.setVisibility(View.GONE);
        } else {
            okText.setText(downButtonText);
            buttonCount++;
        }
        if (downButtonBackground != 0) {
            okParent.setBackgroundResource(downButtonBackground);
        }
        // The callback passed to clickAnimation notifies the listener first and only then
        // dismisses, so the listener still runs while the dialog is open.
        okParent.setOnClickListener((v) -> AnimationHelper.clickAnimation(okParent, () -> {
            if (listener != null) {
                listener.onDownButtonClick();
            }

            if (dismissDialog) {
                // dismiss is skipped when the fragment is no longer attached, and a failure is
                // printed instead of crashing the click.
                if (isAdded()) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }));

        LinearLayout description_container = (LinearLayout) vi.findViewById(R.id.popup_description_container);
        // 25 dp is converted to pixels and always set as bottom padding, whether or not the
        // description is shown.
        description_container.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(), 25));

        ListView changeList = (ListView) rootView.findViewById(R.id.changeList);

        // A null or empty array hides the list. The adapter is created only in the other branch
        // because its getCount reads changeLogs.length with no null check.
        if (changeLogs != null && changeLogs.length > 0) {
            ChangeLogAdapter adapter = new ChangeLogAdapter();
            changeList.setAdapter(adapter);
        } else {
            changeList.setVisibility(View.GONE);
        }

        if (showCloseButton) {
            rootView.findViewById(R.id.popup_closeButton).setOnClickListener((v) -> {
                // The close button plays a 350 ms slide-out and dismisses when it ends, but
                // onClose is called at once. So onClose comes before the dialog closes and before
                // the listener's onDismiss.
                YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isAdded()) {
                            dismiss();
                        }
                    }
                }).playOn(rootView);
                if (listener != null) {
                    listener.onClose();
                }
            });
        } else {
            rootView.findViewById(R.id.popup_closeButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs on any dismissal, including those from the bottom and close buttons, so
        // listener.onDismiss follows onDownButtonClick or onClose.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Must be called before the dialog is shown, since these values are read only while the view
     * is being created.
     */
    public void init(String pageTitle, String pageDescription, String downButtonText, boolean showCloseButton, ThreeButtonClickListener listener) {
        this.listener = listener;
        this.title = pageTitle;
        this.description = pageDescription;
        this.showCloseButton = showCloseButton;
        this.downButtonText = downButtonText;
    }

    private class ChangeLogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return changeLogs.length;
        }

        @Override
        public String getItem(int position) {

            return changeLogs[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChangeLogViewHolder mViewHolder;
            // A recycled row is reused only when its tag is this holder type; otherwise a fresh
            // row is inflated and tagged.
            if (convertView == null || !(convertView.getTag() instanceof ChangeLogViewHolder)) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // With a null parent, the layout params on the row layout's root are not applied.
                convertView = inflater.inflate(R.layout.changelog_row_layout, null, false);
                mViewHolder = new ChangeLogViewHolder();
                mViewHolder.title = (TextView) convertView.findViewById(R.id.chg_text);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ChangeLogViewHolder) convertView.getTag();
            }

            mViewHolder.title.setText(getItem(position));
            return convertView;
        }

        class ChangeLogViewHolder {
            public TextView title;

        }
    }
}
