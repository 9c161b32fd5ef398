package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCallsTest extends AIBeaconTestSupport {

    @Test
    public void customParametersAreSentAndKeptByTheServer() {
        String deviceUuid = registerDevice(null);
        manager.customParameters.put("age", 30);
        manager.customParameters.put("member", "gold");
        // Only server lines written after this count are searched, so an earlier run's line can't
        // match.
        int before = serverLines().size();
        manager.sendCustomParameters();
        String kept = waitForLine("custom parameters", false, before, "custom parameters of " + deviceUuid);
        assertTrue(kept, kept.contains("age=30") && kept.contains("member=gold"));
    }

    @Test
    public void customParametersWithoutADeviceUuidFail() {
        setupApp(null);
        final HashMap<String, Object> outcome = new HashMap<>();
        AIBeaconAPI.sendCustomParameters(new AICallbackReturnAny() {
            @Override
            public void callback(Object object) {
                outcome.putAll(AIUtils.<HashMap<String, Object>>uncheckedCast(object));
            }
        });
        // Read right after the call with no wait, so the failure callback must run before
        // sendCustomParameters returns.
        assertEquals(Boolean.FALSE, outcome.get("result"));
        assertEquals("AIBeaconDeviceUUID is empty", outcome.get("message"));
    }

    @Test
    public void locationInformationIsSentAndClearedAndPutBackOnFailure() {
        String deviceUuid = registerDevice(null);
        manager.addCollectedLocationInformation(new String[] {"35.6812,139.7671"});
        manager.addCollectedLocationInformation(new String[] {"35.6586,139.7454"});
        int before = serverLines().size();
        manager.sendLocationInformation();
        // Emptied at once, before the server answers.
        assertEquals(0, manager.getCollectedLocationInformation().length);
        waitForLine("locations", false, before, "location information of " + deviceUuid + " = [35.6812,139.7671, 35.6586,139.7454]");

        // The wrong key makes the next send fail.
        manager.setup(kAppId, "wrong-api-key", null);
        manager.addCollectedLocationInformation(new String[] {"34.7025,135.4959"});
        manager.sendLocationInformation();
        assertEquals(0, manager.getCollectedLocationInformation().length);
        // The entries come back only after the failed answer, so the test waits for them.
        waitFor("put back", () -> manager.getCollectedLocationInformation().length == 1);
        assertArrayEquals(new String[] {"34.7025,135.4959"}, manager.getCollectedLocationInformation());
    }

    @Test
    public void attachedAdViewShowsTheAdOfTheMediaId() {
        setupApp(null);
        manager.adMediaId = "M100";
        Activity activity = startActivity();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        AIAdView adView = new AIAdView(activity);
        layout.addView(adView);
        // Adding the view to a layout registers it with the manager.
        assertSame(adView, manager.getAdView());

        waitFor("ad", () -> shadowOf(adView).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html><body><p>AIBeacon ad M100</p></body></html>", shadowOf(adView).getLastLoadDataWithBaseURL().data);

        layout.removeView(adView);
        // Removing the view clears the manager's reference.
        assertNull(manager.getAdView());
    }
}
