package jp.co.bradavio.AIBeaconSDK;

/*!
@brief 
  引数無しのシングルコールバック
*/
@Deprecated
interface AICallback {
    /*!
    AICallbackタイプが使用されるメソッドの処理が完了した際に同期で呼ばれる。
    引数無しのコールバックを必要とする場合にのみ使う。
    */
    void callback();
}
