/*
 * Computes MD5 digests of byte arrays or UTF-8 strings and renders them as lowercase hex. An
 * instance wraps one MessageDigest, and update calls add to its input. hexString finishes the
 * digest, which also resets it, so calling it again without new input returns the hash of empty
 * input.
 */
package com.calnetor.paas.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MD5 {
    private final static Logger logger = LoggerFactory.getLogger(MD5.class);

    private MessageDigest md5;

    public MD5() {
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage());
        }
    }

    public void update(byte[] bytes) {
        this.md5.update(bytes);
    }

    public void update(String... strs) {
        for (String str : strs) {
            // Strings are fed one after another with no separator, so md5("ab","c") equals
            // md5("a","bc").
            this.md5.update(str.getBytes(Charset.forName("UTF8")));
        }
    }

    public static String md5(String... strs) {
        MD5 md5 = new MD5();
        md5.update(strs);
        return md5.hexString();
    }

    public void reset() {
        this.md5.reset();
    }

    public String hexString() {
        StringBuffer sb = new StringBuffer();
        for (byte b : this.md5.digest()) {
            // two hex digits per byte, keeping the leading zero
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Like hexString, this finishes and resets the digest, so printing an instance changes its
        // state.
        return this.hexString();
    }
}
