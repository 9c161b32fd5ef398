// Stand-in for Google Play services' instance ID (play-services-iid is not served): the token is
// made from the sender ID and an ID kept per install in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String kPreferencesName = "com.google.android.gms.iid.stub";
    private static final String kInstanceIdKey = "instanceId";

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String instanceId = preferences.getString(kInstanceIdKey, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            preferences.edit().putString(kInstanceIdKey, instanceId).commit();
        }
        return instanceId + ":" + scope + ":" + authorizedEntity;
    }
}
