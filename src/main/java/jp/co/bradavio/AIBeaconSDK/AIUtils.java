/*
 * Static helpers used across the SDK: normalizing, validating and deriving UUID strings, AES
 * string encryption with a key padded or cut to 16 bytes, gzip compression, lenient conversions
 * from Object or String to typed values with fallbacks, recursive JSON-to-Map/List conversion,
 * Android permission checks and requests, device identifiers, a Wi-Fi scan and stack-frame labels
 * for logs. The conversions are layered: the primitive objectToX and stringToX forms call the
 * boxed forms with a null fallback and apply their own default only when that yields null, and the
 * numeric objectToBoxedX forms hand String inputs on to stringToBoxedX. Shared state lives outside
 * the class, in the default SharedPreferences: the Wi-Fi MAC address is cached under
 * "wifiMacAddress" and the GCM registration ID under an AIDefines key. The GCM methods, and the
 * notification check on API 19 and later, read AIBeaconApplication.applicationContext, which must
 * be set before they run.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the single field is the log tag, so nothing is kept between calls in
 * the class itself and anything persistent goes to SharedPreferences.
 */
class AIUtils {
    /**
     * Simple class name, used as the prefix of every log line written here so the messages can be
     * filtered together.
     */
    private static final String TAG = AIUtils.class.getSimpleName();

    /**
     * UUIDの文字列を補正する（ハイフン抜けを補完するなど）
     *
     * @param uuidStr 補正したいUUID文字列
     * @return 補正されたUUID文字列
     */
    @NonNull
    public static String adjustUUID(String uuidStr) {
        // Only a bare 32-digit hex string is changed; hyphenated, wrong-length or non-hex input
        // comes back unchanged, and uuidStr must be non-null because the regex matcher rejects
        // null input with a NullPointerException.
        final String TAGMETHOD = TAG + "#adjustUUID";
        AIDefines.logD(TAGMETHOD + ": uuid = " + uuidStr);
        String uuid = uuidStr;

        // 32桁のハイフンなしの場合にハイフンを挿入
        String pattern = "^[0-9a-fA-F]{32}$";
        if (Pattern.matches(pattern, uuid)) {
            // Groups of 8, 4, 4, 4 and 12 digits cover all 32, so replaceFirst just joins them
            // with hyphens and keeps letter case, e.g. "0123456789abcdef0123456789ABCDEF" becomes
            // "01234567-89ab-cdef-0123-456789ABCDEF".
            Pattern ptn = Pattern.compile("^([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})$");
            uuid = ptn.matcher(uuid).replaceFirst("$1-$2-$3-$4-$5");

            AIDefines.logD(TAGMETHOD + ": adjusted UUID = " + uuid);
        } else {
            AIDefines.logD(TAGMETHOD + ": not need to adjust");
        }

        return uuid;
    }

