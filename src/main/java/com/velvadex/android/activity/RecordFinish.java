/*
 * Shows the screen that follows a finished recording, where the user names the route, picks the
 * activity type, sets privacy and social sharing, and then saves or discards the workout. All
 * editable state lives in a Serializable Model, which comes from the launch intent on a fresh
 * start or from the saved bundle after recreation. Each edit changes model.workoutInfo and then
 * calls updateWorkoutInfo, which rebuilds the workout name and refreshes the row texts and
 * toggles. Saving hands the workout to SaveManager with a callback that posts to social networks
 * on success. It then clears route and photo state and shows either the GPS prompt or the rating
 * prompt, each of which opens WorkoutDetail and finishes. Once a save starts, the inProgress flag
 * blocks further edits, back presses and discards.
 */
package com.velvadex.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemButtonVertical;
import com.velvadex.android.activity.components.MmfItemEditText;
import com.velvadex.android.activity.components.MmfItemSettingsGroup;
import com.velvadex.android.activity.components.MmfItemToggleButton;
import com.velvadex.android.activity.components.MmfItemWidget;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.dialog.AbstractInputDialog;
import com.velvadex.android.activity.dialog.PrivacyDialog;
import com.velvadex.android.activity.dialog.RouteNameDialog;
import com.velvadex.android.activity.format.RouteNameFormat;
import com.velvadex.android.activity.format.WorkoutNameFormat;
import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.CalorieCalculator;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.routes.WorkoutRouteManager;
import com.velvadex.android.dal.user.UserManager;
import com.velvadex.android.dal.user.UserSummary;
import com.velvadex.android.dal.workouts.MetsSpeedInfo;
import com.velvadex.android.dal.workouts.SaveManager;
import com.velvadex.android.dal.workouts.WorkoutActivity;
import com.velvadex.android.dal.workouts.WorkoutInfo;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.socialutils.SocialConnect;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.socialutils.SocialResponse;
import com.velvadex.android.socialutils.SocialResponseListener;
import com.velvadex.android.socialutils.SocialWorkoutPost;
import com.velvadex.android.storage.UserInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Screen shown immediately after recording finishes.
 * 
 * Save and Discard.
 * 
 */
public class RecordFinish extends MMFActivityWithAds
{
	/** Workout info key */
	public final static String WORKOUT_INFO_KEY = "workoutInfo";

	/** Default workout param key */
	public final static String WORKOUT_ACTIVITY_KEY = "workoutActivity";
	
	/** Learn more bad GPS key */
	public final static String LEARN_BAD_GPS_KEY = "learnBadGps";

	/** Select to post default text */
	public final static String SELECT_TO_POST = "Select to post";

	/** Request code for workout activity */
	private static final int REQUEST_WORKOUT_ACTIVITY = 1;
	
	/** Key for model */
	private static final String MODEL_KEY = "workoutFinishModel";

	private static final int FACEBOOK_SETUP = 5;
	private static final int TWITTER_SETUP = 6;
	
	private Button discardButton;
	private Button saveButton;

	/**
	 * Single source of editable state, read by every listener; it is written into the bundle under
	 * MODEL_KEY so edits survive recreation.
	 */
	private Model model;

	/**
	 * Set to true when Save is pressed, and nothing in this class sets it back; while true, back,
	 * Discard and every row tap are ignored, so a workout cannot be saved twice.
	 */
	private boolean inProgress;

	private MmfItemButton<String> routeNameButton;
	private MmfItemButton<String> activityTypeButton;
	private MmfItemButton<String> privacyButton;
	private MmfItemToggleButton facebookButton;
	private MmfItemToggleButton twitterButton;

	/**
	 * Produces the default route name (present tense) here; the workout-name format on the next
	 * line produces the past-tense workout name.
	 */
	private RouteNameFormat routeNameFormat = new RouteNameFormat();
	private WorkoutNameFormat workoutNameFormat = new WorkoutNameFormat();

	/**
	 * Shared route manager whose route is cleared both after a save and after a discard.
	 */
	private WorkoutRouteManager addedRouteManager = WorkoutRouteManager.getInstance();

	private LinearLayout privacyDescription;

