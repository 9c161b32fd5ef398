/*
 * Holds the SDK's one shared state: settings kept in the default SharedPreferences, service
 * registration, Bluetooth LE beacon detection, Wi-Fi ad lookup and notification display. setup and
 * startAiBeaconMonitoring save settings through save(), and restore() reloads them into the same
 * instance, so a service or notification entry point can work in a fresh process. Detection runs
 * on the main-looper handler along two paths: scan callbacks fill detectedBeacons, and a
 * once-a-second cycle turns that buffer into enter, ranging and exit events for the listener,
 * emptying it each time. Registration and UUID replies arrive as maps whose "result" flag picks
 * the path taken.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/*!
@brief AIBeaconSDKの中心となるシングルトン。設定、サービス登録、ビーコン検知、通知を管理する。
*/
public class AIBeaconManager {

    //
    // Constants
    //
    private static final String kAppIdStoreKey = "appId";
    private static final String kApiKeyStoreKey = "apiKey";
    private static final String kGcmSenderIdStoreKey = "gcmSenderId";
    private static final String kAutoServiceRegistrationEnabledStoreKey = "autoServiceRegistrationEnabled";
    private static final String kPushNotificationEnabledStoreKey = "pushNotificationEnabled";
    private static final String kWillReceiveNotificationDefaultReturnValueStoreKey = "willReceiveNotificationDefaultReturnValue";
    private static final String kWillShowNotificationMessageDefaultReturnValueStoreKey = "willShowNotificationMessageDefaultReturnValue";
    private static final String kDisplayNotificationOnlyWhenMonitoringStartedStoreKey = "displayNotificationOnlyWhenMonitoringStarted";
    private static final String kMonitoringStartedStoreKey = "monitoringStarted";
    private static final String kNotificationChannelId = "AIBeaconSDK";
    /**
     * Manufacturer ID under which iBeacon frames are read from a scan record's
     * manufacturer-specific data.
     */
    private static final int kIBeaconManufacturerId = 0x004C;
    /**
     * Period of detectionCycle; exits are counted in cycles, so kAIBeaconExitRegionCount cycles
     * last about that many seconds.
     */
    private static final long kDetectionCycleMillis = 1000;


    //
    // Properties
    //
    private static final AIBeaconManager instance = new AIBeaconManager();

    /**
     * Set by onCreateApplication or restore; preferences() needs it non-null, so every persistence
     * call depends on one of these having run.
     */
    Context context = null;
    String appId = "";
    String apiKey = "";
    String gcmSenderId = AIBeaconManagerInitOption.Defaults.GcmSenderId;
    boolean isAutoServiceRegistrationEnabled = AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled;
    boolean isPushNotificationEnabled = AIBeaconManagerInitOption.Defaults.PushNotificationEnabled;
    boolean willReceiveNotificationDefaultReturnValue = AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue;
    boolean willShowNotificationMessageDefaultReturnValue = AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue;
    boolean displayNotificationOnlyWhenMonitoringStarted = AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted;
    /**
     * Persisted by save; restartAiBeaconMonitoring resumes detection only when the loaded value is
     * true, and it gates notifications when displayNotificationOnlyWhenMonitoringStarted is set.
     */
    boolean isMonitoringStarted = false;
    /**
     * Fallback small icon for showNotificationBar when the bundle has no smallIconId; it is not
     * saved, so a new process starts from this system icon.
     */
    int notificationSmallIconId = android.R.drawable.ic_dialog_info;
    /**
     * Empty until the app sets it; AIBeaconAPI.requestApiGetAd asks for no ad while it is empty.
     */
    public String adMediaId = "";
    /**
     * Like adMediaId, not written by save or read by load, so its content lasts only as long as
     * the process.
     */
    public final HashMap<String, Object> customParameters = new HashMap<String, Object>();

    /**
     * Not persisted; in a new process it stays null until setListener, so the notification checks
     * fall back to the saved default values and beacon events go unreported.
     */
    AIBeaconListener listener = null;
    /**
     * Set and cleared by AIAdView as it attaches and detaches; it holds at most one view, the last
     * attached.
     */
    AIAdView adView = null;

