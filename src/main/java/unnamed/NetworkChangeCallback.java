package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Runs its task whenever a network appears, goes, or changes its capabilities or link properties.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final HandlerTask task;

    public NetworkChangeCallback(HandlerTask task) {
        this.task = task;
    }

    @Override
    public void onAvailable(Network network) {
        task.run();
    }

    @Override
    public void onLost(Network network) {
        task.run();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        task.run();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        task.run();
    }
}
