package jp.co.bradavio.AIBeaconSDK;

/*!
@brief 
  任意のオブジェクトが渡されるシングルコールバック
*/
@Deprecated
interface AICallbackReturnObject {
    /*!
    AICallbackReturnObjectタイプが使用されるメソッドの処理が完了した際に同期で呼ばれる。
    引数として任意のオブジェクトを取得できる。
    中身はメソッド固有のlog実装を参照すること。

    @param object 任意のオブジェクト。
    */
    void callback(Object object);
}
