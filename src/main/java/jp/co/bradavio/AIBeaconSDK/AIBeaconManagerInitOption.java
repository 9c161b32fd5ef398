/*
 * Names the init options for AIBeaconManager and holds a default value for each. Keys holds public
 * string constants that apps can reference. Defaults is package-private, so only SDK code reads
 * it, and each Keys field has a Defaults field of the same name.
 */
package jp.co.bradavio.AIBeaconSDK;

public class AIBeaconManagerInitOption {

    //
    // Private Init
    //
    private AIBeaconManagerInitOption() {
    } // インスタンス化させない

    //
    // Static Constants
    //
    public static class Keys {
        private Keys(){
        } // インスタンス化させない

        public static String WillReceiveNotificationDefaultReturnValue = "kAIBeaconManagerInitOptionKeyWillReceiveNotificationDefaultReturnValue";
        public static String WillShowNotificationMessageDefaultReturnValue = "kAIBeaconManagerInitOptionKeyWillShowNotificationMessageDefaultReturnValue";
        public static String DisplayNotificationOnlyWhenMonitoringStarted = "kAIBeaconManagerInitOptionKeyDisplayNotificationOnlyWhenMonitoringStarted";
        public static String AutoServiceRegistrationEnabled = "kAIBeaconManagerInitOptionKeyAutoServiceRegistrationEnabled";
        public static String PushNotificationEnabled = "kAIBeaconManagerInitOptionKeyPushNotificationEnabled";
        public static String GcmSenderId = "kAIBeaconManagerInitOptionKeyGcmSenderId";
    }

    static class Defaults {
        private Defaults(){
        } // インスタンス化させない

        static boolean WillReceiveNotificationDefaultReturnValue = true;
        static boolean WillShowNotificationMessageDefaultReturnValue = true;
        static boolean DisplayNotificationOnlyWhenMonitoringStarted = false;
        static boolean AutoServiceRegistrationEnabled = false;
        /**
         * Push notifications default to off here, while
         * AIDefines.kDefaultAIBeaconPushNotificationEnabled is a separate constant set to true.
         */
        static boolean PushNotificationEnabled = false;
        static String GcmSenderId = null; // GCM Sender ID
    }
}
