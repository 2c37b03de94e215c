/*
 * Builds one list of settings rows in setupViews, each wired to a listener that saves its change
 * at once. Units, tire size, auto-pause and per-provider posting go to UserInfo or TireSize. Voice
 * feedback lives in VoiceSettings and FeedbackSettings fields loaded once and saved through
 * VoiceSettingsDao. Sensor toggles connect or disconnect hardware, and a Bluetooth heart-rate
 * strap is first picked from the paired devices. Button rows carry an Integer row id, and the
 * shared onClick dispatches on it to the feedback dialogs or to the pending-workouts and
 * live-tracking screens.
 */
package com.velvadex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvadex.android.R;
import com.velvadex.android.activity.components.MmfItemButton;
import com.velvadex.android.activity.components.MmfItemRadioList;
import com.velvadex.android.activity.components.MmfItemSettingsGroup;
import com.velvadex.android.activity.components.MmfItemToggleButton;
import com.velvadex.android.activity.components.MmfListAdapter;
import com.velvadex.android.activity.core.MMFActivityWithAds;
import com.velvadex.android.activity.dialog.FeedbackDistanceDialog;
import com.velvadex.android.activity.dialog.FeedbackDurationDialog;
import com.velvadex.android.activity.format.DistanceFormat;
import com.velvadex.android.activity.format.DurationFormat;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.SensorDataManager;
import com.velvadex.android.common.TireSize;
import com.velvadex.android.common.Utils;
import com.velvadex.android.dal.settings.voice.FeedbackSettings;
import com.velvadex.android.dal.settings.voice.FeedbackType;
import com.velvadex.android.dal.settings.voice.VoiceSettings;
import com.velvadex.android.dal.settings.voice.VoiceSettingsDao;
import com.velvadex.android.sensor.HwSensor;
import com.velvadex.android.sensor.HwSensorController;
import com.velvadex.android.sensor.HwSensorEnum;
import com.velvadex.android.sensor.btle.BtleSensorHeartRate;
import com.velvadex.android.socialutils.SocialProviderFactory;
import com.velvadex.android.storage.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: units, tire size, auto-pause, posts during workouts, voice feedback, sensors, pending workouts and live tracking.
 */
public class Settings extends MMFActivityWithAds implements MmfItemButton.OnClickListener<Integer>
{
	// Button rows, handed to the rows as their data
	private static final int ROW_FEEDBACK_DISTANCE = 0;
	/**
	 * The ids must stay distinct, because onClick switches on them; an unmatched id does nothing.
	 */
	private static final int ROW_FEEDBACK_DURATION = 1;
	private static final int ROW_PENDING = 2;
	private static final int ROW_LIVE = 3;

	/**
	 * voiceSettings and feedbackSettings are loaded once in setupViews, edited in place by the
	 * listeners, and saved through this DAO; feedbackSettings is taken from voiceSettings.
	 */
	private VoiceSettingsDao voiceSettingsDao;
	private VoiceSettings voiceSettings;
	private FeedbackSettings feedbackSettings;
	/**
	 * Kept so that updateFeedbackRows can rewrite their side text after a units or feedback
	 * change.
	 */
	private MmfItemButton<Integer> feedbackDistanceRow;
	private MmfItemButton<Integer> feedbackDurationRow;

	public static void show(int requestCode, Activity caller)
	{
		Intent intent = new Intent(caller, Settings.class);
		caller.startActivityForResult(intent, requestCode);
	}

	public Settings()
	{
		super(R.layout.screenlist, R.string.settings);
	}

