/*
 * Backs a two-page pager of rankings. Page 0 shows the total list and page 1 the last-month list,
 * each in a ResultRankingFragment with a title from string resources. setRankingData replaces both
 * lists, and each page reads its list when its fragment is created.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.pellavo.R;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.fragment.ResultRankingFragment;

import java.util.ArrayList;
import java.util.List;

public class ResultRankingPagerAdapter extends FragmentPagerAdapter {

    public static final int POSITION_TOTAL = 0;
    public static final int POSITION_LAST_MONTH = 1;

    private Context context;
    /**
     * Both lists start empty, so pages created before setRankingData get empty lists rather than
     * null.
     */
    private List<UserSerializer> nears = new ArrayList<>();
    private List<UserSerializer> monthlyNears = new ArrayList<>();

    public ResultRankingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        ResultRankingFragment fragment = new ResultRankingFragment();

        switch (position) {
            case POSITION_TOTAL:
                fragment.setRankingUsers(nears);
                break;
            case POSITION_LAST_MONTH:
                fragment.setRankingUsers(monthlyNears);
                break;
            default:
                // Positions other than the two constants get a bare Fragment.
                return new Fragment();
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case POSITION_TOTAL:
                return context.getString(R.string.total);
            case POSITION_LAST_MONTH:
                return context.getString(R.string.in_last_month_2);
            default:
                // Unknown positions get an empty title.
                return "";
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is skipped rather than passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }

    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * The lists are stored as given. FragmentPagerAdapter reuses fragments it has already created,
     * so calling this after a page exists does not update that page.
     */
    public void setRankingData(List<UserSerializer> nears, List<UserSerializer> monthlyNears) {
        this.nears = nears;
        this.monthlyNears = monthlyNears;
    }
}
