/*
 * Flutter engine stand-in: a method channel's call handler.
 */
package unnamed;

import org.json.JSONException;

public interface qs {
    void w(je1 call, MethodResult result) throws JSONException;
}
