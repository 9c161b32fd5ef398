package jp.co.bradavio.AIBeaconSDK;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import jp.co.bradavio.AIBeaconUnity.AIBeaconUnityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK run in its host, the way its users run it: Android (Robolectric) creates the manifest's
 * application and the plug-in's activity; in Unity's place this calls what a game's scripts would,
 * and in the device's place it gives Bluetooth scans, a GCM message and a Wi-Fi connection. It
 * prints what the SDK sends back. Run it with: mvn -B test -Dtest=AIBeaconExample
 */
@RunWith(RobolectricTestRunner.class)
public class AIBeaconExample extends AIBeaconTestSupport {
    private int unityShown = 0;
    private int serverShown = 0;

    /** Prints the step, then the lines the native stand-in and the stand-in server logged since the last. */
    private void show(String step) {
        List<String> unity = unityLines();
        for (String line : unity.subList(unityShown, unity.size())) {
            System.out.println("   native stand-in: " + line);
        }
        unityShown = unity.size();
        List<String> server = serverLines();
        for (String line : server.subList(serverShown, server.size())) {
            System.out.println("   stand-in server: " + line);
        }
        serverShown = server.size();
        if (step != null) {
            System.out.println("== " + step);
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        unityShown = unityLines().size();
        serverShown = serverLines().size();

        // Android: the plug-in's activity, which sets the plug-in's listener.
        startActivity();

        // Unity's scripts: setup with the stand-in's demo app, then registration.
        show("registration");
        HashMap<String, Object> options = new HashMap<>();
        options.put(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true);
        options.put(AIBeaconManagerInitOption.Keys.GcmSenderId, "123456789");
        AIBeaconManager.sharedInstance().setup("demo-app", "demo-api-key", options);
        AIBeaconManager.sharedInstance().transferRegisterService();
        waitFor("registration", () -> String.join("\n", unityLines()).contains("registerServiceSucceeded"));

        // Unity's scripts start monitoring; the device has Bluetooth on and location granted.
        show("startAiBeaconMonitoring");
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AIBeaconManager.sharedInstance().startAiBeaconMonitoring();
        waitFor("scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        show("a beacon of the service UUID: enterRegion and ranging");
        // The device: a beacon of the service UUID (major 2, minor 20) for two seconds.
        for (int second = 0; second < 2; second++) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconMonitoringTest.iBeacon(kServiceUuid, 2, 20, -59, -62));
            BeaconMonitoringTest.cycles(1);
        }
        show(null);
        System.out.println("getSerializedAiBeacons = " + AIBeaconUnityManager.getSerializedAiBeacons());

        // The beacon is gone: exitRegion, and the contact's push comes back as a dialog.
        show("the beacon is gone: exitRegion and the contact report");
        BeaconMonitoringTest.cycles(AIDefines.kAIBeaconExitRegionCount);
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        show(null);
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        dialog.dismiss();

        // The app goes to the background, and a GCM message arrives.
        show("a GCM message in the background");
        stopActivities();
        Bundle message = new Bundle();
        message.putString("placeId", "P100");
        message.putString("num", "1");
        message.putString("message", "Welcome back to the shop");
        GCMReceiverService gcm = org.robolectric.Robolectric.buildService(GCMReceiverService.class).create().get();
        gcm.onMessageReceived("123456789", message);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        show(null);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        // The device joins the ad Wi-Fi network.
        show("a Wi-Fi connection to the ad network");
        connectToWiFi("AIBeacon-無料");
        waitFor("Wi-Fi ad ID", () -> String.join("\n", serverLines()).matches("(?s).*Wi-Fi ad ID \\S+ accepted.*"));
        show(null);
    }
}
