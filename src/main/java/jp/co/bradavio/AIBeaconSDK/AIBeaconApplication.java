/*
 * Wires the SDK into an app. setup keeps the application context, registers the shared lifecycle
 * callbacks and passes the context to AIBeaconManager. The static getters expose the app status
 * and current activity that those callbacks maintain. An app either extends this class, whose
 * onCreate calls setup, or calls setup itself with its own Application.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AIBeaconApplication extends Application {

    //
    // Types & Properties
    //
    public enum AppStatus {
        BACKGROUND,             //バックグラウンド状態。
        RETURNED_TO_FOREGROUND, //バックグラウンドからフォアグラウンドに戻った時。（最初のActivityStartedまで）
        FOREGROUND,             //フォアグラウンド状態。
    }

    static Context applicationContext = null;

    //
    // Static Interface - Callbacks (Notifications)
    //
    /*!
    アプリの現在のステータスを返す。
    @result アプリの現在のステータス。AIBeaconApplication.AppStatus。必要に応じて使用する。
    */
    public static AppStatus getAppStatus() {
        AppStatus status = AIBeaconActivityLifecycleCallbacks.sharedInstance().appStatus;
        AIDefines.logD("appStatus = " + status);
        return status;
    }

    /*!
    アプリの現在のアクティビティを返す。
    @result アプリの現在のアクティビティ。
    */
    public static Activity getCurrentActivity() {
        Activity activity = AIBeaconActivityLifecycleCallbacks.sharedInstance().currentActivity;
        AIDefines.logD("currentActivity = " + activity);
        return activity;
    }


    //
    // Static Interface - Public Methods
    //
    /*!
    AIBeaconSDKの機能を利用する準備をする
    @param application 自身が所属しているアプリのApplicationのインスタンス
    */
    public static void setup(Application application) {
        AIDefines.logD("application = " + application);

        // Only the first setup stores the context; later calls keep it.
        if (applicationContext == null) {
            applicationContext = application.getApplicationContext();
        }

        // Until this registration runs, the callbacks never fire, so getAppStatus returns
        // BACKGROUND and getCurrentActivity returns null.
        application.registerActivityLifecycleCallbacks(AIBeaconActivityLifecycleCallbacks.sharedInstance());
        AIBeaconManager.onCreateApplication(application.getApplicationContext());
    }


    //
    // Override Methods
    //
    @Override
    public void onCreate() {
        super.onCreate();

        AIDefines.logD("");

        AIBeaconApplication.setup(this);
    }
}
