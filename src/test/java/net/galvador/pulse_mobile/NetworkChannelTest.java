/*
 * Exercises the "network" channel against shadow ConnectivityManager, WifiManager and
 * PackageManager instances. Each test starts with no networks and no active network. addNetwork
 * then builds networks that share one fixed set of addresses, routes and DNS servers, so the
 * channel's choice of local address, gateway, DNS list, type label and VPN scope can be checked
 * against known values. The tests cover the device name and installer, the networkInfo map with
 * and without an active network and with a VPN, the JSON route table, and the Wi-Fi name.
 */
package net.galvador.pulse_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class NetworkChannelTest extends PulseTestBase {
    /**
     * Assigned before every test in clearNetworks.
     */
    private ConnectivityManager cm;

    @Before
    public void clearNetworks() {
        cm = app.getSystemService(ConnectivityManager.class);
        // Clearing first means only networks a test adds are visible, and none is active until
        // addNetwork marks one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Adds a network; the active one is netId 1 (Wi-Fi's type number). */
    private Network addNetwork(int netId, String iface, boolean active, int... transports) throws Exception {
        Network network = ShadowNetwork.newInstance(netId);
        // The netId is also passed as the NetworkInfo type, so the legacy type of the active
        // network follows the id chosen by the test.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, netId, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(network, info);
        if (active) {
            // Only a network added with active=true becomes the active NetworkInfo; the others are
            // visible but inactive.
            shadowOf(cm).setActiveNetworkInfo(info);
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        // Each network is given the INTERNET capability on top of its transports.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setInterfaceName(iface);
        // The IPv6 link-local address is added before the IPv4 one. That is why "the first IPv4
        // address" skips fe80::2, and why the IPv4 address sits at index 1 in the route table's
        // address list.
        linkProperties.addLinkAddress(new LinkAddress("fe80::2/64"));
        linkProperties.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        linkProperties.addRoute(new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("fe80::1"), iface));
        linkProperties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("0.0.0.0"), iface));
        linkProperties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), iface));
        linkProperties.addRoute(new RouteInfo(new IpPrefix("192.168.1.0/24"), null, iface));
        // DNS servers are kept in the order they are added, which is the order the channel joins
        // them with commas.
        linkProperties.addDnsServer(InetAddress.getByName("1.1.1.1"));
        linkProperties.addDnsServer(InetAddress.getByName("8.8.8.8"));
        shadowOf(cm).setLinkProperties(network, linkProperties);
        return network;
    }

    /**
     * Registers a package that resolves the android.net.VpnService intent. Repeated calls add more
     * candidates in call order.
     */
    private void installVpnApp(String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.net.VpnService"), resolveInfo);
    }

    @Test
    public void deviceNameAndInstallerSource() {
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE, call("network", "deviceName", null));
        // The installing package is set to the Play Store's package name, which installerSource
        // returns unchanged.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", call("network", "installerSource", null));
    }

    @Test
    public void networkInfoDescribesTheActiveNetwork() throws Exception {
        addNetwork(1, "wlan0", true, NetworkCapabilities.TRANSPORT_WIFI);
        Map info = (Map) call("network", "networkInfo", null);
        assertEquals("wlan0", info.get("name"));
        assertEquals("Wi-Fi", info.get("type"));
        // The first IPv4 address and its prefix; the first IPv4 default route that is not 0.0.0.0
        assertEquals("192.168.1.20", info.get("localIp"));
        // The prefix comes back as a string, "24" taken from the /24 address.
        assertEquals("24", info.get("localPrefix"));
        assertEquals("192.168.1.1", info.get("gatewayIp"));
        assertEquals("1.1.1.1,8.8.8.8", info.get("dnsServers"));
        assertEquals("false", info.get("vpn"));
        // Without a VPN, vpnScope is an empty string and vpn is "false"; every value in the map is
        // a string.
        assertEquals("", info.get("vpnScope"));
        assertEquals("false", info.get("cellular"));
    }

    @Test
    public void withoutAnActiveNetworkTheMapHasEightKeys() {
        Map info = (Map) call("network", "networkInfo", null);
        // With no active network only these eight keys exist, in this order; keys such as
        // localIp's prefix, vpnScope and cellular are absent.
        assertEquals("[name, type, localIp, gatewayIp, dnsServers, privateDns, airplane, vpn]", info.keySet().toString());
        assertEquals("None", info.get("type"));
    }

    @Test
    public void aVpnCarryingTheAppIsLabelledVpnBeforeWifiAndDescribed() throws Exception {
        Network wifi = addNetwork(2, "wlan0", false, NetworkCapabilities.TRANSPORT_WIFI);
        // The active network carries both VPN and Wi-Fi transports, while the plain Wi-Fi network
        // (netId 2) is inactive.
        addNetwork(1, "tun0", true, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI);
        installVpnApp("com.example.vpn");
        Map info = (Map) call("network", "networkInfo", null);
        // The VPN transport takes precedence over Wi-Fi when labelling the type.
        assertEquals("VPN", info.get("type"));
        assertEquals("all", info.get("vpnScope"));
        assertEquals("true", info.get("vpn"));
        // The owner is unknown, so the only installed VPN app is the guess
        assertEquals("com.example.vpn", info.get("vpnPackage"));
        assertEquals("true", info.get("vpnAppGuess"));
        assertEquals("com.example.vpn", info.get("vpnCandidates"));
        // The underlying network is reported as the separate Wi-Fi network, with its handle
        // converted to a string.
        assertEquals("Wi-Fi", info.get("underType"));
        assertEquals("wlan0", info.get("underName"));
        assertEquals(String.valueOf(wifi.getNetworkHandle()), info.get("underHandle"));
        assertEquals("false", info.get("cellular"));
    }

    @Test
    public void aVpnForOtherAppsIsReportedUnderVpnOtherKeys() throws Exception {
        addNetwork(1, "wlan0", true, NetworkCapabilities.TRANSPORT_WIFI);
        // The VPN network exists but is not active, and the active one is plain Wi-Fi; this
        // combination is reported as scope "other_apps".
        addNetwork(3, "tun0", false, NetworkCapabilities.TRANSPORT_VPN);
        installVpnApp("com.example.vpn");
        installVpnApp("org.example.tunnel");
        Map info = (Map) call("network", "networkInfo", null);
        assertEquals("Wi-Fi", info.get("type"));
        assertEquals("other_apps", info.get("vpnScope"));
        assertEquals("false", info.get("vpn"));
        assertNull(info.get("vpnPackage"));
        // Both installed VPN packages are listed, comma-joined in install order, with confidence
        // "candidates" because no owner is known.
        assertEquals("com.example.vpn,org.example.tunnel", info.get("vpnOtherCandidates"));
        assertEquals("candidates", info.get("vpnOtherConfidence"));
        assertFalse(info.containsKey("underType"));
    }

    @Test
    public void routeTableListsEveryNetworkWithItsRoutes() throws Exception {
        addNetwork(1, "wlan0", true, NetworkCapabilities.TRANSPORT_WIFI);
        // routeTable returns a JSON string, not a map.
        JSONObject root = new JSONObject((String) call("network", "routeTable", null));
        assertEquals("android", root.getString("source"));
        JSONObject network = root.getJSONArray("networks").getJSONObject(0);
        assertEquals("Wi-Fi", network.getString("networkType"));
        assertEquals("wlan0", network.getString("interface"));
        assertEquals(true, network.getBoolean("active"));
        assertEquals("192.168.1.20/24", network.getJSONArray("addresses").getString(1));
        assertEquals("8.8.8.8", network.getJSONArray("dns").getString(1));
        JSONObject defaultRoute = network.getJSONArray("routes").getJSONObject(2);
        assertEquals("192.168.1.1", defaultRoute.getString("gateway"));
        assertEquals(true, defaultRoute.getBoolean("isDefault"));
        assertEquals("unicast", defaultRoute.getString("kind"));
        // A directly connected route has no gateway key
        assertFalse(network.getJSONArray("routes").getJSONObject(3).has("gateway"));
    }

    @Test
    public void wifiNameTrimsQuotesAndHidesUnknownSsid() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is stored with surrounding quotes, which wifiName strips.
        shadowOf(wifiInfo).setSSID("\"Home\"");
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        assertEquals("Home", call("network", "wifiName", null));
        // The placeholder "<unknown ssid>" comes back as an empty string.
        shadowOf(wifiInfo).setSSID("<unknown ssid>");
        assertEquals("", call("network", "wifiName", null));
    }
}
