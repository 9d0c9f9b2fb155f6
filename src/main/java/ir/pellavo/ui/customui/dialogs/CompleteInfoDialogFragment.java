/*
 * Collects a user's age, sex, state and town, plus a full name for one login type, and passes them
 * to a listener once all required fields are filled. The caller calls init to set loginType and
 * the listener; onCreateView then inflates the layout and initViews wires the spinners and click
 * handlers. Choosing a state stores its Base64 encoded name in stateCode and clears any chosen
 * town. Tapping the town field looks up towns for that state and opens a searchable list that
 * fills town, and the confirm button validates everything before reporting and dismissing.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.ui.adapter.SpinnerAdapter;
import ir.pellavo.ui.customui.Listeners.CompleteInfoDialogListener;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.searchableSpinner.SearchableListDialog;
import ir.pellavo.util.Base64;
import ir.pellavo.util.CityMapHolder;

import java.util.ArrayList;
import java.util.List;

public class CompleteInfoDialogFragment extends BaseDialog {

    //UI
    private LinearLayout nameContainer;
    private EditText edtName, edtAge;

    private Spinner sexSpinner, stateSpinner;

    private ArrayList<String> sexList = new ArrayList<>();
    /**
     * After createStateAdapter runs, index 0 holds the prompt text, so spinner positions map
     * directly onto indexes of this list.
     */
    private List<String> states = new ArrayList<>();

    private TextView txtTownName;

    //pass data

    private int loginType;
    /**
     * Holds the sex spinner position, matching createSexArray: 0 is the prompt, 1 man, 2 woman; it
     * stays 0 when the spinner is hidden.
     */
    private int sex;
    private String town;
    private String fullname;
    private String age;
    /**
     * Base64 encoding of the chosen state's name, produced by setState; this, not the plain name,
     * is what the listener receives.
     */
    private String stateCode;
    private String inviteCode;

    private CompleteInfoDialogListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_complete_info, container);

        // Setup errors are caught and printed, so the dialog still appears even if some views were
        // not wired.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Posting defers the bounce animation until the root view has been attached and laid out.
        rootView.post(() -> {
            try {
                YoYo.with(Techniques.BounceInUp).playOn(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return rootView;
    }

    private void initViews(View rootView) {

        //UI
        nameContainer = rootView.findViewById(R.id.dialog_fullnameContainer);
        edtName = rootView.findViewById(R.id.dialog_txtFullName);

        // this login type requires the user to enter a full name
        if (loginType == 23344) {
            nameContainer.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.name_separator).setVisibility(View.VISIBLE);
        }
        TextView title = rootView.findViewById(R.id.popup_title);
        TextView description = rootView.findViewById(R.id.popup_description);

        LinearLayout confirmBtn = rootView.findViewById(R.id.dialog_compelete_button);

        edtAge = rootView.findViewById(R.id.ageEdtTxt);
        sexSpinner = rootView.findViewById(R.id.sexSpinner);
        stateSpinner = rootView.findViewById(R.id.dialog_stateSpinner);
        txtTownName = rootView.findViewById(R.id.dialog_txtTownName);

        title.setText(getString(R.string.compeleteUserInfo));
        description.setText(getString(R.string.compeleteUserInfoDesc));

        // Runs before the adapter is built because it replaces sexList with a new list.
        createSexArray();
        SpinnerAdapter sexAdapter = new SpinnerAdapter(getActivity(), sexList);
        sexSpinner.setAdapter(sexAdapter);
        stateSpinner.setAdapter(createStateAdapter());
        stateSpinner.setEnabled(true);
        stateSpinner.setFocusable(true);

        // Focusing the age field selects its whole text so typing replaces it; losing focus moves
        // the cursor back to the start.
        edtAge.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                final EditText editText = (EditText) v;
                if (!(TextUtils.isEmpty(editText.getText().toString())) && editText.getText().toString().length() > 0)
                    editText.selectAll();
            } else {
                final EditText editText = ((EditText) v);
                editText.setSelection(0);
            }
        });

        txtTownName.setEnabled(true);
        txtTownName.setFocusable(true);

        // When position 0 is selected, the prompt text itself gets encoded into stateCode, which
        // is why confirm also rejects position 0.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View statespinnerView, int position, long id) {
                // on changing the state spinner all the town data is removed
                if (!TextUtils.isEmpty(txtTownName.getText().toString())) {
                    txtTownName.setText("");
                    setTown("");
                }
                // Reloads states only if the list is empty; a reloaded list has no prompt entry at
                // index 0.
                if ((states == null) || (states.size() == 0))
                    states = CityMapHolder.getAllStateInPersian();
                setState(states.get(position));
                stateSpinner.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // getStateName returns an empty string while the prompt is selected, which
        // checkStateAndShowTownSuggestion treats as no state chosen.
        txtTownName.setOnClickListener(v ->
                checkStateAndShowTownSuggestion(getStateName()));

        confirmBtn.setOnClickListener(v -> {
            final boolean checkedName;
            final boolean checkedAge;
            final boolean checkedState;
            if (loginType == 23344) {
                fullname = edtName.getText().toString();
                if (TextUtils.isEmpty(fullname))
                    edtName.setBackgroundResource(R.drawable.info_spinner_wrong_bg);
                else
                    edtName.setBackgroundResource(R.drawable.info_spinner_bg);

                checkedName = !TextUtils.isEmpty(fullname);
            } else {
                checkedName = true;

            }
            // Only an empty field or the exact text "0" is rejected; for example "00" or "05" pass
            // and are kept as text.
            if (!edtAge.getText().toString().equals("") && !edtAge.getText().toString().equals("0")) {
                edtAge.setBackgroundResource(R.drawable.info_spinner_bg);
                age = edtAge.getText().toString();
                checkedAge = true;
            } else {
                edtAge.setBackgroundResource(R.drawable.info_spinner_wrong_bg);
                checkedAge = false;
            }

            // The sex position is read but never validated, so the prompt position 0 can be sent
            // to the listener.
            if (sexSpinner.getVisibility() == View.VISIBLE)
                sex = sexSpinner.getSelectedItemPosition();
            if (TextUtils.isEmpty(stateCode) || (stateSpinner.getSelectedItemPosition() == 0)) {
                checkedState = false;
                stateSpinner.setBackgroundResource(R.drawable.info_spinner_wrong_bg);
                stateSpinner.invalidate();
            } else {
                checkedState = true;
                // Recomputes stateCode from the current selection so it matches the spinner even
                // if an earlier encode failed.
                setState(states.get(stateSpinner.getSelectedItemPosition()));
                stateSpinner.setBackgroundResource(R.drawable.info_spinner_bg);
                stateSpinner.invalidate();
            }

            // town is only overwritten when the field has text; if no town was ever picked it is
            // still null when passed on.
            if (!TextUtils.isEmpty(txtTownName.getText().toString())) {
                setTown(txtTownName.getText().toString());
            }
            // All three checks run before this point, so every invalid field gets its wrong
            // background at once.
            if (!checkedName || !checkedAge || !checkedState) {
                Toaster.toast(getActivity(), getString(R.string.fillTheBlanks), Toast.LENGTH_LONG);
            } else {
                if (listener != null)
                    listener.onConfirmButtonClicked(fullname, age, sex, stateCode, town, "");

                // Dismissing triggers onDismiss, so the listener gets onDismissed after
                // onConfirmButtonClicked.
                dismiss();
            }
        });

    }

    /**
     * Returns null if loading the states throws, leaving the state spinner without an adapter.
     */
    private ArrayAdapter<String> createStateAdapter() {
        ArrayAdapter<String> stateAdapter = null;
        try {
            states = CityMapHolder.getAllStateInPersian();
            // Inserting the prompt shifts every state down by one, so a state at list index 3 is
            // shown at spinner position 3 after the prompt.
            states.add(0, getString(R.string.chooseState));
            stateAdapter = new SpinnerAdapter(getActivity(), states);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stateAdapter;
    }

    /**
     * Entries are added at fixed indexes so spinner positions equal the sex values sent to the
     * listener.
     */
    private void createSexArray() {
        sexList = new ArrayList<>();
        sexList.add(0, this.getString(R.string.chooseSex));
        sexList.add(1, this.getString(R.string.man));
        sexList.add(2, this.getString(R.string.woman));
    }

    /**
     * If encoding throws, stateCode keeps its previous value.
     */
    private void setState(String state) {
        try {
            stateCode = Base64.encode(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the plain state name for the current spinner position, or an empty string when there
     * is no spinner or the prompt is selected.
     */
    private String getStateName() {
        if (stateSpinner != null) {
            if (stateSpinner.getSelectedItemPosition() == 0) {
                return "";
            }

            return states.get(stateSpinner.getSelectedItemPosition());
        }

        return "";
    }

    private void setTown(String town) {
        this.town = town;
    }

    /**
     * The state must be non-empty and known to DataBaseManager; either failure shows a toast and
     * shakes the spinner instead of opening the town list.
     */
    private void checkStateAndShowTownSuggestion(String state) {
        boolean stateExist = false;
        if (TextUtils.isEmpty(state)) {
            Toaster.toast(getActivity(), this.getString(R.string.firstSelectState));
            YoYo.with(Techniques.Shake).playOn(stateSpinner);
        } else if (!DataBaseManager.getInstance().isContainState(state)) {
            Toaster.toast(getActivity(), this.getString(R.string.selectStateNameCorrectly), Toast.LENGTH_LONG);
            YoYo.with(Techniques.Shake).playOn(stateSpinner);
        } else {
            stateExist = true;
        }

        if (stateExist)
            getCitySuggestion(state);
    }

    private void getCitySuggestion(String state) {
        // The empty second argument is passed with the state, and the result fills the searchable
        // list below.
        List cityList = DataBaseManager.getInstance().getTownNameSuggestion(state, "");

        // When no towns come back nothing is shown, so tapping the town field appears to do
        // nothing.
        if (cityList != null && cityList.size() > 0) {
            SearchableListDialog searchableListDialog = new SearchableListDialog();
            // 2 selects the city list mode of the dialog
            searchableListDialog.init(cityList
                    , 2, getStateName(), (selectedStatePosition, item) -> {
                        // Stores the pick in both the field and the town value, so confirm and a
                        // later state change see the same town.
                        setTown(item);
                        txtTownName.setText(item);
                    });
            searchableListDialog.setCancelable(true);
            searchableListDialog.show(CompleteInfoDialogFragment.this.getFragmentManager(), "TAG");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the listener on every dismissal, whether it came from confirm or from
        // cancelling; errors thrown by the listener are caught and printed.
        super.onDismiss(dialog);

        try {
            if (listener != null)
                listener.onDismissed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the view is created, because initViews reads loginType to decide
     * whether the name field is shown and required.
     */
    public void init(int loginType, CompleteInfoDialogListener listener) {
        this.loginType = loginType;
        this.listener = listener;
    }

}
