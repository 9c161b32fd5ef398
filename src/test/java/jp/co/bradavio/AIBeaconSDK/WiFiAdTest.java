package jp.co.bradavio.AIBeaconSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiAdTest extends AIBeaconTestSupport {

    @Test
    public void connectingToTheAdNetworkReadsTheWiFiAdIdAndTheServerAcceptsIt() {
        setupApp(null);
        int before = serverLines().size();
        connectToWiFi("AIBeacon-Free");
        String issued = waitForLine("Wi-Fi ad ID issued", false, before, "wifi node: issued ");
        String wiFiAdId = issued.substring(issued.lastIndexOf(' ') + 1);
        waitForLine("Wi-Fi ad ID accepted", false, before, "Wi-Fi ad ID " + wiFiAdId + " accepted");
    }
}
