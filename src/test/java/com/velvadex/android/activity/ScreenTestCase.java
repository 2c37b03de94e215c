package com.velvadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;
import com.velvadex.android.version.VersionChecker;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the screen tests: the server stand-in, a fresh user store, the home screen and
 * the screens it opens.
 */
public abstract class ScreenTestCase {
	protected StubServer server;
	protected long userId;

	@Before
	public void startServer() {
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		MMFApplication.mowebEndpoint = server.getMowebEndpoint();
		// the user store outlives the application of an earlier test
		UserInfo.releaseInstance();
		UserInfo.init();
	}

	@After
	public void stopServer() {
		server.stop();
		MMFApplication.apiEndpoint = null;
		MMFApplication.mowebEndpoint = null;
	}

	protected void logIn() {
		userId = server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setUserId(String.valueOf(userId));
		UserInfo.setIsLoggedIn(true);
	}

	protected Dashboard launchDashboard() {
		ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class);
		new VersionChecker(controller.get()).setVersionStatusUrlOverride(server.getVersionStatusUrl());
		return controller.setup().get();
	}

	/** Checks that the activity started the given screen last, and shows it. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The position of the list row whose title is the given text. */
	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvMmfItem);
			if (text != null && title.equals(text.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the list row whose title is the given text. */
	protected static void clickRow(Activity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.lvList);
		int i = position(list, title);
		((MmfListAdapter) list.getAdapter()).onItemClick(list, list.getAdapter().getView(i, null, list), i, i);
	}

	/** The extra text of the list row whose title is the given text. */
	protected static String rowExtra(Activity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.lvList);
		View row = list.getAdapter().getView(position(list, title), null, list);
		return ((TextView) row.findViewById(R.id.tvMmfItemButtonExtra)).getText().toString();
	}

	/** The dialog that the screen shows under the given fragment tag. */
	protected static AlertDialog dialog(FragmentActivity screen, String tag) {
		screen.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	protected static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work of the app's background threads). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
