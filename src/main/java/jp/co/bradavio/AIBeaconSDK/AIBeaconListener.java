package jp.co.bradavio.AIBeaconSDK;

import java.util.EventListener;
import java.util.HashMap;

/*!
@brief iBeaconの検知・UUID通信等のイベントに対するNotificationListenerインターフェース。
*/
public interface AIBeaconListener extends EventListener {

    /*!
    サービスの登録が成功したときに呼ばれる。
    */
    void registerServiceSucceeded();

    /*!
    サービスの登録が失敗したときに呼ばれる。
    @param message エラーメッセージ。
    */
    void registerServiceFailed(String message);

    /*!
    リージョンに入ったときに呼ばれる。
    @param region 入ったリージョン。
    */
    void enterRegion(HashMap<String, Object> region);

    /*!
    リージョンから離れたときに呼ばれる。
    @param region 離れたリージョン。
    */
    void exitRegion(HashMap<String, Object> region);

    /*!
    Beaconのレンジ情報を通知する。
    @param rangedBeaconList レンジのかかったBeaconの情報を格納したHashMap。
    */
    void ranging(HashMap<String, Object> rangedBeaconList);

    /*!
    プッシュ通知を受信した際にSDK側でBoolean値をリクエストするためのAPI。
    */
    boolean willReceiveNotification(AINotificationData notificationData);

    /*!
    プッシュ通知によるメッセージをステータスバーへ表示するか否かをアプリ側からBoolean値でリクエストするためのAPI。
    */
    boolean willShowNotificationMessage(AINotificationData notificationData);
}
