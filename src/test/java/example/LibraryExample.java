/*
 * Exercises the library once end to end on local storage and prints each result. It covers the
 * string helpers, the configured Crypt class, the cipher list, and a hot-to-cold file move
 * followed by a combined listing and a read back.
 */
package example;

import java.io.File;
import java.nio.file.Files;

import com.huawei.hadoop.hbase.crypto.Crypt;
import com.huawei.hadoop.hbase.crypto.DefaultAESCrypt;
import com.huawei.hadoop.hbase.security.HBaseCipherSuiteConstants;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.CommonUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.fs.HFileWriterReaderUtils;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Calls each job of the library once and prints what comes back.
 */
public class LibraryExample {

  public static void main(String[] args) throws Exception {
    // Only the bracketed form is accepted; this yields the host without brackets and the port
    // "2181".
    String[] ipv6 = CommonUtils.getIPV6HostAndPort("[fe80:0:0:0:0:0:0:1]:2181");
    System.out.println("IPv6 host: " + ipv6[0] + ", port: " + ipv6[1]);
    String[] ipPort = CommonUtils.getIPPort("127.0.0.1:16000");
    System.out.println("host: " + ipPort[0] + ", port: " + ipPort[1]);
    // The address has colons but no bracket, so it comes back wrapped in brackets.
    System.out.println("RMI host: " + CommonUtils.formatRmiHost("fe80:0:0:0:0:0:0:1"));
    // The id has length 15, so one third is 5: this keeps "conn-" and "56789" and prints
    // "conn-*****56789".
    System.out.println("masked connection id: " + CommonUtils.mosaicConnectionId("conn-0123456789"));

    Configuration conf = HBaseConfiguration.create();
    String encrypted = new DefaultAESCrypt().encrypt("my-secret");
    // The class is registered under the key and then read back by that key, the same lookup used
    // to pick the configured decrypter.
    conf.setClass("hbase.config.crypt.class", DefaultAESCrypt.class, Crypt.class);
    Crypt crypt = ReflectionUtils.newInstance(
      conf.getClass("hbase.config.crypt.class", null, Crypt.class), conf);
    System.out.println("encrypted: " + encrypted + ", decrypted: " + crypt.decrypt(encrypted));

    // One extra name is appended after the eleven defaults, giving twelve suites.
    conf.set("hbase.http.include.ciphers.ext", "TLS_EXAMPLE_EXTRA_SUITE");
    String[] ciphers = new HBaseCipherSuiteConstants().getMsMutableArray(conf);
    System.out.println("cipher suites: " + String.join(", ", ciphers));

    // A temporary directory gives both storages local file: roots.
    File root = Files.createTempDirectory("hot-cold").toFile();
    try {
      // Must be set before the wrapper is built, because the constructor reads it only once.
      conf.setBoolean("hbase.fs.hot.cold.enabled", true);
      conf.set("hbase.rootdir", new File(root, "hot").toURI().toString());
      conf.set("hbase.cold.rootdir", new File(root, "cold").toURI().toString());
      HBaseFileSystemWrapper wrapper = new HBaseFileSystemWrapper(conf);
      Path hotFile = new Path(new File(root, "hot/data.txt").toURI());
      Path coldFile = new Path(new File(root, "cold/data.txt").toURI());
      // No StorageAccess is given, so this writes to the hot storage, with a 4096-byte buffer,
      // replication 1, a 1 MiB block and no progress callback.
      try (FSDataOutputStream out = wrapper.create(hotFile, FsPermission.getDefault(), true, 4096,
        (short) 1, 1048576, null)) {
        out.writeBytes("hello from hot storage");
      }
      // Copies the file to the cold storage and then deletes the hot copy.
      HFileWriterReaderUtils.moveFile(hotFile, StorageAccess.HOT, coldFile, StorageAccess.COLD,
        wrapper);
      // Expected to print true and then false.
      System.out.println("moved to cold: " + wrapper.exists(StorageAccess.COLD, coldFile)
        + ", left on hot: " + wrapper.exists(hotFile));
      // Both roots are local, so the hot listing and the cold listing of the temporary directory
      // each find cold/data.txt, giving a count of 2.
      RemoteIterator<?> files =
        wrapper.listFiles(StorageAccess.HOT_AND_COLD, new Path(root.toURI()), true);
      int count = 0;
      while (files.hasNext()) {
        // next must be called to advance; hasNext alone would loop forever.
        files.next();
        count++;
      }
      System.out.println("HOT_AND_COLD listing (hot, then cold) counts " + count + " files");
      try (FSDataInputStream in = wrapper.open(StorageAccess.COLD, coldFile)) {
        // The written text has no newline, so readLine returns the whole string.
        System.out.println("read back from cold: " + in.readLine());
      }
    } finally {
      // Removes the temporary tree even when a step above throws.
      FileUtil.fullyDelete(root);
    }
  }
}
