/*
 * Maps a request code to the location permissions it needs and checks that a given permission
 * array includes all of them.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.Arrays;

final class AIBeaconRequiredPermissions {
    static boolean contains(int requestCode, String[] grantedPermissions) {
        boolean retValue = true;
        String[] requiredPermissions = get(requestCode);
        // Code 0 needs coarse location and code 1 fine location; any other code yields an empty
        // array, so contains returns true. Example: code 1 with only COARSE in the array returns
        // false.
        for (String permission : requiredPermissions) {
            if (!Arrays.asList(grantedPermissions).contains(permission)) {
                retValue = false;
                break;
            }
        }
        return retValue;
    }

    static String[] get(int requestCode) {
        switch (requestCode) {
            case 0:
                return new String[] {
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                };
            case 1:
                return new String[] {
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                };
            default:
                return new String[] {};
        }
    }
}
