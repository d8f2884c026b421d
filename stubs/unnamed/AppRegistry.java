/*
 * Flutter engine stand-in: a method channel on the messenger.
 */
package unnamed;

public class AppRegistry {
    public final Messenger messenger;
    public final String name;

    public AppRegistry(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sends a call to Dart; with no Dart VM here, result is never answered. */
    public void invoke(String method, Object arguments, MethodResult result) {
        messenger.send(name, method, arguments);
    }
}