    // ビーコン検知
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decrypted from preferences at detection start; onBeaconScanned keeps only frames whose UUID
     * text matches it, ignoring case.
     */
    private String serviceUuid = null;
    private BluetoothLeScanner scanner = null;
    /**
     * Filled by scan callbacks and emptied after each cycle's first pass, so it holds only
     * sightings since the previous cycle; a unit seen twice keeps its last reading.
     */
    private final HashMap<String, int[]> detectedBeacons = new HashMap<String, int[]>(); // unitId -> {rssi, proximity}
    /**
     * Beacons now in range, keyed by unit ID; insertion order makes aiBeacons and the ranging list
     * follow entry order. Its keys match those of unseenCycles and enteredAt, since updateContacts
     * adds and removes all three together.
     */
    private final LinkedHashMap<String, AIContactInfo> contacts = new LinkedHashMap<String, AIContactInfo>();
    /**
     * Cycles since the last sighting: reset to 0 when a unit is seen, then raised by one in every
     * cycle's second pass.
     */
    private final HashMap<String, Integer> unseenCycles = new HashMap<String, Integer>();
    private final HashMap<String, Long> enteredAt = new HashMap<String, Long>(); // unitId -> SystemClock.elapsedRealtime()

    /**
     * Every result, single or batched, goes through onBeaconScanned.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeaconScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBeaconScanned(result);
            }
        }
    };

    /**
     * Reschedules itself after each update, so it keeps running until stopAiBeaconDetection
     * removes it.
     */
    private final Runnable detectionCycle = new Runnable() {
        @Override
        public void run() {
            updateContacts();
            handler.postDelayed(this, kDetectionCycleMillis);
        }
    };


    //
    // Private Init
    //
    private AIBeaconManager() {
    }


    //
    // Static Methods
    //
    public static AIBeaconManager sharedInstance() {
        return instance;
    }

    /**
     * Stores the given context as it is, unlike restore, which takes the application context and
     * only when none is set, then loads the saved settings.
     */
    static void onCreateApplication(Context context) {
        AIDefines.logD("context = " + context);
        instance.context = context;
        restore(context);
    }

    static Context getContext() {
        return instance.context;
    }

    /**
     * Reloads the persisted settings into the shared instance; a service started without the app
     * having run setup calls this first.
     */
    static AIBeaconManager restore(Context context) {
        // Only the first context is kept, as the application context, so later calls from services
        // or receivers neither replace it nor keep a component alive.
        if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        // load overwrites every persisted field, including any in-memory change not yet saved;
        // listener, adView, adMediaId and customParameters are left as they are.
        instance.load();
        return instance;
    }

    static void startAiBeaconService(Context context) {
        // Scanning resumes only when the saved isMonitoringStarted is true, e.g. when the app had
        // called startAiBeaconMonitoring before the process ended.
        restore(context).restartAiBeaconMonitoring();
    }

