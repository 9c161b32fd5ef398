/*
 * Fetches a GCM registration token for a sender id on a new thread and reports it through a
 * WithStringError completion. Each outcome calls the completion at most once. A null context, a
 * null sender id or an IOException from InstanceID.getToken gives an empty string with an Error;
 * success gives the token with a null Error.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.support.annotation.BinderThread;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

class AIGCMHelper {

    //
    // Private Init
    //
    private AIGCMHelper() {
    } // インスタンス化させない


    //
    // Static Methods
    //
    @BinderThread static void getRegistrationId(final Context context,
                                                final String senderId,
                                                final AICallbacks.WithStringError completion) {
        AIDefines.logD("context = " + context);
        AIDefines.logD("senderId = " + senderId);

        // getToken blocks on network I/O and must not run on the main thread, so the work runs on
        // its own thread. The completion is therefore invoked on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String retValue = "";
                // do/while(false) runs once; each break skips the remaining steps after a failure
                // has been reported.
                do {
                    if (context == null) {
                        AIDefines.logE("context is null");
                        if (completion!= null) {
                            completion.call("", new Error("context is null"));
                        }
                        break;
                    }

                    if (senderId == null) {
                        AIDefines.logE("senderId is null");
                        if (completion!= null) {
                            completion.call("", new Error("senderId is null"));
                        }
                        break;
                    }

                    final String scope = "GCM";
                    InstanceID instanceID = InstanceID.getInstance(context);
                    try {
                        retValue = instanceID.getToken(senderId, scope, null);
                    } catch (IOException e) {
                        AIDefines.logE("IOException: message = " + e.getMessage());
                        e.printStackTrace();
                        if (completion != null) {
                            completion.call("", new Error(e.getMessage()));
                        }
                        break;
                    }

                    AIDefines.logD("registrationId = " + retValue);

                    if (completion != null) {
                        completion.call(retValue, null);
                    }
                } while(false);
            }
        }).start();
    }
}
