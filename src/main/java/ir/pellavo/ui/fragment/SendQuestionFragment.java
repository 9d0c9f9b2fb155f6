/*
 * Lets the user write a quiz question with four answers, a category and an optional image, then
 * uploads it through ServiceHelper. initView binds the layout, and the send button checks the
 * category and text fields before calling sendQuestion. sendQuestion turns the chosen image into a
 * file and posts everything with a callback that resets the form on success. The image is picked
 * in steps: the image container asks for storage permission, a chooser starts the camera or
 * gallery, and onActivityResult sends the picture through CropActivity before storing the cropped
 * URI. imageUri is shared by all these steps and kept in the instance state, while sendingQuestion
 * blocks a second send while one is pending.
 */
package ir.pellavo.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PermissionHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.CropActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.CategorySpinnerAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.Logger;
import ir.pellavo.util.StringUtils;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendQuestionFragment extends SwitchableFragment {

    private FrameLayout btnSend;
    private EditText questionTitle;
    private EditText answerOne;
    private EditText answerTwo;
    private EditText answerThree;
    private EditText answerFour;
    private ImageView questionImage;
    private Spinner categorySpinner;
    private FrameLayout questionImageContainer;
    private final float QUESTION_IMAGE_RATIO = 1.5f;
    private List<String> categoryNames = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private DialogFragment loadingDialog;
    private Uri imageUri;
    private LinearLayout fieldParent;
    private ScrollView feedBackScrollView;
    /**
     * Set true only after the fields pass the checks and the image file is ready, and cleared in
     * both callbacks. It therefore blocks repeated taps only while the network call is pending.
     */
    private boolean sendingQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restoring comes before initView so that an image URI picked before recreation is back in
        // place before any result arrives.
        if (savedInstanceState != null) {
            // restore variables saved before the fragment was destroyed
            restoreSaveInstance(savedInstanceState);
        }

        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarShadow();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        // help button
        ((MainActivity) getActivity()).showToolbarQuestionBtn(v -> {
            DialogHelper.showDialog(getFragmentManager(),
                    R.string.helpDialogTitle,
                    R.string.send_question_help_dialog,
                    getString(R.string.icon_cartooni_question_mark),
                    R.string.getit,
                    null,
                    false,
                    false,
                    null);
        });

        View view = inflater.inflate(R.layout.fragment_send_question, container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {

        feedBackScrollView = (ScrollView) view.findViewById(R.id.feedBack_scrollContainer);
        fieldParent = (LinearLayout) view.findViewById(R.id.parent);
        categorySpinner = (Spinner) view.findViewById(R.id.categorySpinner);
        questionImageContainer = (FrameLayout) view.findViewById(R.id.questionImage_container);
        questionImage = (ImageView) view.findViewById(R.id.questionImage);
        questionTitle = (EditText) view.findViewById(R.id.questionTitle);
        answerOne = (EditText) view.findViewById(R.id.answer_one);
        answerTwo = (EditText) view.findViewById(R.id.answer_two);
        answerThree = (EditText) view.findViewById(R.id.answer_three);
        answerFour = (EditText) view.findViewById(R.id.answer_four);

        questionTitle.setOnFocusChangeListener(fieldsFocusChangeListener);
        answerOne.setOnFocusChangeListener(fieldsFocusChangeListener);
        answerTwo.setOnFocusChangeListener(fieldsFocusChangeListener);
        answerThree.setOnFocusChangeListener(fieldsFocusChangeListener);
        answerFour.setOnFocusChangeListener(fieldsFocusChangeListener);

        btnSend = (FrameLayout) view.findViewById(R.id.sendQuestionButton);
        btnSend.setOnClickListener(v -> {
            if (!sendingQuestion) {
                // Position 0 holds the placeholder entry that createCategoryNames adds when there
                // is at least one real category, so choosing it counts as no choice.
                if (categorySpinner.getSelectedItemPosition() == 0) {
                    Toaster.toast(getActivity(), getString(R.string.select_category_wrong));
                    return;
                }

                // The category id is found by looking up the spinner's selected label in
                // DataBaseManager, not by indexing categories. The category list also holds the
                // random categories, which categoryNames leaves out.
                sendQuestion(DataBaseManager.getInstance().getCategoryByName(categoryNames.get(categorySpinner.getSelectedItemPosition())).getId(), questionTitle.getText().toString(), answerOne.getText().toString(), answerTwo.getText().toString(), answerThree.getText().toString(), answerFour.getText().toString());
            }

        });
        questionImageContainer.setOnClickListener(v -> checkStoragePermission());
        createCategoryNames();
        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(getActivity(), categoryNames, categories);
        categorySpinner.setAdapter(adapter);
    }

    private View.OnFocusChangeListener fieldsFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // On focus, any existing text is selected so typing replaces it. On losing focus, the
            // caret moves back to the start, which drops the selection.
            if (b) {
                // select all text
                EditText editText = (EditText) view;
                if (!TextUtils.isEmpty(editText.getText().toString()) && editText.getText().toString().length() > 0) {
                    editText.selectAll();
                }
            } else {
                // unselect all text
                ((EditText) view).setSelection(0);
            }
        }
    };

    public void checkStoragePermission() {
        // The chooser opens at once if storage access is already granted. Otherwise it opens only
        // after onRequestPermissionsResult sees both permissions granted.
        if (!PermissionHelper.getInstance().isStoragePermissionGranted(getActivity())) {
            // Asked from the fragment, so its own onRequestPermissionsResult gets the answer.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionHelper.STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            showChoosePhotoDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // both storage permissions must be granted
        if (requestCode == 25782) {
            if (grantResults.length > 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showChoosePhotoDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showChoosePhotoDialog() {
        List<String> listItems = new ArrayList<>();
        listItems.add(getString(R.string.take_picture));
        listItems.add(getString(R.string.load_picture_from_gallery));
        try {
            // The chooser is stored in loadingDialog, the same field later used for the upload
            // spinner. Each branch dismisses it and nulls the field before starting the next
            // activity.
            loadingDialog = DialogHelper.showChooseDialog(getFragmentManager(), R.string.upload_photo, listItems, (parent, view, position, id) -> {
                try {
                    switch (position) {
                        case 0:
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            // The camera writes to a file chosen here, and its result intent is
                            // not read for the image. The returned URI is therefore kept in
                            // imageUri for onActivityResult to pass to the crop step.
                            imageUri = sendCameraIntent(4564);
                            break;
                        case 1:
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            sendGalleryIntent(4563);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createCategoryNames() {
        // Replaces the initial empty list with the database list, sorted by count. Random
        // categories stay in this list but get no name entry.
        categories = DataBaseManager.getInstance().getCategoriesSortbyCount();

        for (Category category : categories) {
            if (!category.isRandomCategory()) {
                categoryNames.add(category.getName());
            }
        }
        // If every category is random or none exist, no placeholder is added, and position 0 is
        // then a real category.
        if (categoryNames != null && categoryNames.size() > 0) {
            categoryNames.add(0, getString(R.string.select_category));
            categories.add(0, new Category(getString(R.string.select_category), getString(R.string.spinner_icon), "999"));
        }
    }

    private void sendQuestion(int categoryId, String questionTitle1, String _answerOne, String _answerTwo, String _answerThree, String _answerFour) {
        if (!checkQuestion(questionTitle1, _answerOne, _answerTwo, _answerThree, _answerFour))
            return;
        // From here on, every early return must dismiss the loading dialog, or it would stay on
        // screen.
        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());

        File imageFile = null;
        if (imageUri != null) {
            String filePath = StringUtils.getPath(getActivity(), imageUri);
            // If the URI cannot be resolved to a path, or the file is gone, the send is silently
            // dropped after the dialog closes; no message is shown.
            if (TextUtils.isEmpty(filePath)) {
                dismissDialog(loadingDialog);
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                dismissDialog(loadingDialog);
                return;
            }
            Bitmap bitmap = null;
            try {
                // The image is decoded from the URI, and a freshly written file, not the original,
                // is uploaded. If decoding throws, bitmap stays null and is still passed to
                // writeBitmapToFile.
                bitmap = ViewUtils.getBitmapFromUri(getActivity(), imageUri);
            } catch (Exception e) {
                Logger.d(CropActivity.class.getName(), "io exception when getting file");
                e.printStackTrace();
            }
            imageFile = ViewUtils.writeBitmapToFile(getActivity(), bitmap, 75);
        }
        sendingQuestion = true;
        ServiceHelper.getInstance().sendQuestion(categoryId, imageFile, questionTitle1, _answerOne, _answerTwo, _answerThree, _answerFour, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                sendingQuestion = false;
                // On success the form is reset, including the chosen image. As in failure, the
                // try keeps a detached fragment's getString from crashing.
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.question_send_successfully));
                    clearFields();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                sendingQuestion = false;
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Resets the text fields and the picked image but leaves the spinner's chosen category as it
     * is.
     */
    private void clearFields() {
        questionTitle.setText("");
        answerOne.setText("");
        answerTwo.setText("");
        answerThree.setText("");
        answerFour.setText("");
        imageUri = null;
        questionImage.setImageDrawable(null);
    }

    private void dismissDialog(DialogFragment dialog) {
        // Exceptions from dismiss are printed and swallowed, so the network callbacks can call
        // this even after the fragment's state has been saved.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean checkQuestion(String question, String _answerOne, String
            _answerTwo, String _answerThree, String _answerFour) {
        // The first empty field wins: for example, with only the third answer empty, one toast
        // asks for answer 3 and false is returned.
        if (TextUtils.isEmpty(question))
            Toaster.toast(getActivity(), getString(R.string.enter_question));
        else if (TextUtils.isEmpty(_answerOne))
            Toaster.toast(getActivity(), getString(R.string.enter_answer1));
        else if (TextUtils.isEmpty(_answerTwo))
            Toaster.toast(getActivity(), getString(R.string.enter_answer2));
        else if (TextUtils.isEmpty(_answerThree))
            Toaster.toast(getActivity(), getString(R.string.enter_answer3));
        else if (TextUtils.isEmpty(_answerFour))
            Toaster.toast(getActivity(), getString(R.string.enter_answer4));
        else
            return true;
        return false;
    }

    public Uri sendCameraIntent(int requestCode) {
        // The file name uses the current time in milliseconds, giving names like img_<millis>.jpg,
        // so each photo gets its own file.
        String IMG_NAME = "img_" + System.currentTimeMillis() + ".jpg";
        File saveLocation = null;
        try {
            // getExternalFilesDir can return null when external storage is not available. The
            // resulting NullPointerException is caught, and the photo goes to the app cache
            // directory instead.
            saveLocation = new File(getActivity().getExternalFilesDir(null).getPath().concat(File.separator));
        } catch (Exception e) {
            e.printStackTrace();
            saveLocation = new File(String.valueOf(getActivity().getCacheDir()));
        }
        saveLocation.mkdirs();

        File photo = new File(saveLocation, IMG_NAME);

        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared for the app, whose paths must cover saveLocation. Otherwise getUriForFile
        // throws IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".provider",
                photo);
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(i, requestCode);

        return photoUri;

    }

    public void sendGalleryIntent(int requestCode) {

        // The Storage Access Framework intent ACTION_OPEN_DOCUMENT exists from API 19. Older
        // devices use ACTION_GET_CONTENT through a chooser; both return the picked URI in
        // data.getData().
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK results come from the camera (4564) or gallery (4563), and both start
        // CropActivity with request code 4565. The other branches test resultCode alone, so they
        // apply to any request.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 4563:
                    if (data != null) {
                        imageUri = data.getData();
                        // A gallery result puts its URI in imageUri first, so the crop step reads
                        // the same field the camera path uses.
                        startActivityForResult(CropActivity.createCropIntent(getActivity(), imageUri), 4565);
                    } else {
                        Toaster.toast(getActivity(), getString(R.string.failedToSelectPhoto));
                    }
                    break;
                case 4564:
                    startActivityForResult(CropActivity.createCropIntent(getActivity(), imageUri), 4565);
                    break;
            }
        } else if (resultCode == 4565) {
            // Under result code 4565, the cropped image's URI is read from the "imageUri" extra
            // and loaded into the preview. A null data or missing extra throws, which is caught
            // and shown as a failed selection.
            try {
                imageUri = (Uri) data.getExtras().get("imageUri");
                ImageLoaderHelper.load(getActivity(), StringUtils.getPath(getActivity(), imageUri), questionImage, 7);
            } catch (Exception e) {
                e.printStackTrace();
                Toaster.toast(getActivity(), getString(R.string.failedToSelectPhoto));
            }
        } else if (resultCode == 4567) {
            // Result code 4567 shows the crop_small_size message for longer and drops the image,
            // so sendQuestion will upload the question without one.
            imageUri = null;
            Toaster.toast(getActivity(), getString(R.string.crop_small_size), Toast.LENGTH_LONG);
        } else {
            // Any other result, such as a cancelled camera or gallery, clears imageUri, so a URI
            // from an earlier or abandoned pick is not uploaded.
            imageUri = null;
            Toaster.toast(getActivity(), getString(R.string.failedToSelectPhoto));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The URI is stored as a string under "imageUri" and read back by restoreSaveInstance.
        // This keeps the camera target file known if the fragment is recreated while the camera is
        // open.
        if (imageUri != null)
            bundle.putString("imageUri", imageUri.toString());
        super.onSaveInstanceState(bundle);
    }

    public void restoreSaveInstance(Bundle bundle) {
        if (bundle.containsKey("imageUri")) {
            imageUri = Uri.parse(bundle.getString("imageUri"));
        }
    }

    @Override
    public String getName() {
        // Uses the application context, so the title can be read even when the fragment has no
        // activity attached.
        return NinjaApp.getAppContext().getString(R.string.send_question_fragment_title);
    }

    @Override
    public String getNameRes() {
        return null;
    }
}
