/*
 * Builds the list of TLS cipher suites that the HTTP server accepts. It starts from a fixed
 * default list and appends any suite names read from the configuration.
 */
package com.huawei.hadoop.hbase.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * The TLS cipher suites that the HTTP server accepts.
 */
public class HBaseCipherSuiteConstants {

  private static final String HBASE_HTTP_INCLUDE_CIPHERS_EXT = "hbase.http.include.ciphers.ext";

  private static final String[] DEFAULT_CIPHER_SUITES = {
    "TLS_AES_256_GCM_SHA384",
    "TLS_AES_128_GCM_SHA256",
    "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"
  };

  /**
   * @return the default cipher suites followed by those named in hbase.http.include.ciphers.ext
   */
  public String[] getMsMutableArray(Configuration conf) {
    // The list is copied into an ArrayList because Arrays.asList is fixed-size and would reject
    // add. The copy also keeps the shared static array unchanged.
    List<String> ciphers = new ArrayList<>(Arrays.asList(DEFAULT_CIPHER_SUITES));
    // A null configuration yields only the eleven defaults.
    if (conf != null) {
      // The comma list is split and each name trimmed; an unset key adds nothing. Names already
      // among the defaults are appended again.
      for (String cipher : conf.getTrimmedStrings(HBASE_HTTP_INCLUDE_CIPHERS_EXT)) {
        // Blank entries, such as ones left by stray commas, are dropped.
        if (!cipher.isEmpty()) {
          ciphers.add(cipher);
        }
      }
    }
    // Each call returns a new array, so a caller may change it freely.
    return ciphers.toArray(new String[0]);
  }
}
