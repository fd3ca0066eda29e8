/*
 * Builds a 16-byte AES key from keySalt followed by 8 random bytes kept in an app-private file,
 * which is created on first use. encrypt and decrypt both get the key through buildSecretKey and
 * loadKeyBytes, so the key stays the same for as long as that file exists. Ciphertext travels as
 * the text "cipherHex:ivHex", built and parsed with the two hex helpers, and failures come back as
 * null.
 */
package app.camera.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCryptoHelper {

    /**
     * First half of every key: loadKeyBytes puts it into a 16-byte buffer ahead of the 8 file
     * bytes, so it must stay exactly 8 bytes long or the put overflows.
     */
    public static final byte[] keySalt = new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
    };

    /**
     * Returns null on any IOException; if createKeyFile failed, it has deleted the file, so
     * opening it throws FileNotFoundException and no key is returned.
     */
    public static byte[] loadKeyBytes(Context context) {
        byte[] salt = AesCryptoHelper.keySalt;
        byte[] random = new byte[8];
        try {
            File f = new File(context.getFilesDir(), "87f66ee28a49a55d72ea58e25");
            if (!f.exists()) {
                AesCryptoHelper.createKeyFile(context);
            }
            try (FileInputStream s = new FileInputStream(f)) {
                // One read fills at most the 8-byte array, and any further bytes in the file are
                // ignored.
                s.read(random);
            }
        } catch (IOException e) {
            random = null;
        }
        return (random == null) ? null : ByteBuffer.allocate(16)
                .put(salt)
                .put(random)
                .array();
    }

    /**
     * If writing fails, the stream is closed and the file deleted, so a partly written file is
     * never read later as key material.
     */
    public static void createKeyFile(Context context) {
        FileOutputStream s = null;
        try {
            s = context.openFileOutput("87f66ee28a49a55d72ea58e25", Context.MODE_PRIVATE);
            byte[] b = new byte[8];
            SecureRandom r = new SecureRandom();
            r.nextBytes(b);
            s.write(b);
            s.close();
        } catch (IOException ignored) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            context.deleteFile("87f66ee28a49a55d72ea58e25");
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first: for 0xAF, (b >> 4) & 0x0F is
     * 10 and b & 0x0F is 15, giving "af". The mask drops the sign bits of negative bytes, and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuffer sb = new StringBuffer();
        for (byte b : in) {
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit((b & 0x0F), 16));
        }

        return sb.toString();
    }

    /**
     * Reverses encrypt by taking the hex ciphertext before the colon and the hex IV after it.
     * Input without a colon, a missing key or a cipher failure such as bad padding returns null.
     */
    public static String decrypt(Context context, String encrypt) {
        if (encrypt.indexOf(":") == -1) {
            return null;
        }
        String[] data = encrypt.split(":");
        byte[] secretBytes = hexToBytes(data[0]);
        byte[] iv = hexToBytes(data[1]);

        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey key = buildSecretKey(context);
            if (key == null) {
                return null;
            }
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            decrypted = cipher.doFinal(secretBytes);

            // Uses the platform default charset, matching input.getBytes() in encrypt.
            return new String(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ignored) {

        }

        return null;
    }

    public static String encrypt(Context context, String input) {
        String cryptogram = null;
        byte[] bytesTarget = input.getBytes();
        byte[] encrypted = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey key = buildSecretKey(context);
            if (key == null) {
                return null;
            }
            // Initialising without an IV makes the cipher generate a random one, so equal inputs
            // encrypt differently; getIV must be read after init and sent along for decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();

            encrypted = cipher.doFinal(bytesTarget);
            cryptogram = new StringBuffer()
                    .append(bytesToHex(encrypted))
                    .append(":")
                    .append(bytesToHex(iv))
                    .toString();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ignored) {
        }
        return cryptogram;

    }

    /**
     * Returns null when loadKeyBytes gives null or SecretKeySpec throws IllegalArgumentException;
     * any other throwable is rethrown.
     */
    public static SecretKey buildSecretKey(Context context) {
        SecretKey key;
        try {
            byte[] keyBytes = loadKeyBytes(context);
            if (keyBytes == null) {
                key = null;
            } else {
                key = new SecretKeySpec(keyBytes, "AES");
            }
        } catch (IllegalArgumentException ignored) {
            key = null;
        } catch (Throwable th) {
            throw th;
        }
        return key;
    }

    /**
     * Returns null for any character outside 0-9, a-f or A-F, or for an odd length. Otherwise
     * "0aFF" gives the bytes 0x0A and 0xFF, and "" gives an empty array.
     */
    public static byte[] hexToBytes(String s) {
        byte[] bytes = null;

        final Pattern pattern = Pattern.compile("[^0-9a-fA-F]");
        Matcher matcher = pattern.matcher(s);
        if (matcher.find()) {
            return null;
        }
        if (s.length() % 2 != 0) {
            return null;
        }
        int len = s.length() / 2;
        bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            String byteStr = s.substring(i * 2, (i + 1) * 2);
            // parseInt yields 0 to 255, and the cast wraps values above 127, so "ff" becomes -1.
            bytes[i] = (byte) Integer.parseInt(byteStr, 16);
        }

        return bytes;
    }

}
