/*
 * Static helpers for file hashing, identifier filtering, whole-file reads and device
 * identification, plus native token functions. generateDeviceId builds a seed from native CPU and
 * volume ids and an MD5 of the lowercased absolute working directory. It hashes that seed again
 * with MD5 and renders a short base-36 id. Each helper signals failure in its own way: computeSha1
 * returns an empty string, readFileBytes returns null and generateDeviceId returns "unknown".
 */
package com.pellenor.dragonfly2.sdk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileSystems;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lombok.Lombok;

class DragonflyUtilities {
    /**
     * Compute SHA-1 checksum of file
     * @param filePath path to file
     * @return hex string representing SHA-1 of file
     */
    static String computeSha1(String filePath) {
        MessageDigest md;
        FileInputStream fis = null;

        try {
            md = MessageDigest.getInstance("SHA1");

            fis = new FileInputStream(filePath);
            byte[] dataBytes = new byte[1024];

            int nread = 0;
            // Reads in 1024-byte chunks and feeds only the nread bytes actually read, so a short
            // final chunk adds no stale bytes.
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }

            byte[] mdbytes = md.digest();

            // convert the byte to hex format method
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping the zero pad: byte 0x0a gives 0x10a, "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after a caught exception, so an empty string stands for any failure,
        // including a missing file.
        return "";
    }

    /**
     * Accepts ASCII digits and letters, space, underscore, hyphen, dot and at sign; an empty
     * sequence returns true, and a null argument throws.
     */
    static boolean isSafeIdentifier(final CharSequence identifier) {
        final int length = identifier.length();
        for (int i = 0; i < length; ++i) {
            final char c = identifier.charAt(i);
            if ((('0' <= c) && (c <= '9')) ||
                    (('a' <= c) && (c <= 'z')) ||
                    (('A' <= c) && (c <= 'Z')) ||
                    (c == ' ') || (c == '_') || (c == '-') || (c == '.') || (c == '@')) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Truncates string to a maximum length, allowing only safe identifiers
     * @param s
     */
    static String truncateName(String s, int maxLength) {
        if (!isSafeIdentifier(s)) {
            return "";
        }

        // Truncation happens before lowercasing and replacing spaces, so the length is unchanged:
        // "My Site.1" with maxLength 4 gives "My S", then "my s", then "my_s".
        return s.substring(0, Math.min(s.length(), maxLength)).toLowerCase().replaceAll(" ", "_");
    }

    static byte[] readFileBytes(String path) {
        byte[] bytes = null;
        File file = null;

        file = new File(path);
        bytes = new byte[(int) file.length()]; // Note: this loads the entire file in memory

        try (BufferedInputStream stream = new BufferedInputStream(
                    new FileInputStream(file))) {
            stream.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "%s: %s", "Dragonfly2SDK", e.getMessage()));
            // Errors are logged and turned into a null result, so callers must check for null.
            bytes = null;
        } catch (IOException e) {
            DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "%s: %s", "Dragonfly2SDK", e.getMessage()));
            bytes = null;
        }

        return bytes;
    }

    static boolean fileExists(String path) {
        File file = new File(path);
        // Directories count as absent, so only non-directory entries return true.
        if (file.exists() && !file.isDirectory()) {
            return true;
        }
        return false;
    }

    private static String computeWorkingDirHash() {
        try {
            // The path is lowercased before hashing, so working directories that differ only in
            // letter case give the same hash.
            String workingDir = FileSystems.getDefault().getPath(".").toAbsolutePath().toString().toLowerCase();
            byte[] hash = MessageDigest.getInstance("MD5").digest(workingDir.getBytes());
            BigInteger bigInt = new BigInteger(1, hash);
            // BigInteger drops leading zeros, so the hex string can be shorter than 32 characters.
            return bigInt.toString(16).toUpperCase();
        } catch (Throwable t) {
            // sneakyThrow rethrows the original exception without declaring it; a checked one then
            // reaches the catch in generateDeviceId.
            throw Lombok.sneakyThrow(t);
        }
    }

    private static String buildDeviceSeed() {
        return Dragonfly.nGetCpuId() + "-" +
                Dragonfly.nGetVolumeId() + "-" + computeWorkingDirHash();
    }

    public static String generateDeviceId() {
        try {
            StringBuilder deviceIdStr = new StringBuilder();
            String seed = buildDeviceSeed();
            if ( seed == null ) {
                return "unknown";
            }
            deviceIdStr.append( seed );
            DragonflySdkUtils.defaultLogger.info( "Dragonfly2SDK: Device ID, seed used: '" + deviceIdStr.toString() + "'" );
            // A fixed suffix is appended before hashing, so the id differs from a plain MD5 of the
            // seed.
            byte[] bytes = (deviceIdStr.toString() + "wxyz").getBytes();
            byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
            BigInteger bigInt = new BigInteger(1, hash);
            // The 128-bit hash is written in base 36, its first 11 digits kept and prefixed with
            // 'd', giving 12 characters before upper-casing; a base-36 form shorter than 11 digits
            // makes substring throw, which yields "unknown".
            String base36 = 'd' + bigInt.toString(36).substring(0, 11);
            return base36.toUpperCase();
        }
        catch ( Exception e ) {
            DragonflySdkUtils.defaultLogger.error( "Dragonfly2SDK: Unable to generate device ID" );
        }
        return "unknown";
    }

    static native long nGenerateToken(String account, String password, String mac_address, String deviceID, String tokenFilePath);

    static native boolean nDeleteToken(String account, String password, String mac_address);

    static native boolean nCheckToken(String account, String password, String mac_address, String deviceID, String tokenFilePath);
}
