/*
 * Eager singleton that connects the Unity activity to the beacon SDK. setupListener stores the
 * activity, finds the thread named "UnityMain" and registers a BeaconListener with the SDK.
 * onRequestPermissionsResult forwards the permission outcome to native code, and
 * getSerializedAiBeacons turns the SDK's current beacon list into JSON text. The instance exists
 * from class load, so sharedInstance never returns null, but its two fields stay null until
 * setupListener runs.
 */
package jp.co.bradavio.AIBeaconUnity;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Set;

import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIContactInfo;

//
//  AIBeaconUnityManager
//
//    Unity/Androidからのデリゲートメソッドの呼び出しを行うためのシングルトンクラス
//
public class AIBeaconUnityManager
{
    // Shared Instance
    private static AIBeaconUnityManager instance = new AIBeaconUnityManager();
    
    // アクティビティインスタンスを保持する.
    public UnityPlayerNativeActivity playerActivity;
    
    // Unityメインスレッド
    public Thread unityMainThread;

    static public String getSerializedAiBeacons()
    {
        // AIContactInfo is passed as a valid class, so its declared fields are written by
        // reflection; a null list, or one that yields no text, becomes "[]".
        return ObjectSerializer.serialize(AIBeaconManager.sharedInstance().aiBeacons(), "[]", new Class[] { AIContactInfo.class });
    }
    
    //
    //  Private Constructors
    //
    private AIBeaconUnityManager()
    {
        playerActivity = null;
        unityMainThread = null;
    }
    
    //
    //  Public Methods
    //
    // Singleton Instance
    public static AIBeaconUnityManager sharedInstance()
    {
        return instance;
    }
    
    // Listenerのセットアップ
    public static void setupListener(final UnityPlayerNativeActivity playerActivity)
    {
        // リスナのセットアップより先にアクティビティを保持しておく.
        sharedInstance().playerActivity = playerActivity;

        // Unityのメインスレッドを保持しておく
        {
            // Scans every live thread for the exact name "UnityMain" and keeps the first match
            // found; if none matches, unityMainThread keeps its previous value, which is null on
            // the first call.
            final Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            final Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
            for (int i = 0; i < threadArray.length; ++i)
            {
                final String name = threadArray[i].getName();
                if (name.equals("UnityMain"))
                {
                    sharedInstance().unityMainThread = threadArray[i];
                    break;
                }
            }
        }
        
        // リスナをセットアップする
        AIBeaconManager.sharedInstance().setListener(new BeaconListener());
    }
    
    //
    //  Public Methods
    //
    public void onRequestPermissionsResult(
            int requestCode,
            final String[] permissions,
            final int[] grantResults)
    {
        // Only request code 0 is forwarded, so native code receives no result for any other
        // request.
        if (requestCode == 0)
        {
            // The SDK's checkPermissionsGranted reduces the arrays to the single boolean handed to
            // native code.
            AIBeaconUnityJNI.aiBeaconScanRequestPermissionsResult(AIBeaconManager.checkPermissionsGranted(requestCode, permissions, grantResults));
        }
    }
}
