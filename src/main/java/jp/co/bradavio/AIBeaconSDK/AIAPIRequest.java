/*
 * Sends the SDK's server requests. Most methods gather their inputs, often the device UUID stored
 * under the "AndroidUUID" preference key. They wrap those inputs with
 * AIAPIManager.createRequestData into a single "req" parameter, or send a caller-built JSON body
 * with custom headers. Each then passes an AIAPIManager.RequestArgs with a response callback to
 * AIAPIManager.request. The callback turns the AIAPIResponse into the caller's completion shape: a
 * UUID string, an Error or null, a map, or a list. registerService writes "AndroidUUID", and the
 * methods that read it fail with "uuid is empty" while that value is absent or empty.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of package-private static request methods. Each sending method builds one
 * request, starts it through AIAPIManager.request and reports the outcome only through the
 * optional completion it was given, so callers never get a return value.
 */
class AIAPIRequest {

    /**
     * Requests the service UUID by sending mode "uuid". The completion receives the adjusted UUID
     * on success and null in every other case: the request data could not be built, the transport
     * failed, the server answered "0", or the reply failed AIUtils.validateUUID. Callers can tell
     * these failures apart only through the log.
     */
    static void getAIBeaconServiceUUID(final @Nullable AICallbacks.WithString completion) {
        AILog.d("invoke");

        // AIAPIManager.createRequestData turns the field map into one encoded request string and
        // returns null when it cannot, which is checked next. The double-brace HashMap is an
        // anonymous subclass whose initializer adds the single entry.
        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("mode", "uuid");
        }});
        // A null request string ends the call at once with a null UUID, so no network call is
        // made.
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(null);
            }
            return;
        }

        // The encoded string travels as the single parameter "req"; every form-style call in this
        // class uses this same wrapping.
        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        // With Plain the callbacks in this class read the body from responseText; the Json calls
        // read response.jsonObject instead.
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                String uuid = null;

                // A false result means the request itself failed; the message in response.error is
                // only logged here, and the completion just sees null.
                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    String responseText = response.responseText;
                    AILog.d("responseText = " + responseText);
                    // The literal reply "0" marks a refused request. It is tested before
                    // validation so the log tells a refusal apart from a malformed UUID.
                    if (responseText.equals("0")) {
                        AILog.e("could not get UUID (return is failure)");
                    } else if (!AIUtils.validateUUID(responseText)) {
                        AILog.e("invalid UUID");
                    } else {
                        AILog.d("success");
                        // The UUID handed on is the value returned by AIUtils.adjustUUID, not the
                        // raw reply text.
                        uuid = AIUtils.adjustUUID(responseText);
                    }
                } else {
                    String error = response.error;
                    AILog.e("error = " + error);
                }

                AILog.d("uuid = " + uuid);

                if (completion != null) {
                    completion.call(uuid);
                }
            }
        };

        // AIAPIManager.request starts the request with these arguments and the result arrives
        // later through callback, so this method returns before the completion runs.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Get/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Registers the device. It resolves an advertising ID asynchronously, derives the device UUID,
     * stores it under "AndroidUUID", then posts four comma-separated fields. Below API level M the
     * derived UUID is built from the Wi-Fi MAC address instead of the advertising ID, yet the
     * first posted field still carries the advertising ID or an empty string. The completion gets
     * null on success and an Error naming the first failing step otherwise.
     */
    static void registerService(final @Nullable String registrationId, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        // A missing context stops the call before any ID lookup, because the preference store and
        // the ID helpers used below all take it.
        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        AIUtils.getAdId(context, new AICallbacks.WithString() {
            @Override
            public void call(String originUUID) {

                // A null advertising ID becomes "" here, so the first data field is empty rather
                // than the text "null". originUUID itself keeps the raw value until it is replaced
                // or passed on.
                String aiBeaconDeviceUUID = (originUUID != null) ? originUUID : "";
                AILog.d("aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);

                // From API level M the advertising ID feeds the derived UUID; on older levels it
                // is swapped for the MAC address below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AILog.d("originUUID is Advertising ID");
                } else {
                    AILog.d("originUUID is Wi-Fi MAC address");
                    // originUUID is overwritten, so on older levels the advertising ID survives
                    // only in aiBeaconDeviceUUID.
                    originUUID = AIUtils.getMacAddress(context, false);
                    AILog.d("macAddress = " + originUUID);
                    // An empty MAC address ends registration with "Unexpected Error (1)" before
                    // anything is stored or sent.
                    if (AIUtils.isEmpty(originUUID)) {
                        AILog.d("macAddress is empty");
                        String errorMsg = "Unexpected Error (1)";
                        AILog.e(errorMsg);
                        if (completion != null) {
                            completion.call(new Error(errorMsg));
                        }
                        return;
                    }
                }

                AILog.d("originUUID = " + originUUID);
                // On API level M and later with no advertising ID, originUUID is still null when
                // it reaches genAIBeaconDeviceUUID. An empty result from that call ends with
                // "Unexpected Error (2)", again before anything is stored.
                String uuid = AIUtils.genAIBeaconDeviceUUID(originUUID);
                AILog.d("uuid = " + uuid);
                if (AIUtils.isEmpty(uuid)) {
                    AILog.d("uuid is empty");
                    String errorMsg = "Unexpected Error (2)";
                    AILog.e(errorMsg);
                    if (completion != null) {
                        completion.call(new Error(errorMsg));
                    }
                    return;
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // commit() writes synchronously, so the key is stored before the request goes out,
                // and the methods below that read "AndroidUUID" see it. The value stays stored
                // even if the registration request later fails.
                pref.edit().putString("AndroidUUID", uuid).commit();

                // getAndroidId is given "" as its fallback value, so the last field can be empty
                // but is passed to the concatenation as that fallback.
                String androidId = AIUtils.getAndroidId(context, "");
                AILog.i("Android ID = " + androidId);
                AILog.i("AIBeacon Device UUID = " + aiBeaconDeviceUUID);
                AILog.i("Registration ID = " + registrationId);

                // Field order is fixed: advertising ID, derived UUID, registration ID, Android ID.
                // String concatenation turns a null registrationId into the text "null". With no
                // advertising ID and no registration ID, the data reads
                // ",<uuid>,null,<androidId>".
                String data = aiBeaconDeviceUUID + "," + uuid + "," + registrationId + "," + androidId;

                AILog.d("data = " + data);

                String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
                    put("data", data);
                }});
                // A null request string is reported as "req is null" after the UUID has already
                // been stored above.
                if (req == null) {
                    AILog.e("req is null");
                    if (completion != null) {
                        completion.call(new Error("req is null"));
                    }
                    return;
                }

                Map<String, Object> parameters = new HashMap<String, Object>() {{
                    put("req", req);
                }};

                AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

                AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
                    public void call(@NonNull AIAPIResponse response) {
                        Error error = null;

                        boolean result = response.result;
                        AILog.d("result = " + result);
                        if (result) {
                            String responseText = response.responseText;
                            AILog.d("responseText = " + responseText);
                            // Here any non-empty reply counts as success and an empty body becomes
                            // "api error"; several other calls in this class require the exact
                            // reply "1".
                            if (!responseText.isEmpty()) {
                                AILog.d("success");
                            } else {
                                error = new Error("api error");
                                AILog.e("error = " + "api error");
                            }
                        } else {
                            String errorMsg = response.error;
                            // A null transport message is replaced so the Error passed on always
                            // carries text.
                            if (errorMsg == null) {
                                errorMsg = "unknown error";
                            }
                            error = new Error(errorMsg);
                            AILog.e("error = " + errorMsg);
                        }

                        if (completion != null) {
                            completion.call(error);
                        }
                    }
                };

                AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                        .setUrl("https://node.api-host.example:47607/Areg/")
                        .setParameters(parameters)
                        .setResponseFormat(responseFormat)
                        .setCallback(callback);

                AIAPIManager.request(args);
            }
        });
    }

    static void applyWiFiAdBSSID(@Nullable String bssid, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");
    }

    /**
     * Fetches Wi-Fi ad settings. The request carries no fields of its own because
     * createRequestData gets null. On success the completion receives a map with the keys
     * "ssidList", "autoJoinSsid", "autoJoinPassword" and "serverInfo" and a null error. On
     * transport failure it receives a null map and an Error.
     */
    static void getWiFiAdInfo(final @Nullable AICallbacks.WithHashMapError completion) {
        AILog.d("invoke");

        String req = AIAPIManager.createRequestData(null);
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(null, new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                HashMap<String, Object> wiFiAdInfo = null;
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    AILog.d("success");

                    String responseText = response.responseText;
                    AILog.d("responseText = " + responseText);

                    // The reply is read as up to four lines: SSID, server info, encrypted
                    // auto-join SSID and encrypted auto-join password. String.split drops trailing
                    // empty strings, so a short reply or one ending in blank lines leaves fewer
                    // elements, and the missing values default to "".
                    String[] valueArray = responseText.split("\n");

                    String ssid = (valueArray.length > 0) ? valueArray[0] : "";
                    String serverInfo = (valueArray.length > 1) ? valueArray[1] : "";
                    String autoJoinSSID = (valueArray.length > 2) ? valueArray[2] : "";
                    String autoJoinPassword = (valueArray.length > 3) ? valueArray[3] : "";

                    final String secret = "DECRYPTION_KEY_PLACEHOLDER";
                    // Both encrypted values go through AIUtils.decryptString with the constant
                    // above; the SSID and server info lines are used as received.
                    autoJoinSSID = AIUtils.decryptString(autoJoinSSID, secret);
                    autoJoinPassword = AIUtils.decryptString(autoJoinPassword, secret);

                    final String SEPARATOR = ",";
                    // The separator is added only when ssid is non-empty, so a missing first line
                    // never adds a leading empty entry. For example, ssid "Lobby" and a decrypted
                    // auto-join SSID "Guest" give "Lobby,Guest".
                    String ssidList = ssid + (ssid.isEmpty() ? "" : SEPARATOR) + autoJoinSSID;

                    wiFiAdInfo = new HashMap<>();
                    // Splitting on "," turns an SSID that contains a comma into two entries.
                    // "Lobby," becomes ["Lobby"] because the trailing empty piece is dropped,
                    // while two empty values still give a single "" entry. Arrays.asList returns a
                    // fixed-size list, so receivers cannot add or remove entries.
                    wiFiAdInfo.put("ssidList", Arrays.asList(ssidList.split(SEPARATOR)));
                    wiFiAdInfo.put("autoJoinSsid", autoJoinSSID);
                    wiFiAdInfo.put("autoJoinPassword", autoJoinPassword);
                    // The server info line is stored as plain text without decryption or parsing.
                    wiFiAdInfo.put("serverInfo", serverInfo);

                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                // only the keys are logged so the Wi-Fi password stays out of the log
                AILog.d("wiFiAdInfo = " + (wiFiAdInfo != null ? wiFiAdInfo.keySet() : null));

                if (completion != null) {
                    completion.call(wiFiAdInfo, error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Wifiad/get-node/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Posts a Wi-Fi ad ID together with the advertising ID and the Android ID. Unlike
     * registerService, nothing is substituted for null, so a null advertising ID or wiFiAdId
     * appears in the data as the text "null". Success requires the reply to be exactly "1"; any
     * other reply yields "api error".
     */
    static void postWiFiAdId(@Nullable String wiFiAdId, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        AIUtils.getAdId(context, new AICallbacks.WithString() {
            @Override
            public void call(String adId) {
                String androidId = AIUtils.getAndroidId(context, "");
                AILog.i("Android ID = " + androidId);

                // Field order is advertising ID, Android ID, Wi-Fi ad ID. With adId null and
                // wiFiAdId "42", the data reads "null,<androidId>,42".
                String data = adId + "," + androidId + "," + wiFiAdId;

                AILog.d("data = " + data);

                String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
                    put("data", data);
                }});
                if (req == null) {
                    AILog.e("req is null");
                    if (completion != null) {
                        completion.call(new Error("req is null"));
                    }
                    return;
                }

                Map<String, Object> parameters = new HashMap<String, Object>() {{
                    put("req", req);
                }};

                AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

                AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
                    public void call(@NonNull AIAPIResponse response) {
                        Error error = null;

                        boolean result = response.result;
                        AILog.d("result = " + result);
                        if (result) {
                            String responseText = response.responseText;
                            AILog.d("responseText = " + responseText);
                            if (responseText.equals("1")) {
                                AILog.d("success");
                            } else {
                                error = new Error("api error");
                                AILog.e("error = " + "api error");
                            }
                        } else {
                            String errorMsg = response.error;
                            if (errorMsg == null) {
                                errorMsg = "unknown error";
                            }
                            error = new Error(errorMsg);
                            AILog.e("error = " + errorMsg);
                        }

                        if (completion != null) {
                            completion.call(error);
                        }
                    }
                };

                AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                        .setUrl("https://node.api-host.example:47607/Areg/post-detail/")
                        .setParameters(parameters)
                        .setResponseFormat(responseFormat)
                        .setCallback(callback);

                AIAPIManager.request(args);
            }
        });
    }

    /**
     * Fetches the detail of a push notification and needs neither a context nor the stored UUID.
     * The data is the two IDs followed by the fixed third field 1, so pushId 12 and detailId 3
     * give "12,3,1". On success the completion gets a map and a null error; on failure it gets a
     * null map and an Error.
     */
    static void getPushNotificationDetail(int pushId, int detailId, final @Nullable AICallbacks.WithHashMapError completion) {
        AILog.d("invoke");

        String data = pushId + "," + detailId + "," + 1;

        AILog.d("data = " + data);

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(null, new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        // Json makes the callback read the parsed reply from response.jsonObject instead of
        // responseText.
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                HashMap<String, Object> responseObject = null;
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    // The map is whatever toHashMap produces from the parsed reply; nothing here
                    // checks which keys it holds.
                    responseObject = response.jsonObject.toHashMap();
                    AILog.d("responseObject = " + responseObject);
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(responseObject, error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://push.api-host.example/Sns/get-detail/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Sends the stored device UUID as the whole data string. The reply body is not inspected: any
     * response with result true counts as success, and the completion then gets null.
     */
    static void restartGlobalNotification(final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default makes a missing key and an empty stored value fail alike. This call
        // returns "uuid is empty" until a non-empty "AndroidUUID" is stored, as registerService
        // does.
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        String data = uuid;

        AILog.d("data = " + data);

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    AILog.d("success");
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Apush/reset-global-notification/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Sends the stored device UUID and the given time joined by a comma. As in
     * restartGlobalNotification, only the transport result decides success, and the reply text is
     * not read.
     */
    static void stopGlobalNotification(long time, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        // For time 3600 the data is "<uuid>,3600"; the long is written in decimal by string
        // concatenation.
        final String data = uuid + "," + time;

        AILog.d("data = " + uuid);

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    AILog.d("success");
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Apush/stop-global-notification/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Sends the stored device UUID alone. The reply text is ignored, and any response with result
     * true counts as success.
     */
    static void sendActiveUser(final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        // The data is the stored UUID with no further fields.
        final String data = uuid;

        AILog.d("data = " + uuid);

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    AILog.d("success");
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Ping/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Sends the location entries collected by the shared AIBeaconManager as the JSON {"uuid": ...,
     * "list": [...]}, with each entry added as a string. Unlike the other form-style calls, the
     * data value handed to createRequestData is the JSONObject itself rather than a string.
     */
    static void sendLocationInformation(final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        // The shared manager holds the collected location entries read below.
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        String[] collectedLocationInformation = aiBeaconManager.getCollectedLocationInformation();
        // The entries are cleared as soon as they are read, before the request is even built.
        // Entries gathered afterwards start a fresh batch, and the current batch is not put back
        // if any later step fails.
        aiBeaconManager.clearCollectedLocationInformation();

        AILog.d(collectedLocationInformation.length + " LocationInformation");

        JSONObject data = new JSONObject();
        try {
            data.put("uuid", uuid);

            JSONArray list = new JSONArray();
            // An empty collection still produces a request with an empty "list" array.
            for (String value : collectedLocationInformation) {
                AILog.d("put value: " + value);
                list.put(value);
            }
            data.put("list", list);

        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            AILog.e("data parameter error");
            if (completion != null) {
                completion.call(new Error("data parameter error"));
            }
        }

        AILog.d("data = " + data.toString());

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    AILog.d("success");
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("hoge")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Reports one beacon contact and returns the server's message list. The checks run in order:
     * context, stored UUID, then contactInfo, so a null contactInfo is reported only once the
     * first two pass. The reply is parsed as JSON and converted with toList. The completion gets
     * that list and a null error, or a null list and an Error.
     */
    static void sendContactInfo(final @Nullable AIContactInfo contactInfo, final @Nullable AICallbacks.WithListError completion) {
        AILog.d("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(null, new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(null, new Error("uuid is empty"));
            }
            return;
        }

        AILog.d("contactInfo = " + contactInfo);
        if (contactInfo == null) {
            AILog.e("contactInfo is null");
            if (completion != null) {
                completion.call(null, new Error("contactInfo is null"));
            }
            return;
        }

        // Field order is unit ID, device UUID, proximity, RSSI, stayed time. For unitId 5,
        // proximity 2, rssi -70 and stayedTime 30, the data reads "5,<uuid>,2,-70,30".
        String data = contactInfo.unitId + "," + uuid + "," + contactInfo.proximity + "," + contactInfo.rssi + "," + contactInfo.stayedTime;

        AILog.d("data = " + data);

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(null, new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                ArrayList<Object> messageList = null;
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    // The raw cast takes the result of toList as an ArrayList, and its elements
                    // are passed on unchecked as Object.
                    messageList = (ArrayList) response.jsonObject.toList();
                    AILog.d("messageList = " + messageList);
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(messageList, error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Ab/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Overload that posts a caller-built JSON object as the raw request body instead of wrapping
     * it in "req". The device UUID goes in the X-AIB-DEVICE-UUID header, added through
     * AIAPIManager.getCommonRequestHeader, and the request uses the RequestType set below. Success
     * requires the reply to be exactly "1".
     */
    static void sendContactInfo(@NonNull JSONObject data, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Declared final so the anonymous header map initializer below can read it.
        final String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        AILog.d("data = " + uuid);

        // The extra header map is passed to getCommonRequestHeader, and the map it returns is the
        // header set given to the request.
        Map<String, String> customHeaders = AIAPIManager.getCommonRequestHeader(new HashMap<String, String>() {{
            put("X-AIB-DEVICE-UUID", uuid);
        }});

        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] requestBody = data.toString().getBytes();

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    String responseText = response.responseText;
                    AILog.d("responseText = " + responseText);
                    if (responseText.equals("1")) {
                        AILog.d("success");
                    } else {
                        error = new Error("api error");
                        AILog.e("error = " + "api error");
                    }
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        // No parameters are set for this request; the body and the headers carry all the data.
        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Ble/post-ib/")
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(customHeaders)
                .setRequestBody(requestBody)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Uploads the shared AIBeaconManager's customParameters as {"uuid": ..., "params": {...}}
     * through the usual "req" wrapping. An empty map still sends an empty "params" object. Success
     * requires the reply "1".
     */
    static void sendCustomParameters(final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        Map<?, ?> customParameters = aiBeaconManager.customParameters;

        AILog.d(customParameters.size() + " CustomParameters");

        JSONObject data = new JSONObject();
        try {
            data.put("uuid", uuid);

            JSONObject params = new JSONObject();
            for (Map.Entry<?, ?> customParameter : customParameters.entrySet()) {
                // Keys are cast to String, so a non-String key throws ClassCastException, which
                // propagates because only JSONException is caught. A value JSONObject rejects,
                // such as a non-finite Double, raises JSONException and ends the call with "data
                // parameter error" before any request. A null value removes the key in org.json's
                // put, so that key is left out of "params".
                String key = (String) customParameter.getKey();
                Object value = customParameter.getValue();
                AILog.d("put param: " + key + " = " + value);
                params.put(key, value);
            }
            data.put("params", params);

        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            AILog.e("data parameter error");
            if (completion != null) {
                completion.call(new Error("data parameter error"));
            }
            return;
        }

        AILog.d("data = " + data.toString());

        String req = AIAPIManager.createRequestData(new HashMap<String, Object>() {{
            // As in sendLocationInformation, the JSONObject itself is the "data" value given to
            // createRequestData.
            put("data", data);
        }});
        if (req == null) {
            AILog.e("req is null");
            if (completion != null) {
                completion.call(new Error("req is null"));
            }
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("req", req);
        }};

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    String responseText = response.responseText;
                    AILog.d("responseText = " + responseText);
                    if (responseText.equals("1")) {
                        AILog.d("success");
                    } else {
                        error = new Error("api error");
                        AILog.e("error = " + "api error");
                    }
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Areg/custom-params/")
                .setParameters(parameters)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }

    /**
     * Posts a caller-built JSON object as the raw body, set up the same way as the JSON overload
     * of sendContactInfo. The device UUID header is added to the common headers, the same
     * RequestType is used, and success comes only on the exact reply "1".
     */
    static void sendWiFiInfo(@NonNull JSONObject data, final @Nullable AICallbacks.WithError completion) {
        AILog.d("invoke");

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            AILog.e("context is null");
            if (completion != null) {
                completion.call(new Error("context is null"));
            }
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String uuid = pref.getString("AndroidUUID", "");
        if (AIUtils.isEmpty(uuid)) {
            AILog.e("uuid is empty");
            if (completion != null) {
                completion.call(new Error("uuid is empty"));
            }
            return;
        }

        AILog.d("data = " + uuid);

        Map<String, String> customHeaders = AIAPIManager.getCommonRequestHeader(new HashMap<String, String>() {{
            put("X-AIB-DEVICE-UUID", uuid);
        }});

        // The body is the JSON text of data, encoded as in the JSON overload of sendContactInfo.
        byte[] requestBody = data.toString().getBytes();

        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(@NonNull AIAPIResponse response) {
                Error error = null;

                boolean result = response.result;
                AILog.d("result = " + result);
                if (result) {
                    String responseText = response.responseText;
                    AILog.d("responseText = " + responseText);
                    if (responseText.equals("1")) {
                        AILog.d("success");
                    } else {
                        error = new Error("api error");
                        AILog.e("error = " + "api error");
                    }
                } else {
                    String errorMsg = response.error;
                    if (errorMsg == null) {
                        errorMsg = "unknown error";
                    }
                    error = new Error(errorMsg);
                    AILog.e("error = " + errorMsg);
                }

                if (completion != null) {
                    completion.call(error);
                }
            }
        };

        AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs()
                .setUrl("https://node.api-host.example:47607/Wifi/post-ssid/")
                .setRequestType(AIAPIManager.RequestType.Since20180515)
                .setCustomHeaders(customHeaders)
                .setRequestBody(requestBody)
                .setResponseFormat(responseFormat)
                .setCallback(callback);

        AIAPIManager.request(args);
    }
}
