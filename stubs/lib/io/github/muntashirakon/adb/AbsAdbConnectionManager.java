// Stand-in for libadb-android's connection manager: plays this device's own wireless-debugging adbd, which no host has.
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.net.ConnectException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the members the app calls. The daemon's side is {@link Device}, set by whoever runs the app in place of the
 * tablet: the code and ports that Developer options › Wireless debugging shows (the ports are announced over mDNS, as
 * on the device) and what the device's shell may do beyond the app's own rights. Pairing needs the pairing port and
 * the code shown, and makes the daemon trust this client's certificate; connecting needs the connect port and a
 * trusted certificate; a {@code shell:} stream runs the two commands the app sends, {@code dpm set-device-owner} and
 * {@code settings put global}, through {@link Device.Host} and returns what the shell would print. Turning
 * {@code adb_wifi_enabled} off closes both ports. Without a host there is no shell. Under Robolectric the host is the
 * test: the app cannot make itself device owner, so the test's host tells ShadowDevicePolicyManager, as dpm would.
 */
public abstract class AbsAdbConnectionManager implements AutoCloseable {

    /** This device's wireless-debugging daemon. */
    public static final class Device {
        /** What the device's shell can do that the app cannot. */
        public interface Host {
            /** Makes the admin component the device owner, or throws why not. */
            void setDeviceOwner(String admin) throws Exception;

            void putGlobalSetting(String key, String value);
        }

        /** The six digits "Pair device with pairing code" shows; null while that dialog is closed. */
        public static volatile String pairingCode;
        public static volatile int pairingPort = -1;
        /** -1 while wireless debugging is off. */
        public static volatile int connectPort = -1;
        public static volatile Host host;
        static final Set<String> trusted = ConcurrentHashMap.newKeySet();

        /** Wireless debugging off, nothing paired. */
        public static void reset() {
            pairingCode = null;
            pairingPort = -1;
            connectPort = -1;
            host = null;
            trusted.clear();
        }

        private Device() {
        }
    }

    private int api;
    private volatile boolean connected;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public boolean pair(String host, int port, String pairingCode) throws Exception {
        String shown = Device.pairingCode;
        if (shown == null || port <= 0 || port != Device.pairingPort) throw new ConnectException("Connection refused");
        if (!shown.equals(pairingCode)) return false;
        Device.trusted.add(id());
        Device.pairingCode = null;
        return true;
    }

    public boolean connect(String host, int port) throws Exception {
        if (port <= 0 || port != Device.connectPort) throw new ConnectException("Connection refused");
        connected = Device.trusted.contains(id());
        return connected;
    }

    public boolean isConnected() {
        return connected && Device.connectPort > 0;
    }

    public AdbStream openStream(String destination) throws Exception {
        if (!isConnected()) throw new IllegalStateException("Not connected to ADB");
        if (!destination.startsWith("shell:")) throw new IOException("Unsupported service " + destination);
        return new AdbStream(shell(destination.substring(6).trim().split("\\s+")).getBytes());
    }

    public void disconnect() {
        connected = false;
    }

    @Override
    public void close() {
        disconnect();
    }

    private String id() {
        try {
            return Base64.getEncoder().encodeToString(getCertificate().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String shell(String[] a) throws IOException {
        Device.Host host = Device.host;
        if (host == null) throw new IOException("No shell on this host");
        if (a.length == 3 && a[0].equals("dpm") && a[1].equals("set-device-owner")) {
            try {
                host.setDeviceOwner(a[2]);
                return "Success: Device owner set to package " + a[2] + "\n";
            } catch (Exception e) {
                return "Error: " + e.getMessage() + "\n";
            }
        }
        if (a.length == 5 && a[0].equals("settings") && a[1].equals("put") && a[2].equals("global")) {
            host.putGlobalSetting(a[3], a[4]);
            if (a[3].equals("adb_wifi_enabled") && a[4].equals("0")) {
                Device.pairingPort = -1;
                Device.connectPort = -1;
            }
            return "";
        }
        return "/system/bin/sh: " + a[0] + ": inaccessible or not found\n";
    }
}
