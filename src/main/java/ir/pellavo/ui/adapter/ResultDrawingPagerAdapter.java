/*
 * Pages through an array of screenshot paths, with one ResultDrawingFragment per path, each given
 * the same category id; the page count is the array length.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.pellavo.ui.fragment.ResultDrawingFragment;

public class ResultDrawingPagerAdapter extends FragmentPagerAdapter {

    private int enemyId;
    private String[] screenShotPath;
    private int catId;
    private Context context;

    public ResultDrawingPagerAdapter(FragmentManager fm, Context context, int enemyId, int catId, String[] screenShotPath) {
        super(fm);
        this.context = context;
        this.enemyId = enemyId;
        this.catId = catId;
        this.screenShotPath = screenShotPath;
    }

    @Override
    public Fragment getItem(int position) {
        ResultDrawingFragment fragment = new ResultDrawingFragment();
        fragment.setCatId(this.catId);
        // The position indexes screenShotPath directly, so it must be below the array length.
        fragment.setScreenshotPath(screenShotPath[position]);
        return fragment;
    }

    @Override
    public int getCount() {
        return screenShotPath.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is a fixed label followed by the 1-based page number, so position 0 is
        // labelled 1.
        return "سوال " + (position + 1);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }

    }
}
