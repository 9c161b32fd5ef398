/*
 * Holds the outcome of one API request as built by AIAPIManager.request: a success flag, an error
 * message, the raw body and its parsed JSON. The defaults describe a failed request with no body,
 * and the setters return this so a response can be built and filled in one expression.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class AIAPIResponse {

    /* --------------------------------------------------------------------
     * Enums
     * -------------------------------------------------------------------*/
    enum Format {
        Plain,
        Json
    }

    /* --------------------------------------------------------------------
     * Fields
     * -------------------------------------------------------------------*/
    boolean result = false;
    /**
     * setError leaves result false, so callers tell failure from success by result; only the
     * two-argument constructor sets it.
     */
    @Nullable String error = null;
    @NonNull String responseText = "";
    @NonNull AIJSONObject jsonObject = new AIJSONObject();

    /* --------------------------------------------------------------------
     * Constructor
     * -------------------------------------------------------------------*/
    AIAPIResponse() {
    }

    AIAPIResponse(boolean result, @Nullable String responseText) {
        this.result = result;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /* --------------------------------------------------------------------
     * Methods
     * -------------------------------------------------------------------*/
    @NonNull AIAPIResponse setError(@NonNull String error) {
        this.error = error;
        return this;
    }

    /**
     * Ignoring null keeps jsonObject non-null: an unparsed body leaves the empty default.
     */
    @NonNull AIAPIResponse setJsonObject(@Nullable AIJSONObject jsonObject) {
        if (jsonObject != null) {
            this.jsonObject = jsonObject;
        }
        return this;
    }

    @Override
    public String toString() {
        return "{result=" + this.result + ",error=" + this.error + ",responseText=" + this.responseText + ",jsonObject=" + this.jsonObject + "}";
    }

}
