/*
 * Read-only view of a received push message's message, title and URL. Fields and constructor are
 * package-private, so only SDK code sets them, and any accessor may return null.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.Nullable;

import java.net.URL;

/*!
@brief プッシュ通知したメッセージのデータを表す。
*/
public class AINotificationData {

    //
    // Properties
    //
    @Nullable String message;
    @Nullable String title;
    @Nullable URL url;


    AINotificationData() {
    }


    //
    // Properties Access Interface
    //
    @PublicAPI(since = "1.4.1")
    public final @Nullable String message() {
        return message;
    }

    @PublicAPI(since = "1.4.1")
    public final @Nullable String title() {
        return title;
    }

    @PublicAPI(since = "1.4.1")
    public final @Nullable URL url() {
        return url;
    }
}
