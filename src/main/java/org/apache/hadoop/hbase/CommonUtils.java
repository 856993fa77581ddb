package org.apache.hadoop.hbase;

/**
 * Helpers for host and port strings and for masking ids in logs.
 */
public final class CommonUtils {

  private CommonUtils() {
  }

  /**
   * Splits "[host]:port" into host and port; everything after "]:" is the port.
   *
   * @return null when the string does not start with "["
   */
  public static String[] getIPV6HostAndPort(String hostAndPort) {
    if (!hostAndPort.startsWith("[")) {
      return null;
    }
    int end = hostAndPort.indexOf(']');
    if (end < 0) {
      throw new IllegalArgumentException("No closing ']' in " + hostAndPort);
    }
    String host = hostAndPort.substring(1, end);
    if (host.isEmpty()) {
      throw new IllegalArgumentException("Empty host in " + hostAndPort);
    }
    if (!hostAndPort.startsWith("]:", end)) {
      throw new IllegalArgumentException("Port must follow ']:' in " + hostAndPort);
    }
    String port = hostAndPort.substring(end + 2);
    if (port.isEmpty()) {
      throw new IllegalArgumentException("No port after ']:' in " + hostAndPort);
    }
    return new String[] { host, port };
  }

  /**
   * Splits "ip:port" at the last colon; the port is null when there is no colon.
   */
  public static String[] getIPPort(String ipPort) {
    String[] result = new String[2];
    if (ipPort == null || ipPort.isEmpty()) {
      return result;
    }
    int colon = ipPort.lastIndexOf(':');
    if (colon < 0) {
      result[0] = ipPort;
    } else {
      result[0] = ipPort.substring(0, colon);
      result[1] = ipPort.substring(colon + 1);
    }
    return result;
  }

  /**
   * Gives the host as an RMI URL takes it: "localhost" for null, an IPv6 address in brackets.
   */
  public static String formatRmiHost(String host) {
    if (host == null) {
      return "localhost";
    }
    if (host.contains(":") && !host.startsWith("[")) {
      return "[" + host + "]";
    }
    return host;
  }

  /**
   * Keeps the first and last third of the id and stars the middle; ids under three characters stay.
   */
  public static String mosaicConnectionId(String connectionId) {
    int len = connectionId.length();
    if (len < 3) {
      return connectionId;
    }
    int third = len / 3;
    StringBuilder sb = new StringBuilder(connectionId.substring(0, third));
    for (int i = third; i < len - third; i++) {
      sb.append('*');
    }
    return sb.append(connectionId.substring(len - third)).toString();
  }
}
