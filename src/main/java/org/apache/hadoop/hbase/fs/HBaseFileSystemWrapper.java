/*
 * Sends Hadoop file-system calls to one of two FileSystem instances, a hot one and a cold one,
 * both resolved once in the constructor from the configuration. Every operation has two overloads:
 * one without a StorageAccess passes HOT, and the other picks its file system through
 * getFileSystem. Single-file operations treat HOT_AND_COLD as HOT. Only listFiles reads both
 * storages, chaining the two listings. When the separation flag is off, both fields hold the same
 * object, so COLD calls reach the hot storage.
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
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.util.Progressable;

/**
 * File access on the hot storage (hbase.rootdir) and the cold one (hbase.cold.rootdir). The calls
 * without a StorageAccess go to the hot storage. With hbase.fs.hot.cold.enabled off, the cold
 * storage is the hot one.
 */
public class HBaseFileSystemWrapper {

  /**
   * hbase.rootdir must be set, because the constructor builds a Path from it unconditionally.
   */
  private static final String HBASE_ROOT_DIR = "hbase.rootdir";
  /**
   * This key is read only when the flag below is true.
   */
  private static final String HBASE_COLD_ROOT_DIR = "hbase.cold.rootdir";
  /**
   * The flag defaults to false when unset.
   */
  private static final String HBASE_FS_HOT_COLD_ENABLED = "hbase.fs.hot.cold.enabled";

  /**
   * Resolved from the scheme and authority of the root dir URI; for example, a file: URI gives the
   * local file system.
   */
  private final FileSystem hotFileSystem;
  /**
   * Never null: it is either its own file system or the hot one.
   */
  private final FileSystem coldFileSystem;

  public HBaseFileSystemWrapper(Configuration conf) throws IOException {
    hotFileSystem = new Path(conf.get(HBASE_ROOT_DIR)).getFileSystem(conf);
    // The cold root is resolved only when separation is on, so it may stay unset otherwise.
    coldFileSystem = conf.getBoolean(HBASE_FS_HOT_COLD_ENABLED, false)
        ? new Path(conf.get(HBASE_COLD_ROOT_DIR)).getFileSystem(conf) : hotFileSystem;
  }

  /**
   * Only COLD selects the cold file system; HOT, HOT_AND_COLD and even null all fall to the hot
   * one.
   */
  public FileSystem getFileSystem(StorageAccess access) {
    return access == StorageAccess.COLD ? coldFileSystem : hotFileSystem;
  }

  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    return mkdirs(StorageAccess.HOT, path, permission);
  }

  public boolean mkdirs(StorageAccess access, Path path, FsPermission permission) throws IOException {
    return getFileSystem(access).mkdirs(path, permission);
  }

  public boolean isDirectory(Path path) throws IOException {
    return isDirectory(StorageAccess.HOT, path);
  }

  public boolean isDirectory(StorageAccess access, Path path) throws IOException {
    return getFileSystem(access).isDirectory(path);
  }

  public boolean exists(Path path) throws IOException {
    return exists(StorageAccess.HOT, path);
  }

  public boolean exists(StorageAccess access, Path path) throws IOException {
    return getFileSystem(access).exists(path);
  }

  public boolean delete(Path path, boolean recursive) throws IOException {
    return delete(StorageAccess.HOT, path, recursive);
  }

  /**
   * With HOT_AND_COLD this deletes only on the hot storage, leaving any cold copy in place.
   */
  public boolean delete(StorageAccess access, Path path, boolean recursive) throws IOException {
    return getFileSystem(access).delete(path, recursive);
  }

  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    return create(StorageAccess.HOT, path, permission, overwrite, bufferSize, replication,
      blockSize, progress);
  }

  /**
   * All arguments pass straight to FileSystem.create; overwrite false fails if the path exists
   * there.
   */
  public FSDataOutputStream create(StorageAccess access, Path path, FsPermission permission,
      boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progress)
      throws IOException {
    return getFileSystem(access).create(path, permission, overwrite, bufferSize, replication,
      blockSize, progress);
  }

  public boolean rename(Path src, Path dst) throws IOException {
    return rename(StorageAccess.HOT, src, dst);
  }

  /**
   * Source and destination must be on the same storage. Moving between storages needs
   * HFileWriterReaderUtils.moveFile, which copies and then deletes.
   */
  public boolean rename(StorageAccess access, Path src, Path dst) throws IOException {
    return getFileSystem(access).rename(src, dst);
  }

  public void copyFromLocalFile(Path src, Path dst) throws IOException {
    copyFromLocalFile(StorageAccess.HOT, src, dst);
  }

  /**
   * The source is a local path, and the destination is on the chosen storage.
   */
  public void copyFromLocalFile(StorageAccess access, Path src, Path dst) throws IOException {
    getFileSystem(access).copyFromLocalFile(src, dst);
  }

  public void moveFromLocalFile(Path src, Path dst) throws IOException {
    moveFromLocalFile(StorageAccess.HOT, src, dst);
  }

  /**
   * Unlike copyFromLocalFile, this removes the local source after the transfer.
   */
  public void moveFromLocalFile(StorageAccess access, Path src, Path dst) throws IOException {
    getFileSystem(access).moveFromLocalFile(src, dst);
  }

  public FSDataInputStream open(Path path) throws IOException {
    return open(StorageAccess.HOT, path);
  }

  public FSDataInputStream open(StorageAccess access, Path path) throws IOException {
    return getFileSystem(access).open(path);
  }

  public RemoteIterator<LocatedFileStatus> listFiles(Path path, boolean recursive)
      throws IOException {
    return listFiles(StorageAccess.HOT, path, recursive);
  }

  /**
   * With HOT_AND_COLD, the hot listing of the path comes first, then the cold listing of it.
   */
  public RemoteIterator<LocatedFileStatus> listFiles(StorageAccess access, Path path,
      boolean recursive) throws IOException {
    // HOT, COLD and null list a single storage.
    if (access != StorageAccess.HOT_AND_COLD) {
      return getFileSystem(access).listFiles(path, recursive);
    }
    // Both listings are opened before any entry is read, so an error from either storage surfaces
    // here.
    final RemoteIterator<LocatedFileStatus> hot = hotFileSystem.listFiles(path, recursive);
    final RemoteIterator<LocatedFileStatus> cold = coldFileSystem.listFiles(path, recursive);
    return new RemoteIterator<LocatedFileStatus>() {
      @Override
      public boolean hasNext() throws IOException {
        // Stays true while either storage still has entries.
        return hot.hasNext() || cold.hasNext();
      }

      @Override
      public LocatedFileStatus next() throws IOException {
        // Drains the hot listing fully before touching the cold one. For example, hot entries h1,
        // h2 and cold entry c1 come out as h1, h2, c1. Entries are not deduplicated.
        return hot.hasNext() ? hot.next() : cold.next();
      }
    };
  }

  public FileStatus getFileStatus(Path path) throws IOException {
    return getFileStatus(StorageAccess.HOT, path);
  }

  /**
   * With HOT_AND_COLD only the hot storage is queried.
   */
  public FileStatus getFileStatus(StorageAccess access, Path path) throws IOException {
    return getFileSystem(access).getFileStatus(path);
  }
}
