// Stand-in for libadb-android's ADB stream (one service opened over an ADB connection).
package io.github.muntashirakon.adb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AdbStream implements AutoCloseable {
    private final byte[] output;

    public AdbStream(byte[] output) {
        this.output = output;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(output);
    }

    @Override
    public void close() {
    }
}
