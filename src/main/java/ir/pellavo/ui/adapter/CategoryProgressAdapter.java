/*
 * Lists the categories the player has played. Each row shows a colored circle, an icon and a name,
 * plus the share of totalScore that the category's rate makes up, as text and as a progress
 * circle. The row also shows the level that Profile.getLevel gives for that rate. The constructor
 * loads the fallback color palette used when a category's own color cannot be applied. Tapping a
 * row shows a toast.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liulishuo.magicprogresswidget.MagicProgressCircle;

import ir.pellavo.R;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.List;

public class CategoryProgressAdapter extends BaseAdapter {
    private List<Category>  playedCategories;
    private int             totalScore;
    private Context         context;
    private LayoutInflater  inflater;
    private FragmentManager fragmentManager;
    private int[]           categoryColors;
    private boolean         isTablet;

    public CategoryProgressAdapter(Context context, FragmentManager fragmentManager,
    							   List<Category> playedCategories, int totalScore) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.playedCategories = playedCategories;
        this.totalScore = totalScore;
        // Fallback palette, picked by position modulo its length: with 5 colors, position 7 uses
        // index 2. An empty array would make the modulo throw.
        this.categoryColors = context.getResources().getIntArray(R.array.category_colors);
        this.inflater = (LayoutInflater) this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be an Activity here, or the cast throws.
        isTablet =  ViewUtils.isTablet((Activity)context);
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;


    	if (convertView == null) {
    		holder = new ViewHolder();
    		convertView = inflater.inflate(R.layout.row_played_category, null, false);
            holder.parent = (LinearLayout) convertView.findViewById(R.id.parent);
    		holder.container = (FrameLayout) convertView.findViewById(R.id.progressContainer);
    		holder.detailContainer = (LinearLayout) convertView.findViewById(R.id.detailContainer);
    		holder.backgroundColor = (TextView) convertView.findViewById(R.id.imgBackgroundColor);
    		holder.categoryProgress = (MagicProgressCircle) convertView.findViewById(R.id.categorylevelPercent);
    		holder.txtLevel = (TextView) convertView.findViewById(R.id.categoryLevel);
    		holder.categoryName = (TextView) convertView.findViewById(R.id.categoryName);
            holder.categoryPercent = (TextView) convertView.findViewById(R.id.categoryPercent);
            holder.categoryIcon = (TextView) convertView.findViewById(R.id.categoryIcon);
    		convertView.setTag(holder);
    	}
    	else {
    		holder = (ViewHolder) convertView.getTag();
    	}
        if(context instanceof Activity) {
            // On small phones the row gets a small left padding, and its other paddings are set to
            // 0.
            if (ViewUtils.isSmallPhone((Activity) context)) {
                int smallPadding = context.getResources().getDimensionPixelSize(R.dimen.global_padding_small);
                holder.parent.setPadding(smallPadding,0,0,0);
            }
        }
    	final Category category = playedCategories.get(position);

        // use the category's own color, falling back to the palette if missing or invalid
        if (!TextUtils.isEmpty(category.getColor())) {
            try {
                // The stored color is hex without a leading '#': "3F51B5" parses, while a
                // malformed value throws IllegalArgumentException and lands in the catch below.
                ViewUtils.setBackgroundWithColor(context.getResources(), holder.backgroundColor,
                        Color.parseColor("#" + category.getColor()), R.drawable.oval_shape_blue);
            } catch (Exception ex) {
                ex.printStackTrace();
                ViewUtils.setBackgroundWithColor(context.getResources(), holder.backgroundColor,
                        categoryColors[position % categoryColors.length], R.drawable.oval_shape_blue);
            }
        } else {
            ViewUtils.setBackgroundWithColor(context.getResources(), holder.backgroundColor,
                    categoryColors[position % categoryColors.length], R.drawable.oval_shape_blue);
        }

        holder.categoryName.setText(category.getName());
        holder.categoryIcon.setText(category.getIcon());
        // The category's share of the total score, and the level that its own score reaches.
        int scoreShare = totalScore == 0 ? 0 : category.getRate() * 100 / totalScore;
        holder.categoryPercent.setText(FontUtils.toPersianNumber(scoreShare) + " %");
        // The circle takes a fraction, so 22 becomes 0.22f.
        holder.categoryProgress.setPercent(scoreShare / 100f);
        // The level comes from the category's raw rate, not from its share.
        holder.txtLevel.setText(FontUtils.toPersianNumber(Profile.getLevel(category.getRate())));
        holder.container.setVisibility(View.VISIBLE);
        holder.categoryName.setVisibility(View.VISIBLE);

        // holder starts as null and is reassigned, so it is not effectively final; this copy lets
        // the lambda capture it.
        ViewHolder finalHolder = holder;
        // The percent and level are read from the row's text that getView bound.
        // A totalScore of 0 shows the noScore message instead.
        holder.parent.setOnClickListener(v -> {
            if(totalScore==0)
                Toaster.toast(context, context.getString(R.string.noScore));
            else {
                String percent = finalHolder.categoryPercent.getText().toString();
                String level = finalHolder.txtLevel.getText().toString();
                Toaster.toast(context,context.getString(R.string.howManyPlayInCategory,percent,category.getName(),level));
            }
        });

    	return convertView;
    }

    class ViewHolder {
        LinearLayout parent;
    	FrameLayout  container;
    	LinearLayout detailContainer;
        TextView  backgroundColor;
        MagicProgressCircle categoryProgress;
        TextView     txtLevel;
        TextView categoryName;
        TextView categoryPercent;
        TextView categoryIcon;
    }	
 }