	/**
	 * Marks a Facebook login that is waiting for its response; MySocialResponseListener moves it
	 * on to facebookAuth2 for the publish-authorization step.
	 */
	private boolean facebookAuth = false;
	private boolean facebookAuth2 = false;
	/**
	 * Marks a Twitter login waiting for its response; it is cleared on the first successful
	 * response.
	 */
	private boolean twitterAuth = false;

	/**
	 * Creates the intent to launch this activity.
	 * 
	 * @param workout
	 *            The workout to save.
	 * @param workoutActivity
	 *            The workout activity.
	 * @param learnMoreGps
	 *            Whether to show the "Learn More" about bad GPS.
	 * @param context
	 *            The context used to launch activity.
	 */
	public static Intent createIntent(WorkoutInfo workout, WorkoutActivity workoutActivity, boolean learnMoreGps, Context context)
	{
		// setupViews reads these three extras back only when there is no saved instance state.
		Intent intent = new Intent(context, RecordFinish.class);
		intent.putExtra(WORKOUT_INFO_KEY, workout);
		intent.putExtra(WORKOUT_ACTIVITY_KEY, workoutActivity);
		intent.putExtra(LEARN_BAD_GPS_KEY, learnMoreGps);
		return intent;
	}

	public RecordFinish()
	{
		// The layout and the title string resource are handed to the base class.
		super(R.layout.recordfinish, R.string.saveWorkout);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		// Restore from saved instance if not null.
		if (savedInstanceState != null)
		{
			// After recreation the model comes only from the bundle, so the intent extras are not
			// read again and user edits, including the route name, are kept.
			model = (Model) savedInstanceState.getSerializable(MODEL_KEY);
		}
		else
		{
			model = new Model();

			// Get the intent extra. It will have the workout data and default
			// activity type.
			Bundle extras = getIntent().getExtras();
			// The extras are not null-checked, so this screen expects to be launched through
			// createIntent.
			model.workoutInfo = (WorkoutInfo) extras.get(WORKOUT_INFO_KEY);
			model.workoutActivity = (WorkoutActivity) extras.get(WORKOUT_ACTIVITY_KEY);
			// Falls back to false, which picks the rating prompt after save, when the key is
			// absent.
			model.showLearnBadGps = extras.getBoolean(LEARN_BAD_GPS_KEY, false);
			
			// Set the default route name.
			model.workoutInfo.setRouteName(routeNameFormat.getNamePresentTense(model.workoutInfo));
		}
		
		// Link discard button.
		discardButton = (Button) this.findViewById(R.id.discardButton);
		// Discard shares its flow with the back button through promptDiscard.
		discardButton.setOnClickListener(new DiscardOnClickListener());

		// Link save button.
		saveButton = (Button) this.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new SaveOnClickListener());

		// Route name.
		routeNameButton = new MmfItemButtonVertical<String>(this,
				getString(R.string.routeName), null,
				new RouteNameOnClickListener());

		// Select type name.
		activityTypeButton = new MmfItemButtonVertical<String>(this,
				getString(R.string.workoutSelectType), null,
				new ActivityTypeOnClickListener());

		// Privacy.
		privacyButton = new MmfItemButtonVertical<String>(this,
				getString(R.string.privacy), null,
				new PrivacyOnClickListener());

		// Facebook button.
		facebookButton = new MmfItemToggleButton(this,
				getString(R.string.facebook), false, new MyFacebookListener());

		// Twitter button.
		twitterButton = new MmfItemToggleButton(this,
				getString(R.string.twitter), false, new MyTwitterListener());

		// Privacy warning description;
		privacyDescription = (LinearLayout) findViewById(R.id.privacyDescriptionRow);

		// Route name row.
		MmfItemWidget routeRow = (MmfItemWidget) findViewById(R.id.routeRow);
		// The vertical item buttons become visible only once they are wrapped into their layout
		// rows.
		routeRow.wrap(routeNameButton);

		// Activity type row.
		MmfItemWidget activityTypeRow = (MmfItemWidget) findViewById(R.id.activityTypeRow);
		activityTypeRow.wrap(activityTypeButton);
		
