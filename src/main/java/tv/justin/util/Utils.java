/*
 * Provides static helpers that read a whole stream into a string and hex-encode an MD5 digest.
 * Each logs its checked exception through JLog and returns null instead of throwing.
 */
package tv.justin.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private Utils (){}

    public static String readStream (InputStream data) {
        BufferedInputStream bufferedData = new BufferedInputStream(data);
        String readData = null;

        try {
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // The loop stops only when read returns -1 at end of stream; a zero-byte read writes
            // nothing and continues.
            for (int bytesRead = 0; bytesRead != -1;)
            {
                bytesRead = bufferedData.read(buffer);

                if (bytesRead > 0) {
                    builder.write(buffer, 0, bytesRead);
                }
            }

            // Decodes the bytes with the platform default charset.
            readData = builder.toString();
        } catch (IOException e) {
            JLog.logThrowable("JTV-Utils", e);
        }

        // Null means an IOException occurred partway through, and any bytes already read are
        // discarded.
        return readData;
    }

    public static String md5 (String input) {
        assert input != null;
        String digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so non-ASCII input may hash differently across
            // platforms.
            digester.update(input.getBytes());
            byte[] bytes = digester.digest();

            StringBuffer buffer = new StringBuffer();
            for (int i=0; i < bytes.length; i++)
                buffer.append(String.format("%02x", bytes[i] & 0xFF));

            digest = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            JLog.logThrowable("JTV-Utils", e);
        }

        return digest;
    }
}
