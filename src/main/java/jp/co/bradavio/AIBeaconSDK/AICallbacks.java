/*
 * Groups the single-method callback types used inside the SDK. The Error-taking ones follow
 * AIGCMHelper's use of WithStringError: success passes a value with a null Error, and failure
 * passes an empty value with an Error.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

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

    interface WithString {
        void call(String string);
    }

    interface WithAPIResponse {
        void call(AIAPIResponse response);
    }

    interface WithHashMapError {
        void call(HashMap<String, Object> hashMap, Error error);
    }

    interface WithListError {
        void call(List<Object> list, Error error);
    }
}
