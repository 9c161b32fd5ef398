/*
 * Checks the Unity plug-in wiring. The app runs as AIBeaconApplication, and starting
 * AIBeaconUnityPlayerActivity puts a BeaconListener on the manager. Listener events such as
 * registerServiceFailed then appear in the lines logged on the native side. The activity forwards
 * permission results as aiBeaconScanRequestPermissionsResult only for request code 0.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import jp.co.bradavio.AIBeaconUnity.AIBeaconUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest extends AIBeaconTestSupport {

    @Test
    public void activitySetsTheListenerWhoseEventsReachTheNativeSide() {
        assertEquals(AIBeaconApplication.class, RuntimeEnvironment.getApplication().getClass());
        AIBeaconUnityPlayerActivity activity = startActivity();
        assertEquals("jp.co.bradavio.AIBeaconUnity.BeaconListener", manager.listener.getClass().getName());

        manager.setup("unknown-app", "unknown-key", null);
        // Counting starts here, and the true passed to waitForLine searches these native-side
        // lines.
        int before = unityLines().size();
        manager.transferRegisterService();
        waitForLine("registerServiceFailed", true, before, "registerServiceFailed API response is invalid");

        // The permission result of request code 0 is forwarded; other codes are not.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Of the three calls, the one with code 1 is dropped, so the last two lines are true then
        // false; the trailing space belongs to each logged line.
        List<String> lines = unityLines();
        assertEquals(Arrays.asList("aiBeaconScanRequestPermissionsResult true ", "aiBeaconScanRequestPermissionsResult false "),
                lines.subList(lines.size() - 2, lines.size()));
    }
}
