/*
 * Bridges method-channel calls from the app's UI layer to Android platform services. It reports
 * device, installer and network facts, including a JSON route table for every network and a flat
 * string map for the active one. It drives a monitoring foreground service and its notification
 * through the "pulse" preferences and static fields on MonitorService. It configures a floating
 * overlay through static state on OverlayController, and stores widget data in the "pulse_widget"
 * preferences before redrawing the home-screen widgets. In the monitor, overlay and widget
 * methods, preferences or static fields are written first, and services, notifications, views or
 * widgets are refreshed afterwards.
 */
package unnamed;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TransportInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galvador.pulse_mobile.MonitorService;
import net.galvador.pulse_mobile.PulseApplication;
import net.galvador.pulse_mobile.PulseWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one method channel per instance; handlerType picks the method set that onMethodCall
 * answers. Each handled call ends by posting one result, error or notImplemented.
 */
public final class PulseChannelHandler implements MethodCallHandler {
    /**
     * Set once in the constructor and final, so an instance never changes method set; every value
     * other than 0, 1 and 2, negative ones included, reaches the widget branch.
     */
    public final int handlerType;
    /**
     * Used as the Context for every preferences file, system service lookup, service start and
     * activity start made by the handlers.
     */
    public final PulseApplication application;

    public PulseChannelHandler(PulseApplication application, int handlerType) {
        this.handlerType = handlerType;
        this.application = application;
    }

    /**
     * Switches on the method name, writes the "pulse" preferences or MonitorService statics, and
     * posts exactly one reply. Any Exception thrown inside, including a ClassCastException from an
     * argument of the wrong type, is caught below and posted as an error with code "monitor".
     */
    private final void handleMonitor(MethodCall methodCall, MethodResult methodResult) {
        try {
            switch (methodCall.method) {
                case "isEnabled":
                    methodResult.success(NotificationHelper.isEnabled(application));
                    return;
                case "start":
                    // apply changes the in-memory preferences at once and writes to disk later, so
                    // the true flag can already be read in this process when the service start is
                    // requested on the next line.
                    application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putBoolean("background_monitoring", true).apply();
                    application.startForegroundService(new Intent(application, MonitorService.class));
                    methodResult.success(null);
                    return;
                case "stop":
                    application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putBoolean("background_monitoring", false).apply();
                    // The service is not stopped here directly; NotificationHelper.syncService is
                    // called only after the flag is cleared, so it runs with the new false value
                    // visible.
                    NotificationHelper.syncService(application);
                    methodResult.success(null);
                    return;
                case "update":
                    // The casts to String throw when an argument has another type, which ends in
                    // the "monitor" error before any static field is assigned. A missing title
                    // becomes "Pulse" and a missing text becomes "", while statusValue and
                    // statusUnit may stay null.
                    String titleArg = (String) methodCall.argument("title");
                    String title = titleArg != null ? titleArg : "Pulse";
                    String text = (String) methodCall.argument("text");
                    if (text == null) text = "";
                    String statusValue = (String) methodCall.argument("statusValue");
                    String statusUnit = (String) methodCall.argument("statusUnit");
                    // statusValue is stored in subText and statusUnit in statusText, so the two
                    // argument names do not match the fields they land in.
                    MonitorService.title = title;
                    MonitorService.contentText = text;
                    MonitorService.subText = statusValue;
                    MonitorService.statusText = statusUnit;
                    // The notification is reposted only while the service runs; otherwise only the
                    // static fields change. Every repost in this class uses id 1, so each one
                    // replaces the notification shown before instead of adding a second.
                    if (MonitorService.running) {
                        application.getSystemService(NotificationManager.class).notify(
                            1, NotificationHelper.buildNotification(application));
                    }
                    methodResult.success(null);
                    return;
                case "startLongRun":
                    // Missing arguments fall back to "Pulse", "" and "Stop". The title argument is
                    // stored as channelName, not as title, so it is kept apart from the value set
                    // by update.
                    String titleText = (String) methodCall.argument("title");
                    String channelName = titleText != null ? titleText : "Pulse";
                    String contentText = (String) methodCall.argument("text");
                    String bodyText = contentText != null ? contentText : "";
                    String stopActionLabel = (String) methodCall.argument("stopLabel");
                    String stopLabel = stopActionLabel != null ? stopActionLabel : "Stop";
                    MonitorService.channelName = channelName;
                    MonitorService.bodyText = bodyText;
                    MonitorService.stopLabel = stopLabel;
                    // The flag is raised before the start request, and the service is started on
                    // every call even when it already runs. When it is already running, the
                    // notification is also rebuilt at once below.
                    MonitorService.longRunEnabled = true;
                    application.startForegroundService(new Intent(application, MonitorService.class));
                    if (MonitorService.running) {
                        application.getSystemService(NotificationManager.class).notify(
                            1, NotificationHelper.buildNotification(application));
                    }
                    methodResult.success(null);
                    return;
                case "stopLongRun":
                    // The flag is cleared first so that both syncService and the rebuilt
                    // notification run after the change; the repost happens only if the service is
                    // still running after syncService returns.
                    MonitorService.longRunEnabled = false;
                    NotificationHelper.syncService(application);
                    if (MonitorService.running) {
                        application.getSystemService(NotificationManager.class).notify(
                            1, NotificationHelper.buildNotification(application));
                    }
                    methodResult.success(null);
                    return;
                case "liveSupported":
                    // canPostPromotedNotifications is only called on BAKLAVA or later, because
                    // older releases lack that method; earlier releases always answer false.
                    methodResult.success((Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA)
                        ? application.getSystemService(NotificationManager.class)
                              .canPostPromotedNotifications()
                        : false);
                    return;
                case "liveEnabled":
                    // Reads true when the key was never written, which matches the default used by
                    // setLiveEnabled below.
                    methodResult.success(application.getSharedPreferences("pulse", Context.MODE_PRIVATE).getBoolean("live_notification", true));
                    return;
                case "setLiveEnabled":
                    // A missing or null enabled argument stores true. After the write, a running
                    // service gets its notification rebuilt so that the new setting can take
                    // effect without a restart.
                    Boolean enabledArg = (Boolean) methodCall.argument("enabled");
                    boolean liveValue = enabledArg != null ? enabledArg.booleanValue() : true;
                    application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putBoolean("live_notification", liveValue).apply();
                    if (MonitorService.running) {
                        application.getSystemService(NotificationManager.class).notify(
                            1, NotificationHelper.buildNotification(application));
                    }
                    methodResult.success(null);
                    return;
                case "statusBarMode":
                    // Returns "score" when the key is absent; the null check maps any null read to
                    // "score" as well.
                    String modeValue = application.getSharedPreferences("pulse", Context.MODE_PRIVATE).getString("status_bar_mode", "score");
                    methodResult.success(modeValue != null ? modeValue : "score");
                    return;
                case "setStatusBarMode":
                    String modeArg = (String) methodCall.argument("mode");
                    // A missing mode stores "score". The value is not checked against any list,
                    // and no notification is rebuilt here, unlike in setLiveEnabled.
                    application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putString("status_bar_mode", modeArg != null ? modeArg : "score").apply();
                    methodResult.success(null);
                    return;
                default:
                    methodResult.notImplemented();
                    return;
            }
        } catch (Exception e) {
            // The message passed along may be null when the exception carries none; no details
            // object is sent.
            methodResult.error("monitor", e.getMessage(), null);
        }
    }

