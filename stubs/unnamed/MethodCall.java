/*
 * Flutter engine stand-in: a method call, with its method name and arguments.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument of a Map or JSONObject argument, else null. */
    public Object argument(String key) {
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        return arguments instanceof JSONObject ? ((JSONObject) arguments).opt(key) : null;
    }
}
