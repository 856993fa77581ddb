/*
 * Checks how HBaseCipherSuiteConstants.getMsMutableArray builds its cipher list. A null
 * configuration still yields a non-empty default list, and names listed in
 * hbase.http.include.ciphers.ext are added to it.
 */
package com.huawei.hadoop.hbase.security;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SmallTests.class)
public class TestHuaweiCipherSuiteConstants {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestHuaweiCipherSuiteConstants.class);

  /**
   * Passing null must not throw; the defaults still come back.
   */
  @Test
  public void testGetMsMutableArrayWhenConfIsNull() {
    HBaseCipherSuiteConstants cipherSuiteConstants = new HBaseCipherSuiteConstants();
    Configuration conf = null;
    String[] msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertNotNull(msMutableArray);
    Assert.assertTrue(msMutableArray.length > 0);
  }

  @Test
  public void testGetMsMutableArrayWhenConfIsEmpty() {
    HBaseCipherSuiteConstants cipherSuiteConstants = new HBaseCipherSuiteConstants();
    Configuration conf = new Configuration();
    String[] msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertNotNull(msMutableArray);
    int defaultLength = msMutableArray.length;

    // An empty extension value must add nothing, so the length matches the default measured before
    // the key was set.
    conf.set("hbase.http.include.ciphers.ext", "");
    msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertEquals("No new ciphers must be included", defaultLength, msMutableArray.length);
  }

  @Test
  public void testGetMsMutableArrayShouldIncludeTheConfiguredValues() {
    HBaseCipherSuiteConstants cipherSuiteConstants = new HBaseCipherSuiteConstants();
    Configuration conf = new Configuration();
    String[] msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertNotNull(msMutableArray);
    int defaultLength = msMutableArray.length;

    // Three comma-separated names must grow the list by exactly three, one entry per name.
    conf.set("hbase.http.include.ciphers.ext", "A,B,C");
    msMutableArray = cipherSuiteConstants.getMsMutableArray(conf);
    Assert.assertEquals("Configured ciphers must be included", defaultLength+3,
      msMutableArray.length);
  }

}
