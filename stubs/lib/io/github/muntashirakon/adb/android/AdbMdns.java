// Stand-in for libadb-android's AdbMdns: finds this device's ADB services over mDNS with NsdManager.
package io.github.muntashirakon.adb.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

/**
 * Reports the port of a service type ("adb-tls-pairing", "adb-tls-connect"); -1 when the service is lost. Under
 * Robolectric nothing answers mDNS on the host: ShadowNsdManager only keeps the listeners, so whoever plays the
 * device (a test) announces its services to them.
 */
public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress hostAddress, int port);
    }

    private final NsdManager nsd;
    private final String serviceType;
    private final OnAdbDaemonDiscoveredListener listener;
    private boolean running;

    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onStartDiscoveryFailed(String type, int error) { running = false; }
        @Override public void onStopDiscoveryFailed(String type, int error) { }
        @Override public void onDiscoveryStarted(String type) { }
        @Override public void onDiscoveryStopped(String type) { }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo i, int error) { }

                @Override
                public void onServiceResolved(NsdServiceInfo i) {
                    if (running) listener.onPortChanged(i.getHost(), i.getPort());
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            if (running) listener.onPortChanged(null, -1);
        }
    };

    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = String.format("_%s._tcp", serviceType);
        this.listener = listener;
    }

    public void start() {
        if (running || nsd == null) return;
        running = true;
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public void stop() {
        if (!running) return;
        running = false;
        nsd.stopServiceDiscovery(discovery);
    }
}
