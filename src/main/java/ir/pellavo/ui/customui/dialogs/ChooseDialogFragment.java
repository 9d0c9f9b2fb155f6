/*
 * Shows a list of ChooseDialogItem options with an optional title and no close button, and a touch
 * outside the dialog cancels it. Choosing a row detaches the item listener so later taps are
 * ignored, plays a slide-out, dismisses and then passes the click to the caller's listener. A
 * cancel is passed to an optional OnCancelListener. setTitles must supply the options before the
 * view is created, because the adapter reads the shared options list.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.model.ChooseDialogItem;

import java.util.List;

public class ChooseDialogFragment extends BaseDialog {
    private View root;
    /**
     * Holds a SpannableStringBuilder, a String or an Integer resource id, handled in initViews the
     * same way as in the checklist dialog.
     */
    private Object title;
    private DialogInterface.OnCancelListener onCancelListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<ChooseDialogItem> options;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog returns null when the fragment is not shown as a dialog, so the outside-touch
        // setting is applied only when a dialog exists.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        root = inflater.inflate(R.layout.dialog_choose, container, false);
        initViews(root);
        root.post(() -> YoYo.with(Techniques.BounceInUp).playOn(root));
        return root;
    }

    private void initViews(View dialogView) {
        ListView listView = (ListView) dialogView.findViewById(R.id.itemsList);
        ChooseAdapter chooseAdapter = new ChooseAdapter();
        listView.setAdapter(chooseAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Clearing the listener at once stops a second tap during the 350 ms animation from
            // dismissing twice or reporting two choices.
            parent.setOnItemClickListener(null);
            try {
                YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Each step has its own guard, so a failed dismiss still delivers the
                        // chosen item to the listener.
                        try {
                            if (isAdded()) {
                                dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (onItemClickListener != null)
                                onItemClickListener.onItemClick(parent, view, position, id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).playOn(dialogView);


            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialogTitle);
        if (title != null) {
            if (title instanceof SpannableStringBuilder) {
                titleView.setText((SpannableStringBuilder) title);
            } else {
                titleView.setText(title instanceof String ? (String) title : getString((int) title));
            }
        } else {
            titleView.setVisibility(View.GONE);
            dialogView.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        // With the close button hidden, the dialog closes only by choosing an item or by
        // cancelling, such as a touch outside or the back key.
        dialogView.findViewById(R.id.popup_closeButton).setVisibility(View.GONE);
    }

    /**
     * Keeps both values by reference and returns this for chaining; the options list is read later
     * by the adapter.
     */
    public ChooseDialogFragment setTitles(Object title, List<ChooseDialogItem> options) {
        this.title = title;
        this.options = options;
        return this;
    }

    public ChooseDialogFragment setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public ChooseDialogFragment setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    public class ChooseAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;
            // A recycled row keeps its old background when the new item's background is 0, because
            // a background is set only for positive values.
            if (rootView == null)
                rootView = getActivity().getLayoutInflater().inflate(R.layout.row_choose_item, parent, false);
            try {
                TextView chooseTitle = (TextView) rootView.findViewById(R.id.chooseTitle);
                chooseTitle.setText(options.get(position).getName());
                // A positive value is taken as a drawable resource id.
                if (options.get(position).getBackground() > 0)
                    chooseTitle.setBackgroundResource(options.get(position).getBackground());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootView;
        }

        @Override
        public int getCount() {
            // When options was never set, the exception is printed and the list shows 0 rows.
            try {
                return options.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public ChooseDialogItem getItem(int position) {
            try {
                return options.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the position is out of range or there are no options, a placeholder item with
            // an empty name and background 0 is returned.
            return new ChooseDialogItem("", 0);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
