/*
 * Drives beacon monitoring through Robolectric's shadow Bluetooth LE scanner. iBeacon builds the
 * scan results the stack would deliver, cycles advances the main looper one simulated second per
 * cycle, and startMonitoring grants location, turns Bluetooth on and waits for the SDK's scan
 * callback. The tests cover a service beacon's enter, ranging and exit, with its push shown as a
 * dialog in the foreground or as notifications in the background. They also cover Bluetooth
 * turning off and on, and monitoring started without the location permission.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.bradavio.AIBeaconUnity.AIBeaconUnityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest extends AIBeaconTestSupport {
    /**
     * A UUID other than the service UUID; the first test shows its advertisement adds no line.
     */
    static final String kOtherUuid = "0b1a2c3d-0000-4000-8000-00000000abcd";

    /** An iBeacon advertisement as the Bluetooth stack hands it on. */
    static ScanResult iBeacon(String uuid, int major, int minor, int txPower, int rssi) {
        UUID id = UUID.fromString(uuid);
        // 30 bytes: the 9 prefix bytes, 16 UUID bytes, 2 for major, 2 for minor and 1 for txPower.
        // The shorts keep the low 16 bits of major and minor.
        ByteBuffer frame = ByteBuffer.allocate(30)
                .put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every result comes from the same device address; rssi is given separately from txPower.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(frame.array()), rssi, 0L);
    }

    static void cycles(int count) {
        for (int i = 0; i < count; i++) {
            // Each cycle runs the main looper's tasks due within the next second;
            // kAIBeaconExitRegionCount cycles without an advertisement lead to exitRegion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static List<String> linesFrom(int from) {
        List<String> lines = unityLines();
        // Copies the newer lines so later reads of the log don't change them; from must not exceed
        // the line count.
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** Starts monitoring as the app does, with Bluetooth on and location granted; returns the scan callback. */
    ScanCallback startMonitoring() {
        // Permission and Bluetooth are set before monitoring starts; without the permission,
        // monitoring asks and does not scan (see the last test).
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.startAiBeaconMonitoring();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        waitFor("scan", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        return shadowOf(scanner).getScanCallbacks().iterator().next();
    }

    @Test
    public void serviceBeaconEntersRangesAndExitsThenItsPushIsShown() {
        registerDevice(options(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true));
        startActivity();
        ScanCallback scan = startMonitoring();

        int before = unityLines().size();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(kServiceUuid, 2, 20, -59, -50));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(kOtherUuid, 3, 30, -59, -50));
        cycles(1);
        List<String> lines = linesFrom(before);
        // Exactly two lines: one enter and one ranging for the service beacon, none for
        // kOtherUuid.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("erenterRegion {") && lines.get(0).contains("\"unitId\":\"\\u0030\\u0030\\u0030\\u0032\\u0030\\u0030\\u0031\\u0034\""));
        // The region carries the advertisement's rssi, -50.
        assertTrue(lines.get(0), lines.get(0).contains("\"proximity\":1") && lines.get(0).contains("\"rssi\":-50"));
        assertTrue(lines.get(1), lines.get(1).startsWith("ranging [{") && lines.get(1).endsWith("}]"));
        assertEquals(1, manager.aiBeacons().length);
        // The unitId is major and minor as four hex digits each: 2 and 20 give "0002" and "0014".
        assertEquals("00020014", manager.aiBeacons()[0].unitId());
        assertTrue(AIBeaconUnityManager.getSerializedAiBeacons().startsWith("[{\"unitId\":"));

        // One cycle short of the exit count, the last line is still a ranging line.
        cycles(AIDefines.kAIBeaconExitRegionCount - 1);
        assertTrue(linesFrom(before).get(linesFrom(before).size() - 1).startsWith("ranging"));
        // The next cycle reaches the count, so the beacon exits with a stayedTime and leaves
        // aiBeacons.
        cycles(1);
        String exit = linesFrom(before).get(linesFrom(before).size() - 1);
        assertTrue(exit, exit.startsWith("exitRegion {") && exit.contains("\"stayedTime\":"));
        assertEquals(0, manager.aiBeacons().length);

        // The contact is reported, and the place's push comes back as a dialog in the foreground.
        PushNotificationTest.waitForDialog("Gallery", "The gallery is open until 18:00.");
    }

    @Test
    public void contactInTheBackgroundBringsThePushesAsNotifications() {
        registerDevice(options(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true));
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        ScanCallback scan = startMonitoring();

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(kServiceUuid, 1, 10, -59, -75));
        // One cycle to enter, then the exit count of silent cycles to exit; major 1 and minor 10
        // give unitId "0001000A".
        cycles(1 + AIDefines.kAIBeaconExitRegionCount);
        assertEquals("enterRegion 0001000A", listener.events.get(0));
        assertEquals("exitRegion 0001000A", listener.events.get(listener.events.size() - 1));
        assertEquals(Integer.valueOf(AIDefines.kAIBeaconProximityFar), listener.regions.get(0).get("proximity"));
        // stayedTime equals the exit count: the seconds the beacon went unseen before it exited.
        assertEquals(Long.valueOf(AIDefines.kAIBeaconExitRegionCount), listener.regions.get(1).get("stayedTime"));

        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // No activity is started here, so the app is in the background and the pushes arrive as
        // notifications instead of a dialog.
        waitFor("two notifications", () -> shadowOf(notificationManager).getAllNotifications().size() == 2);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Coupon"));
    }

    @Test
    public void bluetoothTurningOffStopsDetectionAndOnStartsItAgain() {
        // Monitoring uses the kept service UUID when the server can't be asked.
        manager.setup("unknown-app", kApiKey, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AIDefines.kAIBeaconUuidStoreKey, AIUtils.encryptString(kServiceUuid, AIDefines.kAIBeaconUuidStoreEncryptionKey)).commit();
        startMonitoring();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // TURNING_OFF removes the scan callback.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // STATE_ON registers exactly one callback again, not one per start.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

        // Detection goes on after the restart; an unregistered device's contact is only logged.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(kServiceUuid, 1, 10, -59, -59));
        cycles(1);
        // The restarted scan still enters the beacon, and after the exit count it leaves
        // aiBeacons.
        assertEquals(1, manager.aiBeacons().length);
        cycles(AIDefines.kAIBeaconExitRegionCount);
        assertEquals(0, manager.aiBeacons().length);
    }

    @Test
    public void withoutLocationPermissionMonitoringAsksAndWaits() {
        setupApp(null);
        // Bluetooth is on but the location permission is not granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startActivity();
        manager.startAiBeaconMonitoring();
        shadowOf(Looper.getMainLooper()).idle();
        // Monitoring counts as started, yet no scan callback is registered.
        assertTrue(manager.isMonitoringStarted);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The permission request goes to the current activity with request code 0.
        assertEquals(0, shadowOf(AIBeaconApplication.getCurrentActivity()).getLastRequestedPermission().requestCode);
    }
}
