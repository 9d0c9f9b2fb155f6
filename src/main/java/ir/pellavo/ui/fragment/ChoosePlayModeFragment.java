/*
 * Builds the play menu as a plain ListView made in code. createListItem fixes the rows and their
 * order, and PageListAdapter draws them. Each tap comes back to handleClick with the row's tag and
 * id. The tag alone picks the action, and the id matters only for league rows. MainActivity does
 * the actual work, so the fragment keeps no state beyond its three tag constants.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.model.PageListItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.PageListAdapter;
import ir.pellavo.ui.customui.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a match starts: one row for a random opponent, one for a friend, then one row per league.
 * A random opponent is played in a category picked from the category dialog, and SearchUserActivity
 * pairs with a robot when it finds nobody. A friend is picked from the friend list, whose profile
 * page invites them in a category. A league row plays that league, joining it first if need be.
 */
public class ChoosePlayModeFragment extends SwitchableFragment {
    /**
     * Tags that tell handleClick which kind of row was tapped; each must match one case there, and
     * a row with any other tag does nothing when tapped.
     */
    private final String RANDOM_TAG = "RANDOM_TAG";
    private final String FRIEND_TAG = "FRIEND_TAG";
    private final String LEAGUE_TAG = "LEAGUE_TAG";

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.select_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showToolbar();
        ListView pageList = new ListView(getActivity());
        pageList.setDivider(null);
        // The adapter calls handleClick for every tap, so the rows need no click listeners of
        // their own.
        pageList.setAdapter(new PageListAdapter(getActivity(), createListItem(), this::handleClick));
        return pageList;
    }

    private List<PageListItem> createListItem() {
        List<PageListItem> pageItems = new ArrayList<>();
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_competition), R.color.app_orange, getString(R.string.play_mode_random_opponent), RANDOM_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_friends), R.color.app_sea_green, getString(R.string.play_mode_friend), FRIEND_TAG));
        // One row per league, in the order the database returns them, each carrying its category
        // id; with no leagues only the two fixed rows appear.
        for (Category league : DataBaseManager.getInstance().getOnlyLeagues()) {
            pageItems.add(new PageListItem(league.getIcon(), R.color.palette_light_purple, getString(R.string.home_league_play), LEAGUE_TAG, league.getId()));
        }
        return pageItems;
    }

    /**
     * For LEAGUE_TAG rows the id is the league's category id.
     */
    private void handleClick(String tag, int id) {
        MainActivity mainActivity = (MainActivity) getActivity();
        switch (tag) {
            case RANDOM_TAG:
                // The category picked in the dialog goes to startMultiPlayerMatch, the same call a
                // league row makes with its own id.
                DialogHelper.showSelectCategoryDialog(getFragmentManager(), mainActivity::startMultiPlayerMatch);
                break;
            case FRIEND_TAG:
                mainActivity.showFriendListFragment();
                break;
            case LEAGUE_TAG:
                mainActivity.startMultiPlayerMatch(id);
                break;
        }
    }
}
