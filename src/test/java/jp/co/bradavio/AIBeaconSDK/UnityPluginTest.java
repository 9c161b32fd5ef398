package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest extends AIBeaconTestSupport {

    @Test
    public void activitySetsTheListenerWhoseEventsReachTheNativeSide() {
        assertEquals(AIBeaconApplication.class, RuntimeEnvironment.getApplication().getClass());
        startActivity();
        assertEquals("jp.co.bradavio.AIBeaconUnity.BeaconListener", manager.listener.getClass().getName());

        manager.setup("unknown-app", "unknown-key", null);
        int before = unityLines().size();
        manager.transferRegisterService();
        waitForLine("registerServiceFailed", true, before, "registerServiceFailed API response is invalid");
    }
}
