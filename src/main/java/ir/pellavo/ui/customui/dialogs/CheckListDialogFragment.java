/*
 * Shows the notification settings as a checklist. Row labels come from the check_notification
 * string array. Each row's checked state is read from and written back to PreferenceHandler,
 * chosen by the row's position. Positions 0, 1 and 2 map to the friend-request, visit and daily
 * settings. Every toggle posts an UpdateEnableNotificationCount event on the default EventBus. An
 * item click through the ListView plays a slide-out, asks to dismiss and then passes the click to
 * the optional item listener. The title may be a SpannableStringBuilder, a String or a string
 * resource id.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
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
import com.rey.material.widget.CheckBox;

import ir.pellavo.R;
import ir.pellavo.event.UpdateEnableNotificationCount;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CheckListDialogFragment extends BaseDialog {
    private View root;
    /**
     * Holds a SpannableStringBuilder, a String or an Integer resource id; any other non-null type
     * fails at the int cast in initViews.
     */
    private Object title;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Replaced in onCreateView by a fixed-size list backed by the resource array, so items cannot
     * be added or removed.
     */
    private List<String> options = new ArrayList<>();

    /**
     * These positions follow the order of the check_notification array, so reordering that array
     * changes which setting each row controls.
     */
    private final int FRIEND_NOTIFICATION_POSITION = 0;
    private final int VISIT_NOTIFICATION_POSITION = 1;
    private final int DAILY_NOTIFICATION_POSITION = 2;

    public void setTitle(Object title) {
        this.title = title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Options are loaded before initViews, so the adapter built there already sees the labels.
        options = createOptionHashMap();
        root = inflater.inflate(R.layout.dialog_choose, container, false);
        initViews(root);
        root.post(() -> YoYo.with(Techniques.BounceInUp).playOn(root));
        return root;
    }

    private void initViews(View dialogView) {
        ListView listView = (ListView) dialogView.findViewById(R.id.itemsList);
        CheckListAdapter chooseAdapter = new CheckListAdapter();
        listView.setAdapter(chooseAdapter);
        // The item listener is called only when the 350 ms slide-out ends and after dismiss has
        // been requested. It is called even when the fragment is no longer attached.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            }).playOn(dialogView);
        });

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialogTitle);
        if (title != null) {
            if (title instanceof SpannableStringBuilder) {
                titleView.setText((SpannableStringBuilder) title);
            } else {
                // Gravity is changed only for String and resource titles; a SpannableStringBuilder
                // keeps the layout's own gravity.
                titleView.setText(title instanceof String ? (String) title : getString((int) title));
                titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else {
            titleView.setVisibility(View.GONE);
            // The divider belongs with the title, so it is hidden whenever there is no title.
            dialogView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.popup_icon).setVisibility(View.VISIBLE);
        // Closing only animates and dismisses; no listener is told about it.
        dialogView.findViewById(R.id.popup_closeButton).setOnClickListener(v -> {
            YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded())
                        CheckListDialogFragment.this.dismiss();
                }
            }).playOn(dialogView);
        });
    }


    /**
     * Returns this so the call can be chained after creating the dialog.
     */
    public CheckListDialogFragment setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * Returns a list backed by the string array, not a map.
     */
    private List<String> createOptionHashMap() {
        List<String> optionList;

        String[] options = getResources().getStringArray(R.array.check_notification);
        optionList = Arrays.asList(options);

        return optionList;
    }

    public class CheckListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CheckListAdapter() {
            // The inflater comes from the host activity, so the adapter must be created while the
            // fragment is attached.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public String getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;

            // A recycled view is assumed to carry this ViewHolder as its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_checked_item, parent, false);
                holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                holder.btnChecked = (com.rey.material.widget.TextView) view.findViewById(R.id.btnChecked);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            holder.txtTitle.setText(options.get(position));

            // A position other than 0 to 2 has no setting, so its checkbox keeps whatever state
            // the reused view already had.
            switch (position) {
                case FRIEND_NOTIFICATION_POSITION:
                    holder.checkBox.setChecked(PreferenceHandler.getFriendRequestNotificationStatus(getActivity()));
                    break;
                case VISIT_NOTIFICATION_POSITION:
                    holder.checkBox.setChecked(PreferenceHandler.getVisitNotificationStatus(getActivity()));
                    break;
                case DAILY_NOTIFICATION_POSITION:
                    holder.checkBox.setChecked(PreferenceHandler.getDailyNotificationStatus(getActivity()));
                    break;
            }

            // This button flips the checkbox itself and then saves the new state. The listener is
            // set again on every getView call, so it always uses the position the row shows now.
            holder.btnChecked.setOnClickListener(v -> {
                switch (position) {
                    case FRIEND_NOTIFICATION_POSITION:
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        PreferenceHandler.setFriendRequestNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                    case VISIT_NOTIFICATION_POSITION:
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        PreferenceHandler.setVisitNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                    case DAILY_NOTIFICATION_POSITION:
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        PreferenceHandler.setDailyNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                }
                // The count event is posted after every tap, even for positions that have no
                // matching setting.
                EventBus.getDefault().post(new UpdateEnableNotificationCount());
            });

            // This saves isChecked as it is when the click is handled, without flipping it here.
            // It relies on the click having already toggled the checkbox.
            holder.checkBox.setOnClickListener(v -> {

                switch (position) {
                    case FRIEND_NOTIFICATION_POSITION:
                        PreferenceHandler.setFriendRequestNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                    case VISIT_NOTIFICATION_POSITION:
                        PreferenceHandler.setVisitNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                    case DAILY_NOTIFICATION_POSITION:
                        PreferenceHandler.setDailyNotificationStatus(getActivity(), holder.checkBox.isChecked());
                        break;
                }

                EventBus.getDefault().post(new UpdateEnableNotificationCount());
            });

            return view;
        }

        public class ViewHolder {
            TextView txtTitle;
            com.rey.material.widget.TextView btnChecked;
            CheckBox checkBox;
        }
    }
}
