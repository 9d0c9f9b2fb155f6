/*
 * Lets the user crop and rotate an image given by a Uri extra, then returns the crop to the caller
 * as a Uri. onCreate reads the extras, which choose the aspect ratio and the crop size. It then
 * wires the toolbar and the rotate and crop buttons, and loads the bitmap into the CropImageView,
 * downscaling it first when device RAM is below a threshold and applying EXIF rotation. Tapping
 * crop passes a storage-permission check, after which saveCroppedFile stores the crop through
 * MediaStore or a private file. Outcomes go back as result codes: REQUEST_CODE_CROP_PICTURE with
 * an IMAGE_URI extra, REQUEST_CODE_CROP_FAILED, REQUEST_CODE_SMALL_SIZE, or FAILURE on back.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.PermissionHelper;
import ir.pellavo.ui.customui.CustomButton;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.Logger;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class CropActivity extends BaseAppCompatActivity {
    public static final String IMAGE_URI = "imageUri";
    public static final String FRAME_POSITION = "framePosition";
    /**
     * 512 * 1024 * 1024 = 536,870,912, which still fits in an int; it is compared against
     * GeneralHelper.getDeviceRamSize to choose between the downscaled and the full-size load.
     */
    private static final int MIN_RAM_SIZE = 512 * 1024 * 1024;
    /**
     * The default ratio of 10:10 gives a square crop frame; the ONLY_CROP extra replaces it with
     * 60:40.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int FAILURE = -1;
    private static final int ON_TOUCH = 1;
    /**
     * Longest side allowed when downscaling in getResizedImage, and the default 800x800 crop size.
     */
    private static final int REGULAR_CROP_SIZE = 800;
    public static final String FROM_UPLOAD_FRAGMENT = "fromUploadFragment";
    public static final String ONLY_CROP = "fromSendQuestionFragment";
    private static final int ROTATE_NINETY_DEGREES = 90;
    /**
     * Minimum source size: an image narrower than 600 or shorter than 400 pixels is answered with
     * REQUEST_CODE_SMALL_SIZE, so 1000x350 fails on its height.
     */
    private static final int CROP_SIZE_X = 600;
    private static final int CROP_SIZE_Y = 400;
    public static final int REQUEST_CODE_PICK_PICTURE = 4563;
    public static final int REQUEST_CODE_TAKE_PICTURE = 4564;
    /**
     * CROP_PICTURE, CROP_FAILED and SMALL_SIZE are handed to setResult as result codes, so a
     * caller checks resultCode against them rather than against RESULT_OK.
     */
    public static final int REQUEST_CODE_CROP_PICTURE = 4565;
    public static final int REQUEST_CODE_CROP_FAILED = 4566;
    public static final int REQUEST_CODE_SMALL_SIZE = 4567;
    private CropImageView cropImageView;
    private Uri imageUri;
    private DialogFragment loadingDialog;
    private boolean isFromUploadFragment = false;
    private DialogFragment uploadingDialog;
    private boolean onlyCrop = false;
    private int framePosition = 0;
    private int acceptRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int acceptRatioY = DEFAULT_ASPECT_RATIO_VALUES;
    private int cropSizeX = REGULAR_CROP_SIZE;
    private int cropSizeY = REGULAR_CROP_SIZE;
    /**
     * Last crop result, kept so that a repeat save can recycle the previous bitmap before
     * producing a new one.
     */
    private Bitmap croppedImage;

    public static Intent createIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(IMAGE_URI, imageUri);
        return intent;
    }
    /**
     * Marks the launch as coming from the upload flow and passes a frame position; this class only
     * reads both into fields.
     */
    public static Intent createIntent(Context context, Uri imageUri,int pos) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(IMAGE_URI, imageUri);
        intent.putExtra(FROM_UPLOAD_FRAGMENT, true);
        intent.putExtra(FRAME_POSITION, pos);
        return intent;
    }

    /**
     * Sets ONLY_CROP, which switches the frame to a 60:40 ratio and a 600x400 crop size.
     */
    public static Intent createCropIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(IMAGE_URI, imageUri);
        intent.putExtra(ONLY_CROP, true);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // processIntent must run before initCropView, which reads imageUri and the ratio and size
        // fields; initView must also run first, because it assigns cropImageView.
        processIntent();
        initToolbar();
        initView();
        initCropView();

    }

    private void processIntent() {
        // Without extras, or without IMAGE_URI, an error is shown and the activity finishes;
        // initCropView then does nothing because imageUri stays null.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey(IMAGE_URI))) {
            imageUri = null;
            imageUri = (Uri) getIntent().getExtras().get(IMAGE_URI);
            // A Uri extra that is present but null is handled the same way as a missing one.
            if (null == imageUri) {
                Toaster.toast(this, getString(R.string.cropPhotoFailed));
                finish();
            }
            if (getIntent().getExtras().containsKey(FROM_UPLOAD_FRAGMENT)) {
                isFromUploadFragment = getIntent().getExtras().getBoolean(FROM_UPLOAD_FRAGMENT);
                framePosition = getIntent().getExtras().getInt(FRAME_POSITION);

            }
            // The ratio and size depend only on the key being present: 60:40, and 800-200=600 by
            // 800-400=400. onlyCrop itself takes the stored boolean.
            if(getIntent().getExtras().containsKey((ONLY_CROP))){
                acceptRatioX = 60;
                acceptRatioY = 40;
                cropSizeX = REGULAR_CROP_SIZE - 200;
                cropSizeY = REGULAR_CROP_SIZE - 400;
                onlyCrop = getIntent().getExtras().getBoolean(ONLY_CROP);
            }
        } else {
            Toaster.toast(NinjaApp.getAppContext(), getString(R.string.cropPhotoFailed));
            finish();
        }
    }

    private void initCropView() {
        if (null == imageUri) {
            return;
        }
        // Low-RAM devices get a copy whose longer side is at most 800 pixels, and the view is told
        // so through hasImageResized.
        if (GeneralHelper.getDeviceRamSize(this) < MIN_RAM_SIZE) {
            Logger.d("CropActivity : resized image first, then crop image");
            cropImageView.setImageBitmap(getResizedImage());
            cropImageView.hasImageResized(true);
        } else {
            Logger.d("CropActivity : no need to resize before crop");
            cropImageView.setImageBitmap(getOrginalImage());
            cropImageView.hasImageResized(false);
        }
        ExifInterface exif = null;
        try {
            // Orientation is read from the Uri's path; an IOException leaves the image unrotated.
            exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Only 180 and 90 are applied; any other value, including 0 when the tag is absent,
            // leaves the bitmap as decoded.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_180:
                    cropImageView.rotateImage(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    cropImageView.rotateImage(90);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Guidelines show on touch; the frame is locked to acceptRatioX:acceptRatioY, and
        // cropSizeX by cropSizeY is passed as the crop size, giving 10:10 and 800x800 by default.
        cropImageView.setGuidelines(ON_TOUCH);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(acceptRatioX, acceptRatioY);
        cropImageView.setImageCropSize(cropSizeX, cropSizeY);
    }

    private void initView() {
        cropImageView = (CropImageView) findViewById(R.id.crop_image);
        CustomButton rotate = (CustomButton) findViewById(R.id.crop_rotateButton);
        rotate.setText(CropActivity.this.getString(R.string.rotate));
        rotate.setIcon(R.string.icon_refresh);
        // Each tap turns the current image a further 90 degrees; errors are logged and ignored.
        rotate.setOnClickListener(v -> {
            try {
                cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        CustomButton crop = (CustomButton) findViewById(R.id.crop_cropButton);
        crop.setText(R.string.crop);
        crop.setIcon(R.string.icon_checked);
        crop.setBackground(R.drawable.popup_btn_green_selector);
        // Saving is gated on the storage permission check.
        crop.setOnClickListener(v -> {
            checkStoragePermission();
        });
    }

    public void checkStoragePermission() {
        // When permission is missing it is requested, and saving waits for
        // onRequestPermissionsResult.
        if (!PermissionHelper.getInstance().isStoragePermissionGranted(CropActivity.this)) {
            PermissionHelper.getInstance().requestStoragePermissions(CropActivity.this);
        } else {
            saveCroppedFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        if (requestCode == 25782) {
            // The first two permission results must both be granted; if either is denied, nothing
            // is saved and the user stays on the screen.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                saveCroppedFile();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void saveCroppedFile() {
        // A bitmap from an earlier save attempt is recycled first, so repeated taps do not keep
        // two crops in memory.
        if (this.croppedImage != null) {
            this.croppedImage.recycle();
            this.croppedImage = null;
        }
        this.croppedImage = cropImageView.getCroppedImage();

        if (croppedImage != null) {
            // The name is built from the current time in milliseconds, giving img_<millis>.jpg.
            String filename = "img_" + new Date().getTime() + ".jpg";
            Uri file = null;
            try {
                // The shared media store is tried first; if the call throws, the crop is written
                // to a file through getUriFromFile instead.
                file = Uri.parse(MediaStore.Images.Media.insertImage(CropActivity.this.getContentResolver(), croppedImage, filename, "Five"));
            } catch (Exception ex) {
                ex.printStackTrace();

                file = getUriFromFile(croppedImage);
            }

            if (file != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(IMAGE_URI, file);
                setResult(REQUEST_CODE_CROP_PICTURE, resultIntent);
                finish();
            } else {
                // With no Uri from either path, writing to a file is tried once more; only if that
                // also yields null is CROP_FAILED returned.
                file = getUriFromFile(croppedImage);
                if (file != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(IMAGE_URI, file);
                    setResult(REQUEST_CODE_CROP_PICTURE, resultIntent);
                    finish();
                } else {
                    dismissUploadingDialog();
                    Toaster.toast(this, getString(R.string.cropPhotoFailed));
                    setResult(REQUEST_CODE_CROP_FAILED);
                    finish();
                }
            }
        } else {
            // getCroppedImage gave no bitmap, so the failure is shown and reported with
            // REQUEST_CODE_CROP_FAILED.
            try {
                dismissUploadingDialog();
                Toaster.toast(this, getString(R.string.cropPhotoFailed));
            } catch (Exception e) {
                e.printStackTrace();
            }
            setResult(REQUEST_CODE_CROP_FAILED);
            finish();
        }// end of check if (croppedImage != null)
    }

    /**
     * Writes the bitmap at quality 100 through ViewUtils and wraps it in a file Uri; any exception
     * yields null, which saveCroppedFile treats as a failure.
     */
    private Uri getUriFromFile(Bitmap croppedImage) {
        Uri file = null;
        try {
            File savedFile = ViewUtils.writeBitmapToFile(CropActivity.this, croppedImage, 100);
            file = Uri.fromFile(savedFile);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;

    }

    private void initToolbar() {
        // The add-picture button is hidden, and the close button finishes without calling
        // setResult.
        findViewById(R.id.addPictureBtn).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.activityTitle)).setText(getString(R.string.cropPhoto));
        TextView back = (TextView) findViewById(R.id.backBtn);
        back.setText(getString(R.string.icon_custom_close));
        back.setOnClickListener(v -> finish());
    }


    /**
     * Decodes the full image, scales it so the longer side is 800 when it is longer than that, and
     * round-trips the result through a private JPEG file named avatar; on any exception it reports
     * CROP_FAILED and returns null.
     */
    private Bitmap getResizedImage() {
        if (null != imageUri) {
            try {
                float widthResult = 0;
                float heightResult = 0;
                float ratioResult = 1;
                Bitmap original = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                float bitmapWidth = original.getWidth();
                float bitmapHeight = original.getHeight();

                // Images below 600x400 are reported with REQUEST_CODE_SMALL_SIZE.
                if (bitmapWidth < CROP_SIZE_X || bitmapHeight < CROP_SIZE_Y) {
                    setResult(REQUEST_CODE_SMALL_SIZE);
                    finish();
                }

                if (bitmapWidth < 0 || bitmapHeight < 0) {
                    Toaster.toast(this, getString(R.string.cropPhotoFailed));
                    finish();
                }

                // scale the longer side down to REGULAR_CROP_SIZE
                if (bitmapWidth >= bitmapHeight) {
                    // Example: a 3000x2000 image gives ratio 800/3000 ≈ 0.2667 and an 800x533
                    // copy, while 700x500 keeps ratio 1.
                    if (bitmapWidth > REGULAR_CROP_SIZE) {
                        widthResult = REGULAR_CROP_SIZE;
                        ratioResult = widthResult / bitmapWidth;
                        heightResult = ratioResult;
                    }
                } else {
                    // Portrait example: a 1500x4000 image gives ratio 0.2 and a 300x800 copy.
                    if (bitmapHeight > REGULAR_CROP_SIZE) {
                        heightResult = REGULAR_CROP_SIZE;
                        ratioResult = heightResult / bitmapHeight;
                        widthResult = ratioResult;
                    }
                }

                // Both sides are multiplied by ratioResult and truncated to int, which keeps the
                // aspect ratio; filtering is off.
                Bitmap secondPlace = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * ratioResult), (int) (original.getHeight() * ratioResult), false);
                // The full-size image is released once its scaled copy exists (at ratio 1 the
                // copy may be the same bitmap).
                if (secondPlace != original)
                    original.recycle();
                // The scaled copy is written as a quality-100 JPEG to the app-private file avatar,
                // replacing any earlier file of that name, and is then decoded back.
                FileOutputStream fo = openFileOutput("avatar", Context.MODE_PRIVATE);
                secondPlace.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                fo.flush();
                fo.close();
                secondPlace.recycle();
                return BitmapFactory.decodeStream(openFileInput("avatar"));
            } catch (Exception e) {
                Logger.e("Error in founding file", e.getMessage());
                Toaster.toast(this, getString(R.string.cropPhotoFailed));
                setResult(REQUEST_CODE_CROP_FAILED);
                finish();
            }
        } else {
            finish();
        }

        return null;
    }

    /**
     * Full-resolution load used on devices with enough RAM. It applies the same small-size rule,
     * and on any exception it reports CROP_FAILED and returns null.
     */
    private Bitmap getOrginalImage() {
        try {
            Bitmap original = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            float bitmapWidth = original.getWidth();
            float bitmapHeight = original.getHeight();

            if (bitmapWidth < CROP_SIZE_X || bitmapHeight < CROP_SIZE_Y) {
                setResult(REQUEST_CODE_SMALL_SIZE);
                finish();
            }
            return original;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Error in founding file", e.getMessage());
            Toaster.toast(this, getString(R.string.cropPhotoFailed));
            setResult(REQUEST_CODE_CROP_FAILED);
            finish();
        }


        return null;
    }

    @Override
    public void onBackPressed() {
        // Back reports FAILURE, which is -1, as the result code.
        setResult(FAILURE);
        super.onBackPressed();
    }

    /**
     * With no dialog nothing happens; errors from dismiss are logged and ignored.
     */
    private void dismissUploadingDialog() {
        if (uploadingDialog != null) {
            try {
                uploadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
