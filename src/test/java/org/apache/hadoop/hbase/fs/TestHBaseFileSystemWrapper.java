/*
 * Exercises HBaseFileSystemWrapper against the local file system, checking that each operation
 * gives the expected result through both its default overload and its StorageAccess overload. Each
 * test builds a fresh wrapper from a helper-made Configuration and creates files through the
 * wrapper's create streams, closing them before asserting on existence, contents, listings or
 * status. It then deletes the hot and cold trees recursively and confirms they are gone, so later
 * tests start from empty /tmp/hot and /tmp/cold paths. Two tests use a second helper with distinct
 * roots to check how the wrapper picks a FileSystem per StorageAccess.
 */
package org.apache.hadoop.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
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
 * Unit tests for {@link HBaseFileSystemWrapper} class.
 */
@Category({ SmallTests.class, HotColdSeparationTests.class })
public class TestHBaseFileSystemWrapper {
// HBaseClassTestRule is built for this class and reads its SmallTests category to set the
// class-wide time limit, so every test here must stay short.
@ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestHBaseFileSystemWrapper.class);

  @Test
  public void testCreateDirectories() throws IOException {
    // The shared helper gives hot and cold the same file-scheme root, so both sides land on the
    // local disk and the absolute /tmp paths below are real local directories.
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create folder and directories on hot and cold file systems
    wrapper.mkdirs(new Path("/tmp/hot/test"), null);
    // The StorageAccess overload takes the target storage as its first argument; the default
    // overload on the line above carries no StorageAccess at all.
    wrapper.mkdirs(StorageAccess.COLD, new Path("/tmp/cold/test"), null);
    wrapper.mkdirs(StorageAccess.COLD, new Path("/tmp/cold/test1"), null);
    Assert.assertTrue(wrapper.isDirectory(new Path("/tmp/hot/test")));
    // This checks a directory made through COLD using the default overload. It is expected to pass
    // because both roots resolve to the same local file system.
    Assert.assertTrue(wrapper.isDirectory(new Path("/tmp/cold/test1")));
    Assert.assertTrue(wrapper.isDirectory(StorageAccess.COLD, new Path("/tmp/cold/test")));

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    // Deletes are recursive (true), so removing /tmp/cold also removes test and test1; the asserts
    // below check leaf paths to prove the whole subtree went.
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(new Path("/tmp/cold/test1")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @Test
  public void testCreateFile() throws IOException {
    // Sets up the same wrapper as in testCreateDirectories. No directories are made first, so
    // create must build the missing parents /tmp/hot/test and /tmp/cold/test itself.
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    // Arguments are permission, overwrite=true, buffer size 1024, replication 1, block size
    // 1048576 (1 MiB) and a null progress callback. With overwrite=true, leftovers from an earlier
    // failed run do not make create fail.
    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    // Both streams are closed before the exists checks, so each file is fully written out before
    // it is looked for.
    coldDataOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @Test
  public void testRename() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Rename files
    wrapper.rename(new Path("/tmp/hot/test/test_hot.txt"), new Path("/tmp/hot/test/test_hot_1.txt"));
    // The cold rename stays within /tmp/cold/test; only the file name changes, so the parent
    // directory need not exist beforehand.
    wrapper.rename(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"),
      new Path("/tmp/cold/test/test_cold_1.txt"));

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot_1.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold_1.txt")));

    // Assert that the files with old name doesn't exists
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    // Checking that the old names are gone tells a real rename apart from a copy; the existence
    // checks above alone would pass for a copy.
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @ Test
  public void testCopyFromFileSystem() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Test create temporary files on cold filesytem
    FSDataOutputStream tempFileOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_hot.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();
    tempFileOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Copy files from local to the storage access
    wrapper.copyFromLocalFile(new Path("/tmp/hot/test/test_hot.txt"), new Path("/tmp/hot"));
    // The destination /tmp/cold already exists as a directory, so by Hadoop's copy rules the file
    // keeps its name under it, giving /tmp/cold/test_cold.txt.
    wrapper.copyFromLocalFile(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), new Path("/tmp/cold"));

    // Assert that hot and cold files exists
    // Assert files on source path
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    // copyFromLocalFile leaves the source in place, so the source paths must still exist after the
    // copy.
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Assert files on destination path
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test_cold.txt")));

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @ Test
  public void testMoveFromFileSystem() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Test create temporary files on cold filesytem
    FSDataOutputStream tempFileOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_hot.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();
    tempFileOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Move files from local to the storage access
    wrapper.moveFromLocalFile(new Path("/tmp/hot/test/test_hot.txt"), new Path("/tmp/hot"));
    // Like the copy test, the destination is an existing directory, so the moved file lands at
    // /tmp/cold/test_cold.txt. Unlike a copy, the source should then be removed.
    wrapper.moveFromLocalFile(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), new Path("/tmp/cold"));

    // Assert that the cold source file doesn't exist anymore
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Assert files exits on destination path
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test_hot.txt")));
    // A file found at the destination together with a missing cold source shows the move removed
    // the original rather than copying it.
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test_cold.txt")));

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @Test
  public void testOpen() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Write data to output streams
    hotDataOutputStream.writeBytes("hotData");
    // writeBytes writes one byte per char with no line terminator, so each file holds just the
    // text given, 7 and 8 bytes.
    coldDataOutputStream.writeBytes("coldData");

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Open the input streams
    FSDataInputStream hotDataInputStream = wrapper.open(new Path("/tmp/hot/test/test_hot.txt"));
    FSDataInputStream coldDataInputStream = wrapper.open(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"));

    // Read lines from input streams
    String hotData = hotDataInputStream.readLine();
    // With no newline in the file, readLine reads until end of stream and returns the whole
    // content, "coldData".
    String coldData = coldDataInputStream.readLine();

    // Close input Streams
    hotDataInputStream.close();
    coldDataInputStream.close();

    // Assert correctness of data
    Assert.assertEquals(hotData, "hotData");
    Assert.assertEquals(coldData, "coldData");

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @Test
  public void testListFiles() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(new Path("/tmp/hot/test/test_hot.txt"), FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt"), FsPermission.getDefault(),
        true, 1024, (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(new Path("/tmp/hot/test/test_hot.txt")));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test/test_cold.txt")));

    // Assert that all hot files are listed
    RemoteIterator<LocatedFileStatus> hotFilesIterator = wrapper.listFiles(new Path("/tmp/hot/test"), true);
    // The counter starts from zero for each iterator; with recursive=true, each file under the
    // tree counts once and directories are not returned.
    int counter = 0;
    while (hotFilesIterator.hasNext()) {
      hotFilesIterator.next();
      counter++;
    }
    // Only test_hot.txt sits under /tmp/hot/test, so exactly one entry is expected.
    Assert.assertTrue(counter == 1);

    // Assert that all cold files are listed
    RemoteIterator<LocatedFileStatus> coldFilesIterator =
      wrapper.listFiles(StorageAccess.COLD,  new Path("/tmp/cold/test"), true);
    counter = 0;
    while (coldFilesIterator.hasNext()) {
      coldFilesIterator.next();
      counter++;
    }
    Assert.assertTrue(counter == 1);

    // Assert that all hot and cold files are listed
    RemoteIterator<LocatedFileStatus> hotAndColdFilesIterator =
      wrapper.listFiles(StorageAccess.HOT_AND_COLD, new Path("/tmp/hot/test"), true);
    counter = 0;
    while (hotAndColdFilesIterator.hasNext()) {
      hotAndColdFilesIterator.next();
      counter++;
    }
    Assert.assertTrue(counter == 2);

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  @Test
  public void testGetFileSystem() throws IOException {
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConfWithHotCold(new Configuration()));
    FileSystem hotFileSystem = wrapper.getFileSystem(StorageAccess.HOT);
    FileSystem coldFileSystem = wrapper.getFileSystem(StorageAccess.COLD);
    Assert.assertTrue(null != hotFileSystem);
    Assert.assertTrue(null != coldFileSystem);
    // Hadoop's cache keys on scheme and authority, which are the same for both roots here. With
    // caching on, both lookups could return one shared instance and this inequality would fail.
    Assert.assertNotEquals(hotFileSystem, coldFileSystem);
  }

  @Test
  public void testColdIsHotWhenSeparationDisabled() throws IOException {
    Configuration conf = setUpLocalFileSystemConfWithHotCold(new Configuration());
    // Separation is turned off after the helper turns it on, while the separate roots and the
    // disabled cache stay as they are.
    conf.setBoolean("hbase.fs.hot.cold.enabled", false);
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(conf);
    // assertSame needs the very same instance. Caching is off and the roots differ, so the test
    // expects COLD to reuse the HOT FileSystem when separation is disabled.
    Assert.assertSame(wrapper.getFileSystem(StorageAccess.HOT),
      wrapper.getFileSystem(StorageAccess.COLD));
  }

  @Test
  public void testGetFileStatus() throws IOException {
    // Uses the shared same-root helper, unlike the two getFileSystem tests just above.
    HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(setUpLocalFileSystemConf(new Configuration()));

    // Test create files on hot and cold file systems
    Path hotPath = new Path("/tmp/hot/test/test_hot.txt");
    FSDataOutputStream hotDataOutputStream =
      wrapper.create(hotPath, FsPermission.getDefault(), true, 1024, (short) 1, 1048576, null);

    Path coldPath = new Path("/tmp/cold/test/test_cold.txt");
    FSDataOutputStream coldDataOutputStream =
      wrapper.create(StorageAccess.COLD, coldPath, FsPermission.getDefault(), true, 1024,
        (short) 1, 1048576, null);

    // Close Streams
    hotDataOutputStream.close();
    coldDataOutputStream.close();

    // Assert that hot and cold files exists
    Assert.assertTrue(wrapper.exists(hotPath));
    Assert.assertTrue(wrapper.exists(StorageAccess.COLD, coldPath));

    // Get FileStatus object describing hot path
    FileStatus fileStatus = wrapper.getFileStatus(hotPath);
    // getFileStatus returns a fully qualified path with scheme and authority, so only the path
    // part of each URI is compared, e.g. /tmp/hot/test/test_hot.txt on both sides.
    Assert.assertEquals(fileStatus.getPath().toUri().getPath(), hotPath.toUri().getPath());

    // Get FileStatus object describing cold path
    fileStatus = wrapper.getFileStatus(StorageAccess.COLD, coldPath);
    Assert.assertEquals(fileStatus.getPath().toUri().getPath(), coldPath.toUri().getPath());

    // Cleanup
    wrapper.delete(new Path("/tmp/hot"), true);
    wrapper.delete(StorageAccess.COLD, new Path("/tmp/cold"), true);
    Assert.assertFalse(wrapper.exists(new Path("/tmp/hot/test")));
    Assert.assertFalse(wrapper.exists(StorageAccess.COLD, new Path("/tmp/cold/test")));
  }

  /* Utility methods */
  private Configuration setUpLocalFileSystemConf(Configuration configuration) {
    // Separation is switched on so that the COLD overloads are used in these tests rather than
    // being folded into hot.
    configuration.setBoolean("hbase.fs.hot.cold.enabled", true);
    configuration.set("hbase.rootdir", "file://tmp/hot");
    // The cold root is set to the same value as hbase.rootdir, so hot and cold share one location;
    // the tests tell them apart only by the paths they pass.
    configuration.set("hbase.cold.rootdir", "file://tmp/hot");
    return configuration;
  }

  private Configuration setUpLocalFileSystemConfWithHotCold(Configuration configuration) {
    configuration.setBoolean("hbase.fs.hot.cold.enabled", true);
    configuration.set("hbase.rootdir", "file:///hot");
    configuration.set("hbase.cold.rootdir", "file:///cold");
    // Tells HBase to skip checking the version recorded in its default configuration, for a
    // Configuration built with plain new Configuration().
    configuration.setBoolean("hbase.defaults.for.version.skip", true);
    // Makes each file-scheme FileSystem lookup create a new instance, which the identity checks in
    // testGetFileSystem and testColdIsHotWhenSeparationDisabled rely on.
    configuration.setBoolean("fs.file.impl.disable.cache", true);
    return configuration;
  }
}
