/*
 * Lists nearby Bluetooth devices whose names contain COM-DEX and starts a connection when the user
 * taps one. On each resume the list is cleared, two broadcast receivers are registered on the
 * application context, and the list is filled again from bonded devices that are classically
 * connected; onPause unregisters both receivers. A2DP connect and disconnect broadcasts add and
 * remove rows through two main-thread handlers. A tap while no connection is active either asks
 * the device to change mode, with a 10 s fallback that broadcasts CONNECTION_CLOSED, or starts
 * repeated classic connects. Holding the help text for 10 s toggles the stored connection mode and
 * swaps this fragment for the matching search fragment, while the shared mIsRunning flag controls
 * whether a short press opens help.
 */
package com.dornevia.comdex.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.dornevia.comdex.MainActivity;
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
import com.dornevia.comdex.model.DeviceConnectionModeHandler;
import com.dornevia.comdex.model.DeviceModeRequest;

import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchIDexFragment extends BaseFragment  {
	
	private static final String TAG = "SearchBlueModeFragment";

	private static final String NEED_HELP_CONNECTION_DIALOG_TAG = "NEED_HELP_CONNECTION_DIALOG_TAG";

	/**
	 * Single-thread executor holding the pending connection fallback; null means none is pending.
	 * startDisconnectedTimer sets it, and it is cleared when the task fires or by
	 * cancelDisconnectedTimer.
	 */
	private ScheduledThreadPoolExecutor disconnectedTimer = null;

	/**
	 * Matched by isComdexDevice as a case-sensitive substring of the device name.
	 */
	private static final String COM_DEX = "COM-DEX";
	
	/**
	 * Set in onAttach only when the context is an Activity; both press runnables check it for null
	 * before using it.
	 */
	private Activity mActivity;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	private ListView idexListView;
	
	private IDexDeviceAdapter idexDeviceAdapter;

	/**
	 * Created when the fragment is constructed and runs both press runnables, which
	 * removeCallbacks finds again by Runnable identity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Both onStart and the STATE_OFF branch call openBluetoothRequestDialog, and this flag keeps
	 * them to one enable request until onActivityResult for REQUEST_ENABLE_BT resets it.
	 */
	private boolean isOpenBluetoothRequestDialog = false;

	/**
	 * ACTION_DOWN sets it to true and mLongPressed sets it to false, so the release after a long
	 * press does not also open help.
	 */
	private boolean fireShortEvent = true;

	private LinearLayout text_layout;

	private static final String NEED_HELP_DIALOG_TAG = "NEED_HELP_DIALOG";

	/**
	 * True after onResume and after a CONNECTION_CLOSED broadcast; false after onPause and while a
	 * tapped connection is pending. It decides whether a short press or openNeedHelpDialog shows a
	 * dialog.
	 */
	private boolean mIsRunning = true;

	/**
	 * Posted 100 ms after a short release: logs a select-content analytics event, then shows the
	 * connection help dialog through getHostFragmentManager.
	 */
	private Runnable mShortPressed = new Runnable(){
		public void run(){
			if(null!=mActivity){
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.NEED_HELP);
				params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.NEED_HELP);
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.SELECT_NEED_HELP);
				FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

				DialogFragment needHelpDialogFragment = new NeedHelpConnectionDialogFragment();
				needHelpDialogFragment.show(getHostFragmentManager(), NEED_HELP_CONNECTION_DIALOG_TAG);
			}
		}
	};

	private TextView need_help_txt;

	/**
	 * Runs once the finger has stayed down for 10 s: vibrates for 100 ms, flips the stored mode
	 * between BLUE and GREEN and replaces the content of search_content_frame.
	 */
	private Runnable mLongPressed = new Runnable(){
		public void run(){
			fireShortEvent = false;
			if(null!=mActivity){
				Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(100);
			}

			// Toggles the connection mode stored in the SharedPreferences object for this app.
			SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
			// A missing key reads as id 0. If the mode found is neither BLUE nor GREEN, neither
			// branch runs and no fragment is replaced.
			int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
			ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

			if(ConnectionMode.BLUE == connectionMode){
				connectionMode  = ConnectionMode.GREEN;
				need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));

				FragmentManager fm = ((FragmentActivity)mActivity).getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// Switching to GREEN creates a new instance of this class, whose onCreateView
				// reads GREEN from preferences and colours the text green.
				SearchIDexFragment newFragment = new SearchIDexFragment();
				transaction.replace(R.id.search_content_frame, newFragment);
				transaction.commit();

				FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.GREEN_MODE);
			}
			else if(ConnectionMode.GREEN == connectionMode){
				connectionMode = ConnectionMode.BLUE;
				need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));

				FragmentManager fm = ((FragmentActivity)mActivity).getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				Fragment newFragment;

				// Lollipop and newer get the Lollipop variant of the blue-mode search fragment.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					newFragment = new SearchIDexInBlueModeLollipopFragment();
				} else {
					newFragment = new SearchIDexInBlueModeFragment();
				}

				transaction.replace(R.id.search_content_frame, newFragment);
				transaction.commit();

				FirebaseAnalytics.getInstance(getContext()).setUserProperty(Constants.CONNECTION_APP_MODE, Constants.BLUE_MODE);
			}
			// Writes the updated connection mode to the SharedPreferences object for this app.
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt(Constants.CONNECTION_MODE_ID, connectionMode.getId());
			// apply changes the in-memory preferences at once and writes to disk later, so the new
			// fragment's onCreateView already reads the new mode.
			edit.apply();
		}
	};

	/**
	 * Applies row removals on the thread that created the handler, keeping adapter changes off the
	 * broadcast path.
	 */
	private Handler mRemoveDeviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
			idexDeviceAdapter.removeDevice(bluetoothComDexDevice);
		}
	};

	private Handler mAddDeviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ComDexDevice bluetoothComDexDevice = (ComDexDevice) msg.obj;
			// containsDevice decides duplicates, so a device seen both by checkPairedDevices and
			// by an A2DP connect broadcast is shown only once.
			if (!idexDeviceAdapter.containsDevice(bluetoothComDexDevice)) {
				idexDeviceAdapter.addDevice(bluetoothComDexDevice);
			}
		}
	};

	// Handles GATT connect events, CONNECTION_CLOSED reports and A2DP connection state changes.
	private final BroadcastReceiver mDeviceConnectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
				// A GATT connect means the attempt is making progress, so the 10 s
				// CONNECTION_CLOSED fallback is dropped.
				cancelDisconnectedTimer();
			} else if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
				// A closed connection ends the attempt, so short presses open the help again.
				if (ApplicationState.CONNECTION_CLOSED == intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE)) {
					mIsRunning = true;
				}
			} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// A missing state extra gives -1, which matches no case, so the broadcast is
				// ignored.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

				switch (state) {
					case BluetoothProfile.STATE_CONNECTED:
						Log.i(TAG, "HEADSET PROFILE:STATE CONNECTED");
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						Log.d(TAG, device.getName() + "--" + device.getAddress() + "--" + device.getType() + "--" + device.getBondState());

						// Devices whose names do not contain COM-DEX are ignored.
						if (isComdexDevice(device)) {
							ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
							mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
						}
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.i(TAG, "HEADSET PROFILE:STATE DISCONNECTING");

						BluetoothDevice bluetoothDevice;
						// getParcelableExtra returns null when the extra is absent, so getName
						// then throws; any such exception clears the whole list instead of
						// removing one row.
						try {
							bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
							String deviceName = bluetoothDevice.getName();
							String deviceAddress = bluetoothDevice.getAddress();

							if (isComdexDevice(bluetoothDevice)) {
								ComDexDevice bluetoothComDexDevice = new ComDexDevice(deviceName, deviceAddress);
								mRemoveDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
							}

						} catch (Exception e) {
							Log.i(TAG, "Device information are not acceptable");
							idexDeviceAdapter.clear();
						}


						break;
				}
			}
		}
	};

	// Handles Bluetooth adapter state changes.
	private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Only STATE_OFF is acted on: existing connections are gone, so the list is
				// emptied and the user is asked to enable Bluetooth again.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.i(TAG, "BLUETOOTH:STATE OFF");
						idexDeviceAdapter.clear();
						openBluetoothRequestDialog();
						break;
				}
			}
		}
	};

	/**
	 * Actions for mDeviceConnectionStateReceiver. onReceive acts only on the three actions it
	 * tests for.
	 */
	private static IntentFilter makeDeviceConnectionStateFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
		intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(ComDexManager.ACTION_GATT_ERROR);
		return intentFilter;
	}

	private static IntentFilter makeBluetoothConnectionStateFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here because onStart and checkPairedDevices use the adapter, and the lifecycle
		// calls onCreateView before either of them.
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		View rootView = inflater.inflate(R.layout.search_idex_layout, container, false);
		idexListView = (ListView) rootView.findViewById(R.id.idex_list);
		
		// Expects the host to be an AppCompatActivity whose action bar has a custom view. The
		// title is blanked and the wave and status area is shown.
		View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
	    TextView title = (TextView) v.findViewById(R.id.title);
	    title.setText(R.string.empty);
	    RelativeLayout wave_and_status = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
	    wave_and_status.setVisibility(View.VISIBLE);
		
		need_help_txt = (TextView) rootView.findViewById(R.id.need_help_txt);
		need_help_txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// Restores the connection mode preference from the SharedPreferences object for this app.
		SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
		ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);

		// The help text colour follows the stored mode, the same lookup mLongPressed uses.
		if(ConnectionMode.BLUE == connectionMode){
			need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_blue));
		}
		else if(ConnectionMode.GREEN == connectionMode){
			need_help_txt.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_colors_need_help_green));
		}

		// Text size is 30 below Lollipop and 20 from Lollipop on.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){
			need_help_txt.setTextSize(30.0F);
		}
		else{
			need_help_txt.setTextSize(20.0F);
		}


		text_layout = (LinearLayout) rootView.findViewById(R.id.text_layout);
		text_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Example: hold for 3 s and release, ACTION_UP removes mLongPressed before it
				// runs, fireShortEvent is still true, and help opens 100 ms later if mIsRunning.
				// Hold for 11 s instead, mLongPressed has already run and set fireShortEvent to
				// false, so release does nothing.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					need_help_txt.setSelected(true);
					fireShortEvent = true;
					handler.postDelayed(mLongPressed, 10000L);
					break;
				case MotionEvent.ACTION_UP:
					need_help_txt.setSelected(false);
					handler.removeCallbacks(mLongPressed);
					if(fireShortEvent && mIsRunning){
						handler.postDelayed(mShortPressed, 100L);
					}
					break;
				}
				// Consuming every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
				return true;
			}
		});

		//Connect to device
		idexDeviceAdapter = new IDexDeviceAdapter(getActivity());
		
		idexListView.setAdapter(idexDeviceAdapter);
		idexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ComDexDevice selectedDevice = (ComDexDevice) parent.getItemAtPosition(position);

				ApplicationState applicationState = ComDexManager.getApplicationState();
				// Taps are ignored unless ComDexManager reports that no connection is open or
				// being made.
				if(ApplicationState.CONNECTION_CLOSED == applicationState){
					// Blocks the short press and the need-help dialog during the attempt. onResume
					// and a CONNECTION_CLOSED report set it back to true.
					mIsRunning = false;

					// On Lollipop and newer in green mode: show the progress dialog, start the 10
					// s fallback, then send a BR_EDR_Reb mode request to the remote device at the
					// tapped address. Any other case hands the device to BluetoothHelper for
					// repeated connect attempts.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
							&& DeviceConnectionModeHandler.isGreenMode()) {
						((MainActivity)getActivity()).getProgressDialog().show();
						startDisconnectedTimer();

						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(selectedDevice.getAddress());
						DeviceConnectionModeHandler.changeDeviceMode(ComDexApplication.getAppContext(),
								device, DeviceModeRequest.BR_EDR_Reb);
					} else {
						BluetoothHelper.getInstance().connectMultipleTimes(selectedDevice);
					}

				}
			}
		});
		
		LinearLayout bluetooth_disabled_layout = (LinearLayout) rootView.findViewById(R.id.bluetooth_disabled_layout);
		LinearLayout need_help_layout = (LinearLayout) rootView.findViewById(R.id.need_help_layout);
		
		// Without the BLE system feature the Bluetooth-disabled layout replaces the help area.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			bluetooth_disabled_layout.setVisibility(View.VISIBLE);
			need_help_layout.setVisibility(View.GONE);
		} else {
			bluetooth_disabled_layout.setVisibility(View.GONE);
			need_help_layout.setVisibility(View.VISIBLE);
		}
		
		LinearLayout demo_mode_layout = (LinearLayout) rootView.findViewById(R.id.demo_mode_layout);
		// Demo mode sets the global state and broadcasts it. This fragment's own receiver gets
		// that broadcast too but acts only on CONNECTION_CLOSED.
		demo_mode_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ComDexManager.setApplicationState(ApplicationState.START_DEMO);
				sendAppStatusBroadcast(ApplicationState.START_DEMO);
			}
		});

		// Asks whichever component listens for this action to make the action bar full width.
		Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
		intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_FULL);
		getActivity().sendBroadcast(intent);
	    
		return rootView;
	}
	
	/**
	 * Uses getFragmentManager and falls back to the activity's support manager only when that is
	 * null and the fragment is added; the result can still be null.
	 */
	public FragmentManager getHostFragmentManager() {
	   FragmentManager fm = this.getFragmentManager();
	   if (fm == null && mActivity != null && this.isAdded()) {
			fm = ((AppCompatActivity)mActivity).getSupportFragmentManager();
	   }
	   return fm;
	}
		
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// Contexts that are not an Activity leave mActivity unchanged.
		if (activity instanceof Activity) {
			mActivity = (Activity) activity;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops a pending long press so the mode cannot toggle after the fragment has left the
		// screen.
		handler.removeCallbacks(mLongPressed);
		mIsRunning = false;

		// Pairs with the registrations in onResume on the same application context;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		ComDexApplication.getAppContext().unregisterReceiver(mDeviceConnectionStateReceiver);
		ComDexApplication.getAppContext().unregisterReceiver(mBluetoothConnectionStateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending fallback would report from a detached fragment.
		cancelDisconnectedTimer();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		mIsRunning = true;

		// Broadcasts sent while paused were missed, so the list starts empty and
		// checkPairedDevices fills it again.
		idexDeviceAdapter.clear();

		ComDexApplication.getAppContext().registerReceiver(mBluetoothConnectionStateReceiver, SearchIDexFragment.makeBluetoothConnectionStateFilter());
		ComDexApplication.getAppContext().registerReceiver(mDeviceConnectionStateReceiver, SearchIDexFragment.makeDeviceConnectionStateFilter());

		checkPairedDevices();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// An adapter that is off triggers the enable request each time the fragment starts.
		if (!mBluetoothAdapter.isEnabled()) {
			openBluetoothRequestDialog();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code for this request allows the enable dialog to be opened again.
		if (requestCode == Constants.REQUEST_ENABLE_BT) {
			isOpenBluetoothRequestDialog = false;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only clears the target fragment; no state is saved.
		setTargetFragment(null, -1);
	}
		
	/**
	 * A device with a null name is never treated as a COM-DEX device.
	 */
	private boolean isComdexDevice(BluetoothDevice device) {
		String deviceName = device.getName();
		if (null != deviceName && deviceName.contains(COM_DEX)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Opens ENABLE_BLUETOOTH intent dialog.
	 */
	private void openBluetoothRequestDialog() {
		if (!isOpenBluetoothRequestDialog) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
			isOpenBluetoothRequestDialog = true;
		}
	}

	private void openNeedHelpDialog(boolean unableConnection) {
		// Shows the dialog only when none with this tag is already attached and mIsRunning is
		// true, passing the flag as EXTRA_CHANGE_MODE.
		Fragment needHelpDialogFragment = getHostFragmentManager().findFragmentByTag(NEED_HELP_DIALOG_TAG);
		if (null == needHelpDialogFragment && mIsRunning) {
			needHelpDialogFragment = new NeedHelpDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean(Constants.EXTRA_CHANGE_MODE, unableConnection);
			needHelpDialogFragment.setArguments(bundle);
			((NeedHelpDialogFragment) needHelpDialogFragment).show(getHostFragmentManager(), NEED_HELP_DIALOG_TAG);
		}
	}

	/**
	 * Sends a broadcast to notify other components of the application status.
	 */
	private void sendAppStatusBroadcast(ApplicationState applicationState) {
		// Sent through the host activity; while resumed, this fragment's own
		// mDeviceConnectionStateReceiver also receives it.
		final Intent intent = new Intent(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
		intent.putExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE, (Parcelable) applicationState);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Returns true if given device is already known as the latest connected device.
	 * 
	 * @param eDevice discovered device
	 * @return true if already known device
	 */
	private boolean isLatestSavedDevice(ComDexDevice eDevice) {
		// True only when an address is saved and equals the given device's address exactly, case
		// included.
		SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);		
		if (settings.contains(Constants.DEVICE_ADDRESS)) {
			String mac = settings.getString(Constants.DEVICE_ADDRESS, new String());
			if (null != mac && mac.equals(eDevice.getAddress())) {
				return true;
			}
		}
		
		return false;
	}


	private void checkPairedDevices() {
		// Each bonded device is added only when its name matches and BluetoothProfileHelper
		// reports it classically connected. Rows arrive through the handler, after onResume has
		// returned.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if(isComdexDevice(device)) {
					if (BluetoothProfileHelper.getInstance().isDeviceClassicConnected(device.getAddress())) {
						ComDexDevice bluetoothComDexDevice = new ComDexDevice(device.getName(), device.getAddress());
						mAddDeviceHandler.sendMessage(Message.obtain(null, 0, bluetoothComDexDevice));
					}
				}
			}
		}
	}

	/**
	 * Start timer to check if devices paired but not able to connected.
	 */
	private void startDisconnectedTimer() {
		// At most one timer runs. Repeated taps do not restart the 10 s countdown. Firing clears the
		// field so the next tap starts a new timer, and the executor ends after its one task.
		if (null == disconnectedTimer) {
			disconnectedTimer = new ScheduledThreadPoolExecutor(1);
			disconnectedTimer.schedule(new Runnable() {
				// Runs on the executor's worker thread, not the main thread. It clears the field
				// first, and its CONNECTION_CLOSED broadcast sets mIsRunning back to true in this
				// fragment's receiver.
				public void run() {
					disconnectedTimer = null;
					sendAppStatusBroadcast(ApplicationState.CONNECTION_CLOSED);
				}
			}, 10L, TimeUnit.SECONDS);
			disconnectedTimer.shutdown();
		}
	}

	private void cancelDisconnectedTimer() {
		if (null != disconnectedTimer) {
			// shutdownNow drops the task if it has not started, so no CONNECTION_CLOSED is
			// broadcast for this attempt.
			disconnectedTimer.shutdownNow();
			disconnectedTimer = null;
		}
	}
}
