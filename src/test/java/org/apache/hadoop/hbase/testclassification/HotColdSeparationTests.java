package org.apache.hadoop.hbase.testclassification;

/**
 * Tag a test as touching the hot and cold storage separation.
 */
public interface HotColdSeparationTests {
}
