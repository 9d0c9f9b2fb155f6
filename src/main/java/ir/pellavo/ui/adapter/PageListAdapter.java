/*
 * Binds page entries for a bottom-bar list. Each row shows a title, an optional description and
 * icon, borders colored from the item's icon color, and notification and friend badges. A tap on
 * the outer container runs AnimationHelper.clickAnimation and, through its callback, reports the
 * item's page tag and id to the PageItemClickListener given at construction. setItems and clearAll
 * change the held list and refresh the view.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.model.PageListItem;
import ir.pellavo.ui.Listener.PageItemClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.List;

public class PageListAdapter extends BaseAdapter {

    private List<PageListItem> items;
    private Context context;
    private LayoutInflater inflater;
    private PageItemClickListener pageItemClickListener;

    public PageListAdapter(Context context, List<PageListItem> items, PageItemClickListener pageItemClickListener) {

        this.context = context;
        this.items = items;
        this.pageItemClickListener = pageItemClickListener;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout
                    .row_bottom_bar_page_list, parent, false);
            holder.parent = (RelativeLayout) view.findViewById(R.id.parent);
            holder.insideParent = (LinearLayout) view.findViewById(R.id.insideParent);
            holder.txtTitle = (TextView) view.findViewById(R.id.title);
            holder.txtDescription = (TextView) view.findViewById(R.id.description);
            holder.txtIcon = (TextView) view.findViewById(R.id.icon);
            holder.notificationCounter = (TextView) view.findViewById(R.id.notification_counter);
            holder.friendCounter = (TextView) view.findViewById(R.id.friend_counter);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PageListItem item = getItem(position);

        holder.txtTitle.setText(item.getTitle());
        // Each optional view is set back to VISIBLE or GONE on every bind, because a recycled row
        // may still show the previous item's description, icon or badges.
        if (!TextUtils.isEmpty(item.getDescription())) {
            holder.txtDescription.setVisibility(View.VISIBLE);
            holder.txtDescription.setText(item.getDescription());
        } else holder.txtDescription.setVisibility(View.GONE);

        // The outer container pairs the item's color with a translucent black and a last argument
        // of 3. The inner one pairs white with the item's color and a last argument of 1.
        ViewUtils.setBackgroundAndBorder(context.getResources(), holder.parent, item.getIconColor(), R.color.black_transparent_60, 3);
        ViewUtils.setBackgroundAndBorder(context.getResources(), holder.insideParent, R.color.white, item.getIconColor(), 1);

        if (!TextUtils.isEmpty(item.getIcon())) {
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setText(item.getIcon());
        } else holder.txtIcon.setVisibility(View.GONE);

        if (item.getNotificationCount() > 0) {
            holder.notificationCounter.setVisibility(View.VISIBLE);
            holder.notificationCounter.setText(getCount(item.getNotificationCount()));
        } else holder.notificationCounter.setVisibility(View.GONE);

        if (item.getFriendCount() > 0) {
            holder.friendCounter.setVisibility(View.VISIBLE);
            holder.friendCounter.setText(getCount(item.getFriendCount()));
        } else holder.friendCounter.setVisibility(View.GONE);


        holder.parent.setOnClickListener(v -> {
            try {
                AnimationHelper.clickAnimation(v, () -> {
                    try {
                        // With a null listener the tap only plays the animation.
                        if (pageItemClickListener != null)
                            pageItemClickListener.onPageItemClicked(item.getPageTag(), item.getId());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        return view;
    }

    /**
     * Keeps the given list object itself, so later changes the caller makes to it show up on the
     * next refresh.
     */
    public void setItems(List<PageListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clearAll() {
        try {
            // Empties the held list in place, which is the same object the caller passed in. If
            // the list is null or cannot be cleared, the exception is printed and the view is not
            // refreshed.
            this.items.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a badge number in Persian digits through FontUtils.toPersianNumber. Values 1 to 98
     * are shown as they are (5 stays 5), while 99 and above become 99+. getView only passes counts
     * above zero, though zero or negatives would also fall into the 99+ branch.
     */
    public String getCount(int count) {
        if (count > 0 && count < 99) return FontUtils.toPersianNumber(String.valueOf(count));
        else return FontUtils.toPersianNumber("99+");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PageListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        private TextView txtDescription, txtTitle, txtIcon, notificationCounter, friendCounter;
        private RelativeLayout parent;
        private LinearLayout insideParent;
    }


}
