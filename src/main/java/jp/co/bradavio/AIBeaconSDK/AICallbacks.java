package jp.co.bradavio.AIBeaconSDK;

/**
 * Small callback interfaces; the Error argument is null on success.
 */
final class AICallbacks {
    // static のみのクラスの為、インスタンス化させない
    private AICallbacks() {}

    interface Callable {
        void call();
    }

    interface WithStringError {
        void call(String string, Error error);
    }

    interface WithError {
        void call(Error error);
    }
}
