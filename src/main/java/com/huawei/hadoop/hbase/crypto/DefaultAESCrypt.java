/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding using one fixed IV and a 16-byte key.
 * The key is built once, when the class loads, from a 32-digit slice of a hex constant picked by a
 * configured offset. Because key and IV are static, text encrypted by one instance decrypts with
 * any other, and cipher text is carried as Base64.
 */
package com.huawei.hadoop.hbase.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class DefaultAESCrypt implements Crypt {
  private static final byte[] AES_IV = {23, 37, -3, 20, -42, 19, 77, -6, -12, 8, -12, 1, 3, -14, 39, -25};
  // 100 hex digits; a 32-digit window starting at the configured offset is used as the key
  private static String AES_KEY_IN_HEX = "000000000000000000000000000000000000000000000000000000000000000000"
      + "0000000000000000000000000000000000";
  private static byte[] AES_KEY;

  private static final String AES_ALGORITHM = "AES";
  private static final String AES_PADDING = "AES/CBC/PKCS5Padding";
  private static final String HBASE_ENCRYPT_DECRYPT_KEY_OFFSET = "hbase.config.encrypt.decrypt.key.offset";
  private static final int DEFAULT_HBASE_ENCRYPT_DECRYPT_KEY_OFFSET = 0;

  static {

    Configuration conf = HBaseConfiguration.create();
    int keyOffset = conf.getInt(HBASE_ENCRYPT_DECRYPT_KEY_OFFSET, DEFAULT_HBASE_ENCRYPT_DECRYPT_KEY_OFFSET);
    String userRequestedKey;
    try {
      // An offset that is negative or leaves fewer than 32 digits makes substring throw; the
      // rethrown exception escapes the static block, so the class fails to load with
      // ExceptionInInitializerError.
      userRequestedKey = AES_KEY_IN_HEX.substring(keyOffset, keyOffset + 32);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Supported value for hbase.config.encrypt.decrypt.key.offset is only between 0 to 68");
    }
    int len = userRequestedKey.length();
    byte[] data = new byte[len / 2];
    // Packs each hex pair into one byte, high digit first: "1f" gives (1 << 4) + 15 = 31, so 32
    // digits yield a 16-byte key.
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(userRequestedKey.charAt(i), 16) << 4)
          + Character.digit(userRequestedKey.charAt(i + 1), 16));
    }
    AES_KEY = data;
  }

  public String encrypt(String plainText) throws Exception {
    if (null == plainText || plainText.trim().length() == 0) {
      throw new IllegalArgumentException("The specified string to be encrypted is either null or empty");
    }

    IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
    // getBytes here and new String in decrypt both use the platform default charset, so a round
    // trip needs the same charset on both sides.
    return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes())));
  }

  @Override
  public String decrypt(String cipherText) throws Exception {
    if (null == cipherText || cipherText.trim().length() == 0) {
      throw new IllegalArgumentException("The specified string to be decrypted is either null or empty");
    }

    IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
    SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES_ALGORITHM);
    Cipher cipher = Cipher.getInstance(AES_PADDING);
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
    return new String(cipher.doFinal(Base64.decodeBase64(cipherText.getBytes())));
  }

}
