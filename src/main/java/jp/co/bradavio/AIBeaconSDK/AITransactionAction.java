/*
 * Deprecated single-method hook that takes an arbitrary object argument.
 */
package jp.co.bradavio.AIBeaconSDK;

@Deprecated
interface AITransactionAction {
    void perform(Object object);
}
