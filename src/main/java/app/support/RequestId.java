/*
 * Builds a request id from ten packed bytes, holding the seconds since the epoch, the millisecond
 * part, a process-wide sequence number and the process id. The first 12 characters of a digest of
 * the provider's id are appended to it. The result is upper-cased, kept on the instance for
 * toString and also written to the static id.
 */
package app.support;

import android.os.Process;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class RequestId {
    /**
     * This field is static, so every construction overwrites it and it holds the most recent id.
     */
    public static String id;

    private final String instanceId;

    public RequestId(IdProvider kit) {
        byte[] byteArray = new byte[10];

        long millis = new Date().getTime();
        // seconds is cast to int when it is packed. milliseconds lies between 0 and 999, so it
        // fits in the two bytes that toShortBytes gives it.
        long seconds = millis/1000;
        long milliseconds = millis%1000;

        ByteBuffer _buffer;
        _buffer = ByteBuffer.allocate(4);
        // INT
        _buffer.putInt((int) seconds);
        _buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) _buffer).position(0);
        byte[] times = _buffer.array();
        byteArray[0] = times[0];
        byteArray[1] = times[1];
        byteArray[2] = times[2];
        byteArray[3] = times[3];

        byte[] msc = RequestId.toShortBytes(milliseconds);
        byteArray[4] = msc[0];
        byteArray[5] = msc[1];

        // incrementAndGet makes the first id use 1. toShortBytes keeps only the low 16 bits, so
        // 70000 is written as 4464, the bytes 0x11 0x70.
        byte[] seq = RequestId.toShortBytes(sequence.incrementAndGet());
        byteArray[6] = seq[0];
        byteArray[7] = seq[1];

        // shortValue keeps only the low 16 bits of the pid, so pids above 32767 come out wrapped.
        byte[] pid = RequestId.toShortBytes(Integer.valueOf(Process.myPid()).shortValue());
        byteArray[8] = pid[0];
        byteArray[9] = pid[1];

        String secret = StringUtil.digest(kit.getId());
        String encoded = StringUtil.bytesToString(byteArray);
        String[] parts = new String[5];
        // These substrings need at least 20 characters from bytesToString and 12 from the digest;
        // otherwise substring throws StringIndexOutOfBoundsException.
        parts[0] = encoded.substring(0, 12);
        parts[1] = encoded.substring(12, 12+4);
        parts[2] = encoded.substring(16, 16+4);
        parts[3] = secret.substring(0, 12);
        String format = String.format(Locale.US, "%s%s%s%s", parts[0], parts[1], parts[2], parts[3]).toUpperCase(Locale.US);
        id = format;
        instanceId = format;
    }

    public static byte[] toShortBytes(long value){
        ByteBuffer _buffer;
        _buffer = ByteBuffer.allocate(2);
        // SHORT
        _buffer.putShort((short) (value));
        _buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) _buffer).position(0);
        return _buffer.array();
    }

    public static final AtomicLong sequence = new AtomicLong(0L);

    @Override
    public String toString(){
        return instanceId;
    }
}
