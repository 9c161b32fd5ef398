/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, in one shared object created by the static initializer and registered with the
 * Application by AIBeaconApplication.setup. onActivityStarted and onActivityStopped move appStatus
 * between BACKGROUND, RETURNED_TO_FOREGROUND and FOREGROUND, and currentActivity holds the last
 * started activity; AIBeaconApplication's getters read both fields. When the count goes from zero
 * to one, service registration is re-run if auto registration is enabled on the manager.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class AIBeaconActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    //
    // Properties
    //
    private static AIBeaconActivityLifecycleCallbacks instance;
    static AIBeaconActivityLifecycleCallbacks sharedInstance() {
        AIDefines.logD("instance = " + instance);
        return instance;
    }
    /**
     * Count of activities between onActivityStarted and onActivityStopped; zero means none is
     * visible.
     */
    private int running = 0;
    AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
    Activity currentActivity = null;


    //
    // Private Init
    //
    private AIBeaconActivityLifecycleCallbacks() {
        AIDefines.logD("this = " + this);
    }

    static {
        instance = new AIBeaconActivityLifecycleCallbacks();
    }


    //
    // Activity.ActivityLifecycleCallbacks Interface
    //
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AIDefines.logD("activity = " + activity + ", bundle = " + bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AIDefines.logD("activity = " + activity);
        // Cleared only when the destroyed activity is the one held, so destroying an older
        // activity leaves a newer one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AIDefines.logD("activity = " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AIDefines.logD("activity = " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        AIDefines.logD("activity = " + activity + ", bundle = " + bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: launching activity A makes running 1 and the status RETURNED_TO_FOREGROUND; A
        // opening B makes it 2 and FOREGROUND; stopping A leaves 1 and FOREGROUND. With a single
        // activity the status stays RETURNED_TO_FOREGROUND until that activity stops.
        if (++(running) == 1) {
            AIDefines.logD("returned to foreground");
            this.appStatus = AIBeaconApplication.AppStatus.RETURNED_TO_FOREGROUND;

            if (AIBeaconManager.sharedInstance().isAutoServiceRegistrationEnabled) {
                AIDefines.logD("auto service registration is enabled");
                AIBeaconManager.sharedInstance().transferRegisterService();
            }
        } else if (running > 1) {
            appStatus = AIBeaconApplication.AppStatus.FOREGROUND;
        }
        AIDefines.logD("running = " + running);
        // Holds the last started activity until it is destroyed.
        currentActivity = activity;
        AIDefines.logD("currentActivity = " + currentActivity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--running == 0) {
            appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
        }
        AIDefines.logD("running = " + running);
    }
}
