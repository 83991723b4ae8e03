/*
 * Converts JSON arrays into Java lists and compares JSON objects by content. jsonObjectsEqual
 * walks the first object's keys and hands each pair of values to valuesEqual. valuesEqual recurses
 * back into jsonObjectsEqual for nested objects and loops over nested arrays, so whole trees are
 * compared.
 */
package meridian.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{
    public static List toObjectList(JSONArray jsonArray) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element must be a JSONObject; any other element throws ClassCastException.
            result.add((JSONObject)jsonArray.get(i));
        }
        return result;
    }

    /**
     * both values must be non-null and of the same class; nested objects and arrays are compared
     * by content, and any other value is decided by equals()
     */
    private static boolean valuesEqual(Object value1, Object value2) throws JSONException {
        boolean b = false;
        // Different classes never match, e.g. Integer 1 against Double 1.0 is false; for objects
        // the recursive check happens inside this condition.
        if (value1.getClass() == value2.getClass() &&
                (!(value1 instanceof JSONObject) || jsonObjectsEqual((JSONObject)value1, (JSONObject)value2)))
        {
            if ((value1 instanceof JSONArray)) {
                JSONArray s1 = (JSONArray)value1;
                JSONArray s2 = (JSONArray)value2;
                boolean b1 = s1 == s2;
                if (!b1 && s1 != null && s2 != null && s1.getClass() == s2.getClass()
                        && s1.length() == s2.length()) {
                    b1 = true;
                    for (int i = 0; i < s1.length(); i++) {
                        if (!valuesEqual(s1.get(i), s2.get(i))) {
                            b1 = false;
                            break;
                        }
                    }
                }
                // Arrays must match in length and element by element, in order.
                if (!b1) {
                    return false;
                }
            }
            // Objects and arrays have already passed their content checks, so only other values
            // reach equals().
            b = value1 instanceof JSONObject || value1 instanceof JSONArray || value1.equals(value2);
        }
        return b;
    }

    public static boolean jsonObjectsEqual(JSONObject obj1, JSONObject obj2) throws JSONException {
        // Two nulls or the same reference are equal; one null against an object is not.
        boolean b = obj1 == obj2;
        if (!b && obj1 != null && obj2 != null
                        && obj1.getClass() == obj2.getClass()
                        && obj1.length() == obj2.length()) {
            b = true;
            JSONArray names1 = obj1.names();
            List strList1 = new ArrayList();
            // an empty object has no names array
            if (names1 != null) {
                for (int i = 0; i < names1.length(); i++) {
                    strList1.add(names1.get(i));
                }
            }
            // Equal lengths mean only the first object's keys need walking, but a key missing from
            // obj2 makes get() throw JSONException rather than return false.
            for (Object key : strList1) {
                if (valuesEqual(obj1.get((String)key), obj2.get((String)key))) continue;
                b = false;
                break;
            }
        }
        return b;
    }

    public static List toStringList(JSONArray jsonArray) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element must be a String; numbers or booleans throw ClassCastException.
            result.add((String)jsonArray.get(i));
        }
        return result;
    }
}
