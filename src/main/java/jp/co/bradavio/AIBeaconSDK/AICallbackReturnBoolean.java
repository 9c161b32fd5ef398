package jp.co.bradavio.AIBeaconSDK;

/*!
@brief 
  Boolean値が渡されるシングルコールバック
*/
@Deprecated
interface AICallbackReturnBoolean {
    /*!
    AICallbackReturnBooleanが返るメソッドの処理が完了した際に同期で呼ばれる。
    @param result 処理結果。成功時はtrue。
    */
    void callback(boolean result);
}
