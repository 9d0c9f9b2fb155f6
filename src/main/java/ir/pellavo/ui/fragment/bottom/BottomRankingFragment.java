/*
 * Shows the ranking tab as one league row for each category returned by
 * DataBaseManager.getOnlyLeagues, followed by four fixed rows: wealthiest users, rank, best
 * question senders and achievements. A tapped row hands its tag, plus the category id for league
 * rows, to handleClick, which opens the matching MainActivity screen. The rows are built once in
 * onCreate and reused by every adapter created in onViewCreated, so the league rows stay as they
 * were loaded when the fragment was created.
 */
package ir.pellavo.ui.fragment.bottom;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.PageListItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.PageListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BottomRankingFragment extends Fragment {

    private final String RANKING_TAG = "RANKING_TAG";
    private final String LEAGUE_TAG = "LEAGUE_TAG";
    private final String BEST_QUESTIONS_TAG = "BEST_QUESTIONS_TAG";
    private final String WEALTHIEST_TAG = "WEALTHIEST_TAG";
    private final String ACHIEVEMENT_TAG = "ACHIEVEMENT_TAG";
    /**
     * Filled once in onCreate. createListItem appends without clearing, so a second call would
     * repeat every row.
     */
    private List<PageListItem> pageItems = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the rows here means a recreated view reuses the same list without querying the
        // database again.
        createListItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_ranking, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);

        ListView pageList = (ListView) view.findViewById(R.id.pageList);
        // Each new view gets its own adapter over the shared pageItems list.
        PageListAdapter adapter = new PageListAdapter(getActivity(), pageItems, this::handleClick);
        pageList.setAdapter(adapter);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.mainToolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        TextView toolbarTitleTxtView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleTxtView.setText(getString(R.string.titleـleague));

        TextView backBtn = (TextView) toolbar.findViewById(R.id.backBtn);
        TextView questionBtn = (TextView) toolbar.findViewById(R.id.questionBtn);

        backBtn.setVisibility(View.INVISIBLE);
        questionBtn.setVisibility(View.INVISIBLE);
    }


    private List<PageListItem> createListItem() {
        List<Category> leagues = DataBaseManager.getInstance().getOnlyLeagues();
        // With two leagues the list has six rows: both league rows first, in query order, then the
        // four fixed rows. An empty result leaves only the four fixed rows.
        for (Category category : leagues) {
            // Every league row gets the same title text, so only the icon and the category id
            // differ between them. The id is what handleClick later passes to showLeagueFragment.
            pageItems.add(new PageListItem(category.getIcon(), R.color.palette_light_purple, getString(R.string.home_league_play), LEAGUE_TAG, category.getId()));
        }

        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_coins), R.color.app_yellow, getString(R.string.wealthiest_users), WEALTHIEST_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_ranking), R.color.badge_red, getString(R.string.rank), RANKING_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_question_mark), R.color.app_sea_green, getString(R.string.best_question_senders), BEST_QUESTIONS_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_achievement), R.color.app_orange, getString(R.string.achievements), ACHIEVEMENT_TAG));

        return pageItems;
    }

    /**
     * id only has meaning for LEAGUE_TAG rows, because the other rows are built without one. A tag
     * with no case is ignored.
     */
    private void handleClick(String tag, int id) {
        switch (tag) {
            case RANKING_TAG:
                ((MainActivity) getActivity()).showRankFragment(false);
                break;

            case LEAGUE_TAG:
                ((MainActivity) getActivity()).showLeagueFragment(id, 0);
                break;

            case BEST_QUESTIONS_TAG:
                ((MainActivity) getActivity()).showQuestionRankFragment();
                break;

            case WEALTHIEST_TAG:
                ((MainActivity) getActivity()).showWealtyRankFragment();
                break;

            case ACHIEVEMENT_TAG:
                ((MainActivity) getActivity()).showAchievementFragment(false);
                break;

        }
    }
}