		// Brand 10 has no sharing or privacy options.
		if (AppConfig.getBrand() != 10)
		{
			// Social Posting Header
			MmfItemWidget socialPostingRow = (MmfItemWidget)this.findViewById(R.id.socialPostingRow);
			// Header placed above the privacy and social rows.
			socialPostingRow.wrap(new MmfItemSettingsGroup(this, R.string.sharing));

			
			// Privacy button.
			MmfItemWidget privacyRow = (MmfItemWidget) findViewById(R.id.privacyRow);
			privacyRow.wrap(privacyButton);
	
			// Facebook button.
			MmfItemWidget facebookRow = (MmfItemWidget) findViewById(R.id.facebookRow);
			facebookRow.wrap(facebookButton);
	
			// Twitter button.
			MmfItemWidget twitterRow = (MmfItemWidget) findViewById(R.id.twitterRow);
			twitterRow.wrap(twitterButton);
			
		}
		else
		{
			// Social posting header.
			MmfItemWidget socialPostingRow = (MmfItemWidget)findViewById(R.id.socialPostingRow);
			// For brand value 10, every sharing row is hidden here and stays hidden because
			// updateSocialButtonText returns early for that brand.
			socialPostingRow.setVisibility(View.GONE);
			
			MmfItemWidget privacyRow = (MmfItemWidget)findViewById(R.id.privacyRow);
			privacyRow.setVisibility(View.GONE);
			
			MmfItemWidget facebookRow = (MmfItemWidget)findViewById(R.id.facebookRow);
			facebookRow.setVisibility(View.GONE);
			
			MmfItemWidget twitterRow = (MmfItemWidget)findViewById(R.id.twitterRow);
			twitterRow.setVisibility(View.GONE);
			
			// The private-workout notice is hidden too, so updateSocialButtonText never shows it
			// for this brand.
			privacyDescription.setVisibility(View.GONE);
		}

