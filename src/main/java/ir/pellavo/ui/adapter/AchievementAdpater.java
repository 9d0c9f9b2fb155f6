/*
 * Fills a grid of achievement cells and plays a staggered entry animation on the first screenful.
 * The constructor reorders the given list so that unlimited achievements with progress and
 * finished limited ones come first. It also estimates how many cells fit on screen and stores that
 * in itemCount. getView binds the title, icon, lock, progress bar and percent for each cell, and
 * opens a popup on click. For positions below itemCount it schedules a delayed bounce then fade
 * animation once per position, tracked in isAnimated; later positions are shown at once.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AchievementAdpater extends BaseAdapter {
    /**
     * Per-position stagger in milliseconds, added to an 800 ms base in setAnimationToGridItems:
     * position 0 starts after 870 ms and position 5 after (5+1)*70+800 = 1220 ms.
     */
    private static final int BASE_DELAY = 70;
    private List<Achievements> achievements;
    private Context           context;
    private LayoutInflater    inflater;
    private AppData           appData;
    private FragmentManager   fragmentManager;
    private boolean           isMe;
    /**
     * Positions whose entry animation has already been scheduled, so that scrolling back to a cell
     * does not replay it.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Number of leading positions that get the entry animation; the default of 12 is replaced in
     * the constructor.
     */
    int itemCount = 12;
    private boolean isSampleAchievement = false;
    public AchievementAdpater(Context context, FragmentManager fragmentManager, List<Achievements> achievements,
    							boolean isMe) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        // The adapter works on a new sorted list, so later changes to the caller's list do not
        // show here.
        this.achievements = sortAchievement(achievements);
        this.isMe = isMe;
        this.inflater = (LayoutInflater) this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        if (ViewUtils.isTablet(activity))
        	itemCount = 20 ;
        else {
            // On phones, the number of rows that fit the screen height is multiplied by 3 cells
            // per row, e.g. height 1920 and rowHeight 400 give 4 rows and itemCount 12.
            int height = activity.getWindowManager().getDefaultDisplay().getHeight();
            int rowHeight = (2 * context.getResources().getDimensionPixelSize(R.dimen.global_padding))
                    + context.getResources().getDimensionPixelSize(R.dimen.achievement_image_Size)
                    + context.getResources().getDimensionPixelSize(R.dimen.achievement_percentBar_height)
                    + context.getResources().getDimensionPixelSize(R.dimen.achievement_title_height);
            // Integer division drops a partly visible row.
            itemCount = 3 * (height / rowHeight);
        }
    }

    @Override
    public int getCount() {
        return achievements.size();
    }

    @Override
    public Achievements getItem(int position) {
        return achievements.get(position);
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
    		convertView = inflater.inflate(R.layout.row_achievement_container, null, false);

    		holder.imgContainer = (FrameLayout) convertView.findViewById(R.id.achievementImageHolder);
    		holder.detailContainer = (LinearLayout) convertView.findViewById(R.id.detailContainer);
    		holder.txtTitle = (TextView) convertView.findViewById(R.id.achievement_listItem_title);
    		holder.imgIcon = (ImageView) convertView.findViewById(R.id.achievement_listItem_image);
    		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.achievement_percentBar);
    		holder.lock = (TextView) convertView.findViewById(R.id.lock);
            holder.txtPercent = (TextView) convertView.findViewById(R.id.txtPercent);
    		convertView.setTag(holder);
    	}
    	else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	Achievements achievement = achievements.get(position);
        // Unlimited achievements with positive process get a right-to-left mark and the count in
        // Persian digits before the title; every other case shows the bare title.
        if (!achievement.isLimited()) {
            if (achievement.getProcess() > 0) {
                String preZero = "\u200F";
                holder.txtTitle.setText(preZero + FontUtils.toPersianNumber(achievement.getProcess()) + " " + achievement.getTitle());
            }
            else
                holder.txtTitle.setText(achievement.getTitle());
        }
        else
         holder.txtTitle.setText(achievement.getTitle());
        
        ImageLoaderHelper.loadSvgImage((Activity) context, achievement.getImageUrl(), holder.imgIcon);

        // Three display states: unlimited, where the lock shows only while process is 0 or less;
        // limited and finished, with no lock or progress; and limited and unfinished, with lock,
        // bar and percent text.
        if (!achievement.isLimited()) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.txtPercent.setVisibility(View.INVISIBLE);
            if (achievement.getProcess() > 0)
                holder.lock.setVisibility(View.GONE);
            else
                holder.lock.setVisibility(View.VISIBLE);
        }
        else if (achievement.isLimited() && achievement.isFinished()) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.txtPercent.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.GONE);
        }
        else {
            holder.lock.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(achievement.getProgressPercent());
            holder.txtPercent.setVisibility(View.VISIBLE);
            holder.txtPercent.setText(FontUtils.toPersianNumber(achievement.getProgressPercent()) + "%");
        }

        // The sample flag overrides the state above, using GONE so the bar and percent take no
        // space.
        if (isSampleAchievement) {
            holder.progressBar.setVisibility(View.GONE);
            holder.txtPercent.setVisibility(View.GONE);
        }


    	// The listener is set again on every bind, so a recycled view opens the popup for the
    	// achievement now at this position; any exception from the popup is printed.
    	convertView.setOnClickListener(v -> {
            try {
                DialogHelper.showAchievementPopup(context, fragmentManager, true, achievement,
                        false, isMe, false);
            }catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The animation sets the containers visible only when it starts, so positions outside the
        // animated range set both visible directly.
        if (position < itemCount)
            setAnimationToGridItems(position, holder);
        else {
            holder.imgContainer.setVisibility(View.VISIBLE);
            holder.detailContainer.setVisibility(View.VISIBLE);
        }


    	return convertView;
    }

    /**
     * Posts a BounceIn of the image container after (position+1)*BASE_DELAY+800 ms. When that
     * ends, a 300 ms FadeIn plays on the detail container, and each container is made visible as
     * its own animation starts. The position is marked as animated at scheduling time, so binding
     * it again before the delay runs does not schedule a second animation.
     */
    private void setAnimationToGridItems(int position, ViewHolder holder) {
        // containsKey runs first so that get never returns null before the Boolean is compared.
        if (!isAnimated.containsKey(position) || isAnimated.get(position) == false) {
            handler.postDelayed(() -> YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    holder.imgContainer.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            holder.detailContainer.setVisibility(View.VISIBLE);
                        }
                    }).duration(300).playOn(holder.detailContainer);
                }
            })
            .duration(500)
            .playOn(holder.imgContainer), (position + 1) * BASE_DELAY + 800);
            isAnimated.put(position, true);
        }
    }

    /**
     * Each matching achievement is inserted at index 0, so the front group comes out in reverse
     * input order while the rest keep their order: A (process 2), B (locked), C (finished limited)
     * gives C, A, B.
     */
    private List<Achievements> sortAchievement(List<Achievements> achievements) {
        List<Achievements> sortedAchievement = new ArrayList<>();

        for (Achievements achievement : achievements) {
            if (!achievement.isLimited() && achievement.getProcess() > 0)
                sortedAchievement.add(0, achievement);
            else if (achievement.isLimited() && achievement.isFinished())
                sortedAchievement.add(0, achievement);
            else
                sortedAchievement.add(achievement);
        }
        return sortedAchievement;
    }

    /**
     * Only cells bound after this call are affected; nothing here asks the view to rebind.
     */
    public void setSampleAchivementFlag(boolean isSampleAchievement) {
        this.isSampleAchievement = isSampleAchievement;
    }

    /**
     * Cached in each cell's tag so that recycled cells skip the findViewById lookups.
     */
    class ViewHolder {
        FrameLayout imgContainer;
        LinearLayout detailContainer;
        TextView     txtTitle;
        ImageView imgIcon;
        TextView lock;
        ProgressBar  progressBar;
        TextView txtPercent;
    }
 }
