package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Details of the active network for the network channel's networkInfo.
 */
public final class NetworkInfoHelper {
    /**
     * The first IPv4 link address, or "" when there is none.
     */
    public static String localIpv4(LinkProperties linkProperties) {
        if (linkProperties != null) {
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                if (linkAddress.getAddress() instanceof Inet4Address) {
                    return linkAddress.getAddress().getHostAddress();
                }
            }
        }
        return "";
    }

    /**
     * The VPN's app (vpnApp, vpnPackage) when its owner is known; otherwise the installed VPN
     * apps as vpnCandidates, and the only one of them as a guess (vpnAppGuess "true"). underHandle
     * is the network under the VPN, when there is one.
     */
    public static LinkedHashMap vpnDetails(Context context, ConnectivityManager cm) {
        LinkedHashMap details = new LinkedHashMap();
        PackageManager packageManager = context.getPackageManager();
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                String[] packages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && capabilities.getOwnerUid() > 0 ? packageManager.getPackagesForUid(capabilities.getOwnerUid()) : null;
                if (packages != null && packages.length > 0) {
                    details.put("vpnApp", label(packageManager, packages[0]));
                    details.put("vpnPackage", packages[0]);
                }
                break;
            }
        }
        if (!details.containsKey("vpnPackage")) {
            List<String> packages = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (ResolveInfo info : packageManager.queryIntentServices(new Intent(VpnService.SERVICE_INTERFACE), 0)) {
                String packageName = info.serviceInfo.packageName;
                if (!packageName.equals(context.getPackageName()) && !packages.contains(packageName)) {
                    packages.add(packageName);
                    labels.add(label(packageManager, packageName));
                }
            }
            if (packages.size() == 1) {
                details.put("vpnApp", labels.get(0));
                details.put("vpnPackage", packages.get(0));
                details.put("vpnAppGuess", "true");
            }
            if (!packages.isEmpty()) {
                details.put("vpnCandidates", String.join(",", labels));
            }
        }
        Network underlying = underlyingNetwork(cm, null);
        if (underlying != null) {
            details.put("underHandle", String.valueOf(underlying.getNetworkHandle()));
        }
        return details;
    }

    /**
     * underType, underName and underHandle of the network under the given VPN network; empty
     * when the network is no VPN or nothing lies under it.
     */
    public static LinkedHashMap underlyingInfo(ConnectivityManager cm, Network network, String underHandle) {
        LinkedHashMap info = new LinkedHashMap();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        Network underlying = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? underlyingNetwork(cm, underHandle) : null;
        if (underlying != null) {
            LinkProperties linkProperties = cm.getLinkProperties(underlying);
            String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
            info.put("underType", typeLabel(cm.getNetworkCapabilities(underlying)));
            info.put("underName", name != null ? name : "");
            info.put("underHandle", String.valueOf(underlying.getNetworkHandle()));
        }
        return info;
    }

    /**
     * "cellular" is "true" when the active type or the type of the network under it is mobile
     * data; a cellular network adds its carrier name.
     */
    public static LinkedHashMap cellularInfo(Context context, ConnectivityManager cm, Network network, String type, String underHandle) {
        LinkedHashMap info = new LinkedHashMap();
        Network underlying = underHandle != null ? underlyingNetwork(cm, underHandle) : null;
        boolean cellular = type.equals("Mobile data") || (underlying != null && typeLabel(cm.getNetworkCapabilities(underlying)).equals("Mobile data"));
        info.put("cellular", String.valueOf(cellular));
        if (cellular) {
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            String carrier = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
            if (carrier != null && carrier.length() > 0) {
                info.put("carrier", carrier);
            }
        }
        return info;
    }

    /**
     * The network with the given handle, or with no handle the first non-VPN network with
     * internet access.
     */
    private static Network underlyingNetwork(ConnectivityManager cm, String handle) {
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (handle != null ? handle.equals(String.valueOf(network.getNetworkHandle()))
                : capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return network;
            }
        }
        return null;
    }

    /** Labels transports as the channel handler does: VPN, Wi-Fi, mobile data, then wired. */
    private static String typeLabel(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "Unknown";
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN"
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile data"
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Wired LAN" : "Unknown";
    }

    private static String label(PackageManager packageManager, String packageName) {
        try {
            return String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
