/*
 * Flutter engine stand-in: the binary messenger between the app and Dart. It holds each channel's
 * handler, records and logs every call the app sends to Dart, and lets the host, playing Dart,
 * deliver a call to a channel's handler and receive the reply.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messenger {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();
    /** Calls sent to Dart, each {channel, method, arguments}. */
    public final List<Object[]> sent = new ArrayList<>();

    public void send(String channel, String method, Object arguments) {
        sent.add(new Object[] {channel, method, arguments});
        Log.i("Messenger", "to Dart: " + channel + " " + method + " " + arguments);
    }

    /** Delivers a Dart call; the reply is {"success", value}, {"error", code, message} or {"notImplemented"}. */
    public Object[] deliver(String channel, String method, Object arguments) {
        Object[][] reply = {{"notImplemented"}};
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return reply[0];
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodResult() {
                public void success(Object result) {
                    reply[0] = new Object[] {"success", result};
                }

                public void error(String code, String message, Object details) {
                    reply[0] = new Object[] {"error", code, message};
                }

                public void notImplemented() {
                    reply[0] = new Object[] {"notImplemented"};
                }
            });
        } catch (Exception e) {
            reply[0] = new Object[] {"error", "error", e.toString()};
        }
        return reply[0];
    }
}
