/*
 * Receives GCM push messages and turns accepted ones into either a status-bar notification or a
 * detail request to AINotificationService. A message is handled only when its sender matches the
 * gcmSenderId of the restored manager and push notifications are enabled on the shared manager.
 * The payload keys placeId, num and message are copied into a Bundle, the app label becomes the
 * title, the main SDK service is started, and the current AppStatus picks the path. The other
 * callbacks only log.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMReceiverService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        AIDefines.logD("from = " + from);
        AIDefines.logD("data = " + data);

        AIBeaconManager manager = AIBeaconManager.restore(this);
        String gcmSenderId = manager.gcmSenderId;
        AIDefines.logD("gcmSenderId = " + gcmSenderId);

        // AIBeaconManagerのカスタムPropertyのgcmSenderIdと一致した場合、メッセージを受け取る
        if (!AIUtils.isEmpty(gcmSenderId) && gcmSenderId.equals(from)) {
            // Runs once; the break taken when push is disabled leaves the block with nothing
            // shown.
            do {
                // プッシュ通知の受信が無効の場合は何もせずにそのまま抜ける
                if (!AIBeaconManager.sharedInstance().isPushNotificationEnabled) {
                    AIDefines.logW("push notification is disabled");
                    break;
                }

                String placeId = "";
                int num = 0;
                Bundle bundle = new Bundle();
                // Bundleに格納されているkey/valueからプッシュメッセージを構成する
                for (String key: data.keySet()) {
                    Object value = data.get(key);
                    String classNameOnly = value.getClass().getSimpleName();
                    AIDefines.logD("data: " + key + " = " + value + " (" + classNameOnly + ")");

                    switch (key) {
                        case "placeId":
                            placeId = AIUtils.objectToString(value, "");
                            AIUtils.putToBundle(bundle, "placeId", placeId);
                            break;
                        case "num":
                            num = AIUtils.objectToInt(value, 0);
                            AIUtils.putToBundle(bundle, "num", new Integer(num));
                            break;
                        case "message":
                            AIUtils.putToBundle(bundle, "message", AIUtils.objectToString(value, ""));
                            break;
                    }
                }

                // アプリケーション名の取得
                String appName = "AIBeacon";
                // If the package lookup fails, appName keeps "AIBeacon", so a title is still set.
                try {
                    ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);
                    appName = this.getPackageManager().getApplicationLabel(appInfo).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    AIDefines.logE("NameNotFoundException: " + e.getMessage());
                    e.printStackTrace();
                }
                AIDefines.logD("appName = " + appName);

                AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.getAppStatus();
                AIDefines.logD("appStatus = " + appStatus);
                // AIBeacon本体のサービスを起動させる
                AIBeaconManager.startAiBeaconService(this);

                // BACKGROUND adds the title and icon id and shows a notification bar entry.
                // RETURNED_TO_FOREGROUND and FOREGROUND both take the default path, which passes
                // only placeId and num to AINotificationService and not the message text.
                switch (appStatus) {
                    case BACKGROUND: {
                        AIUtils.putToBundle(bundle, "title", appName);
                        AIUtils.putToBundle(bundle, "smallIconId", new Integer(manager.notificationSmallIconId));
                        AIBeaconManager.showNotificationBar(this, bundle);
                        break;
                    }
                    default: {
                        Intent notificationIntent = new Intent(this, AINotificationService.class);
                        notificationIntent.setAction(AINotificationService.ACTION_SHOW_DETAIL);
                        AIDefines.logD("notificationIntent = " + notificationIntent);

                        Bundle extras = new Bundle();
                        AIUtils.putToBundle(extras, "placeId", placeId);
                        AIUtils.putToBundle(extras, "num", new Integer(num));
                        notificationIntent.putExtras(extras);
                        AIDefines.logD("extras = " + extras);

                        // AINotificationServiceを起動する
                        startService(notificationIntent);
                        break;
                    }
                }
            } while(false);
        } else {
            AIDefines.logW("GCM Sender ID is not match");
        }
    }

    /**
     * Upstream send results, send errors and deletion notices are only logged, so they change no
     * state.
     */
    @Override
    public void onMessageSent(String msgId) {
        AIDefines.logD("msgId = " + msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        AIDefines.logD("msgId = " + msgId);
        AIDefines.logD("error = " + error);
    }

    @Override
    public void onDeletedMessages() {
        AIDefines.logD("invoked");
    }
}
