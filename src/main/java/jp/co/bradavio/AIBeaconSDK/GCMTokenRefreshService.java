/*
 * On a GCM token refresh, restores the persisted AIBeaconManager and, when auto service
 * registration is enabled, re-runs service registration through the shared manager.
 */
package jp.co.bradavio.AIBeaconSDK;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        AIDefines.logD("invoked");

        // 永続化されたAIBeaconManagerを復元する
        AIBeaconManager.restore(this);

        if (AIBeaconManager.sharedInstance().isAutoServiceRegistrationEnabled) {
            AIDefines.logD("auto service registration is enabled");
            AIBeaconManager.sharedInstance().transferRegisterService();
        }
    }
}
