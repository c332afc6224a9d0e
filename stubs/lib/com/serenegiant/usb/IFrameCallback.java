// Stand-in for the frame callback of saki4510t's UVCCamera library (com.serenegiant.usb), which can't be had here.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /** One frame in the pixel format asked for; the buffer is reused after the call returns. */
    void onFrame(ByteBuffer frame);
}
