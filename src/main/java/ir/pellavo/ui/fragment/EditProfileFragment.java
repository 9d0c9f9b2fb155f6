/*
 * Lets the signed-in user edit the stored profile's name, age, sex, state and town, change the
 * avatar and log out. onCreateView loads the Profile from DataBaseManager and fills the screen
 * through initViews, initSpinners, reloadProfilePic and setValue, in that order. It then wires the
 * buttons and registers with EventBus for avatar updates. Submitting runs validityCheck, copies
 * the fields into the profile and sends it through ServiceHelper; the local database is written
 * only after the server reports success. A back listener installed on MainActivity asks for
 * confirmation before leaving when checkVariableChange sees unsaved edits.
 */
package ir.pellavo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.rey.material.widget.Button;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.AvatarChanged;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.BackPressedListener;
import ir.pellavo.ui.activity.CropActivity;
import ir.pellavo.ui.activity.LoginActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.adapter.SpinnerAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.searchableSpinner.SearchableListDialog;
import ir.pellavo.util.Base64;
import ir.pellavo.util.CityMapHolder;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditProfileFragment extends SwitchableFragment
{

    /**
     * Filled by setValue from the loaded profile: the state name here and the raw profile.town
     * value in lastCityName.
     */
    public String lastStateName;
    public String lastCityName;
    private EditText nameEditText, ageEditText;
    private Spinner sexSpinner, stateSpinner;
    private TextView txtTown;
    private TextView nameAsterisk, ageAtRisk, stateAtRisk, townAtRisk;
    private View nameUnderLineSeparator, ageUnderLineSeparator, sexUnderLineSeprator, stateUnderLineSeparator, townUnderLineSeparator;
    private SpinnerAdapter sexAdapter;
    private Profile profile;
    /**
     * state holds the encoded form produced by setState, town is filled from the town field by
     * validityCheck, and word holds the last chunk typed into the name field; submit reads state
     * and town.
     */
    private String state, town, word;
    /**
     * Spinner items. After createStateAdapter, index 0 is the choose-state prompt, so a spinner
     * position indexes this list directly and position 0 means no state chosen.
     */
    private List<String> states = new ArrayList<>();
    private PicHolder imgAvatar;
    private RelativeLayout sexSpinnerContainer;
    /**
     * Request codes that onActivityResult uses to tell the picker result apart from the crop
     * result.
     */
    private static final int REQUEST_CODE_SELECT_AVATAR = 20;
    private static final int REQUEST_CODE_CROP_SEND_AVATAR = 50;
    /**
     * Used as the image source when the picker result is judged to come from the camera.
     */
    private Uri outputFileUri;
    private Button submitBtn;
    private com.rey.material.widget.TextView btnLogOut;
    private DialogFragment dialog;
    private LinearLayout fieldParent;
    private RelativeLayout stateContainer;
    /**
     * When true, setValue opens the state spinner shortly after the view is built.
     */
    private boolean showStateDropDown;
    private LinearLayout townContainer;
    /**
     * When true, validityCheck accepts the state even while the spinner is at position 0.
     */
    private boolean isDataSetFromGps = false;
    
    /**
     * Runs the delayed state-spinner click; onPause removes its pending callbacks so the click
     * cannot fire on a paused fragment.
     */
    private Handler handler = new Handler();

    /**
     * Replaces the normal back action. With unsaved edits it asks whether to save: the left button
     * submits, and the right button detaches this listener and goes back. Without edits it
     * detaches the listener and goes back straight away.
     */
    private BackPressedListener backPressedListener = () -> {
        try
        {
            if (checkVariableChange())
            {
                try
                {
                    DialogHelper.showDialog(
                            getFragmentManager(),
                            R.string.submitEdit,
                            R.string.wantToSetChanges,
                            getActivity().getResources().getString(R.string.icon_cartooni_save),
                            R.string.yes, R.string.no,
                            false,
                            false,
                            new DialogButtonsClickListenerAdapter()
                            {
                                @Override
                                public void onLeftButtonClick()
                                {
                                    try
                                    {
                                        // submit leaves the screen only when the server call
                                        // succeeds, so after a failure the user stays here with
                                        // the edits intact.
                                        submit();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onRightButtonClick()
                                {
                                    try
                                    {
                                        ((MainActivity) EditProfileFragment.this.getActivity()).setOnBackListener(null);
                                        ((MainActivity) EditProfileFragment.this.getActivity()).back();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    ((MainActivity) getActivity()).setOnBackListener(null);
                    ((MainActivity) getActivity()).back();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it; the fragment manager adds it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_editinfo, container, false);

        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).setOnBackListener(backPressedListener);
        // The profile must be loaded before initViews, because initViews, initSpinners and
        // setValue all read it.
        profile = DataBaseManager.getInstance().getProfile();
        ((MainActivity) getActivity()).setOnBackListener(backPressedListener);
        initViews(view);
        // initSpinners must run before setValue, because setValue selects positions on the state
        // adapter and findSelectedPosition searches the states list that createStateAdapter fills.
        initSpinners();
        reloadProfilePic();
        setValue();
        setOnclickListener();


        // The guard prevents a double registration; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    private void initViews(View view)
    {
        fieldParent = view.findViewById(R.id.editInfo_editTextHolder);
        nameEditText = view.findViewById(R.id.edit_profile_name);
        ageEditText = view.findViewById(R.id.edit_profile_age);
        submitBtn = view.findViewById(R.id.editInfo_submitBtn);

        sexSpinner = view.findViewById(R.id.sexSpinner);
        stateSpinner = view.findViewById(R.id.edit_profile_stateSpinner);
        txtTown = view.findViewById(R.id.txtTownAutoCompelete);
        txtTown.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        stateContainer = view.findViewById(R.id.stateContainer);
        townContainer = view.findViewById(R.id.editInfo_town_container);
        nameAsterisk = view.findViewById(R.id.edit_profile_name_atrisk);
        ageAtRisk = view.findViewById(R.id.edit_profile_age_asterisk);
        stateAtRisk = view.findViewById(R.id.edit_profile_location_asterisk);
        townAtRisk = view.findViewById(R.id.edit_profile_town_asterisk);
        nameUnderLineSeparator = view.findViewById(R.id.edit_profile_name_seperator);
        ageUnderLineSeparator = view.findViewById(R.id.edit_profile_age_separator);
        sexUnderLineSeprator = view.findViewById(R.id.edit_profile_sex_separator);
        stateUnderLineSeparator = view.findViewById(R.id.edit_profile_location_separator);
        townUnderLineSeparator = view.findViewById(R.id.edit_profile_town_separator);
        imgAvatar = view.findViewById(R.id.editProfileFragment_imageView);
        // Loads the avatar from the profile link, passing the sex as well; reloadProfilePic
        // repeats this load later.
        ImageLoaderHelper.load(getActivity(), imgAvatar, profile.avatarLink, profile.getSex());
        sexSpinnerContainer = view.findViewById(R.id.sexSpinnerContainer);
        btnLogOut = view.findViewById(R.id.btnLogOutProfile);
    }

    private void setValue()
    {

        if (!TextUtils.isEmpty(profile.getDisplayName()))
            nameEditText.setText(profile.getDisplayName());
        // An age of zero or below leaves the field empty instead of showing a number.
        if (profile.age > 0)
            ageEditText.setText(FontUtils.toPersianNumber("" + profile.age));

        // Both text fields select their whole content on focus, which makes retyping easier.
        nameEditText.setOnFocusChangeListener(selectTextListener);
        ageEditText.setOnFocusChangeListener(selectTextListener);

        // A stored state code lets the spinner, the encoded state and the town row be restored;
        // otherwise the prompt at position 0 is shown.
        if (!TextUtils.isEmpty(profile.stateCode))
        {

            lastStateName = profile.getStateName();

            // findSelectedPosition may also push a corrected state code to the server when the
            // stored name is not in the list.
            stateSpinner.setSelection(findSelectedPosition(profile.getStateName()));
            // Fills state right away, so a submit without touching the spinner still sends the
            // current state.
            setState(lastStateName);

            townContainer.setVisibility(View.VISIBLE);
            stateUnderLineSeparator.setVisibility(View.VISIBLE);
        }
        else
        {
            stateSpinner.setSelection(0);
        }

        if (showStateDropDown)
        {
            // Opens the state list 1500 ms after setup.
            handler.postDelayed(() -> stateSpinner.performClick(), 1500);
        }
        // The saved town is restored only when a real state is selected (position not 0) and the
        // profile has a town.
        if (stateSpinner.getSelectedItemPosition() != 0 && !TextUtils.isEmpty(profile.town))
        {
            lastCityName = profile.town;
            txtTown.setText(profile.getTownName());
            txtTown.setVisibility(View.VISIBLE);
            townContainer.setVisibility(View.VISIBLE);
            stateUnderLineSeparator.setVisibility(View.VISIBLE);
        }

        setNameTextWatcher(nameEditText);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Starts at the position already selected, so the first callback Android delivers for
            // that same position does not clear the restored town.
            private int lastPosition = stateSpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {

                if (states == null)
                    states = CityMapHolder.getAllStateInPersian();
                // Encodes the newly chosen state into state and then shows the town row.
                setState(states.get(stateSpinner.getSelectedItemPosition()));
                stateSpinner.setSelection(position);
                showTownField();

                // Moving to a different state clears the town text, since the town belongs to the
                // old state. Example: from position 3 to 5 with "x" typed, the text becomes empty.
                if (position != lastPosition && !TextUtils.isEmpty(txtTown.getText().toString()))
                    txtTown.setText("");
                lastPosition = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Opens the town suggestions for the selected state; at position 0 getStateName returns
        // "", which triggers the select-state-first warning.
        txtTown.setOnClickListener(view -> {
            checkStateAndShowTownSuggestion(getStateName(), "");
        });
    }


    /**
     * Validates the fields, writes them into the shared profile object, shows a loading dialog and
     * sends the update. The local database is updated only in the success callback.
     */
    private void submit()
    {
        try
        {
            if (!validityCheck())
                return;
            dialog = DialogHelper.showLoadingDialog(getActivity().getSupportFragmentManager());
            profile.setName(nameEditText.getText().toString());
            profile.setDisplayName(nameEditText.getText().toString());
            // Sex is written only while it is unknown, which matches initSpinners showing the sex
            // spinner only then. The spinner position is used as the sex value, the same mapping
            // initSpinners relies on when it selects profile.getSex().
            if (profile.getSex() == Profile.SEX_TYPE_UNKNOWN)
                profile.setSex(sexSpinner.getSelectedItemPosition());
            profile.setStateCode(state);
            profile.setTown(town);

            try
            {
                // validityCheck has already rejected an empty or zero age. If parsing still fails,
                // the profile keeps its previous age.
                profile.setAge(Integer.valueOf(ageEditText.getText().toString()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ServiceHelper.getInstance().updateProfile(profile, new Callback<Object>()
            {
                @Override
                public void success(Object o, Response response)
                {
                    dismissDialog();

                    // Persists the profile only after the server accepted it.
                    DataBaseManager.getInstance().updateProfile(profile, profile.id);

                    try
                    {
                        // The response can arrive after the fragment has detached, so the toast
                        // and navigation run only while an activity is present.
                        if (getActivity() != null)
                        {
                            Toaster.toast(getActivity(), getString(R.string.editedSuccessfully), Toast.LENGTH_SHORT);
                            ((MainActivity) getActivity()).back();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError e)
                {
                    try
                    {
                        // Reports the failure using the loading dialog that was opened above.
                        DialogHelper.showFinishMessage(dialog,
                                getString(R.string.cantConnectToServer),
                                getString(R.string.cantConnectToServer_youAreOffline),
                                null);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }


            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * dialog may still be null, or may already be gone, when a callback runs; both cases are
     * tolerated.
     */
    private void dismissDialog()
    {
        if (dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reads the profile from the database and reloads the avatar. Called on view creation, on
     * every resume and after a crop result, so a new avatar link shows without rebuilding the
     * screen.
     */
    public void reloadProfilePic()
    {
        profile = DataBaseManager.getInstance().getProfile();
        imgAvatar.endLoading();
        imgAvatar.gonePlaceHolder();
        ImageLoaderHelper.load(getActivity(), imgAvatar, profile.avatarLink, profile.getSex());
    }

    public void setOnclickListener()
    {
        imgAvatar.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Tapping the avatar opens the avatar selection dialog.
                DialogHelper.showAvatarsDialog(getActivity(), getFragmentManager(), new DialogButtonsClickListenerAdapter()
                {
                    @Override
                    public void onLeftButtonClick()
                    {

                        super.onLeftButtonClick();
                    }
                });
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        // Asks for confirmation before logging out; the dialog is kept in the shared dialog field.
        btnLogOut.setOnClickListener((view) ->
                dialog = DialogHelper.showDialog(getFragmentManager(),
                        R.string.logout,
                        R.string.doyouwant_logout,
                        getString(R.string.icon_cartooni_exit),
                        R.string.yes,
                        R.string.no,
                        true,
                        false,
                        new DialogButtonsClickListenerAdapter()
                        {
                            @Override
                            public void onLeftButtonClick()
                            {
                                // The user may confirm after the fragment has detached, so logOut
                                // runs only while the fragment is added.
                                if (isAdded())
                                    logOut();
                            }
                        }));
    }

    /**
     * Shows a loading dialog and asks the server to log out. On success it clears local user data
     * and restarts the app from the splash screen.
     */
    public void logOut()
    {
        dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().logout(new Callback<retrofit.client.Response>()
        {
            @Override
            public void success(retrofit.client.Response response, retrofit.client.Response response2)
            {
                try
                {
                    // Keep these values across the preference reset
                    String specialPrice = PreferenceHandler.getSpecialPrices(getActivity());
                    int ultimateTime = PreferenceHandler.getUltimateTime(getActivity());
                    int ultimateCoin = PreferenceHandler.getUltimateCoin(getActivity());
                    // Categories are read before Profile.logOut and written back afterwards, so
                    // they survive the logout.
                    List<Category> categoryList = DataBaseManager.getInstance().getCategories();
                    Profile.logOut();
                    DataBaseManager.getInstance().refreshCategories(categoryList);
                    CacheHelper.getInstance().clearDiskCache(getActivity());
                    AppData.getInstance().setAppData(new AppData());
                    // The clear must come after the kept values are read above and before they are
                    // written back below.
                    PreferenceHandler.clear(getActivity());
                    PreferenceHandler.setSpecialPrices(getActivity(), specialPrice);
                    PreferenceHandler.setUltimateCoin(getActivity(), ultimateCoin);
                    PreferenceHandler.setUltimateTime(getActivity(), ultimateTime);
                    dialog.dismiss();
                    // The splash activity is started before this activity finishes, so the app
                    // restarts in its logged-out state.
                    getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
                    getActivity().finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                // A duplicate-user error is handled exactly like a successful logout.
                if (RetrofitErrorHandler.isDuplicateUserError(retrofitError))
                {
                    success(null, null);
                }
                else
                {
                    try
                    {
                        dialog.dismiss();
                        // Replaces the loading dialog with an error dialog whose left button
                        // retries logOut from the start.
                        dialog = DialogHelper.showDialog(getFragmentManager(), R.string.error,
                                R.string.retry_please, R.string.retry, R.string.cancel, true, false, new DialogButtonsClickListenerAdapter()
                                {
                                    @Override
                                    public void onLeftButtonClick()
                                    {
                                        logOut();
                                    }
                                });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Receives avatar updates over EventBus while the view exists. An empty URL is ignored,
     * otherwise the new image is loaded right away, with the sex taken from a fresh profile read.
     */
    @Subscribe
    public void avatarChanged(AvatarChanged avatarChanged)
    {
        try
        {
            profile = DataBaseManager.getInstance().getProfile();
            if (!TextUtils.isEmpty(avatarChanged.getAvatarUrl()))
            {
                imgAvatar.gonePlaceHolder();
                imgAvatar.endLoading();
                ImageLoaderHelper.load(getActivity(), imgAvatar, avatarChanged.getAvatarUrl(), profile.getSex());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Sets the state adapter and, only while sex is neither female nor male, a sex spinner of
     * prompt, man and woman; otherwise the sex row is hidden.
     */
    public void initSpinners()
    {
        stateSpinner.setAdapter(createStateAdapter());


        // The sex can only be chosen while it is still unknown
        if (profile.getSex() != Profile.SEX_TYPE_FEMALE && profile.getSex() != Profile.SEX_TYPE_MALE)
        {
            List<String> sexList = new ArrayList<>();
            sexList.add(0, getString(R.string.chooseSex));
            sexList.add(1, getString(R.string.man));
            sexList.add(2, getString(R.string.woman));
            sexAdapter = new SpinnerAdapter(getActivity(), sexList);
            sexSpinner.setAdapter(sexAdapter);
            // Selects the position equal to the current sex value, the same mapping submit uses
            // when it stores the position.
            sexSpinner.setSelection(profile.getSex());
        }
        else
        {
            sexSpinnerContainer.setVisibility(View.GONE);
            sexUnderLineSeprator.setVisibility(View.GONE);
        }

    }

    /**
     * On focus the whole text is selected when it is not empty; on focus loss the cursor moves
     * back to the start.
     */
    private View.OnFocusChangeListener selectTextListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean b)
        {
            if (b)
            {
                EditText et = (EditText) view;
                if (!TextUtils.isEmpty(et.getText().toString()) && et.getText().toString().length() > 0)
                {
                    et.selectAll();
                }
            }
            else
            {
                ((EditText) view).setSelection(0);
            }
        }
    };

    /**
     * Returns true when the name, state, age or town differs from the stored profile. Example:
     * with the same name and state, an age field of "25" against a stored 25, and both towns
     * empty, it returns false. Any exception, such as an age that does not parse, counts as a
     * change.
     */
    private boolean checkVariableChange()
    {
        try
        {
            if (!nameEditText.getText().toString().equalsIgnoreCase(profile.name))
            {
                return true;
            }
            else if (states.get(stateSpinner.getSelectedItemPosition()).equalsIgnoreCase(profile.getStateName()))
            {
                // An empty age field is not treated as a change.
                if (!TextUtils.isEmpty(ageEditText.getText().toString()))
                {
                    if (Integer.parseInt(ageEditText.getText().toString()) != profile.getAge()) return true;
                }

                if (!TextUtils.isEmpty(txtTown.getText().toString()) && TextUtils.isEmpty(profile.getTownName()))
                    return true;

                // Only a non-empty stored town can differ here; an empty field against an empty
                // stored town means no change.
                return (!TextUtils.isEmpty(profile.getTownName()) && !txtTown.getText().toString().equalsIgnoreCase(profile.getTownName()));
            }
            else
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Checks each required field, marks failures in red with an asterisk, and shows the normal
     * look on success. Example: with an empty name and age "0", both fields are marked, one toast
     * is shown, both shake and false is returned.
     */
    public boolean validityCheck()
    {
        boolean isChecked = true;
        try
        {
            List<View> incorrectViews = new ArrayList<>();
            if (!isAdded()) return false;


            // Only empty text or exactly one space counts as a missing name.
            if (TextUtils.isEmpty(nameEditText.getText().toString()) || nameEditText.getText().toString().equals(" "))
            {
                nameUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
                nameAsterisk.setVisibility(View.VISIBLE);
                incorrectViews.add(nameEditText);
                isChecked = false;
            }
            else
            {
                nameAsterisk.setVisibility(View.GONE);
                nameUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.app_login_seprator));
            }

            if (TextUtils.isEmpty(ageEditText.getText().toString()) || Integer.valueOf(ageEditText.getText().toString()) == 0)
            {
                ageAtRisk.setVisibility(View.VISIBLE);
                ageUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
                incorrectViews.add(ageEditText);
                isChecked = false;
            }
            else
            {
                ageAtRisk.setVisibility(View.GONE);
                ageUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.app_login_seprator));
            }


            // Position 0 is the prompt, so it fails unless the data came from GPS.
            if (!isDataSetFromGps && stateSpinner.getSelectedItemPosition() == 0)
            {
                stateAtRisk.setVisibility(View.VISIBLE);
                stateUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
                incorrectViews.add(stateSpinner);
                isChecked = false;
            }
            else
            {
                // Re-encodes the selected state so state matches the spinner at submit time.
                setState(states.get(stateSpinner.getSelectedItemPosition()));
                stateAtRisk.setVisibility(View.GONE);
                stateUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.app_login_seprator));
            }

            // The town is optional: its text is copied into town and never marked as an error.
            setTown(txtTown.getText().toString());
            townAtRisk.setVisibility(View.GONE);
            townUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.app_login_seprator));

            if (!isChecked)
            {
                Toaster.toast(getActivity(), getString(R.string.incorrect_fields_message), Toast.LENGTH_LONG);
                if (incorrectViews.size() > 0)
                {
                    for (View view : incorrectViews)
                    {
                        try
                        {
                            YoYo.with(Techniques.Shake).playOn(view);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return isChecked;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return isChecked;
        }


    }


    /**
     * Reloads the avatar each time the fragment returns to the foreground, for example after
     * leaving the avatar dialog.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        reloadProfilePic();
        nameEditText.setFocusable(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancels the pending delayed spinner click, if any.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. The toolbar close button and the back
        // listener are also released so MainActivity no longer routes back presses here.
        EventBus.getDefault().unregister(this);
        try
        {
            ((MainActivity) getActivity()).hideToolbarCloseBtn();
            ((MainActivity) getActivity()).setOnBackListener(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getNameRes()
    {
        // The title is read through the application context, so no attached activity is needed.
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.editInfo);
    }

    @Override
    public String getName()
    {
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Picker result: it counts as a camera result when there is no data intent, or when its
        // action is ACTION_IMAGE_CAPTURE. Example: a gallery result with data and a null action is
        // not a camera result, so data.getData() is used. The chosen image is then sent to
        // CropActivity.
        if (requestCode == REQUEST_CODE_SELECT_AVATAR && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri;
            final boolean isCamera;
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            if (isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                selectedImageUri = data == null ? null : data.getData();
            }
            Intent intent = CropActivity.createIntent(getActivity(), selectedImageUri);
            startActivityForResult(intent, REQUEST_CODE_CROP_SEND_AVATAR);

        }
        else if (requestCode == REQUEST_CODE_CROP_SEND_AVATAR && resultCode > 0) {
            // Only codes of 1 or more reload here; RESULT_OK is -1 and RESULT_CANCELED is 0, so
            // neither of them triggers it.
            reloadProfilePic();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the town text sent by the next submit; validityCheck calls it with the field content.
     */
    public void setTown(String town)
    {
        this.town = town;
    }

    /**
     * Makes the town row visible and asks the field container to lay out again.
     */
    private void showTownField()
    {
        townContainer.setVisibility(View.VISIBLE);
        txtTown.setVisibility(View.VISIBLE);
        stateUnderLineSeparator.setVisibility(View.VISIBLE);
        fieldParent.requestLayout();
    }




    /**
     * Watches each edit of the name field and rejects input that equals an entry of
     * LoginActivity.numbers.
     */
    private void setNameTextWatcher(EditText nameEditText)
    {
        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Rejects newly typed characters that appear in the forbidden list
                int x = before + start;
                // x is start plus before and y is start plus count. For a pure insertion, before
                // is 0, so [x, y) is exactly the inserted text. Example: typing one character
                // after "ab" gives start 2, before 0, count 1, so x is 2, y is 3, and word is the
                // third character.
                int y = count + start;
                if (x < y)
                {

                    word = s.subSequence(x, y).toString();
                    if (!TextUtils.isEmpty(word))
                        for (String i : LoginActivity.numbers)
                        {
                            // Only a chunk equal to a whole list entry matches, so a
                            // multi-character paste is checked as one string.
                            if (i.equals(word))
                            {
                                try
                                {
                                    // A delete key event removes the rejected character, a warning
                                    // is shown, and the text is then set again from s.
                                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

                                    nameEditText.dispatchKeyEvent(ev);
                                    Toaster.toast(getActivity(), R.string.user_name_contains_specific_character);
                                    nameEditText.setText(s.toString());
                                    return;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {


            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

    }

    /**
     * Runs three checks in order, each marking the state row red: a state is chosen, the database
     * knows that state, and row is not English text. The suggestions open only when all three
     * pass.
     */
    private void checkStateAndShowTownSuggestion(String stateName, String row)
    {
        boolean isGoodTimeToRunGetCitySuggestion = true;
        if (TextUtils.isEmpty(stateName))
        {
            Toaster.toast(getActivity(), getString(R.string.firstSelectState));
            YoYo.with(Techniques.Shake).playOn(stateSpinner);
            stateAtRisk.setVisibility(View.VISIBLE);
            stateUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
            isGoodTimeToRunGetCitySuggestion = false;
        }
        else if (!DataBaseManager.getInstance().isContainState(stateName))
        {
            Toaster.toast(getActivity(), getString(R.string.selectStateNameCorrectly), Toast.LENGTH_LONG);
            stateAtRisk.setVisibility(View.VISIBLE);
            stateUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
            isGoodTimeToRunGetCitySuggestion = false;
        }
        else if (GeneralHelper.isEnglishChar(row))
        {
            Toaster.toast(getActivity(), getString(R.string.setTownNameInPersian), Toast.LENGTH_LONG);
            stateAtRisk.setVisibility(View.VISIBLE);
            stateUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.popup_red));
            isGoodTimeToRunGetCitySuggestion = false;
        }

        if (isGoodTimeToRunGetCitySuggestion)
        {
            // The stored town value is passed as the search text for the suggestion lookup.
            getCitySuggestion(stateName, town);
        }
    }

    /**
     * Looks up town names for the state; an empty result shows nothing and leaves the town markers
     * unchanged.
     */
    private void getCitySuggestion(String stateName, String row)
    {
        List<String> townNameSuggestion = DataBaseManager.getInstance().getTownNameSuggestion(stateName, row);

        if (townNameSuggestion.size() > 0)
        {
            SearchableListDialog searchableListDialog = new SearchableListDialog();
            // The chosen value is written to the town field only; town itself is updated later
            // when validityCheck runs.
            searchableListDialog.init(townNameSuggestion, 2, getStateName(), (statesCodeIndex, value) -> txtTown.setText(value));
            searchableListDialog.setCancelable(true);
            searchableListDialog.show(getFragmentManager(), "TAG");

            townAtRisk.setVisibility(View.GONE);
            townUnderLineSeparator.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }


    /**
     * Inserts the prompt at index 0, which shifts every state up by one. Example: the first state
     * in the list ends up at spinner position 1.
     */
    private ArrayAdapter<String> createStateAdapter()
    {

        states = CityMapHolder.getAllStateInPersian();
        states.add(0, getString(R.string.chooseState));
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), states);
        return adapter;
    }

    // Stores the state name Base64-encoded
    public void setState(String stateName)
    {
        // An empty name returns early and keeps the previous encoded state.
        if (TextUtils.isEmpty(stateName))
            return;
        try
        {
            // The stored state is this encoded string, not the display name.
            state = Base64.encode(stateName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setState(stateName);
        }

    }

    /**
     * Returns the spinner index for a state name, searching first by name and then by the
     * profile's state code. A code match also sends that code to the server; no match clears the
     * server state code and returns 0, the prompt.
     */
    private int findSelectedPosition(String stateName)
    {

        // Rebuilt from CityMapHolder when empty; that list has no prompt entry, so its indexes are
        // not shifted by one.
        if (states == null || states.size() == 0)
            states = CityMapHolder.getAllStateInPersian();


        for (int i = 0; i < states.size(); i++)
        {
            try
            {
                if (states.get(i).equalsIgnoreCase(stateName))
                {
                    return i;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < states.size(); i++)
        {
            try
            {
                if (states.get(i).equalsIgnoreCase(profile.getStateCode()))
                {
                    updateProfile(profile.getStateCode());
                    return i;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // No match for either name or code, so an empty state code is sent and the prompt position
        // is returned.
        updateProfile("");
        return 0;

    }

    /**
     * Loads a fresh profile from the database, sets the encoded state or an empty code, and sends
     * it. The local copy is written only on success, and a failure is ignored.
     */
    private void updateProfile(String name)
    {
        final Profile newProfile = DataBaseManager.getInstance().getProfile();
        if (!TextUtils.isEmpty(name))
        {
            setState(name);
            newProfile.setStateCode(state);
        }
        else newProfile.setStateCode("");

        ServiceHelper.getInstance().updateProfile(newProfile, new Callback<Object>()
        {
            @Override
            public void success(Object o, Response response)
            {
                DataBaseManager.getInstance().updateProfile(newProfile, newProfile.id);
            }

            @Override
            public void failure(RetrofitError error)
            {
            }


        });
    }

    /**
     * Returns the selected state's display name, or "" while the prompt at position 0 is selected.
     */
    private String getStateName()
    {
        if (stateSpinner.getSelectedItemPosition() != 0)
            return states.get(stateSpinner.getSelectedItemPosition());
        else return "";
    }

    /**
     * Must be set before onCreateView, because setValue reads it only there.
     */
    public void setShowStateDropDown(boolean showStateDropDown)
    {
        this.showStateDropDown = showStateDropDown;
    }
}
