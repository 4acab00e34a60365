/*
 * Exercises the Bluetooth layer end to end on Robolectric. Each test installs StandInDevices,
 * starts the GATT service and connects through BluetoothHelper. It then checks ComDexManager and
 * CDRMManager state, the values read from the devices, the writes recorded on them and the
 * broadcasts counted from the shadow application. Work is driven by draining the main looper, and
 * code waiting on wall-clock delays gets real time through waitForTimers. Some tests alter the
 * device first, by removing characteristics, refusing writes or leaving a connection unanswered,
 * to show how the chain copes.
 */
package com.dornevia.comdex.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.devices.StandInCdrm;
import com.dornevia.comdex.devices.StandInComDex;
import com.dornevia.comdex.devices.StandInDevices;
import com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexValues;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.services.ComDexGattService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The GATT chain as the app joins it: BluetoothHelper broadcasts, ComDexGattService started by
 * the application, the two GATT managers on GattManager, ComDexManager / CDRMManager, against
 * the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class GattLayerTest {

    private ComDexGattService service;
    private StandInComDex comDex;

    /**
     * Devices are installed before the service is started. comDex is the handle the tests use to
     * change values, drop the link and read back writes.
     */
    @Before
    public void setUp() {
        StandInDevices.install();
        service = StandInDevices.startRequestedGattService();
        comDex = StandInDevices.comDex();
    }

    /**
     * ComDexManager and CDRMManager expose their state through static methods, so the app's
     * Bluetooth state is cleared after each test to keep it from carrying into the next.
     */
    @After
    public void tearDown() {
        StandInDevices.forgetAppBluetoothState();
    }

    /** Runs what the main looper holds, bounded so that a chain of events that never ends fails. */
    private static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 2000 tasks the loop gives up even if the looper is not idle, so a runaway chain
        // ends in failed assertions instead of a hung test.
        for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private static void waitForTimers(long millis) throws InterruptedException {
        // Sleeps in real time instead of advancing the looper clock, so work scheduled on executor
        // threads, such as the connectionClosedTimer read in the last test, can run. Whatever that
        // work posts is then drained.
        Thread.sleep(millis);
        idle();
    }

    private void connect() {
        // Connects by the StandInComDex name and address, then drains the looper so the connection
        // and its reads finish before any assertion.
        BluetoothHelper.getInstance().connect(new ComDexDevice(StandInComDex.NAME, StandInComDex.ADDRESS));
        idle();
    }

    private static int sent(String action) {
        // Counts every broadcast with the action sent so far in this test, repeats included, so
        // tests can assert both that one was sent and that it was sent only once.
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void connectingReadsTheDevicesValuesAndGoesForeground() {
        connect();

        assertEquals(ApplicationState.REEDY_TO_USE, ComDexManager.getApplicationState());
        ComDexDevice device = ComDexManager.getConnectedComDexDevice();
        assertEquals(StandInComDex.BATTERY, device.getBatteryLevel());
        assertEquals(StandInComDex.SERIAL, device.getSerialNo());
        assertEquals("1.4 (07)", device.getFirmwareVersion());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theCdrmTheComDexReportsConnectsByItself() throws InterruptedException {
        connect();
        // No call connects the CDRM here; it follows from the COM-DEX's report once real time has
        // passed.
        waitForTimers(2600);

        assertEquals(ApplicationState.REEDY_TO_USE, CDRMManager.getApplicationState());
        CDRMDevice cdrm = CDRMManager.getConnectedCdrmDevice();
        assertEquals(StandInCdrm.BATTERY, cdrm.getBatteryLevel());
        assertEquals(StandInCdrm.SERIAL, cdrm.getSerialNumber());
        assertTrue(StandInDevices.cdrm().isConnected());
    }

    @Test
    public void aVolumeCommandReachesTheDevice() {
        connect();

        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_UP_CMD);
        idle();

        assertArrayEquals(ComDexValues.VOL_UP_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
    }

    @Test
    public void disconnectClosesTheConnectionAndLeavesTheForeground() throws InterruptedException {
        connect();

        BluetoothHelper.getInstance().disconnect();
        idle();
        // Both the looper drain and the real-time wait are needed before the closed state and the
        // stopped foreground can be seen.
        waitForTimers(1500);

        assertEquals(ApplicationState.CONNECTION_CLOSED, ComDexManager.getApplicationState());
        assertFalse(comDex.isConnected());
        // A requested disconnect must not be reported as link loss; the next test shows a dropped
        // link is reported, exactly once.
        assertEquals(0, sent(ComDexManager.ACTION_GATT_LINK_LOSS));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLostLinkIsReportedAndClosesTheConnection() throws InterruptedException {
        connect();

        comDex.dropLink();
        idle();
        waitForTimers(1500);

        assertEquals(1, sent(ComDexManager.ACTION_GATT_LINK_LOSS));
        assertEquals(ApplicationState.CONNECTION_CLOSED, ComDexManager.getApplicationState());
        // Besides the broadcast, a lost link also clears the connected device.
        assertNull(ComDexManager.getConnectedComDexDevice());
    }

    @Test
    public void aMissingCharacteristicIsSkippedAndTheRestIsRead() {
        // Two characteristics are taken off the device before connecting. The connection must
        // still reach REEDY_TO_USE, leave only the serial number unset and send no
        // ACTION_GATT_ERROR.
        comDex.remove(ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM);
        comDex.remove(ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING);

        connect();

        assertEquals(ApplicationState.REEDY_TO_USE, ComDexManager.getApplicationState());
        assertEquals(StandInComDex.BATTERY, ComDexManager.getConnectedComDexDevice().getBatteryLevel());
        assertNull(ComDexManager.getConnectedComDexDevice().getSerialNo());
        assertEquals(0, sent(ComDexManager.ACTION_GATT_ERROR));
    }

    @Test
    public void aRefusedWriteIsReportedAndTheQueueGoesOn() {
        connect();
        // From here, characteristic writes on the device's GATT fail until the result is set back.
        shadowOf(comDex.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);

        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_UP_CMD);
        idle();
        assertEquals(1, sent(ComDexManager.ACTION_GATT_ERROR));
        assertNull(comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));

        // With writes succeeding again, a second command must get through, showing the refused one
        // did not leave the write queue stuck.
        shadowOf(comDex.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                ComDexCharacteristicAttributes.PI_COMMAND, ComDexValues.VOL_DW_CMD);
        idle();
        assertArrayEquals(ComDexValues.VOL_DW_CMD, comDex.lastWrite(ComDexCharacteristicAttributes.PI_COMMAND));
    }

    @Test
    public void theDeviceIsReadyOncePerConnection() {
        connect();
        // A further read after the device is ready must not send ACTION_GATT_DEVICE_READY again.
        BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.BATTERY_SERVICE,
                ComDexCharacteristicAttributes.BATTERY_LEVEL);
        idle();
        assertEquals(1, sent(ComDexManager.ACTION_GATT_DEVICE_READY));

        BluetoothHelper.getInstance().disconnect();
        idle();
        connect();
        // The count is cumulative: reconnecting raises it from 1 to 2, one per connection.
        assertEquals(2, sent(ComDexManager.ACTION_GATT_DEVICE_READY));
    }

    @Test
    public void theConnectionBroadcastsWithTheDeviceStayInTheApp() {
        connect();

        String[] actions = {ComDexManager.ACTION_GATT_CONNECT, ComDexManager.ACTION_GATT_CONNECTING, ComDexManager.ACTION_GATT_CONNECTED};
        for (String action : actions) {
            // Each connection stage is broadcast exactly once; the action is passed as the
            // assertion message so a failure names it.
            assertEquals(action, 1, sent(action));
        }
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.hasExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS)) {
                // Any broadcast carrying a device address must be addressed to this app's own
                // package.
                assertEquals(intent.getAction(), RuntimeEnvironment.getApplication().getPackageName(), intent.getPackage());
            }
        }
    }

    @Test
    public void aCdrmByteWriteReachesTheCdrmAndItsChargingStatusIsReported() throws InterruptedException {
        connect();
        waitForTimers(2600);
        // Reaching the CDRM also sends its charging status, once.
        assertEquals(1, sent(CDRMManager.ACTION_GATT_CHARGING_STATUS));

        // A single-byte value written to LED_STATUS must arrive unchanged on the CDRM.
        byte[] dim = {20};
        BluetoothHelper.getInstance().invokeCDRMCharacteristic(CDRMServiceAttributes.DORNEVIA_CDRM,
                CDRMCharacteristicAttributes.LED_STATUS, dim);
        idle();

        assertArrayEquals(dim, StandInDevices.cdrm().lastWrite(CDRMCharacteristicAttributes.LED_STATUS));
    }

    @Test
    public void aConnectionAfterAClosedOneStillTimesOut() throws InterruptedException {
        connect();
        BluetoothHelper.getInstance().disconnect();
        idle();
        waitForTimers(1500);
        // The device no longer answers: the new connection hangs.
        shadowOf(comDex.device()).setGattConnectionInterceptor(gatt -> { });
        connect();

        // Reaches the connectionClosedTimer by reflection, through the service's private
        // mComDexGattManager and that manager's mCallbacks.
        Object manager = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mComDexGattManager"), "mCallbacks");
        ScheduledThreadPoolExecutor timer = ReflectionHelpers.getField(manager, "connectionClosedTimer");
        // Exactly one task must be pending on the timer: the connection that never completes still
        // has its timeout scheduled, even after an earlier connection closed.
        int pending = timer.getQueue().size();
        // The timer is shut down before asserting, so its pending task cannot fire after the test
        // even when the assertion fails.
        timer.shutdownNow();
        assertEquals(1, pending);
    }
}
