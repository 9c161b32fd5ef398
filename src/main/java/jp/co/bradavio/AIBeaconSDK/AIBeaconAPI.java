/*
 * Sends the SDK's server calls as encrypted form POSTs and turns each reply into a result for a
 * caller's callback. Every public method reads appId and apiKey from the AIBeaconManager singleton
 * and builds a JSON envelope with appId, apiKey, sdkVer and a payload. It encrypts the serialized
 * JSON with AIUtils.encryptString and puts the ciphertext under the "req" parameter of a request
 * map, together with a URL, an optional response_format and an AITransactionAction. apiRequest
 * posts that map on an AsyncTask, wraps the parsed reply with a "result" of 1, or 0 on an
 * exception, and passes it to the action's perform on the main thread. Most methods first need the
 * device UUID stored in the default SharedPreferences under kAiBeaconDeviceUuidStoreKey, and
 * sendContactInfoApi chains into getNotificationDetailApi.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API（HTTP通信）管理用クラス
 */
class AIBeaconAPI {

    //--------------------------------------------
    // Constants
    //--------------------------------------------

    private static final String TAG = AIBeaconAPI.class.getSimpleName();

    //--------------------------------------------
    // Public Class Methods
    //--------------------------------------------

    /**
     * "Active User Monitoring"用APIをコールする.
     * @param _callback コールバックメソッド
     */
    static void activeUserMonitoringApi(final AICallbackReturnBoolean _callback) {
        // Prefix for every log line this method writes, so its messages can be told apart from the
        // other request builders that share the AIDefines logger.
        final String FUNCNAME = TAG + "#activeUserMonitoringApi";
        AIDefines.logD(FUNCNAME);

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the later methods, this one does not stop when no UUID is stored: an empty stored
        // value is sent as an empty "data" string and the request still goes out.
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        AIDefines.logD(FUNCNAME + ": aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);

        // Same four-field envelope as the other request builders: credentials from the singleton,
        // the SDK version constant, and a method-specific "data" value.
        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", aiBeaconDeviceUUID);
        } catch (JSONException e) {
            AIDefines.logE(FUNCNAME + ": exception = " + e);
            // A JSON failure is reported as false and no request is made; a null callback just
            // means the outcome is dropped.
            if (_callback != null) {
                _callback.callback(false);
            }
            return;
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        // The encrypted string is the only thing the server receives, as the "req" form field, so
        // the server must decrypt it with the same key literal used here and in every other
        // method.
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(FUNCNAME + ": sendData(enc) = " + sendData);
        // Decrypts the ciphertext again only to log the round trip, which costs one extra
        // decryption on every call.
        AIDefines.logD(FUNCNAME + ": sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>();
        // A full URL is given and "endpoint" is not, so apiRequest copies the URL into endpoint
        // and does not build one from a path.
        requestArgs.put("url", "https://node.api-server.example:47607/Ping");
        // Double-brace initialisation makes an anonymous HashMap subclass; apiRequest and
        // paramToRequestParams test with instanceof HashMap, so the subclass is still accepted and
        // flattened as a map.
        requestArgs.put("params", new HashMap<String, Object>() {{
            put("req", sendData);
        }});
        // No "response_format" entry is set, so apiRequest falls back to Json and the reply map
        // carries "json" and "parsedJson" rather than "plain".
        requestArgs.put("callback", new AITransactionAction() {
            @Override
            public void perform(Object args) {
                final String FUNCNAME = TAG + "#activeUserMonitoringApi: AITransactionAction#perform";
                // args is the inner "response" map that apiRequest's onPostExecute takes from the
                // wrapper, holding at least "result".
                HashMap<String, Object> map = AIUtils.uncheckedCast(args);
                AIDefines.logD(FUNCNAME + ": args = " + map + " (" + map.getClass() + ")");
                // apiRequest puts "result" on every path, as 1 after a completed exchange or 0
                // after an exception, so the toString here does not meet a missing key.
                int result = Integer.parseInt(map.get("result").toString());
                AIDefines.logD(FUNCNAME + ": result = " + result);
                if (result == 1) {
                    AIDefines.logD(FUNCNAME + ": success");

                } else {
                    AIDefines.logE(FUNCNAME + ": failure");
                }

                // コールバック実行
                if (_callback != null) {
                    // The callback receives true whether result was 1 or 0; only the log line
                    // above tells success from failure.
                    _callback.callback(true);
                }
            }
        });

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * UUIDを取得する.
     * @param args 引数マップ
     */
    static void getUuidApi(Object args, final AICallbackReturnObject _callback) {
        // Log prefix for this method; the response handler below defines its own longer prefix.
        final String FUNCNAME = TAG + "#getUuidApi";
        AIDefines.logD(FUNCNAME);

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            // This request carries "mode" set to "uuid" in place of the "data" field used by the
            // other calls.
            json.put("mode", "uuid");
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE(FUNCNAME + ": exception = " + e);
            // A JSON failure reaches the callback as a map with result false and the exception
            // message, the same shape used for every outcome of this method.
            _callback.callback(new HashMap<String, Object>() {
                {
                    put("result", new Boolean(false));
                    put("message", message);
                }
            });
            return;
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(FUNCNAME + ": sendData(enc) = " + sendData);
        AIDefines.logD(FUNCNAME + ": sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>();
        // Fixed URL, so apiRequest keeps it and copies it into the endpoint.
        requestArgs.put("url", "https://node.api-server.example:47607/get/");
        requestArgs.put("params", new HashMap<String, Object>() {{
            put("req", sendData);
        }});
        // Plain format makes apiRequest leave the body as a raw string under "plain", with no
        // "json" or "parsedJson" keys, which is what the handler reads.
        requestArgs.put("response_format", AIUtils.enum2int(AIDefines.APIResponseFormat.Plain));
        requestArgs.put("callback", new AITransactionAction() {
            @Override
            public void perform(Object args) {
                final String FUNCNAME = TAG + "#getUuidApi: AITransactionAction#perform";
                HashMap<String, Object> argMap = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                AIDefines.logD(FUNCNAME + ": args = " + argMap + " (" + argMap.getClass() + ")");
                // A result of 0 only comes from apiRequest's exception path, in which case "error"
                // holds the exception message used in the else branch.
                int result = Integer.parseInt(argMap.get("result").toString());
                AIDefines.logD(FUNCNAME + ": result = " + result);
                if (result == 1) {
                    AIDefines.logD(FUNCNAME + ": callback: success");

                    // With result 1 and Plain format "plain" is set; a non-200 status leaves it as
                    // an empty string, which is not "0" and so goes on to the validateUUID check.
                    String uuid = argMap.get("plain").toString();
                    AIDefines.logD(FUNCNAME + ": uuid = " + uuid);
                    // The server answers "0" when it has no UUID to give; this is checked before
                    // the format test so it gets its own message.
                    if (uuid.equals("0")) {
                        AIDefines.logE(TAG + "#getUuidApi: could not get UUID. (return is failure)");
                        _callback.callback(new HashMap<String, Object>() {
                            {
                                put("result", new Boolean(false));
                                put("message", "could not get UUID. (return is failure)");
                            }
                        });
                        return;
                    }
                    // Any reply that is neither "0" nor accepted by validateUUID is rejected, and
                    // the rejected text is quoted in the message for diagnosis.
                    if (!AIUtils.validateUUID(uuid)) {
                        final String message = "could not get UUID. (invalid UUID [" + uuid + "])";
                        AIDefines.logE(TAG + "#getUuidApi: " + message);
                        _callback.callback(new HashMap<String, Object>() {
                            {
                                put("result", new Boolean(false));
                                put("message", message);
                            }
                        });
                        return;
                    }

                    AIDefines.logD(TAG + "#getUuidApi: get UUID successful.");

                    // The caller receives the string returned by adjustUUID, not the raw reply
                    // text.
                    final String uuidAdjusted = AIUtils.adjustUUID(uuid);

                    _callback.callback(new HashMap<String, Object>() {
                        {
                            put("result", new Boolean(true));
                            put("message", "get UUID successful.");
                            put("uuid", uuidAdjusted);
                        }
                    });

                } else {
                    // "error" is the exception message apiRequest stored when the exchange threw;
                    // the map value is concatenated, so a missing entry would print as "null".
                    final String message = "error = " + argMap.get("error");
                    AIDefines.logE(TAG + "#getUuidApi: " + message);
                    _callback.callback(new HashMap<String, Object>() {
                        {
                            put("result", new Boolean(false));
                            put("message", message);
                        }
                    });
                }
            }
        });

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * プッシュ通知の詳細を取得する.
     * @param args 引数マップ
     */
    static void getNotificationDetailApi(Object args, final AICallbackReturnObject _callback) {
        final String FUNCNAME = TAG + "#getNotificationDetailApi";
        AIDefines.logD(FUNCNAME);

        // Expects "placeId" and "num" in args; missing or unconvertible values fall back to an
        // empty string and 0.
        HashMap<String, Object> mapArgs = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        String placeId = AIUtils.objectToString(mapArgs.get("placeId"), "");
        int num = AIUtils.objectToInt(mapArgs.get("num"), 0);
        // Builds the comma-joined payload with a constant trailing field; for placeId "P1" and num
        // 3 the data is "P1,3,1".
        String data = placeId + "," + num + "," + "1";
        AIDefines.logD(FUNCNAME + ": data = " + data);

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE(FUNCNAME + ": exception = " + e);
            _callback.callback(new HashMap<String, Object>() {
                {
                    put("result", new Boolean(false));
                    put("message", message);
                }
            });
            return;
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(FUNCNAME + ": sendData(enc) = " + sendData);
        AIDefines.logD(FUNCNAME + ": sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>();
        // This call goes to a different host from the rest and uses the default Json format, so
        // the reply is read from "parsedJson".
        requestArgs.put("url", "https://push.api-server.example/sns/get-detail");
        requestArgs.put("params", new HashMap<String, Object>() {{
            put("req", sendData);
        }});
        requestArgs.put("callback", new AITransactionAction() {
            @Override
            public void perform(Object args) {
                final String FUNCNAME = TAG + "#getNotificationDetailApi: AITransactionAction#perform";
                HashMap<String, Object> argMap = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                AIDefines.logD(FUNCNAME + ": args = " + argMap + " (" + argMap.getClass() + ")");
                // Outer result: 1 means the HTTP exchange finished without an exception, even if
                // the status was not 200.
                int result = AIUtils.getIntFromHashMap(argMap, "result", 0);
                AIDefines.logD(FUNCNAME + ": result = " + result);
                if (result == 1) {
                    // The body is only useful when it parsed into a map; the null check below
                    // covers a conversion that yields no map.
                    final HashMap<String, Object> parsedJson = AIUtils.objectToHashMap(argMap.get("parsedJson"));
                    AIDefines.logD(FUNCNAME + ": response = " + parsedJson);
                    if (parsedJson != null) {
                        // Inner result written by the server inside the JSON body, separate from
                        // the transport result checked above; a missing key counts as 0.
                        int response_result = AIUtils.getIntFromHashMap(parsedJson, "result", 0);
                        AIDefines.logD(FUNCNAME + ": response.result = " + response_result);
                        if (response_result == 1) {
                            // The server states the oldest SDK version it will serve the detail
                            // to; an empty or missing value is treated as a failure rather than as
                            // no limit.
                            String minSdkVer = AIUtils.getFromHashMap(parsedJson, "minSdkVer", "");
                            AIDefines.logD(FUNCNAME + ": minSdkVer = " + minSdkVer);
                            if (AIUtils.isEmpty(minSdkVer)) {
                                AIDefines.logE(FUNCNAME + ": minSdkVer is empty");
                                _callback.callback(new HashMap<String, Object>() {
                                    {
                                        put("result", new Boolean(false));
                                        put("message", "minSdkVer is empty");
                                    }
                                });
                            } else {

                                // Returns a value of 0 or more when this SDK's version is equal to
                                // or newer than the server's minSdkVer; only then is the detail
                                // passed on.
                                int result_cmp = AIUtils.compareVersion(AIDefines.kSdkVersion, minSdkVer);
                                if (result_cmp >= 0) {
                                    AIDefines.logD(FUNCNAME + ": completed");
                                    _callback.callback(new HashMap<String, Object>() {
                                        {
                                            put("result", new Boolean(true));
                                            put("message", "completed");
                                            // The whole parsed body is returned;
                                            // sendContactInfoApi reads its title, message, type
                                            // and url keys to show the notice.
                                            put("response", parsedJson);
                                        }
                                    });
                                } else {
                                    // For example, with an SDK version of 1.2.0 and a minSdkVer of
                                    // 1.3.0 the comparison is negative and this message names both
                                    // versions.
                                    final String message = "SDK version is old (current version is " + AIDefines.kSdkVersion + ", required version is " + minSdkVer + ")";
                                    AIDefines.logE(FUNCNAME + ": " + message);
                                    _callback.callback(new HashMap<String, Object>() {
                                        {
                                            put("result", new Boolean(false));
                                            put("message", message);
                                        }
                                    });
                                }
                            }
                        } else {
                            AIDefines.logE(FUNCNAME + ": could not get data");
                            _callback.callback(new HashMap<String, Object>() {
                                {
                                    put("result", new Boolean(false));
                                    put("message", "could not get data");
                                }
                            });
                        }
                    } else {
                        AIDefines.logE(FUNCNAME + ": API response is null");
                        _callback.callback(new HashMap<String, Object>() {
                            {
                                put("result", new Boolean(false));
                                put("message", "API response is null");
                            }
                        });
                    }
                } else {
                    AIDefines.logE(FUNCNAME + ": API result is failure");
                    _callback.callback(new HashMap<String, Object>() {
                        {
                            put("result", new Boolean(false));
                            put("message", "API result is failure");
                        }
                    });
                }
            }
        });

        // api通信
        apiRequest(requestArgs);
    }

    /**
     * サービス登録をする.
     * @param registrationId レジストレーションID（nullの場合は空文字として扱う）
     * @param fCallback コールバックインタフェース
     */
    static void registerService(String registrationId, final AICallbackReturnAny fCallback) {
        // The singleton is read once and then captured by the callbacks below, which run later.
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        AIDefines.logD("");

        // A null registration ID becomes an empty string, so the payload then ends with a trailing
        // comma, for example "uid,deviceUuid,".
        if (registrationId == null) {
            registrationId = "";
        }
        AIDefines.logD("registrationId = " + registrationId);
        // Copied into a final local so the anonymous callbacks below can capture it after the
        // parameter has been reassigned.
        final String registrationIdAf = registrationId;

        // AdvertisingIDを取得
        AIUtils.getAdId(context, new AITransactionAction() {
            @Override
            public void perform(Object args) {
                String uid = AIUtils.uncheckedCast(args);
                AIDefines.logD("uid = " + uid);
                // An empty advertising ID only logs a warning; it is still sent as the first
                // payload field and, on API 23 and up, used as the UUID source.
                if (AIUtils.isEmpty(uid)) {
                    AIDefines.logW("could not get uid");
                }

                String originUUID = "";
                // The UUID source depends on the OS level: API 23 and up use the advertising ID as
                // is, while older versions use the MAC address.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 6.0以降は、AdvertisingIdからIDを生成する
                    AIDefines.logD("originUUID is AdvertisingID");
                    originUUID = uid;
                } else {
                    // 6.0未満は、MACアドレスからIDを生成する
                    AIDefines.logD("originUUID is MAC address");
                    String macAddress = AIUtils.getMacAddress(context, false);
                    AIDefines.logD("macAddress = " + macAddress);
                    if (AIUtils.isEmpty(macAddress)) {
                        AIDefines.logE("error = could not get MAC address");
                        if (fCallback != null) {
                            fCallback.callback(false, "could not get MAC address");
                        }
                        return;
                    }
                    // Dashes are removed and letters upper-cased, so "0a-1b-2c" becomes "0A1B2C"
                    // before UUID generation.
                    originUUID = macAddress.replaceAll("-", "").toUpperCase();
                }
                AIDefines.logD("originUUID = " + originUUID);

                // AIBeacon Device UUIDを生成
                final String aiBeaconDeviceUUID = AIUtils.genAIBeaconDeviceUUID(originUUID);
                AIDefines.logD("ganerated aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);
                if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
                    AIDefines.logE("error = failed to ganerate aiBeaconDeviceUUID");
                    if (fCallback != null) {
                        fCallback.callback(false, "failed to ganerate aiBeaconDeviceUUID");
                    }
                    return;
                }
                AIDefines.logI("AIBeacon Device UUID = " + aiBeaconDeviceUUID);

                // サーバーとの通信処理開始
                String data = uid + "," + aiBeaconDeviceUUID + "," + registrationIdAf;
                AIDefines.logD("data = " + data);

                // The envelope is built inside the getAdId callback because its data depends on
                // the advertising ID only known at this point.
                JSONObject json = new JSONObject();
                try {
                    json.put("appId", aiBeaconManager.appId);
                    json.put("apiKey", aiBeaconManager.apiKey);
                    json.put("sdkVer", AIDefines.kSdkVersion);
                    json.put("data", data);
                } catch (JSONException e) {
                    final String message = e.getMessage();
                    AIDefines.logE("exception = " + e);
                    if (fCallback != null) {
                        fCallback.callback(false, message);
                    }
                    return;
                }
                String json_str = json.toString();
                AIDefines.logD("json = " + json_str);
                final String req = AIUtils.encryptString(json_str, "YOUR_ENCRYPT_KEY");
                AIDefines.logD("req (enc) = " + req);
                AIDefines.logD("req (dec) = " + AIUtils.decryptString(req, "YOUR_ENCRYPT_KEY"));

                // API通信パラメータ設定
                HashMap<String, Object> requestArgs = new HashMap<String, Object>();
                // No response_format is given, so the reply is handled in Json mode and its raw
                // text is read from "json".
                requestArgs.put("url", "https://node.api-server.example:47607/Areg/");
                requestArgs.put("params", new HashMap<String, Object>() {{
                    put("req", req);
                }});
                requestArgs.put("callback", new AITransactionAction() {
                    @Override
                    public void perform(Object args) {
                        HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                        AIDefines.logD("args = " + map);
                        // objectToInt with a default of 0 means a missing or unreadable result
                        // counts as failure.
                        int result = AIUtils.objectToInt(map.get("result"), 0);
                        AIDefines.logD("result = " + result);
                        if (result == 1) {
                            // In Json mode apiRequest always sets "json" when result is 1, using
                            // an empty string after a non-200 status, so this key is present here.
                            String response = map.get("json").toString();
                            AIDefines.logD("response = " + response);
                            // A reply of "0" or an empty body counts as invalid; any other text is
                            // treated as success and handed back verbatim.
                            if (response.equals("0") || AIUtils.isEmpty(response)) {
                                AIDefines.logE("callback: error = " + "API response is invalid");
                                // エラーコールバック実行
                                if (fCallback != null) {
                                    fCallback.callback(false, "API response is invalid");
                                }
                            } else {
                                AIDefines.logD("callback: success");
                                // サクセスコールバック実行
                                if (fCallback != null) {
                                    // AICallbackReturnAny is used in two forms: a (boolean,
                                    // String) pair for errors and a single map for success.
                                    fCallback.callback(new HashMap<String, Object>(){{
                                        put("result", new Boolean(true));
                                        put("response", response);
                                        // The generated UUID is handed to the caller in the
                                        // success map; this method does not write it to
                                        // SharedPreferences itself.
                                        put("aiBeaconDeviceUUID", aiBeaconDeviceUUID);
                                    }});
                                }
                            }
                        } else {
                            AIDefines.logE("callback: error = " + "API result is failure");
                            // エラーコールバック実行
                            if (fCallback != null) {
                                fCallback.callback(false, "API result is failure");
                            }
                        }
                    }
                });

                // API通信
                apiRequest(requestArgs);
            }
        });
    }

    /**
     * カスタムパラメータを送信する.
     */
    static void sendCustomParameters(final AICallbackReturnAny fCallback) {
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        AIDefines.logD("");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Requires a device UUID already stored under kAiBeaconDeviceUuidStoreKey; with none, the
        // callback gets false and no request is made.
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
            AIDefines.logE("AIBeaconDeviceUUID is empty");
            fCallback.callback(false, "AIBeaconDeviceUUID is empty");
            return;
        }

        // The custom parameters are read from the singleton at call time; every entry is copied
        // into the nested "params" object.
        Map<String, Object> params = aiBeaconManager.customParameters;
        AIDefines.logD(params.size() + " CustomParameters");

        JSONObject data = new JSONObject();
        try {
            // Here "data" becomes a nested JSON object with "uuid" and "params", rather than the
            // comma-joined string used by the other calls.
            data.put("uuid", aiBeaconDeviceUUID);

            JSONObject json_params = new JSONObject();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                String key = param.getKey();
                Object value = param.getValue();
                AIDefines.logD("put param: " + key + " = " + value);
                // Values go through JSONObject.put, so one it rejects throws JSONException and
                // ends the whole call with false and the exception message.
                json_params.put(key, value);
            }
            data.put("params", json_params);

        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE("exception = " + e);
            fCallback.callback(false, message);
            return;
        }
        AIDefines.logD("data = " + data.toString());

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            // data is a JSONObject, so it is serialized inline as nested JSON inside the envelope,
            // not as a quoted string.
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE("exception = " + e);
            fCallback.callback(false, message);
            return;
        }
        String json_str = json.toString();
        AIDefines.logD("json = " + json_str);
        final String req = AIUtils.encryptString(json_str, "YOUR_ENCRYPT_KEY");
        AIDefines.logD("req (enc) = " + req);
        AIDefines.logD("req (dec) = " + AIUtils.decryptString(req, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>();
        requestArgs.put("url", "https://node.api-server.example:47607/Areg/custom-params");
        requestArgs.put("params", new HashMap<String, Object>() {{
            put("req", req);
        }});
        // Plain format: the reply is read as raw text under "plain".
        requestArgs.put("response_format", AIUtils.enum2int(AIDefines.APIResponseFormat.Plain));
        requestArgs.put("callback", new AITransactionAction() {
            @Override
            public void perform(Object args) {
                // When no callback is given, the reply is not examined at all and nothing is
                // logged.
                if (fCallback != null) {
                    // コールバック実行
                    HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                    AIDefines.logD("args = " + map);
                    int result = AIUtils.objectToInt(map.get("result"), 0);
                    AIDefines.logD("result = " + result);
                    boolean isSuccess = false;
                    String errMessage = null;
                    if (result == 1) {
                        // A missing "plain" entry defaults to "0" and so reads as an API error.
                        String response = AIUtils.objectToString(map.get("plain"), "0");
                        AIDefines.logD("response = " + response);
                        // Reply mapping: "1" is success; "0" gives "api error"; an empty body, as
                        // after a non-200 status, gives "(Unknown)"; any other text becomes the
                        // error message.
                        if (response.equals("1")) {
                            AIDefines.logD("callback: success");
                            isSuccess = true;
                        } else {
                            if (response.equals("0")) {
                                errMessage = "api error";
                            } else if (response.isEmpty()) {
                                errMessage = "(Unknown)";
                            } else {
                                errMessage = response;
                            }
                            AIDefines.logE("callback: error = " + errMessage);
                        }
                    } else {
                        // Result 0 only comes from an exception during the exchange, such as a
                        // timeout or a failed connection.
                        errMessage = "communication error";
                        AIDefines.logE("callback: error = " + errMessage);
                    }
                    // On success errMessage stays null, so callers receive true with a null
                    // message.
                    fCallback.callback(isSuccess, errMessage);
                }
            }
        });

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * 位置情報をサーバーへ送信する.
     */
    static void sendLocationInformation(final AICallbackReturnAny fCallback) {
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        AIDefines.logD("");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Requires a stored device UUID; this check runs before the cached locations are read, so
        // an early return here leaves the cache untouched.
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
            AIDefines.logE("AIBeaconDeviceUUID is empty");
            fCallback.callback(false, "AIBeaconDeviceUUID is empty");
            return;
        }

        // A snapshot is taken and the cache cleared right away, so entries collected while the
        // request is in flight go into the fresh cache and are not sent twice.
        String[] locationInformations = aiBeaconManager.getCollectedLocationInformation();
        aiBeaconManager.clearCollectedLocationInformation();

        AIDefines.logD(locationInformations.length + " LocationInformation");

        JSONObject data = new JSONObject();
        try {

            // The body is the device UUID plus the snapshot as the JSON array "list", in the order
            // the snapshot returned them.
            data.put("uuid", aiBeaconDeviceUUID);

            JSONArray jsonValues = new JSONArray();
            for (String value : locationInformations) {
                AIDefines.logD("put value: " + value);
                jsonValues.put(value);
            }
            data.put("list", jsonValues);

        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE("exception = " + e);
            fCallback.callback(false, message);
            return;
        }
        AIDefines.logD("data = " + data.toString());

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE("exception = " + e);
            fCallback.callback(false, message);
            return;
        }
        String json_str = json.toString();
        AIDefines.logD("json = " + json_str);
        final String req = AIUtils.encryptString(json_str, "YOUR_ENCRYPT_KEY");
        AIDefines.logD("req (enc) = " + req);
        AIDefines.logD("req (dec) = " + AIUtils.decryptString(req, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>();
        // Plain format with the same "1"/"0"/empty reply handling as sendCustomParameters.
        requestArgs.put("url", "https://node.api-server.example:47607/hoge");
        requestArgs.put("params", new HashMap<String, Object>() {{
            put("req", req);
        }});
        requestArgs.put("response_format", AIUtils.enum2int(AIDefines.APIResponseFormat.Plain));
        requestArgs.put("callback", new AITransactionAction() {
            @Override
            public void perform(Object args) {
                // コールバック実行
                HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                AIDefines.logD("args = " + map);
                int result = AIUtils.objectToInt(map.get("result"), 0);
                AIDefines.logD("result = " + result);
                boolean isSuccess = false;
                String errMessage = null;
                if (result == 1) {
                    // A missing "plain" entry defaults to "0", which is treated as an API error.
                    String response = AIUtils.objectToString(map.get("plain"), "0");
                    AIDefines.logD("response = " + response);
                    if (response.equals("1")) {
                        AIDefines.logD("callback: success");
                        isSuccess = true;
                    } else {
                        if (response.equals("0")) {
                            errMessage = "api error";
                        } else if (response.isEmpty()) {
                            errMessage = "(Unknown)";
                        } else {
                            errMessage = response;
                        }
                        AIDefines.logE("callback: error = " + errMessage);
                    }
                } else {
                    errMessage = "communication error";
                    AIDefines.logE("callback: error = " + errMessage);
                }

                // Any failure, whether a transport exception or a reply other than "1", puts the
                // whole snapshot back into the cache so it is sent again on a later call; this
                // runs before the callback, even when the callback is null.
                if (!isSuccess) {
                    // 送信に失敗した場合は、送信内容をキャッシュに戻す
                    aiBeaconManager.addCollectedLocationInformation(locationInformations);
                }

                if (fCallback != null) {
                    fCallback.callback(isSuccess, errMessage);
                }
            }
        });

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * レポートを送信する.
     *
     * @param args 引数マップ
     */
    static void sendContactInfoApi(Object args, final AICallbackReturnAny fCallback) {
        // Reads "unitId", "proximity", "rssi" and "stayedTime" from args, defaulting to an empty
        // string, 0, 0 and 0L.
        final HashMap<String, Object> mapArgs = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
        AIDefines.logD("param = " + args);
        AIDefines.logD("callback = " + fCallback);

        // Declared final so the nested detail callbacks, which run after this method has returned,
        // can still reach the manager and its context.
        final AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        final String unitId = AIUtils.objectToString(mapArgs.get("unitId"), "");
        final int proximityStat = AIUtils.objectToInt(mapArgs.get("proximity"), 0);
        final int avgRssi = AIUtils.objectToInt(mapArgs.get("rssi"), 0);
        final long stayedTime = AIUtils.objectToLong(mapArgs.get("stayedTime"), 0L);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        AIDefines.logD("aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);
        // Requires a device UUID already stored under kAiBeaconDeviceUuidStoreKey; otherwise the
        // callback gets false and nothing is sent.
        if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
            AIDefines.logE("AIBeaconDeviceUUID is empty");
            fCallback.callback(false, "AIBeaconDeviceUUID is empty");
            return;
        }

        /* 送信データ作成 */
        String data = unitId + "," + aiBeaconDeviceUUID + "," + proximityStat + "," + avgRssi + "," + stayedTime;
        // Payload example: unitId "U1", UUID "D", proximity 2, rssi -70 and stayedTime 5000 give
        // "U1,D,2,-70,5000".
        AIDefines.logD("data = " + data);

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE("exception = " + e);
            fCallback.callback(false, message);
            return;
        }
        String json_str = json.toString();
        AIDefines.logD("json = " + json_str);
        final String req = AIUtils.encryptString(json_str, "YOUR_ENCRYPT_KEY");
        AIDefines.logD("req (enc) = " + req);
        AIDefines.logD("req (dec) = " + AIUtils.decryptString(req, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        final Map<String, Object> reqParams = new HashMap<String, Object>() {{
            // The request map is built from these two named locals so that both can be created
            // before the outer request map.
            put("req", req);
        }};
        // Handles the report reply; it is built before the request map and referenced from it by
        // name.
        final AITransactionAction reqCallback = new AITransactionAction() {
            @Override
            public void perform(Object args) {
                HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                AIDefines.logD("response = " + map);
                // result is only logged: the push handling and the final callback run whether it
                // is 1 or 0.
                int result = AIUtils.objectToInt(map.get("result"), 0);
                AIDefines.logD("result = " + result);
                // Push details are fetched only when the manager has push notifications enabled;
                // otherwise the reply body is ignored.
                if (aiBeaconManager.isPushNotificationEnabled) {
                    AIDefines.logD("get push notification detail");

                    // The body is expected as a JSON array of objects; anything that does not
                    // convert to a list falls back to the empty default, so no details are
                    // fetched.
                    List<HashMap<String, Object>> messageList = AIUtils.objectToList(map.get("parsedJson"), new ArrayList<HashMap<String, Object>>());
                    AIDefines.logD("messageList = " + messageList);
                    int messageListSize = messageList.size();
                    if (messageListSize > 0) {
                        // Each (placeId, num) pair starts one detail request; for [{placeId A, num
                        // [1,2]}, {placeId B, num [3]}] three requests go out, and they may
                        // complete in any order.
                        for (int i1 = 0; i1 < messageListSize; i1++) {
                            HashMap<String, Object> message = AIUtils.objectToHashMap(messageList.get(i1), new HashMap<String, Object>());
                            final String placeId = AIUtils.objectToString(message.get("placeId"), "");
                            List<Integer> numList = AIUtils.objectToList(message.get("num"), new ArrayList<Integer>());
                            for (int i2 = 0; i2 < numList.size(); i2++) {
                                final int num = AIUtils.objectToInt(numList.get(i2), 0);
                                AIDefines.logD("#" + i1 + "-" + i2 + ": placeId = " + placeId + ", num = " + num);

                                // プッシュ通知詳細を取得する
                                Object detailArgs = new HashMap<String, Object>() {
                                    {
                                        put("placeId", placeId);
                                        put("num", new Integer(num));
                                    }
                                };
                                // Each detail request runs its own AsyncTask, so its callback
                                // fires after fCallback below has already been called.
                                AIBeaconAPI.getNotificationDetailApi(detailArgs, new AICallbackReturnObject() {
                                    @Override
                                    public void callback(Object args) {
                                        // コールバック実行
                                        HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                                        // Only a true result from getNotificationDetailApi,
                                        // meaning the SDK meets minSdkVer, leads to a notice;
                                        // failures are dropped silently.
                                        boolean result = AIUtils.objectToBoolean(map.get("result"), false);
                                        String message = AIUtils.objectToString(map.get("message"), "");
                                        HashMap<String, Object> response = AIUtils.objectToHashMap(map.get("response"), new HashMap<String, Object>());
                                        AIDefines.logD("result = " + result);

                                        if (result) {
                                            // The app state at the moment the detail arrives, not
                                            // when the report was sent, decides between a
                                            // status-bar notice and an in-app dialog.
                                            AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.getAppStatus();
                                            AIDefines.logD("appStatus = " + appStatus);
                                            if (appStatus == AIBeaconApplication.AppStatus.BACKGROUND) {
                                                // バックグランド時

                                                Bundle bundle = new Bundle();
                                                // The status-bar notice shows the detail's title
                                                // under the "message" key; the body text and the
                                                // type and url fields are not passed in this case.
                                                AIUtils.putToBundle(bundle, "message", response.get("title"));
                                                AIUtils.putToBundle(bundle, "placeId", placeId);
                                                AIUtils.putToBundle(bundle, "num", new Integer(num));
                                                // The small icon ID configured on the manager is
                                                // passed so the status-bar notice can display it.
                                                AIUtils.putToBundle(bundle, "smallIconId", new Integer(aiBeaconManager.notificationSmallIconId));
                                                AIBeaconManager.showNotificationBar(context, bundle);

                                            } else {
                                                // フォアグラウンド時

                                                Bundle bundle = new Bundle();
                                                // In the foreground the dialog gets title, message,
                                                // type and url from the detail response as they are.
                                                AIUtils.putToBundle(bundle, "title", response.get("title"));
                                                AIUtils.putToBundle(bundle, "message", response.get("message"));
                                                AIUtils.putToBundle(bundle, "type", response.get("type"));
                                                AIUtils.putToBundle(bundle, "url", response.get("url"));
                                                aiBeaconManager.showNotificationDialog(bundle);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // The caller is told result true whatever the report result was, and before any
                // detail request has finished.
                if (fCallback != null) {
                    // コールバック実行
                    AIDefines.logD("fCallback = " + fCallback + " (" + fCallback.getClass() + ")");
                    AIDefines.logD("invoke callback");
                    fCallback.callback(new HashMap<String, Object>() {{
                        put("result", new Boolean(true));
                    }});
                } else {
                    AIDefines.logD("fCallback is null");
                }
            }
        };

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>() {{
            // Fixed URL with no response_format, so the reply is parsed as JSON; the handler does
            // not read its result beyond logging.
            put("url", "https://node.api-server.example:47607/Ab/");
            put("params", reqParams);
            put("callback", reqCallback);
        }};

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * プッシュ通知を再開する.
     *
     * @param _callback コールバック（引数：成否とメッセージを含むマップ）
     */
    static void restartGrobalNotification(final AICallbackReturnObject _callback) {
        final String FUNCNAME = TAG + "#restartGrobalNotification";
        AIDefines.logD(FUNCNAME);

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        // Requires a stored device UUID; the callback here is optional and is null-checked on
        // every path.
        if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
            AIDefines.logE(FUNCNAME + ": AIBeaconDeviceUUID is empty");
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", "AIBeaconDeviceUUID is empty");
                    }
                });
            }
            return;
        }
        // The payload is the device UUID alone, with no other fields.
        String data = aiBeaconDeviceUUID;
        AIDefines.logD(FUNCNAME + ": data = " + data);

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE(FUNCNAME + ": exception = " + e);
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", message);
                    }
                });
            }
            return;
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(FUNCNAME + ": sendData(enc) = " + sendData);
        AIDefines.logD(FUNCNAME + ": sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>() {{
            // Default Json format; the handler compares the raw body kept under "json" against
            // "1".
            put("url", "https://node.api-server.example:47607/Apush/reset-global-notification");
            put("params", new HashMap<String, Object>() {{
                put("req", sendData);
            }});
            put("callback", new AITransactionAction() {
                @Override
                public void perform(Object args) {
                    final String FUNCNAME = TAG + "#restartGrobalNotification: AITransactionAction#perform";
                    HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                    AIDefines.logD(FUNCNAME + ": args = " + map);
                    int result = AIUtils.objectToInt(map.get("result"), 0);
                    AIDefines.logD(FUNCNAME + ": result = " + result);
                    // The server answers "1" when it has taken the request.
                    final boolean isSuccess = (result == 1) && "1".equals(map.get("json"));
                    if (_callback != null) {
                        _callback.callback(new HashMap<String, Object>() {
                            {
                                put("result", new Boolean(isSuccess));
                                // On failure the message is the exception text from apiRequest
                                // when result is 0; otherwise "error" is absent and the message
                                // falls back to "api error", for example on a "0" reply or an
                                // empty body after a non-200 status.
                                put("message", isSuccess ? "" : AIUtils.objectToString(map.get("error"), "api error"));
                            }
                        });
                    }
                }
            });
        }};

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * プッシュ通知を一時停止する.
     * @param timeInterval 停止時間
     * @param _callback コールバックメソッド
     */
    static void stopGrobalNotification(final long timeInterval, final AICallbackReturnObject _callback) {
        final String FUNCNAME = TAG + "#stopGrobalNotification";
        AIDefines.logD(FUNCNAME + ": timeInterval = " + timeInterval);

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String aiBeaconDeviceUUID = pref.getString(AIDefines.kAiBeaconDeviceUuidStoreKey, "");
        if (AIUtils.isEmpty(aiBeaconDeviceUUID)) {
            AIDefines.logE(FUNCNAME + ": AIBeaconDeviceUUID is empty");
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", "AIBeaconDeviceUUID is empty");
                    }
                });
            }
            return;
        }
        // Payload is the device UUID and the interval joined by a comma; an interval of 3600 gives
        // "uuid,3600".
        String data = aiBeaconDeviceUUID + "," + timeInterval;
        AIDefines.logD(FUNCNAME + ": data = " + data);

        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("data", data);
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE(FUNCNAME + ": exception = " + e);
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", message);
                    }
                });
            }
            return;
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(FUNCNAME + ": sendData(enc) = " + sendData);
        AIDefines.logD(FUNCNAME + ": sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>() {{
            // Same reply handling as restartGrobalNotification: success needs result 1 and a raw
            // body of exactly "1".
            put("url", "https://node.api-server.example:47607/Apush/stop-global-notification");
            put("params", new HashMap<String, Object>() {{
                put("req", sendData);
            }});
            put("callback", new AITransactionAction() {
                @Override
                public void perform(Object args) {
                    final String FUNCNAME = TAG + "#stopGrobalNotification: AITransactionAction#perform";
                    HashMap<String, Object> map = AIUtils.objectToHashMap(args, new HashMap<String, Object>());
                    AIDefines.logD(FUNCNAME + ": args = " + map);
                    int result = AIUtils.objectToInt(map.get("result"), 0);
                    AIDefines.logD(FUNCNAME + ": result = " + result);
                    // The server answers "1" when it has taken the request.
                    final boolean isSuccess = (result == 1) && "1".equals(map.get("json"));
                    if (_callback != null) {
                        _callback.callback(new HashMap<String, Object>() {
                            {
                                put("result", new Boolean(isSuccess));
                                // A failed request with no exception text, such as a reply of "0",
                                // reports "api error".
                                put("message", isSuccess ? "" : AIUtils.objectToString(map.get("error"), "api error"));
                            }
                        });
                    }
                }
            });
        }};

