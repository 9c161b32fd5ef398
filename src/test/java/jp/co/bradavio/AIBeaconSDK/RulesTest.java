/*
 * Checks the static helpers on fixed inputs, without the AIBeaconTestSupport base the other tests
 * use. Each test calls AIUtils, AIDatabaseHelper or AIBeaconManager directly and compares the
 * result with a hand-worked value, so a changed rule shows up as a single failed assertion.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: encryption, versions, UUIDs, conversions, permissions, proximity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void encryptionRoundTripsAndKeysAreCutToSixteenBytes() {
        // The text mixes JSON quotes with multi-byte characters, so the round trip must keep both
        // intact.
        String plain = "{\"appId\":\"demo-app\",\"data\":\"日本語\"}";
        String encrypted = AIUtils.encryptString(plain, "ENCRYPTION_KEY_PLACEHOLDER");
        assertNotEquals(plain, encrypted);
        assertEquals(plain, AIUtils.decryptString(encrypted, "ENCRYPTION_KEY_PLACEHOLDER"));
        // Only the first 16 bytes of a longer key count; a shorter key is padded with zeros.
        assertEquals(plain, AIUtils.decryptString(encrypted, "ENCRYPTION_KEY_P"));
        // An eight-character key is the padded case: it encrypts and decrypts with itself.
        assertEquals(plain, AIUtils.decryptString(AIUtils.encryptString(plain, "xxxxxxxx"), "xxxxxxxx"));
        // Decrypting with a different sixteen-character key returns an empty string rather than
        // the plain text.
        assertEquals("", AIUtils.decryptString(encrypted, "YOUR_ENCRYPT_KEY"));
    }

    @Test
    public void versionsCompareByMajorMinorAndRevision() {
        assertEquals(0, AIUtils.compareVersion("1.4.1", "1.4.1"));
        assertEquals(1, AIUtils.compareVersion("1.4.1", "1.4.0"));
        // A missing revision compares as lower, so 1.4 is below 1.4.1.
        assertEquals(-1, AIUtils.compareVersion("1.4", "1.4.1"));
        // Parts are compared as numbers: 10 beats 9, although the text "10" sorts before "9".
        assertEquals(1, AIUtils.compareVersion("1.10.0", "1.9.9"));
        // The major part decides first, so 1.4.1 is below 2 even though 2 has no minor part.
        assertEquals(-1, AIUtils.compareVersion("1.4.1", "2"));
    }

    @Test
    public void uuidsAreValidatedAdjustedAndGenerated() {
        assertTrue(AIUtils.validateUUID("5f2b4c1e-8d3a-4e6b-9c7f-0a1b2c3d4e5f"));
        // Hyphens and letter case do not matter: 32 hex digits without hyphens pass.
        assertTrue(AIUtils.validateUUID("5F2B4C1E8D3A4E6B9C7F0A1B2C3D4E5F"));
        // The last group has only 11 digits, one short, so validation fails.
        assertFalse(AIUtils.validateUUID("5f2b4c1e-8d3a-4e6b-9c7f-0a1b2c3d4e5"));
        assertFalse(AIUtils.validateUUID("0"));
        // adjustUUID inserts hyphens into 32 digits, keeping their case; input it cannot read
        // comes back unchanged.
        assertEquals("5F2B4C1E-8D3A-4E6B-9C7F-0A1B2C3D4E5F", AIUtils.adjustUUID("5F2B4C1E8D3A4E6B9C7F0A1B2C3D4E5F"));
        assertEquals("not-a-uuid", AIUtils.adjustUUID("not-a-uuid"));
        // The MD5 of "abc" (900150983cd24fb0d6963f7d28e17f72), reversed, in 8-4-4-4-12 groups.
        assertEquals("27f71e82-d7f3-696d-0bf4-2dc389051009", AIUtils.genAIBeaconDeviceUUID("abc"));
        assertEquals("", AIUtils.genAIBeaconDeviceUUID(" "));
    }

    @Test
    public void conversionsFallBackToTheirDefaults() {
        assertEquals(12, AIUtils.objectToInt("12", 0));
        // An Integer and a numeric string both convert, but the Long 12L falls back to the default
        // 7.
        assertEquals(12, AIUtils.objectToInt(12, 0));
        assertEquals(7, AIUtils.objectToInt("twelve", 7));
        assertEquals(7, AIUtils.objectToInt(12L, 7));
        assertEquals(30L, AIUtils.objectToLong("30", 0L));
        // stringToInt returns a long, so 3000000000, which is beyond int range, survives.
        assertEquals(3000000000L, AIUtils.stringToInt("3000000000", 0L));
        // The string "true" is not taken as a boolean, so the default false comes back.
        assertFalse(AIUtils.objectToBoolean("true", false));
        HashMap<String, Object> map = new HashMap<>();
        map.put("result", "1");
        map.put("minSdkVer", 1);
        assertEquals(1, AIUtils.getIntFromHashMap(map, "result", 0));
        assertEquals(0, AIUtils.getIntFromHashMap(map, "missing", 0));
        // getFromHashMap returns the default for the Integer 1, whereas getIntFromHashMap parses
        // the string "1".
        assertEquals("", AIUtils.getFromHashMap(map, "minSdkVer", ""));
        // Two upper-case digits, zero-padded: 10 gives 0A and 255 gives FF.
        assertEquals("0A", AIUtils.int2twoDigitHex(10));
        assertEquals("FF", AIUtils.int2twoDigitHex(255));
    }

    @Test
    public void storedContactRowsOutliveTheDatabaseConnection() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("unitId", "0001000A");
        assertTrue(AIDatabaseHelper.insertContactInfo(AIContactInfo.make(map)) > 0);
        // The read after closing the shared helper's connection must still find the row inserted
        // before the close.
        AIDatabaseHelper.sharedInstance().close();
        AIContactInfo[] stored = AIDatabaseHelper.getContactInfo();
        assertEquals(1, stored.length);
        assertEquals("0001000A", stored[0].unitId());
    }

    @Test
    public void permissionResultsMustHoldEveryPermissionOfTheRequestCode() {
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The request code matters. Code 0 with coarse location granted passes, while the same
        // grant under code 1 fails. Code 9 with no permissions and no results passes.
        assertTrue(AIBeaconManager.checkPermissionsGranted(0, coarse, granted));
        assertFalse(AIBeaconManager.checkPermissionsGranted(0, coarse, new int[] {PackageManager.PERMISSION_DENIED}));
        assertFalse(AIBeaconManager.checkPermissionsGranted(1, coarse, granted));
        assertTrue(AIBeaconManager.checkPermissionsGranted(9, new String[0], new int[0]));
    }

    @Test
    public void proximityFollowsTheDistanceFromRssiAndTxPower() {
        // The same TX power of -59 throughout: RSSI 0 gives unknown, -50 (stronger) gives
        // immediate, -59 (equal) gives near and -75 gives far.
        assertEquals(AIDefines.kAIBeaconProximityUnknown, AIBeaconManager.proximity(0, -59));
        assertEquals(AIDefines.kAIBeaconProximityImmediate, AIBeaconManager.proximity(-50, -59));
        assertEquals(AIDefines.kAIBeaconProximityNear, AIBeaconManager.proximity(-59, -59));
        assertEquals(AIDefines.kAIBeaconProximityFar, AIBeaconManager.proximity(-75, -59));
    }
}
