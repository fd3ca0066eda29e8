/*
 * Builds one byte array at class load from the build fingerprint followed by the device serial,
 * encoded as UTF-8.
 */
package app.camera.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public final class DeviceId {
    public static final byte[] deviceIdBytes;

    static {
        StringBuilder b = new StringBuilder();
        String fingerprint = Build.FINGERPRINT;
        if (null != fingerprint)
            b.append(fingerprint);
        String serial = null;
        try {
            // Because SERIAL is read reflectively, any failure just leaves serial null, and the
            // array then holds the fingerprint alone.
            serial = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
        }
        if (null != serial)
            b.append(serial);
        try {
            deviceIdBytes = b.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }
}
