/*
 * Unity activity that registers the beacon listener when it is created and routes runtime
 * permission results through AIBeaconUnityManager to native code.
 */
package jp.co.bradavio.AIBeaconUnity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

//
//  AIBeaconUnityPlayerActivity
//
//    AIBeaconを利用する場合にUnityPlayerActivityの代わりに利用されるクラス.
//
public class AIBeaconUnityPlayerActivity extends UnityPlayerNativeActivity
{
    @Override
    protected void onCreate(final Bundle bundle)
    {
        // The base activity is set up first, so setupListener stores an activity that is already
        // initialised.
        super.onCreate(bundle);
        
        // リスナをセットアップする.
        AIBeaconUnityManager.setupListener(this);
    }

    /*
     * パーミションリクエストのコールバック
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // The superclass handler is not called; results go only to the manager.
        AIBeaconUnityManager.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
