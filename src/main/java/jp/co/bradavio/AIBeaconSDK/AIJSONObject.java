package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

/**
 * JSON object (internal use).
 */
class AIJSONObject {

    @Nullable
    Object rawObject = null;

    /** Default constructor. */
    AIJSONObject() {
    }

    /**
     * Constructor.
     *
     * @param object
     * object
     */
    AIJSONObject(@Nullable Object object) {
        this.rawObject = object;
    }

    /**
     * Converts a raw object to `HashMap<String, Object>` object.
     *
     * @return
     * result (if type mismatched, return a `null`)
     */
    @Nullable
    HashMap<String, Object> toHashMap() {
        // The instanceof check is already false for null, and it cannot check the key and value
        // types, so the cast relies on the maps in rawObject actually holding String keys.
        if (rawObject != null && rawObject instanceof HashMap<?, ?>) {
            return AIUtils.objectToHashMap(rawObject);
        }
        return null;
    }

    /**
     * Converts a raw object to `List<Object>` object.
     *
     * @return
     * result (if type mismatched, return a `null`)
     */
    @Nullable
    List<Object> toList() {
        // A rawObject that is some other type, such as a HashMap, gives null here rather than an
        // exception.
        if (rawObject != null && rawObject instanceof List<?>) {
            return AIUtils.objectToList(rawObject);
        }
        return null;
    }

    /**
     * Override.
     */
    @Override
    public String toString() {
        return "{rawObject=" + rawObject + "}";
    }
}
