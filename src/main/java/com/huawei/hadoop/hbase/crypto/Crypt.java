package com.huawei.hadoop.hbase.crypto;

/**
 * Decrypts the secrets kept in the configuration; the class is chosen by hbase.config.crypt.class.
 */
public interface Crypt {
  String decrypt(String cipherText) throws Exception;
}
