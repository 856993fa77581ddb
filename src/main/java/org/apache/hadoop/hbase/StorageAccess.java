package org.apache.hadoop.hbase;

/**
 * The storage a file call goes to.
 */
public enum StorageAccess {
  HOT, COLD, HOT_AND_COLD
}
