// Stand-in for USBMonitor of saki4510t's UVCCamera library (com.serenegiant.usb): USB permission and connection through Android's UsbManager.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDetach(UsbDevice device);
        /** Permission granted and the device opened. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        /** Permission refused. */
        void onCancel(UsbDevice device);
    }

    /** An opened device, handed to UVCCamera.open. */
    public static final class UsbControlBlock {
        final UsbDevice device;
        volatile UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        void close() {
            UsbDeviceConnection c = connection;
            connection = null;
            if (c != null) c.close();
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    private final Context context;
    private final UsbManager manager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> blocks = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connect(device);
                else listener.onCancel(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (USBMonitor.this) { block = blocks.remove(device.getDeviceName()); }
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                listener.onDetach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        registered = true;
    }

    public synchronized void unregister() {
        if (!registered) return;
        registered = false;
        context.unregisterReceiver(receiver);
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(manager.getDeviceList().values());
    }

    /** Connects at once when permission is already held, else asks the user; returns true on failure. */
    public boolean requestPermission(UsbDevice device) {
        // In the library, a null device or an unregistered monitor calls onCancel and returns
        // true; this stub returns true for null without calling onCancel, and never checks whether
        // register() ran.
        if (device == null) return true;
        if (manager.hasPermission(device)) {
            connect(device);
            return false;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        return false;
    }

    public void destroy() {
        unregister();
        List<UsbControlBlock> open;
        synchronized (this) {
            open = new ArrayList<>(blocks.values());
            blocks.clear();
        }
        for (UsbControlBlock b : open) b.close();
    }

    /**
     * Here onConnect runs at once on the caller's thread, and an existing block for the device is
     * closed and replaced, with createNew always true. The library posts the connection to its own
     * worker thread and reuses a stored block, passing createNew false.
     */
    private void connect(UsbDevice device) {
        // A null connection is kept in the block: UVCCamera.open then reports the failure.
        UsbControlBlock block = new UsbControlBlock(device, manager.openDevice(device));
        UsbControlBlock old;
        synchronized (this) { old = blocks.put(device.getDeviceName(), block); }
        if (old != null) old.close();
        listener.onConnect(device, block, true);
    }
}
