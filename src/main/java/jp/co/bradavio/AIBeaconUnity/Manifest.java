/*
 * Holds a custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.bradavio.AIBeaconUnity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.ponos.jaguar.permission.C2D_MESSAGE";
    }
}
