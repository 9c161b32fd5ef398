/*
 * Holds one beacon contact record, built from a map by make and exposed through read-only public
 * accessors. The fields and constructor are package-private, so only SDK code fills them.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.NonNull;

import java.util.Map;

/*!
@brief 賞味中のBeaconの接触情報を表すオブジェクト。
*/
public class AIContactInfo {

    //
    // Properties
    //
    @NonNull String unitId = "";
    int proximity = 0;
    int lastProximity = 0;
    int rssi = 0;
    long stayedTime = 0;
    long time = 0;


    AIContactInfo() {
    }


    //
    // Static Methods
    //
    @NonNull static AIContactInfo make(@NonNull Map<String, Object> map) {
        AIContactInfo contactInfo = new AIContactInfo();

        // Each key is read through an AIUtils converter with "" or 0 passed as the second
        // argument. make does not read time from the map, so time keeps its initial 0.
        contactInfo.unitId = AIUtils.objectToString(map.get("unitId"), "");
        contactInfo.proximity = AIUtils.objectToInt(map.get("proximity"), 0);
        contactInfo.lastProximity = AIUtils.objectToInt(map.get("lastProximity"), 0);
        contactInfo.rssi = AIUtils.objectToInt(map.get("rssi"), 0);
        contactInfo.stayedTime = AIUtils.objectToLong(map.get("stayedTime"), 0L);

        return contactInfo;
    }


    //
    // Properties Access Interface
    //
    @PublicAPI(since = "1.4.0")
    public final @NonNull String unitId() {
        return unitId;
    }

    @PublicAPI(since = "1.4.0")
    public final int proximity() {
        return proximity;
    }

    @PublicAPI(since = "1.4.0")
    public final int lastProximity() {
        return lastProximity;
    }

    @PublicAPI(since = "1.4.0")
    public final int rssi() {
        return rssi;
    }

    @PublicAPI(since = "1.4.0")
    public final long stayedTime() {
        return stayedTime;
    }
}
