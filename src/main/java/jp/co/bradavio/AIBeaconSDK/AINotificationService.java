/*
 * Started with the SHOW_DETAIL action, it reads placeId and num from the intent's extras and asks
 * AIBeaconAPI for that push's detail. When the answer's result is true, it copies the response's
 * title, message, type and url into a Bundle and hands it to the restored manager's
 * showNotificationDialog. Any other or null intent stops the service at once. START_NOT_STICKY
 * keeps Android from recreating the service after it is killed.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Fetches the detail of a push (placeId, num) and shows it in the notification dialog, then stops.
 */
public class AINotificationService extends Service {

    static final String ACTION_SHOW_DETAIL = "jp.co.bradavio.AIBeaconSDK.action.SHOW_DETAIL";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        AIDefines.logD("intent = " + intent);
        if (intent == null || !ACTION_SHOW_DETAIL.equals(intent.getAction())) {
            // stopSelf(startId) stops the service only if no later start has arrived, so an
            // unrelated intent does not end a fetch that is still running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The manager is restored before the request so the callback can use it.
        final AIBeaconManager manager = AIBeaconManager.restore(this);
        // With no extras, placeId becomes "" and num becomes 0.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("placeId", extras.getString("placeId", ""));
        args.put("num", Integer.valueOf(extras.getInt("num")));

        AIBeaconAPI.getNotificationDetailApi(args, new AICallbackReturnObject() {
            @Override
            public void callback(Object object) {
                HashMap<String, Object> map = AIUtils.objectToHashMap(object, new HashMap<String, Object>());
                AIDefines.logD("detail = " + map);
                if (AIUtils.objectToBoolean(map.get("result"), false)) {
                    HashMap<String, Object> response = AIUtils.objectToHashMap(map.get("response"), new HashMap<String, Object>());
                    Bundle bundle = new Bundle();
                    AIUtils.putToBundle(bundle, "title", response.get("title"));
                    AIUtils.putToBundle(bundle, "message", response.get("message"));
                    AIUtils.putToBundle(bundle, "type", response.get("type"));
                    AIUtils.putToBundle(bundle, "url", response.get("url"));
                    manager.showNotificationDialog(bundle);
                }
                // Runs whether or not the fetch succeeded, so a failed detail request still ends
                // the service.
                stopSelf(startId);
            }
        });
        // Returns before the answer arrives; the service stays alive until the callback calls
        // stopSelf.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
