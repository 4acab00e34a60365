/*
 * Fragment that discovers Bluetooth devices whose name contains "COM-DEX" and lists them so the
 * user can pick one to connect to. scanLeDevice(true) starts a loop: startScanningTimer starts an
 * LE scan 100 ms later, startUpdateIDexListTimer stops it after 3 seconds and turns the collected
 * results into add, remove and disable messages for the main-thread handlers, then restarts the
 * loop while mIsRunning is true. Scan callbacks only fill the adapter's temporary list under its
 * lock, and the update task drains that list. Two receivers, registered in onResume and
 * unregistered in onPause, stop or restart the loop on Bluetooth adapter and device connection
 * events. Holding the help text switches the stored connection mode and replaces this fragment; a
 * short tap opens a help dialog.
 */
package com.dornevia.comdex.scanner;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.BaseFragment;
import com.dornevia.comdex.ComDexApplication;
import com.dornevia.comdex.NeedHelpConnectionDialogFragment;
import com.dornevia.comdex.NeedHelpDialogFragment;
import com.dornevia.comdex.R;
import com.dornevia.comdex.adapter.IDexDeviceAdapter;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.ConnectionMode;
import com.dornevia.comdex.model.Constants;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class SearchIDexInBlueModeFragment extends BaseFragment
{
	private static final String TAG = "SearchBlueModeFragment";
	/**
	 * A device is treated as a target only when its name contains this case-sensitive substring;
	 * see isComdexDevice.
	 */
	private static final String COM_DEX = "COM-DEX";

	private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";
	/**
	 * Looked up by tag so that an already showing help dialog is not shown a second time, and so
	 * cancelNeedHelpTimer can find and dismiss it.
	 */
	private static final String NEED_HELP_DIALOG_TAG = "NEED_HELP_DIALOG";

	/**
	 * UI
	 */
	private ListView idexListView;
	/**
	 * Besides the rows it shows, the adapter holds a temporary list that scan callbacks fill
	 * between list updates.
	 */
	private IDexDeviceAdapter idexDeviceAdapter;
	private LinearLayout text_layout;
	private TextView need_help_txt;

	/**
	 * Bluetooth
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set to null when Bluetooth turns off; every scan start and stop checks it first, and
	 * onStart, STATE_ON and onActivityResult fetch it again.
	 */
	private BluetoothLeScannerCompat mBluetoothLeScanner;

	/**
	 * Activity reference
	 */
	private Activity mActivity;

	/**
	 * Created with the default constructor, so the press runnables run on the looper of the thread
	 * that builds the fragment.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each timer is a one-task executor that exists only while its task is pending; null means
	 * none is pending, and the tasks reset their own field to null when they run.
	 */
	private ScheduledThreadPoolExecutor needHelpTimer = null;
	private ScheduledThreadPoolExecutor scanningTimer = null;
	private ScheduledThreadPoolExecutor updateIDexListTimer = null;

	/**
	 * Keeps a second enable request from launching while one is open; onActivityResult clears it.
	 */
	private boolean isOpenBluetoothRequestDialog = false;

	/**
	 * Set on each touch down and cleared by the long-press runnable, so the release that ends a
	 * long press does not also open the help dialog.
	 */
	private boolean fireShortEvent = true;

	/**
	 * While false, scan results stop the scan and the update task does not restart the loop;
	 * onPause and a device selection clear it, while onResume and CONNECTION_CLOSED set it again.
	 */
	private boolean mIsRunning = true;

	/**
	 * Short press, posted 100 ms after release: logs a select-content analytics event and shows
	 * the connection help dialog, skipped when the fragment has no activity.
	 */
	private Runnable mShortPressed = new Runnable()
	{
		public void run()
		{
			if (mActivity != null)
			{
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
				params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
				FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

				DialogFragment dialog = new NeedHelpConnectionDialogFragment();
				dialog.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
			}
		}
	};

	/**
	 * Long press, run after the text is held for 10 seconds: flips the stored mode between BLUE
	 * and GREEN, puts the matching search fragment into the shared container and stores the new
	 * mode id.
	 */
	private Runnable mLongPressed = new Runnable()
	{
		public void run()
		{
			fireShortEvent = false;
			if (mActivity != null)
			{
				((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
			}
			SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
			// With no saved mode the id defaults to 0, resolved by getConnectionModeById; a mode
			// other than BLUE or GREEN skips both branches and the same id is written back.
			int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
			ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
			if (ConnectionMode.BLUE == connectionMode)
			{
				connectionMode = ConnectionMode.GREEN;
				need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

				FragmentTransaction transaction = ((android.support.v4.app.FragmentActivity) mActivity)
						.getSupportFragmentManager().beginTransaction();

				android.support.v4.app.Fragment searchIDexFragment = null;
				// API 21 and above get the Lollipop variant of the green search fragment.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					searchIDexFragment = new SearchIDexInGreenModeLollipopFragment1();
				}
				else
				{
					searchIDexFragment = new SearchIDexInGreenModeFragment();
				}
				// Replacing this fragment pauses it, and onPause then stops the scan loop and
				// unregisters both receivers.
				transaction.replace(R.id.search_content_frame, searchIDexFragment);
				transaction.commit();
				FirebaseAnalytics.getInstance(getContext()).setUserProperty(
						Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);
			}
			else if (ConnectionMode.GREEN == connectionMode)
			{
				connectionMode = ConnectionMode.BLUE;
				need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

				FragmentTransaction transaction = ((android.support.v4.app.FragmentActivity) mActivity)
						.getSupportFragmentManager().beginTransaction();
				android.support.v4.app.Fragment searchIDexFragment = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					searchIDexFragment = new SearchIDexInBlueModeLollipopFragment1();
				}
				else
				{
					// Below API 21 blue mode is a fresh instance of this same class, so the screen
					// restarts with an empty list.
					searchIDexFragment = new SearchIDexInBlueModeFragment();
				}
				transaction.replace(R.id.search_content_frame, searchIDexFragment);
				transaction.commit();
				FirebaseAnalytics.getInstance(getContext()).setUserProperty(
						Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
			}
			// The mode is saved after the transaction is committed; the new fragment reads it in
			// onCreateView to colour its help text.
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
			edit.apply();

		}
	};

	/**
	 * Greys out the row of a device missing from the last scan window but still classic-connected.
	 * The adapter position minus the first visible position gives the child index among visible
	 * rows, e.g. position 5 with row 3 first on screen gives child 2; a row off screen gives null
	 * and is left alone.
	 */
	private Handler mDisableDeviceHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;

			int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
			View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());

			if (item_view != null)
			{
				item_view.setEnabled(false);
			}
		}
	};

	/**
	 * Runs the removal on the handler's looper, because the update task that sends it runs on an
	 * executor thread.
	 */
	private Handler mRemoveDeviceHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
			idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
		}
	};

	/**
	 * Adds a device not yet listed; for a listed device it re-enables its visible row and cancels
	 * the help timer, which also dismisses an open help dialog.
	 */
	private Handler mAddDeviceHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
			if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice))
			{
				idexDeviceAdapter.addDevice(bluetoothComDexDevice);
			}
			else
			{
				int position = idexDeviceAdapter.getPosition(bluetoothComDexDevice);
				View item_view = idexListView.getChildAt(position - idexListView.getFirstVisiblePosition());

				if (item_view != null)
				{
					item_view.setEnabled(true);

					cancelNeedHelpTimer();
				}
			}
		}
	};

	private Handler mNeedHelpTimerHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (idexDeviceAdapter.getCount() == 0)
			{
				startNeedHelpTimer();
			}
		}
	};

	// Device scan callback.
	private ScanCallback mScanCallback = new ScanCallback()
	{

		// Only records matches in the temporary list; the 3-second update task decides what the
		// list shows, so results never touch views from here.
		public void onScanResult(int callbackType, ScanResult result)
		{
			Log.d(TAG, "onScanResult: --------------");

			if (mIsRunning)
			{
				BluetoothDevice device = result.getDevice();
				Log.d(TAG, "onScanResult: " + device.getName());

				if (isComdexDevice(device))
				{
					List<ComDexDevice> temporaryDevices = idexDeviceAdapter.getTemporaryDevices();
					ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
					// The update timer's thread copies and clears this list under the same lock.
					synchronized (temporaryDevices)
					{
						if(!temporaryDevices.contains(bluetoothComDexDevice)){
							temporaryDevices.add(bluetoothComDexDevice);
						}
					}
				}
			}
			else
			{
				// A scan already running when mIsRunning is cleared can still deliver results, so
				// the first such result stops it.
				if(mBluetoothLeScanner != null){
					Log.d(TAG, "STOP SCANNING");
					mBluetoothLeScanner.stopScan(mScanCallback);
				}
			}
		}

		public void onBatchScanResults(List<ScanResult> results)
		{
			// Batch results are only logged and never reach the list.
			Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
		}

		public void onScanFailed(int errorCode)
		{
			Log.w(TAG, "LE Scan Failed: " + errorCode);
		}
	};

	/**
	 * This function will listen for IDeX Device connections changes and it will do proper actions on the UI
	 */
	private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// A GATT connect stops the loop, application state changes stop or resume it, and
			// headset-profile changes add or remove classic-connected devices directly.
			final String action = intent.getAction();

			if (ComDexManager.ACTION_GATT_CONNECT.equals(action))
			{
				scanLeDevice(false);
			}
			else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action))
			{
				final ApplicationState state = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);

				switch (state)
				{
					case REEDY_TO_USE:

						Log.i(TAG, "DEVICE:REEDY_TO_USE");
						ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
						if (connectedDevice != null)
						{
							cancelNeedHelpTimer();
						}
						break;

					case START_CONNECTING:

						Log.i(TAG, "DEVICE:START_CONNECTING");
						ComDexDevice targetDevice = ComDexManager.getConnectedComDexDevice();
						ApplicationState applicationState = ComDexManager.getApplicationState();
						// The loop stops here only if the manager still reports CONNECTION_CLOSED
						// and the adapter is on; in every case a known target device cancels the
						// help timer.
						if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled())
						{
							scanLeDevice(false);
						}
						if (targetDevice != null)
						{
							cancelNeedHelpTimer();
						}
						break;

					// Scanning resumes as soon as the device connection is closed. As in
					// onResume, the scan loop runs again.
					case CONNECTION_CLOSED:

						Log.i(TAG, "DEVICE:CONNECTION_CLOSED");
						mIsRunning = true;
						scanLeDevice(true);
						break;

					default:
						break;
				}
			}
			else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				// A missing state extra gives -1 and falls to the default branch.
				int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
				switch (state)
				{
					case BluetoothA2dp.STATE_DISCONNECTED:
						Log.i(TAG, "HEADSET PROFILE:STATE DISCONNECTING");
						// A missing device extra makes getName throw; the catch then clears the
						// whole list instead of removing one entry.
						try
						{
							BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							String name = device.getName();
							String address = device.getAddress();
							if (isComdexDevice(device))
							{
								ComDexDevice bluetoothComDexDevice = new ComDexDevice(name, address);
								mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
							}
						}
						catch (Exception e)
						{
							Log.i(TAG, "Device information are not acceptable");
							idexDeviceAdapter.clear();
						}
						break;
					case BluetoothA2dp.STATE_CONNECTED:
						Log.i(TAG, "HEADSET PROFILE:STATE CONNECTED");
						// get device from event and add it if it is a COM-DEX device
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						Log.d(TAG, device.getName() + "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());
						if (isComdexDevice(device))
						{
							ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
							// Goes through mAddDeviceHandler so a device already listed is
							// re-enabled rather than added twice.
							mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
						}
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * This function will listen for Bluetooth connections changes and it will do proper actions on the UI
	 */
	private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state)
				{
					case BluetoothAdapter.STATE_OFF:

						// By STATE_OFF the adapter reports disabled, so scanLeDevice(false) skips
						// its cancel branch; nulling the scanner makes any pending timer task skip
						// starting a new scan.
						Log.i(TAG, "BLUETOOTH:STATE OFF");
						scanLeDevice(false);
						mBluetoothLeScanner = null;
						idexDeviceAdapter.clear();
						openBluetoothRequestDialog();
						break;

					case BluetoothAdapter.STATE_ON:

						Log.i(TAG, "BLUETOOTH:STATE ON");
						// A fresh scanner is fetched because STATE_OFF discarded the old one;
						// scanning resumes only when no connection is open.
						mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
						ApplicationState applicationState = ComDexManager.getApplicationState();
						if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled())
						{
							scanLeDevice(true);
						}
						break;

					default:
						break;
				}
			}
		}
	};

	/**
	 * Set up Intent Filters to handle events on the UI that are changing from the connections
	 *
	 * @return The new intent filter
	 */
	private static IntentFilter makeDeviceConnectionStateFilter()
	{
		// Registered in onResume, together with the Bluetooth adapter filter below, on the
		// application context.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
		intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Set up Intent Filters to handle events on the UI that are changing from the bluetooth connections
	 *
	 * @return The new intent filter
	 */
	private static IntentFilter makeBluetoothConnectionStateFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	private void openNeedHelpDialog(boolean unableConnection)
	{
		// Shows the dialog only if no dialog with this tag is attached and the fragment is
		// running; the flag is passed under EXTRA_CHANGE_MODE.
		Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);

		if (needHelpDialog == null)
		{
			if (mIsRunning)
			{
				DialogFragment dialog = new NeedHelpDialogFragment();
				Bundle args = new Bundle();
				args.putBoolean(Constants.EXTRA_CHANGE_MODE, unableConnection);
				dialog.setArguments(args);
				dialog.show(getHostFragmentManager(), NEED_HELP_DIALOG_TAG);
			}
		}
	}

	/**
	 * Falls back to the activity's support manager when getFragmentManager returns null while the
	 * fragment is still added; returns null if neither is available.
	 */
	public FragmentManager getHostFragmentManager()
	{
		FragmentManager fm = getFragmentManager();
		if (fm == null && mActivity != null && isAdded())
		{
			fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
		}
		return fm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// The scanner is fetched again in onStart and onActivityResult before any scan starts.
		mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();

		View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
		idexListView = (ListView) rootView.findViewById(R.id.idex_list);

		// Blanks the custom action bar title and shows its wave and status area.
		View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
		((TextView) v.findViewById(R.id.title)).setText(R.string.empty);
		((RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout)).setVisibility(View.VISIBLE);

		need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);
		need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Same mode lookup as the long-press runnable; it only sets the help text colour here.
		int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
		ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
		if (ConnectionMode.BLUE == connectionMode)
		{
			need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
		}
		else if (ConnectionMode.GREEN == connectionMode)
		{
			need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
		}

		// setTextSize with one argument uses sp units: 30 sp below API 21, otherwise 20 sp.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			need_help_txt.setTextSize(30);
		}
		else
		{
			need_help_txt.setTextSize(20);
		}

		text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
		// Touch down cancels the help timer and arms the 10-second long press; release cancels a
		// long press not yet run and, if none ran, posts the short press. Releasing after 2
		// seconds opens help; holding 10 seconds switches mode and the release does nothing more.
		// Returning true consumes the down event so the release is delivered here.
		text_layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:

						cancelNeedHelpTimer();

						need_help_txt.setSelected(true);
						fireShortEvent = true;
						handler.postDelayed(mLongPressed, 10000);
						break;

					case MotionEvent.ACTION_UP:

						need_help_txt.setSelected(false);
						handler.removeCallbacks(mLongPressed);
						if (fireShortEvent && mIsRunning)
						{
							handler.postDelayed(mShortPressed, 100);
						}
						break;

					default:
						break;
				}
				return true;
			}
		});

		idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
		idexListView.setAdapter(idexDeviceAdapter);

		idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The scan stops on any tap; a connection starts only when none is open, and
				// clearing mIsRunning keeps the loop from restarting during it.
				scanLeDevice(false);

				ComDexDevice selectedDevice = ((ComDexDevice) parent.getItemAtPosition(position));
				ApplicationState applicationState = ComDexManager.getApplicationState();
				if (ApplicationState.CONNECTION_CLOSED == applicationState)
				{
					mIsRunning = false;
					BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
				}
			}
		});

		LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
		LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);
		// Devices without Bluetooth LE show the disabled notice instead of the help area.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			bluetooth_disabled_layout.setVisibility(View.VISIBLE);
			need_help_layout.setVisibility(View.GONE);
		}
		else
		{
			bluetooth_disabled_layout.setVisibility(View.GONE);
			need_help_layout.setVisibility(View.VISIBLE);
		}

		LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
		demo_mode_layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				// Demo mode stops scanning, records START_DEMO in the manager and broadcasts it;
				// this fragment's own receiver ignores that state.
				scanLeDevice(false);
				ComDexManager.setApplicationState(ApplicationState.START_DEMO);
				sendAppStatusBroadcast(ApplicationState.START_DEMO);
			}
		});

		// Asks for a full-width action bar through a broadcast.
		Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
		intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
		getActivity().sendBroadcast(intent);

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// mActivity stays null for non-activity contexts, and the press runnables and
		// getHostFragmentManager check for that.
		if (context instanceof Activity)
		{
			mActivity = (Activity) context;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// A pending long press is removed so it cannot switch modes after the pause.
		handler.removeCallbacks(mLongPressed);

		// Cleared before the scan is stopped so late scan results and an update task already
		// running do not restart the loop.
		mIsRunning = false;

		scanLeDevice(false);

		// Each unregister matches a registration in onResume on the same application context.
		ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
		ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mIsRunning = true;

		// The list restarts empty and is seeded with paired, classic-connected devices; the scan
		// loop itself is started by onStart and the receivers.
		idexDeviceAdapter.clear();

		ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver, makeBluetoothConnectionStateFilter());
		ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver, makeDeviceConnectionStateFilter());

		checkPairedDevices();
	}

	@Override
	public void onStart()
	{

		super.onStart();

		// With the adapter off the user is asked to enable it, and scanning waits for
		// onActivityResult or STATE_ON; otherwise it starts only with LE support and no open
		// connection.
		if (!mBluetoothAdapter.isEnabled())
		{
			openBluetoothRequestDialog();
		}
		else
		{
			final ApplicationState applicationState = ComDexManager.getApplicationState();
			mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled())
				{
					scanLeDevice(true);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Clearing the flag lets a later STATE_OFF ask again. Both results retry the same scan
		// start, which on a refusal runs only if the adapter reports enabled anyway.
		if (requestCode == Constants.REQUEST_ENABLE_BT)
		{
			isOpenBluetoothRequestDialog = false;
			ApplicationState applicationState = ComDexManager.getApplicationState();
			if (resultCode == Activity.RESULT_OK)
			{
				mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled())
					{
						scanLeDevice(true);
					}
				}
			}
			else
			{
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					if (applicationState == ApplicationState.CONNECTION_CLOSED && mBluetoothAdapter.isEnabled())
					{
						mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
						scanLeDevice(true);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Drops any target fragment reference before state is saved; nothing is written to
		// outState.
		setTargetFragment(null, -1);
	}

	/**
	 * Does nothing when the scanner is null or, from API 23, coarse location is not granted.
	 * Enabling starts the timer loop; disabling, only while the adapter is on, cancels the pending
	 * update, scan start and help timer before stopping the scan.
	 */
	private void scanLeDevice(boolean enable)
	{
		if (mBluetoothLeScanner != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					return;
				}
			}

			if (enable)
			{
				Log.d(TAG, "SCAN ENABLE");
				startScanningTimer();
			}
			else
			{
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				{
					Log.d(TAG, "SCAN DISABLE");
					// The pending update task would itself stop the scan, so once it is cancelled
					// the scan is stopped here.
					cancelUpdateIDexListTimer();
					cancelScanningTimer();
					cancelNeedHelpTimer();

					if (mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled())
					{
						Log.d(TAG, "STOP SCANNING");
						mBluetoothLeScanner.stopScan(mScanCallback);
					}
				}
			}
		}
	}

	private boolean isComdexDevice(BluetoothDevice device)
	{
		// A device with no cached name returns null and never matches; "Unit COM-DEX 2" matches,
		// "com-dex" does not.
		String name = device.getName();
		return name != null && name.contains(COM_DEX);
	}

	private void openBluetoothRequestDialog()
	{
		// Marks the request as open so STATE_OFF and onStart do not launch a second one.
		if (!isOpenBluetoothRequestDialog)
		{
			Intent bluetoothEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(bluetoothEnable, Constants.REQUEST_ENABLE_BT);
			isOpenBluetoothRequestDialog = true;
		}
	}

	private void sendAppStatusBroadcast(final ApplicationState state)
	{
		// Sent through the activity on the same action this fragment's receiver listens for.
		final Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
		intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) state);
		getActivity().sendBroadcast(intent);
	}

	private boolean isLatestSavedDevice(ComDexDevice eDevice)
	{
		// True only when a device address is stored and equals this device's address; an absent
		// key gives false.
		boolean result = false;
		SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.contains(Constants.DEVICE_ADDRESS))
		{
			String address = settings.getString(Constants.DEVICE_ADDRESS, new String());
			if (address != null)
			{
				if (address.equals(eDevice.getAddress()))
				{
					result = true;
				}
			}
		}
		return result;
	}

	private void checkPairedDevices()
	{
		// Adds each bonded device whose name matches and which BluetoothProfileHelper reports as
		// classic-connected, through the add handler so none is listed twice.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
			for (BluetoothDevice device : pairedDevices)
			{
				if (isComdexDevice(device))
				{
					if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress()))
					{
						ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
						mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
					}
				}
			}
		}
	}

	private void startNeedHelpTimer()
	{
		if (needHelpTimer == null)
		{
			Log.d(TAG, "START NEED HELP TIMER");
			needHelpTimer = new ScheduledThreadPoolExecutor(1);
			needHelpTimer.schedule(new Runnable()
			{
				public void run()
				{

					boolean shouldOpenNeedHelpDialog = false;
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() > 0)
					{
						for (BluetoothDevice device : pairedDevices)
						{
							if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress()))
							{
								shouldOpenNeedHelpDialog = true;
							}
						}
					}

					if (shouldOpenNeedHelpDialog)
					{
						openNeedHelpDialog(true);
					}

					needHelpTimer = null;
				}
			}, 20, TimeUnit.SECONDS);
			needHelpTimer.shutdown();
		}
	}

	private void cancelNeedHelpTimer()
	{
		// shutdownNow drops the pending 20-second task before it runs.
		if (needHelpTimer != null)
		{
			Log.d(TAG, "CANCEL NEED HELP TIMER");
			needHelpTimer.shutdownNow();
			needHelpTimer = null;
		}

		// Any open help dialog is dismissed even when no timer was pending.
		if (getHostFragmentManager() != null)
		{
			Fragment needHelpDialog = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);
			if (needHelpDialog != null)
			{
				DialogFragment df = (DialogFragment) needHelpDialog;
				df.dismiss();
			}
		}
	}

	/**
	 * One run, 3 seconds after the scan starts: stop the scan, drain the temporary list, keep
	 * devices that are classic-connected or are both the last saved address and bonded. Listed
	 * devices outside that set are disabled if classic-connected, otherwise removed; every kept
	 * device is sent to the add handler. Example: scan saw A (classic-connected), B (saved,
	 * bonded), C (neither); list had A and D (not connected): C is dropped, D removed, A and B
	 * stay.
	 */
	private void startUpdateIDexListTimer(){
		if(updateIDexListTimer == null){
			Log.d(TAG, "START Update IDex List TIMER");
			updateIDexListTimer = new ScheduledThreadPoolExecutor(1);
			updateIDexListTimer.schedule(new Runnable()
			{
				public void run()
				{
					if (mBluetoothLeScanner != null)
					{
						Log.d(TAG, "STOP SCANNING");
						mBluetoothLeScanner.stopScan(mScanCallback);
					}

					// Cleared before the work so the scanning timer restarted below can schedule
					// the next update.
					updateIDexListTimer = null;
					
					Log.d(TAG, "Update IDex List");
					
					List<ComDexDevice> temporaryDevices = new ArrayList<>();
					// Copying and clearing under the list's own lock keeps the scan callback from
					// adding in between and losing a result.
					synchronized (idexDeviceAdapter.getTemporaryDevices())
					{
						temporaryDevices.addAll(idexDeviceAdapter.getTemporaryDevices());
						idexDeviceAdapter.getTemporaryDevices().clear();
					}

					List<ComDexDevice> availableComdexClassicAndBLEDevices = new ArrayList<ComDexDevice>();
					for (ComDexDevice temporaryDevice : temporaryDevices)
					{
						if(BluetoothProfileHelper.getInstance().isDeviceClassicConnected(temporaryDevice.getAddress())){
							availableComdexClassicAndBLEDevices.add(temporaryDevice);
						}
						else if (isLatestSavedDevice(temporaryDevice))
						{
							Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
							if (pairedDevices.size() > 0)
							{
								for (BluetoothDevice pairedDevice : pairedDevices)
								{
									if (temporaryDevice.getAddress().equals(pairedDevice.getAddress()))
									{
										availableComdexClassicAndBLEDevices.add(temporaryDevice);
										break;
									}
								}
							}
						}
					}
					// Only devices already shown are checked here, so a classic-connected device
					// missing from one scan window stays listed but disabled.
					List<ComDexDevice> oldAvailableComdexBLEDevices = idexDeviceAdapter.getLeDevices();
					ComDexDevice oldComDexDevice;
					Iterator<ComDexDevice> iter = oldAvailableComdexBLEDevices.iterator();
					while(iter.hasNext()){
						oldComDexDevice = iter.next();
						if(!availableComdexClassicAndBLEDevices.contains(oldComDexDevice)){
							if(BluetoothProfileHelper.getInstance().isDeviceClassicConnected(oldComDexDevice.getAddress())){
								mDisableDeviceHandler.sendMessage(Message.obtain(null, 0, oldComDexDevice));
							}
							else{
								mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, oldComDexDevice));
							}
						}
					}
					ComDexDevice comDexDevice;
					iter = availableComdexClassicAndBLEDevices.iterator();
					while(iter.hasNext()){
						comDexDevice = iter.next();
						mAddDeviceHandler.sendMessage(Message.obtain(null, 0, comDexDevice));
					}
					
					// The next window starts only while running; otherwise the loop ends after
					// this update.
					if (mIsRunning)
					{
						startScanningTimer();
					}
				}
			}, 3, TimeUnit.SECONDS);
			// shutdown lets the already scheduled task still run and then ends the executor's
			// thread.
			updateIDexListTimer.shutdown();
		}
	}
	
	/**
	 * Each call schedules one scan start 100 ms later, which then arms the 3-second list update;
	 * that update stops the scan and calls back here while mIsRunning holds. This repeats as a
	 * loop of 3-second scan windows. A non-null scanningTimer means a start is still pending, so
	 * repeated calls never stack; the start clears it even when Bluetooth is off, so STATE_ON can
	 * start the loop again. Each executor ends after its one task.
	 */
	private void startScanningTimer()
	{
		if (scanningTimer == null)
		{
			Log.d(TAG, "START SCANNING TIMER");
			scanningTimer = new ScheduledThreadPoolExecutor(1);
			scanningTimer.schedule(new Runnable()
			{
				public void run()
				{
					scanningTimer = null;
					if (mBluetoothLeScanner != null)
					{
						Log.d(TAG, "START SCANNING");
						mBluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
								.build(), mScanCallback);
						if (mIsRunning)
						{
							startUpdateIDexListTimer();
						}
					}
				}
			}, 100, TimeUnit.MILLISECONDS);
			// As with the update timer, shutdown keeps the scheduled start and ends the thread
			// afterwards.
			scanningTimer.shutdown();
		}
	}

	private void cancelScanningTimer()
	{
		if (scanningTimer != null)
		{
			Log.d(TAG, "CANCEL SCANNING TIMER");
			// shutdownNow cancels the pending start, so no scan begins and no update is armed.
			scanningTimer.shutdownNow();
			scanningTimer = null;
		}
	}
	
	private void cancelUpdateIDexListTimer()
	{
		if (updateIDexListTimer != null)
		{
			Log.d(TAG, "CANCEL Update IDex List TIMER");
			// Dropping this task also drops the stopScan inside it; callers stop the scan
			// themselves.
			updateIDexListTimer.shutdownNow();
			updateIDexListTimer = null;
		}
	}
}
