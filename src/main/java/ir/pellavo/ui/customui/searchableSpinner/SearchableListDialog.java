/*
 * Dialog for picking a state and then a town in it, with a search box that rebuilds the list as
 * the user types. init must run before the view is created, because initViews reads items, type
 * and state to choose hints, the first list and whether the state chip shows. "State mode" means
 * type is SELECT_STATE_TYPE and state is empty: the list then holds state names from
 * CityMapHolder, and a tap stores the state and reloads towns from DataBaseManager. Any other
 * combination is town mode, where a tap reports state and town to the listener and closes the
 * dialog. Every handler shares and rewrites the type, state and listAdapter fields.
 */
package ir.pellavo.ui.customui.searchableSpinner;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.ui.customui.Listeners.StateAndTownListener;
import ir.pellavo.ui.customui.dialogs.BaseDialog;
import ir.pellavo.util.CityMapHolder;
import ir.pellavo.util.ViewUtils;

import java.util.List;

public class SearchableListDialog extends BaseDialog {

    /**
     * Delays the reveal of the state chip after a state is picked.
     */
    private Handler handler=new Handler();
    /**
     * Items is the first list shown. Type sets the hint and click behaviour. State, when given
     * with SELECT_TOWN_TYPE, scopes town lookups and is shown in the chip.
     */
    public void init(List<String> items, int type, String state, StateAndTownListener stateAndTownSelectListener) {
        this.stateAndTownSelectListener = stateAndTownSelectListener;
        this.type = type;
        this.items = items;
        this.state=state;
    }

    private StateAndTownListener stateAndTownSelectListener;

    public static final int SELECT_STATE_TYPE = 1;

    public static final int SELECT_TOWN_TYPE = 2;

    private TextView closeButton;

    private EditText searchView;

    private ListView listView;

    private LinearLayout noData, stateContainer;
    private TextView stateName, removeStateBtn;

    private int type;

    private List<String> items;

    private String state;

    /**
     * Replaced by a fresh adapter on every list change rather than filtered in place. It stays
     * null if the first build fails, which turns off searchTextWatcher.
     */
    private ArrayAdapter listAdapter;

    public SearchableListDialog() {

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // getDialog can be null when the fragment is not shown as a dialog. Here it stops the
        // keyboard from opening with the window.
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        View view = inflater.inflate(R.layout.dialog_searchable_list, container);
        initViews(view);
        return view;
    }

    private void initViews(final View view) {
        noData = (LinearLayout) view.findViewById(R.id.noData);
        closeButton = (TextView) view.findViewById(R.id.popup_closeButton);
        searchView = (EditText) view.findViewById(R.id.search);
        // The watcher is attached before any adapter exists. Later setText("") calls in the
        // handlers also go through it.
        searchView.addTextChangedListener(searchTextWatcher);
        searchView.clearFocus();
        if (type == SELECT_STATE_TYPE) {
            searchView.setHint(getString(R.string.searchState));
        } else {
            searchView.setHint(getString(R.string.searchTown));
        }
        // Hides any keyboard already tied to the search field's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        stateContainer = (LinearLayout) view.findViewById(R.id.state_container);
        ViewUtils.setBackground(getResources(), stateContainer, R.color.gray135, R.drawable.result_score_purple_bg);
        stateName = (TextView) view.findViewById(R.id.state_name);
        removeStateBtn = (TextView) view.findViewById(R.id.icon_remove);

        // Clears the chosen state and returns to state mode with the full state list. Type is
        // forced to SELECT_STATE_TYPE so the next tap selects a state again.
        removeStateBtn.setOnClickListener(v -> {

            stateContainer.setVisibility(View.GONE);
            stateName.setText("");
            state = null;
            type = SELECT_STATE_TYPE;
            searchView.setHint(getString(R.string.searchState));
            // setText notifies searchTextWatcher, which now sees state mode and shows state
            // suggestions. The explicit adapter set just after replaces that list.
            searchView.setText("");
            List<String> allStateInPersian = CityMapHolder.getAllStateInPersian();
            listAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.row_searchable_spinner, allStateInPersian);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(listClickListener);
            noData.setVisibility(View.GONE);

        });


