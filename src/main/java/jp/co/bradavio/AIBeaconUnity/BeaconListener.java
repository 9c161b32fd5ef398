/*
 * Receives callbacks from the beacon SDK and forwards each to the matching native method in
 * AIBeaconUnityJNI, turning maps, lists and notification objects into JSON text with
 * ObjectSerializer. Region entry and exit pass the whole contact-info map, while ranging passes
 * only the map's "beacons" list. The two notification callbacks return the native side's boolean
 * to the SDK. Registration results are logged before they are forwarded together with the SDK's
 * shared manager, and an instance is installed by AIBeaconUnityManager.setupListener.
 */
package jp.co.bradavio.AIBeaconUnity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bradavio.AIBeaconSDK.AIBeaconListener;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AINotificationData;

//
//  BeaconListener
//
final class BeaconListener implements AIBeaconListener
{
    /**
     * No extra valid classes are given, so a nested map value of a type ObjectSerializer does not
     * handle is written as null.
     */
    public final void enterRegion(final HashMap contactInfo)
    {
        final String unitId = (String)contactInfo.get("unitId");
        // コンタクト情報をUnity側と橋渡しするためにJNI経由でコール
        AIBeaconUnityJNI.erenterRegion(ObjectSerializer.serialize(contactInfo, "{}"));
    }
    
    public final void exitRegion(final HashMap contactInfo)
    {
        final String unitId = (String)contactInfo.get("unitId");
        // コンタクト情報をUnity側と橋渡しするためにJNI経由でコール
        AIBeaconUnityJNI.exitRegion(ObjectSerializer.serialize(contactInfo, "{}"));
    }
    
    /**
     * If "beacons" is absent, the null list serializes as "[]"; a value of another type makes the
     * ArrayList cast throw ClassCastException.
     */
    public final void ranging(final HashMap beaconsMap)
    {
        // ビーコンリストをUnity側と橋渡しするためにJNI経由でコール
        AIBeaconUnityJNI.ranging(ObjectSerializer.serialize((ArrayList)beaconsMap.get("beacons"), "[]"));
    }
    
    public final void registerServiceFailed(final String errorDescription)
    {
        // logError adds the caller tag and the error level before writing to the log.
        ObjectSerializer.logError("Registration to service failed: "+errorDescription);
        AIBeaconUnityJNI.registerServiceFailed(AIBeaconManager.sharedInstance(), errorDescription);
    }
    
    public final void registerServiceSucceeded()
    {
        // callerTag reads a fixed stack depth, so called directly here it names a frame one level
        // further out than when reached through logError.
        final String message = ObjectSerializer.callerTag()+": Registration to service succeeded";
        // Falls back to standard output if android.util.Log throws a RuntimeException, as it does
        // where the Android framework is only stubbed.
        try
        {
            Log.i("AIBeaconUnityLib-Android", message);
        }
        catch (final RuntimeException e)
        {
            System.out.println("I/AIBeaconUnityLib-Android: " + message);
        }
        AIBeaconUnityJNI.registerServiceSucceeded(AIBeaconManager.sharedInstance());
    }
    
    /**
     * AINotificationData is listed as a valid class, so its declared fields are written even
     * though it does not implement SerializationTarget.
     */
    public final boolean willReceiveNotification(final AINotificationData notificationData)
    {
        // notificationData をUnity側と橋渡しするためにJNI経由でコール
        return AIBeaconUnityJNI.willReceiveNotification(ObjectSerializer.serialize(notificationData, "{}", new Class[] { AINotificationData.class }));
    }
    
    public final boolean willShowNotificationMessage(final AINotificationData notificationData)
    {
        // notificationData をUnity側と橋渡しするためにJNI経由でコール
        return AIBeaconUnityJNI.willShowNotificationMessage(ObjectSerializer.serialize(notificationData, "{}", new Class[] { AINotificationData.class }));
    }
}
