/*
 * Sends the crash description passed in the intent to the server, then offers the user a way out.
 * onCreate sends the title and data through ServiceHelper when the data is non-empty, ignoring the
 * reply. It then shows a two-button dialog: the top button opens support through IntentHelper, and
 * the bottom one restarts from SplashActivity. Both buttons, like dismissing the dialog, finish
 * this activity.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ir.pellavo.R;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListenerAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExceptionActivity extends BaseFragmentActivity {


    private static final String EXCEPTION_TITLE = "exceptionTITLE";
    private static final String EXCEPTION_DATA = "exceptionData";

    /**
     * Both strings travel as extras that onCreate reads back; the title falls back to an empty
     * string when absent.
     */
    public static Intent createIntent(Context context, String title, String data) {
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra(EXCEPTION_TITLE, title);
        intent.putExtra(EXCEPTION_DATA, data);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while reading the extras or sending the report is only logged, so the dialog
        // is still shown.
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                String exception = getIntent().getExtras().getString(EXCEPTION_DATA);
                String title = getIntent().getExtras().getString(EXCEPTION_TITLE, "");
                // A null or empty description skips the report entirely.
                if (!TextUtils.isEmpty(exception))
                    ServiceHelper.getInstance().sendExceptions(title, exception, "0.73",new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String detail = getString(R.string.error_happend1) + "\n"
                + getString(R.string.error_happend2) + "\n"
                + getString(R.string.error_happend3);
        DialogHelper.showTwoBigButtonDialog(getSupportFragmentManager(), getString(R.string.error), detail,
                getString(R.string.go_to_app), true, new DialogHorizontalButtonClickListenerAdapter() {
                    @Override
                    public void onTopButtonClick() {
                        IntentHelper.showTelegramSupport(ExceptionActivity.this);
                        ExceptionActivity.this.finish();
                    }

                    @Override
                    public void onDownButtonClick() {
                        ExceptionActivity.this.startActivity(new Intent(ExceptionActivity.this, SplashActivity.class));
                        ExceptionActivity.this.finish();
                    }

                    @Override
                    public void onDismissed() {
                        ExceptionActivity.this.finish();
                    }
                });
    }
}
