/*
 * Flutter engine stand-in: a method call, with its method name i and arguments j.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public class je1 {
    public final String i;
    public final Object j;

    public je1(String method, Object arguments) {
        this.i = method;
        this.j = arguments;
    }

    /** One argument of a Map or JSONObject argument, else null. */
    public Object J(String key) {
        if (j instanceof Map) {
            return ((Map) j).get(key);
        }
        return j instanceof JSONObject ? ((JSONObject) j).opt(key) : null;
    }
}
