/*
 * Runs the contact-us screen: it inflates a form of email, mobile, title and body fields, fills in
 * contact data from the stored profile, checks the fields when send is tapped, posts the message
 * through ServiceHelper with contact lines added, and then swaps the form for an animated success
 * panel. onCreateView calls initView to find views and wire listeners, then setValues to fill
 * them. The send click runs validityCheck, shows the loading dialog and calls sendEmail. Its
 * callback dismisses that shared dialog and then either shows a toast on failure or zooms the form
 * out and runs startSuccessAnimation.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.Button;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendFeedBackFragment extends SwitchableFragment {

	private View rootView;
	private TextView pageTitle;
	private EditText email;
	private EditText mobileNumber;
	private EditText title;
	private EditText body;
	private Button btnSend;

	private Profile profile;
	private ScrollView feedBackScrollView;

	private LinearLayout fieldParent;
	private LinearLayout successParent;
	private FrameLayout checkedBox;
	private TextView txtSuccessTitle;
	private TextView txtSuccessDescription;
	private LinearLayout successTextParent;

	private DialogFragment loadingDialog;

	/**
	 * CRLF joins the two description strings and separates the sections of the sent body;
	 * appending it twice leaves a blank line between sections.
	 */
	private static String SINGLE_LINE_SEP = "\r\n";
	/**
	 * Holds the fields that failed the latest validityCheck so each one can be shaken; it is
	 * cleared at the start of every check.
	 */
	private List<View> wrongViews = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);

		((MainActivity) getActivity()).showToolbar();
		((MainActivity) getActivity()).showToolbarCloseBtn();

		// initView must come first, since setValues writes into the views it looks up.
		initView();
		setValues();

		return rootView;
	}

	private void initView() {
		feedBackScrollView = (ScrollView) rootView.findViewById(R.id.feedBack_scrollContainer);
		fieldParent = (LinearLayout) rootView.findViewById(R.id.parent);
		pageTitle = (TextView) rootView.findViewById(R.id.feedBack_page_title);
		email = (EditText) rootView.findViewById(R.id.feedBack_email);
		mobileNumber = (EditText) rootView.findViewById(R.id.feedBack_mobileNumber);
		title = (EditText) rootView.findViewById(R.id.feedBack_title);
		body = (EditText) rootView.findViewById(R.id.feedBack_body);

		successParent = (LinearLayout) rootView.findViewById(R.id.success_parent);
		successTextParent = (LinearLayout) rootView.findViewById(R.id.successTextContainer);
		txtSuccessTitle = (TextView) rootView.findViewById(R.id.sendFeedBack_successTextTitle);
		txtSuccessDescription = (TextView) rootView.findViewById(R.id.sendFeedBack_successTextDesc);
		checkedBox = (FrameLayout) rootView.findViewById(R.id.checkbox_container);

		if (ViewUtils.isSmallPhone(getActivity()))
			pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		btnSend = (Button) rootView.findViewById(R.id.feedBack_send_button);
		// The loading dialog is shown only after validation passes, and its reference is kept so
		// both network callbacks can dismiss it.
		btnSend.setOnClickListener(v -> {
            if (validityCheck()) {
                loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
                sendEmail(title.getText().toString(), body.getText().toString());
            }
        });

		// deploy focus changed listener for all fields
		email.setOnFocusChangeListener(fieldsFocusChangeListener);
		mobileNumber.setOnFocusChangeListener(fieldsFocusChangeListener);
		title.setOnFocusChangeListener(fieldsFocusChangeListener);
		body.setOnFocusChangeListener(fieldsFocusChangeListener);

	}

	private void setValues() {

		String description = getString(R.string.feedback_page_description1) + SINGLE_LINE_SEP + getString(R.string.feedback_page_description2);
		pageTitle.setText(description);

		// Guests get no prefill, so both fields keep the visibility set in the layout.
		if (!DataBaseManager.getInstance().getProfile().isGuest()) {
			profile = DataBaseManager.getInstance().getProfile();
			try {
				// A username that parses as a long is treated as a phone number: "9121234567"
				// fills and hides the mobile field and leaves email for the user to type. Any
				// other username, such as a non-numeric one, throws and takes the catch branch,
				// which copies the profile email, hides the email field and shows mobile.
				Long.parseLong(profile.getUsername());
				mobileNumber.setText(profile.getUsername());
				mobileNumber.setVisibility(View.GONE);
				email.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				email.setText(profile.getEmail());
				email.setVisibility(View.GONE);
				mobileNumber.setVisibility(View.VISIBLE);
			}
			// Extra bottom padding is added only for signed-in users.
			pageTitle.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.global_padding_large));
		}
	}

	/**
	 * Every field is checked rather than stopping at the first failure, so all bad fields are
	 * marked at once. Each failure raises its own toast, so several can stack. Both email branches
	 * make the email field visible, so a prefilled, hidden email shows up again after any send
	 * attempt. The mobile field is never checked.
	 */
	private boolean validityCheck() {
		boolean valid = true;
		wrongViews.clear();

		// Email is always required, even when the mobile number is already known.
		if (!GeneralHelper.emailValidation(email.getText().toString())) {
			Toaster.toast(getActivity(), getString(R.string.fillTheBlanks));
			email.setVisibility(View.VISIBLE);
			email.setBackgroundResource(R.drawable.feedback_wrong_background);
			wrongViews.add(email);

			valid = false;
		} else {
			email.setVisibility(View.VISIBLE);
			email.setBackgroundResource(R.drawable.login_text_background);
		}

		if (TextUtils.isEmpty(title.getText().toString())) {
			Toaster.toast(getActivity(), getString(R.string.fillTheBlanks));
			title.setBackgroundResource(R.drawable.feedback_wrong_background);
			wrongViews.add(title);

			valid = false;
		} else
			title.setBackgroundResource(R.drawable.login_text_background);

		if (TextUtils.isEmpty(body.getText().toString())) {
			Toaster.toast(getActivity(), getString(R.string.fillTheBlanks));
			body.setBackgroundResource(R.drawable.feedback_wrong_background);
			wrongViews.add(body);

			valid = false;
		} else if (body.getText().toString().length() < 50) {
			Toaster.toast(getActivity(), getString(R.string.bodyIsShort, FontUtils.toPersianNumber(String.valueOf(50))));
			body.setBackgroundResource(R.drawable.feedback_wrong_background);
			wrongViews.add(body);
			valid = false;
		} else
			body.setBackgroundResource(R.drawable.login_text_background);

		// in case of wrong fields, play the shake animation
		if (!valid)
			for (View v : wrongViews)
				YoYo.with(Techniques.Shake).playOn(v);

		return valid;
	}

	@Override
	public String getName() {
		// Returns null; the screen's label comes from getNameRes instead.
		return null;
	}

	@Override
	public String getNameRes() {
		return NinjaApp.getInstance().getApplicationContext().getString(R.string.about_ant_contact);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The host may already be gone or be another activity when the view is torn down, so any
		// failure here is only logged.
		try {
			((MainActivity) getActivity()).hideToolbarCloseBtn();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by all four fields. On focus, a non-empty field selects all its text so typing
	 * replaces it; on losing focus, the cursor moves back to the start.
	 */
	private View.OnFocusChangeListener fieldsFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText edt = ((EditText) v);

				if (!TextUtils.isEmpty(edt.getText().toString()) && edt.getText().toString().length() > 0)
					edt.selectAll();
			} else
				((EditText) v).setSelection(0);

		}
	};


	/**
	 * Builds the sent text as body, CRLF, then for each non-empty contact field a blank line and a
	 * labelled line, then one more CRLF. For example, body "Hi", mobile "0912" and an empty email
	 * give "Hi\r\n\r\nMobile number : 0912\r\n\r\n". Device details go to the service as a
	 * separate argument.
	 */
	public void sendEmail(String subject, String body) {

		StringBuffer bodyAll = new StringBuffer();
		bodyAll.append(body);
		bodyAll.append(SINGLE_LINE_SEP);
		if (!TextUtils.isEmpty(mobileNumber.getText().toString())) {
			bodyAll.append(SINGLE_LINE_SEP);
			bodyAll.append("Mobile number : ");
			bodyAll.append(mobileNumber.getText().toString());
			bodyAll.append(SINGLE_LINE_SEP);
		}
		if (!TextUtils.isEmpty(email.getText().toString())) {
			bodyAll.append(SINGLE_LINE_SEP);
			bodyAll.append("Email : ");
			bodyAll.append(email.getText().toString());
			bodyAll.append(SINGLE_LINE_SEP);
		}
		bodyAll.append(SINGLE_LINE_SEP);
		ServiceHelper.getInstance().sendEmail(subject, bodyAll.toString(), GeneralHelper.getPhoneDetailForContact(getActivity()), new Callback<Response>() {
			@Override
			public void success(Response response, Response rawResponse) {
				// The dialog is dismissed before any UI work in both callbacks, so it closes even
				// if that work throws. The try blocks guard against the fragment being detached
				// when the response arrives, since getString then throws.
				dismissDialog();
				try {
					// The button is hidden at once so the same message can't be sent twice. The
					// form zooms out over 500 ms, and the success panel starts only once that
					// animation has ended.
					btnSend.setVisibility(View.INVISIBLE);
					YoYo.with(Techniques.ZoomOut).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							startSuccessAnimation();
						}
					}).duration(500).playOn(fieldParent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void failure(RetrofitError error) {
				dismissDialog();
				try {
					Toaster.toast(getActivity(), getString(R.string.sending_email_failed));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void dismissDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Sets the success texts, then bounces the check box in over 500 ms, making it visible as the
	 * bounce starts. When the bounce ends, it waits 200 ms and fades the text container up over
	 * 500 ms. The whole sequence takes about 1.2 s after the form has zoomed out.
	 */
	private void startSuccessAnimation() {
		try {
			txtSuccessTitle.setText(getString(R.string.sending_email_success));
			txtSuccessDescription.setText(getString(R.string.sending_email_success_description));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					try {
						checkedBox.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The Handler is created inside an animation callback, so it binds to that
					// thread's looper and the delayed fade posts back to it.
					Handler handler = new Handler();
					handler.postDelayed(() -> {
                        try {
                            YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    try {
                                        successTextParent.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).duration(500).playOn(successTextParent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 200);
				}
			}).duration(500).playOn(checkedBox);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
