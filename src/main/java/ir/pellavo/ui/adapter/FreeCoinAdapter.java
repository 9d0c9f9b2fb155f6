/*
 * Shows a fixed list of FreeCoinItem rows in which the row's position chooses its layout. Row 1
 * hides the cost and shows an hours-and-minutes countdown, row 2 uses the awesome icon font and
 * hides both the cost and the timer, and all other rows show the cost. updateTimer computes the
 * countdown as the profile's getDailyPrizeTimeLeft minus the current clock. The first bind of row
 * 1 while time remains schedules the updateTimer runnable, which then subtracts one minute per
 * tick and redraws the rows. stopTimer is the only place where the pending tick is removed.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.store.FreeCoinItem;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.List;

public class FreeCoinAdapter extends BaseAdapter {

    private List<FreeCoinItem> storeItems;
    private Context context;
    private LayoutInflater layoutInflater;
    private Typeface cartooni;
    private Typeface awesome;
    /**
     * Milliseconds left for the countdown. Zero or a negative value hides row 1's timer.
     */
    private long timer;
    /**
     * Created without an explicit Looper, so the Handler uses the Looper of the thread that
     * constructs the adapter and runs each tick there.
     */
    private Handler timeHandler = new Handler();
    /**
     * Ensures the ticking runnable is posted at most once. It is never set back to true, so
     * binding again after stopTimer does not restart the ticking.
     */
    private boolean firstTime = true;
    private long currentTime;
    // counts the daily prize timer down once a minute
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            // Subtracts one minute instead of rereading the clock. Calling updateTimer again
            // brings the value back in line with the profile.
            timer -= 60000L;
            notifyDataSetChanged();
            // The runnable reschedules itself every 60,000 ms until stopTimer removes it. Once
            // started, it keeps ticking and redrawing even after the timer passes zero.
            timeHandler.postDelayed(updateTimer, 60000L);
        }
    };

    public FreeCoinAdapter(List<FreeCoinItem> storeItems, Context context, long currentTime) {
        this.context = context;
        this.storeItems = storeItems;
        layoutInflater = LayoutInflater.from(context);
        this.currentTime = currentTime;
        // Both typefaces are loaded from assets once here, not on every getView call.
        cartooni = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_icon_cartoony));
        awesome = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_icon_fontawsome));
        // Computes the timer before the first getView call, so row 1 can show the countdown on its
        // first draw.
        updateTimer();

    }

    @Override
    public int getCount() {
        return storeItems.size();
    }

    @Override
    public FreeCoinItem getItem(int position) {
        return storeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.row_store_free_coin, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            // Relies on every recycled view carrying the ViewHolder tag set when it was inflated.
            holder = (ViewHolder) v.getTag();
        }
        FreeCoinItem item = getItem(position);
        // Any exception during binding is printed, and the row is returned only partly bound.
        try {
            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());
            if (position == 2) {
                holder.icon.setTypeface(awesome);
            } else {
                holder.icon.setTypeface(cartooni);
            }
            holder.icon.setText(context.getString(item.getIcon()));
            holder.icon.setTextColor(context.getResources().getColor(item.getColor()));
            // Example: a timer of 5,430,000 ms gives 5,430 s, which shows as "1:" and "30'", since
            // 5,430 % 3,600 = 1,830 and 1,830 / 60 = 30. Hours are not capped at 24.
            if (position == 1) {
                holder.costContainer.setVisibility(View.GONE);
                if (timer > 0) {
                    holder.timer.setVisibility(View.VISIBLE);
                    ViewUtils.setBackground(context.getResources(), holder.timer, R.color.app_blue, R.drawable.result_score_purple_bg);
                    long second = timer / 1000;
                    int hour = (int) (second / 3600);
                    holder.hour.setText(FontUtils.toPersianNumber(String.valueOf(hour)) + ":");
                    int min = (int) ((second % 3600) / 60);
                    holder.min.setText(FontUtils.toPersianNumber(String.valueOf(min)) + "'");
                    // The first tick comes 60 s after row 1 is first drawn with time left. Each
                    // later tick is scheduled by the runnable itself.
                    if (firstTime) {
                        timeHandler.postDelayed(updateTimer, 60000L);
                        firstTime = false;
                    }
                } else {
                    holder.timer.setVisibility(View.INVISIBLE);
                }
            } else if (position == 2) {
                holder.costContainer.setVisibility(View.GONE);
                holder.timer.setVisibility(View.INVISIBLE);
            } else {
                holder.costContainer.setVisibility(View.VISIBLE);
                holder.timer.setVisibility(View.INVISIBLE);
            }

            // The cost text is set for every row, including rows whose cost container is hidden.
            holder.cost.setText(FontUtils.toPersianNumber(String.valueOf(item.getDecodedCoinCount())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Holds the row's child views, found once when the row is inflated.
     */
    class ViewHolder {
        private TextView icon;
        private TextView title;
        private TextView description;
        private TextView cost;
        private LinearLayout costContainer;
        private LinearLayout timer;
        private RelativeLayout checkBox;
        private TextView hour;
        private TextView min;

        public ViewHolder(View view) {
            icon = (TextView) view.findViewById(R.id.itemIcon);
            title = (TextView) view.findViewById(R.id.itemTitle);
            description = (TextView) view.findViewById(R.id.itemDescription);
            cost = (TextView) view.findViewById(R.id.cost);
            costContainer = (LinearLayout) view.findViewById(R.id.costContainer);
            checkBox = (RelativeLayout) view.findViewById(R.id.checkbox);
            timer = (LinearLayout) view.findViewById(R.id.timerContainer);
            hour = (TextView) view.findViewById(R.id.txtHour);
            min = (TextView) view.findViewById(R.id.txtMin);
        }
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void updateTimer() {
        // The profile value is treated as a time in epoch milliseconds. For example, a value
        // 90,000 ms ahead of the clock gives a timer of 90,000. A redraw is requested only when
        // time remains.
        timer = DataBaseManager.getInstance().getProfile().getDailyPrizeTimeLeft() - System.currentTimeMillis();
        if (timer > 0) notifyDataSetChanged();
    }

    public void stopTimer() {
        // Once the pending tick is removed, nothing posts it again, because only run itself
        // reposts the runnable.
        timeHandler.removeCallbacks(updateTimer);
    }

    /**
     * Returns whole seconds left. The result is negative once the countdown has passed its end.
     */
    public long getRemainingTime() {
        // The timer is the time left in ms; integer division truncates, so 1,999 ms gives 1.
        return timer / 1000;
    }

}
