/*
 * Lists the user's own routes for the route type of the saved workout activity. setupViews starts
 * a GetRoutes request on the NetworkThread with the RouteMode from the intent. onComplete adds one
 * button per route, showing its name and distance, plus a message row for a failure or an empty
 * result. The pending request is kept so that onDestroy can cancel it if the screen closes first.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemText;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.api.ApiRequest;
import com.velvadex.android.api.MMFAPIRoutes;
import com.velvadex.android.api.data.RouteInfo;
import com.velvadex.android.api.data.RoutesInfo;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.workouts.WorkoutManager;
import com.velvadex.android.thread.NetworkThread;

/**
 * The user's routes for the saved activity type, loaded from the server for the screen's mode.
 */
public class Routes extends MMFActivityWithAds implements ApiRequest.OnCompleteListener
{
	/** Where the routes screen was opened from; sent to the server as "mode". */
	public enum RouteMode
	{
		/**
		 * HOME is the only mode; its string is what the request sends.
		 */
		HOME("home");

		private final String modeString;

		private RouteMode(String modeString)
		{
			this.modeString = modeString;
		}

		public String getModeString()
		{
			return modeString;
		}
	}

	private static final String MODE_KEY = "routeMode";

	private MmfListAdapter adapter;
	private ApiRequest.MMFAPIRequestChain request;

	public static void show(RouteMode mode, int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, Routes.class);
		intent.putExtra(MODE_KEY, mode);
		caller.startActivityForResult(intent, requestCode);
	}

	public Routes()
	{
		super(R.layout.screenlist, R.string.routes);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 2);
		WorkoutManager.ensureSavedWorkoutActivityForRoutes();
		int routeType = WorkoutManager.getSavedWorkoutActivity().getRouteTypeId();
		// The enum comes back as the serializable extra that show put; with no extra it is null.
		RouteMode mode = (RouteMode) getIntent().getSerializableExtra(MODE_KEY);
		request = NetworkThread.getInstance().execute(this,
				new MMFAPIRoutes.GetRoutes(this, null, null, routeType, MMFAPIRoutes.RouteFilter.MY_ROUTES, mode, null), this, null, true);
	}

	@Override
	public void onComplete(ApiRequest.MMFAPIRequestChain chain, ApiRequest.MMFAPIResponse response)
	{
		// Cleared first so that onDestroy does not cancel a request that has already finished.
		request = null;
		RoutesInfo routes = (RoutesInfo) response.getData();
		for (RouteInfo route : routes.getRoutes())
			adapter.addItem(new MmfItemButton<RouteInfo>(this, route.getRouteName(), new DistanceFormat().format(Utils.milesToMeters((double) route.distance))));
		// A failed request gives a count of -1 and its message.
		if (routes.getCount() < 0)
			adapter.addItem(new MmfItemText(this, routes.getMessage()));
		else if (routes.getCount() == 0)
			adapter.addItem(new MmfItemText(this, getString(R.string.noRoutes)));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		if (request != null)
			request.cancelRequest();
		super.onDestroy();
	}
}
