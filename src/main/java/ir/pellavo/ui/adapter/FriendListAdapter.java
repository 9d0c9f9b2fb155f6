/*
 * Binds UserSerializer entries, held in the items list inherited from PagingBaseAdapter, to
 * row_friend_list rows showing an avatar, the display name with the age, and the state and town.
 * When a user has an avatar link, the PicHolder is loaded through ImageLoaderHelper; otherwise the
 * photo is cleared and a placeholder is shown. clear, removeItem and addItem change that list and
 * call notifyDataSetChanged, and getAllItems returns the same list object. The list entries are
 * cast to UserSerializer wherever they are read.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class FriendListAdapter extends PagingBaseAdapter {


    public FriendListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    private Context context;
    private LayoutInflater inflater;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UserSerializer getItem(int position) {
        return (UserSerializer) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user's id is narrowed with intValue and then widened to long, so ids beyond the int
        // range wrap around.
        return ((UserSerializer) items.get(position)).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.row_friend_list, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final UserSerializer user = getItem(position);

        // Both branches make the same call, so links with and without an http prefix load the same
        // way.
        if (!TextUtils.isEmpty(user.getAvatarLink()))
            if (user.getAvatarLink().startsWith("http")) {
                ImageLoaderHelper.load(context, holder.avatar, user.getAvatarLink(), user.getSex());
            } else {
                ImageLoaderHelper.load(context, holder.avatar, user.getAvatarLink(), user.getSex());
            }
        else {
            // Clears any photo left on the recycled view before showing the placeholder.
            holder.avatar.clearPhoto();
            holder.avatar.monsterPlaceHolder();
        }

        // Joins the display name, a separator and the age after FontUtils.toPersianNumber has
        // converted it.
        holder.displayName.setText("\u200F" + user.getDisplayName() + "\u060C "
                + FontUtils.toPersianNumber(String.valueOf(user.getAge())));
        holder.cityName.setText(user.getStateAndTownName());

        return v;
    }

    private static class ViewHolder {
        public PicHolder avatar;
        public TextView displayName;
        public TextView cityName;

        public ViewHolder(View view) {
            avatar = (PicHolder) view.findViewById(R.id.userImage);
            displayName = (TextView) view.findViewById(R.id.userName);
            cityName = (TextView) view.findViewById(R.id.userLocation);
        }
    }


    /**
     * Remove all elements from the list.
     */
    public void clear() {
        // A null list is skipped, but the adapter is still notified.
        try {
            if (items != null) {
                items.clear();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list makes this a no-op. An out-of-range position throws inside the try, and that
     * exception is printed, leaving the list unchanged.
     */
    public void removeItem(int position) {
        try {
            if (items != null) {
                if (items.size() > 0) {
                    items.remove(position);
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the user at the top of an existing list. When the list is null, a new ArrayList
     * holding only this user is created.
     */
    public void addItem(UserSerializer user) {
        try {
            if (items != null) {
                items.add(0, user);
            } else {
                items = new ArrayList<>();
                items.add(user);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass notifyDataSetChanged.
     */
    public List<UserSerializer> getAllItems() {
        return items;
    }

}
