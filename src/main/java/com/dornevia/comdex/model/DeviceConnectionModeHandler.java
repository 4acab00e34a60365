/*
 * Keeps a per-manufacturer list of phone models, reports the connection mode stored in shared
 * preferences, and asks a bonded headset to switch mode over the Bluetooth headset profile.
 * changeDeviceMode records the target in the static selectedDevice, registers the vendor event
 * receiver again, then waits for the headset proxy and sends "+ANDROID" with the request's string.
 * When the headset answers "+WDXAPP" with the argument "CMR", the receiver unregisters itself and
 * saves that device's address and name. Because selectedDevice is shared, a second call before the
 * answer arrives changes which device gets saved.
 */
package com.dornevia.comdex.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.dornevia.comdex.ComDexApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnectionModeHandler {
    private final static String TAG = DeviceConnectionModeHandler.class.getSimpleName();
    private static final String VENDOR_CMD = "+WDXAPP";
    private static final String CMD = "+ANDROID";
    /**
     * Device of the latest changeDeviceMode call, read later by the receiver when the confirmation
     * arrives; it is overwritten on every call, null included.
     */
    private static BluetoothDevice selectedDevice;
    /**
     * Keys are lower-case manufacturer names and values are exact model strings, filled once by
     * the static block below.
     */
    private static Map<String, List<String>> problematicPhones = new HashMap<>();

    static {
    	// Phone models, per manufacturer, known to be problematic with the connection mode.
        List<String> samsungPhones = Arrays.asList(
                "GT-I9505G",
        		"SC-04E",
        		"GT-I9500",
        		"SCH-I959",
        		"SHV-E300K",
        		"SHV-E300L",
        		"SHV-E300S",
        		"GT-I9505",
        		"GT-I9508",
        		"GT-I9508C",
        		"SAMSUNG-SGH-I337Z",
        		"SAMSUNG-SGH-I337",
        		"SGH-I337M",
        		"SGH-M919V",
        		"SCH-R970C",
        		"SCH-R970X",
        		"SCH-I545L",
        		"SPH-L720T",
        		"SPH-L720",
        		"SM-S975L",
        		"SGH-S970G",
        		"SGH-M919",
        		"SCH-R970",
        		"SCH-I545",
        		"SCH-I545PP",
        		"GT-I9507",
        		"GT-I9507V",
        		"GT-I9515",
        		"GT-I9515L",
        		"GT-I9505X",
        		"GT-I9508V",
        		"GT-I9506",
                "SHV-E330K",
                "SHV-E330L",
                "GT-I9295",
                "SAMSUNG-SGH-I537",
                "SGH-I537",
                "SHV-E470S",
                "GT-I9502",
                "GT-I9505G",
                "SHV-E330S",
        		"GT-I9190",
        		"GT-I9192",
        		"GT-I9195",
        		"GT-I9195L",
        		"GT-I9195T",
        		"GT-I9195X",
        		"GT-I9197",
        		"SGH-I257M",
        		"SHV-E370K",
        		"SHV-E370D",
        		"SCH-I435L",
        		"SPH-L520",
        		"SCH-R890",
        		"SCH-I435",
                "GT-I9192I",
                "GT-I9195I",
                "SAMSUNG-SGH-I257",
                "SM-C101",
                "SAMSUNG-SM-C105A",
                "SM-C105L",
                "SM-C105S",
                "SM-C105",
                "SGH-M919N",
                "SM-C105K"
        );

        // Keys must stay lower-case because isProblematicPhone lowercases the manufacturer before
        // lookup.
        problematicPhones.put("samsung", samsungPhones);
        
        List<String> htcPhones = Arrays.asList(
				"HTC One M8s",
				"HTC_0PKV1",
				"HTC 0P6B900",
				"HTC One_M8 Eye",
				"HTC 0P6B9",
				"HTC One_M8 Eye",
				"HTC M8w",
				"HTC One_M8",
				"HTC_0P6B",
				"HTC_0P6B6",
				"HTC_M8x",
				"HTC One_M8 dual sim",
				"HTC M8d",
				"831C",
				"HTC One_M8",
				"HTC6525LVW",
				"HTC M8e",
				"HTC M8Et",
				"HTC M8Ew",
				"HTC 802d",
				"HTC 801e",
				"HTC 802w",
				"HTL22",
				"HTC One dual sim",
				"HTC 801e",
				"HTC One",
				"HTC One 801e",
				"HTC_PN071",
				"HTC 802t",
				"HTC 802t 16GB",
				"HTC 802w",
				"HTC One dual sim",
				"HTC 802d",
				"HTC One dual 802d",
				"HTC One dual sim",
				"HTC One",
				"HTCONE",
				"HTC One",
				"HTC6500LVW",
				"HTC One 801e",
				"HTC One 801s",
				"HTC One dual 802d",
				"HTC One dual sim",
				"HTC One"
        );

        problematicPhones.put("htc", htcPhones);
        
        List<String> motorolaPhones = Arrays.asList(
        	    "XT1580",
        	    "XT1580",
        	    "XT1250",
        	    "XT1254",
        	    "XT1585"
        	    );

        	    problematicPhones.put("motorola", motorolaPhones);
        	    
 		List<String> huaweiPhones = Arrays.asList(
 		        "ALE-L21",
 		        "ALE-L23",
 		        "HUAWEI GRA-CL00",
 		        "HUAWEI GRA-CL10",
 		        "HUAWEI GRA-L09",
 		        "HUAWEI GRA-TL00",
 		        "HUAWEI GRA-UL00",
 		        "HUAWEI GRA-UL10"
 		        );

 		        problematicPhones.put("huawei", huaweiPhones);

    }

    /**
     * The manufacturer is matched without regard to case, but the model must match exactly, so
     * ("Samsung", "GT-I9500") gives true while ("Samsung", "gt-i9500") gives false. An unknown
     * manufacturer has no list and gives false. A null manufacturer throws, because toLowerCase is
     * called on it.
     */
    public static boolean isProblematicPhone(String phone_manufacturer, String phone_model) {
        List<String> models = problematicPhones.get(phone_manufacturer.toLowerCase());
        return  null == models ? false : models.contains(phone_model);
    }

    public static boolean isGreenMode() {
    	
        SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // Preferences are read on every call, so a newly saved mode shows at once; when no mode
        // has been stored the id falls back to 0 before ConnectionMode maps it.
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
        // Enum constants are singletons, so an identity comparison is enough; if the id maps to no
        // constant the result is simply false.
        if (ConnectionMode.GREEN == connectionMode) {
        	
        	return true;
        	
        } else {
        	
        	return false;
        	
        }
        
    }
    
    /**
     * Same lookup as isGreenMode, but it tests for BLUE; the two can't both be true for one stored
     * id.
     */
    public static boolean isBlueMode() {
    	SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE);
        int connection_mode_id = settings.getInt(Constants.CONNECTION_MODE_ID, 0);
        ConnectionMode connectionMode = ConnectionMode.getConnectionModeById(connection_mode_id);
        if (ConnectionMode.BLUE == connectionMode) {
        	
        	return true;
        	
        } else {
        	
        	return false;
        	
        }
    }
        
    /**
     * Does nothing when the device is null or not bonded. Any exception during registration or the
     * proxy request is logged and swallowed, so the caller gets no signal that the request failed.
     */
    public static void changeDeviceMode(Context context, final BluetoothDevice bluetoothDevice, final DeviceModeRequest mode) {
            selectedDevice = bluetoothDevice;
            if (bluetoothDevice != null) {
                try {
                    if (BluetoothDevice.BOND_BONDED == bluetoothDevice.getBondState()) {
                        // Listens for the device's confirmation; registered once at a time.
                        try {
                            // Unregistering first keeps the receiver from being registered twice
                            // across repeated calls; the IllegalArgumentException thrown when it
                            // isn't registered yet is expected and ignored.
                            ComDexApplication.getAppContext().unregisterReceiver(mVendorSpecificHeadsetEventReceiver);
                        } catch (IllegalArgumentException notRegistered) {
                        }
                        ComDexApplication.getAppContext().registerReceiver(mVendorSpecificHeadsetEventReceiver, makeVendorSpecificHeadsetEventFilter());
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The proxy arrives asynchronously through this listener, so the command
                        // is sent only after the call returns and only if the headset service
                        // connects.
                        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceDisconnected(int arg0) {
                            }

                            @Override
                            public void onServiceConnected(int profile, final BluetoothProfile proxy) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    BluetoothHeadset bluetoothHeadset = (BluetoothHeadset) proxy;
                                    // The argument is the request's string, for example BR_EDR
                                    // sends "+ANDROID" with "WDXAPP:1".
                                    bluetoothHeadset.sendVendorSpecificResultCode(bluetoothDevice, CMD, mode.getValue());
                                }
                            }
                        }, BluetoothProfile.HEADSET);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Change Mode To Green Exception");
                }

            }
    }

    
	/**
	 * Handles the headset's reply to a mode request; it is registered by changeDeviceMode and
	 * stays registered until a matching confirmation arrives.
	 */
	private static final BroadcastReceiver mVendorSpecificHeadsetEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                    
            if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                String cmd = intent
                        .getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
                String cmdType = intent
                        .getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE);
                String arg = intent
                        .getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

                

                // Only a "+WDXAPP" event whose argument equals CMR counts as confirmation; any
                // other argument, such as CM or NCMNR, leaves the receiver registered and saves
                // nothing.
                if (VENDOR_CMD.equals(cmd) && ResponseStatus.CMR.getValue().equals(arg)
                        && selectedDevice != null) {
                	
                	// Unregistering before saving means a single request stores the device once,
                	// even if the headset repeats its confirmation.
                	ComDexApplication.getAppContext().unregisterReceiver(mVendorSpecificHeadsetEventReceiver);
                	
                    SharedPreferences settings = ComDexApplication.getAppContext().getSharedPreferences(
                            Constants.PREFS_NAME, Context.MODE_PRIVATE); 
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(Constants.DEVICE_ADDRESS, selectedDevice.getAddress());
                    editor.putString(Constants.DEVICE_NAME, selectedDevice.getName());
                    // commit writes synchronously, so the address and name are on disk before
                    // onReceive returns.
                    editor.commit();
                    
                    
                }
            }
        }
    };
    
    /**
     * The category is the company-id category constant, then '.', then 0x55. String concatenation
     * runs left to right, so the number is appended in decimal and the category ends in ".85".
     */
    private static IntentFilter makeVendorSpecificHeadsetEventFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + '.' + 0x55);
        return intentFilter;
    }
    
    /**
     * Reply arguments the headset can send; the receiver acts only on CMR.
     */
    private static enum ResponseStatus {
        CMR("CMR"), CM("CM"), NCMNR("NCMNR");

        private String value;

        ResponseStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
    
    
}