	@Override
	public void setupViews(Bundle savedInstanceState)
	{
		setBannerAd(Branding.getAdSiteId(AD_KEY.SETTINGS));

		voiceSettingsDao = new VoiceSettingsDao();
		voiceSettings = voiceSettingsDao.getVoiceSettings();
		feedbackSettings = voiceSettings.getFeedbackSettings();
		// Refreshed before any feedback row reads its type or goals.
		voiceSettingsDao.refresh(feedbackSettings);

		MmfListAdapter adapter = new MmfListAdapter(this, (ListView) findViewById(R.id.lvList), 4);
		String[] units = { getString(R.string.unitsEnglish), getString(R.string.unitsMetric) };
		// Index 0 is English and 1 is metric, both in this array and in the saved string. The
		// feedback rows are reformatted because their distance text is formatted again under the
		// new units.
		adapter.addItem(new MmfItemRadioList(this, getString(R.string.units), units, UserInfo.isEnglishUnits() ? 0 : 1, new MmfItemRadioList.OnClickListener()
		{
			@Override
			public void onClick(int selected)
			{
				UserInfo.setMeasurementUnits(selected == 0 ? "english" : "metric");
				updateFeedbackRows();
			}
		}));
		adapter.addItem(new MmfItemRadioList(this, getString(R.string.tireSize), TireSize.getTireSizes(), TireSize.getSelectedTire(), new MmfItemRadioList.OnClickListener()
		{
			@Override
			public void onClick(int selected)
			{
				TireSize.saveTireSize(selected);
			}
		}));

		adapter.addItem(new MmfItemToggleButton(this, getString(R.string.autoPause), UserInfo.getUserInfoDataBoolean("useAutoPause"), new MmfItemToggleButton.OnToggleListener()
		{
			@Override
			public void onToggle(View v, boolean status)
			{
				UserInfo.setUserInfoDataBoolean("useAutoPause", status);
			}
		}));
		// One toggle per social provider. Each listener captures its own final provider, so
		// flipping a row saves only that provider's setting.
		for (final SocialProviderFactory.Provider provider : SocialProviderFactory.Provider.values())
		{
			adapter.addItem(new MmfItemToggleButton(this, getString(R.string.postDuringWorkout, provider.name().toLowerCase()), UserInfo.getSocialPostOnInterval(provider, true), new MmfItemToggleButton.OnToggleListener()
			{
				@Override
				public void onToggle(View v, boolean status)
				{
					UserInfo.setSocialPostOnInterval(provider, status);
				}
			}));
		}

		adapter.addItem(new MmfItemSettingsGroup(this, R.string.voiceFeedback));
		adapter.addItem(new MmfItemToggleButton(this, getString(R.string.voiceFeedbackOn), voiceSettings.getFeedbackEnabled(), new MmfItemToggleButton.OnToggleListener()
		{
			@Override
			public void onToggle(View v, boolean status)
			{
				voiceSettings.setFeedbackEnabled(status);
				voiceSettingsDao.save(voiceSettings);
			}
		}));
		// Both rows start with no side text; updateFeedbackRows fills the one for the current type
		// right after they are added.
		feedbackDistanceRow = new MmfItemButton<Integer>(this, getString(R.string.feedbackEveryDistance), null, true, ROW_FEEDBACK_DISTANCE, this);
		feedbackDurationRow = new MmfItemButton<Integer>(this, getString(R.string.feedbackEveryDuration), null, true, ROW_FEEDBACK_DURATION, this);
		adapter.addItem(feedbackDistanceRow);
		adapter.addItem(feedbackDurationRow);
		updateFeedbackRows();

		adapter.addItem(new MmfItemSettingsGroup(this, R.string.sensors));
		for (final HwSensorEnum sensorEnum : HwSensorEnum.values())
		{
			// The row is built in the same expression as its listener, so a plain local could not
			// be named inside it. A one-element array lets the listener reach its own row.
			final MmfItemToggleButton[] row = new MmfItemToggleButton[1];
			row[0] = new MmfItemToggleButton(this, sensorEnum.getName(), HwSensorController.isSensorActive(sensorEnum.getId()), new MmfItemToggleButton.OnToggleListener()
			{
				@Override
				public void onToggle(View v, boolean status)
				{
					connectSensor(sensorEnum.getId(), status, row[0]);
				}
			});
			adapter.addItem(row[0]);
		}

		adapter.addItem(new MmfItemButton<Integer>(this, getString(R.string.pendingWorkouts), null, true, ROW_PENDING, this));
		adapter.addItem(new MmfItemButton<Integer>(this, getString(R.string.liveTracking), null, true, ROW_LIVE, this));
		adapter.notifyDataSetChanged();
	}

