package org.apache.hadoop.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.StorageAccess;

/**
 * Moves files between the hot and the cold storage.
 */
public final class HFileWriterReaderUtils {

  private HFileWriterReaderUtils() {
  }

  /**
   * Copies src from its storage to dst on the other, then deletes src.
   */
  public static void moveFile(Path src, StorageAccess srcAccess, Path dst, StorageAccess dstAccess,
      HBaseFileSystemWrapper wrapper) throws IOException {
    FileSystem srcFileSystem = wrapper.getFileSystem(srcAccess);
    if (!FileUtil.copy(srcFileSystem, src, wrapper.getFileSystem(dstAccess), dst, true,
      srcFileSystem.getConf())) {
      throw new IOException("Failed to move " + src + " to " + dst);
    }
  }
}
