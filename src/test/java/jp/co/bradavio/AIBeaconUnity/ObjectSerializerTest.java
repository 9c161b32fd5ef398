package jp.co.bradavio.AIBeaconUnity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import jp.co.bradavio.AIBeaconSDK.AIContactInfo;

import org.junit.Test;

public class ObjectSerializerTest {

    @Test
    public void outputFormsOfEachKindOfValue() {
        HashMap<String, Object> region = new HashMap<>();
        region.put("rssi", -60);
        assertEquals("{\"rssi\":-60}", ObjectSerializer.serialize(region, "{}"));
        assertEquals("\"\\u0041\\u00e9\"", ObjectSerializer.serialize("Aé", "null"));
        assertEquals("12", ObjectSerializer.serialize(12L, "null"));
        // Doubles are written with six decimals, so 1.5 becomes 1.500000.
        assertEquals("1.500000", ObjectSerializer.serialize(1.5, "null"));
        assertEquals("true", ObjectSerializer.serialize(true, "null"));

        ArrayList<HashMap<String, Object>> beacons = new ArrayList<>();
        beacons.add(region);
        beacons.add(new HashMap<String, Object>());
        assertEquals("[{\"rssi\":-60},{}]", ObjectSerializer.serialize(beacons, "[]"));
        assertEquals("[]", ObjectSerializer.serialize(new ArrayList<HashMap<String, Object>>(), "[]"));
        assertEquals("[1,\"\\u0041\"]", ObjectSerializer.serialize(new ArrayList<Object>(Arrays.asList(1, "A")), "[]"));
        // A primitive int array is written like a list.
        assertEquals("[1,2]", ObjectSerializer.serialize(new int[] {1, 2}, "[]"));
    }

    @Test
    public void numbersKeepTheirDecimalPointInEveryLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Under a German default locale a plain format would write a comma, but the output
            // must keep the point.
            assertEquals("1.500000", ObjectSerializer.serialize(1.5, "null"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    static class Target implements SerializationTarget {
        /**
         * serializationTargetFields names the fields to write; here rssi is written as its int
         * value.
         */
        String[] serializationTargetFields = {"rssi"};
        int rssi = -60;

        public boolean hasTargetFields() {
            return serializationTargetFields.length > 0;
        }
    }

    @Test
    public void serializationTargetsWriteTheirFields() {
        assertEquals("{\"rssi\":-60}", ObjectSerializer.serialize(new Target(), "{}"));
    }

    @Test
    public void objectsOfOtherClassesAndNullGiveTheDefault() {
        // Inside an array, an element of an unknown class is written as null, whereas at the top
        // level an unknown class or null gives the default, even when AIContactInfo is in the
        // class list.
        assertEquals("[null]", ObjectSerializer.serialize(new Object[] {new Object()}, "[]"));
        assertEquals("{}", ObjectSerializer.serialize(new Object(), "{}", new Class[] {AIContactInfo.class}));
        assertEquals("{}", ObjectSerializer.serialize(null, "{}"));
    }
}
