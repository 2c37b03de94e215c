/*
 * Home screen activity that builds the main menu of buttons, sends each tap to another screen, and
 * puts most of those screens behind a login check. setupViews wires the buttons according to
 * AppConfig.getBrand(): some buttons are set up only when the brand is not 10, and the store
 * button differs for brands 9 and 7. onClick repeats the same brand-10 check, so the two places
 * must change together. On setup it also starts a version check, schedules a retry sync of
 * workouts, initialises NTP time and re-checks stored credentials. When the user is not logged in,
 * the guarded screens show a login dialog instead, and only while the activity is visible.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.velvadex.android.R;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.RecordTimer;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.sync.SyncRetryManager;
import com.velvadex.android.time.NtpSystemTime;
import com.velvadex.android.version.VersionChecker;

public class Dashboard extends MMFActivityWithAds implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Request codes handed to the child screens; onActivityResult here does not read them and
	 * branches on the result code alone.
	 */
	private static final int REQUEST_LOG_WORKOUT = 2;
	private static final int REQUEST_TRAINING = 3;
	private static final int REQUEST_SETTINGS = 4;
	private static final int REQUEST_PROFILE = 5;
	private static final int REQUEST_LIVE_SETTINGS = 6;
	private static final int REQUEST_FAQ = 7;
	private static final int REQUEST_ROUTES = 8;
	private static final int REQUEST_FRIENDS = 9;
	private static final int REQUEST_NUTRITION = 10;
	private static final int REQUEST_STORE = 11;
	
    /**
     * These fields are filled in setupViews; profile, nutrition, live, friends and store stay null
     * when the brand is 10 because that branch is skipped.
     */
    Button mRecordWorkoutBtn;
	Button mLogWorkoutBtn;
	Button mProfileBtn;
	Button mTrainingBtn;
	Button mSettingsBtn;
	Button mMoreAppsBtn;
	Button mRoutesBtn;
	Button mFaqBtn;	
	Button mLiveBtn;
	Button mNutritionBtn;
	Button mFriendsBtn;	
	Button mStore;
	
	private static final int REQUEST_RECORD_WORKOUT = 1;
        
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP means that if a Dashboard is already in the back stack, the
	 * activities above it are closed and it is reused rather than a second copy being stacked.
	 */
	public static void show(Activity caller) {
        Intent intent = new Intent(caller, Dashboard.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);					
        caller.startActivity(intent);
	}
	
	/**
	 * Layout and title resources are handed to the base activity.
	 */
	public Dashboard() {
		super(R.layout.dashboard, R.string.app_name);
	}
	
	@Override
	public void setupViews(Bundle savedInstanceState) {
        setBannerAd(Branding.getAdSiteId(AD_KEY.HOME));
				
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false); 
		actionBar.setDisplayUseLogoEnabled(true); 
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(false);
    	
		// Brand 10 gets the common dashboard drawable; every other brand takes
		// Branding.backgroundRes.
		RelativeLayout lBackground = (RelativeLayout) findViewById(R.id.lDashboardBackground);
    	 // deciding if there should be branded dashboard background based on build profile
	    if (AppConfig.getBrand()  != 10) {
        	 // branded dashboard background 
        	lBackground.setBackgroundResource(Branding.backgroundRes); }
	    else  { // plain dashboard background 
        	lBackground.setBackgroundResource(R.drawable.common_background_dashboard); }	 
		
		// Main Dashboard Icons
        LinearLayout lButtons = (LinearLayout) findViewById(R.id.lDashboardIcons);
        lButtons.setBackgroundDrawable(Branding.getRecordButtonBackground());
        
		// Record and log buttons get only a click listener and no touch listener, so their icons
		// are not tinted when pressed.
		mRecordWorkoutBtn = (Button) findViewById(R.id.btnRecordWorkout);
		mRecordWorkoutBtn.setText(Branding.getRecordButtonText());
		mRecordWorkoutBtn.setOnClickListener(this);

		mLogWorkoutBtn = (Button) findViewById(R.id.btnLogWorkout);
		mLogWorkoutBtn.setText(Branding.getLogWorkoutBtnText());
		mLogWorkoutBtn.setOnClickListener(this);
		
    // With brand 10 this block is skipped, mProfileBtn stays null and the layout's profile button
    // gets no listener.
    if (AppConfig.getBrand()  != 10) {
			mProfileBtn = (Button) findViewById(R.id.btnProfile);
			mProfileBtn.setText(Branding.getProfileText());
			mProfileBtn.setOnClickListener(this);
			mProfileBtn.setOnTouchListener(this);			
    }
		mRoutesBtn = (Button) findViewById(R.id.btnRoutes);
		mRoutesBtn.setText(Branding.getRoutesText());		
		mRoutesBtn.setOnClickListener(this);
		// Registering onTouch matters beyond tinting: because onTouch returns true, these buttons
		// receive their clicks from onTouch, not from the ordinary click path.
		mRoutesBtn.setOnTouchListener(this);
			
		mTrainingBtn = (Button) findViewById(R.id.btnTraining);
		mTrainingBtn.setText(Branding.getTrainingText());
		mTrainingBtn.setOnClickListener(this);
		mTrainingBtn.setOnTouchListener(this);	
			
		mFaqBtn = (Button) findViewById(R.id.btnFAQ);
		mFaqBtn.setText(Branding.getFaqText());		
		mFaqBtn.setOnClickListener(this);	
		mFaqBtn.setOnTouchListener(this);
		
    if (AppConfig.getBrand()  != 10) {		
			mNutritionBtn = (Button) findViewById(R.id.btnNutrition);			
			mNutritionBtn.setText(Branding.getNutritionText());
			mNutritionBtn.setOnClickListener(this);
			mNutritionBtn.setOnTouchListener(this);		
    }
    
    mSettingsBtn = (Button) findViewById(R.id.btnSettings);
		mSettingsBtn.setText(Branding.getSettingsText());			
		mSettingsBtn.setOnClickListener(this);
		mSettingsBtn.setOnTouchListener(this);			
		
    if (AppConfig.getBrand()  != 10) {			
			mLiveBtn = (Button) findViewById(R.id.btnLive);
			mLiveBtn.setText(Branding.getLiveText());				
			mLiveBtn.setOnClickListener(this);
			mLiveBtn.setOnTouchListener(this);		
					
			mFriendsBtn = (Button) findViewById(R.id.btnFriends);
			mFriendsBtn.setText(Branding.getFriendsText());			
			mFriendsBtn.setOnClickListener(this);
			mFriendsBtn.setOnTouchListener(this);

			// Brand 9 hides the store button and leaves mStore null. Brand 7 shows the dealer
			// button in its place and hides the store button. Any other brand uses the store
			// button as laid out; only its click listener is set, not its text.
			if (AppConfig.getBrand()  != 9) {	
				
				if (AppConfig.getBrand()  != 7) {	
					mStore = (Button) findViewById(R.id.btnStore);    
				}
				else {
					mStore = (Button) findViewById(R.id.btnDealer);  
					mStore.setVisibility(View.VISIBLE);
			        View  btnStore = findViewById(R.id.btnStore);
			        btnStore.setVisibility(View.GONE);        		
				}
					
				mStore.setOnClickListener(this);	
				        	
		        
			}
			else {
		        View  btnStore = findViewById(R.id.btnStore);
		        btnStore.setVisibility(View.GONE);        		
			}
    }
		
		// The following background tasks start on every setup of this screen: version check,
		// pending-sync retry, NTP init and re-authentication.
		VersionChecker checker = new VersionChecker(this);
		checker.checkVersion();
		
		// Sync existing workouts that need to be synced
		SyncRetryManager syncRetryManager = new SyncRetryManager();
		syncRetryManager.scheduleIfNecessary();
	
		// Sync with NTP if needed
		NtpSystemTime.getInstance().init();

		// Re-check the stored credentials
		UserInfo.asynchronousUserAuthentication(this);
	}

	/**
	 * Menu ids compared against item.getItemId() in onOptionsItemSelected.
	 */
	private static final int MENU_QUIT = -100663295;
	private static final int MENU_WORKOUT_SETUP = -100663293;
	private static final int MENU_LOGIN = -100663292;
	private static final int MENU_LOGOUT = -100663291;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
	    // Workout setup opens with request code 0. Login and logout share doRelogin. Ids not
	    // listed leave result false, so the item is reported as unhandled.
	    switch (item.getItemId()) 
	    {
	        case MENU_WORKOUT_SETUP:
	        	// Show Workout setup or currently recording screen
	        	if (RecordTimer.isRecordingWorkout())
	        		RecordWorkout.show(0, this);
	        	else
	        		RecordSetup.show(0, this);
	        	result = true;
	            break;
	        case MENU_LOGIN:
	        case MENU_LOGOUT:
	        	doRelogin();
	        	result = true;
	        	break;
	        case MENU_QUIT:
	        	doForcedQuit();
	        	result = true;
	        	break;
	    }
	    
	    return result;
	}
	
	@Override
	public void onBackPressed() {
		this.exitDialog();			
	}
	
	/**
	 * Does nothing unless the activity is visible. While a workout is recording, it asks for
	 * confirmation first; otherwise it quits straight through the base class's doQuitWithToast.
	 */
	protected void exitDialog() {
		if(this.isVisible()){
			// Prompt user to confirm exiting the app
	        if (RecordTimer.isRecordingWorkout())
	        {
	    		AlertDialog exitDialog = new AlertDialog.Builder(this).create();
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int which) {
	        	    	// BUTTON2 carries the "yes" label set below, so only that choice exits;
	        	    	// "no" just dismisses.
	        	    	if (which==DialogInterface.BUTTON2)
	        	    	{
	    					// Kill activity and any background services
	    					((MMFApplication)getApplication()).exitApplication();
	    					finish();
	        	    	}
	        	    	
	        	    	dialog.dismiss();
	        	    }
	        	};
	    		exitDialog.setMessage(getString(R.string.quitDuringWorkout));
	    		exitDialog.setButton(DialogInterface.BUTTON1, getString(R.string.no), dialogClickListener);
	    		exitDialog.setButton(DialogInterface.BUTTON2, getString(R.string.yes), dialogClickListener);
	    		exitDialog.show();
        }
	        else
	        	doQuitWithToast();
		}
	}
	
	// build a logged in error dialog
	private AlertDialog getLoginErrorDialog(final String errorMsg) {
		// BUTTON1, labelled with loginRegBtn2, opens the login screen; BUTTON2 ("not now") takes
		// no action beyond the dialog closing.
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Open login screen if user wants to
				if (whichButton == DialogInterface.BUTTON1) {
					WebViewWindow.showLogin(Dashboard.this);
				}
			}
		};

		AlertDialog loginErrorDialog = new AlertDialog.Builder(Dashboard.this).create();
		loginErrorDialog.setTitle(getString(R.string.loginRegTitle));
		loginErrorDialog.setMessage(errorMsg);
		loginErrorDialog.setButton(DialogInterface.BUTTON2, getString(R.string.notNow), l);
		loginErrorDialog.setButton(DialogInterface.BUTTON1, getString(R.string.loginRegBtn2), l);
		return loginErrorDialog;
	}
	
	/**
	 * The six buttons common to all brands are checked first. The brand-specific ids are checked
	 * only when the brand is not 10, so with brand 10 taps on those ids fall through and do
	 * nothing. onTouch calls this directly on ACTION_DOWN.
	 */
	public void onClick(View v) {

		int id = v.getId();
		
		if (id == R.id.btnRecordWorkout)
			recordWorkout();
		else if (id == R.id.btnLogWorkout)
			logWorkout();
		else if (id == R.id.btnTraining)
			showTraining();
		else if (id == R.id.btnSettings)
			showSettings();
		else if (id == R.id.btnRoutes)
			showRoutes();
		else if (id == R.id.btnFAQ)
			showFAQ();
		
		else if (AppConfig.getBrand()  != 10)		
		{
	    	if (id == R.id.btnLive)
	    		showLiveSettings();
	        else if (id == R.id.btnFriends)
	        	showFriends();
	        else if (id == R.id.btnNutrition)
	        	showNutrition();
			else if (id == R.id.btnProfile)
				showProfile();
			else if (id == R.id.btnStore)
				showStore();
			else if (id == R.id.btnDealer)
				showDealer();
		}
		
	}
		
	@Override
	// Handle intents completing
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Branches on resultCode: 3 records a workout, 4 opens settings, 5 re-logs in and 6
		// finishes. The standard codes RESULT_OK (-1) and RESULT_CANCELED (0) match no case and
		// are ignored.
		switch (resultCode) {
		case 3:	// Record a workout
			// show record workout activity
			recordWorkout();
			break;
		case 4:	// Show settings menu
			showSettings();
			break;
		case 5: // Login again
			doRelogin();
			break;
		case 6: // Quit
			finish();
			break;
		}
	}
	
	/**
	 * If logged in, it opens RecordWorkout when a workout is already running and RecordSetup
	 * otherwise, both with request code 1. If not logged in, it shows the generic login prompt
	 * filled with the product name.
	 */
	void recordWorkout() {
		if (UserInfo.getIsLoggedIn()) {
			// If we're currently recording a workout, show the main
			// Record Workout screen. If not, show the Record Setup screen.
			if (RecordTimer.isRecordingWorkout())
				RecordWorkout.show(Dashboard.REQUEST_RECORD_WORKOUT, this);
			else
				RecordSetup.show(Dashboard.REQUEST_RECORD_WORKOUT, this);
		} else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}
	
	void logWorkout() {
		if (UserInfo.getIsLoggedIn()) {
			WorkoutEdit.show(Dashboard.REQUEST_LOG_WORKOUT, this);
		} else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}
	
	
	
	/**
	 * Training uses the loginRegMsg2 text and routes use loginRegMsg; the other guarded screens
	 * use loginRegGeneric.
	 */
	void showTraining() {		
			if (UserInfo.getIsLoggedIn()) {
				Workouts.show(Dashboard.REQUEST_TRAINING, this);
			} else {
				if (this.isVisible()){
					AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegMsg2, Branding.txtProductName));
					loginErrorDialog.show();
				}
			}
	}
	
	/**
	 * Settings, FAQ and the store open without a login check.
	 */
	void showSettings() {	
			Settings.show(Dashboard.REQUEST_SETTINGS, this);
	}
	
	void showProfile() {
		if (UserInfo.getIsLoggedIn())
			Profile.show(Dashboard.REQUEST_PROFILE, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}

	void showRoutes() {		
		if (UserInfo.getIsLoggedIn())
			Routes.show(Routes.RouteMode.HOME, Dashboard.REQUEST_ROUTES, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegMsg, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}
	
	void showFAQ() {	
		WebViewWindow.showFaq(Dashboard.REQUEST_FAQ, this);
	}
	
	void showLiveSettings() {
		if (UserInfo.getIsLoggedIn())	
			LiveSettings.show(REQUEST_LIVE_SETTINGS, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}
	
	void showFriends() {
		if (UserInfo.getIsLoggedIn())	
			WebViewWindow.showFriends(REQUEST_FRIENDS, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}		
	}

	void showNutrition() {
		if (UserInfo.getIsLoggedIn())	
			WebViewWindow.showNutrition(REQUEST_NUTRITION, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}
		}
	}			
		
	/**
	 * The dealer page requires login, like profile, live, friends and nutrition.
	 */
	void showDealer() {
		
		if (UserInfo.getIsLoggedIn())
			WebViewWindow.showDealer(REQUEST_PROFILE, this);
		else {
			if (this.isVisible()){
				AlertDialog loginErrorDialog = getLoginErrorDialog(getString(R.string.loginRegGeneric, Branding.txtProductName));
				loginErrorDialog.show();
			}  
		}
	}
	
	void showStore() {
		Store.show(REQUEST_STORE, this);
			
	}
	
		
	
	// Log out the user and open the login screen
	void doRelogin() 
	{
		// Don't log out unless already logged in
		if (UserInfo.getIsLoggedIn())
			MMFApplication.logout(this);
		
		// Open login screen
		WebViewWindow.showLogin(this);
		
		// Finish this activity
		finish();
	}
	
	
	
	
	// Force an application close
	void doForcedQuit() 
	{
		// Kill activity and any background services
		((MMFApplication)getApplication()).exitApplication();
		finish();
	}

	/**
	 * On ACTION_DOWN it multiplies a colour filter onto the top compound drawable (index 1 of
	 * left, top, right, bottom) and fires onClick at once. ACTION_UP or ACTION_CANCEL clears the
	 * filter. Each button registered here therefore needs a top drawable.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:  {
				Button b = (Button) v;
				Drawable[] drawables = b.getCompoundDrawables();
				Drawable image = drawables[1];
				image.setColorFilter(-8750470, PorterDuff.Mode.MULTIPLY);
				v.invalidate();
				onClick(v);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				Button b = (Button) v;
				Drawable[] drawables = b.getCompoundDrawables();
				Drawable image = drawables[1];
				image.clearColorFilter();
				v.invalidate();
				break;
			}
		}
		// Returning true consumes every event, so the View's own click handling never runs for
		// these buttons and each tap triggers onClick once, from the ACTION_DOWN case.
		return true;
	}
}
