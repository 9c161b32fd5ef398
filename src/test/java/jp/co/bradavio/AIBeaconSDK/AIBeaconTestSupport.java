package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.bradavio.AIBeaconUnity.AIBeaconUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Shared set-up of the tests: the app that the manifest starts, the stand-in servers' data, and
 * waiting for the SDK's background work while the main looper runs.
 */
public abstract class AIBeaconTestSupport {
    /**
     * kAppId and kApiKey are what setupApp passes; advertisements with kServiceUuid are the ones
     * the monitoring tests expect to see entered.
     */
    static final String kAppId = "demo-app";
    static final String kApiKey = "demo-api-key";
    static final String kServiceUuid = "5f2b4c1e-8d3a-4e6b-9c7f-0a1b2c3d4e5f";

    /**
     * Controllers built by startActivity; stopActivities empties it, so tearDownApp destroys only
     * activities that are still listed.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    AIBeaconManager manager;

    @Before
    public void setUpApp() {
        // The SDK keeps the first application's context in statics; each test has a new one.
        AIBeaconApplication.applicationContext = RuntimeEnvironment.getApplication();
        AIBeaconActivityLifecycleCallbacks callbacks = AIBeaconActivityLifecycleCallbacks.sharedInstance();
        // Each test starts in BACKGROUND with no started activity, which AppLifecycleTest checks
        // before its first start.
        callbacks.appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
        callbacks.currentActivity = null;
        // The started-activity count is private, so it is zeroed by reflection; a leftover count
        // would make the first start look like a second.
        try {
            Field running = AIBeaconActivityLifecycleCallbacks.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setInt(callbacks, 0);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving a stale count.
            throw new AssertionError(e);
        }
        manager = AIBeaconManager.sharedInstance();
        // The manager is a singleton, so a previous test's listener, media id or parameters would
        // otherwise leak into this one.
        manager.setListener(null);
        manager.adMediaId = "";
        manager.customParameters.clear();
    }

    @After
    public void tearDownApp() {
        // Stopped first, so no scan or timer keeps running into the next test.
        manager.stopAiBeaconDetection();
        for (ActivityController<?> controller : activities) {
            // pause, stop, destroy is the order Android ends an activity in.
            controller.pause().stop().destroy();
        }
        // Runs whatever the tear-down posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plug-in's activity, created and started as Android does. */
    AIBeaconUnityPlayerActivity startActivity() {
        ActivityController<AIBeaconUnityPlayerActivity> controller = Robolectric.buildActivity(AIBeaconUnityPlayerActivity.class).setup();
        activities.add(controller);
        return controller.get();
    }

    void stopActivities() {
        for (ActivityController<?> controller : activities) {
            // Pauses and stops but does not destroy, which sends the app to the background;
            // clearing the list keeps tearDownApp from stopping them twice.
            controller.pause().stop();
        }
        activities.clear();
    }

    static void setupApp(HashMap<String, Object> options) {
        AIBeaconManager.sharedInstance().setup(kAppId, kApiKey, options);
    }

    /**
     * Takes key, value pairs: an odd count throws ArrayIndexOutOfBoundsException and a key that is
     * not a String throws ClassCastException.
     */
    static HashMap<String, Object> options(Object... keysAndValues) {
        HashMap<String, Object> options = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /** Registers this device with the stand-in server, as the app does; returns the device UUID. */
    String registerDevice(HashMap<String, Object> options) {
        setupApp(options);
        RecordingListener listener = new RecordingListener();
        manager.setListener(listener);
        manager.transferRegisterService();
        waitFor("registration", () -> listener.events.contains("registerServiceSucceeded"));
        // Reads the device UUID the SDK stored after registering; "" if none was stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
    }

    /** An AIBeaconListener that records each event and answers the two questions with answer. */
    static class RecordingListener implements AIBeaconListener {
        /**
         * Copy-on-write lists let a test read events while the SDK adds them from another thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<HashMap<String, Object>> regions = new CopyOnWriteArrayList<>();
        /**
         * Both will... methods return this, true unless a test changes it.
         */
        boolean answer = true;

        public void registerServiceSucceeded() {
            events.add("registerServiceSucceeded");
        }

        public void registerServiceFailed(String message) {
            events.add("registerServiceFailed " + message);
        }

        public void enterRegion(HashMap<String, Object> region) {
            regions.add(region);
            events.add("enterRegion " + region.get("unitId"));
        }

        public void exitRegion(HashMap<String, Object> region) {
            regions.add(region);
            events.add("exitRegion " + region.get("unitId"));
        }

        public void ranging(HashMap<String, Object> rangedBeaconList) {
            // Expects a List under "beacons"; another type throws ClassCastException.
            events.add("ranging " + ((List<?>) rangedBeaconList.get("beacons")).size());
        }

        public boolean willReceiveNotification(AINotificationData notificationData) {
            events.add("willReceiveNotification " + notificationData.title() + ": " + notificationData.message());
            return answer;
        }

        public boolean willShowNotificationMessage(AINotificationData notificationData) {
            events.add("willShowNotificationMessage " + notificationData.title() + ": " + notificationData.message());
            return answer;
        }
    }

    /** Waits for the outcome that a callback made by into() receives. */
    static HashMap<String, Object> await(String what, AtomicReference<Object> outcome) {
        waitFor(what, () -> outcome.get() != null);
        return AIUtils.objectToHashMap(outcome.get(), new HashMap<String, Object>());
    }

    /**
     * The callback only stores its argument; a null argument never ends await, which waits for a
     * non-null outcome.
     */
    static AICallbackReturnAny into(final AtomicReference<Object> outcome) {
        return new AICallbackReturnAny() {
            @Override
            public void callback(Object object) {
                outcome.set(object);
            }
        };
    }

    /** The device joins the Wi-Fi network: Android's connectivity broadcast reaches the app. */
    static void connectToWiFi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network, Wi-Fi state and SSID are set before the broadcast, so receivers that
        // read them on CONNECTIVITY_ACTION see the new network.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before the first round; each round runs the main looper's
        // pending work, then sleeps 20 ms so background threads can progress. The deadline is
        // 20000 ms, about 1000 rounds at most.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lines the named log file holds now (the native stand-in's or the stand-in server's). */
    static List<String> logLines(String property, String environment) {
        // A null property means the name comes from the environment variable; if the chosen name
        // is unset, Paths.get throws NullPointerException.
        String name = (property != null) ? System.getProperty(property) : System.getenv(environment);
        Path path = Paths.get(name);
        try {
            return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> unityLines() {
        return logLines(null, "AIBEACON_UNITY_STUB_LOG");
    }

    static List<String> serverLines() {
        return logLines("stub.server.log", null);
    }

    /** Waits for a new line holding the text, after the given count of lines. */
    static String waitForLine(final String what, final boolean unity, final int after, final String text) {
        final String[] found = new String[1];
        waitFor(what, () -> {
            List<String> lines = unity ? unityLines() : serverLines();
            // Math.min keeps an old count past the end from throwing: after 5 with 3 lines gives
            // subList(3, 3), which is empty. The first matching line is returned.
            for (String line : lines.subList(Math.min(after, lines.size()), lines.size())) {
                if (line.contains(text)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
