/*
 * Checks DefaultAESCrypt through the Crypt interface. One test does a round trip where one
 * instance encrypts and a second, created by reflection from the configured class, decrypts;
 * another shows both methods rejecting null or blank input.
 */
package com.huawei.hadoop.hbase.crypto;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.testclassification.SecurityTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({SmallTests.class, SecurityTests.class})
public class TestCryptUtils {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestCryptUtils.class);
  private static final Logger LOG = LoggerFactory.getLogger(TestCryptUtils.class);
  // Ten random alphanumeric characters, drawn once when the class loads, so every test in a run
  // uses the same text.
  private static final String PLAIN_TEXT = RandomStringUtils.randomAlphanumeric(10);

  private Configuration conf;

  @Before
  public void setUp() throws Exception {
    conf = HBaseConfiguration.create();
  }

  @Test
  public void testDecryptFunction() throws Exception {
    // Test for decrypt function
    // get setup for HBASE
    conf.setClass("hbase.config.crypt.class", DefaultAESCrypt.class, Crypt.class);
    DefaultAESCrypt customCrypt = new DefaultAESCrypt();
    String encryptedText  = customCrypt.encrypt(PLAIN_TEXT);
    // Decrypting with a separate instance passes because the key and IV are static and shared by
    // all instances.
    String decryptedPass = getCryptoClass(conf).decrypt(encryptedText);
    LOG.info("Decrypted text is: " + decryptedPass);
    Assert.assertEquals("Decrypted text not as expected!", decryptedPass, PLAIN_TEXT);
  }

  @Test
  public void testEmptyTextIsRejected() throws Exception {
    DefaultAESCrypt crypt = new DefaultAESCrypt();
    // A single space counts as empty, since both methods trim before checking the length.
    for (String text : new String[] { null, " " }) {
      try {
        crypt.encrypt(text);
        Assert.fail("encrypt must reject " + text);
      } catch (IllegalArgumentException expected) {
      }
      try {
        crypt.decrypt(text);
        Assert.fail("decrypt must reject " + text);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  private Crypt getCryptoClass(Configuration conf) {
    // Reads back the class set under hbase.config.crypt.class, checked to be a Crypt subtype;
    // ReflectionUtils then constructs it with this configuration.
    Class<? extends Crypt> cryptClassName = conf.getClass("hbase.config.crypt.class", null, Crypt.class);
    return ReflectionUtils.newInstance(cryptClassName, conf);
  }

}
