package com.garletia.agent.installer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the client id and secret that the setup program writes into wrapper.conf, so that the
 * runtime decrypts them with the key it is given as anypoint.platform.encryption_key. The format is
 * the runtime's secure property: "![" + Base64(AES/CBC/PKCS5Padding) + "]", the key being the UTF-8
 * bytes of the text (16, 24 or 32 bytes) and the IV its first 16 bytes.
 */
public class RuntimeEncrypter {

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private final String key;

  public RuntimeEncrypter(String key) {
    this.key = key;
  }

  public String encrypt(String value) {
    try {
      byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      byte[] iv = new byte[16];
      System.arraycopy(keyBytes, 0, iv, 0, Math.min(16, keyBytes.length));
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      return "![" + Base64.getEncoder().encodeToString(encrypted) + "]";
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IllegalStateException("Could not encrypt with the given encryption key", e);
    }
  }
}