    /*!
    パーミッション要求の結果から、リクエストコードに必要なパーミッションがすべて許可されたかを返す。
    */
    public static boolean checkPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> grantedPermissions = new ArrayList<String>();
        // Pairs names and results by index and stops at the shorter array, so a trailing name
        // without a result counts as not granted; empty arrays pass an empty list on.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            }
        }
        // AIBeaconRequiredPermissions decides whether the granted names are enough for the request
        // code.
        return AIBeaconRequiredPermissions.contains(requestCode, grantedPermissions.toArray(new String[0]));
    }


    //
    // Public Methods - Settings
    //
    /*!
    AIBeaconSDKの設定を行う。
    @param appId アプリID
    @param apiKey APIキー
    @param options AIBeaconManagerInitOption.Keys をキーとするオプション。無いキーは Defaults の値になる。
    */
    public void setup(String appId, String apiKey, HashMap<String, Object> options) {
        AIDefines.logD("appId = " + appId + ", options = " + options);
        // A null map becomes empty, so every option then takes its Defaults value.
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        this.appId = appId;
        this.apiKey = apiKey;
        // Each option falls back to its Default, so a key left out resets that setting instead of
        // keeping its previous value.
        willReceiveNotificationDefaultReturnValue = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue), AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue);
        willShowNotificationMessageDefaultReturnValue = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue), AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue);
        displayNotificationOnlyWhenMonitoringStarted = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.DisplayNotificationOnlyWhenMonitoringStarted), AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted);
        isAutoServiceRegistrationEnabled = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled), AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled);
        isPushNotificationEnabled = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.PushNotificationEnabled), AIBeaconManagerInitOption.Defaults.PushNotificationEnabled);
        gcmSenderId = AIUtils.objectToString(options.get(AIBeaconManagerInitOption.Keys.GcmSenderId), AIBeaconManagerInitOption.Defaults.GcmSenderId);
        // Also writes the current isMonitoringStarted, so setup does not change whether monitoring
        // counts as started.
        save();
    }

    public void setListener(AIBeaconListener listener) {
        AIDefines.logD("listener = " + listener);
        this.listener = listener;
    }


    //
    // Public Methods - Service Registration
    //
    /*!
    サービス登録を行う。GCM Sender IDがある場合は、先にGCMの登録IDを取得する。
    */
    public void transferRegisterService() {
        AIDefines.logD("gcmSenderId = " + gcmSenderId);
        // Without a sender ID the service is registered with a null registration ID and GCM is
        // skipped.
        if (AIUtils.isEmpty(gcmSenderId)) {
            registerService(null);
            return;
        }
        // Registration goes on in every case this callback is called, with the registrationId it
        // receives.
        AIGCMHelper.getRegistrationId(context, gcmSenderId, new AICallbacks.WithStringError() {
            @Override
            public void call(final String registrationId, Error error) {
                AIDefines.logD("registrationId = " + registrationId + ", error = " + error);
                // 完了はワーカースレッドで呼ばれるので、メインスレッドに渡す
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerService(registrationId);
                    }
                });
            }
        });
    }

    private void registerService(final String registrationId) {
        AIBeaconAPI.registerService(registrationId, new AICallbackReturnAny() {
            @Override
            public void callback(Object object) {
                HashMap<String, Object> map = AIUtils.objectToHashMap(object, new HashMap<String, Object>());
                // A missing or non-true result counts as failure: the message, empty if absent,
                // goes to the log and the listener, and nothing is stored.
                if (!AIUtils.objectToBoolean(map.get("result"), false)) {
                    String message = AIUtils.objectToString(map.get("message"), "");
                    AIDefines.logE("register service failed: " + message);
                    if (listener != null) {
                        listener.registerServiceFailed(message);
                    }
                    return;
                }
                // The device UUID is stored before the listener hears of success; a missing value
                // is stored as an empty string.
                preferences().edit().putString(AIDefines.kAiBeaconDeviceUuidStoreKey, AIUtils.objectToString(map.get("aiBeaconDeviceUUID"), "")).commit();
                AIUtils.setRegisteredGcmRegistrationId(registrationId);
                if (listener != null) {
                    listener.registerServiceSucceeded();
                }
                // Runs only after a successful registration, throttled by its own stored
                // timestamp.
                requestActiveUserMonitoring();
            }
        });
    }

    private void requestActiveUserMonitoring() {
        long now = AIUtils.getUnixTime();
        long lastRequestTime = preferences().getLong(AIDefines.kStoreKeyLastRequestTimeOfActiveUserMonitoringApi, 0L);
        // Throttles by the saved time of the last request, in the units AIUtils.getUnixTime
        // returns; with nothing saved it reads 0, so the first call goes through. With an interval
        // of 86400 and a saved time of 1000, calls before 87400 return here.
        if (now - lastRequestTime < AIDefines.kActiveUserMonitoringApiRequestInterval) {
            AIDefines.logD("active user monitoring was requested at " + lastRequestTime);
            return;
        }
        // The time is saved before the request is made, so a failed request still waits out the
        // interval.
        preferences().edit().putLong(AIDefines.kStoreKeyLastRequestTimeOfActiveUserMonitoringApi, now).commit();
        AIBeaconAPI.activeUserMonitoringApi(null);
    }


    //
    // Public Methods - Monitoring
    //
    /*!
    AIBeaconのモニタリングを開始する。位置情報のパーミッションが無い場合は要求して終了する。
    */
    public void startAiBeaconMonitoring() {
        AIDefines.logD("");
        // The flag is set and saved before the permission check, so a later
        // restartAiBeaconMonitoring resumes detection even when this call stops for lack of
        // permission.
        isMonitoringStarted = true;
        save();

        Activity activity = AIBeaconApplication.getCurrentActivity();
        // Asks from the foreground activity when there is one, else from the stored context; a
        // false result ends this call, and detection starts only on a later start or restart.
        if (!AIUtils.requestPermission(activity != null ? activity : context, 0)) {
            AIDefines.logW("permissions are not granted");
            return;
        }

        AIBeaconAPI.getUuidApi(null, new AICallbackReturnObject() {
            @Override
            public void callback(Object object) {
                HashMap<String, Object> map = AIUtils.objectToHashMap(object, new HashMap<String, Object>());
                if (AIUtils.objectToBoolean(map.get("result"), false)) {
                    String uuid = AIUtils.objectToString(map.get("uuid"), "");
                    // Stored encrypted; startAiBeaconDetection reads it back with the same
                    // AIDefines key.
                    preferences().edit().putString(AIDefines.kAIBeaconUuidStoreKey, AIUtils.encryptString(uuid, AIDefines.kAIBeaconUuidStoreEncryptionKey)).commit();
                } else {
                    // A failed reply keeps the UUID stored earlier, so detection still starts;
                    // with none stored it stops at the empty-UUID check.
                    AIDefines.logW("the kept UUID is used: " + map.get("message"));
                }
                startAiBeaconDetection();
            }
        });
    }

    void restartAiBeaconMonitoring() {
        AIDefines.logD("isMonitoringStarted = " + isMonitoringStarted);
        // Called from startAiBeaconService with freshly loaded state; it does nothing unless
        // monitoring was started.
        if (isMonitoringStarted) {
            startAiBeaconDetection();
        }
    }

    private void startAiBeaconDetection() {
        String storedUuid = preferences().getString(AIDefines.kAIBeaconUuidStoreKey, "");
        // An empty stored value skips decryption and leaves serviceUuid empty.
        serviceUuid = AIUtils.isEmpty(storedUuid) ? "" : AIUtils.decryptString(storedUuid, AIDefines.kAIBeaconUuidStoreEncryptionKey);
        if (AIUtils.isEmpty(serviceUuid)) {
            AIDefines.logE("service UUID is empty");
            return;
        }
        // Stops any previous scan and pending cycle first, so calling this again replaces the scan
        // and the cycle rather than running two of each.
        stopAiBeaconDetection();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and getBluetoothLeScanner gives null
        // while Bluetooth is off; both cases end here with no scan.
        scanner = (adapter != null) ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            AIDefines.logE("Bluetooth LE scanner is not available");
            return;
        }
        AIDefines.logI("start detection: uuid = " + serviceUuid);
        scanner.startScan(scanCallback);
        // The first cycle runs one period after the scan starts, giving callbacks time to fill
        // detectedBeacons.
        handler.postDelayed(detectionCycle, kDetectionCycleMillis);
    }

    void stopAiBeaconDetection() {
        AIDefines.logD("scanner = " + scanner);
        // Contacts already in range are kept; with no cycles running they neither update nor exit
        // until detection starts again.
        handler.removeCallbacks(detectionCycle);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /*!
    範囲内のAIBeaconの接触情報を返す。
    */
    public AIContactInfo[] aiBeacons() {
        // The array is new on each call but holds the same AIContactInfo objects that later cycles
        // keep updating, in entry order.
        return contacts.values().toArray(new AIContactInfo[0]);
    }

    /**
     * Reads an iBeacon frame (0x02 0x15, UUID, major, minor, tx power) of the service UUID; the
     * unit ID is the major and minor bytes in hex.
     */
    private void onBeaconScanned(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = (record != null) ? record.getManufacturerSpecificData(kIBeaconManufacturerId) : null;
        // 23 bytes is the iBeacon frame after the manufacturer ID: 2 type bytes, 16 UUID, 2 major,
        // 2 minor and 1 tx power byte; shorter or other frames are ignored.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // Reads the 16 UUID bytes at indices 2 to 17 as two big-endian longs, ByteBuffer's default
        // order, which is how the UUID constructor takes its high and low halves.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        // UUID.toString gives 36-character hyphenated text, so the stored UUID must be in that
        // form to match; only case is ignored.
        if (!uuid.equalsIgnoreCase(serviceUuid)) {
            return;
        }
        StringBuilder unitId = new StringBuilder();
        // Indices 18 to 21 are major then minor; & 0xFF turns each signed byte into 0..255, so
        // 0xC8 becomes 200 rather than -56.
        for (int i = 18; i < 22; i++) {
            unitId.append(AIUtils.int2twoDigitHex(data[i] & 0xFF));
        }
        int rssi = result.getRssi();
        // data[22] is the signed tx power and widens to a negative int, e.g. 0xC5 to -59, as
        // proximity expects. A later sighting in the same cycle replaces this one.
        detectedBeacons.put(unitId.toString(), new int[] {rssi, proximity(rssi, data[22])});
    }

    /**
     * Estimates distance as 10^((txPower - rssi)/20). With txPower -59, an rssi of -50 gives about
     * 0.35 (Immediate), -65 about 2.0 (Near) and -80 about 11.2 (Far); Far begins once rssi is
     * about 12 dB below txPower, and Immediate needs rssi more than about 6 dB above it.
     */
    static int proximity(int rssi, int txPower) {
        // An RSSI of 0 counts as no reading.
        if (rssi == 0) {
            return AIDefines.kAIBeaconProximityUnknown;
        }
        double distance = Math.pow(10.0, (txPower - rssi) / 20.0);
        if (distance < 0.5) {
            return AIDefines.kAIBeaconProximityImmediate;
        }
        return (distance < 4.0) ? AIDefines.kAIBeaconProximityNear : AIDefines.kAIBeaconProximityFar;
    }

    /**
     * One detection cycle: new beacons enter, seen ones are updated, and those unseen for
     * kAIBeaconExitRegionCount cycles exit and are reported.
     */
    private void updateContacts() {
        long now = SystemClock.elapsedRealtime();
        // First pass: each unit sighted since the last cycle is created if new, then refreshed.
        for (Map.Entry<String, int[]> entry : detectedBeacons.entrySet()) {
            AIContactInfo contactInfo = contacts.get(entry.getKey());
            boolean isNew = (contactInfo == null);
            if (isNew) {
                // A new contact takes wall-clock time for time but the monotonic clock for
                // enteredAt, so stayedTime is unaffected by clock changes.
                contactInfo = new AIContactInfo();
                contactInfo.unitId = entry.getKey();
                contactInfo.time = System.currentTimeMillis();
                enteredAt.put(contactInfo.unitId, now);
                contactInfo.proximity = entry.getValue()[1];
                contacts.put(contactInfo.unitId, contactInfo);
            }
            // For a new contact proximity was just set to the current reading, so on entry
            // lastProximity equals proximity; later it holds the value from the previous sighting.
            contactInfo.lastProximity = contactInfo.proximity;
            contactInfo.proximity = entry.getValue()[1];
            contactInfo.rssi = entry.getValue()[0];
            // Set to 0 here and raised to 1 in this same cycle's second pass.
            unseenCycles.put(contactInfo.unitId, 0);
            if (isNew && listener != null) {
                // enterRegion fires in this first pass, before this cycle's ranging call and
                // before the second pass computes stayedTime for the new contact.
                listener.enterRegion(contactMap(contactInfo));
            }
        }
        // Emptied so the next cycle sees only sightings made after this point.
        detectedBeacons.clear();

        ArrayList<HashMap<String, Object>> beacons = new ArrayList<HashMap<String, Object>>();
        Iterator<AIContactInfo> iterator = contacts.values().iterator();
        while (iterator.hasNext()) {
            AIContactInfo contactInfo = iterator.next();
            // Whole seconds since entry, truncated: 2999 ms gives 2.
            contactInfo.stayedTime = (now - enteredAt.get(contactInfo.unitId)) / 1000;
            int unseen = unseenCycles.get(contactInfo.unitId);
            // The value read here counts cycles since the last sighting: if
            // kAIBeaconExitRegionCount were 3, a unit last seen in cycle c reads 0, 1, 2, 3 in
            // cycles c to c+3 and exits in c+3, its third cycle without a sighting.
            if (unseen >= AIDefines.kAIBeaconExitRegionCount) {
                iterator.remove();
                unseenCycles.remove(contactInfo.unitId);
                enteredAt.remove(contactInfo.unitId);
                // The exit map carries the final stayedTime and goes both to the listener and to
                // the server, the server call happening even with no listener set.
                HashMap<String, Object> region = contactMap(contactInfo);
                if (listener != null) {
                    listener.exitRegion(region);
                }
                AIBeaconAPI.sendContactInfoApi(region, outcomeLogger("sendContactInfoApi"));
                continue;
            }
            unseenCycles.put(contactInfo.unitId, unseen + 1);
            // Only contacts still in range are ranged; one exiting this cycle shows up in
            // exitRegion instead.
            beacons.add(contactMap(contactInfo));
        }
        // A cycle with nothing in range makes no ranging call.
        if (!beacons.isEmpty() && listener != null) {
            HashMap<String, Object> rangedBeacons = new HashMap<String, Object>();
            rangedBeacons.put("beacons", beacons);
            listener.ranging(rangedBeacons);
        }
    }

    /**
     * Builds the map shape used by enterRegion, exitRegion, ranging and sendContactInfoApi, boxing
     * the numeric fields.
     */
    private static HashMap<String, Object> contactMap(AIContactInfo contactInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("unitId", contactInfo.unitId);
        map.put("proximity", Integer.valueOf(contactInfo.proximity));
        map.put("lastProximity", Integer.valueOf(contactInfo.lastProximity));
        map.put("rssi", Integer.valueOf(contactInfo.rssi));
        map.put("stayedTime", Long.valueOf(contactInfo.stayedTime));
        return map;
    }


    //
    // Wi-Fi Ad
    //
    /**
     * Where the connected Wi-Fi is one of the ad networks, reads the Wi-Fi ad ID from the node the
     * server names and posts it.
     */
    void requestWiFiAdId() {
        // The server's reply gives a list of SSIDs and a host:port serverInfo; an error or a
        // current network not in the list ends the lookup.
        AIAPIRequest.getWiFiAdInfo(new AICallbacks.WithHashMapError() {
            @Override
            public void call(HashMap<String, Object> wiFiAdInfo, Error error) {
                if (error != null) {
                    AILog.e("getWiFiAdInfo: error = " + error.getMessage());
                    return;
                }
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // getSSID wraps a UTF-8 name in double quotes; the pattern removes one quote at
                // each end, so "Cafe" in quotes becomes Cafe before the list check.
                String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("^\"|\"$", "");
                List<String> ssidList = AIUtils.objectToList(wiFiAdInfo.get("ssidList"), new ArrayList<String>());
                AILog.d("ssid = " + ssid + ", ssidList = " + ssidList);
                if (!ssidList.contains(ssid)) {
                    return;
                }
                // Split on ':' into host and, if present, port, with 0 as the stringToInt fallback
                // when the port is missing; "adhost:5000" gives adhost and 5000.
                String[] serverInfo = AIUtils.objectToString(wiFiAdInfo.get("serverInfo"), "").split(":");
                readWiFiAdId(new AISocketClient(serverInfo[0], AIUtils.stringToInt(serverInfo.length > 1 ? serverInfo[1] : "", 0)));
            }
        });
    }

    private void readWiFiAdId(final AISocketClient client) {
        // The client is closed when open fails and right after any read, successful or not, so
        // each path ends with it closed.
        client.open(new AISocketClient.OpenCallback() {
            @Override
            public void completion(AISocketClient.Errno errno) {
                if (errno != AISocketClient.Errno.OK) {
                    AILog.e("open: errno = " + errno);
                    client.close();
                    return;
                }
                client.readData(new AISocketClient.ReadDataCallback() {
                    @Override
                    public void completion(char[] data, int readSize, AISocketClient.Errno errno) {
                        client.close();
                        if (errno != AISocketClient.Errno.OK) {
                            AILog.e("readData: errno = " + errno);
                            return;
                        }
                        // The whole buffer becomes the ID; trim strips leading and trailing
                        // characters up to U+0020, NUL padding included.
                        String wiFiAdId = String.valueOf(data).trim();
                        AILog.i("Wi-Fi ad ID = " + wiFiAdId);
                        AIAPIRequest.postWiFiAdId(wiFiAdId, new AICallbacks.WithError() {
                            @Override
                            public void call(Error error) {
                                AILog.i("postWiFiAdId: " + (error == null ? "accepted" : error.getMessage()));
                            }
                        });
                    }
                });
            }
        });
    }


    //
    // Public Methods - Location Information and App Calls
    //
    String[] getCollectedLocationInformation() {
        // Stored as a JSON array string; a missing key reads as "[]" and gives an empty array, and
        // unparsable content is logged and also gives an empty one.
        try {
            JSONArray array = new JSONArray(preferences().getString(AIDefines.kCollectedLocationInformationStoreKey, "[]"));
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        } catch (JSONException e) {
            AIDefines.logE("exception = " + e);
            return new String[0];
        }
    }

    void clearCollectedLocationInformation() {
        preferences().edit().remove(AIDefines.kCollectedLocationInformationStoreKey).commit();
    }

    public void addCollectedLocationInformation(String[] locationInformation) {
        // Read, append, write back: duplicates are kept and order is oldest first;
        // clearCollectedLocationInformation drops the whole list.
        ArrayList<String> values = new ArrayList<String>(Arrays.asList(getCollectedLocationInformation()));
        values.addAll(Arrays.asList(locationInformation));
        preferences().edit().putString(AIDefines.kCollectedLocationInformationStoreKey, new JSONArray(values).toString()).commit();
    }

    public void sendLocationInformation() {
        AIBeaconAPI.sendLocationInformation(outcomeLogger("sendLocationInformation"));
    }

    public void sendCustomParameters() {
        AIBeaconAPI.sendCustomParameters(outcomeLogger("sendCustomParameters"));
    }

    public void stopGlobalNotification(long seconds) {
        AIBeaconAPI.stopGrobalNotification(seconds, outcomeLogger("stopGlobalNotification"));
    }

    public void restartGlobalNotification() {
        AIBeaconAPI.restartGrobalNotification(outcomeLogger("restartGlobalNotification"));
    }

    /**
     * Shared callback for calls whose reply is not acted on: it only logs the reply under the
     * call's name.
     */
    private static AICallbackReturnAny outcomeLogger(final String name) {
        return new AICallbackReturnAny() {
            @Override
            public void callback(Object object) {
                AIDefines.logI(name + ": " + object);
            }
        };
    }


    //
    // Notifications
    //
    static void showNotificationBar(Context context, Bundle bundle) {
        // Static and restoring first, so it works from the saved settings even when the instance
        // was not set up in this process.
        AIBeaconManager manager = restore(context);
        // With this option set, nothing shows until monitoring has been started, as saved.
        if (manager.displayNotificationOnlyWhenMonitoringStarted && !manager.isMonitoringStarted) {
            AIDefines.logD("monitoring is not started");
            return;
        }
        AINotificationData notificationData = new AINotificationData();
        // A missing title falls back to the app's label.
        notificationData.title = bundle.getString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        notificationData.message = bundle.getString("message");
        // The listener decides when one is set; otherwise the saved default does.
        if (!manager.willShowNotificationMessage(notificationData)) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android O on; creating one whose ID already exists
            // does not make a second.
            notificationManager.createNotificationChannel(new NotificationChannel(kNotificationChannelId, AIDefines.kModuleName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Tapping opens the app's launch activity; FLAG_UPDATE_CURRENT lets a newer intent's
        // extras replace those of an existing one with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, kNotificationChannelId)
                .setSmallIcon(bundle.getInt("smallIconId", manager.notificationSmallIconId))
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Tag and ID together identify the notification: a later one with the same placeId and num
        // replaces it, and a missing num reads as 0.
        notificationManager.notify(bundle.getString("placeId", ""), bundle.getInt("num"), builder.build());
    }

    void showNotificationDialog(Bundle bundle) {
        // The same gate as showNotificationBar, but on the in-memory flags without a restore.
        if (displayNotificationOnlyWhenMonitoringStarted && !isMonitoringStarted) {
            AIDefines.logD("monitoring is not started");
            return;
        }
        AINotificationData notificationData = new AINotificationData();
        notificationData.title = bundle.getString("title");
        notificationData.message = bundle.getString("message");
        try {
            // A malformed URL is logged and url is left unassigned.
            notificationData.url = AIUtils.isEmpty(bundle.getString("url")) ? null : new URL(bundle.getString("url"));
        } catch (MalformedURLException e) {
            AIDefines.logE("exception = " + e);
        }
        // The listener's willReceiveNotification decides when one is set, else the saved default.
        if (!willReceiveNotification(notificationData)) {
            return;
        }

        final Activity activity = AIBeaconApplication.getCurrentActivity();
        // A dialog needs an activity, so with none in the foreground the notification is dropped.
        if (activity == null) {
            AIDefines.logE("current activity is null");
            return;
        }
        final URL url = notificationData.url;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(notificationData.title)
                .setMessage(notificationData.message);
        // With a URL, OK opens it through ACTION_VIEW and Cancel just closes; without one, a
        // single OK closes.
        if (url != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
                }
            }).setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    private boolean willReceiveNotification(AINotificationData notificationData) {
        return (listener != null) ? listener.willReceiveNotification(notificationData) : willReceiveNotificationDefaultReturnValue;
    }

    private boolean willShowNotificationMessage(AINotificationData notificationData) {
        return (listener != null) ? listener.willShowNotificationMessage(notificationData) : willShowNotificationMessageDefaultReturnValue;
    }

    AIAdView getAdView() {
        return adView;
    }


    //
    // Persistence
    //
    private SharedPreferences preferences() {
        // Default shared preferences of the stored context; every value this class persists,
        // including the device UUID, beacon UUID and location list, lives here.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void save() {
        // Settings keys share the AIDefines prefix, keeping them apart from the other keys in the
        // same preferences.
        String prefix = AIDefines.kAIBeaconManagerInfoKeyPrefix;
        // commit writes synchronously, so a following load sees these values.
        preferences().edit()
                .putString(prefix + kAppIdStoreKey, appId)
                .putString(prefix + kApiKeyStoreKey, apiKey)
                .putString(prefix + kGcmSenderIdStoreKey, gcmSenderId)
                .putBoolean(prefix + kAutoServiceRegistrationEnabledStoreKey, isAutoServiceRegistrationEnabled)
                .putBoolean(prefix + kPushNotificationEnabledStoreKey, isPushNotificationEnabled)
                .putBoolean(prefix + kWillReceiveNotificationDefaultReturnValueStoreKey, willReceiveNotificationDefaultReturnValue)
                .putBoolean(prefix + kWillShowNotificationMessageDefaultReturnValueStoreKey, willShowNotificationMessageDefaultReturnValue)
                .putBoolean(prefix + kDisplayNotificationOnlyWhenMonitoringStartedStoreKey, displayNotificationOnlyWhenMonitoringStarted)
                .putBoolean(prefix + kMonitoringStartedStoreKey, isMonitoringStarted)
                .commit();
    }

    private void load() {
        String prefix = AIDefines.kAIBeaconManagerInfoKeyPrefix;
        SharedPreferences pref = preferences();
        appId = pref.getString(prefix + kAppIdStoreKey, "");
        apiKey = pref.getString(prefix + kApiKeyStoreKey, "");
        gcmSenderId = pref.getString(prefix + kGcmSenderIdStoreKey, AIBeaconManagerInitOption.Defaults.GcmSenderId);
        isAutoServiceRegistrationEnabled = pref.getBoolean(prefix + kAutoServiceRegistrationEnabledStoreKey, AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled);
        isPushNotificationEnabled = pref.getBoolean(prefix + kPushNotificationEnabledStoreKey, AIBeaconManagerInitOption.Defaults.PushNotificationEnabled);
        willReceiveNotificationDefaultReturnValue = pref.getBoolean(prefix + kWillReceiveNotificationDefaultReturnValueStoreKey, AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue);
        willShowNotificationMessageDefaultReturnValue = pref.getBoolean(prefix + kWillShowNotificationMessageDefaultReturnValueStoreKey, AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue);
        displayNotificationOnlyWhenMonitoringStarted = pref.getBoolean(prefix + kDisplayNotificationOnlyWhenMonitoringStartedStoreKey, AIBeaconManagerInitOption.Defaults.DisplayNotificationOnlyWhenMonitoringStarted);
        // Missing values take the same Defaults that setup uses, and isMonitoringStarted defaults
        // to false.
        isMonitoringStarted = pref.getBoolean(prefix + kMonitoringStartedStoreKey, false);
    }
}