        // API通信
        apiRequest(requestArgs);
    }

    /**
     * 広告を取得する.
     * @param args 引数マップ
     */
    static void requestApiGetAd(Object args, final AICallbackReturnObject _callback) {
        final String FUNCNAME = TAG + "#requestApiGetAd";
        AIDefines.logD(FUNCNAME);

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        final Context context = aiBeaconManager.context;
        // The media ID is read once from the manager and sent as "mid".
        final String mediaId = aiBeaconManager.adMediaId;
        AIDefines.logD(FUNCNAME + ": mediaId = " + mediaId);
        // Only an empty string stops the call here; a null mediaId passes this test.
        if ("".equals(mediaId)) {
            AIDefines.logE(FUNCNAME + ": Media ID is not setting");
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", "Media ID is not setting");
                    }
                });
            }
            return;
        }
        // An ad view must already be set on the manager, because its current size is part of the
        // request.
        final AIAdView adView = aiBeaconManager.getAdView();
        AIDefines.logD(FUNCNAME + ": adView = " + adView);
        if (adView == null) {
            AIDefines.logE(FUNCNAME + ": AdView is not setting");
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", "AdView is not setting");
                    }
                });
            }
            return;
        }
        // The device MAC address is sent as "uid" for this call, whatever the Android version.
        final String macAddress = AIUtils.getMacAddress(context, false);
        // Sent as "unit" and always empty here.
        List<String> unit = new ArrayList<String>();
        JSONObject json = new JSONObject();
        try {
            json.put("appId", aiBeaconManager.appId);
            json.put("apiKey", aiBeaconManager.apiKey);
            json.put("sdkVer", AIDefines.kSdkVersion);
            json.put("mid", mediaId);
            json.put("uid", macAddress);
            json.put("unit", unit);
            // The size is sent as the enum ordinal, so reordering the ad size enum changes the
            // number the server receives.
            json.put("size", adView.getCurrentAdSize().ordinal());
        } catch (JSONException e) {
            final String message = e.getMessage();
            AIDefines.logE(FUNCNAME + ": " + message);
            if (_callback != null) {
                _callback.callback(new HashMap<String, Object>() {
                    {
                        put("result", new Boolean(false));
                        put("message", message);
                    }
                });
            }
            e.printStackTrace();
        }
        String sendPlainData = json.toString();
        AIDefines.logD(FUNCNAME + ": sendPlainData = " + sendPlainData);
        final String sendData = AIUtils.encryptString(sendPlainData, "YOUR_ENCRYPT_KEY");
        AIDefines.logD(TAG + "#requestAd: sendData(enc) = " + sendData);
        AIDefines.logD(TAG + "#requestAd: sendData(dec) = " + AIUtils.decryptString(sendData, "YOUR_ENCRYPT_KEY"));

        // API通信パラメータ設定
        HashMap<String, Object> requestArgs = new HashMap<String, Object>() {{
            // Default Json format, so the ad markup is looked up in "parsedJson".
            put("url", "https://ssp.ad-server.example:41611/app/");
            put("params", new HashMap<String, Object>() {{
                put("req", sendData);
            }});
            put("callback", new AITransactionAction() {
                @Override
                public void perform(Object args) {
                    AIDefines.logD(FUNCNAME + ": AITransactionAction#perform");
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    if ( (args != null) && (map instanceof HashMap) ) {
                        map = AIUtils.uncheckedCast(args);
                    }
                    // apiRequest stores result as a boxed Integer, 1 or 0, so this cast and
                    // unboxing match what it writes.
                    int result = (Integer) map.get("result");
                    if (result == 1) {
                        if (adView != null) {
                            Object parsedJson = map.get("parsedJson");
                            HashMap<String, Object> parsedJsonMap = new HashMap<String, Object>();
                            // Only a HashMap is read; a list from a JSON array or a raw string
                            // leaves the empty map, which leads to "Ad data is invalid".
                            if ( (parsedJson != null) && (parsedJson instanceof HashMap) ) {
                                parsedJsonMap = AIUtils.uncheckedCast(parsedJson);
                            }
                            if (parsedJsonMap.get("ad_data") != null) {
                                // The HTML markup from "ad_data" is handed to the callback under
                                // "html"; this method does not load it into the view.
                                final String html = (String) parsedJsonMap.get("ad_data");
                                AIDefines.logD(FUNCNAME + ": success");
                                if (_callback != null) {
                                    _callback.callback(new HashMap<String, Object>() {
                                        {
                                            put("result", new Boolean(true));
                                            put("message", "success");
                                            put("html", html);
                                        }
                                    });
                                }
                            } else {
                                AIDefines.logE(FUNCNAME + ": Ad data is invalid");
                                if (_callback != null) {
                                    _callback.callback(new HashMap<String, Object>() {
                                        {
                                            put("result", new Boolean(false));
                                            put("message", "Ad data is invalid");
                                        }
                                    });
                                }
                            }
                        } else {
                            AIDefines.logE(FUNCNAME + ": AdView is not setting");
                            if (_callback != null) {
                                _callback.callback(new HashMap<String, Object>() {
                                    {
                                        put("result", new Boolean(false));
                                        put("message", "AdView is not setting");
                                    }
                                });
                            }
                        }
                    } else {
                        // With result 0 the error text is the exception message that apiRequest
                        // recorded.
                        final String error = (String) map.get("error");
                        AIDefines.logE(FUNCNAME + ": " + error);
                        if (_callback != null) {
                            _callback.callback(new HashMap<String, Object>() {
                                {
                                    put("result", new Boolean(false));
                                    put("message", error);
                                }
                            });
                        }
                    }
                }
            });
        }};

        // api通信
        AIBeaconAPI.apiRequest(requestArgs);
    }

    //--------------------------------------------
    // Private Class Methods
    //--------------------------------------------

    /**
     * 汎用APIのコールを行う
     * @param args APIに渡す引数群
     */
    @SuppressWarnings("deprecation")
    private static void apiRequest(Object args) {
        // Expected keys: "url" or "endpoint", "params" (the form fields), optional
        // "response_format" as an int, and "callback".
        final HashMap<String, Object> map = AIUtils.uncheckedCast(args);
        AIDefines.logD("args = " + map + " (" + map.getClass() +")");
        String url = AIUtils.objectToString(map.get("url"), "");
        AIDefines.logD("url = " + url + " (" + url.getClass() +")");
        String endpoint = AIUtils.objectToString(map.get("endpoint"), "");
        AIDefines.logD("endpoint = " + endpoint + " (" + endpoint.getClass() +")");
        HashMap<String, Object> params = AIUtils.objectToHashMap(map.get("params"), new HashMap<String, Object>());
        AIDefines.logD("params = " + params + " (" + params.getClass() +")");
        // response_format arrives as an int made by enum2int and is turned back into the enum;
        // when absent it defaults to Json.
        final AIDefines.APIResponseFormat response_format = AIUtils.int2enum(AIDefines.APIResponseFormat.class, AIUtils.objectToBoxedInt(map.get("response_format"), AIUtils.enum2int(AIDefines.APIResponseFormat.Json)));
        AIDefines.logD("response_format = " + response_format);

        // URL resolution: an empty url with an endpoint set builds the URL from that path; an
        // empty endpoint takes the url's value; when both are set both stay as given.
        if (AIUtils.isEmpty(url) && !AIUtils.isEmpty(endpoint)) {
            // urlが空で、endpointが設定されている場合は、endpointからurlを構築する
            url = makeAIBeaconApiUrl(endpoint);
        } else if (AIUtils.isEmpty(endpoint)) {
            // endpointが空の場合は、urlで埋める
            endpoint = url;
        }

        // The callback is taken out now so onPostExecute can call it; the AsyncTask built next
        // receives url, endpoint and params, in that order, as its execute arguments.
        final AITransactionAction callback = (AITransactionAction) map.get("callback");
        (new AsyncTask<Object, Integer, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Object[] params) {
                // The params array holds the execute arguments in order: index 0 is the url, 1 the
                // endpoint, 2 the form fields.
                String url = AIUtils.objectToString(params[0], "");
                AIDefines.logD("url = " + url);
                String endpoint = AIUtils.objectToString(params[1], "");
                AIDefines.logD("endpoint = " + endpoint);
                final HashMap<String, Object> params_send = AIUtils.objectToHashMap(params[2], new HashMap<String, Object>());
                AIDefines.logD("params = " + params_send);

                // Three outputs: strJson is the body in Json mode, jsonObject its parsed form, and
                // plainStr the raw body in Plain mode; null ones are left out of the result map.
                String strJson = null;
                Object jsonObject = null;
                String plainStr = "";

                try {
                    AIDefines.logD("open connection");
                    // コネクションを開く
                    URL _url = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();
                    // Connect and read each time out after 10 seconds; a timeout throws and
                    // becomes a result of 0.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    AIDefines.logD("set post parameters");
                    // The form fields are flattened into one text body, encoded as key=value
                    // pairs.
                    String postParams = paramToRequestParams(params_send);
                    AIDefines.logD("postParams = " + postParams);

                    // OutputStreamを作成し、パラメータを出力する。
                    OutputStream os = urlConnection.getOutputStream();
                    // The body is written as UTF-8; the writer and stream are closed before the
                    // status is read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                    writer.write(postParams);
                    writer.flush();
                    writer.close();
                    os.close();

                    // このタイミングで通信開始される。
                    int responseCode = urlConnection.getResponseCode();
                    AIDefines.logD("responseCode = " + responseCode);
                    // Only a 200 status reads the body; any other status leaves plainStr empty and
                    // still ends with result 1.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // BufferedReaderでレスポンスを受け取る
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line breaks, so a multi-line body is joined into one
                            // line before it is parsed or returned.
                            plainStr += line;
                        }
                        reader.close();
                    }
                    urlConnection.disconnect();

                } catch (Exception e) {
                    // Any exception during the exchange, whether a malformed URL, an I/O error or
                    // a timeout, returns result 0 with the exception message and skips parsing.
                    AIDefines.logE("exception = " + e);
                    e.printStackTrace();
                    HashMap<String, Object> errordata = new HashMap<String, Object>();
                    errordata.put("result", 0);
                    errordata.put("error", e.getMessage());
                    return returnApiResponseParams(endpoint, errordata);
                }

                // Plain keeps the text in plainStr; Json moves it to strJson and nulls plainStr so
                // that no "plain" key is returned.
                switch (response_format) {
                    case Plain:
                        AIDefines.logD("response format = plain");
                        break;
                    case Json:
                        AIDefines.logD("response format = json");
                        AIDefines.logD("get json");
                        strJson = plainStr;
                        AIDefines.logD("json = " + strJson);
                        plainStr = null;
                        AIDefines.logD("parsing json");
                        Object jsonObj = null;
                        try {
                            // Parsing is tried as a JSON object, then as a JSON array, and
                            // otherwise the text is kept as a String; an empty body is kept as an
                            // empty String.
                            jsonObj = new JSONObject(strJson);
                        } catch (JSONException e) {
                            // JSONObjectじゃなかった場合は、JSONArrayでも解析してみる
                            AIDefines.logW("not match JSONObject");
                            try {
                                jsonObj = new JSONArray(strJson);
                            } catch (JSONException e1) {
                                AIDefines.logW("not match JSONArray");
                                jsonObj = strJson;
                            }
                        }
                        AIDefines.logD("jsonObj = " + jsonObj);

                        // Objects become maps and arrays become lists via AIUtils; a conversion
                        // error returns result 0 just like a transport failure.
                        if (jsonObj instanceof JSONObject) {
                            try {
                                jsonObject = AIUtils.jsonToMap((JSONObject) jsonObj);
                            }
                            catch (JSONException e) {
                                AIDefines.logE("exception = " + e);
                                e.printStackTrace();
                                HashMap<String, Object> errordata = new HashMap<String, Object>();
                                errordata.put("result", 0);
                                errordata.put("error", e.getMessage());
                                return returnApiResponseParams(endpoint, errordata);
                            }
                        } else if (jsonObj instanceof JSONArray) {
                            try {
                                jsonObject = AIUtils.jsonToList((JSONArray) jsonObj);
                            } catch (JSONException e) {
                                AIDefines.logE("exception = " + e);
                                e.printStackTrace();
                                HashMap<String, Object> errordata = new HashMap<String, Object>();
                                errordata.put("result", 0);
                                errordata.put("error", e.getMessage());
                                return returnApiResponseParams(endpoint, errordata);
                            }
                        } else {
                            // JSONとして解析できなかった場合は、文字列のまま渡す
                            jsonObject = jsonObj;
                        }
                        AIDefines.logD("parsedJson = " + jsonObject);
                        break;
                }

                // Result 1 marks a completed exchange, not a 200 status; in Json mode both "json"
                // and "parsedJson" are set, and in Plain mode only "plain".
                HashMap<String, Object> result_map = new HashMap<String,Object>();
                result_map.put("result", 1);
                if (strJson != null) {
                    result_map.put("json", strJson);
                }
                if (jsonObject != null) {
                    result_map.put("parsedJson", jsonObject);
                }
                if (plainStr != null) {
                    result_map.put("plain", plainStr);
                }

                // The result map is wrapped with the endpoint so every callback receives the same
                // shape, whether the exchange succeeded or threw.
                return returnApiResponseParams(endpoint, result_map);
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> args) {
                // Runs on the main thread once doInBackground returns, so callbacks may touch UI
                // such as the notice dialog.
                AIDefines.logD("args = " + args);
                if (callback != null) {
                    AIDefines.logD("callback = " + callback + " (" + callback.getClass() +")");
                    AIDefines.logD("invoke callback");
                    // Only the inner "response" map reaches the callback; the endpoint in the
                    // wrapper is used for nothing beyond this point.
                    Object response = args.get("response");
                    AIDefines.logD("response = " + response + " (" + response.getClass() +")");
                    callback.perform(response);
                } else {
                    AIDefines.logD("callback is null");
                }
            }
        }).execute(url, endpoint, params);
    }

    /**
     * AIBeaconのAPI URLを構築する.
     * @param apiPath APIパス
     * @return 構築済みURL
     */
    private static String makeAIBeaconApiUrl(String apiPath) {
        // Base URL plus the path and ".php"; a path of "foo" yields the base followed by
        // "foo.php".
        return "https://node.api-server.example:47607/" + apiPath + ".php";
    }

    private static String paramToRequestParams(HashMap<String, Object> params) {
        // Starts the flattening with an empty key prefix so top-level keys are written as they
        // are.
        return paramToRequestParams(params, "");
    }

    /**
     * Flattens nested maps into bracketed keys, so {a: {b: "x"}} becomes "a[b]=x"; every pair is
     * followed by a newline, in the map's iteration order.
     */
    private static String paramToRequestParams(HashMap<String, Object> params, String key_hierarchy) {
        String postParams = "";
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            // The value's class is logged here, so every value must be non-null; a null value
            // throws a NullPointerException.
            AIDefines.logD("value = " + value + " (" + value.getClass() + ")");
            String key_hierarchy_next = key_hierarchy;
            if (!key_hierarchy_next.isEmpty()) {
                key_hierarchy_next = key_hierarchy_next + "[" + key + "]";
            } else {
                key_hierarchy_next = key;
            }
            // Only HashMap values are recursed into; any other value is treated as a leaf.
            if (value instanceof HashMap) {
                postParams = postParams + paramToRequestParams(AIUtils.obj2HashMap(value), key_hierarchy_next);
            } else {
                if (value.toString() != null) {
                    // Leaf values are treated as Strings; every caller in this class passes only
                    // the encrypted "req" string.
                    String strValue = AIUtils.uncheckedCast(value);
                    String encode = "";
                    try {
                        // UTF-8 URL encoding; if it fails the value is sent as empty and the key
                        // is still written.
                        encode = URLEncoder.encode(strValue, "utf-8");
                    } catch (Exception e) {
                        AIDefines.logE("exception = " + e.getMessage());
                    }
                    postParams = postParams + key_hierarchy_next + "=" + encode + "\n";
                }
            }
        }
        return postParams;
    }

    /**
     * APIレスポンス用パラメータを作成する
     * @param endpoint エンドポイント
     * @param response レスポンス内容
     */
    private static HashMap<String, Object> returnApiResponseParams(String endpoint, HashMap<String, Object> response) {
        // Wraps the result map with the endpoint; onPostExecute reads only "response" back out.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("endpoint", endpoint);
        params.put("response", response);
        return params;
    }
}
