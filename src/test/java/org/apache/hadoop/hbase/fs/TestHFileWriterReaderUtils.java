package org.apache.hadoop.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

/**
 * Unit tests for {@link HFileWriterReaderUtils} class.
 */
@Category({SmallTests.class, HotColdSeparationTests.class})
public class TestHFileWriterReaderUtils {
@ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
  HBaseClassTestRule.forClass(TestHFileWriterReaderUtils.class);

  @Test
  public void testCopyFileFromHotToColdFileSystem() throws IOException {
    // Source and target each name their own StorageAccess, and the one wrapper serves both file
    // systems for moveFile.
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Create "hot" file to the hot filesystem
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);
    // Write content to the file
    hotDataOutputStream.writeBytes("data1");
    // The three writes add no separators, so the moved file holds 15 bytes on one line.
    hotDataOutputStream.writeBytes("data2");
    hotDataOutputStream.writeBytes("data3");
    // Close stream
    hotDataOutputStream.close();
    // Move file from the "hot" to the "cold" filesystem
    HFileWriterReaderUtils.moveFile(new Path("/tmp/hot/test/test_hot.txt"), StorageAccess.HOT,
      new Path("/tmp/cold/test/test_cold.txt"), StorageAccess.COLD, wrapper);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    // Open the moved file on the cold filesystem and check the content
    FSDataInputStream fsDataInputStream =
      wrapper.open(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"));
    // readLine reads to end of stream because no terminator was written, so all three writes come
    // back as "data1data2data3".
    String data = fsDataInputStream.readLine();
    // Close stream
    fsDataInputStream.close();
    // Check that data is equal with the data from the "hot" filesystem
    Assert.assertEquals("data1data2data3", data);

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD,new Path("/tmp/cold"), true);
  }

  /* Utility methods */
  private Configuration setUpLocalFileSystemConf(Configuration configuration) {
    configuration.setBoolean("hbase.fs.hot.cold.enabled", true);
    configuration.set("hbase.rootdir", "file://tmp/hot");
    // Here the cold root differs from the hot one. With two slashes, "tmp" is parsed as the URI
    // authority.
    configuration.set("hbase.cold.rootdir", "file://tmp/cold");
    return configuration;
  }
}
