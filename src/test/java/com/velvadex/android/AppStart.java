/*
 * Launches the manifest's launcher activity under Robolectric, with the app's API, web and NTP
 * endpoints pointed at a local server and NTP responder. It then checks that the home screen came
 * up, prints the texts of its visible buttons, and waits for the start-up clock sync to reach the
 * responder. The endpoints are static fields on MMFApplication. They are set before launch and
 * reset in finally, so no later test sees them.
 */
package com.velvadex.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvadex.android.activity.Dashboard;
import com.velvadex.android.activity.core.MMFBaseActivity;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.server.NtpResponder;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.time.NtpSystemTime;
import com.velvadex.android.version.VersionChecker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command and the launch test: starts the server and NTP stand-ins, points the app at
 * them, launches the manifest's launcher intent, prints the texts of the home screen's buttons and
 * checks the start-up clock sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void launcherShowsDashboard() throws Exception {
		StubServer server = StubServer.start();
		NtpResponder ntp = NtpResponder.start();
		// Stopping both servers and clearing the endpoints happens in finally, so a failed assert
		// still leaves nothing running and no endpoint pointing at a stopped server.
		try {
			MMFApplication.apiEndpoint = server.getApiEndpoint();
			MMFApplication.mowebEndpoint = server.getMowebEndpoint();
			MMFApplication.ntpServer = ntp.getAddress();

			Context context = RuntimeEnvironment.getApplication();
			// The activity is resolved from the MAIN/LAUNCHER intent rather than named, so the
			// test follows whatever the manifest declares as the launcher.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
			Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher);
			// The override is set on the created but not yet set-up activity, so it is in place
			// before setup() runs create, start and resume.
			new VersionChecker((MMFBaseActivity) controller.get()).setVersionStatusUrlOverride(server.getVersionStatusUrl());
			// Taken just before setup as the lower bound for the synced time checked at the end.
			long launched = System.currentTimeMillis();
			Activity activity = controller.setup().get();

			assertTrue(activity instanceof Dashboard);
			List<String> texts = new ArrayList<String>();
			// Starting at the decor view takes in buttons anywhere in the window, not only in the
			// content layout.
			collectButtonTexts(activity.getWindow().getDecorView(), texts);
			for (String text : texts) {
				System.out.println(text);
			}
			assertFalse(texts.isEmpty());
			assertFalse(activity.isFinishing());

			// the Dashboard's start-up clock sync reaches the NTP responder
			for (int i = 0; i < 250 && !NtpSystemTime.getInstance().hasNtpTime(); i++) {
				// Waits at most 250 × 20 ms, about 5 s, for the sync before the assert below
				// fails.
				Thread.sleep(20);
			}
			assertTrue(NtpSystemTime.getInstance().hasNtpTime());
			// Robolectric's elapsed-time clock stands still, so the app's time stays at this machine's clock at the sync
			long synced = NtpSystemTime.getInstance().currentTimeMillis();
			// The synced time must fall between the launch time and now, with 1000 ms of slack on
			// each side.
			assertTrue(synced >= launched - 1000 && synced <= System.currentTimeMillis() + 1000);
		} finally {
			server.stop();
			ntp.stop();
			MMFApplication.apiEndpoint = null;
			MMFApplication.mowebEndpoint = null;
			// Each of these static endpoints is reset so that later tests do not inherit it.
			MMFApplication.ntpServer = null;
		}
	}

	/**
	 * Depth-first walk in child order. A view that is not VISIBLE is skipped together with its
	 * whole subtree, and a Button's text is taken without descending into it.
	 */
	private static void collectButtonTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			texts.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectButtonTexts(group.getChildAt(i), texts);
			}
		}
	}
}
