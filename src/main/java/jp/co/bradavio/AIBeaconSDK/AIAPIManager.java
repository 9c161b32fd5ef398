/*
 * Sends the SDK's HTTP POST requests off the main thread and delivers each outcome to a callback.
 * A caller fills a RequestArgs and passes it to request(), whose AsyncTask opens the connection on
 * a worker thread. The task writes either a form-encoded query built from the parameters or a
 * gzip-compressed body, as the RequestType selects, reads the reply and, for the Json format,
 * parses it into an AIJSONObject. The worker packs the AIAPIResponse, successful or carrying an
 * error, with the callback into a DeliveryContainer, and onPostExecute runs the callback on the
 * main thread. The eagerly created singleton holds the User-Agent sent with every request, while
 * static helpers build the common credential headers and an encrypted JSON payload from the shared
 * AIBeaconManager's appId and apiKey.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIAPIManager {

    /* --------------------------------------------------------------------
     * Enums
     * -------------------------------------------------------------------*/
    enum RequestType {
        /**
         * Posts the URL-encoded query built from parameters as application/x-www-form-urlencoded;
         * requestBody is ignored.
         */
        Legacy,
        /**
         * Posts requestBody gzip-compressed as application/gzip; parameters are still turned into
         * a query string but never written.
         */
        Since20180515
    }

    /* --------------------------------------------------------------------
     * Inner Classes
     * -------------------------------------------------------------------*/
    private static class DeliveryContainer {
        /**
         * Pairs the worker's response with the caller's callback so both reach onPostExecute
         * together; a null response given to the constructor keeps this default, which has result
         * false and no error.
         */
        @NonNull AIAPIResponse response = new AIAPIResponse();
        @Nullable AICallbacks.WithAPIResponse callback = null;

        DeliveryContainer() {
        }

        DeliveryContainer(@Nullable AIAPIResponse response, @Nullable AICallbacks.WithAPIResponse callback) {
            if (response != null) {
                this.response = response;
            }
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "{response=" + this.response + ",callback=" + this.callback + "}";
        }
    }

    /**
     * Chainable request settings; each setter returns this. request() reads the fields on the
     * worker thread when the task runs, not when it is called, so an instance should not be
     * changed after being passed in. Setters for url, requestType and parameters ignore null and
     * keep the defaults: empty URL, Legacy, empty map.
     */
    static class RequestArgs {
        /**
         * Left empty, request() delivers the error "url is empty" without opening a connection.
         */
        @NonNull String url = "";
        @NonNull AIAPIManager.RequestType requestType = RequestType.Legacy;
        @Nullable Map<String, String> customHeaders = null;
        @Nullable byte[] requestBody = null;
        @NonNull HashMap<String, Object> parameters = new HashMap<>();
        @NonNull AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;
        @Nullable AICallbacks.WithAPIResponse callback = null;

        @NonNull AIAPIManager.RequestArgs setCallback(@Nullable AICallbacks.WithAPIResponse callback) {
            this.callback = callback;
            return this;
        }

        @NonNull
        AIAPIManager.RequestArgs setCustomHeaders(@Nullable Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        /**
         * Copies the entries into a new HashMap, so later changes to the caller's map do not alter
         * the request; nested values are shared, not copied.
         */
        @NonNull AIAPIManager.RequestArgs setParameters(@Nullable Map<String, Object> parameters) {
            if (parameters != null) {
                this.parameters = new HashMap<>(parameters);
            }
            return this;
        }

        @NonNull AIAPIManager.RequestArgs setRequestBody(@Nullable byte[] requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        @NonNull AIAPIManager.RequestArgs setRequestType(@Nullable AIAPIManager.RequestType requestType) {
            if (requestType != null) {
                this.requestType = requestType;
            }
            return this;
        }

        @NonNull
        AIAPIManager.RequestArgs setResponseFormat(@NonNull AIAPIResponse.Format responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        @NonNull AIAPIManager.RequestArgs setUrl(@Nullable String url) {
            if (url != null) {
                this.url = url;
            }
            return this;
        }

        @Override
        public String toString() {
            return "{url=" + this.url + ",parameters=" + this.parameters + ",responseFormat=" + this.responseFormat + ",callback=" + this.callback + "}";
        }
    }

    /* --------------------------------------------------------------------
     * Fields
     * -------------------------------------------------------------------*/
    @Nullable String userAgent = null;

    /* --------------------------------------------------------------------
     * Static Fields
     * -------------------------------------------------------------------*/
    @NonNull private static AIAPIManager instance = new AIAPIManager();

    /* --------------------------------------------------------------------
     * Hidden Constructor
     * -------------------------------------------------------------------*/
    private AIAPIManager() {
        // Runs once, while the static instance field is initialised, so the Build values below are
        // read a single time and every request carries the same User-Agent.
        AILog.d("instance created");

        // 専用の User-Agent 作成
        // Produces a string shaped like "AIBeaconSDK/1.6.2 (Android 9; <model> Build/<display>)".
        this.userAgent = "AIBeaconSDK/1.6.2 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.DISPLAY + ")";

        AILog.d("userAgent = " + this.userAgent);
    }

    /* --------------------------------------------------------------------
     * Static Methods
     * -------------------------------------------------------------------*/
    /**
     * パラメータを暗号化する
     */
    @Nullable static String createRequestData(@Nullable HashMap<String, Object> params) {
        // Builds a JSON object with appId, apiKey and sdkVer from the shared AIBeaconManager, then
        // adds each params entry; because those entries are put afterwards, a param with one of
        // these three names replaces the built-in value.
        AILog.d("invoke");

        AIBeaconManager beaconManager = AIBeaconManager.sharedInstance();

        AILog.d("AIBeaconManager.sharedInstance = " + beaconManager);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appId", beaconManager.appId);
            jsonObj.put("apiKey", beaconManager.apiKey);
            jsonObj.put("sdkVer", "1.6.2");

            if (params != null) {
                Set<Map.Entry<String, Object>> entrySet = params.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            AILog.d("JSONException: message = " + e.getMessage());
            e.printStackTrace();
            // JSONObject.put rejects values such as NaN or infinite doubles with a JSONException;
            // the whole call then returns null instead of a partial payload.
            return null;
        }

        AILog.d("jsonObj = " + jsonObj);

        String json = jsonObj.toString();

        AILog.d("json = " + json);

        String password = "ENCRYPTION_KEY_PLACEHOLDER";
        // What is returned is the encrypted form of the serialized JSON, not the JSON itself.
        String dataString = AIUtils.encryptString(json, password);

        AILog.d("dataString = " + dataString);
        AILog.d("dataString (decrypted) = " + AIUtils.decryptString(dataString, password));

        return dataString;
    }

    /**
     * The suppression covers the anonymous HashMap subclass that the double-brace initializer
     * below creates.
     */
    @SuppressWarnings("serial")
    @NonNull static Map<String, String> getCommonRequestHeader(@Nullable Map<String, String> customHeaders) {
        AILog.d("invoke");

        AIBeaconManager beaconManager = AIBeaconManager.sharedInstance();

        AILog.d("AIBeaconManager.sharedInstance = " + beaconManager);

        final String appId = beaconManager.appId;
        final String apiKey = beaconManager.apiKey;
        Map<String, String> requestHeaders = new HashMap<String, String>() {{
            put("X-AIB-APP-ID", appId);
            put("X-AIB-API-KEY", apiKey);
            put("X-AIB-SDK-VER", "1.6.2");
        }};

        // Custom entries are copied after the three defaults, so a custom header with the same
        // name replaces the default; a null map returns just the defaults.
        if (customHeaders != null) {
            Set<Map.Entry<String, String>> entrySet = customHeaders.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                requestHeaders.put(entry.getKey(), entry.getValue());
            }
        }

        return requestHeaders;
    }

    /**
     * Starts the recursion with an empty query and no parent key.
     */
    @NonNull private static String objectToQueryString(@Nullable Object object) {
        return objectToQueryString(object, "", "");
    }

    /**
     * Flattens nested HashMaps into a URL-encoded query using bracket keys. Example: {a=1,
     * b={c=2}} gives "a=1&b%5Bc%5D=2": the nested call receives lastKey "b", builds the key
     * "b[c]", and URLEncoder turns the brackets into %5B and %5D. Entry order follows HashMap
     * iteration and is not fixed.
     */
    @NonNull private static String objectToQueryString(@Nullable Object object, @NonNull String query, @NonNull String lastKey) {

        // Only a HashMap produces output; any other object, null included, returns query
        // unchanged, so the one-argument form gives an empty string.
        if (object instanceof HashMap<?, ?>) {
            HashMap hashMap = AIUtils.objectToHashMap(object, new HashMap<String, Object>());
            Set<Map.Entry<String, Object>> entrySet = hashMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String delimiter = query.isEmpty() ? "" : "&";
                String key = entry.getKey();
                // Inside a nested call the key becomes parent[child], and deeper levels repeat
                // this, giving keys such as a[b][c].
                if (!lastKey.isEmpty()) {
                    key = lastKey + "[" + key + "]";
                }
                Object val = entry.getValue();
                String encodedKey = key;
                try {
                    encodedKey = URLEncoder.encode(key, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    AILog.e("UnsupportedEncodingException: message = " + e.getMessage());
                }
                if (val instanceof HashMap<?, ?>) {
                    // The key is encoded once, where its value is written.
                    query += delimiter + objectToQueryString(val, "", key);
                } else {
                    String value = val.toString();
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        AILog.e("UnsupportedEncodingException: message = " + e.getMessage());
                    }
                    query += delimiter + encodedKey + "=" + (value != null ? value : "");
                }
            }
        }

        return query;
    }

    /**
     * リクエスト実行
     */
    static void request(final @NonNull RequestArgs args) {
        // Returns immediately; the exchange runs in an AsyncTask and the callback fires later on
        // the main thread.
        AILog.d("invoke");

        final AIAPIManager self = AIAPIManager.sharedInstance();

        AILog.d("args = " + args);

        // doInBackground runs on a worker thread and may block on the network; its return value is
        // handed to onPostExecute on the main thread.
        new AsyncTask<Void, Integer, DeliveryContainer>() {
            @Override
            protected DeliveryContainer doInBackground(Void... params) {

                String url = args.url;
                AILog.d("url = " + url);

                AIAPIManager.RequestType requestType = args.requestType;
                AILog.d("requestType = " + requestType);

                Map<String, String> customHeaders = args.customHeaders;
                AILog.d("customHeaders = " + customHeaders);

                byte[] requestBody = args.requestBody;
                AILog.d("requestBody = " + (requestBody != null ? requestBody : ""));

                HashMap<String, Object> parameters = args.parameters;
                AILog.d("params = " + parameters);

                AIAPIResponse.Format responseFormat = args.responseFormat;
                AILog.d("responseFormat = " + responseFormat);

                AICallbacks.WithAPIResponse callbackMethod = args.callback;

                final String userAgent = self.userAgent;
                AILog.d("userAgent = " + userAgent);

                HttpURLConnection conn = null;
                String responseText = "";

                String queryString = objectToQueryString(parameters);
                AILog.d("queryString = " + queryString);

                // リクエストタイプからコンテントタイプを設定
                String contentType = requestType == RequestType.Since20180515 ? "application/gzip" : "application/x-www-form-urlencoded";

                AILog.d("contentType = " + contentType);

                if (url.isEmpty()) {
                    AILog.e("url is empty");
                    return new DeliveryContainer(new AIAPIResponse().setError("url is empty"), callbackMethod);
                }

                try {
                    // The prefix test is case-sensitive and only chooses the cast; openConnection
                    // already returns a connection matching the URL's protocol.
                    if (url.startsWith("https")) {
                        AILog.d("https connection");
                        conn = (HttpsURLConnection)(new URL(url)).openConnection();
                    } else {
                        conn = (HttpURLConnection)(new URL(url)).openConnection();
                    }
                } catch (MalformedURLException e) {
                    String errorMessage = e.getMessage();
                    AILog.d("MalformedURLException: message = " + errorMessage);
                    return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                } catch (IOException e) {
                    String errorMessage = e.getMessage();
                    AILog.d("IOException: message = " + errorMessage);
                    return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                } catch (Exception e) {
                    AILog.d("Exception: " + e.getClass().getName());
                    AILog.d("Exception: message = " + e.getMessage());
                }

                if (conn == null) {
                    AILog.e("connection is null");
                    return new DeliveryContainer(new AIAPIResponse().setError("connection is null"), callbackMethod);
                }

                AILog.d("connection url = " + conn.getURL());

                conn.setUseCaches(false);
                // Both values are 10000 ms, so connecting and each read give up after ten seconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    String errorMessage = e.getMessage();
                    AILog.e("ProtocolException: message = " + errorMessage);
                    return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                }

                // Custom headers are set after these two, and setRequestProperty replaces an
                // earlier value, so customHeaders can override Content-Type or User-Agent.
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("User-Agent", userAgent);

                if (customHeaders != null) {
                    Set<Map.Entry<String, String>> entrySet = customHeaders.entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                AILog.d("requestHeaders = " + conn.getRequestProperties());

                conn.setDoInput(true);
                // Output must be enabled before getOutputStream() can be used to write the body.
                conn.setDoOutput(true);

                try {
                    if (requestType == RequestType.Since20180515) {

                        // With no body nothing is written, and the POST goes out with an empty
                        // body.
                        if (requestBody != null) {
                            AILog.d("requestBody.length = " + requestBody.length);
                            byte[] gzipData = AIUtils.compressGzip(requestBody);
                            AILog.d("gzipData.length = " + gzipData.length);

                            conn.getOutputStream().write(gzipData);
                        }

                    } else {
                        PrintStream stream = new PrintStream(conn.getOutputStream());
                        stream.print(queryString);
                        // Closing the PrintStream flushes the query and closes the connection's
                        // output stream before the response is read.
                        stream.close();
                    }
                } catch (IOException e) {
                    AILog.d("doInput = " + conn.getDoInput());
                    AILog.d("doOutput = " + conn.getDoOutput());
                    String errorMessage = e.getMessage();
                    AILog.e("IOException: message = " + errorMessage);
                    return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                }

                int responseCode = 0;

                AILog.d("responseHeaders = " + conn.getHeaderFields());
                try {
                    // For statuses of 400 and above HttpURLConnection.getInputStream() throws, so
                    // such replies take the IOException path below with the status code logged and
                    // their body discarded.
                    responseCode = conn.getResponseCode();
                    AILog.d("responseCode = " + responseCode);
                    InputStreamReader stream = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    int i;
                    StringBuilder buf = new StringBuilder();
                    // Reads one decoded char at a time until read() returns -1 at end of stream.
                    while ((i = stream.read()) >= 0) {
                        char c = (char)i;
                        buf.append(c);
                    }
                    responseText = buf.toString();
                    AILog.d("responseText = " + responseText);
                } catch (IOException e) {
                    // Releases the connection before the error is delivered, as the success path
                    // does after reading.
                    conn.disconnect();
                    String errorMessage = e.getMessage();
                    AILog.e("IOException (" + e.getClass().getSimpleName() + "): HTTP Status Code " + responseCode);
                    AILog.d("IOException: message = " + errorMessage);
                    return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                }

                conn.disconnect();

                // Stays null unless parsing succeeds; setJsonObject ignores null, so the response
                // then keeps its empty default AIJSONObject.
                AIJSONObject jsonObject = null;

                switch (responseFormat) {
                    case Json:
                        AILog.d("response format: JSON");
                        AILog.d("json = " + responseText);
                        Object intermediateJsonObject = null;
                        try {
                            // Tries an object first and falls back to an array; if both fail,
                            // intermediateJsonObject stays null.
                            intermediateJsonObject = new JSONObject(responseText);
                        } catch (JSONException e) {
                            AILog.d("not match JSONObject");
                            try {
                                intermediateJsonObject = new JSONArray(responseText);
                            } catch (JSONException e1) {
                                AILog.d("not match JSONArray");
                            }
                        }

                        AILog.d("intermediateJsonObject = " + intermediateJsonObject);

                        if (intermediateJsonObject instanceof JSONArray) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.jsonToList((JSONArray)intermediateJsonObject));
                            } catch (JSONException e) {
                                String errorMessage = e.getMessage();
                                AILog.e("JSONException: message = " + errorMessage);
                                return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                            }
                        } else if (intermediateJsonObject instanceof JSONObject) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.objectToHashMap(AIUtils.jsonToMap((JSONObject)intermediateJsonObject)));
                            } catch (JSONException e) {
                                String errorMessage = e.getMessage();
                                AILog.e("JSONException: message = " + errorMessage);
                                return new DeliveryContainer(new AIAPIResponse().setError(errorMessage), callbackMethod);
                            }
                        } else {
                            // A body such as "42" or non-JSON text lands here; the request still
                            // counts as successful and only responseText carries the body.
                            AILog.d("JSON top-level support only array and object");
                        }

                        AILog.d("jsonObject = " + jsonObject);

                        break;
                    default:
                        AILog.d("response format: Plain Text");
                }

                // result is true whenever the body was read, whatever the format and even when the
                // body is not a JSON object or array.
                return new DeliveryContainer(new AIAPIResponse(true, responseText).setJsonObject(jsonObject), callbackMethod);
            }

            @Override
            protected void onPostExecute(DeliveryContainer container) {

                AILog.d("container = " + container);

                // A null container is logged and no callback runs.
                if (container == null) {
                    AILog.e("container is null");
                } else if (container.callback != null) {
                    AILog.d("invoke callback");
                    // Runs on the main thread; when callback is null the response is only logged.
                    container.callback.call(container.response);
                } else {
                    AILog.d("callback is null");
                }
            }
        }.execute();
    }

    @NonNull static AIAPIManager sharedInstance() {
        return instance;
    }

    /* --------------------------------------------------------------------
     * Methods
     * -------------------------------------------------------------------*/
    void up() {
        // Only logs the call.
        AILog.d("invoke");
    }

}
