/*
 * Shows a dialog with a large icon (text in an optional typeface, or a drawable resource), a
 * title, a description and up to three buttons. It is configured through init and the setters
 * before its view is created. onCreateView inflates the layout and initView applies the stored
 * fields. Once the view is posted, a chained animation runs: the whole dialog bounces in, then the
 * icon container bounces in, and with autoDismiss set the dialog slides out and dismisses itself
 * five seconds later. A button tap plays a click animation, calls the matching listener method and
 * may dismiss; every dismissal reaches onDismiss, which reports onDismissed to the listener.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

public class BigIconDialogFragment extends BaseDialog
{
	/**
	 * Delay in milliseconds, counted from the end of the icon bounce, before an auto-dismissing
	 * dialog starts sliding out.
	 */
	public static final int DEFAULT_DISMISS_TIME = 5000;
	private boolean autoDismiss = false;


	private String title, description, downButtonText, iconText;
	private Typeface iconTypeface;
	/**
	 * In the background fields, zero means keep the layout's own background; a nonzero value is
	 * applied as a drawable resource in initView.
	 */
	private int iconContainerBg,svgIconRes,topButtonBackground=0,midButtonBackground=0;
	private boolean showCloseButton;
	private FrameLayout iconContainer;
	private DialogHorizontalButtonClickListener dialogButtonsClickListener;
	private View rootView;
	private Handler handler = new Handler();
    /**
     * Affects only the mid and top buttons; the down button always dismisses after its click.
     */
    private boolean dismissDialog=true;
    private String topButtonText, midButtonText;
    /**
     * initView adds one to buttonCount for each button whose text is non-empty, and the total
     * picks the bottom padding of the description.
     */
    private int topButtonCoin,coinCount=0,buttonCount=0;
    public void setTopButtonBackground(int topButtonBackground) {
		this.topButtonBackground = topButtonBackground;
	}

    public void setTopButtonText(String topButtonText) {
        this.topButtonText = topButtonText;
    }
    public void setTopButtonCoin(int topButtonCoin) {
        this.topButtonCoin = topButtonCoin;
    }
    public void setMidButtonBackground(int midButtonBackground) {
        this.midButtonBackground = midButtonBackground;
    }

    public void setMidButtonText(String midButtonText) {
        this.midButtonText = midButtonText;
    }

    public void setDismissDialog(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }

    /**
     * The animation is posted to the root view so it starts only after the view is attached, and
     * its end callback chains into bounceSearchContainer. A failure during setup is printed and
     * the inflated view is still returned.
     */
    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.dialog_big_icon, container, false);
		try{
			if (getDialog() != null) {
				getDialog().setCanceledOnTouchOutside(true);
			}
			initView(rootView);
			rootView.post(() -> {
                YoYo.with(Techniques.BounceInUp)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                bounceSearchContainer();
                            }
                        }).playOn(rootView);
            });
		}catch (Exception e){
			e.printStackTrace();
		}

		return rootView;
	}




	/**
	 * Reads the fields set by init and the setters, so those must be called before the dialog is
	 * shown; changing them afterwards does not touch the built view.
	 */
	private void initView(View view)
	{
		iconContainer = (FrameLayout) view.findViewById(R.id.popup_icon_container);
		iconContainer.setBackgroundResource(iconContainerBg);

		TextView iconTv = (TextView) view.findViewById(R.id.popup_icon);
		AppCompatImageView iconSvg = (AppCompatImageView) view.findViewById(R.id.popup_svg_icon);

		// A non-empty iconText wins over svgIconRes: the text icon is shown and the drawable
		// hidden; otherwise the drawable resource is shown.
		if (!TextUtils.isEmpty(iconText))
		{
			iconTv.setVisibility(View.VISIBLE);
			iconSvg.setVisibility(View.GONE);
			if (iconTypeface != null)
			{
				iconTv.setTypeface(iconTypeface);
			}
			iconTv.setText(iconText);
		}
		else
		{
			iconTv.setVisibility(View.GONE);
			iconSvg.setVisibility(View.VISIBLE);
			iconSvg.setImageResource(svgIconRes);
		}

		TextView titleTv = (TextView) view.findViewById(R.id.popup_title);
		titleTv.setText(title);

		TextView descriptionTv = (TextView) view.findViewById(R.id.popup_description);
		descriptionTv.setText(description);
		LinearLayout popup_buttonsContainer = (LinearLayout) view.findViewById(R.id.popup_buttonsContainer);
		// With no down-button text the whole buttons container is hidden. The zero padding set in
		// that branch is always replaced by the buttonCount-based padding further down.
		if (!TextUtils.isEmpty(downButtonText))
		{
            LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.popup_down_button);
			TextView downBtn = (TextView) view.findViewById(R.id.popup_downBtn);
			downBtn.setText(downButtonText);
            buttonCount++;
            // The listener call and dismiss run in the click animation's completion callback, so
            // the tap effect plays before the dialog closes; isAdded keeps dismiss from running on
            // a fragment that is no longer attached.
            buttonLayout.setOnClickListener(view1 -> {
                try {
                    AnimationHelper.clickAnimation(buttonLayout,()->{
                        if (dialogButtonsClickListener != null)
                        {
                            dialogButtonsClickListener.onDownButtonClick();
                        }
                        if (isAdded())
                        {
                            dismiss();
                        }                    });
                }catch (Exception e){
                    e.printStackTrace();
                }


            });
		}
		else
		{
			popup_buttonsContainer.setVisibility(View.GONE);
			descriptionTv.setPadding(0, 0, 0, 0);
		}
		// A coin badge is shown only for a positive count, and the number is passed through
		// FontUtils.toPersianNumber before display.
		if(coinCount>0){
            view.findViewById(R.id.popup_button_icon).setVisibility(View.VISIBLE);
            TextView button_coin_text=(TextView)view.findViewById(R.id.popup_icon_count);
            button_coin_text.setText(FontUtils.toPersianNumber(String.valueOf(coinCount)));
            button_coin_text.setVisibility(View.VISIBLE);
        }
        TextView midButton=(TextView) view.findViewById(R.id.popup_midButton);
        if (!TextUtils.isEmpty(midButtonText))
        {
            midButton.setText(midButtonText);
            buttonCount++;
        }
        else{
            midButton.setVisibility(View.GONE);
        }
        if(midButtonBackground!=0){
            midButton.setBackgroundResource(midButtonBackground);
        }
        // Like the top button, the mid button dismisses only when dismissDialog is true, so a
        // caller can keep the dialog open after handling the tap.
        midButton.setOnClickListener(view1 -> {
            AnimationHelper.clickAnimation(midButton,()->{
                if (dialogButtonsClickListener != null)
                {
                    dialogButtonsClickListener.onMidButtonClick();
                }
                if (dismissDialog && isAdded())
                {
                    dismiss();
                }
            });


        });
        LinearLayout topLayout= (LinearLayout) view.findViewById(R.id.popup_top_button);
        // The top button is the only one with a badge value of its own (topButtonCoin), and it is
        // hidden entirely when its text is empty.
        if (!TextUtils.isEmpty(topButtonText))
        {
            TextView topButton= (TextView) view.findViewById(R.id.popup_topBtn);
            topButton.setText(topButtonText);
            buttonCount++;
            if (topButtonBackground != 0)
            {
                topLayout.setBackgroundResource(topButtonBackground);
            }
            if(topButtonCoin>0){
                view.findViewById(R.id.popup_top_button_icon).setVisibility(View.VISIBLE);
                TextView topButtonIcon=(TextView) view.findViewById(R.id.popup_top_icon_count);
                topButtonIcon.setText(FontUtils.toPersianNumber(String.valueOf(topButtonCoin)));
                topButtonIcon.setVisibility(View.VISIBLE);
            }
            topLayout.setOnClickListener(view1 -> {
                try {
                    AnimationHelper.clickAnimation(topLayout,() ->{
                        if (dialogButtonsClickListener != null)
                        {
                            dialogButtonsClickListener.onTopButtonClick();
                        }
                        if (dismissDialog && isAdded())
                        {
                            dismiss();
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }

            });
        }
        else
        {
            topLayout.setVisibility(View.GONE);
        }
        // leave room below the description for the visible buttons
        if(buttonCount==3){
            descriptionTv.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(),145));

        }else if(buttonCount==2){
            descriptionTv.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(),85));

        }
        else{
            descriptionTv.setPadding(0, 0, 0, GeneralHelper.dipToPx(getResources(),25));
        }


		final TextView achievementPopup_closeButton = (TextView) view.findViewById(R.id.achievementPopup_closeButton);
		// The close button makes itself unclickable on the first tap so repeated taps cannot start
		// a second slide-out. dismiss waits for the animation end and is skipped if the fragment
		// is no longer added.
		if (showCloseButton)
		{
			achievementPopup_closeButton.setVisibility(View.VISIBLE);

			achievementPopup_closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						achievementPopup_closeButton.setClickable(false);

						YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								if (isAdded())
								{
									try
									{
										dismiss();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}).duration(600).playOn(view);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			achievementPopup_closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs for every dismissal, including those started by button clicks, so the listener gets
	 * onDismissed after its button callback.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		try
		{
			if (dialogButtonsClickListener != null)
			{
				dialogButtonsClickListener.onDismissed();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Dismisses as the fragment is destroyed; an exception from dismissing in that state is
	 * printed rather than thrown.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			dismiss();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Text-icon variant: sets iconText and iconTypeface, and a null typeface keeps the view's
	 * default. Returns this so the call can be chained.
	 */
	public BigIconDialogFragment init(String title, String description, String downButtonText, String iconText,
			Typeface iconTypeface, int iconContainerBg, boolean showCloseButton, boolean autoDismiss,
			DialogHorizontalButtonClickListener dialogButtonsClickListener)
	{
		this.title = title;
		this.description = description;
		this.downButtonText = downButtonText;
		this.iconText = iconText;
		this.iconTypeface = iconTypeface;
		this.iconContainerBg = iconContainerBg;
		this.showCloseButton = showCloseButton;
		this.autoDismiss = autoDismiss;
		this.dialogButtonsClickListener = dialogButtonsClickListener;

		return this;
	}

	/**
	 * Drawable-icon variant: sets svgIconRes, which initView uses only when iconText is empty.
	 */
	public BigIconDialogFragment init(String title, String description, String downButtonText, int svgIconRes,
			int iconContainerBg, boolean showCloseButton, boolean autoDismiss,
			DialogHorizontalButtonClickListener dialogButtonsClickListener)
	{
		this.title = title;
		this.description = description;
		this.downButtonText = downButtonText;
		this.svgIconRes = svgIconRes;
		this.iconContainerBg = iconContainerBg;
		this.showCloseButton = showCloseButton;
		this.autoDismiss = autoDismiss;
		this.dialogButtonsClickListener = dialogButtonsClickListener;

		return this;
	}


	/**
	 * Second stage of the entrance: bounces the icon container in over 500ms and makes it visible
	 * as the animation starts. On completion it schedules the auto-dismiss, but only when
	 * autoDismiss is true. The delayed slide-out plays on rootView and then calls dismiss,
	 * catching any exception if the fragment is gone by then.
	 */
	private void bounceSearchContainer()
	{
		try
		{
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					try
					{
						iconContainer.setVisibility(View.VISIBLE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (autoDismiss)
					{
						handler.postDelayed(() -> {
                            try
                            {
                                YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter()
                                {
                                    @Override
                                    public void onAnimationEnd(Animator animation)
                                    {
                                        try
                                        {
                                            dismiss();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }).duration(600).playOn(rootView);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }, DEFAULT_DISMISS_TIME);
					}
				}
			}).duration(500).playOn(iconContainer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
