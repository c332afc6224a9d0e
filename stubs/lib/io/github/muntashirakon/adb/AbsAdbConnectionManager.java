// Stand-in for libadb-android's connection manager (wireless-debugging ADB to this device's own adbd).
package io.github.muntashirakon.adb;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Only the members the app calls. There is no adbd to reach off-device: pairing and connecting
 * fail, and no stream can be opened.
 */
public abstract class AbsAdbConnectionManager implements AutoCloseable {
    private int api;
    private boolean connected;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public boolean pair(String host, int port, String pairingCode) throws Exception {
        return false;
    }

    public boolean connect(String host, int port) throws Exception {
        connected = false;
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public AdbStream openStream(String destination) throws Exception {
        if (!connected) throw new IllegalStateException("Not connected to ADB");
        throw new UnsupportedOperationException(destination);
    }

    public void disconnect() {
        connected = false;
    }

    @Override
    public void close() {
        disconnect();
    }
}
