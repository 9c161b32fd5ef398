package jp.co.bradavio.AIBeaconSDK;

import android.net.wifi.ScanResult;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A struct has Wi-Fi informations.
 */
class AIWiFiInfo {

    @NonNull
    String bssid = "";
    @NonNull
    String ssid = "";
    int rssi = 0;
    long time = 0;

    /** Default constructor. */
    AIWiFiInfo() {}

    /**
     * Constructor.
     *
     * @param scanResult
     * scanResult
     */
    AIWiFiInfo(@NonNull ScanResult scanResult) {
        this(scanResult, AIUtils.getUnixTime());
    }

    /**
     * Constructor.
     *
     * @param scanResult
     * scanResult to set
     * @param timestamp
     * timestamp
     */
    AIWiFiInfo(@NonNull ScanResult scanResult, long timestamp) {
        // ScanResult fields can be null, so they are replaced with an empty string to keep the
        // @NonNull contract of bssid and ssid.
        this.bssid = ValueOrDefault(scanResult.BSSID, "");
        this.ssid = ValueOrDefault(scanResult.SSID, "");
        // level is the signal strength reported by the scan, in dBm.
        this.rssi = scanResult.level;
        this.time = timestamp;
    }

    /**
     * Returns the value if valid, otherwise returns the defaultValue.
     *
     * @param nullableValue
     * nullableValue
     * @param defaultValue
     * defaultValue
     * @return
     * result
     */
    @NonNull
    private String ValueOrDefault(@Nullable String nullableValue, @NonNull String defaultValue) {
        return (nullableValue == null) ? defaultValue : nullableValue;
    }

    /**
     * Converts a scan result array to a wi-fi informations array.
     *
     * @param scanResults
     * scanResults
     * @return
     * result
     */
    @NonNull
    static AIWiFiInfo[] array(@NonNull ScanResult[] scanResults) {
        // All entries get the same timestamp, taken once, so one scan batch shares a single time
        // value.
        return array(scanResults, AIUtils.getUnixTime());
    }

    /**
     * Converts a scan result array to a wi-fi informations array.
     *
     * @param scanResults
     * scanResults
     * @param timestamp
     * timestamp
     * @return
     * result
     */
    @NonNull
    static AIWiFiInfo[] array(@NonNull ScanResult[] scanResults, long timestamp) {
        int length = scanResults.length;
        AIWiFiInfo[] wifiInfos = new AIWiFiInfo[length];
        for (int index = 0; index < length; index++) {
            wifiInfos[index] = new AIWiFiInfo(scanResults[index], timestamp);
        }
        return wifiInfos;
    }

    /**
     * Override.
     */
    @Override
    @NonNull
    public String toString() {
        return "<" + this.getClass().getSimpleName() + "> {bssid=\"" + bssid
            + "\",ssid=\"" + ssid
            + "\",rssi=" + rssi
            + ",time=" + time
            + "}";
    }

    /**
     * Table schems.
     */
    public static class Scheme implements BaseColumns {

        /** Table name. */
        public static final String TABLE_NAME = "wifi_info";

        /** Column name : bssid. */
        public static final String COLUMN_NAME_BSSID = "bssid";

        /** Column name : ssid. */
        public static final String COLUMN_NAME_SSID = "ssid";

        /** Column name : rssi. */
        public static final String COLUMN_NAME_RSSI = "rssi";

        /** Column name : time. */
        public static final String COLUMN_NAME_TIME = "time";
    }
}
