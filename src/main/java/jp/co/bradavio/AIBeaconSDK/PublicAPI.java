package jp.co.bradavio.AIBeaconSDK;

import java.lang.annotation.Documented;

/**
 * Marks a member of the public API with the SDK version that introduced it.
 */
@Documented
@interface PublicAPI {
    String since();
}
