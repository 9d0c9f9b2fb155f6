/*
 * Shows played categories as grid cells, each with a FloatingActionButton, a name and an icon
 * text. The button's colour comes from the category's hex colour or, when that is empty or cannot
 * be parsed, from the category_colors array cycled by position. Tapping the button forwards only
 * the position to the supplied OnItemClickListener. The first time a position is bound, a delayed
 * bounce-in of its button container is scheduled, followed by a fade-in of its name. isAnimated
 * records each position once its animation has been started, so later binds of that position just
 * make the views visible. clearItems resets both the list and that record.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.FloatingActionButton;

import ir.pellavo.R;
import ir.pellavo.model.db.Category;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridCategoryAdapter extends BaseAdapter {

    /**
     * Position p starts animating after 70 × (p + 1) + 800 ms. For example, position 0 starts at
     * 870 ms and position 3 at 1,080 ms.
     */
    private static final int BASE_DELAY = 70;

    private Context context;
    private LayoutInflater inflater;
    private int[] categoryColors;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<Category> playedCategories = new ArrayList<>();
    /**
     * Keyed by position. An entry is added only inside the delayed runnable, so a position bound
     * again before its delay ends schedules a second animation.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    private Handler handler = new Handler();

    /**
     * Keeps the caller's list itself. clearItems later empties that same list object.
     */
    public GridCategoryAdapter(Context context, List<Category> allPlayedCategories, AdapterView.OnItemClickListener clickListener) {
        this.context = context;
        playedCategories = allPlayedCategories;
        onItemClickListener = clickListener;
        // The fallback palette is read once. Positions wrap around it, so with five colours
        // position 7 uses index 2.
        categoryColors = context.getResources().getIntArray(R.array.category_colors);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return playedCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return playedCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_choose_category, null, false);
            viewHolder.parent = (LinearLayout) convertView.findViewById(R.id.parent);
            viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.button_container);
            viewHolder.categoryButton = (FloatingActionButton) convertView.findViewById(R.id.fabButton);
            viewHolder.categoryName = (TextView) convertView.findViewById(R.id.categoryName);
            viewHolder.categoryIcon = (TextView) convertView.findViewById(R.id.buttonIcon);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();
        // The small-phone padding is applied only when the context is an Activity, because
        // ViewUtils.isSmallPhone takes an Activity.
        if (context instanceof Activity) {
            if (ViewUtils.isSmallPhone((Activity) context))
                viewHolder.parent.setPadding(context.getResources().getDimensionPixelSize(R.dimen.global_padding_small), 0, 0, 0);
        }
        final Category category = playedCategories.get(position);
        // The stored colour gets a "#" prefix before parsing, so "FF5722" becomes "#FF5722". A
        // value that cannot be parsed throws and falls back to the palette.
        if(!TextUtils.isEmpty(category.getColor())){
            try{
                viewHolder.categoryButton.setBackgroundColor(Color.parseColor("#" + category.getColor()));
            }catch (Exception e){
                e.printStackTrace();
                viewHolder.categoryButton.setBackgroundColor(categoryColors[position % categoryColors.length]);
            }
        }else
        viewHolder.categoryButton.setBackgroundColor(categoryColors[position % categoryColors.length]);
        // The listener receives a null parent, a null view and id 0, so it can rely only on the
        // position.
        viewHolder.categoryButton.setOnClickListener((View view) -> onItemClickListener.onItemClick(null, null, position, 0));
        viewHolder.categoryName.setText(category.getName());
        viewHolder.categoryIcon.setText(category.getIcon());
        setAnimationToGridItems(position, viewHolder);
        return convertView;

    }


    /**
     * Clearing isAnimated makes each position animate again after the list is reloaded.
     */
    public void clearItems() {
        isAnimated.clear();
        playedCategories.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference without clearing isAnimated, so positions that were already
     * animated appear at once.
     */
    public void addItems(List<Category> allPlayedCategories) {
        playedCategories = allPlayedCategories;
        notifyDataSetChanged();
    }

    class ViewHolder {
        LinearLayout parent;
        RelativeLayout container;
        FloatingActionButton categoryButton;
        TextView categoryName;
        TextView categoryIcon;
    }

    private void setAnimationToGridItems(final int position, final ViewHolder viewHolder) {
        try {
            // Only true is ever stored, so containsKey alone decides this branch. The get call
            // unboxes the stored Boolean.
            if (isAnimated.containsKey(position) && isAnimated.get(position)) {
                viewHolder.container.setVisibility(View.VISIBLE);
                viewHolder.categoryName.setVisibility(View.VISIBLE);
            } else {
                // The delayed runnable keeps the viewHolder from this bind and plays the
                // animations on that holder's views when it fires.
                handler.postDelayed(() -> {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    viewHolder.container.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    // The name fades in over 200 ms, starting only after the 500
                                    // ms bounce of the container has ended.
                                    YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            try {
                                                viewHolder.categoryName.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).duration(200).playOn(viewHolder.categoryName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).duration(500).playOn(viewHolder.container);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The position is marked as animated even if starting the animation threw, so
                    // it is not tried again.
                    isAnimated.put(position, true);
                }, BASE_DELAY * (position + 1) + 800);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
