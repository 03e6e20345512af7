/*
 * Turns PEM key files into Java keys. readPem strips the dashed BEGIN and END markers and
 * MIME-decodes the rest to DER bytes. The public methods wrap those bytes in a PKCS8 or X509 spec
 * for a KeyFactory of the given algorithm.
 */
package org.cyberix.softwlc.doors.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads keys from PEM files: PKCS#8 private keys and X.509 public keys.
 */
public final class PemUtils {

  /**
   * Throwing stops even reflective construction from making an instance.
   */
  private PemUtils() {
    throw new UnsupportedOperationException();
  }

  public static PrivateKey readPrivateKeyFromFile(String path, String algorithm) throws IOException {
    try {
      return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(readPem(path)));
    } catch (GeneralSecurityException e) {
      throw new IOException("Invalid private key " + path, e);
    }
  }

  public static PublicKey readPublicKeyFromFile(String path, String algorithm) throws IOException {
    try {
      return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(readPem(path)));
    } catch (GeneralSecurityException e) {
      throw new IOException("Invalid public key " + path, e);
    }
  }

  /**
   * The DER bytes between the BEGIN and END lines; a missing file throws FileNotFoundException.
   */
  private static byte[] readPem(String path) throws IOException {
    try (InputStream in = new FileInputStream(path)) {
      // US-ASCII is enough, since PEM is ASCII text.
      String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
      // The regex removes marker lines such as "-----BEGIN PUBLIC KEY-----". The MIME decoder then
      // ignores line breaks, so wrapped Base64 lines decode as one block.
      return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }
  }
}
