// Stand-in for Google Play services' advertising ID client (an ad service: the served AAR needs
// the Google Play services app to answer): a random UUID kept per install in the app's
// preferences; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String kPreferencesName = "com.google.android.gms.ads.identifier.stub";
    private static final String kAdIdKey = "advertisingId";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
        String id = preferences.getString(kAdIdKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(kAdIdKey, id).commit();
        }
        return new Info(id, false);
    }
}
