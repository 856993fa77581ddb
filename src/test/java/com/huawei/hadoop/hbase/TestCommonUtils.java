/*
 * Pins down the string-parsing rules of CommonUtils through fixed examples: splitting bracketed
 * IPv6 and plain host:port strings, bracketing IPv6 hosts for RMI, and masking the middle of
 * connection ids. Each test calls one static method with one input and checks the returned array
 * or string, or that IllegalArgumentException is thrown.
 */
package com.huawei.hadoop.hbase;

import org.apache.hadoop.hbase.CommonUtils;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SmallTests.class)
public class TestCommonUtils {
  /**
   * Applies the per-class timeout HBase derives from the SmallTests category.
   */
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestCommonUtils.class);

  /**
   * Together the four throwing cases require a bracketed input to have a closing bracket, a
   * non-empty host inside it, and a colon right after the bracket followed by a non-empty port.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testGetIPV6HostAndPort_WhenHostDoesNotEndWithBracket() {
    CommonUtils.getIPV6HostAndPort("[127:1:1:1:1:1:1:1:443");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetIPV6HostAndPort_WhenNoPortAfterColon() {
    CommonUtils.getIPV6HostAndPort("[127:1:1:1:1:1:1:1]:");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetIPV6HostAndPort_WhenPortIsNotSeparatedProperly() {
    CommonUtils.getIPV6HostAndPort("[127:1:1:1:1:1:1:1]2181");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testGetIPV6HostAndPort_WhenHostIsEmpty() {
    CommonUtils.getIPV6HostAndPort("[]:2181");
  }

  /**
   * Input without a leading bracket is not treated as bracketed IPv6, so null comes back rather
   * than an exception.
   */
  @Test
  public void testGetIPV6HostAndPort_NullIfDoesNotStartWithBracket() {
    String[] ipv6HostAndPort = CommonUtils.getIPV6HostAndPort("127:1:1:1:1:1:1:1]");
    Assert.assertNull(ipv6HostAndPort);
  }

  @Test
  public void testGetIPV6HostAndPort_ReturnHostPort() {
    String[] ipv6HostAndPort = CommonUtils.getIPV6HostAndPort("[127:1:1:1:1:1:1:1]:2181");
    Assert.assertEquals(2, ipv6HostAndPort.length);
    Assert.assertEquals("127:1:1:1:1:1:1:1", ipv6HostAndPort[0]);
    Assert.assertEquals("2181", ipv6HostAndPort[1]);
  }

  /**
   * Only the colon right after the bracket separates host from port; the rest, "2181:3181", stays
   * whole in the port slot.
   */
  @Test
  public void testGetIPV6HostAndPort_ReturnHostPortPort() {
    String[] ipv6HostAndPort = CommonUtils.getIPV6HostAndPort("[127:1:1:1:1:1:1:1]:2181:3181");
    Assert.assertEquals(2, ipv6HostAndPort.length);
    Assert.assertEquals("127:1:1:1:1:1:1:1", ipv6HostAndPort[0]);
    Assert.assertEquals("2181:3181", ipv6HostAndPort[1]);
  }

  /**
   * In every getIPPort case below the result has two slots; null or empty input leaves both null,
   * and input without a colon leaves the port null.
   */
  @Test
  public void testGetIPPort_ReturnEmptyArray_IfNull() {
    String[] result = CommonUtils.getIPPort(null);
    Assert.assertEquals(2, result.length);
    Assert.assertNull(result[0]);
    Assert.assertNull(result[1]);
  }

  @Test
  public void testGetIPPort_ReturnEmptyArray_IfEmpty() {
    String[] result = CommonUtils.getIPPort("");
    Assert.assertEquals(2, result.length);
    Assert.assertNull(result[0]);
    Assert.assertNull(result[1]);
  }

  @Test
  public void testGetIPPort_ReturnIP_IfItHasOnlyIP() {
    String[] result = CommonUtils.getIPPort("127.0.0.1");
    Assert.assertEquals(2, result.length);
    Assert.assertNotNull(result[0]);
    Assert.assertEquals("127.0.0.1", result[0]);
    Assert.assertNull(result[1]);
  }

  @Test
  public void testGetIPPort_ReturnIPAndPort() {
    String[] result = CommonUtils.getIPPort("127.0.0.1:2181");
    Assert.assertEquals(2, result.length);
    Assert.assertNotNull(result[0]);
    Assert.assertEquals("127.0.0.1", result[0]);
    Assert.assertNotNull(result[1]);
    Assert.assertEquals("2181", result[1]);
  }

  /**
   * The split happens at the last colon, so an unbracketed IPv6 address keeps its own colons in
   * the host part.
   */
  @Test
  public void testGetIPPort_SeparatesFromLastIP_IfItHasMultipleColon() {
    String[] result = CommonUtils.getIPPort("127:0:0:0:0:0:0:1:2181");
    Assert.assertEquals(2, result.length);
    Assert.assertNotNull(result[0]);
    Assert.assertEquals("127:0:0:0:0:0:0:1", result[0]);
    Assert.assertNotNull(result[1]);
    Assert.assertEquals("2181", result[1]);
  }

  /**
   * Together these cases show formatRmiHost mapping null to localhost, wrapping a colon-bearing
   * host in brackets and leaving IPv4 or already-bracketed hosts unchanged.
   */
  @Test
  public void testFormatRmiHost_ReturnLocalhost_IfNull() {
    String result = CommonUtils.formatRmiHost(null);
    Assert.assertEquals("localhost", result);
  }

  @Test
  public void testFormatRmiHost_ReturnAsItIs_IfNotIpV6() {
    String result = CommonUtils.formatRmiHost("127.0.0.1");
    Assert.assertEquals("127.0.0.1", result);
  }

  @Test
  public void testFormatRmiHost_ReturnEnclosedWithBracket_IfIpV6() {
    String result = CommonUtils.formatRmiHost("127:0:0:0:0:0:0:1");
    Assert.assertEquals("[127:0:0:0:0:0:0:1]", result);
  }

  @Test
  public void testFormatRmiHost_ReturnAsItIs_IfIpV6EnclosedWithinBracket() {
    String result = CommonUtils.formatRmiHost("[127:0:0:0:0:0:0:1]");
    Assert.assertEquals("[127:0:0:0:0:0:0:1]", result);
  }
  
  /**
   * Strings of up to two characters come back unchanged; longer ones keep characters at both ends
   * and star the middle: "abc" keeps one at each end, giving "a*c", while the 12 characters
   * "abcdefghijkl" keep four at each end and star the middle four.
   */
  @Test
  public void testMosaicConnectionId(){
    String srcStr = "";
    Assert.assertEquals("",CommonUtils.mosaicConnectionId(srcStr));
    srcStr = "a";
    Assert.assertEquals("a",CommonUtils.mosaicConnectionId(srcStr));
    srcStr = "ab";
    Assert.assertEquals("ab",CommonUtils.mosaicConnectionId(srcStr));
    srcStr = "abc";
    Assert.assertEquals("a*c",CommonUtils.mosaicConnectionId(srcStr));
    srcStr = "abcdefghijkl";
    Assert.assertEquals("abcd****ijkl",CommonUtils.mosaicConnectionId(srcStr));
  }
}
