/*
 * Shows a popup listing caller-supplied choices in a grid, with an optional title, icon, action
 * button and close button. init stores the adapter, texts and listeners, and onCreateView builds
 * the views from them, so init must come first. An item tap, the action button and the close
 * button each slide the whole popup down and dismiss it when the animation ends; the item tap and
 * the action button then forward to their listeners. onDismiss tells the button listener
 * onDismissed before the base class handles the dismissal.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.WrapGridView;

public class GridChooseDialogFragment extends BaseDialog {

    /**
     * Either a SpannableStringBuilder, a String, or an Integer string resource id; any other type
     * fails the cast in initViews.
     */
    private Object title;
    /**
     * Accepts the same three forms as title.
     */
    private Object buttonText;
    private BaseAdapter listAdapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private DialogButtonsClickListener buttonsClickListener;
    private String popupIcon;
    private boolean showCloseButton;
    private View root;

    @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        root = inflater.inflate(R.layout.dialog_grid_choose, container, false);
        initViews(root);
        // Posted so the entry bounce starts after the root view is attached.
        root.post(() -> YoYo.with(Techniques.BounceInUp).playOn(root));
        return root;
    }

    private void initViews(final View root) {

        final WrapGridView listView = root.findViewById(R.id.popup_gridView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Removing the grid's listener at once makes later taps during the slide-out do
            // nothing, so only the first choice is delivered.
            parent.setOnItemClickListener(null);
            try {
                YoYo.with(Techniques.SlideOutDown)
                        .duration(350)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                try {
                                    if (isAdded()) {
                                        dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The dismissal comes first, and the choice is forwarded with the
                                // original parent, view, position and id whether or not the
                                // fragment was still attached.
                                if (onItemClickListener != null) {
                                    onItemClickListener.onItemClick(parent, view, position, id);
                                }
                            }
                        })
                        .playOn(root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // initializing title
        final TextView titleTxt = root.findViewById(R.id.popup_title);
        if (title != null) {
            if (title instanceof SpannableStringBuilder) {
                titleTxt.setText((SpannableStringBuilder) title);
            } else {
                // Anything that is not a String is cast to Integer and looked up as a string
                // resource, so callers can pass either plain text or a resource id.
                titleTxt.setText(title instanceof String ? (String) title : getString((Integer) title));
            }
        } else {
            // A null title hides the divider too, leaving no empty header.
            titleTxt.setVisibility(View.GONE);
            root.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(popupIcon)) {
            ((TextView) root.findViewById(R.id.popup_icon)).setText(popupIcon);
        }

        // initializing button text
        final TextView buttonTxt = root.findViewById(R.id.popup_button);
        // Null button text hides the button and zeroes the grid's padding; the click listener
        // below is still attached, but a view that is gone receives no taps.
        if (buttonText != null) {
            if (buttonText instanceof SpannableStringBuilder) {
                buttonTxt.setText((SpannableStringBuilder) buttonText);
            } else {
                buttonTxt.setText(buttonText instanceof String ? (String) buttonText : getString((Integer) buttonText));
            }
        } else {
            buttonTxt.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, 0);
        }

        buttonTxt.setOnClickListener(view -> {
            try {
                YoYo.with(Techniques.SlideOutDown)
                        .duration(350)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                try {
                                    if (isAdded()) {
                                        dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The listener is called after the dismiss attempt, whether or not
                                // the fragment was still attached.
                                if (buttonsClickListener != null) {
                                    buttonsClickListener.onLeftButtonClick();
                                }
                            }
                        })
                        .playOn(root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // initializing close button
        final TextView closeBtn = root.findViewById(R.id.popup_closeButton);
        // Close only dismisses, so the only listener call it leads to is onDismissed.
        if (showCloseButton) {
            closeBtn.setOnClickListener(view -> {
                try {
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(350)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override public void onAnimationEnd(Animator animation) {
                                    try {
                                        if (isAdded()) {
                                            dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .playOn(root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * A failure in the listener is printed, so the base class dismissal still runs.
     */
    @Override public void onDismiss(final DialogInterface dialog) {
        try {
            if (buttonsClickListener != null) {
                buttonsClickListener.onDismissed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);
    }

    /**
     * Stores settings read by initViews, with listAdapter set on the grid as given; it returns
     * nothing, so calls cannot be chained.
     */
    public void init(Object title, Object buttonText, String popupIcon, final BaseAdapter listAdapter, final boolean showCloseButton,
            final AdapterView.OnItemClickListener onItemClickListener, final DialogButtonsClickListener buttonsClickListener) {
        this.title = title;
        this.buttonText = buttonText;
        this.popupIcon = popupIcon;
        this.listAdapter = listAdapter;
        this.showCloseButton = showCloseButton;
        this.onItemClickListener = onItemClickListener;
        this.buttonsClickListener = buttonsClickListener;
    }
}
