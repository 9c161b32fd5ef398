/*
 * Follows the app status as activities start and stop: BACKGROUND before any activity,
 * RETURNED_TO_FOREGROUND for the first start, FOREGROUND for a start while one is already running,
 * and BACKGROUND again once every activity is stopped. The current activity is the one started
 * last, and none after that activity is destroyed. With auto registration on, the return to the
 * foreground registers the device. setup saves its options, and restore hands back the same
 * manager with the saved values, overriding fields changed afterwards.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest extends AIBeaconTestSupport {

    @Test
    public void appStatusFollowsTheStartedActivitiesAndReturnRegisters() {
        setupApp(options(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled, true));
        assertEquals(AIBeaconApplication.AppStatus.BACKGROUND, AIBeaconApplication.getAppStatus());

        Activity first = startActivity();
        // The first start after the background counts as a return, which triggers the auto
        // registration.
        assertEquals(AIBeaconApplication.AppStatus.RETURNED_TO_FOREGROUND, AIBeaconApplication.getAppStatus());
        assertSame(first, AIBeaconApplication.getCurrentActivity());
        // The plug-in's activity set its listener; a recorder takes its place to see the registration.
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        // Waits on the stored device UUID, which is set however the registration's event reached a
        // listener.
        waitFor("registration on return", () -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "").isEmpty());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(AIBeaconApplication.AppStatus.FOREGROUND, AIBeaconApplication.getAppStatus());
        assertSame(second.get(), AIBeaconApplication.getCurrentActivity());

        second.pause().stop().destroy();
        // Destroying the current activity leaves none; the first activity does not take its place.
        assertNull(AIBeaconApplication.getCurrentActivity());
        stopActivities();
        // Stopping the plug-in's activity, the last one running, brings the status back to
        // BACKGROUND.
        assertEquals(AIBeaconApplication.AppStatus.BACKGROUND, AIBeaconApplication.getAppStatus());
    }

    @Test
    public void setupKeepsItsOptionsAcrossARestore() {
        manager.setup(kAppId, kApiKey, options(
                AIBeaconManagerInitOption.Keys.GcmSenderId, "987654",
                AIBeaconManagerInitOption.Keys.PushNotificationEnabled, true,
                AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue, false));
        // Changed after setup, so the asserts below show that restore reloads the saved values
        // instead of keeping these fields.
        manager.appId = "changed";
        manager.gcmSenderId = null;
        manager.isPushNotificationEnabled = false;

        AIBeaconManager restored = AIBeaconManager.restore(RuntimeEnvironment.getApplication());
        assertSame(manager, restored);
        assertEquals(kAppId, restored.appId);
        assertEquals(kApiKey, restored.apiKey);
        assertEquals("987654", restored.gcmSenderId);
        assertTrue(restored.isPushNotificationEnabled);
        assertFalse(restored.willShowNotificationMessageDefaultReturnValue);
        // Options left out take their defaults.
        assertEquals(AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled, restored.isAutoServiceRegistrationEnabled);
        assertTrue(restored.willReceiveNotificationDefaultReturnValue);
        assertNull(AIBeaconManagerInitOption.Defaults.GcmSenderId);
    }
}