    /**
     * Same shape as handleMonitor: one reply per call, with unknown methods answered by
     * notImplemented and every Exception posted as an error with code "overlay".
     */
    private final void handleOverlay(MethodCall methodCall, MethodResult methodResult) {
        try {
            switch (methodCall.method) {
                case "state":
                    // Combines the OverlayController flag with the system overlay permission and
                    // the stored style. Defaults are mode "both", size "medium" and opacity 0.9.
                    // The opacity is widened from float to Double, so the default reaches the
                    // caller as 0.8999999761581421, not exactly 0.9.
                    Boolean enabled = OverlayController.isEnabled(application);
                    boolean canDraw = Settings.canDrawOverlays(application);
                    SharedPreferences prefs = application.getSharedPreferences("pulse", Context.MODE_PRIVATE);
                    String modeValue = prefs.getString("overlay_mode", "both");
                    String mode = modeValue != null ? modeValue : "both";
                    String sizeValue = prefs.getString("overlay_size", "medium");
                    String size = sizeValue != null ? sizeValue : "medium";
                    float opacity = prefs.getFloat("overlay_opacity", 0.9f);
                    methodResult.success(MapBuilder.mapOf(new KeyValue[] {
                        new KeyValue("enabled", enabled),
                        new KeyValue("canDraw", canDraw),
                        new KeyValue("mode", mode),
                        new KeyValue("size", size),
                        new KeyValue("opacity",
                            Double.valueOf(opacity))}));
                    return;
                case "requestPermission":
                    // Opens the system overlay-permission screen for this package.
                    // FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from the
                    // application context, not from an activity. The success reply is sent at
                    // once, not when the user decides, so the caller must ask state again to learn
                    // the outcome.
                    Intent intent = new Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + application.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);
                    methodResult.success(null);
                    return;
                case "setEnabled":
                    Boolean enabledArg = (Boolean) methodCall.argument("enabled");
                    // A missing argument stores false, the opposite of setLiveEnabled's default.
                    // The service sync runs before OverlayController.update, both after the flag
                    // is written.
                    boolean enabledValue = enabledArg != null ? enabledArg.booleanValue() : false;
                    application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putBoolean("overlay_enabled", enabledValue).apply();
                    NotificationHelper.syncService(application);
                    OverlayController.update(application);
                    methodResult.success(null);
                    return;
                case "setStyle":
                    String modeArg = (String) methodCall.argument("mode");
                    String sizeArg = (String) methodCall.argument("size");
                    // opacity must arrive as a Double; any other type, an integer included, throws
                    // here before the editor is opened, so nothing is written and the "overlay"
                    // error is posted.
                    Double opacityArg = (Double) methodCall.argument("opacity");
                    Number opacityNumber = opacityArg;
                    SharedPreferences.Editor editor = application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit();
                    // Only the arguments that are present are written. For example, a call with
                    // only size "large" changes overlay_size and keeps the stored mode and
                    // opacity.
                    if (modeArg != null) {
                        editor.putString("overlay_mode", modeArg);
                    }
                    if (sizeArg != null) {
                        editor.putString("overlay_size", sizeArg);
                    }
                    if (opacityNumber != null) {
                        // The double is narrowed to float for storage, so precision beyond float
                        // is lost.
                        editor.putFloat("overlay_opacity", (float) opacityNumber.doubleValue());
                    }
                    // Committed before the view is torn down, so the in-memory preferences already
                    // hold the new style when OverlayController.update runs below.
                    editor.apply();
                    // The shown view is removed and dropped so update builds a new one with the new
                    // style. A failed removal is ignored, and the reference is still cleared.
                    LinearLayout linearLayout = OverlayController.overlayView;
                    if (linearLayout != null) {
                        try {
                            application.getApplicationContext().getSystemService(WindowManager.class)
                                .removeView(linearLayout);
                        } catch (Exception e) {
                        }
                        OverlayController.overlayView = null;
                    }
                    OverlayController.update(application);
                    methodResult.success(null);
                    return;
                case "update":
                    // The whole argument map replaces OverlayController.values; keys are not
                    // merged with those sent earlier.
                    Object arg = methodCall.arguments;
                    Map map = arg instanceof Map ? (Map) arg : null;
                    // A non-map argument replaces the values with an empty map instead of keeping
                    // the previous ones.
                    OverlayController.values = map != null ? map : Collections.EMPTY_MAP;
                    // refresh runs only while an overlay view exists; with none, only the stored
                    // values change.
                    if (OverlayController.overlayView != null) {
                        OverlayController.refresh(application);
                    }
                    methodResult.success(null);
                    return;
                default:
                    methodResult.notImplemented();
                    return;
            }
        } catch (Exception e) {
            methodResult.error("overlay", e.getMessage(), null);
        }
    }

    /**
     * Picks the method set by handlerType. Methods 1 and 2 go through helpers that catch
     * everything. The network branch guards its risky calls one by one, and the widget branch has
     * no guard. JSONException is declared because routeTable calls JSONObject.put outside its try
     * block.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) throws JSONException {
        // 0: network info, 1: monitor service, 2: overlay, otherwise: home screen widget
        switch (this.handlerType) {
            // No catch surrounds this branch; each method handles its own failures, and most fall
            // back to an empty or partial answer instead of an error reply.
            case 0: {
                switch (methodCall.method) {
                    case "deviceName": {
                        // Format is "<manufacturer> <model>, Android <release>", built from the
                        // Build fields.
                        methodResult.success(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
                        return;
                    }
                    case "installerSource": {
                        // From R onward the installer is read from getInstallSourceInfo, before
                        // that from getInstallerPackageName. Any exception, such as an unknown
                        // package, leaves the value null, and null is sent as a success.
                        String installerPackage = null;
                        try {
                            installerPackage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                ? application.getPackageManager().getInstallSourceInfo(application.getPackageName()).getInstallingPackageName()
                                : application.getPackageManager().getInstallerPackageName(application.getPackageName());
                        } catch (Exception e) {
                        }
                        methodResult.success(installerPackage);
                        return;
                    }
                    case "routeTable": {
                        // Reply is the string form of {"source":"android","networks":[...]}. The
                        // networks array is placed in root before it is filled; root holds that
                        // same array object, so entries added later appear in the final toString.
                        JSONObject root = new JSONObject();
                        JSONArray networks = new JSONArray();
                        root.put("source", "android");
                        root.put("networks", networks);
                        ConnectivityManager cm = application.getSystemService(ConnectivityManager.class);
                        // Without a ConnectivityManager the reply still has source and an empty
                        // networks list.
                        if (cm == null) {
                            methodResult.success(root.toString());
                            return;
                        }
                        Network activeNetwork = cm.getActiveNetwork();
                        // The try covers the whole loop, so an exception stops it but keeps every
                        // network entry added so far, and that partial list is still returned.
                        try {
                            Network[] networkArr = cm.getAllNetworks();
                            for (Network network : networkArr) {
                                LinkProperties linkProperties = cm.getLinkProperties(network);
                                // Networks with no link properties are skipped entirely and never
                                // appear in the list.
                                if (linkProperties != null) {
                                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                                    JSONObject networkEntry = new JSONObject();
                                    // Transports are tested in the order VPN, Wi-Fi, Mobile data,
                                    // Wired LAN, so a VPN network that also reports Wi-Fi is
                                    // labelled VPN. Missing capabilities or no listed transport
                                    // give "Unknown".
                                    networkEntry.put("networkType", networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile data" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Wired LAN" : "Unknown" : "Unknown");
                                    String interfaceName = linkProperties.getInterfaceName();

                                    // JSONObject.NULL keeps the key with a JSON null; putting a
                                    // Java null would remove the key instead.
                                    networkEntry.put("interface", interfaceName != null ? interfaceName : JSONObject.NULL);
                                    // active marks the network equal to the active network read
                                    // before the loop, so at most the entries for that one network
                                    // are true.
                                    networkEntry.put("active", ObjectUtils.equal(network, activeNetwork));
                                    if (networkCapabilities != null) {
                                        // validated is left out, rather than set false, when the
                                        // capabilities are unknown.
                                        networkEntry.put("validated", networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                                    }
                                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                                    // Each address is written in LinkAddress string form, the
                                    // address followed by a slash and its prefix length.
                                    ArrayList links = new ArrayList(linkAddresses.size());
                                    for (LinkAddress linkAddress : linkAddresses) {
                                        links.add(linkAddress.toString());
                                    }
                                    networkEntry.put("addresses", new JSONArray(links));
                                    // DNS servers whose host address is null are skipped, so the
                                    // dns array can be shorter than the server list.
                                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                                    List<String> dnsList = new ArrayList<>();
                                    for (InetAddress dnsServer : dnsServers) {
                                        String hostAddress = dnsServer.getHostAddress();
                                        if (hostAddress != null) {
                                            dnsList.add(hostAddress);
                                        }
                                    }
                                    networkEntry.put("dns", new JSONArray(dnsList));
                                    // MTU is read only from Q onward, and only positive values are
                                    // written; 0 is treated as not reported and the key is left
                                    // out.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && linkProperties.getMtu() > 0) {
                                        networkEntry.put("mtu", linkProperties.getMtu());
                                    }
                                    JSONArray routes = new JSONArray();
                                    for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                                        JSONObject route = new JSONObject();
                                        // The destination prefix is written in its string form,
                                        // address and prefix length.
                                        route.put("destination", routeInfo.getDestination().toString());
                                        // The gateway key exists only for routes that report one.
                                        // It holds JSON null when the address cannot be turned
                                        // into a host string.
                                        if (routeInfo.hasGateway()) {
                                            InetAddress gateway = routeInfo.getGateway();
                                            String gatewayHost = gateway != null ? gateway.getHostAddress() : null;
                                            route.put("gateway", gatewayHost != null ? gatewayHost : JSONObject.NULL);
                                        }
                                        String routeInterface = routeInfo.getInterface();
                                        route.put("interface", routeInterface != null ? routeInterface : JSONObject.NULL);
                                        route.put("isDefault", routeInfo.isDefaultRoute());
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            // From R onward the route type is mapped as unicast,
                                            // unreachable or throw; every other type becomes
                                            // "other". Older releases omit kind.
                                            int type = routeInfo.getType();
                                            route.put("kind", type != RouteInfo.RTN_UNICAST ? type != RouteInfo.RTN_UNREACHABLE ? type != RouteInfo.RTN_THROW ? "other" : "throw" : "unreachable" : "unicast");
                                        }
                                        routes.put(route);
                                    }
                                    networkEntry.put("routes", routes);
                                    networks.put(networkEntry);
                                }
                            }
                        } catch (Exception e) {
                        }
                        methodResult.success(root.toString());
                        return;
                    }
                    // Returns a flat map whose values are all strings. Without a
                    // ConnectivityManager or an active network, the reply is an 8-key map with
                    // type "None". Otherwise it holds 13 base keys, and optional keys are added by
                    // steps that each fail on their own without losing the rest.
                    case "networkInfo": {
                        ConnectivityManager cm = application.getSystemService(ConnectivityManager.class);
                        // Becomes "true" when the global airplane_mode_on setting is non-zero and
                        // "false" when it is 0. It stays "" if reading the setting throws.
                        String airplaneString = "";
                        try {
                            airplaneString = String.valueOf(Settings.Global.getInt(application.getContentResolver(), "airplane_mode_on", 0) != 0);
                        } catch (Exception e) {
                        }
                        // Same 8 keys and values as the no-active-network reply further down, so
                        // callers see one shape for both cases.
                        if (cm == null) {
                            Map emptyInfo = MapBuilder.mapOf(new KeyValue[] {
                                new KeyValue("name", ""),
                                new KeyValue("type", "None"),
                                new KeyValue("localIp", ""),
                                new KeyValue("gatewayIp", ""),
                                new KeyValue("dnsServers", ""),
                                new KeyValue("privateDns", ""),
                                new KeyValue("airplane", airplaneString),
                                new KeyValue("vpn", "false")});
                            methodResult.success(emptyInfo);
                            return;
                        }
                        Network activeNetwork = cm.getActiveNetwork();
                        if (activeNetwork != null) {
                            LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                            String type = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile data" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Wired LAN" : "Unknown" : "Unknown";
                            String ipv4Address = NetworkInfoHelper.localIpv4(linkProperties);
                            String gatewayIp = "";
                            if (linkProperties != null) {
                                List<RouteInfo> routes = linkProperties.getRoutes();
                                if (routes != null) {
                                    // Takes the first default route whose gateway is IPv4 and not
                                    // the wildcard address 0.0.0.0. If every default route is
                                    // IPv6, or has only a wildcard gateway, gatewayIp stays "".
                                    Iterator<RouteInfo> iterator = routes.iterator();
                                    Object obj = null;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }
                                        Object next = iterator.next();
                                        RouteInfo routeInfo = (RouteInfo) next;
                                        if (routeInfo.isDefaultRoute() && (routeInfo.getGateway() instanceof Inet4Address)) {
                                            InetAddress defaultGateway = routeInfo.getGateway();
                                            if (!defaultGateway.isAnyLocalAddress()) {
                                                obj = next;
                                                break;
                                            }
                                        }
                                    }
                                    RouteInfo defaultRoute = (RouteInfo) obj;
                                    if (defaultRoute != null) {
                                        InetAddress gateway = defaultRoute.getGateway();
                                        String hostAddress = gateway != null ? gateway.getHostAddress() : null;
                                        if (hostAddress != null) {
                                            gatewayIp = hostAddress;
                                        }
                                    }
                                }

                            }

                            String dnsServers = "";
                            // Host addresses are joined with commas, for example two servers a and
                            // b give "a,b"; an empty list gives "".
                            if (linkProperties != null) {
                                List<InetAddress> dnsServerList = linkProperties.getDnsServers();
                                if (dnsServerList != null) {
                                    List<String> dnsList = new ArrayList<>();
                                    for (InetAddress dnsServer : dnsServerList) {
                                        String hostAddress = dnsServer.getHostAddress();
                                        if (hostAddress != null) {
                                            dnsList.add(hostAddress);
                                        }
                                    }
                                    dnsServers = String.join(",", dnsList);
                                }

                            }

                            // The value is "" below P, without link properties, or when private
                            // DNS is inactive. When it is active, the value is the configured
                            // server name, or "automatic" if no name is set.
                            String privateDns = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || linkProperties == null || !linkProperties.isPrivateDnsActive()) ? "" : linkProperties.getPrivateDnsServerName() != null ? linkProperties.getPrivateDnsServerName() : "automatic";
                            // hasVpn is an int used as a flag. The loop stops at the first network
                            // of any kind that has VPN transport.
                            int hasVpn = 0;
                            String vpnScope = "";
                            try {
                                Network[] allNetworks = cm.getAllNetworks();
                                int length = allNetworks.length;
                                int index = 0;
                                while (true) {
                                    if (index >= length) {
                                        break;
                                    }
                                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(allNetworks[index]);
                                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                        hasVpn = 1;
                                        break;
                                    }
                                    index++;
                                }

                                // vpnScope is "all" when the active network itself is a VPN and
                                // "other_apps" when a VPN exists elsewhere. If listing the
                                // networks throws, the catch falls back to the active network
                                // alone: a VPN there gives scope "unknown" and hasVpn 1, otherwise
                                // "" and 0.
                                if (hasVpn != 0) {
                                    vpnScope = (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) ? "other_apps" : "all";
                                }
                            } catch (Exception e) {
                                boolean ownVpn = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                                vpnScope = ownVpn ? "unknown" : "";
                                hasVpn = ownVpn ? 1 : 0;
                            }
                            // vpn is true for scopes "all" and "unknown" only. For example, a VPN
                            // found among all networks while the active one is Wi-Fi gives scope
                            // "other_apps" and vpn "false".
                            boolean vpnActive = hasVpn != 0 && !vpnScope.equals("other_apps");
                            String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
                            String name2 = name != null ? name : "";
                            // The prefix comes from the first IPv4 link address, so an address
                            // with prefix 24 gives "24"; with no IPv4 address it stays "".
                            String prefix = "";
                            if (linkProperties != null) {
                                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                                if (linkAddresses != null) {
                                    Iterator iterator = linkAddresses.iterator();
                                    Object next = null;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }
                                        Object candidate = iterator.next();
                                        if (((LinkAddress) candidate).getAddress() instanceof Inet4Address) {
                                            next = candidate;
                                            break;
                                        }
                                    }
                                    LinkAddress linkAddress = (LinkAddress) next;
                                    if (linkAddress != null) {
                                        int prefixLength = linkAddress.getPrefixLength();
                                        String prefixLength1 = String.valueOf(prefixLength);
                                        prefix = prefixLength1 != null ? prefixLength1 : "";
                                    }
                                }

                            }
                            // A LinkedHashMap iterates in insertion order, so the base keys stay
                            // in the listed order, and later puts for existing keys replace values
                            // in place.
                            LinkedHashMap map = new LinkedHashMap<>(MapBuilder.capacityFor(13));
                            MapBuilder.putAll(map, new KeyValue[] {
                                new KeyValue("name", name2),
                                new KeyValue("type", type),
                                new KeyValue("localIp", ipv4Address),
                                new KeyValue("localPrefix", prefix),
                                new KeyValue("gatewayIp", gatewayIp),
                                new KeyValue("handle", String.valueOf(activeNetwork.getNetworkHandle())),
                                new KeyValue("dnsServers", dnsServers),
                                new KeyValue("privateDns", privateDns),
                                new KeyValue("airplane", airplaneString),
                                new KeyValue("vpn", String.valueOf(vpnActive)),
                                new KeyValue("vpnScope", vpnScope),
                                new KeyValue("validated", networkCapabilities != null ? String.valueOf(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) : ""),
                                new KeyValue("captivePortal", networkCapabilities != null ? String.valueOf(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) : "")});
                            // One try covers mtu, nat64 and clatInterface, so an exception partway
                            // through drops the keys not yet written while keeping the base map.
                            try {
                                int mtu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && linkProperties != null ? linkProperties.getMtu() : 0;
                                // Fall back to the interface MTU when the link properties report none
                                if (mtu <= 0) {
                                    String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
                                    if (interfaceName != null && interfaceName.length() != 0) {
                                        NetworkInterface byName = NetworkInterface.getByName(interfaceName);
                                        mtu = byName != null ? byName.getMTU() : 0;
                                    }
                                }
                                if (mtu > 0) {
                                    map.put("mtu", String.valueOf(mtu));
                                }
                                // nat64 is "true" only from R onward and only when the link
                                // properties report a NAT64 prefix; otherwise it is "false".
                                map.put("nat64", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (linkProperties != null ? linkProperties.getNat64Prefix() : null) != null));
                                // Scans every interface on the device, not only the active one,
                                // and stops at the first whose name starts with "v4-" and that is
                                // up.
                                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                                boolean clatUp = false;
                                if (networkInterfaces != null) {
                                    for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                                        if (networkInterface.getName().startsWith("v4-") && networkInterface.isUp()) {
                                            clatUp = true;
                                            break;
                                        }
                                    }
                                }
                                map.put("clatInterface", String.valueOf(clatUp));
                            } catch (Exception e) {
                            }
                            // All vpnDetails entries are merged; any key the two maps share takes
                            // the vpnDetails value. A failure drops the whole merge and keeps
                            // everything else.
                            if (vpnActive) {
                                try {
                                    map.putAll(NetworkInfoHelper.vpnDetails(application, cm));
                                } catch (Exception e) {
                                }
                            }
                            // When a VPN serves only other networks, selected vpnDetails values
                            // are copied under vpnOther names, so the vpn and vpnScope keys set
                            // above stay unchanged.
                            if (vpnScope.equals("other_apps")) {
                                try {
                                    LinkedHashMap vpnInfo = NetworkInfoHelper.vpnDetails(application, cm);
                                    String vpnAppValue = (String) vpnInfo.get("vpnApp");
                                    if (vpnAppValue != null && vpnAppValue.length() > 0) {
                                        map.put("vpnOtherApp", vpnAppValue);
                                    }
                                    String packageName = (String) vpnInfo.get("vpnPackage");
                                    if (packageName != null) {
                                        map.put("vpnOtherPackage", packageName);
                                    }
                                    String candidates = (String) vpnInfo.get("vpnCandidates");
                                    if (candidates != null) {
                                        map.put("vpnOtherCandidates", candidates);
                                    }
                                    CharSequence confidenceSource = (CharSequence) vpnInfo.get("vpnApp");
                                    // Confidence: with a non-empty vpnApp, the result is "likely"
                                    // when vpnAppGuess is "true", else "exact".
                                    // With no vpnApp, it is "candidates" if vpnCandidates exists,
                                    // else "".
                                    String confidence = confidenceSource == null || confidenceSource.length() == 0
                                        ? (vpnInfo.get("vpnCandidates") != null ? "candidates" : "")
                                        : ObjectUtils.equal(vpnInfo.get("vpnAppGuess"), "true") ? "likely" : "exact";
                                    map.put("vpnOtherConfidence", confidence);
                                } catch (Exception e) {
                                }
                            }
                            try {
                                // underHandle is not among the base keys, so it is null here
                                // unless the vpnDetails merge added it.
                                String underHandle = (String) map.get("underHandle");
                                map.putAll(NetworkInfoHelper.underlyingInfo(cm, activeNetwork, underHandle));
                            } catch (Exception e) {
                            }
                            try {
                                // Read again because the underlyingInfo merge just above may have
                                // added or replaced underHandle.
                                String underHandle = (String) map.get("underHandle");
                                map.putAll(NetworkInfoHelper.cellularInfo(application, cm, activeNetwork, type, underHandle));
                            } catch (Exception e) {
                                // On failure, only the cellular flag is added. It is "true" when
                                // the active type is Mobile data, or when the underType entry is
                                // "Mobile data".
                                map.put("cellular", String.valueOf(type.equals("Mobile data") || ObjectUtils.equal(map.get("underType"), "Mobile data")));
                            }
                            // Only from Q onward. This picks the first network with Wi-Fi
                            // transport among all networks, which need not be the active one, and
                            // reads its WifiInfo from the transport info.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                try {
                                    Network[] allNetworks = cm.getAllNetworks();
                                    ArrayList capabilities = new ArrayList();
                                    for (Network network : allNetworks) {
                                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                                        if (caps != null) {
                                            capabilities.add(caps);
                                        }
                                    }

                                    Iterator iterator = capabilities.iterator();
                                    Object next = null;
                                    while (true) {
                                        if (!iterator.hasNext()) {
                                            break;
                                        }
                                        Object candidate = iterator.next();
                                        if (((NetworkCapabilities) candidate).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                            next = candidate;
                                            break;
                                        }
                                    }
                                    NetworkCapabilities wifiCapabilities = (NetworkCapabilities) next;
                                    TransportInfo transportInfo = wifiCapabilities != null ? wifiCapabilities.getTransportInfo() : null;
                                    WifiInfo wifi = transportInfo instanceof WifiInfo ? (WifiInfo) transportInfo : null;
                                    if (wifi != null) {
                                        // An RSSI of -127 or lower is not reported, and neither is
                                        // the signal level that depends on it.
                                        if (wifi.getRssi() > -127) {
                                            map.put("wifiDbm", String.valueOf(wifi.getRssi()));
                                            int rssi = wifi.getRssi();
                                            Integer signalLevel;
                                            try {
                                                Object wifiService = application.getApplicationContext().getSystemService("wifi");
                                                if (wifiService instanceof WifiManager) {
                                                    WifiManager wifiManager = (WifiManager) wifiService;
                                                    // From R onward the level uses the WifiManager
                                                    // instance scale; earlier releases use the static
                                                    // method with 5 levels, which gives 0 to 4. A
                                                    // missing service or a failure leaves the key out.
                                                    signalLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? wifiManager.calculateSignalLevel(rssi) : WifiManager.calculateSignalLevel(rssi, 5);
                                                } else {
                                                    signalLevel = null;
                                                }
                                            } catch (Exception e) {
                                                signalLevel = null;
                                            }
                                            if (signalLevel != null) {
                                                map.put("wifiLevel", String.valueOf(signalLevel.intValue()));
                                            }

                                        }

                                        // Link speed in Mbps and frequency in MHz are written only
                                        // when positive, so unknown values leave their keys out.
                                        if (wifi.getLinkSpeed() > 0) {
                                            map.put("wifiLinkMbps", String.valueOf(wifi.getLinkSpeed()));
                                        }

                                        if (wifi.getFrequency() > 0) {
                                            map.put("wifiMhz", String.valueOf(wifi.getFrequency()));
                                        }

                                    }

                                } catch (Exception e) {
                                }
                            }
                            methodResult.success(map);

                        } else {
                            // Sent when there is a ConnectivityManager but no active network. It
                            // is the same map as the no-manager case, with airplane read as above.
                            Map noNetworkInfo = MapBuilder.mapOf(new KeyValue[] {
                                new KeyValue("name", ""),
                                new KeyValue("type", "None"),
                                new KeyValue("localIp", ""),
                                new KeyValue("gatewayIp", ""),
                                new KeyValue("dnsServers", ""),
                                new KeyValue("privateDns", ""),
                                new KeyValue("airplane", airplaneString),
                                new KeyValue("vpn", "false")});
                            methodResult.success(noNetworkInfo);
                            return;
                        }

                        return;
                    }
                    // Any failure, a missing WifiManager, or no connection info gives an empty
                    // name; the reply is always a success with a string.
                    case "wifiName": {
                        String wifiName = "";
                        try {
                            Object wifiService = application.getApplicationContext().getSystemService("wifi");
                            String ssidName;
                            if (wifiService instanceof WifiManager) {
                                WifiManager wifiManager = (WifiManager) wifiService;
                                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                String ssid = connectionInfo != null ? connectionInfo.getSSID() : null;
                                if (ssid != null) {
                                    // Trim quote characters from both ends of the SSID
                                    int start = 0;
                                    int end = ssid.length() - 1;
                                    while (start <= end && ssid.charAt(start) == '"') {
                                        start++;
                                    }
                                    while (end >= start && ssid.charAt(end) == '"') {
                                        end--;
                                    }
                                    ssidName = ssid.substring(start, end + 1);
                                } else {
                                    ssidName = "";
                                }
                            } else {
                                ssidName = "";
                            }
                            // The platform returns "<unknown ssid>" when the name is not available
                            // to the app; that placeholder is answered as "".
                            if (!ssidName.equals("<unknown ssid>")) {
                                wifiName = ssidName;
                            }
                        } catch (Exception e) {
                        }
                        methodResult.success(wifiName);
                        return;
                    }
                    default:
                        methodResult.notImplemented();
                        return;
                }
            }
            case 1:
                handleMonitor(methodCall, methodResult);
                return;
            case 2:
                handleOverlay(methodCall, methodResult);
                return;
            default: {
                // This branch has no catch, so an exception, e.g. from a wrong argument type,
                // leaves onMethodCall instead of becoming an error result.
                switch (methodCall.method) {
                    // A missing or non-map argument becomes an empty map, so every field then
                    // takes its default: score -1, targetIsWan true, spark "", updatedAt now and
                    // null for the other strings.
                    case "update": {
                        Object arg = methodCall.arguments;
                        Map map = arg instanceof Map ? (Map) arg : null;
                        if (map == null) map = Collections.EMPTY_MAP;
                        Object forceObj = map.get("force");
                        Boolean forceValue = forceObj instanceof Boolean ? (Boolean) forceObj : null;
                        boolean forceUpdate = forceValue != null ? forceValue.booleanValue() : false;
                        SharedPreferences prefs = application.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        Object scoreObj = map.get("score");
                        // Any Number is accepted and truncated by intValue, so 87.6 is stored as
                        // 87; values of other types store -1.
                        Number scoreNumber = scoreObj instanceof Number ? (Number) scoreObj : null;
                        Number score = scoreNumber != null ? scoreNumber : Integer.valueOf(-1);
                        editor.putInt("score", score.intValue());
                        Object stateObj = map.get("state");
                        // putString with null removes the key, so a string field left out of this
                        // update clears the value stored before instead of keeping it.
                        editor.putString("state", stateObj instanceof String ? (String) stateObj : null);
                        Object stateLabelObj = map.get("stateLabel");
                        editor.putString("stateLabel", stateLabelObj instanceof String ? (String) stateLabelObj : null);
                        Object targetObj = map.get("target");
                        editor.putString("target", targetObj instanceof String ? (String) targetObj : null);
                        Object targetMsObj = map.get("targetMs");
                        editor.putString("targetMs", targetMsObj instanceof String ? (String) targetMsObj : null);
                        Object targetIsWanObj = map.get("targetIsWan");
                        Boolean targetIsWanValue = targetIsWanObj instanceof Boolean ? (Boolean) targetIsWanObj : null;
                        Boolean targetIsWan = targetIsWanValue != null ? targetIsWanValue : true;
                        editor.putBoolean("targetIsWan", targetIsWan.booleanValue());
                        Object routerMsObj = map.get("routerMs");
                        editor.putString("routerMs", routerMsObj instanceof String ? (String) routerMsObj : null);
                        Object internetMsObj = map.get("internetMs");
                        editor.putString("internetMs", internetMsObj instanceof String ? (String) internetMsObj : null);
                        Object jitterObj = map.get("jitter");
                        editor.putString("jitter", jitterObj instanceof String ? (String) jitterObj : null);
                        Object lossObj = map.get("loss");
                        editor.putString("loss", lossObj instanceof String ? (String) lossObj : null);
                        Object routerStatusObj = map.get("routerStatus");
                        editor.putString("routerStatus", routerStatusObj instanceof String ? (String) routerStatusObj : null);
                        Object internetStatusObj = map.get("internetStatus");
                        editor.putString("internetStatus", internetStatusObj instanceof String ? (String) internetStatusObj : null);
                        Object targetStatusObj = map.get("targetStatus");
                        editor.putString("targetStatus", targetStatusObj instanceof String ? (String) targetStatusObj : null);
                        Object sparkObj = map.get("spark");
                        String sparkValue = sparkObj instanceof String ? (String) sparkObj : null;
                        String spark = sparkValue != null ? sparkValue : "";
                        editor.putString("spark", spark);
                        Object updatedAtObj = map.get("updatedAt");
                        Number updatedAtNumber = updatedAtObj instanceof Number ? (Number) updatedAtObj : null;
                        // updatedAt accepts any Number, so small values that arrive as Integer
                        // still store correctly through longValue; without one, the current epoch
                        // milliseconds are stored.
                        Number updatedAt = updatedAtNumber != null ? updatedAtNumber : (Number) System.currentTimeMillis();
                        editor.putLong("updatedAt", updatedAt.longValue());
                        // apply fills the in-memory preferences at once, so the widget redraw
                        // below already sees the new values.
                        editor.apply();
                        // Widgets are redrawn only while the device is interactive or when force
                        // is true; otherwise the data is stored but the widgets are left as they
                        // were.
                        boolean isInteractive = application.getSystemService(PowerManager.class).isInteractive();
                        if (isInteractive || forceUpdate) {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
                            ComponentName widgetComponent = new ComponentName(application, PulseWidget.class);
                            int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
                            // With no placed widgets, updateWidgets is not called at all.
                            if (widgetIds.length != 0) {
                                WidgetUpdater.updateWidgets(application, appWidgetManager, widgetIds);
                            }

                        }

                        methodResult.success(null);
                        return;
                    }
                    case "placed": {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
                        ComponentName component = new ComponentName(application, PulseWidget.class);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(component);
                        // Answers true when at least one widget of this provider is placed.
                        methodResult.success(widgetIds.length != 0);
                        return;
                    }
                    case "opacity": {
                        // Stored as float and widened to double for the reply; the default is 1.0
                        // when never set.
                        double opacity = application.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE).getFloat("opacity", 1.0f);
                        methodResult.success(opacity);
                        return;
                    }
                    case "refreshMinutes": {
                        // Answers 30 when no interval was ever stored.
                        methodResult.success(application.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE).getInt("refresh_minutes", 30));
                        return;
                    }
                    case "setOpacity": {
                        // opacity must arrive as a Double, or the cast throws out of onMethodCall.
                        // Widgets are redrawn right away, whatever the screen state, unlike
                        // update.
                        Double opacityArg = (Double) methodCall.argument("opacity");
                        float opacity = (float) (opacityArg != null ? opacityArg.doubleValue() : 1.0);
                        application.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE).edit().putFloat("opacity", opacity).apply();
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
                        ComponentName component = new ComponentName(application, PulseWidget.class);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(component);
                        if (widgetIds.length != 0) {
                            WidgetUpdater.updateWidgets(application, appWidgetManager, widgetIds);
                        }

                        methodResult.success(null);
                        return;
                    }
                    case "setLanguage": {
                        // The language code is stored in the "pulse" file, not in "pulse_widget".
                        // A null or missing code removes the stored value.
                        String code = (String) methodCall.argument("code");
                        application.getSharedPreferences("pulse", Context.MODE_PRIVATE).edit().putString("app_language", code).apply();
                        methodResult.success(null);
                        return;
                    }
                    case "setRefreshMinutes": {
                        // minutes must arrive as an Integer; a missing value gives 30. The same
                        // number is stored and passed to scheduleRefresh, with no range check, so
                        // 0 or negative values go through as given.
                        Integer minutesArg = (Integer) methodCall.argument("minutes");
                        int minutes = minutesArg != null ? minutesArg : 30;
                        SharedPreferences.Editor editor = application.getSharedPreferences("pulse_widget", Context.MODE_PRIVATE).edit();
                        editor.putInt("refresh_minutes", minutes);
                        editor.apply();
                        WidgetUpdater.scheduleRefresh(application, minutes);
                        methodResult.success(null);
                        return;
                    }
                    case "requestPin": {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
                        // Answers false when the launcher cannot pin widgets. Otherwise it answers
                        // whether the pin request was accepted, which does not mean a widget was
                        // placed; placed can be asked afterwards.
                        methodResult.success(appWidgetManager.isRequestPinAppWidgetSupported() ? appWidgetManager.requestPinAppWidget(new ComponentName(application, PulseWidget.class), null, null) : false);
                        return;
                    }
                    default:
                        // Unknown widget methods get notImplemented, like the other branches.
                        methodResult.notImplemented();
                        return;
                }
            }
        }
    }
}
