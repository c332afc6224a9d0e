// Stand-in for UVCCamera of saki4510t's UVCCamera library (com.serenegiant.usb): plays the fingerprint sensor, streaming NV21 640x480 frames made from the finger images given to feed().
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final int W = 640, H = 480;
    // The sensor's window: rows 95..379 of the frame show the finger squashed vertically by 1/1.7.
    private static final int TOP = 95, ROWS = 285;
    private static final double SQUASH = 1.7;
    private static final int FINGER_FRAMES = 10, LIFTED_FRAMES = 10, FRAME_MS = 40;
    private static final byte DARK = 16;

    /** Y planes of the fingers still to be placed, in order. */
    private static final ArrayDeque<byte[]> fingers = new ArrayDeque<>();

    /**
     * Queues finger images (8-bit gray, row by row, ridges dark as on an ink print) that are
     * placed on the sensor one after another: each is shown for FINGER_FRAMES frames, stretched
     * to 640x484 and squashed into the window, then the finger is lifted for LIFTED_FRAMES dark
     * frames. With nothing queued the sensor shows dark frames only.
     */
    public static void feed(int width, int height, byte[]... images) {
        for (byte[] gray : images) {
            byte[] y = new byte[W * H];
            Arrays.fill(y, DARK);
            for (int r = 0; r < ROWS; r++) {
                // Row r of the window is row r*1.7 of the 484-row image, interpolated.
                double sy = Math.min(r * SQUASH * height / 484.0, height - 1);
                int y0 = (int) sy, y1 = Math.min(y0 + 1, height - 1);
                double wy = sy - y0;
                for (int x = 0; x < W; x++) {
                    int sx = x * width / W;
                    int a = gray[y0 * width + sx] & 0xFF, b = gray[y1 * width + sx] & 0xFF;
                    // The sensor sees ridges bright.
                    y[(TOP + r) * W + x] = (byte) (255 - (int) Math.round(a + (b - a) * wy));
                }
            }
            synchronized (fingers) { fingers.add(y); }
        }
    }

    private USBMonitor.UsbControlBlock block;
    private IFrameCallback callback;
    private Thread streamer;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.connection == null)
            throw new IllegalStateException("No se pudo abrir el sensor USB");
        block = ctrlBlock;
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (block == null) throw new IllegalStateException("Cámara cerrada");
        if (width != W || height != H || (frameFormat != FRAME_FORMAT_MJPEG && frameFormat != FRAME_FORMAT_YUYV))
            throw new IllegalArgumentException("Tamaño de vista previa no soportado");
    }

    public synchronized void setFrameCallback(IFrameCallback cb, int pixelFormat) {
        callback = cb;
    }

    /** Frames are not drawn anywhere. */
    public void setPreviewTexture(SurfaceTexture texture) {}

    public synchronized void startPreview() {
        if (block == null || block.connection == null || callback == null || streamer != null) return;
        IFrameCallback cb = callback;
        USBMonitor.UsbControlBlock device = block;
        streamer = new Thread(() -> stream(cb, device), "UVCCamera");
        streamer.start();
    }

    public synchronized void stopPreview() {
        if (streamer != null) streamer.interrupt();
        streamer = null;
    }

    public synchronized void destroy() {
        stopPreview();
        block = null;
        callback = null;
    }

    private static void stream(IFrameCallback cb, USBMonitor.UsbControlBlock device) {
        // NV21: the Y plane, then interleaved VU (neutral gray).
        ByteBuffer frame = ByteBuffer.allocateDirect(W * H * 3 / 2);
        for (int i = W * H; i < frame.capacity(); i++) frame.put(i, (byte) 128);
        byte[] dark = new byte[W * H];
        Arrays.fill(dark, DARK);
        try {
            while (device.connection != null) {
                byte[] finger;
                synchronized (fingers) { finger = fingers.poll(); }
                for (int i = 0; finger != null && i < FINGER_FRAMES; i++) send(cb, device, frame, finger);
                for (int i = 0; i < LIFTED_FRAMES; i++) send(cb, device, frame, dark);
            }
        } catch (InterruptedException e) {
            // stopPreview, or the device was closed
        }
    }

    private static void send(IFrameCallback cb, USBMonitor.UsbControlBlock device, ByteBuffer frame, byte[] y)
            throws InterruptedException {
        Thread.sleep(FRAME_MS);
        if (device.connection == null) throw new InterruptedException();
        frame.clear();
        frame.put(y);
        frame.clear();
        cb.onFrame(frame);
    }
}
