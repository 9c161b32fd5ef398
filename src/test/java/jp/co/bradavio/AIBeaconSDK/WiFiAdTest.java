/*
 * Covers the Wi-Fi ad path. Joining the network named AIBeacon-無料 makes the server first log an
 * issued Wi-Fi ad ID and then accept that same ID. Successive AISocketClient reads on one open
 * connection pick up the data where the previous read stopped.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiAdTest extends AIBeaconTestSupport {

    @Test
    public void connectingToTheAdNetworkReadsTheWiFiAdIdAndTheServerAcceptsIt() {
        setupApp(null);
        int before = serverLines().size();
        connectToWiFi("AIBeacon-無料");
        String issued = waitForLine("Wi-Fi ad ID issued", false, before, "wifi node: issued ");
        // The ID is the last space-separated word of the issued line.
        String wiFiAdId = issued.substring(issued.lastIndexOf(' ') + 1);
        waitForLine("Wi-Fi ad ID accepted", false, before, "Wi-Fi ad ID " + wiFiAdId + " accepted");
    }

    @Test
    public void readsOfOneConnectionTakeUpWhereTheLastStopped() {
        final AISocketClient client = new AISocketClient("wifiad-node.example", 47700);
        final List<String> reads = new CopyOnWriteArrayList<>();
        // The second read starts inside the first read's callback, so both reads run in order on
        // the same connection, each asking for 8 characters.
        client.open(opened -> client.readData(8, (first, firstSize, firstErrno) -> {
            reads.add(String.valueOf(first));
            client.readData(8, (second, secondSize, secondErrno) -> reads.add(secondErrno + " " + (second != null ? String.valueOf(second) : "")));
        }));
        waitFor("two reads", () -> reads.size() == 2);
        client.close();
        assertEquals("WIFIAD-", reads.get(0).substring(0, 7));
        // The second entry is the errno OK, a space and eight characters that end in a newline,
        // continuing the first read's text.
        assertTrue(reads.get(1), reads.get(1).matches("OK [0-9A-F]{7}\n"));
    }
}
