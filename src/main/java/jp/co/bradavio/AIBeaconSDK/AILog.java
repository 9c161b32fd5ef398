package jp.co.bradavio.AIBeaconSDK;

/**
 * Logging of the later classes; hands on to AIDefines' log methods.
 */
final class AILog {
    // static のみのクラスの為、インスタンス化させない
    private AILog() {}

    static void d(String message) {
        AIDefines.logD(message);
    }

    static void e(String message) {
        AIDefines.logE(message);
    }

    static void i(String message) {
        AIDefines.logI(message);
    }
}