        listView = (ListView) view.findViewById(R.id.listItems);
        // If building the first list throws, the no-data view shows instead and listAdapter stays
        // null.
        try {
            listAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.row_searchable_spinner, items);
            listView.setAdapter(listAdapter);
            // Typing is actually handled by searchTextWatcher, which swaps in a new adapter on
            // every keystroke.
            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener(listClickListener);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                noData.setVisibility(View.VISIBLE);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Tapping the no-data view clears the query and restores the full list for the current
        // mode. In state mode that is all states. Otherwise it is all towns of the state, using an
        // empty query.
        noData.setOnClickListener(v -> {
            try {
                if (type == SELECT_STATE_TYPE && TextUtils.isEmpty(state)) {
                    searchView.setHint(getString(R.string.searchState));
                    searchView.setText("");
                    List<String> allStateInPersian = CityMapHolder.getAllStateInPersian();
                    listAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.row_searchable_spinner, allStateInPersian);
                    listView.setAdapter(listAdapter);
                } else {
                    searchView.setText("");
                    listAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.row_searchable_spinner, DataBaseManager.getInstance().getTownNameSuggestion(state, ""));
                    listView.setAdapter(listAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        closeButton.setOnClickListener(v -> {


            // Slides the dialog down over 350 ms and dismisses only after the animation ends. The
            // isAdded check skips dismissal if the fragment was removed in the meantime.
            YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (isAdded()) {
                            SearchableListDialog.this.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).playOn(view);
        });
        // Opening straight into town mode with a preset state shows that state in the chip at
        // once.
        if (type == SELECT_TOWN_TYPE && !TextUtils.isEmpty(state)) {
            stateName.setText(state);
            stateContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: type SELECT_STATE_TYPE, state null, the user taps "A". Then state becomes "A", the
     * hint switches to town search, and the list shows the towns DataBaseManager returns for "A"
     * with an empty query.
     */
    AdapterView.OnItemClickListener listClickListener = (parent, view, position, id) -> {
        if (type == SELECT_STATE_TYPE && TextUtils.isEmpty(state)) {
            // Works because each row of row_searchable_spinner is used directly as a TextView.
            state = ((TextView) view).getText().toString();
            searchView.setHint(getString(R.string.searchTown));
            searchView.setText("");
            listAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.row_searchable_spinner,
                    DataBaseManager.getInstance().getTownNameSuggestion(state, ""));
            listView.setAdapter(listAdapter);
            // The runnable reads state when it runs, 500 ms after the tap, not at posting time.
            handler.postDelayed(()->{
                stateName.setText(state);
                stateContainer.setVisibility(View.VISIBLE);
            },500);

        } else {
            // With no listener set, a tap in town mode does nothing and the dialog stays open.
            if (stateAndTownSelectListener != null) {
                stateAndTownSelectListener.onStateAndTownSelected(state
                        , ((TextView) view).getText().toString());
                getDialog().dismiss();
            }
        }


    };

    /**
     * Only onTextChanged acts; each change of the query rebuilds the list from scratch.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (listAdapter != null) {
                    // Matches the same state-mode test as the click listener, so the query
                    // searches state names until a state is chosen and town names after.
                    if (type == SELECT_STATE_TYPE && TextUtils.isEmpty(state)) {

                        listAdapter = new ArrayAdapter<>(getActivity(),
                                R.layout.row_searchable_spinner, CityMapHolder.getStateNameSuggestions(s.toString()));
                        listView.setAdapter(listAdapter);
                    } else {
                        listAdapter = new ArrayAdapter<>(getActivity(),
                                R.layout.row_searchable_spinner, DataBaseManager.getInstance().getTownNameSuggestion(state, s.toString()));
                        listView.setAdapter(listAdapter);
                    }
                    // An empty result, such as a query matching no town of the state, shows the
                    // no-data view. The view is made INVISIBLE rather than GONE when results
                    // exist.
                    if (listAdapter.getCount() == 0) {
                        noData.setVisibility(View.VISIBLE);
                    } else {
                        noData.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
