/*
 * Reacts to system broadcasts by driving the shared AIBeaconManager. A connectivity change that
 * leaves the active network on Wi-Fi triggers requestWiFiAdId, Bluetooth turning on restarts
 * beacon monitoring, and Bluetooth starting to turn off stops detection. Other actions and states
 * are ignored.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AIBeaconReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.d("invoke");

        if (intent == null) {
            AILog.e("intent is null");
            return;
        }
        String action = intent.getAction();
        AILog.d("action = " + action);

        AIBeaconManager beaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + beaconManager);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            try {
                // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission; without it the
                // SecurityException is logged and the case is handled like no network.
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException e) {
                AILog.d("SecurityException: message = " + e.getMessage());
            }

            if (networkInfo == null) {
                AILog.d("networkInfo is null");
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                AILog.d("connected to Wi-Fi");
                beaconManager.requestWiFiAdId();
            } else {
                AILog.d("not connected to Wi-Fi");
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // EXTRA_STATE holds one of the BluetoothAdapter STATE_ constants.
            int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

            AILog.d("BluetoothAdapter: state = " + state);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    beaconManager.restartAiBeaconMonitoring();
                    break;
                // Detection is stopped as soon as the adapter starts turning off, not once it is
                // off; STATE_OFF and STATE_TURNING_ON fall through to default and do nothing.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    beaconManager.stopAiBeaconDetection();
                    break;
                default:
                    break;
            }
        }
    }

}
