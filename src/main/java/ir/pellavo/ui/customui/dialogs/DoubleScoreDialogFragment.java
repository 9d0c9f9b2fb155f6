/*
 * Shows a double-score popup that plays a fixed chain of animations. The dialog bounces up, and an
 * icon pops and fades. The old score, its title and an x2 badge appear with sounds. The details
 * then fade and return showing the new score, after which two rows of stars spin in and six star
 * views pop up in pairs. Each step starts the next from an animator end callback or a Handler
 * delay, and init must run before the view is created because initView and the score steps read
 * the fields it sets. Separately, a 12-second timer started after the first bounce slides the
 * dialog out and dismisses it, and dismissal is reported to the optional
 * DialogButtonsClickListener.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.MediaHelper;

public class DoubleScoreDialogFragment extends BaseDialog {
	/**
	 * Shared by the auto-dismiss timer, the one-second hold after the badge and every star launch;
	 * created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	private Handler                 handler = new Handler();
	/**
	 * Number of spinning star views each row adds to starContainer; on the left row the last index
	 * also triggers the popup stars.
	 */
	public static final int         STAR_NUMBER = 12;
	private String                  title;
	private String                  description;
	private String                  buttonText;
	private boolean                 showCloseButton;
	private DialogButtonsClickListener dialogButtonsClickListener;
	/**
	 * Milliseconds, counted from the end of the entrance bounce, before the dialog slides out and
	 * dismisses itself.
	 */
	public static final int         DEFAULT_DISMISS_TIME = 12000;
	private View                    rootView;
	private TextView                icon;
	private RelativeLayout          iconContainer;
	private RelativeLayout          starContainer;
	private LinearLayout scoreDetailContainer;
	private TextView                txtScore;
	private TextView                txtScoreTitle;
	private TextView                txtDoubleBadge;
	/**
	 * Set only through init; oldScore is shown first, then newScore replaces it in the same
	 * txtScore view.
	 */
	private int                     oldScore;
	private int                     newScore;
	/**
	 * Text size of the spinning stars, applied in dip units so it scales with screen density.
	 */
	private static final float STAR_SMALL_SIZE_DP = 26f;


	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		rootView = inflater.inflate(R.layout.dialog_double_score, container, false);
		try {
			// initView must run before the posted entrance, since every later callback uses the
			// views it looks up.
			initView(rootView);
			// Posting defers the entrance until the root view is attached and laid out, so
			// BounceInUp starts from real dimensions.
			rootView.post(() -> YoYo.with(Techniques.BounceInUp)
					                    .withListener(new AnimatorListenerAdapter() {
						                    @Override
						                    public void onAnimationEnd(final Animator animator) {
							                    // Starts the score sequence and, in parallel, the
							                    // auto-dismiss countdown; neither waits for the
							                    // other, so the dialog closes after 12000 ms even if
							                    // the star chain is still running.
							                    bounceSearchContainer();
							                    handler.postDelayed(() -> {
								                                        try {
									                                        // duration is called twice on the same builder; the
									                                        // later 600 ms value is the one the slide-out plays
									                                        // with.
									                                        YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
										                                        @Override
										                                        public void onAnimationEnd(final Animator animator) {
											                                        try {
												                                        // dismiss commits a fragment transaction and can
												                                        // throw once state has been saved, so the failure is
												                                        // only printed.
												                                        dismiss();
											                                        } catch (Exception e) {
												                                        e.printStackTrace();
											                                        }
										                                        }
									                                        }).duration(600).playOn(rootView);
								                                        } catch (Exception e) {
									                                        e.printStackTrace();
								                                        }
							                                        }, DEFAULT_DISMISS_TIME
							                    );
						                    }
					                    }).playOn(rootView));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned at once; every animation above runs later from posted callbacks.
		return rootView;
	}


	/**
	 * Looks up the views the animation chain uses and binds the stored title, description, button
	 * text and close button; views that will animate in are left as the layout defines them until
	 * their animation starts.
	 */
	private void initView(View root) {
		this.starContainer = (RelativeLayout) root.findViewById(R.id.starContainer);
		this.scoreDetailContainer = (LinearLayout) root.findViewById(R.id.score_detail_container);
		this.txtScore = (TextView) root.findViewById(R.id.txt_score);
		this.txtScoreTitle = (TextView) root.findViewById(R.id.txt_title);
		this.txtDoubleBadge = (TextView) root.findViewById(R.id.txt_double_badge);
		// The badge text goes through FontUtils.toPersianNumber like the scores, so its digit is
		// rendered the same way.
		txtDoubleBadge.setText(FontUtils.toPersianNumber("x2"));
		this.iconContainer = (RelativeLayout) root.findViewById(R.id.popup_icon_container);
		this.icon = (TextView) root.findViewById(R.id.popup_icon);
		TextView titleView = (TextView) root.findViewById(R.id.popup_title);
		titleView.setText(title);
		TextView descriptionView = (TextView) root.findViewById(R.id.popup_description);
		descriptionView.setText(description);
		final RelativeLayout buttonsContainer = (RelativeLayout) root.findViewById(R.id.popup_buttonsContainer);
		TextView buttonText = (TextView) root.findViewById(R.id.popup_button_text);
		// A null or empty buttonText removes the button entirely instead of showing a blank one,
		// and the description loses its padding so no gap is left where the button was.
		if (!TextUtils.isEmpty(this.buttonText)) {
			buttonText.setText(this.buttonText);
			buttonsContainer.setOnClickListener((v) -> {
				try {
					// The listener call and dismissal run only after the click animation
					// completes; isAdded avoids dismissing a fragment already removed, for example
					// by the auto-dismiss timer.
					AnimationHelper.clickAnimation(buttonsContainer, () -> {
						if (dialogButtonsClickListener != null) {
							// A button click reaches the listener twice: onLeftButtonClick here,
							// then onDismissed through onDismiss once dismiss runs.
							dialogButtonsClickListener.onLeftButtonClick();
						}
						if (DoubleScoreDialogFragment.this.isAdded())
							DoubleScoreDialogFragment.this.dismiss();
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} else {
			buttonsContainer.setVisibility(View.GONE);
			descriptionView.setPadding(0, 0, 0, 0);
		}
		TextView closeButtonView = (TextView) root.findViewById(R.id.achievementPopup_closeButton);
		// Only when showCloseButton is true does the close button appear and get a listener;
		// otherwise it is removed from layout.
		if (showCloseButton) {
			closeButtonView.setVisibility(View.VISIBLE);
			closeButtonView.setOnClickListener((v) -> {
				try {
					// Disabling the button first keeps repeated taps from starting more slide-outs
					// and dismiss calls.
					closeButtonView.setClickable(false);
					YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animator) {
							if (DoubleScoreDialogFragment.this.isAdded()) {
								try {
									DoubleScoreDialogFragment.this.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).duration(600).playOn(root);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} else {
			closeButtonView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDismiss(final DialogInterface di) {
		// Reached on every dismissal path (button, close button, auto timer, onDestroy); the
		// listener is notified after the framework handling, and a null listener is skipped.
		super.onDismiss(di);
		try {
			if (dialogButtonsClickListener != null)
				dialogButtonsClickListener.onDismissed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Dismissing during destroy may fail if the dialog is already gone or state is saved;
			// any exception is only printed.
			this.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores texts, scores and listener and returns this for chaining; call it before the dialog's
	 * view is created. A null listener is allowed, since every use checks for it. showCloseButton
	 * is not set here.
	 */
	public DoubleScoreDialogFragment init(String title, String description, String buttonText, int oldScore, int newScore, DialogButtonsClickListener dialogButtonsClickListener) {
		this.title = title;
		this.description = description;
		this.buttonText = buttonText;
		this.oldScore = oldScore;
		this.newScore = newScore;
		this.dialogButtonsClickListener = dialogButtonsClickListener;
		return this;
	}


	/**
	 * Second step of the chain: the icon container becomes visible as its 500 ms bounce starts,
	 * the pop sound plays, and hideIcon runs when the bounce ends.
	 */
	private void bounceSearchContainer() {
		try {
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(final Animator animator) {
					try {
						iconContainer.setVisibility(View.VISIBLE);
						MediaHelper.getInstance().playSoundEffect(R.raw.bloop, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationEnd(final Animator animator) {
					hideIcon();
				}
			}).duration(500).playOn(iconContainer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades only the icon, not its container, and sets it INVISIBLE so it keeps its layout space;
	 * then starts the old score.
	 */
	private void hideIcon() {
		try {
			YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					try {
						icon.setVisibility(View.INVISIBLE);
						showOldScore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).duration(500).playOn(icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the text first and posts the bounce so it starts after the new text is applied; the
	 * view turns visible only at animation start, so it does not flash before bouncing in.
	 */
	private void showOldScore() {
		try {
			txtScore.setText(FontUtils.toPersianNumber(String.valueOf(oldScore)));
			txtScore.post(() -> {
				try {
					YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(final Animator animator) {
							try {
								txtScore.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAnimationEnd(final Animator animator) {
							showOldScoreTitle();
						}
					}).duration(300).playOn(txtScore);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses txtScoreTitle for the round-score label; showNewScoreTitle later swaps the same view
	 * to the new-score label.
	 */
	private void showOldScoreTitle() {
		try {
			txtScoreTitle.setText(getString(R.string.double_score_this_round_score));
			txtScoreTitle.post(() -> {
				try {
					YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(final Animator animator) {
							try {
								txtScoreTitle.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAnimationEnd(final Animator animator) {
							showDoubleBadge();
						}
					}).duration(300).playOn(txtScoreTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops the x2 badge with the coin sound, then holds everything on screen for 1000 ms before
	 * the details fade out.
	 */
	private void showDoubleBadge() {
		try {
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(final Animator animator) {
					try {
						txtDoubleBadge.setVisibility(View.VISIBLE);
						MediaHelper.getInstance().playSoundEffect(R.raw.get_coin, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationEnd(final Animator animator) {
					handler.postDelayed(() -> hideScoreDetail(), 1000);
				}
			}).duration(300).playOn(txtDoubleBadge);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fading the container hides the old score and title together; its alpha is left at zero,
	 * which showNewScore resets.
	 */
	private void hideScoreDetail() {
		try {
			YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					try {
						scoreDetailContainer.setVisibility(View.INVISIBLE);
						hideScoreBadge();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).duration(300).playOn(scoreDetailContainer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades the badge on its own after the details and then starts the new-score half of the
	 * chain.
	 */
	private void hideScoreBadge() {
		try {
			YoYo.with(Techniques.FadeOut).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					try {
						txtDoubleBadge.setVisibility(View.INVISIBLE);
						showNewScore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).duration(300).playOn(txtDoubleBadge);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Score and title are set INVISIBLE before the container is restored to visible with full
	 * alpha, so it comes back empty and each child reappears only when its own animation starts.
	 */
	private void showNewScore() {
		try {
			txtScoreTitle.setVisibility(View.INVISIBLE);
			txtScore.setVisibility(View.INVISIBLE);
			scoreDetailContainer.setVisibility(View.VISIBLE);
			scoreDetailContainer.setAlpha(1);
			txtScore.setText(FontUtils.toPersianNumber(String.valueOf(newScore)));
			txtScore.post(() -> {
				try {
					YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(final Animator animator) {
							try {
								txtScore.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAnimationEnd(final Animator animator) {
							showNewScoreTitle();
						}
					}).duration(300).playOn(txtScore);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNewScoreTitle() {
		try {
			// Same view and animation as the old-score title, now with the new-score label; its
			// end launches both star rows.
			txtScoreTitle.setText(getString(R.string.double_score_new_score));
			txtScoreTitle.post(() -> {
				try {
					YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(final Animator animator) {
							try {
								txtScoreTitle.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onAnimationEnd(final Animator animator) {
							try {
								// Both rows start in the same callback and so run together; only
								// the left row continues the chain.
								startCircleFromRightAnimation();
								startCircleFromLeftAnimation();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).duration(300).playOn(txtScoreTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds STAR_NUMBER star glyphs to starContainer, each filling the container and aligned to its
	 * right edge, hidden until its delayed RotateOut starts; the views are not removed afterwards.
	 */
	private void startCircleFromRightAnimation() {
		try {
			int delay = 200;
			// Typeface and layout params are built once and shared by every star in the row.
			Typeface iconTextFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			for (int i = 0; i < STAR_NUMBER; i++) {
				TextView txtStar = new TextView(getActivity());
				txtStar.setLayoutParams(lp);
				txtStar.setTypeface(iconTextFont);
				txtStar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				txtStar.setText(getString(R.string.icon_cartooni_star));
				txtStar.setTextColor(getResources().getColor(R.color.app_yellow_light));
				txtStar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, STAR_SMALL_SIZE_DP);
				txtStar.setVisibility(View.INVISIBLE);
				starContainer.addView(txtStar);
				// Star i starts at 55*(i+1)+delay ms with delay cut by 20*i after each star: i=0
				// gives 255, i=1 310, i=2 345, i=3 360, i=4 355, then 330, 285, 220, 135, 30 and
				// negative values for i=10 and 11, which Handler clamps to zero, so stars do not
				// start in index order.
				handler.postDelayed(() -> {
					try {
						YoYo.with(Techniques.RotateOut).withListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(final Animator animator) {
								try {
									txtStar.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).duration(350).playOn(txtStar);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}, 55 * (i + 1) + delay);
				// the base offset shrinks with every star
				delay -= (20 * i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the right row aligned to the left edge, plays the badge sound once before the loop,
	 * and uses the same delay schedule, so matching right and left stars start together.
	 */
	private void startCircleFromLeftAnimation() {
		try {
			int delay = 200;
			Typeface iconTextFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			MediaHelper.getInstance().playSoundEffect(R.raw.get_badge, false);
			for (int i = 0; i < STAR_NUMBER; i++) {
				TextView txtStar = new TextView(getActivity());
				txtStar.setLayoutParams(lp);
				txtStar.setTypeface(iconTextFont);
				txtStar.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				txtStar.setText(getString(R.string.icon_cartooni_star));
				txtStar.setTextColor(getResources().getColor(R.color.app_yellow_light));
				txtStar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, STAR_SMALL_SIZE_DP);
				txtStar.setVisibility(View.INVISIBLE);
				starContainer.addView(txtStar);
				// Effectively final copy of i, read in the callback after the loop has moved on.
				final int finalI = i;
				handler.postDelayed(() -> YoYo.with(Techniques.RotateOut).withListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(final Animator animator) {
						try {
							txtStar.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override public void onAnimationEnd(final Animator animator) {
						try {
							// Only the last index chains on; its delay clamps to zero, so it is
							// among the first to start and the popup stars begin about 450 ms in
							// (350 ms spin plus 100 ms) while other stars may still be spinning.
							if (finalI + 1 == STAR_NUMBER) {
								handler.postDelayed(() -> startPopupStars(rootView), 100);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).duration(350).playOn(txtStar), 55 * (i + 1) + delay);
				delay -= (20 * i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops six fixed star views from the layout in three pairs, 300 ms per stage: the big pair
	 * together, the mid pair when the big left star ends, and the small pair when the mid right
	 * star ends, which ends the chain.
	 */
	private void startPopupStars(View root) {
		try {
			TextView bigStarRight = (TextView) root.findViewById(R.id.bigStarRight);
			TextView bigStarLeft = (TextView) root.findViewById(R.id.bigStarLeft);
			TextView midStarLeft = (TextView) root.findViewById(R.id.midStarLeft);
			TextView midStarRight = (TextView) root.findViewById(R.id.midStarRight);
			TextView smallStarLeft = (TextView) root.findViewById(R.id.smallStarLeft);
			TextView smallStarRight = (TextView) root.findViewById(R.id.smallStarRight);
			
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(final Animator animator) {
					try {
						bigStarRight.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).duration(300).playOn(bigStarRight);
			
			YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(final Animator animator) {
					try {
						bigStarLeft.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationEnd(final Animator animator) {
					try {
						
						YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(final Animator animator) {
								try {
									midStarLeft.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).duration(300).playOn(midStarLeft);
						
						// Only the right mid star's end callback starts the small pair; the left
						// mid star has no end handler.
						YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(final Animator animator) {
								try {
									midStarRight.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onAnimationEnd(final Animator animator) {
								try {
									// The small pair starts together and has no end callbacks, so
									// nothing follows in the chain.
									YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationStart(final Animator animator) {
											try {
												smallStarLeft.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).duration(300).playOn(smallStarLeft);

									YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationStart(final Animator animator) {
											try {
												smallStarRight.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).duration(300).playOn(smallStarRight);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).duration(300).playOn(midStarRight);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).duration(300).playOn(bigStarLeft);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


}
