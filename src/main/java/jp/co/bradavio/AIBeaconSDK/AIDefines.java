/*
 * Provides the logging helpers and the constants shared across the SDK: limits, store keys,
 * proximity levels, request intervals and API endpoints. Output goes through android.util.Log with
 * tag kLogTag. The error, info and warning helpers prefix each message with AIUtils.getMetaInfo();
 * the debug and verbose helpers have empty bodies, so calls to them print nothing.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.NonNull;
import android.util.Log;

class AIDefines {

    //
    // Types
    //
    enum APIResponseFormat {
        Plain,
        Json
    }


    //
    // Constants - Log
    //
    private static final String kLogTag = "AIBeaconSDK";

    /**
     * Empty body: the caller still builds the message string, but it is discarded, so logD calls
     * across the SDK leave no output.
     */
    static void logD(String message) {
    }

    static void logE(String message) {
        message = AIUtils.getMetaInfo() + ": " + message;
        // On a plain JVM the android.jar stubs make Log methods throw RuntimeException, so the
        // catch falls back to stdout with a logcat-like level prefix, e.g. "E/AIBeaconSDK: ...".
        try {
            Log.e(kLogTag, message);
        } catch (RuntimeException e) {
            /*unit test*/
            System.out.println("E/" + kLogTag + ": " + message);

        }
    }

    static void logI(String message) {
        message = AIUtils.getMetaInfo() + ": " + message;
        try {
            Log.i(kLogTag, message);
        } catch (RuntimeException e) {
            /*unit test*/
            System.out.println("I/" + kLogTag + ": " + message);

        }
    }

    /**
     * Like logD, the message is dropped.
     */
    static void logV(String message) {
    }

    static void logW(String message) {
        message = AIUtils.getMetaInfo() + ": " + message;
        try {
            Log.w(kLogTag, message);
        } catch (RuntimeException e) {
            /*unit test*/
            System.out.println("W/" + kLogTag + ": " + message);
        }
    }


    //
    // Static Constants
    //
    // This class have only static properties
    private AIDefines() {
    }

    // 組込の定数値は以下に定義しています。

    final static String kAIBeaconUUIDDefault = "00000000-0000-0000-0000-000000000000";
    final static int kAIBeaconExitRegionCount = 5;
    final static int kAIBeaconMonitoringMaxNumber = 20;
    final static int kAIBeaconGroupIdMaxNumber = 2047;
    final static int kAIBeaconStartMonitoringRetryCount = 10;
    @NonNull final static String kModuleName = "AIBeaconSDK";
    @NonNull static final String kSdkVersion = "1.4.1";

    final static String kStoreKeyLastRequestTimeOfRegisterServiceApi = "LastRequestTimeOfRegisterServiceApi";
    final static String kStoreKeyLastRequestTimeOfActiveUserMonitoringApi = "LastRequestTimeOfActiveUserMonitoringApi";

    // iBeaconとエディストーン共通
    final static String kAIBeaconUuidStoreKey = "0120AIBeaconUUIDStore161207";
    final static String kAIBeaconUuidStoreEncryptionKey = "xxxxxxxx"; // 暗号化と復号に使うキーです。8文字です。

    final static String kCollectedLocationInformationStoreKey = "CollectedLocationInformation";

    final static String kOldOsVersionStoreKey = "OldOsVersion";
    final static String kOldSdkVersionStoreKey = "OldSdkVersion";
    final static String kOldRegistrationIdStoreKey = "OldRegistrationId";
    final static String kAIBeaconPushNotificationFlagsStoreKey = "AIBeaconPushNotificationFlags";
    /**
     * Push notifications default to enabled here, while
     * AIBeaconManagerInitOption.Defaults.PushNotificationEnabled is false.
     */
    static final boolean kDefaultAIBeaconPushNotificationEnabled = true;
    static final int kDefaultAIBeaconPushNotificationFlags = 0xFF;

    final static String kAiBeaconDeviceUuidStoreKey = "AIBeaconDeviceUUID";
    final static String kRegisteredGcmRegistrationIdStoreKey = "RegisteredGcmRegistrationId";

    /**
     * Proximity values 0 to 3 match the iBeacon proximity levels unknown, immediate, near and far.
     */
    static final int kAIBeaconProximityUnknown = 0;
    static final int kAIBeaconProximityImmediate = 1;
    static final int kAIBeaconProximityNear = 2;
    static final int kAIBeaconProximityFar = 3;


    /**
     * Written in seconds: 24 * 60 * 60 = 86,400, one day.
     */
    static final int kRegisterServiceApiRequestInterval = 24 * 60 * 60;

    /**
     * 7 * 86,400 = 604,800 seconds.
     */
    static final int kActiveUserMonitoringApiRequestInterval = 7 * 24 * 60 * 60; // 7日間

    final static String kAIBeaconManagerInfoKeyPrefix = "AIBeaconManager.info."; // AIBeaconManagerがキーの接頭辞として使用する文字列。他の可変文字列はこの後に連結させる

    /**
     * Endpoint paths are relative and have no leading slash, so they join onto a base URL that
     * ends in "/", such as kAIBeaconApiBaseUrl.
     */
    static final String kSendCustomParametersApiEndpoint = "Areg/custom-params";
    static final String kSendContactInfoApiEndpoint = "Ab/";
    static final String kRegisterServiceApiEndpoint = "Areg/";

    static final String kBradavioSSPServerUrl = "https://ssp.example:41611/";
    static final String kAIBeaconApiBaseUrl = "https://api.example:47607/"; // 現状こちらのAPIと接続する
    static final String kAIBeaconIntermediateServerApiBaseUrl = "https://push.example/";// 中間サーバーのAPIと接続する場合はこちらを使用して下さい。

    static final String kAIBeaconApiEncryptionKey = "xxxxxxxx"; // 暗号化と復号に使うキーです。8文字です。
    static final long kBradavioRequestAdTimerInterval = 5; // AD Interval = 5 sec

}
