/*
 * Shows a list of ranked users that is handed in from outside, with one row per user showing rank,
 * name, score and avatar. The row whose id matches the id read from the stored profile is
 * highlighted. The list must be set through setRankingUsers before the view is created, because
 * initViews gives the adapter the list the field holds at that moment; later calls change the
 * field but not the adapter's list. A null or empty list shows a warning no-data page instead.
 * Tapping another user's row opens MainActivity with a "showProfile" action and that user's id.
 */
package ir.pellavo.ui.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class ResultRankingFragment extends Fragment {

    /**
     * Starts as an empty list, so a fragment that is never given users shows the no-data page
     * rather than failing.
     */
    private List<UserSerializer> rankingUsers = new ArrayList<>();
    private ListView rankingList;
    private RankingAdapter adapter;
    /**
     * Stays 0 if the profile lookup fails; each row compares its user id against it to choose the
     * highlight and to block opening the viewer's own profile.
     */
    private int userId;

    private View rootView;
    private ProgressView prgProgress;
    private NoDataPage noDataPage;

    public void setRankingUsers(List<UserSerializer> rankingUsers) {
        this.rankingUsers = rankingUsers;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result_ranking, container, false);

        // Any failure while reading the stored profile is only logged, and userId keeps its
        // previous value.
        try {
            userId = DataBaseManager.getInstance().getProfile().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
        return rootView;
    }

    /**
     * Sets up the no-data page as a warning icon with error text and a hidden retry button, hides
     * the spinner, then binds the adapter. All steps share one try block, so an exception skips
     * every step after it without any notice.
     */
    private void initViews() {
        try {
            prgProgress = (ProgressView) rootView.findViewById(R.id.progressView);
            noDataPage = (NoDataPage) rootView.findViewById(R.id.noData);

            noDataPage = (NoDataPage) rootView.findViewById(R.id.noData);
            noDataPage.hideCustomButtonIcon();
            noDataPage.setText(R.string.error_notification);
            noDataPage.setTitleSize(12);
            noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
            noDataPage.setIcon(R.string.icon_warning);
            noDataPage.setIconSize(50);
            noDataPage.setButtonText(getString(R.string.retry));
            // The retry button is 35 dp tall, converted to pixels, and four times as wide, so its
            // width to height ratio is 4:1.
            int size = GeneralHelper.dipToPx(getResources(), 35);
            noDataPage.setButtonSize(size * 4, size);
            noDataPage.hideButton();
            stopProgress();

            rankingList = (ListView) rootView.findViewById(R.id.result_ranking_listView);

            adapter = new RankingAdapter(rankingUsers);
            rankingList.setAdapter(adapter);

            // This is the only place the page is made visible, and nothing here hides it again.
            if (rankingUsers == null || rankingUsers.size() == 0){
                noDataPage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startProgress() {
        prgProgress.setVisibility(View.VISIBLE);
        prgProgress.start();
    }

    private void stopProgress() {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        prgProgress.setVisibility(View.INVISIBLE);
        prgProgress.stop();
    }

    @Override
    public void onDestroyView() {
        try {
            // The adapter stays null if initViews failed before creating it.
            if (adapter != null) {
                adapter.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Wraps the caller's list directly rather than a copy, and treats a null list as empty.
     */
    private class RankingAdapter extends BaseAdapter {

        private List<UserSerializer> ranks = new ArrayList<>();

        public RankingAdapter(List<UserSerializer> ranks) {
            this.ranks = ranks;
        }

        @Override
        public int getCount() {
            if (ranks != null) {
                return ranks.size();
            }
            return 0;
        }

        @Override
        public UserSerializer getItem(int position) {
            // A null list or an index out of range gives null, because the exception is caught and
            // logged.
            try {
                if (ranks != null) {
                    return ranks.get(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the user's id, or 0 when the list is null or the index is out of
            // range.
            try {
                if (ranks != null) {
                    return ranks.get(position).getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserSerializer weekRanks = getItem(position);
            return getRankingView(position, convertView);
        }


        private View getRankingView(int position, View convertView) {
            RankingViewHolder holder;

            // A recycled row is reused only when its tag holds a holder; any other view is
            // replaced by a newly inflated row.
            if (convertView != null && convertView.getTag() instanceof RankingViewHolder) {
                holder = (RankingViewHolder) convertView.getTag();
            } else {
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                convertView = mInflater.inflate(R.layout.row_ranking_list, null, false);
                holder = new RankingViewHolder();
                holder.root = (ViewGroup) convertView.findViewById(R.id.rankingListItem_root);
                holder.rankText = (TextView) convertView.findViewById(R.id.rankingListItem_rank);
                holder.displayNameText = (TextView) convertView.findViewById(R.id.rankingListItem_displayName);
                holder.scoreText = (TextView) convertView.findViewById(R.id.rankingListItem_score);
                holder.avatar = (PicHolder) convertView.findViewById(R.id.rankingListItem_avatar);
                holder.medal = (TextView) convertView.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (TextView) convertView.findViewById(R.id.rankingListItem_topRank);

                convertView.setTag(holder);
            }

            final UserSerializer item = getItem(position);

            // Every visual field is reset on each bind because rows are recycled; without this, a
            // reused row would keep another row's medal, top-rank label or text colour.
            holder.topRankText.setVisibility(View.GONE);
            holder.rankText.setVisibility(View.VISIBLE);
            // The numeric rank is turned into text and then passed through
            // FontUtils.toPersianNumber for display.
            holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(item.rank)));
            holder.rankText.setBackgroundResource(0);
            holder.rankText.setTextColor(getResources().getColor(R.color.white));
            holder.medal.setVisibility(View.GONE);

            holder.displayNameText.setText(item.getDisplayName());
            // The rate is first placed into the rankingScore string resource, and the whole
            // formatted text is then converted.
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.rankingScore, String.valueOf(item.rate))));
            ImageLoaderHelper.load(getActivity(), holder.avatar, item.getAvatarLink(), item.sex);

            // The highlight is set only for the current user and cleared in every other case, so a
            // recycled row never carries it over.
            if (item.id == userId) {
                holder.avatar.setCustomBackground(R.drawable.oval_shape_light_purple);
                holder.root.setBackgroundResource(R.drawable.rect_white_trans_full_rounded);
            } else {
                holder.avatar.setCustomBackground(0);
                holder.root.setBackgroundResource(0);
            }

            holder.root.setVisibility(View.VISIBLE);
            // A new listener is set on each bind and captures this item, so a recycled row opens
            // the user it now shows.
            holder.root.setOnClickListener(v -> {
                try {
                    // Tapping the viewer's own row does nothing.
                    if (userId != item.id) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setAction("showProfile");
                        intent.putExtra("userId", item.id);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            return convertView;
        }

        /**
         * Replaces the reference instead of emptying the list, so the list the caller passed in
         * keeps its contents.
         */
        public void clear() {
            ranks = new ArrayList<>();
        }

        /**
         * Holds the row's child views, found once when the row is inflated, so later binds skip
         * findViewById.
         */
        class RankingViewHolder {
            ViewGroup root;
            TextView rankText;
            TextView displayNameText;
            TextView scoreText;
            PicHolder avatar;
            TextView topRankText;

            TextView medal;
        }
    }
}
