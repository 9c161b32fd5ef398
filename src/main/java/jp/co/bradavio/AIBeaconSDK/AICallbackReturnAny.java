/*
 * Packs a result flag and a message into one map under the keys "result" and "message" and passes
 * it to callback(Object). That method does nothing here, so a subclass overrides it to receive the
 * map.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/*!
@brief 
  引数に任意のオブジェクトが渡される汎用的なシングルコールバック
*/
@Deprecated
class AICallbackReturnAny implements AICallbackReturnObject {
    /*!
    AICallbackタイプが使用されるメソッドの処理が完了した際に同期で呼ばれる。
    引数として任意のオブジェクトを取得できる。中身はメソッド固有のlog実装を参照すること。
 */
    public void callback(final boolean fResult, final String fMessage) {
        callback(new HashMap<String, Object>() {{
            put("result", new Boolean(fResult));
            put("message", fMessage);
        }});
    }

    //
    // Type "Any"
    //
    /*!
    AICallbackReturnAnyタイプが使用されるメソッドの処理が完了した際に同期で呼ばれる。
    引数として任意のオブジェクトを取得できる。中身はメソッド固有のlog実装を参照すること。

    @param object 任意のオブジェクト。
    */
    @Override
    public void callback(Object object) {
    }
}
