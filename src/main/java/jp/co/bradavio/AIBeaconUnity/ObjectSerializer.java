/*
 * Hand-built JSON writer plus logging helpers for the bridge. serialize recurses over boxed
 * numbers, booleans, strings, HashMaps, ArrayLists and arrays. Other objects are written field by
 * field through reflection when they implement SerializationTarget or are instances of a class in
 * validClasses. Any other value produces no text and is replaced by the caller's default, while
 * nested values use "null" as their default and inherit the same validClasses. callerTag and
 * logError build log lines tagged with a caller's class, method and line, falling back to standard
 * output when android.util.Log throws.
 */
package jp.co.bradavio.AIBeaconUnity;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class ObjectSerializer
{
    /**
     * Returns "Class#method:N" for the frame at stack index 4, keeping only the simple class name;
     * how far that frame is from the caller depends on how many helper frames lie between.
     */
    static String callerTag()
    {
        // スレッドのコールスタック内から情報採取
        int lineNumber = 0;
        String className = "[Unknown]", methodName = "[Unknown]";
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // スタックの5番目の要素をコール元の情報として使用する
        if (elements.length > 4)
        {
            final StackTraceElement stackInfo = elements[4];
            final String[] names = stackInfo.getClassName().split("\\.");
            // Splitting "a.b.Outer" on literal dots keeps "Outer".
            className = names.length > 0 ? names[names.length - 1] : "[Unknown]";
            methodName = stackInfo.getMethodName();
            lineNumber = stackInfo.getLineNumber();
        }

        // 行番号が取得できない場合は0を出力する
        StringBuilder sb = new StringBuilder();
        sb.append(className).append("#").append(methodName)
          .append(":");
        // StackTraceElement reports a negative number when the line is unknown, so any such value
        // is printed as 0.
        if (lineNumber <= 0)
        {
            lineNumber = 0;
        }
        sb.append(lineNumber);
        return sb.toString();
    }
    
    static String serialize(final Object object, final String defaultValue)
    {
        return serialize(object, defaultValue, new Class[]{});
    }
    
    /**
     * Returns the JSON text for object, or defaultValue when object is null or produces no text.
     */
    static String serialize(final Object object, final String defaultValue, final Class[] validClasses)
    {
        String str = "";
        
        if (object != null)
        {
            Class cls = object.getClass();
            String className = cls.getName();
            
            if (cls.isPrimitive())
            {
                if (className.equals("int"))
                {
                    str += String.format(Locale.US, "%d", ((Integer)object).intValue());
                }
                else if (className.equals("long"))
                {
                    str += String.format(Locale.US, "%d", ((Long)object).longValue());
                }
                else if (className.equals("float"))
                {
                    str += String.format(Locale.US, "%f", ((Float)object).floatValue());
                }
                else if (className.equals("double"))
                {
                    str += String.format(Locale.US, "%f", ((Double)object).doubleValue());
                }
                else if (className.equals("boolean"))
                {
                    str += String.format("%b", ((Boolean)object).booleanValue());
                }
            }
            else if (object instanceof Integer)
            {
                // Locale.US keeps the digits ASCII; %f always prints six decimals, so 1.5f becomes
                // "1.500000".
                str += String.format(Locale.US, "%d", ((Integer)object).intValue());
            }
            else if (object instanceof Long)
            {
                str += String.format(Locale.US, "%d", ((Long)object).longValue());
            }
            else if (object instanceof Float)
            {
                str += String.format(Locale.US, "%f", ((Float)object).floatValue());
            }
            else if (object instanceof Double)
            {
                str += String.format(Locale.US, "%f", ((Double)object).doubleValue());
            }
            else if (object instanceof Boolean)
            {
                str += String.format("%b", ((Boolean)object).booleanValue());
            }
            else if (object instanceof String)
            {
                str += String.format("\"%s\"", escapeUnicode((String)object));
            }
            else if (object instanceof HashMap)
            {
                str += "{";
                // Entries follow HashMap iteration order, which is unspecified, and a key that is
                // not a String throws ClassCastException here.
                for (Map.Entry<String, Object> entry: ((HashMap<String, Object>)object).entrySet())
                {
                    final String key = entry.getKey();
                    final Object value = entry.getValue();
                    // A comma is added only once something follows the opening brace; every value
                    // writes at least "null", so {"a":1,"b":2} never gets a stray separator.
                    if (!str.equals("{"))
                    {
                        str += ",";
                    }
                    str += String.format("\"%s\":%s", key, serialize(value, "null", validClasses));
                }
                str += "}";
            }
            else if (object instanceof ArrayList)
            {
                str += "[";
                for (final Object value: (ArrayList)object)
                {
                    if (!str.equals("["))
                    {
                        str += ",";
                    }
                    str += serialize(value, "null", validClasses);
                }
                str += "]";
            }
            else if (cls.getComponentType() != null)
            {
                str += "[";
                for (int index = 0; index < Array.getLength(object); ++index)
                {
                    if (!str.equals("["))
                    {
                        str += ",";
                    }
                    str += serialize(Array.get(object, index), "null", validClasses);
                }
                str += "]";
            }
            else if (object instanceof SerializationTarget ||
                     isValidClass(object, validClasses))
            {
                // フィールドリストを取得する.
                final SerializationTarget serializationTarget = object instanceof SerializationTarget ? ((SerializationTarget)object) : null;
                // getDeclaredFields returns only fields declared by the object's own class, so
                // inherited fields are not written.
                final Field[] fields = cls.getDeclaredFields();
                // For a SerializationTarget, hasTargetFields only decides whether the object is
                // written at all; the loop below then writes every declared instance field.
                if (serializationTarget == null ||
                    (serializationTarget != null &&
                     serializationTarget.hasTargetFields()))
                {
                    str += "{";
                    for (int index = 0; index < fields.length; ++index)
                    {
                        final Field field = fields[index];
                        // Makes private fields readable; if a read still fails, the error is
                        // logged and that field is left out.
                        field.setAccessible(true);
                        final String name = field.getName();

                        // Static and synthetic fields are not instance data, and a
                        // SerializationTarget's own serializationTargetFields is not written.
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() ||
                            (serializationTarget != null && name.equals("serializationTargetFields")))
                        {
                            continue;
                        }
                        else
                        {
                            try
                            {
                                final Object value = field.get(object);
                                if (!str.equals("{"))
                                {
                                    str += ",";
                                }
                                str += String.format("\"%s\":%s", name, serialize(value, "null", validClasses));
                            }
                            catch (IllegalAccessException e)
                            {
                                logError("e = "+e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                    str += "}";
                }
                else
                {
                    // serializationTargetFieldsが空の場合は警告を出力する
                    final String message = callerTag()+": targetFields is empty";
                    try
                    {
                        Log.w("AIBeaconUnityLib-Android", message);
                    }
                    catch (final RuntimeException e)
                    {
                        System.out.println("W/AIBeaconUnityLib-Android: " + message);
                    }
                }
            }
        }

        // str is empty when no branch matched, for example serialize(new Object(), "null") returns
        // "null".
        if (str == null || str.length() == 0)
        {
            str = defaultValue;
        }
        return str;
    }
    
    static void logError(final String mes)
    {
        final String message = callerTag()+": "+mes;
        try
        {
            Log.e("AIBeaconUnityLib-Android", message);
        }
        catch (final RuntimeException e)
        {
            System.out.println("E/AIBeaconUnityLib-Android: " + message);
        }
    }
    
    /**
     * Uses isInstance, so subclasses and implementations of a listed class also match; an empty
     * array always gives false.
     */
    static boolean isValidClass(final Object object, final Class[] validClasses)
    {
        boolean ret = false;
        for (final Class validClass: validClasses)
        {
            if (validClass.isInstance(object))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    //
    //  文字列のユニコードエスケープ
    //
    static String escapeUnicode(final String unescapedText)
    {
        // Works per UTF-16 unit with four lowercase hex digits, so a character outside the BMP
        // becomes two escapes and an empty string gives "".
        final StringBuilder escapedText = new StringBuilder();
        for (int i = 0; i < unescapedText.length(); ++i)
        {
            escapedText.append(String.format("\\u%04x", (int) unescapedText.charAt(i)));
        }
        return escapedText.toString();
    }
}
