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
import com.velvadex.android.server.StubServer;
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
 * The start command and the launch test (A1): starts the server stand-in, points the app at it,
 * launches the manifest's launcher intent and prints the texts of the home screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void launcherShowsDashboard() throws Exception {
		StubServer server = StubServer.start();
		try {
			MMFApplication.apiEndpoint = server.getApiEndpoint();
			MMFApplication.mowebEndpoint = server.getMowebEndpoint();

			Context context = RuntimeEnvironment.getApplication();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
			Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher);
			new VersionChecker((MMFBaseActivity) controller.get()).setVersionStatusUrlOverride(server.getVersionStatusUrl());
			Activity activity = controller.setup().get();

			assertTrue(activity instanceof Dashboard);
			List<String> texts = new ArrayList<String>();
			collectButtonTexts(activity.getWindow().getDecorView(), texts);
			for (String text : texts) {
				System.out.println(text);
			}
			assertFalse(texts.isEmpty());
			assertFalse(activity.isFinishing());
		} finally {
			server.stop();
			MMFApplication.apiEndpoint = null;
			MMFApplication.mowebEndpoint = null;
		}
	}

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
