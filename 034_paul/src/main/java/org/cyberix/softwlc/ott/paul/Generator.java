package org.cyberix.softwlc.ott.paul;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.util.StringUtils;

public final class Generator {
    private Generator() {}

    /**
     *
     * @param mac mac address
     * @param hwtype mac address hardware type
     * @return password
     * @throws Exception mac address is empty and other exceptions
     */
    public static String generate (String mac, String hwtype) throws Exception {
        // Both inputs are required. hasLength rejects both null and "", but a value of spaces
        // passes here.
        if (!StringUtils.hasLength(mac))
            throw new Exception("No MAC address provided");
        if (!StringUtils.hasLength(hwtype))
            throw new Exception("Empty HWType");

        // Lower-cases and strips separators so every MAC spelling yields the same password; for
        // example "AA-BB-CC-DD-EE-FF" becomes "aabbccddeeff".
        mac = cleanMac(mac);
        // The salt stored in ServerConfig is already an MD5 hex string, so this hashes mac +
        // md5(salt) + hwtype. It fails on a null salt if setConfig has not run.
        return md5(mac + ServerConfig.getInstance().getSalt() + hwtype);
    }

    /**
     * convert mac address from aa:bb:cc:dd:ee:ff to aabbccddeeff
     * @param macToClean mac address
     * @return mac string
     * @throws Exception other exceptions
     */
    private static String cleanMac(String macToClean) throws Exception {
        // Any character outside 0-9a-f is dropped rather than rejected, so only the final length
        // decides validity.
        final String pureMac = macToClean.toLowerCase().replaceAll("[^0-9a-f]", "");
        // The message carries the raw input, not the stripped value, so the caller sees what was
        // sent.
        if (pureMac.length() != 12) throw new Exception("MAC address error {" + macToClean + "}");
        return pureMac;
    }

    /**
     * generate md5 hash from secretString
     * @param secretString string for calculate md5 hash
     * @return md5 hash
     * @throws NoSuchAlgorithmException other exception
     */
    public static String md5(String secretString) throws NoSuchAlgorithmException {
        // Produces 16 digest bytes, which become 32 lower-case hex characters.
        final byte[] digest = MessageDigest.getInstance("MD5").digest(secretString.getBytes());
        StringBuilder builder = new StringBuilder();
        for (byte b : digest)
            builder.append(String.format("%02x", b));
        return builder.toString();
    }
}
