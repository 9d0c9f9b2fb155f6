/*
 * Lists common questions by title and, on a tap, opens the chosen question's title and description
 * through the host's rule item view. getQuestionsItems shows a loading dialog and uses the cached
 * list when it is non-empty; otherwise getCommonQuestionsFromServer fetches the list, shows it and
 * writes it to the cache. The loadingDialog field is shared by both steps, so whichever path
 * finishes dismisses it. On failure, the no-data page set up in initViews becomes visible with a
 * retry button that runs the whole lookup again.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.RulesItem;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.NoDataPage;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommonQuestionFragment extends SwitchableFragment {
    private ListView questionList;
    private QuestionAdapter adapter;
    private NoDataPage noDataPage;
    private DialogFragment loadingDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This reuses the notification list layout, which is why the list and empty page are
        // looked up by notificationList and noData.
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        try{
            ((MainActivity)getActivity()).showToolbar();
            ((MainActivity)getActivity()).showToolbarCloseBtn();
            ((MainActivity)getActivity()).hideToolbarQuestionBtn();
        }catch (Exception ex){ex.printStackTrace();}
        initViews(view);
        return view;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.question_title);
    }

    private void initViews(View view) {
        questionList = (ListView) view.findViewById(R.id.notificationList);
        noDataPage = (NoDataPage) view.findViewById(R.id.noData);
        // The no-data page is preset as an error page with a retry button because it is only made
        // visible after a failed fetch.
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_warning);
        noDataPage.setText(R.string.gettingRulesFailed);
        noDataPage.showButton();
        noDataPage.hideCustomButtonIcon();
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getQuestionsItems();
            }
        });
        getQuestionsItems();
        questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try{
                    RulesItem item = adapter.getItem(position);
                    ((MainActivity)getActivity()).showRuleItemFragment(item.getTitle(), item.getDescription());
                }catch (Exception ex){ex.printStackTrace();}
            }
        });
    }

    private void getQuestionsItems() {
        try{
            // Each call, including a retry, opens a new dialog and overwrites the field, which the
            // server callback then dismisses.
            loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
            List<RulesItem> commonQuestionList = CacheHelper.getInstance().getCommonQuestion(getActivity());
            // A null cache and an empty cache both fall through to the server.
            if(commonQuestionList != null && commonQuestionList.size() > 0){
                noDataPage.setVisibility(View.INVISIBLE);
                dismissDialog(loadingDialog);
                adapter = new QuestionAdapter(commonQuestionList);
                questionList.setAdapter(adapter);
            }else{
                getCommonQuestionsFromServer();
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    private void getCommonQuestionsFromServer() {
        ServiceHelper.getInfoApi().getCommonQuestion(new Callback<List<RulesItem>>() {
            @Override
            public void success(List<RulesItem> rulesItemList, Response response) {
                try{
                    noDataPage.setVisibility(View.INVISIBLE);
                    dismissDialog(loadingDialog);
                    adapter = new QuestionAdapter(rulesItemList);
                    questionList.setAdapter(adapter);
                    // The list is cached after it is shown, so the next lookup can skip the
                    // network.
                    CacheHelper.getInstance().setCommonQuestion(getActivity(), rulesItemList);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try{
                    dismissDialog(loadingDialog);
                    noDataPage.setVisibility(View.VISIBLE);
                }catch (Exception ex){ex.printStackTrace();}
            }
        });
    }

    private void dismissDialog(DialogFragment dialog) {
        if(dialog != null){
            try{
                dialog.dismiss();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private class QuestionAdapter extends BaseAdapter{
        /**
         * The empty initial list is always replaced by the constructor argument.
         */
        private List<RulesItem> rulesItemList = new ArrayList<>();
        QuestionAdapter(List<RulesItem> rulesItemList){
            this.rulesItemList = rulesItemList;
        }
        @Override
        public int getCount() {
            return rulesItemList.size();
        }

        @Override
        public RulesItem getItem(int position) {
            return rulesItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, because items carry no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_rules_list, parent, false);
                holder = new ViewHolder();
                holder.icon = (TextView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try{
                // Only the title is bound; the icon view is looked up but keeps its inflated
                // content.
                holder.title.setText(rulesItemList.get(position).getTitle());
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder{
            TextView icon, title;
        }
    }
}
