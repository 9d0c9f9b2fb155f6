/*
 * Hosts two ranking pages in a ViewPager under a SmartTabLayout strip: page 0 is the overall
 * ranking and page 1 the last month. Each page is a RankFragment given the matching ranking type
 * and this fragment's scrollToMe flag. The tab strip is restyled right after it is bound to the
 * pager. It slides in 600 ms after each resume and slides out on pause, hiding the toolbar's
 * shadow in favor of a local shadow view under the tabs.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.util.ViewUtils;

public class RankPagesFragment extends SwitchableFragment {

    /**
     * Page indices; the adapter's switch and getCount use these same values, 0 and 1.
     */
    public static final int POSITION_TOTAL = 0;
    public static final int POSITION_LAS_MONTH = 1;
    private boolean scrollToMe = false;
    private SmartTabLayout tabIndicator;
    private View shadow;
    private Handler adHandler = new Handler();

    @Override
    public String getName() {
        return null;
    }

    /**
     * Read when the pager creates its pages, so it takes effect only if set before this fragment's
     * view is built; returns this so calls can be chained.
     */
    public RankPagesFragment setScrollToMe(boolean scrollToMe) {
        this.scrollToMe = scrollToMe;
        return this;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_pages, container, false);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).hideToolbarShadow();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.rankPager);
        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        viewPager.setAdapter(new RankPagerAdapter(getChildFragmentManager()));
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.global_padding));
        tabIndicator = (SmartTabLayout) view.findViewById(R.id.tabIndicator);
        tabIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(POSITION_TOTAL);
        shadow = view.findViewById(R.id.actionbarShadow);
        // Must follow setViewPager, which fills the strip with the tab title views that
        // setTabStripStyle restyles.
        setTabStripStyle();
        return view;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.rank);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the slide-in on every resume, pairing with the slide-out in onPause.
        startTabAnimation();
    }

    @Override
    public void onPause() {
        try {
            hideTabAnimation();
            adHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            adHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class RankPagerAdapter extends FragmentPagerAdapter {
        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new RankFragment().setRankingType(0).setScrollToMe(scrollToMe);
                case 1:
                    return new RankFragment().setRankingType(1).setScrollToMe(scrollToMe);
            }
            // Reached only for positions other than 0 and 1, which getCount never produces; it
            // falls back to the overall ranking.
            return new RankFragment().setRankingType(0).setScrollToMe(scrollToMe);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.total);
                case 1:
                    return getString(R.string.in_last_month);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    private void startTabAnimation() {
        // Waits 600 ms, then slides the strip down over 250 ms; the strip appears as the slide
        // starts and the local shadow only after it ends. The toolbar shadow is hidden only while
        // an activity is attached.
        new Handler().postDelayed(() -> YoYo.with(Techniques.SlideInDown)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        tabIndicator.setVisibility(View.VISIBLE);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideToolbarShadow();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shadow.setVisibility(View.VISIBLE);
                    }
                })
                .duration(250)
                .playOn(tabIndicator), 600);
    }

    private void hideTabAnimation() {
        // Runs at once over 150 ms; INVISIBLE rather than GONE keeps the strip's space, so the
        // pager doesn't shift.
        YoYo.with(Techniques.SlideOutUp)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        shadow.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        tabIndicator.setVisibility(View.INVISIBLE);
                    }
                })
                .duration(150)
                .playOn(tabIndicator);
    }

    private void setTabStripStyle() {
        Typeface iransansTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_iransans));
        // Pixel sizes are applied with COMPLEX_UNIT_PX below, so they are not scaled a second
        // time.
        float tabTextSize = getResources().getDimensionPixelSize(R.dimen.tab_text_size);
        if (ViewUtils.isSmallPhone(getActivity())) {
            tabTextSize = getResources().getDimensionPixelSize(R.dimen.textsize_smaller);
        }
        float tabTextSizeSmallest = getResources().getDimensionPixelSize(R.dimen.textsize_smallest);
        ViewGroup tabStrip = (ViewGroup) tabIndicator.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); ++i) {
            View tabViewChild = tabStrip.getChildAt(i);
            // Only direct TextView children get the font, white color and size; other tab views
            // are left as they are.
            if (tabViewChild instanceof TextView) {
                TextView tabTextView = (TextView) tabViewChild;
                tabTextView.setTypeface(iransansTypeface);
                tabTextView.setTextColor(getResources().getColor(R.color.white));
                // Titles under 8 characters get the normal size, or the smaller one on small
                // phones; longer titles get the smallest size. For example, a 5-character title
                // gets tab_text_size and a 10-character one gets textsize_smallest.
                if (tabTextView.getText().toString().length() < 8) {
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
                } else {
                    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSizeSmallest);
                }
            }
        }
    }

}
