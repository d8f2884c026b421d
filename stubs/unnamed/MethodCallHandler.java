/*
 * Flutter engine stand-in: a method channel's call handler.
 */
package unnamed;

import org.json.JSONException;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result) throws JSONException;
}
