package org.cyberix.radius.nbi.commander.user.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.Function;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.sso.Result;

/**
 * How a RADIUS user's password is stored (Encryption-Type): the RADIUS attribute that holds it
 * and the function that turns the clear text into its value.
 */
public enum PasswordType {
    ClearText("Cleartext-Password", null),
    MD5("MD5-Password", "MD5"),
    SHA1("SHA-Password", "SHA-1");

    private final String radiusAttribute;
    private final String algorithm;

    PasswordType(String radiusAttribute, String algorithm) {
        this.radiusAttribute = radiusAttribute;
        this.algorithm = algorithm;
    }

    public static PasswordType getDefault() {
        return ClearText;
    }

    public static Optional<PasswordType> findByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equals(name)).findFirst();
    }

    public String getRadiusAttribute() {
        return radiusAttribute;
    }

    /** Clear text to the stored value (hex digest), or the error of an unusable algorithm. */
    public Function<String, Result<String, NbiResponse>> getHashFunction() {
        return password -> {
            if (algorithm == null) {
                return new Result.Ok<>(password);
            }
            try {
                byte[] digest = MessageDigest.getInstance(algorithm).digest(password.getBytes(StandardCharsets.UTF_8));
                return new Result.Ok<>(HexFormat.of().formatHex(digest));
            } catch (NoSuchAlgorithmException e) {
                return new Result.Err<>(NbiResponse.localized(ErrorCode.UNSUPPORTED_ENCRYPTION_TYPE, name()));
            }
        };
    }
}
