package org.apache.commons.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a_2 {
    /**
     * Reads the stream to its end and returns the finished hash; the stream is not closed here.
     */
    public static byte[] a(MessageDigest digest, InputStream stream) throws IOException {
        return b(digest, stream).digest();
    }

    public static MessageDigest a(String str) {
        try {
            return MessageDigest.getInstance(str);
        }
        catch (NoSuchAlgorithmException e) {
            // An unsupported algorithm name becomes an unchecked exception, so callers need not
            // handle the checked one.
            throw new IllegalArgumentException(e);
        }
    }

    public static MessageDigest a() {
        return a("MD5");
    }

    public static byte[] a(InputStream stream) throws IOException {
        return a(a(), stream);
    }

    public static String b(InputStream stream) throws IOException {
        return org.apache.commons.codec.binary.Hex.encodeHexString(a(stream));
    }

    public static MessageDigest b(MessageDigest digest, InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        // Only the bytes actually read go into the digest, so a short final read adds no stale
        // buffer data.
        for (int read = stream.read(buffer, 0, 1024); read > -1; read = stream.read(buffer, 0, 1024)) {
            digest.update(buffer, 0, read);
        }
        return digest;
    }
}