		// Update to latest values.
		updateWorkoutInfo();
	}

	/** On save instance state */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Model may not have been built yet if the state is saved before setupViews has run.
		if (model != null)
		{
			outState.putSerializable(MODEL_KEY, model);
		}
	}

	/**
	 * On back pressed.
	 */
	@Override
	public void onBackPressed()
	{
		// Back never falls through to the default behaviour. It opens the discard prompt, or does
		// nothing while a save is in progress.
		if (!inProgress)
		{
			promptDiscard();
		}
	}

	/**
	 * Calculates the calories burned for the current workout activity.
	 */
	private void autoCompleteCalories()
	{
		// Distance, duration, the activity and a cached user summary are all required; if any is
		// null the calories already in workoutInfo stay as they are.
		Double distanceMeters = model.workoutInfo.getDistanceMeters();
		Integer durationSeconds = model.workoutInfo.getTimeTaken();
		WorkoutActivity workoutActivity = model.workoutActivity;
		UserManager userManager = new UserManager();
		// Only the cached summary is used, so if nothing is cached the calories are left
		// unchanged.
		UserSummary userSummary = userManager.getUserSummaryCached(UserInfo.getUserIdAsLong());
		if (userSummary != null && workoutActivity != null && distanceMeters != null && durationSeconds != null)
		{
			// Looks up the METs-by-speed table for the newly chosen activity id.
			List<MetsSpeedInfo> metsSpeed = WorkoutManager.getMetsSpeedByWorkoutActivityType(this, model.workoutActivity.getActivityId());
			CalorieCalculator calorieCalculator = new CalorieCalculator(userSummary, workoutActivity, metsSpeed);
			// Distance is narrowed to float and duration widened to long; a null result keeps the
			// previous calorie value.
			Integer caloriesBurned = calorieCalculator.calculateCalories(distanceMeters.floatValue(), durationSeconds.longValue());
			if (caloriesBurned != null)
			{
				model.workoutInfo.setCaloriesBurned(caloriesBurned);
			}
		}
	}

	/**
	 * On activity result.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the activity-type picker launched by ActivityTypeOnClickListener returns here.
		switch (requestCode)
		{
			// Returned to this activity.
			case REQUEST_WORKOUT_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					Bundle extras = data.getExtras();
					// The chosen activity is read under the key the WorkoutActivities screen uses.
					WorkoutActivity newWorkoutActivity = (WorkoutActivity) extras.get(WorkoutActivities.WORKOUT_ACTIVITY_KEY);

					// Picking the same activity id again is ignored, so calories are not
					// recomputed and the display is not refreshed.
					if ((newWorkoutActivity != null) && (newWorkoutActivity.getActivityId() != model.workoutInfo.getActivityTypeId().intValue()))
					{
						model.workoutActivity = newWorkoutActivity;
						// Both the type id and the parent type id are copied so the saved workout
						// carries the full classification.
						model.workoutInfo.setActivityTypeId(model.workoutActivity.getActivityId());
						model.workoutInfo.setParentWorkoutTypeId(model.workoutActivity.getParentActivityId());
						// Calories are recomputed before the refresh, so the rows and the name
						// show the updated workout.
						autoCompleteCalories();
						updateWorkoutInfo();
					}
				}
				break;
			}
		}
	}

	/**
	 * Updates the state of buttons based on new workout info.
	 */
	private void updateWorkoutInfo()
	{
		// The workout name is regenerated on every refresh so it reflects the latest route, type
		// and privacy edits stored in workoutInfo.
		if (model.workoutInfo != null)
		{
			// Set the workout name.
			model.workoutInfo.setName(workoutNameFormat.getNamePastTense(model.workoutInfo));
		}

		// Might have had privacy reset locally.
		if (model.workoutInfo.getPrivacy() == WorkoutPrivacy.PRIVATE)
		{
			// Choosing private turns off post-on-finish for both networks. If the user later
			// switches back to public, both toggles show unchecked until they are turned on again.
			UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.FACEBOOK, false);
			UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.TWITTER, false);
		}

		// The row texts are refreshed only after the model and preferences above are settled.
		updateWorkoutActivityButtonText();
		updateRouteNameButtonText();
		updatePrivacyButtonText();
		updateSocialButtonText();
	}

	/**
	 * Updates the text on the workout activity type button.
	 */
	private void updateWorkoutActivityButtonText()
	{
		if (model.workoutInfo != null)
		{
			if (model.workoutActivity != null)
			{
				// Shows the activity type name as the row's extra text, or an empty value when no
				// activity is set.
				activityTypeButton.setExtraText(model.workoutActivity.getActivityTypeName());
			}
			else
			{
				activityTypeButton.setExtraText(null);
			}
		}
		else
		{
			// Without workout info the activity is cleared and dashes are shown.
			model.workoutActivity = null;
			activityTypeButton.setExtraText(getString(R.string.dashes));
		}
	}

	/**
	 * Updates the text on the route name button.
	 */
	private void updateRouteNameButtonText()
	{
		if ((model.workoutInfo != null) && (model.workoutInfo.getRouteName() != null))
		{
			routeNameButton.setExtraText(model.workoutInfo.getRouteName());
		}
		else
		{
			routeNameButton.setExtraText(null);
		}
	}

	/**
	 * Updates the text on the privacy button.
	 */
	private void updatePrivacyButtonText()
	{
		if ((model.workoutInfo != null) && (model.workoutInfo.getPrivacy() != null))
		{
			// The privacy row shows the privacy value's toString form, or dashes when it is unset.
			privacyButton.setExtraText(model.workoutInfo.getPrivacy().toString());
		}
		else
		{
			privacyButton.setExtraText(getString(R.string.dashes));
		}
	}

	/**
	 * Updates the visibility of the social buttons.
	 */
	private void updateSocialButtonText()
	{
		// Brand 10 keeps the sharing rows and the privacy notice hidden.
		if (AppConfig.getBrand() == 10)
		{
			// Brand value 10 keeps the rows hidden that setupViews hid.
			return;
		}

		// Hide/show rows and privacy notice.
		MmfItemWidget facebookRow = (MmfItemWidget) findViewById(R.id.facebookRow);
		MmfItemWidget twitterRow = (MmfItemWidget) findViewById(R.id.twitterRow);
		// Every privacy value other than PRIVATE shows the sharing toggles and hides the private
		// notice.
		if (model.workoutInfo.getPrivacy().equals(WorkoutPrivacy.PRIVATE))
		{
			// Hide facebook and twitter posts.
			facebookRow.setVisibility(View.GONE);
			twitterRow.setVisibility(View.GONE);
			privacyDescription.setVisibility(View.VISIBLE);
		}
		else
		{
			facebookRow.setVisibility(View.VISIBLE);
			twitterRow.setVisibility(View.VISIBLE);
			privacyDescription.setVisibility(View.GONE);
			
			// A toggle is checked only when the network is authorized for publishing and the
			// post-on-finish preference is on. For example, with the preference on but no publish
			// authorization, the toggle shows unchecked.
			boolean facebookAllowPublishFeed = SocialConnect.getInstance().isAuthedForPublish(SocialProviderFactory.Provider.FACEBOOK);
			boolean facebookAllowPost = UserInfo.getSocialPostOnFinish(SocialProviderFactory.Provider.FACEBOOK);
			boolean checked;
			if (facebookAllowPublishFeed && facebookAllowPost)
			{
				checked = true;
			}
			else
			{
				checked = false;
			}
			// The toggle is changed only when its current state differs from the computed one.
			if (facebookButton.isChecked() != checked)
			{
				facebookButton.setChecked(checked);
			}

			boolean twitterAllowPublishFeed = SocialConnect.getInstance().isAuthedForPublish(SocialProviderFactory.Provider.TWITTER);
			boolean twitterAllowPost = UserInfo.getSocialPostOnFinish(SocialProviderFactory.Provider.TWITTER);
			if (twitterAllowPublishFeed && twitterAllowPost)
			{
				checked = true;
			}
			else
			{
				checked = false;
			}
			if (twitterButton.isChecked() != checked)
			{
				twitterButton.setChecked(checked);
			}
		}
	}

	/**
	 * Rate the app.
	 */
	private void rateAppAndFinish()
	{
		// Check if we should prompt user.
		final boolean hasPrompted = UserInfo.getUserInfoDataBoolean("hasShownRated");
		// The rating prompt appears at most once per user and never for brand value 10; otherwise
		// the flow goes straight to the workout detail.
		if (!hasPrompted && AppConfig.getBrand() != 10)
		{
			// Each button opens WorkoutDetail for the saved workout and finishes this screen;
			// Report an Issue and Rate It each also start one more screen.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// "No Thanks"
							WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
							finish();
							break;
						}
						case DialogInterface.BUTTON_NEUTRAL:
						{
							// "Report an Issue"
							WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
							// The issue report is started after WorkoutDetail.
							ReportIssue.show(0, RecordFinish.this);
							finish();
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							// "Rate It"
							WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
							// Opens the app's store listing through a market URI built from the
							// app_scheme string.
							startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_scheme))));
							finish();
							// The event is tracked after finish, since finish does not end this
							// method.
							RecordFinish.this.trackActionEvent("rate_it");
							break;
						}
					}
				}
			};

			// Show the dialog.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.rateTitle, getString(R.string.app_name)))
					.setMessage(getString(R.string.rateMsg)).setNegativeButton(R.string.noThanks, onClickListener).setNeutralButton(R.string.reportIssue, onClickListener)
					.setPositiveButton(R.string.rateIt, onClickListener).create();
			showDialogNowOrOnResume(alertDialog);
			// The flag is stored as soon as the dialog is shown, before any choice, so the prompt
			// counts as shown whatever the user picks.
			UserInfo.setUserInfoDataBoolean("hasShownRated", true);
		}
		else
		{
			WorkoutDetail.forward(model.workoutInfo, true, this);
			finish();
		}
	}
	
	/**
	 * Prompts user if want to learn more about GPS inaccuracies.
	 */
	private void learnMoreGpsAndFinish()
	{
		// Unlike the rating prompt, this one returns after every save with bad GPS until the user
		// picks Don't prompt, which sets this flag. When it is shown, the rating prompt is skipped
		// for that save.
		final boolean hasPrompted = UserInfo.getUserInfoDataBoolean("hideLearnMoreGps");
		if (!hasPrompted)
		{
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Every button opens WorkoutDetail and finishes. Learn More also opens the GPS
					// FAQ, and Don't prompt also stores the hide flag.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// "Learn More"
						WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
						WebViewWindow.showGpsFaq(0, RecordFinish.this);
						finish();
					}
					else if (which == DialogInterface.BUTTON_NEUTRAL)
					{
						// "No Thanks"
						WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
						finish();
					}
					else if (which == DialogInterface.BUTTON_NEGATIVE)
					{
						// "Don't prompt"
						UserInfo.setUserInfoDataBoolean("hideLearnMoreGps", true);
						WorkoutDetail.forward(model.workoutInfo, true, RecordFinish.this);
						finish();
					}
				}
			};

			// Show the dialog.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.learnMoreGpsTitle)).setMessage(getString(R.string.learnMoreGpsMsg))
					.setPositiveButton(R.string.learnMore, onClickListener).setNeutralButton(R.string.noThanks, onClickListener).setNegativeButton(R.string.doNotPrompt, onClickListener)
					.create();
			showDialogNowOrOnResume(alertDialog);
		}
		else
		{
			WorkoutDetail.forward(model.workoutInfo, true, this);
			finish();
		}
	}
	
	/**
	 * Prompt to discard data.
	 */
	private void promptDiscard()
	{
		// Discard recording.
		DialogInterface.OnClickListener onClickDiscard = new DialogInterface.OnClickListener()
		{
			// One listener serves both buttons; only Yes acts, while No just closes the dialog and
			// leaves the user on this screen.
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (whichButton == DialogInterface.BUTTON_POSITIVE)
				{
					MmfLogger.info("DISCARD RECORDING");
					// Recorded data is removed before returning to the Dashboard; the discard
					// event is tracked last.
					removeRecordedData();
					Dashboard.show(RecordFinish.this);
					finish();
					RecordFinish.this.trackActionEvent("record_workout_discard");
				}
			}
		};

		AlertDialog dialogDiscard = new AlertDialog.Builder(this).setMessage(getString(R.string.workoutDiscard)).setPositiveButton(R.string.yes, onClickDiscard)
				.setNegativeButton(R.string.no, onClickDiscard).create();
		this.showDialogNowOrOnResume(dialogDiscard);
	}

	/**
	 * Holds everything that must survive activity recreation. Because it is written with
	 * putSerializable, its WorkoutInfo and WorkoutActivity fields must also be serializable.
	 */
	private static class Model implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private WorkoutInfo workoutInfo;
		private WorkoutActivity workoutActivity;
		/**
		 * When true, the GPS prompt replaces the rating prompt after save.
		 */
		private boolean showLearnBadGps;
	}

	private void removeRecordedData()
	{
		try
		{
			// Deletes the time series stored under SaveManager's current local id, then clears the
			// route and photo state.
			long localId = SaveManager.getLocalId();			
			WorkoutManager workoutManager = new WorkoutManager(this);
			workoutManager.deleteTimeSeries(localId);
			addedRouteManager.removeRoute();
			PhotoInfo.resetPhotoInfo();
		}
		catch (Exception ex)
		{
			// Any failure is logged and swallowed, so the discard flow still reaches the
			// Dashboard.
			MmfLogger.error("Failed to remove workout data", ex);
		}
	}

	/**
	 * Reports false while a save is in progress. Otherwise it opens the activity picker, whose
	 * result comes back through onActivityResult under REQUEST_WORKOUT_ACTIVITY.
	 */
	private class ActivityTypeOnClickListener implements
			MmfItemButton.OnClickListener<String>
	{
		@Override
		public boolean onClick(View v, String data)
		{
			boolean handled = true;
			if (inProgress)
			{
				handled = false;
			}
			else
			{
				WorkoutActivities.show(REQUEST_WORKOUT_ACTIVITY, RecordFinish.this);
			}
			return handled;
		}
	}

	/**
	 * Route name on click listener.
	 */
	private class RouteNameOnClickListener implements MmfItemButton.OnClickListener<String>
	{
		@Override
		public boolean onClick(View v, String data)
		{
			boolean handled;
			if (inProgress)
			{
				handled = false;
			}
			else
			{
				MmfLogger.debug("RouteNameOnClickListener");
				RouteNameDialog dialog = new RouteNameDialog();
				// The dialog starts from the current route name, which is the default name unless
				// the user has already changed it.
				dialog.setInitialText(model.workoutInfo.getRouteName());
				dialog.setListener(new AbstractInputDialog.InputDialogListener<String>()
					{
						@Override
						public void onResult(String result)
						{
							// The result is stored as given, even when empty; the save step later
							// turns an empty value back into the default route name.
							model.workoutInfo.setRouteName(result);
							updateWorkoutInfo();
						}
					});
				dialog.show(getSupportFragmentManager(), "RouteNameDialog");
				handled = true;
			}
			return handled;
		}
	}
	
	/**
	 * route name changed listener.
	 */
	private class RouteNameOnTextChangedListener implements MmfItemEditText.OnTextChangedListener
	{
		@Override
		public void onTextChanged(String text)
		{
			// Writes each change straight into the model without refreshing the rows, and ignores
			// changes once a save has started.
			if (!inProgress)
			{
				MmfLogger.debug("RouteNameOnTextChangedListener");
				model.workoutInfo.setRouteName(text);
			}
		}
	}
	
	/**
	 * Privacy on click listener.
	 */
	private class PrivacyOnClickListener implements MmfItemButton.OnClickListener<String>
	{
		@Override
		public boolean onClick(View v, String data)
		{
			boolean handled;
			if (inProgress)
			{
				handled = false;
			}
			else
			{
				MmfLogger.debug("PrivacyOnClickListener");
				PrivacyDialog dialog = new PrivacyDialog();
				dialog.setListener(new PrivacyDialog.PrivacyDialogListener()
				{
					@Override
					public void onResult(WorkoutPrivacy privacy)
					{
						// The choice is stored, the rows are refreshed (which, for private, turns
						// off both social preferences), and the choice is kept as the default
						// privacy.
						model.workoutInfo.setPrivacy(privacy);
						updateWorkoutInfo();

						// Save setting to prefs.
						WorkoutManager.saveWorkoutPrivacy(privacy);
					}
				});
				dialog.show(getSupportFragmentManager(), "PrivacyDialog");
				handled = true;
			}
			return handled;
		}
	}

	private class DiscardOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Ignored while saving, like the back button.
			if (!inProgress)
			{
				promptDiscard();
			}
		}
	}

	/**
	 * Save on click listener.
	 */
	private class SaveOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			if (!inProgress)
			{
				// Set first so every later tap, back press and discard is ignored for the rest of
				// this screen's life.
				inProgress = true;
				setSupportProgressBarIndeterminateVisibility(false);

				// Set the route name.
				final String editRouteName = model.workoutInfo.getRouteName();
				final String defaultRouteName = routeNameFormat.getNamePresentTense(model.workoutInfo);

				// If the route name is null, empty or unchanged from the default, the workout name
				// is built while the route name is null, so the format sees no route. The default
				// route name is then put back. A custom route name is kept and used when building
				// the workout name.
				if ((editRouteName == null) || (editRouteName.length() == 0) || (editRouteName.equals(defaultRouteName)))
				{
					model.workoutInfo.setRouteName(null);
					model.workoutInfo.setName(workoutNameFormat.getNamePastTense(model.workoutInfo));
					model.workoutInfo.setRouteName(defaultRouteName);
				}
				else
				{
					model.workoutInfo.setRouteName(editRouteName);
					model.workoutInfo.setName(workoutNameFormat.getNamePastTense(model.workoutInfo));
				}

				SaveManager saveManager = new SaveManager(RecordFinish.this);
				// The activity's route type id is read here, so model.workoutActivity must not be
				// null. The photo info is read before it is reset below, and the save result
				// reaches only PostOnFinishCallback.
				saveManager.createOrUpdateWorkoutInfo(model.workoutInfo, UserInfo.getUserName(), UserInfo.getPassword(), false, model.workoutActivity.getRouteTypeId(), PhotoInfo.getPhotoInfo(), null, new PostOnFinishCallback());

				// The steps from here run right after the save call returns, whatever the save
				// outcome.
				addedRouteManager.removeRoute();
				PhotoInfo.resetPhotoInfo();
				
				// Exactly one of the two prompts runs, and each ends by opening WorkoutDetail and
				// finishing.
				if (model.showLearnBadGps)
				{
					// Prompt for learn more about GPS inaccuracies.
					learnMoreGpsAndFinish();
				}
				else
				{
					// Rate app, if not already prompted before.
					rateAppAndFinish();
				}
				// The save event is tracked on every save, whatever the outcome.
				RecordFinish.this.trackActionEvent("record_workout_save");
			}
		}
	}


	/**
	 * Once the workout is saved, posts it to each network set to post on finish.
	 */
	private class PostOnFinishCallback implements SaveManager.SaveRequestCallback
	{
		@Override
		public void onDataReceived(SaveManager.SaveResponse response)
		{
			// Posting happens only after a successful save; failures arrive in onDataError, which
			// does nothing.
			if (response.isSuccess())
			{
				// The post is built from the activity, the distance and the time taken.
				new SocialWorkoutPost().postOnFinish(model.workoutActivity, model.workoutInfo.getDistanceMeters(), model.workoutInfo.getTimeTaken());
			}
		}

		@Override
		public void onDataError(int status)
		{
		}
	}

	/**
	 * FACEBOOK auth listener.
	 */
	protected class MyFacebookListener implements MmfItemToggleButton.OnToggleListener
	{
		@Override
		public void onToggle(View v, boolean state)
		{
			// Update settings.
			UserInfo.setSocialAllowPost(SocialProviderFactory.Provider.FACEBOOK, state);
			UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.FACEBOOK, state);

			// Perform login.
			if (state && !SocialConnect.getInstance().isAuthedForPublish(SocialProviderFactory.Provider.FACEBOOK))
			{
				facebookAuth = true;
				
				SocialConnect.getInstance().login(SocialProviderFactory.Provider.FACEBOOK, RecordFinish.this, new MySocialResponseListener());
			}
			updateWorkoutInfo();
		}
	}

	/**
	 * TWITTER auth listener.
	 */
	protected class MyTwitterListener implements MmfItemToggleButton.OnToggleListener
	{
		@Override
		public void onToggle(View v, boolean state)
		{
			// Update settings.
			UserInfo.setSocialAllowPost(SocialProviderFactory.Provider.TWITTER, state);
			// Same flow as Facebook except that Twitter needs only the login step, tracked by
			// twitterAuth.
			UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.TWITTER, state);

			// Perform login.
			if (state && !SocialConnect.getInstance().isAuthedForPublish(SocialProviderFactory.Provider.TWITTER))
			{
				twitterAuth = true;
				SocialConnect.getInstance().login(SocialProviderFactory.Provider.TWITTER, RecordFinish.this, new MySocialResponseListener());
			}
			updateWorkoutInfo();
		}
	}

	/**
	 * Listener for the social auth.
	 */
	protected class MySocialResponseListener implements SocialResponseListener.ResponseListener
	{
		@Override
		public void postCanceled()
		{
		}

		@Override
		public void postStarted()
		{
		}
		
		@Override
		public void response(List<SocialResponse> resp)
		{
		}

		@Override
		public void response(SocialResponse resp)
		{
			// Only this single-response callback acts; the other callbacks are empty. After a
			// successful Facebook login, publish authorization is requested and facebookAuth2 is
			// set.
			if(resp != null && resp.getErrorCode() == SocialResponse.socialResponseErrorCodes.NO_ERROR && facebookAuth)
			{
				facebookAuth = false;
				facebookAuth2 = true;
				SocialConnect.getInstance().authorizeForPublish(SocialProviderFactory.Provider.FACEBOOK);
			}
			
			// Because facebookAuth2 was set just above, the same successful login response also
			// passes this check and turns Facebook post-on-finish on.
			if(resp != null && resp.getErrorCode() == SocialResponse.socialResponseErrorCodes.NO_ERROR && facebookAuth2)
			{
				facebookAuth2 = false;
				UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.FACEBOOK, true);
			}
			
			// After a successful Twitter login, both Twitter preferences are turned on.
			if(resp != null && resp.getErrorCode() == SocialResponse.socialResponseErrorCodes.NO_ERROR && twitterAuth)
			{
				twitterAuth = false;
				UserInfo.setSocialPostOnFinish(SocialProviderFactory.Provider.TWITTER, true);
				UserInfo.setSocialAllowPost(SocialProviderFactory.Provider.TWITTER, true);
			}
			// Every response, including failures, refreshes the rows so the toggles match the real
			// authorization state.
			updateWorkoutInfo();
		}
	}
}
