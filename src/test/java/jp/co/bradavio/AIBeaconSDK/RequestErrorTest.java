/*
 * Drives the failure answers of both request layers. AIAPIManager.request has to call back with
 * result false and an error when nothing answers. AIAPIRequest hands an Error to its callback for
 * an app the server does not know. The AIBeaconAPI calls return result false with a fixed message
 * for an unknown app, an unknown push detail or a missing media ID.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths of the two request layers: no server, an unknown app, a failure answer. */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorTest extends AIBeaconTestSupport {

    @Test
    public void laterRequestLayerReportsNoServerAndRefusedApps() {
        setupApp(null);
        AtomicReference<AIAPIResponse> response = new AtomicReference<>();
        // Nothing is expected to listen on port 1 of localhost, yet the callback must still run,
        // with result false and the error set.
        AIAPIManager.request(new AIAPIManager.RequestArgs().setUrl("https://localhost:1/").setCallback(response::set));
        waitFor("no server", () -> response.get() != null);
        assertFalse(response.get().result);
        assertTrue(response.get().error != null);

        manager.setup("unknown-app", kApiKey, null);
        AtomicReference<Object> wiFiAdInfo = new AtomicReference<>();
        // The callback stores whichever of error and info is set, so a single wait covers both
        // outcomes; the assertion then requires the Error.
        AIAPIRequest.getWiFiAdInfo((info, error) -> wiFiAdInfo.set(error != null ? error : info));
        waitFor("refused", () -> wiFiAdInfo.get() != null);
        assertTrue(wiFiAdInfo.get() instanceof Error);
    }

    @Test
    public void serviceUuidOfAnUnknownAppIsAFailure() {
        manager.setup("unknown-app", kApiKey, null);
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The same call is made first as the unknown app and then after setupApp, so the failure
        // message and the kServiceUuid answer come from one path.
        AIBeaconAPI.getUuidApi(null, into(outcome));
        HashMap<String, Object> map = await("uuid", outcome);
        assertEquals(Boolean.FALSE, map.get("result"));
        assertEquals("could not get UUID. (return is failure)", map.get("message"));

        setupApp(null);
        outcome.set(null);
        AIBeaconAPI.getUuidApi(null, into(outcome));
        assertEquals(kServiceUuid, await("uuid", outcome).get("uuid"));
    }

    @Test
    public void detailOfAnUnknownPushAndAnAdWithoutMediaAreFailures() {
        setupApp(null);
        AtomicReference<Object> outcome = new AtomicReference<>();
        HashMap<String, Object> args = new HashMap<>();
        args.put("placeId", "P999");
        args.put("num", 1);
        // placeId P999 with num 1 is a push that the server has no detail for, so the answer
        // carries the message "could not get data".
        AIBeaconAPI.getNotificationDetailApi(args, into(outcome));
        assertEquals("could not get data", await("detail", outcome).get("message"));

        outcome.set(null);
        // Setup gave no media ID, so the ad request fails with that message and no ad view is
        // created.
        AIBeaconAPI.requestApiGetAd(null, into(outcome));
        assertEquals("Media ID is not setting", await("ad", outcome).get("message"));
        assertNull(manager.getAdView());
    }
}