	/**
	 * When turning on, only a BtleSensorHeartRate gets a device list, taken from the default
	 * adapter's bonded devices. With devices, the user's pick is set on the HeartRateMonitor
	 * before the sensor starts; with none, a non-null sensor starts directly. Turning off
	 * disconnects by id.
	 */
	private void connectSensor(final int id, boolean connect, final MmfItemToggleButton row)
	{
		if (connect)
		{
			final HwSensor sensor = HwSensorController.getSensor(id, this);
			final List<BluetoothDevice> paired = new ArrayList<BluetoothDevice>();
			if (sensor instanceof BtleSensorHeartRate)
				paired.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
			if (!paired.isEmpty())
			{
				// A Bluetooth strap is chosen among the paired devices before it connects, as
				// HwSensorController.deserializeSensor sets the saved one; cancel leaves it off.
				String[] names = new String[paired.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = Utils.isEmpty(paired.get(i).getName()) ? paired.get(i).getAddress() : paired.get(i).getName();
				new AlertDialog.Builder(this).setTitle(R.string.sensorNameHeartRate).setItems(names, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The monitor is initialized with this screen and given the picked device
						// before startSensor, so the connection uses that device.
						BtleSensorHeartRate.HeartRateMonitor.getInstance().initialize(Settings.this);
						BtleSensorHeartRate.HeartRateMonitor.getInstance().setDevice(paired.get(which));
						startSensor(sensor);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancelling fires the cancel listener below, so the Cancel button and a
						// back press take the same path.
						dialog.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// never started, so it is only dropped
						HwSensorController.getActiveSensorsIds().remove(id);
						// The toggle goes back off so that it matches the sensor, which never
						// connected.
						row.setChecked(false);
					}
				}).show();
			}
			else if (sensor != null)
				startSensor(sensor);
		}
		else
			HwSensorController.disconnectSensor(id);
	}

	private void startSensor(HwSensor sensor)
	{
		// The sensor reports to the data manager, which starts it once its radio is ready.
		sensor.setFeedbackListener(SensorDataManager.getInstance());
		HwSensorController.getInstance().connectSensor(sensor.getId(), this);
	}

	/** The chosen feedback period shows on its row; the other row is blank. */
	private void updateFeedbackRows()
	{
		// Only the active type shows a value. For example, DISTANCE fills the distance row and
		// blanks the duration row, and any other type does the reverse.
		boolean byDistance = feedbackSettings.getType() == FeedbackType.DISTANCE;
		feedbackDistanceRow.setExtraText(byDistance ? new DistanceFormat().format(feedbackSettings.getGoalDistanceMeters()) : null);
		feedbackDurationRow.setExtraText(byDistance ? null : new DurationFormat().format(feedbackSettings.getGoalDurationSec()));
	}

	@Override
	public boolean onClick(View v, Integer row)
	{
		// Each button row was built with one of the ROW_ constants as its data, so unboxing for
		// this switch always has a value.
		switch (row)
		{
			case ROW_FEEDBACK_DISTANCE:
				// Confirming a distance also sets the type to DISTANCE, and the duration branch
				// sets DURATION, so the last dialog confirmed decides the type.
				FeedbackDistanceDialog distanceDialog = new FeedbackDistanceDialog();
				distanceDialog.setListener(new FeedbackDistanceDialog.FeedbackDistanceDialogListener()
				{
					@Override
					public void onResult(double distance)
					{
						feedbackSettings.setType(FeedbackType.DISTANCE);
						feedbackSettings.setGoalDistanceMeters(distance);
						saveFeedbackSettings();
					}
				});
				distanceDialog.show(getSupportFragmentManager(), "FeedbackDistanceDialog");
				break;
			case ROW_FEEDBACK_DURATION:
				FeedbackDurationDialog durationDialog = new FeedbackDurationDialog();
				durationDialog.setListener(new FeedbackDurationDialog.FeedbackDurationDialogListener()
				{
					@Override
					public void onResult(int duration)
					{
						feedbackSettings.setType(FeedbackType.DURATION);
						feedbackSettings.setGoalDurationSec(duration);
						saveFeedbackSettings();
					}
				});
				durationDialog.show(getSupportFragmentManager(), "FeedbackDurationDialog");
				break;
			case ROW_PENDING:
				// Both sub-screens are opened with request code 0, and this class handles no
				// result from them.
				PendingWorkouts.show(0, this);
				break;
			case ROW_LIVE:
				LiveSettings.show(0, this);
				break;
		}
		return true;
	}

	private void saveFeedbackSettings()
	{
		// Saves first and then redraws, so the rows show what was stored.
		voiceSettingsDao.save(feedbackSettings);
		updateFeedbackRows();
	}
}