    /**
     * キャスト(対象がキャストできるかをチェックがとれるように)
     *
     * @param obj 対象オブジェクト
     * @param clazz キャストしたいクラス(Xxx.class)
     * @return キャスト後のオブジェクト(キャスト不可の場合はnullを返却)
     */
    static<T> T cast(Object obj, Class<T> clazz) {
        // Yields null both for a null object and for an object of the wrong type, since
        // ClassCastException is caught and logged here instead of being thrown; requestPermission
        // relies on this to test whether a Context is an Activity.
        T castObj = null;

        if (obj != null) {
            try {
                castObj = clazz.cast(obj);
            } catch(ClassCastException e) {
                AIDefines.logE("exception: message = " + e.getMessage());
                e.printStackTrace();
            }
        }

        return castObj;
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param   context     コンテキスト
     * @param   permission  取得したいパーミッション
     * @return 必要な権限を許可されたかを返す
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Boolean checkPermission(Context context, String permission) {
        // Wraps the result in a Boolean that is never null: true only when the check returns
        // PERMISSION_GRANTED.
        return (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param context コンテキスト
     * @param permissions 取得したいパーミッションのアレイ
     * @return すべてのパーミッションが許可されたかを返す
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Boolean checkPermissions(Context context, String[] permissions) {
        // A null or empty list counts as not granted, so the result is false instead of the
        // vacuous true a plain loop would give.
        if (permissions == null || permissions.length == 0) return false;

        // すべてのパーミッションがOKなのかを確認
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (AIUtils.checkPermission(context, permission) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * RGBAカラーコード(0.0～1.0)からintカラーを取得
     *
     * @param r 赤(Red)
     * @param g 緑(Green)
     * @param b 青(Blue)
     * @param a 不透明度(Alpha)
     * @return color codeを返す
     */
    public static int colorByRgba(float r, float g, float b, float a) {
        // Each channel is scaled by 255 and truncated toward zero, so 1.0 gives 255 and 0.5 gives
        // 127 (127.5 cut); inputs are expected in 0.0 to 1.0, and alpha goes first because
        // Color.argb takes it first.
        return Color.argb((int)(255.0f * a), (int)(255.0f * r), (int)(255.0f * g), (int)(255.0f * b));
    }

    /**
     * バージョンを比較
     *
     * @param ver1 比較元バージョン
     * @param ver2 比較先バージョン
     * @return ver1 > ver2 : 1, ver1 == ver2 : 0, ver1 < ver2 : -1
     */
    public static int compareVersion(String ver1, String ver2) {
        int ret = 0;

        AIDefines.logD(TAG + "#compareVersion: ver1 = \"" + ver1 + "\", ver2 = \"" + ver2 + "\"");

        // With limit 0, split drops trailing empty strings, so "1.2." gives two parts; a null
        // version makes split throw.
        String[] ver1array = ver1.split("\\.", 0);
        String[] ver2array = ver2.split("\\.", 0);

        AIDefines.logD(TAG + "#compareVersion: ver1array = " + Arrays.toString(ver1array));
        AIDefines.logD(TAG + "#compareVersion: ver2array = " + Arrays.toString(ver2array));

        // The int literal 0 selects the int overload of stringToInt, so each part parses with
        // Integer.parseInt and falls back to 0 on failure.
        int ver1_major = (ver1array.length > 0) ? AIUtils.stringToInt(ver1array[0], 0) : 0;
        int ver2_major = (ver2array.length > 0) ? AIUtils.stringToInt(ver2array[0], 0) : 0;
        int ver1_minor = (ver1array.length > 1) ? AIUtils.stringToInt(ver1array[1], 0) : 0;
        int ver2_minor = (ver2array.length > 1) ? AIUtils.stringToInt(ver2array[1], 0) : 0;
        int ver1_rev = (ver1array.length > 2) ? AIUtils.stringToInt(ver1array[2], 0) : 0;
        int ver2_rev = (ver2array.length > 2) ? AIUtils.stringToInt(ver2array[2], 0) : 0;

        AIDefines.logD(TAG + "#compareVersion: ver1: major = " + ver1_major + ", minor = " + ver1_minor + ", rev = " + ver1_rev);
        AIDefines.logD(TAG + "#compareVersion: ver2: major = " + ver2_major + ", minor = " + ver2_minor + ", rev = " + ver2_rev);

        // Major decides first; minor is looked at only on a major tie and revision only on a minor
        // tie, which gives the 1, 0 or -1 result.
        if (ver1_major == ver2_major) {
            if (ver1_minor == ver2_minor) {
                if (ver1_rev == ver2_rev) {
                    ret = 0;
                } else {
                    ret = (ver1_rev > ver2_rev) ? 1 : -1;
                }
            } else {
                ret = (ver1_minor > ver2_minor) ? 1 : -1;
            }
        } else {
            ret = (ver1_major > ver2_major) ? 1 : -1;
        }

        // The description exists only for the debug log and has no effect on the result.
        String desc = "";
        if (ret == 0) {
            desc = "ver1 == ver2";
        } else if (ret == 1){
            desc = "ver1 > ver2";
        } else if (ret == -1) {
            desc = "ver1 < ver2";
        }
        AIDefines.logD(TAG + "#compareVersion: ret = " + ret + " (" + desc + ")");

        return ret;
    }

    /**
     * 文字列を復号
     * @param base64EncryptedString 対象文字列
     * @param aesKey 復号鍵
     * @return 復号された文字列
     */
    public static String decryptString(String base64EncryptedString, String aesKey) {
        // Returns "" when any caught exception occurs, so an empty result cannot be told apart
        // from an empty plaintext; callers must pass the same key string used by encryptString.
        String retStr = "";

        try {
            // 鍵を16バイトで生成
            byte[] keyBuffer = new byte[16];
            Arrays.fill(keyBuffer, (byte)0x00);

            byte[] keyBytes = aesKey.getBytes("UTF-8");
            for (int i = 0; i < keyBytes.length && i < keyBuffer.length; i++) {
                keyBuffer[i] = keyBytes[i];
            }

            SecretKeySpec secretKey = new SecretKeySpec(keyBuffer, "AES");

            byte[] base64EncryptedBytes = base64EncryptedString.getBytes("UTF-8");
            // Decodes with the same Base64.DEFAULT flag that encryptString encodes with, so the
            // two methods round-trip; malformed base64 makes Base64.decode throw
            // IllegalArgumentException, which is not among the caught types and reaches the
            // caller.
            byte[] encryptedBytes = Base64.decode(base64EncryptedBytes, Base64.DEFAULT);

            // The transformation must match the one in encryptString exactly; a wrong key usually
            // shows up as BadPaddingException when the padding is stripped, which is caught and
            // yields "".
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            retStr = new String(decryptedBytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        }

        return retStr;
    }

    /**
     * バイト列をgzipで圧縮
     *
     * @param data 対象バイト列
     * @return 圧縮されたバイト列
     */
    public static byte[] compressGzip(byte[] data) throws IOException {
        // close() must run before toByteArray(), because closing finishes the gzip stream and
        // writes its trailer; reading the buffer earlier would give incomplete data. IOException
        // passes to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    /**
     * doubleからlongに型変換
     *
     * @param value double値
     * @return long値
     */
    public static long doubleToLong(double value) {
        // longValue truncates toward zero like a cast: 2.9 gives 2, -2.9 gives -2, NaN gives 0,
        // and values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        return (new Double(value)).longValue();
    }

    /**
     * 文字列を暗号化
     * @param plainString 対象文字列
     * @param aesKey 暗号化鍵
     * @return 暗号化された文字列(base64エンコード)
     */
    public static String encryptString(String plainString, String aesKey) {
        // Returns "" when any caught exception occurs; the key is derived exactly as in
        // decryptString, which is what lets that method reverse this one.
        String retStr = "";

        try {
            // 鍵を16バイトで生成
            byte[] keyBuffer = new byte[16];
            Arrays.fill(keyBuffer, (byte)0x00);

            AIDefines.logD(TAG + ": keyBuffer = " + Arrays.toString(keyBuffer));

            // Same key rule as decryptString: UTF-8 key bytes copied into a zeroed 16-byte buffer,
            // padded or cut to 16.
            byte[] keyBytes = aesKey.getBytes("UTF-8");
            AIDefines.logD(TAG + ":  keyBytes = " + Arrays.toString(keyBuffer));
            for (int i = 0; i < keyBytes.length && i < keyBuffer.length; i++) {
                keyBuffer[i] = keyBytes[i];
            }

            SecretKeySpec secretKey = new SecretKeySpec(keyBuffer, "AES");

            // UTF-8 here pairs with the UTF-8 decode in decryptString, so non-ASCII text comes
            // back intact.
            byte[] plainBytes = plainString.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(plainBytes);
            // Base64.DEFAULT inserts line breaks, including one at the end, so the returned text
            // contains newlines; callers that compare or embed it must allow for them. The base64
            // text is pure ASCII, so the byte round trip through getBytes and UTF-8 leaves it
            // unchanged.
            byte[] base64encryptedBytes = Base64.encodeToString(encryptedBytes, Base64.DEFAULT).getBytes();
            retStr = new String(base64encryptedBytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            AIDefines.logE(TAG + ": encryptString: exception = " + e);
            e.printStackTrace();
        }

        return retStr;
    }

    /**
     * enum型値をint値に変換
     *
     * @param enumValue enum値
     * @return enum値に対応するint値
     */
    public static int enum2int(Enum enumValue) {
        // Returns the position of the constant in its enum declaration, so reordering or inserting
        // constants changes the numbers; int2enum is the inverse, and a null argument throws
        // NullPointerException.
        return enumValue.ordinal();
    }

    /**
     * 文字列からUUID形式の文字列を生成(MD5ハッシュを利用)
     *
     * @param originalStr 生成元文字列
     * @return UUID文字列
     */
    @NonNull
    public static String genAIBeaconDeviceUUID(String originalStr)
    {
        // Derives a deterministic UUID-shaped string: the same input always gives the same
        // 36-character result, and blank input gives "".
        final String TAGMETHOD = TAG + "#genAIBeaconDeviceUUID";

        String uuidStr = "";

        // 生成元がない場合はブレーク
        if (AIUtils.isEmpty(originalStr) == true) {
            AIDefines.logE(TAGMETHOD + ": origin is empty");
            return uuidStr;
        }

        try {
            // 文字列のMD5ハッシュ値を計算
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash, and the UUID, depend on
            // that charset for non-ASCII input.
            byte[] bytes = md.digest(originalStr.getBytes());

            // ハッシュ値の文字列を生成
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for(byte b: bytes) {
                // Masking with 0xFF keeps each value in 0..255, so every one of the 16 digest
                // bytes gives exactly two lowercase digits, 32 in all.
                String hex = String.format("%02x", (b & 0xFF));
                sb.append(hex);
            }

            // ハッシュ値文字列を逆順にする
            String md5HashStr = sb.reverse().toString();
            // MD5ハッシュ値文字列よりUUID文字列を生成
            sb = new StringBuilder(36);

            // 8-4-4-4-12
            sb.append(md5HashStr.substring(0, 8)).append('-');
            // The slices 0-8, 8-12, 12-16, 16-20 and 20-32 use all 32 digits, giving the
            // 8-4-4-4-12 layout that validateUUID accepts.
            sb.append(md5HashStr.substring(8, 12)).append('-');
            sb.append(md5HashStr.substring(12, 16)).append('-');
            sb.append(md5HashStr.substring(16, 20)).append('-');
            sb.append(md5HashStr.substring(20, 32));

            uuidStr = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            AIDefines.logE(TAGMETHOD + ": exception = " + e);
            e.printStackTrace();
        }

        return uuidStr;
    }

    /**
     * 広告IDを取得（非同期版）
     *
     * @param context コンテキスト
     * @param callback コールバック
     */
    public static void getAdId(Context context, final AITransactionAction callback)
    {
        // The lookup runs in doInBackground because AdvertisingIdClient.getAdvertisingIdInfo must
        // not be called on the main thread; the result is handed back in onPostExecute, which runs
        // on the main thread.
        AsyncTask<Context, Integer, String> task = new AsyncTask<Context, Integer, String>() {
            @Override
            protected String doInBackground(Context ...params) {
                String adId = "";
                boolean optout = false;

                Context context = params[0];

                // Any failure, such as Play services being unavailable, is logged and leaves adId
                // as "", so the callback still runs with an empty ID.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    adId = adInfo.getId();
                    // The limit-ad-tracking flag is only logged; the callback receives the ID
                    // alone.
                    optout = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    AIDefines.logE(TAG + ": getAdId: exception = " + e.getMessage());
                }

                AIDefines.logD(TAG + ": getAdId: adId = " + adId);
                AIDefines.logD(TAG + ": getAdId: optout = " + String.valueOf(optout));

                return adId;
            }
            @Override
            protected void onPostExecute(String adId) {
                AIDefines.logD("onPostExecute: adId = " + adId);
                // instanceof is false for null, so a null callback simply drops the result instead
                // of throwing.
                if (callback instanceof AITransactionAction) {
                    callback.perform(adId);
                }
            }
        };
        task.execute(context);
    }

    /**
     * 広告IDを取得（非同期版）
     *
     * @param context コンテキスト
     * @param callback コールバック
     */
    public static void getAdId(Context context, final AICallbacks.WithString callback)
    {
        // Adapter for the string callback type: it wraps the callback in an AITransactionAction
        // and casts the delivered Object back to String; a null callback is ignored.
        getAdId(context, new AITransactionAction() {
            @Override
            public void perform(Object adId) {
                if (callback != null) {
                    callback.call((String) adId);
                }
            }
        });
    }

    /**
     * Android IDを取得
     *
     * @param context コンテキスト
     * @param defaultValue 取得できなかった場合のデフォルト値
     * @return Android ID
     */
    public static String getAndroidId(Context context, String defaultValue)
    {
        // A null or blank ID (after trimming) is replaced by defaultValue.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return isEmpty(androidId) ? defaultValue : androidId;
    }

    /**
     * メソッド元情報を取得
     *
     * @return [ClassName#MethodName:LineNumber] のフォーマットの文字列を返す
     */
    static String getCallerMetaInfo()
    {
        // Builds a "Class#method:line" label such as "MainActivity#onCreate:42" for the frame at a
        // fixed depth of the current stack.
        String className = "[Unknown]";
        String methodName = "[Unknown]";
        int    lineNumber = 0;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The index counts frames from the top of the array returned by getStackTrace, which
        // begins with the stack-walking calls and this method; reaching this method through one
        // more helper call moves the chosen frame by one.
        final int STACKTRACE_INDEX = 4;
        if (stackTrace.length > STACKTRACE_INDEX) {
            StackTraceElement trace = stackTrace[STACKTRACE_INDEX];
            String[] classStrArray = trace.getClassName().split("\\.");
            // Only the last dotted segment is kept, so "a.b.Foo$1" becomes "Foo$1"; nested class
            // markers stay.
            className = (classStrArray.length > 0) ? classStrArray[classStrArray.length - 1] : className;
            methodName = trace.getMethodName();
            lineNumber = trace.getLineNumber();
        }

        StringBuilder info = new StringBuilder();
        info.append(className)
            .append("#").append(methodName)
            .append(":").append((lineNumber > 0) ? lineNumber : 0);
        return info.toString();
    }

    /**
     * HashMapの値を文字列で取得
     *
     * @param map 対象HashMap
     * @param key キー
     * @param defaultValue 取得できなかった場合のデフォルト値
     * @return 文字列
     */
    public static String getFromHashMap(Map<String, Object> map, String key, String defaultValue)
    {
        // Only a real String value is returned; a non-String such as Integer 5 yields
        // defaultValue, not "5". A null map throws NullPointerException.
        return objectToString(map.get(key), defaultValue);
    }

    /**
     * HashMapの値をint値で取得(Integerまたは数字文字列)
     *
     * @param map 対象HashMap
     * @param key キー
     * @param defaultValue 取得できなかった場合のデフォルト値
     * @return int値
     */
    public static int getIntFromHashMap(Map<String, Object> map, String key, int defaultValue)
    {
        // Accepts an Integer or a numeric String ("12" gives 12); Long, Double or "12.0" yield
        // defaultValue.
        return objectToInt(map.get(key), defaultValue);
    }

    /**
     * WifiのMacアドレスを取得
     *
     * @param context コンテキスト
     * @param withDelimiter 区切り文字「:」を含ませて取得するか
     */
    public static String getMacAddress(Context context) { return getMacAddress(context, true); }
    /**
     * Returns the cached address from preferences when present; otherwise it reads the interface
     * list, but only while Wi-Fi is enabled, and yields "" when Wi-Fi is off, no wlan0 or eth0
     * interface has an address, or enumeration fails.
     */
    public static String getMacAddress(Context context, boolean withDelimiter)
    {
        // Wifiアダプタにアクセスして、アサインしてあるMacアドレスを取得。
        // Wlan0よりMacアドレスが取得できなかった場合は、eth0より取得。

        String data = "";
        String interfaceName = "";
        String bin = "";

        boolean needSaveToLocal = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Once an address has been stored under this key it is returned on every later call, so
        // the interface lookup below runs only until the first success.
        String macAddress = pref.getString("wifiMacAddress", "");

        AIDefines.logD(TAG + ": getMacAddress: get from local: macAddress = " + macAddress);

        if (macAddress == "") {
            // WifiManagerよりWifiの有効状態を取得
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi disabled nothing is looked up and nothing is cached, so a later call with
            // Wi-Fi on can still fill the cache.
            boolean wifiIsEnabled = wifiManager.isWifiEnabled();

            AIDefines.logD(TAG + ": getMacAddress: isWifiEnabled = " + wifiIsEnabled);

            // Wifiが有効化されている場合のみ、下記の処理を実行する。
            if (wifiIsEnabled == true) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                        NetworkInterface intf = en.nextElement();
                        String name = intf.getName();

                        byte[] macBytes = intf.getHardwareAddress();

                        AIDefines.logD(TAG + ": getMacAddress: interfaceName = " + name + ", hardwareAddress = " + macBytes);

                        // Interfaces without a hardware address, such as loopback, return null
                        // here and are skipped; interfaces other than wlan0 and eth0 are ignored.
                        if (macBytes != null && (name.equals("wlan0") || name.equals("eth0"))) {
                            // One interface's address: wlan0's replaces an eth0 listed before it
                            macAddress = "";
                            bin = "";
                            for (int i = 0; i < macBytes.length; i++) {
                                // Kept with delimiters; they are left out below where not asked for.
                                macAddress += (macAddress == "") ? "" : ":";
                                // %02X on a Byte prints the unsigned value, so a negative byte
                                // such as -86 gives "AA"; the result reads like
                                // "AA:BB:CC:DD:EE:FF".
                                macAddress += String.format("%02X", macBytes[i]);
                                bin += Integer.toBinaryString(macBytes[i]);
                            }
                            data = intf.getDisplayName();
                            interfaceName = name;

                            // 見つかったら「wlan0」のものを使いたので抜ける
                            if (interfaceName.equals("wlan0")) break;
                        }
                    }

                    AIDefines.logD(TAG + ": getMacAddress: name = " + data + " (" + interfaceName + ")" +
                            ", macAddress = " + macAddress +
                            ", bin = " + bin);

                    // MacAddressが取得できたら、ローカルに保存しておく
                    if (macAddress != "") {
                        // commit() writes synchronously on the calling thread before returning, so
                        // the next call sees the cached value.
                        pref.edit().putString("wifiMacAddress", macAddress).commit();
                    }

                } catch (SocketException ex) {
                    AIDefines.logE(TAG + ": getMacAddress: exception = " + ex);
                }
            }

        }
        // Stripping happens on the way out, so cached and fresh values are treated alike:
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        if (withDelimiter == false) {
            AIDefines.logD(TAG + ": getMacAddress: omit delimiter");
            macAddress = macAddress.replaceAll(":", "");
        }

        AIDefines.logD(TAG + ": getMacAddress: macAddress = " + macAddress);

        return macAddress;
    }

    /**
     * メソッド情報を取得
     */
    static String getMetaInfo() {
        // Same frame lookup and "Class#method:line" format as getCallerMetaInfo, with the fixed
        // index counted the same way from the top of the stack.
        String className = "[Unknown]";
        String methodName = "[Unknown]";
        int    lineNumber = 0;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int STACKTRACE_INDEX = 4;
        if (stackTrace.length > STACKTRACE_INDEX) {
            StackTraceElement trace = stackTrace[STACKTRACE_INDEX];
            String[] classStrArray = trace.getClassName().split("\\.");
            className = (classStrArray.length > 0) ? classStrArray[classStrArray.length - 1] : className;
            methodName = trace.getMethodName();
            lineNumber = trace.getLineNumber();
        }

        StringBuilder info = new StringBuilder();
        info.append(className)
                .append("#").append(methodName)
                .append(":").append((lineNumber > 0) ? lineNumber : 0);
        return info.toString();
    }

    /**
     * プッシュ通知の有効状態を取得。
     * @return プッシュ通知がOnの場合はtrue、Offの場合はfalse(判定できない場合はtrue)
     */
    static boolean getPushNotificationEnabled()
    {
        // Returns false only when API 19 or later reports notifications disabled; a missing
        // application context or an older API level gives true, so a true result does not prove
        // notifications are on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = AIBeaconApplication.applicationContext;
            if (context != null) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
            AIDefines.logE("ApplicationContext is null");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AIDefines.logD("No public API in API level 16-18. Always returns true.");
        } else {
            AIDefines.logD("No notification setting function in API level 15 or less. Always returns true.");
        }

        return true;
    }

    /**
     * 登録済みのGCM登録済み情報を取得。
     * @return すでに登録済みの情報がある場合はRegistrationIdが、ない場合はnullが入る。
     */
    static String getRegisteredGcmRegistrationId()
    {
        // Reads the value stored by setRegisteredGcmRegistrationId; null means nothing has been
        // stored yet, and AIBeaconApplication.applicationContext must already be set.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIBeaconApplication.applicationContext);
        String registrationId = pref.getString(AIDefines.kRegisteredGcmRegistrationIdStoreKey, null);

        if (registrationId == null) {
            AIDefines.logD("registrationId is null");
        }
        AIDefines.logD("registrationId = " + registrationId);

        return registrationId;
    }

    /**
     * Unix時間を取得
     * @return Unix時間を返す
     */
    public static long getUnixTime()
    {
    	final long EPOCHTIME_MILLI = 1000L;
    	// Integer division drops the milliseconds, so 12345 ms gives 12 seconds.
    	return (System.currentTimeMillis() / EPOCHTIME_MILLI);
    }

    /**
     * intからenum型値に変換
     *
     * @param clazz enumクラス(xxx.class)
     * @param enumIntValue int値
     * @return int値に対応するenum値
     */
    public static <E extends Enum<E>> E int2enum(Class<E> clazz, int enumIntValue) {
        // Looks the constant up by ordinal, the inverse of enum2int; an index below 0 or at or
        // above the number of constants throws ArrayIndexOutOfBoundsException.
        return clazz.getEnumConstants()[enumIntValue];
    }

    /**
     * int値を16進数に2桁で変換
     *
     * @param value int値
     * @return 16進数に2桁で変換された文字列
     */
    public static String int2twoDigitHex(int value)
    {
        char[] hex = new char[2];
        // Only the low 8 bits are used: 10 gives "0A", 255 gives "FF", 256 gives "00", and -1
        // gives "FF" because each nibble is masked after the shift.
        hex[0] = Character.forDigit((value >> 4) & 0x0F, 16);
        hex[1] = Character.forDigit(value & 0x0F, 16);
        // Character.forDigit returns lowercase letters, so the result is upper-cased to produce
        // digits like "AB".
        return (new String(hex)).toUpperCase();
    }

    /**
     * 文字列が空文字かを判定
     *
     * @param str 判定文字列
     * @return 空文字 : true, その他(文字有り) : false
     */
    public static boolean isEmpty(String str) {
        // Trims by default, so "   " counts as empty.
        return isEmpty(str, true);
    }

    /**
     * 文字列が空文字かを判定
     *
     * @param str 判定文字列
     * @param trim 前後の空白文字を除去して判定する
     * @return 空文字 : true, その他(文字有り) : false
     */
    public static boolean isEmpty(String str, boolean trim) {
        // null is always empty; with trim false, "  " is not empty, while with trim true it is.
        if (str == null || (trim ? str.trim() : str).length() == 0) return true;
        else return false;
    }

    /**
     * jsonをListに変換
     *
     * @param array json array
     * @return List型変数
     */
    public static List jsonToList(JSONArray array) throws JSONException {
        // Converts recursively together with jsonToMap: JSONObject.NULL becomes Java null, nested
        // arrays become Lists and nested objects become Maps, while other values stay as org.json
        // returned them.
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // The NULL sentinel is replaced first; since it is neither a JSONArray nor a
            // JSONObject, the checks below then leave the null as it is.
            if(value == JSONObject.NULL) {
                value = null;
            }
            if(value instanceof JSONArray) {
                value = jsonToList((JSONArray)value);
            }
            else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * jsonをMapに変換
     *
     * @param object json object
     * @return HashMap型変数
     */
    public static Map jsonToMap(JSONObject object) throws JSONException {
        // Key order from the JSON is not kept because entries go into a HashMap; values follow the
        // same rules as in jsonToList.
        Map map = new HashMap();
        if(object != JSONObject.NULL) {
            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if(value == JSONObject.NULL) {
                    value = null;
                }
                if(value instanceof JSONArray) {
                    value = jsonToList((JSONArray)value);
                }
                else if(value instanceof JSONObject) {
                    value = jsonToMap((JSONObject)value);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Objectの型を強制的にHashMapにキャスト
     *
     * @param obj キャスト元
     * @return キャスト後HashMap型変数(キャストできない場合は空のHashMap)
     */
    public static HashMap<String, Object> obj2HashMap(Object obj) {
        // A HashMap argument is returned as the same instance, so changes by the caller affect the
        // original; anything else, including other Map types that are not HashMaps, gives a new
        // empty map. Key and value types are not checked.
        HashMap<String, Object> hashmap = new HashMap<>();

        if (obj instanceof HashMap) {
            hashmap = (HashMap<String, Object>)obj;
        }

        return hashmap;
    }

    /**
     * objectをBitmapに型変換
     *
     * @param obj
     *            変換元Object型
     * @return Bitmap型
     */
    @Nullable
    public static Bitmap objectToBitmap(@Nullable Object obj)
    {
        return objectToBitmap(obj, null);
    }

    /**
     * objectをBitmapに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Bitmap型
     */
    @Nullable
    public static Bitmap objectToBitmap(@Nullable Object obj, @Nullable Bitmap defaultValue)
    {
        // Only an object that already is a Bitmap is returned; nothing is decoded from bytes or
        // strings, and any other input gives defaultValue.
        Bitmap ret = null;

        if (obj instanceof Bitmap) {
            ret = (Bitmap)obj;
        }

        return (ret != null) ? ret : defaultValue;
    }

    /**
     * objectをbooleanに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return boolean型
     */
    public static boolean objectToBoolean(@Nullable Object obj, boolean defaultValue)
    {
        // Only a real Boolean counts; a String such as "true" yields defaultValue. The boxed call
        // gets a null fallback so the primitive default can be applied here.
        boolean ret = defaultValue;
        Boolean bRet = objectToBoxedBoolean(obj, null);

        if (bRet != null) {
            ret = bRet.booleanValue();

        }

        return ret;
    }

    /**
     * objectをBooleanに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Boolean型
     */
    @Nullable
    public static Boolean objectToBoxedBoolean(@Nullable Object obj, @Nullable Boolean defaultValue)
    {
        Boolean boxedBool = null;

        // Unlike the numeric conversions, Strings are not parsed here.
        if (obj instanceof Boolean) {
            boxedBool = (Boolean)obj;
        }

        return (boxedBool != null) ? boxedBool : defaultValue;
    }

    /**
     * objectをdoubleに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Double型
     */
    @Nullable
    public static Double objectToBoxedDouble(@Nullable Object obj, @Nullable Double defaultValue)
    {
        Double boxedDouble = null;

        // Accepts a Double or a parseable String ("1e3" gives 1000.0); an Integer or Float is not
        // widened and yields defaultValue.
        if (obj instanceof Double) {
            boxedDouble = (Double)obj;
        } else if (obj instanceof String) {
            boxedDouble = stringToBoxedDouble((String)obj, defaultValue);
        }

        return (boxedDouble != null) ? boxedDouble : defaultValue;
    }

    /**
     * objectをIntegerに型変換
     *
     * @param obj
     *            変換元Object型
     * @return Integer型
     */
    @Nullable
    public static Integer objectToBoxedInt(@Nullable Object obj)
    {
        return objectToBoxedInt(obj, null);
    }

    /**
     * objectをIntegerに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Integer型
     */
    @Nullable
    public static Integer objectToBoxedInt(@Nullable Object obj, @Nullable Integer defaultValue)
    {
        Integer boxedInt = null;

        // Accepts an Integer or a String that Integer.parseInt accepts ("007" gives 7); a Long
        // such as 5L, or " 7" with spaces, yields defaultValue.
        if (obj instanceof Integer) {
            boxedInt = (Integer)obj;
        } else if (obj instanceof String) {
            boxedInt = stringToBoxedInt((String)obj, defaultValue);
        }

        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    /**
     * objectをLongに型変換
     *
     * @param obj
     *          変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Long型
     */
    @Nullable
    public static Long objectToBoxedLong(@Nullable Object obj, @Nullable Long defaultValue)
    {
        Long boxedLong = null;

        // Accepts a Long or a String that Long.parseLong accepts; an Integer is not widened and
        // yields defaultValue.
        if (obj instanceof Long) {
            boxedLong = (Long)obj;
        } else if (obj instanceof String) {
            boxedLong = stringToBoxedLong((String)obj, defaultValue);
        }

        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * objectをdoubleに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return double型
     */
    public static double objectToDouble(@Nullable Object obj, double defaultValue)
    {
        // Despite its name the local holds a Double; it is unboxed, or defaultValue is used when
        // the conversion gave null.
        Double boxedInt = objectToBoxedDouble(obj, null);

        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    /**
     * Objectの型を強制的にHashMapにキャスト
     *
     * @param obj キャスト対象Objectクラス
     * @return キャスト後オブジェクト(null格納)
     */
    public static <T> T objectToHashMap(Object obj) {
        // Passes null as the default, so a non-HashMap gives null.
        return objectToHashMap(obj, null);
    }

    /**
     * Objectの型を強制的にHashMapにキャスト
     *
     * @param obj キャスト対象Objectクラス
     * @param defaultValue デフォルト値
     * @return キャスト後オブジェクト(null格納)
     */
    public static <T> T objectToHashMap(Object obj, HashMap defaultValue) {
        // Returns obj when it is a HashMap, else defaultValue, cast to whatever T the caller
        // assigns; no check happens here, so a wrong T surfaces as ClassCastException at the
        // caller's assignment.
        HashMap hashmap = defaultValue;

        if (obj instanceof HashMap) {
            hashmap = (HashMap)obj;
        }

        return uncheckedCast(hashmap);
    }

    /**
     * objectをintに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return int型
     */
    public static int objectToInt(@Nullable Object obj, int defaultValue)
    {
        // A null from the boxed conversion means the value was missing or not convertible, so the
        // primitive default is used.
        Integer boxedInt = objectToBoxedInt(obj, null);
        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    /**
     * Objectの型を強制的にListにキャスト
     *
     * @param obj キャスト対象Objectクラス
     * @return キャスト後オブジェクト(null格納)
     */
    public static <T> T objectToList(Object obj) {
        // Passes null as the default, so a non-List gives null.
        return objectToList(obj, null);
    }

    /**
     * Objectの型を強制的にListにキャスト
     *
     * @param obj キャスト対象Objectクラス
     * @param defaultValue デフォルト値
     * @return キャスト後オブジェクト(null格納)
     */
    public static <T> T objectToList(Object obj, List defaultValue) {
        // Returns obj when it is any List, else defaultValue, with the same unchecked cast to T as
        // objectToHashMap.
        List list = defaultValue;

        if (obj instanceof List) {
            list = (List)obj;
        }

        return uncheckedCast(list);
    }

    /**
     * objectをLongに型変換
     *
     * @param obj
     *          変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return Long型
     */
    public static long objectToLong(@Nullable Object obj, long defaultValue)
    {
        // Same null-then-default rule as objectToInt, for long values.
        Long boxedLong = objectToBoxedLong(obj, null);
        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * objectをStringに型変換
     *
     * @param obj
     *            変換元Object型
     * @return String型
     */
    @Nullable
    public static String objectToString(@Nullable Object obj)
    {
        return objectToString(obj, null);
    }

    /**
     * objectをStringに型変換
     *
     * @param obj
     *            変換元Object型
     * @param defaultValue
     *            変換できなかった場合のデフォルト値
     * @return String型
     */
    @Nullable
    public static String objectToString(@Nullable Object obj, @Nullable String defaultValue)
    {
        // No toString conversion is done: only a String is returned, and an Integer or any other
        // type yields defaultValue.
        String ret = null;

        if (obj instanceof String) {
            ret = (String)obj;
        }

        return (ret != null) ? ret : defaultValue;
    }

    /**
     * Bundleクラスに値を格納
     *
     * @param bundle Bundleクラス対象
     * @param key 格納定数キー
     * @param value 格納したい値
     */
    public static void putToBundle(Bundle bundle, String key, Object value)
    {
        // A null value stores nothing, so an entry already in the Bundle under that key stays; a
        // null bundle throws only when value is non-null.
        if (value != null) {
            String valueClass = value.getClass().getSimpleName();
            AIDefines.logD(TAG + "#putToBundle: key = " + key + ", value = " + value + " (" + valueClass + ")");

            // Only String and Integer are stored; any other type, such as Long or Boolean, is
            // logged and then dropped without a message.
            if (value instanceof String) {
                bundle.putString(key, value.toString());
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            }
        }
        else {
            AIDefines.logD(TAG + "#putToBundle: value = " + value);
        }
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param activityContext アクティビティコンテキスト
     * @param requestCode リクエストコード
     * @return 必要な権限を許可されたかを返す
     */
    public static Boolean requestPermission(Context activityContext, int requestCode)
    {
        // The permission set comes from AIBeaconRequiredPermissions for this request code, and the
        // same code is passed on so the Activity's result callback can match the request.
        String[] permissions = AIBeaconRequiredPermissions.get(requestCode);
        return requestPermission(activityContext, permissions, requestCode);
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param activityContext アクティビティコンテキスト
     * @param permission 取得したいパーミッション
     * @param requestCode リクエストコード
     * @return 必要な権限を許可されたかを返す
     */
    public static Boolean requestPermission(Context activityContext, String permission, int requestCode)
    {
        // Wraps the single permission in an array and passes no rationale title or message.
        return requestPermission(activityContext, new String[] {permission}, requestCode, null, null);
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param activityContext アクティビティコンテキスト
     * @param permissions 取得したいパーミッションのアレイ
     * @param requestCode リクエストコード
     * @return 必要な権限を許可されたかを返す
     */
    public static Boolean requestPermission(Context activityContext, String[] permissions, int requestCode)
    {
        return requestPermission(activityContext, permissions, requestCode, null, null);
    }

    /**
     * セルフパーミッションを取得(ユーザの許可が得られているかを判別)
     *
     * @param activityContext アクティビティコンテキスト
     * @param permissions 取得したいパーミッションのアレイ
     * @param requestCode リクエストコード
     * @param title 権限の理由タイトル
     * @param message 権限の理由メッセージ
     * @return 必要な権限を許可されたかを返す
     */
    public static Boolean requestPermission(Context activityContext, String[] permissions, int requestCode, String title, String message)
    {
        // Returns true only when every permission is already granted, including for an empty
        // array; otherwise it returns false at once, and the user's answer arrives later through
        // the Activity callback, not through this return value. title and message are only logged,
        // and a null array throws at permissions.length.
        AIDefines.logD("activityContext = " + activityContext);
        AIDefines.logD("permissions = " + Arrays.toString(permissions));
        AIDefines.logD("requestCode = " + requestCode);
        AIDefines.logD("title = " + title);
        AIDefines.logD("message = " + message);

        int len = permissions.length;
        AIDefines.logD("permissions.length = " + len);

        boolean ret = true;

        // すべてのパーミッションがOKなのかを確認
        // 拒否されたパーミッションのみを抽出し、配列に格納
        ArrayList<String> deniedList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            final String permission = permissions[i];
            if (AIUtils.checkPermission(activityContext, permission) == false) {
                deniedList.add(permission);
            }
        }

        // Only denied permissions are requested, so already granted ones are not asked again.
        String[] deniedPermissions = new String[deniedList.size()];
        deniedList.toArray(deniedPermissions);

        len = deniedPermissions.length;
        AIDefines.logD("deniedPermissions.length = " + len);

        // ひとつでも許可されていない場合
        if (len > 0) {
            // 権限取得の状況とセルフ権限画面の表示
            Activity activity = AIUtils.cast(activityContext, Activity.class);
            AIDefines.logD("activity = " + activity);
            if (activity != null) {
                AIDefines.logD("deniedPermissions = " + Arrays.toString(deniedPermissions));
                ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
            }
            else {
                AIDefines.logE("activity is null");
            }

            ret = false;
        }
        else {
            AIDefines.logD("all permissions granted");
        }

        return ret;
    }

    /**
     * Wifiスキャンを実行して、WifiList情報を取得
     *
     * @param context コンテキスト
     * @return ScanResultのリスト
     */
    @Nullable
    static List<ScanResult> scanWifi(@NonNull Context context)
    {
        // 位置情報許可を得ているのかを確認
        // ※ Android6.0より、ACCESS_COARSE_LOCATIONまたはACCESS_FINE_LOCATION 権限が必要。
        //    無い場合、下記例外が発生する
        //      java.lang.SecurityException: NlpWifiProvider:Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get scan results
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, either location permission is enough; without both, the method returns
            // null before touching WifiManager.
            if (checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == false &&
                checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == false) {
                AIDefines.logW("Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
                return null;
            }
        }

        List<ScanResult> scanResultList = null;

        // WifiManagerを取得
        WifiManager wifiManager = null;
        try {
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Null is returned for a missing service or a ClassCastException, so callers must
            // handle null as well as an empty list.
            if (wifiManager == null) {
                AIDefines.logE("wifiManager is null");
                return null;
            }
        } catch (ClassCastException e) {
            AIDefines.logE("ClassCastException: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        // Wifiが有効化されている場合のみ、下記の処理を実行する。
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiManager.startScan();
            // startScan only starts an asynchronous scan, so getScanResults returns the latest
            // results the system already holds, which may be from an earlier scan.
            scanResultList = wifiManager.getScanResults();
        }

        return scanResultList;
    }

    /**
     * GCM登録IDをローカルに保存
     *
     * @param registrationId 登録IDを保存
     */
    static void setRegisteredGcmRegistrationId(String registrationId)
    {
        AIDefines.logD("registrationId = " + registrationId);

        // A null ID is ignored, so this method cannot clear a stored ID; commit() writes
        // synchronously, and AIBeaconApplication.applicationContext must be set.
        if (registrationId != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIBeaconApplication.applicationContext);
            pref.edit().putString(AIDefines.kRegisteredGcmRegistrationIdStoreKey, registrationId).commit();
        }
    }

    /**
     * Double文字列をDouble型に変換
     *
     * @param strDoubleValue Double文字列
     * @param defaultValue デフォルト値
     * @return Doubleクラス(文字列がdoubleでないとnulが格納される)
     */
    @Nullable
    public static Double stringToBoxedDouble(@Nullable String strDoubleValue, @Nullable Double defaultValue)
    {
        Double boxedDouble = null;
        if (strDoubleValue != null) {
            try {
                // Double.parseDouble ignores leading and trailing whitespace and accepts forms
                // like "NaN" and "1e3", so " 1.5 " gives 1.5; other text is logged and
                // defaultValue is returned.
                boxedDouble = Double.parseDouble(strDoubleValue);
            } catch (NumberFormatException e) {
                AIDefines.logE("NumberFormatException: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return (boxedDouble != null) ? boxedDouble : defaultValue;
    }

    /**
     * 数字文字列をInteger型に変換
     *
     * @param strIntValue 数字文字列
     * @return Integerクラス(文字列が数字でないとNULLが格納される)
     */
    @Nullable
    public static Integer stringToBoxedInt(@Nullable String strIntValue)
    {
        // Passes null as the default, so an unparsable string gives null.
        return stringToBoxedInt(strIntValue, null);
    }

    /**
     * 数字文字列をInteger型に変換
     *
     * @param strIntValue 数字文字列
     * @param defaultValue デフォルト数字
     * @return Integerクラス(文字列が数字でないとデフォルト数字が格納される)
     */
    @Nullable
    public static Integer stringToBoxedInt(@Nullable String strIntValue, @Nullable Integer defaultValue)
    {
        Integer boxedInt = null;
        if (strIntValue != null) {
            try {
                // Integer.parseInt accepts an optional sign but no spaces or decimals: "+5" gives
                // 5, while "5.0", " 5" or "2147483648" (beyond int range) throw and yield
                // defaultValue.
                boxedInt = Integer.parseInt(strIntValue);
            } catch (NumberFormatException e) {
                AIDefines.logE("NumberFormatException: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    /**
     * 数字文字列をLong型に変換
     *
     * @param strLongValue 数字文字列
     * @param defaultValue デフォルト数字
     * @return Longクラス(文字列が数字でないとNULLが格納される)
     */
    @Nullable
    public static Long stringToBoxedLong(@Nullable String strLongValue, @Nullable Long defaultValue)
    {
        Long boxedLong = null;
        if (strLongValue != null) {
            try {
                	// Same rules as Integer.parseInt but with the long range, so "2147483648"
                	// parses here.
                	boxedLong = Long.parseLong(strLongValue);
            } catch (NumberFormatException e) {
                AIDefines.logE("NumberFormatException: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * Double文字列をdouble型に変換
     *
     * @param strDoubleValue Double文字列
     * @param defaultValue デフォルトのdouble値
     * @return double値(文字列がdoubleでないとdefaultValueが返される)
     */
    public static double stringToDouble(@Nullable String strDoubleValue, double defaultValue)
    {
        // Unboxes the parsed value, or returns defaultValue when the string was null or not a
        // number.
        Double boxedDouble = stringToBoxedDouble(strDoubleValue, null);
        return (boxedDouble != null) ? boxedDouble : defaultValue;
    }

    /**
     * 数字文字列をint型に変換
     *
     * @param strIntValue 数字文字列
     * @param defaultValue デフォルトのint値
     * @return int値(文字列が数字でないとdefaultValueが返される)
     */
    public static int stringToInt(@Nullable String strIntValue, int defaultValue)
    {
        // Chosen when defaultValue is an int, as compareVersion does by passing 0.
        Integer boxedInt = stringToBoxedInt(strIntValue, null);
        return (boxedInt != null) ? boxedInt : defaultValue;
    }

    /**
     * 数字文字列をLong型に変換
     *
     * @param strLongValue 数字文字列
     * @param defaultValue デフォルトのLong値
     * @return long値(文字列が数字でないとdefaultValueが返される)
     */
    public static long stringToInt(@Nullable String strLongValue, long defaultValue)
    {
        // Overload chosen when defaultValue is a long, e.g. stringToInt(s, 0L); it parses with
        // Long.parseLong and returns a long.
        Long boxedLong = stringToBoxedLong(strLongValue, null);
        return (boxedLong != null) ? boxedLong : defaultValue;
    }

    /**
     * 型キャスト(例外エラーは発生するので注意)
     *
     * @param obj キャストしたい変数
     */
    @SuppressWarnings("unchecked")
    static <T> T uncheckedCast(Object obj) throws ClassCastException
    {
        // The cast is erased at run time, so nothing is checked here; a type mismatch throws
        // ClassCastException where the caller uses or assigns the result.
        return (T)obj;
    }

    /**
     * UUID形式の文字列を検証
     *
     * @param beaconUUIDstr UUID文字列
     * @return OK : true, NG : false
     */
    public static boolean validateUUID(String beaconUUIDstr)
    {
        // Accepts the bare 32-digit form and the 8-4-4-4-12 hyphenated form in either letter case;
        // braces, spaces or other lengths are rejected, and null input throws NullPointerException
        // in Pattern.matches.
        final String TAGMETHOD = TAG + "#validateUUID";
        AIDefines.logD(TAGMETHOD + ": uuid = " + beaconUUIDstr);

        boolean ret = false;

        // ハイフンなし
        if (Pattern.matches("^[0-9a-fA-F]{32}$", beaconUUIDstr)) {
            ret = true;
            AIDefines.logD(TAGMETHOD + ": valid UUID");
        }
        // ハイフン付き
        else if (Pattern.matches("^[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}$", beaconUUIDstr)) {
            ret = true;
            AIDefines.logD(TAGMETHOD + ": valid UUID");
        }
        else {
            AIDefines.logE(TAGMETHOD + ": invalid UUID");
        }

        return ret;
    }
}
