/*
 * Checks registration. transferRegisterService, called directly or through registerDevice, ends in
 * registerServiceSucceeded or registerServiceFailed on the listener, and it stores a device UUID
 * that passes validateUUID. When a sender ID is set, it also sends and keeps the GCM token. A
 * token refresh with auto registration on registers the device again.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AIBeaconTestSupport {

    @Test
    public void registrationStoresTheDeviceUuidAndSucceeds() {
        // Only server lines logged after this point are searched. With no sender ID, the server
        // records an empty registrationId.
        int before = serverLines().size();
        String deviceUuid = registerDevice(null);
        assertTrue(AIUtils.validateUUID(deviceUuid));
        waitForLine("server registration", false, before, "registered device " + deviceUuid + " (registrationId '')");
    }

    @Test
    public void unknownAppFailsWithItsMessage() {
        manager.setup("unknown-app", kApiKey, null);
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        manager.transferRegisterService();
        waitFor("failure", () -> listener.events.contains("registerServiceFailed API response is invalid"));
    }

    @Test
    public void withASenderIdTheGcmTokenIsSentAndKept() {
        int before = serverLines().size();
        registerDevice(options(AIBeaconManagerInitOption.Keys.GcmSenderId, "123456789"));
        String token = AIUtils.getRegisteredGcmRegistrationId();
        // InstanceID.getToken joins the instance ID, the scope and the sender with colons, so the
        // ending shows that scope GCM and this sender were used.
        assertTrue(token, token.endsWith(":GCM:123456789"));
        waitForLine("token sent", false, before, "(registrationId '" + token + "')");
    }

    @Test
    public void tokenRefreshRegistersAgainWhenAutoRegistrationIsOn() {
        setupApp(options(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled, true));
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        // Registration is not called here; the success has to come from onTokenRefresh with
        // AutoServiceRegistrationEnabled set to true.
        Robolectric.buildService(GCMTokenRefreshService.class).create().get().onTokenRefresh();
        waitFor("registration", () -> listener.events.contains("registerServiceSucceeded"));

    }
}
