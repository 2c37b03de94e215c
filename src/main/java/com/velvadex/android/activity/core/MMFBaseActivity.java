/*
 * onCreate applies the constructor's layout and title before calling setupViews, so subclasses can
 * find their views there. onResume and onPause track whether the screen is showing.
 * showDialogNowOrOnResume uses that flag to show a dialog at once or to queue it until the next
 * onResume. Each time the menu is created it offers either log out or log in, depending on the
 * current login state.
 */
package com.velvadex.android.activity.core;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.velvadex.android.R;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.storage.UserInfo;

/**
 * Base of every screen: sets the layout and title given to the constructor, then calls
 * setupViews. Adds the common options menu; a screen other than the Dashboard answers those items
 * by finishing with the result code the Dashboard acts on (3 record, 5 log in again, 6 quit).
 */
public abstract class MMFBaseActivity extends SherlockFragmentActivity {

	private static final int MENU_QUIT = 0xFA000001;
	private static final int MENU_WORKOUT_SETUP = 0xFA000003;
	private static final int MENU_LOGIN = 0xFA000004;
	private static final int MENU_LOGOUT = 0xFA000005;

	private final int layoutResId;
	private final int titleResId;
	private boolean visible;
	/**
	 * Dialogs requested while paused, shown in the order they were queued on the next onResume.
	 */
	private final List<Dialog> dialogsOnResume = new ArrayList<Dialog>();

	protected MMFBaseActivity(int layoutResId, int titleResId) {
		this.layoutResId = layoutResId;
		this.titleResId = titleResId;
	}

	public abstract void setupViews(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews, which finds views in it.
		setContentView(layoutResId);
		setTitle(titleResId);
		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		for (Dialog dialog : dialogsOnResume)
			dialog.show();
		// Cleared after showing, so each queued dialog is shown only once.
		dialogsOnResume.clear();
	}

	@Override
	protected void onPause() {
		// Cleared before the superclass pause, so a dialog requested from now on is queued rather
		// than shown on a pausing screen.
		visible = false;
		super.onPause();
	}

	/** True between onResume and onPause. */
	public boolean isVisible() {
		return visible;
	}

	public void showDialogNowOrOnResume(Dialog dialog) {
		if (visible)
			dialog.show();
		else
			dialogsOnResume.add(dialog);
	}

	public void trackActionEvent(String action) {
		EasyTracker.getTracker().sendEvent("Feature", action, MMFApplication.getTrackingInfo(), 0L);
	}

	protected void doQuitWithToast() {
		Toast.makeText(this, getString(R.string.quitting), Toast.LENGTH_SHORT).show();
		((MMFApplication) getApplication()).exitApplication();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_WORKOUT_SETUP, Menu.NONE, R.string.menuWorkoutSetup);
		if (UserInfo.getIsLoggedIn())
			menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.menuLogout);
		else
			menu.add(Menu.NONE, MENU_LOGIN, Menu.NONE, R.string.menuLogin);
		menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, R.string.menuQuit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int resultCode;
		switch (item.getItemId()) {
			case MENU_WORKOUT_SETUP:
				resultCode = 3;
				break;
			case MENU_LOGIN:
			// Log in and log out share one result code; the menu offers only one of them at a
			// time.
			case MENU_LOGOUT:
				resultCode = 5;
				break;
			case MENU_QUIT:
				resultCode = 6;
				break;
			default:
				// Ids this menu did not add fall through to the superclass.
				return super.onOptionsItemSelected(item);
		}
		// The result is set before finish so the calling screen receives it.
		setResult(resultCode);
		finish();
		return true;
	}
}
