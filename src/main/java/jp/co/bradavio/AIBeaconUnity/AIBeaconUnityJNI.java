/*
 * Declares the native entry points through which the Java side hands beacon SDK events to the
 * library AIBeaconUnityJNI, passing either JSON text built by ObjectSerializer or the SDK's shared
 * manager. The static block loads that library when the class is first initialised, which happens
 * before any of these methods can run.
 */
package jp.co.bradavio.AIBeaconUnity;

import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;

//
//  AIBeaconUnityJNI
//
public class AIBeaconUnityJNI
{
    static 
    {
       // If the library cannot be found, loading throws UnsatisfiedLinkError and the class fails
       // to initialise.
       System.loadLibrary("AIBeaconUnityJNI");
    }
    
    // ランタイムパーミッション付与リクエスト結果
    // AIBeaconUnityPlayerActivity.onRequestPermissionsResult
    static native void aiBeaconScanRequestPermissionsResult(boolean result);
    
    // OK:登録完了 / エラー:登録失敗
    // BeaconListener.registerServiceSucceeded, registerServiceFailed
    static native void registerServiceFailed(AIBeaconManager sharedInstance, String localizedDescription);
    static native void registerServiceSucceeded(AIBeaconManager sharedInstance);

    // リージョンへの入場/退場
    static native void erenterRegion(String contactInfo);
    static native void exitRegion(String contactInfo);
    
    // 観測されたビーコンリストの返却
    static native void ranging(String recvBeacons);

    // AI-beaconにより通知が発生したときの通知データの受け渡し
    static native boolean willReceiveNotification(String notificationData);
    /**
     * Both notification methods return the native side's answer, which BeaconListener hands
     * straight back to the SDK.
     */
    static native boolean willShowNotificationMessage(String notificationData);
}
