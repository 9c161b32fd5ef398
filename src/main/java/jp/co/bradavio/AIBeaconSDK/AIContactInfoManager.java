/*
 * Buffers beacon contact records in the local database and uploads them on a repeating timer.
 * collectContactInfo stores each record. Once startCollectionOfContactInfo has started the timer,
 * every cycle reads the stored rows, groups them by unit ID into one JSON object and sends it
 * through AIAPIRequest.sendContactInfo. On success it calls deleteContactInfo with 0 and the
 * number of rows read. The cycle is in seconds, starts at 3600, is clamped to at least 15, and
 * changing it restarts the timer.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIContactInfoManager {

    /* --------------------------------------------------------------------
     * Static Methods
     * -------------------------------------------------------------------*/
    private static class SendableDataObject {
        /**
         * Number of rows read, not of JSON entries written; it is passed to deleteContactInfo
         * after a successful send.
         */
        long count = 0;
        @NonNull JSONObject jsonObject = new JSONObject();
    }

    static void collectContactInfo(@NonNull final AIContactInfo contactInfo) {
        AILog.d("invoke");

        long id = AIDatabaseHelper.insertContactInfo(contactInfo);

        AILog.d("insered last row id: " + id);
    }

    @NonNull private static SendableDataObject getSendableDataObject() {
        AILog.d("invoke");

        // Reads the stored rows with the bounds 0 and 100000 in one call.
        final AIContactInfo[] results = AIDatabaseHelper.getContactInfo(0, 100000);

        AILog.d("results.length = " + results.length);

        final JSONObject jsonObject = new JSONObject();

        // Example: rows for units A, A and B give {"A":[{range,rssi,time},{...}],"B":[{...}]}, so
        // jsonObject.length() is 2 while count is 3.
        for (final AIContactInfo contactInfo : results) {
            String key = contactInfo.unitId();
            try {
                if (!jsonObject.has(key)) {
                    jsonObject.put(key, new JSONArray());
                }
                jsonObject.getJSONArray(key).put(new JSONObject(){{
                    put("range", contactInfo.proximity);
                    put("rssi", contactInfo.rssi);
                    put("time", contactInfo.time);
                }});
            } catch (JSONException e) {
                // A row that fails to serialize is left out of the payload but still counted.
                AILog.d("JSONException: message = " + e.getMessage());
            }
        }

        SendableDataObject sendableDataObject = new SendableDataObject();
        sendableDataObject.count = results.length;
        sendableDataObject.jsonObject = jsonObject;

        return sendableDataObject;
    }

    /* --------------------------------------------------------------------
     * Constant Fields
     * -------------------------------------------------------------------*/
    static final int defaultServerTransmissionCycle = 3600;
    static final int minimumServerTransmissionCycle = 15;

    /* --------------------------------------------------------------------
     * Fields
     * -------------------------------------------------------------------*/
    int serverTransmissionCycle = defaultServerTransmissionCycle;

    private @Nullable Timer serverTransmissionTimer;

    /* --------------------------------------------------------------------
     * Static Fields
     * -------------------------------------------------------------------*/
    private static @NonNull AIContactInfoManager instance = new AIContactInfoManager();

    /* --------------------------------------------------------------------
     * Constructor
     * -------------------------------------------------------------------*/
    private AIContactInfoManager() {
        AILog.d("instance created");

        AILog.d("defaultServerTransmissionCycle = " + defaultServerTransmissionCycle);
        AILog.d("minimumServerTransmissionCycle = " + minimumServerTransmissionCycle);
        AILog.d("serverTransmissionCycle = " + serverTransmissionCycle);

        this.serverTransmissionTimer = null;
    }

    /**
     * 送信可能な接触情報データを送信
     */
    private void sendCollectedContactInfo() {
        AILog.d("invoke");

        final SendableDataObject object = getSendableDataObject();

        AILog.d("sendableDataObject.count = " + object.count);

        final JSONObject jsonObject = object.jsonObject;

        // An empty object means no stored rows, so no request is sent.
        if (jsonObject.length() == 0) {
            AILog.d("no contact info to send");
        } else {
            AILog.d("jsonObject.length = " + jsonObject.length());
            AIAPIRequest.sendContactInfo(jsonObject, new AICallbacks.WithError() {
                @Override
                public void call(Error error) {
                    if (error == null) {
                        AILog.d("success");
                        // Rows are removed only after a successful send; on failure they stay
                        // stored and are read again next cycle.
                        AIDatabaseHelper.deleteContactInfo(0, object.count);
                    } else {
                        AILog.d("failed: error = " + error.getMessage());
                    }
                }
            });
        }
    }

    private void serverTransmissionTimerTask() {
        AILog.d("invoke");
        instance.sendCollectedContactInfo();
    }

    public static @NonNull AIContactInfoManager sharedInstance() {
        return instance;
    }

    private void startServerTransmissionTimer() {
        if (instance.serverTransmissionTimer == null) {
            AILog.d("server transmission timer start");

            // Converts seconds to milliseconds: the default 3600 gives 3,600,000 ms. The same
            // value is used as first delay and as period, so the first upload comes one full cycle
            // after the start.
            long timerCycle = AIUtils.doubleToLong(instance.serverTransmissionCycle * 1000);
            // A daemon timer thread does not keep the process alive; sendCollectedContactInfo runs
            // on it, not on the caller's thread.
            Timer timer = new Timer(true);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    instance.serverTransmissionTimerTask();
                }
            }, timerCycle, timerCycle);

            instance.serverTransmissionTimer = timer;
        } else {
            AILog.d("server transmission timer has already started");
        }
    }

    private void stopServerTransmissionTimer() {
        if (instance.serverTransmissionTimer != null) {
            AILog.d("server transmission timer stop");
            instance.serverTransmissionTimer.cancel();
            // Clearing the field lets the next start create a fresh Timer, since a cancelled Timer
            // cannot schedule again.
            instance.serverTransmissionTimer = null;
        } else {
            AILog.d("server transmission timer not started");
        }
    }

    /* --------------------------------------------------------------------
     * Methods
     * -------------------------------------------------------------------*/

    /**
     * サーバーに接触情報を送信する周期を設定する
     */
    public void setServerTransmissionCycle(int cycle) {
        int oldCycle = this.serverTransmissionCycle;
        // Example: 5 becomes 15 and 60 stays 60.
        this.serverTransmissionCycle = cycle < minimumServerTransmissionCycle ? minimumServerTransmissionCycle : cycle;
        boolean isUpdated = oldCycle != this.serverTransmissionCycle;
        // Only a real change restarts the timer; because stop is followed by start, a change also
        // starts uploads even when startCollectionOfContactInfo has not been called.
        if (isUpdated) {
            stopServerTransmissionTimer();
            startServerTransmissionTimer();
        }
    }

    /**
     * 接触情報の収集を開始する
     *
     * <p>
     *  serverTransmissionCycle に応じてサーバーへの接触情報の送信を行います。
     * </p>
     */
    void startCollectionOfContactInfo() {
        AILog.d("invoke");
        // Does nothing more than log if the timer is already running.
        instance.startServerTransmissionTimer();
    }

}
