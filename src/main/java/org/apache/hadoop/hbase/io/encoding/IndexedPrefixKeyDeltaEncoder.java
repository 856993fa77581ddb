package org.apache.hadoop.hbase.io.encoding;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.rmi.UnexpectedException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.util.ByteBufferUtils;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A prefix key delta encoder that appends an in block index after the encoded key-values:
 * 
 * + - - - - - - - - - - - - - - - + - - - - - - - - - - - - + - - - - - - - - - - +
 * | <inBlockOffset, Key> ...      | <index entry offset> ... | <index entry count> |
 * + - - - - - - - - - - - - - - - + - - - - - - - - - - - - + - - - - - - - - - - +
 * 
 * <1> The first part stores an index entry for every N key-values: the offset of
 * the key-value in the encoded stream followed by its full key. It is used for
 * binary search before scanning linearly.
 * 
 * <2> The second part stores, as one Integer per index entry, the offset of that
 * entry in the encoded stream.
 * 
 * <3> The last Integer is the number of index entries.
 */
@InterfaceAudience.Private
public class IndexedPrefixKeyDeltaEncoder extends PrefixKeyDeltaEncoder {

  /**
   * Holds per-call state, which is why the encoding and decoding methods are synchronized.
   */
  private PrefixKeyInBlockIndex inBlockIndex = new PrefixKeyInBlockIndex();

  /**
   * Read once, when the class loads, from a fresh configuration. The default is 64.
   */
  private static final long INTERVALS = HBaseConfiguration.create().getLong(
      "hyperbase.codec.indexedprefix.index.intervals", 64);

  private long shouldAddNumber = 0;

  private long keyCount = 0;

  /* start offset of the encoded byte stream in the write stream */
  private int encodedStreamStartPos = 0;

  /**
   * clear the index entries and reset keyCount and shouldAddNumber
   */
  private synchronized void resetInBlockIndex() {
    inBlockIndex.clear();
    shouldAddNumber = 0;
    keyCount = 0;
  }

  /**
   * Check whether we should add a index entry right now ; after the check, make the shouldAddNumber point to the next round
   * and increment the keyCount
   * 
   * @return whether an index entry should be added for the current key-value
   */
  private synchronized boolean shouldAddInBlockIndexEntry() {
    // keyCount is post-incremented, so entries go to key-values 0, INTERVALS, 2 * INTERVALS and so
    // on. With 64, a block of 130 key-values gets entries at 0, 64 and 128, and an empty block
    // gets none.
    if (keyCount++ == shouldAddNumber) {
      shouldAddNumber += INTERVALS;
      return true;
    }
    return false;
  }

  @Override
  public synchronized void internalEncodeKeyValues(DataOutputStream writeHere, ByteBuffer in,
      HFileBlockDefaultEncodingContext encodingCtx) throws IOException {
    // offsets in the in block index are relative to the start of the encoded stream
    resetInBlockIndex();
    // Index offsets are relative to this position, not to the start of writeHere.
    encodedStreamStartPos = writeHere.size();

    super.internalEncodeKeyValues(writeHere, in, encodingCtx);
    writeInBlockIndexToStream(writeHere, writeHere.size() - encodedStreamStartPos, inBlockIndex, encodedStreamStartPos);
  }

  @Override
  protected int addKV(int prevKeyOffset, DataOutputStream out, ByteBuffer in, int prevKeyLength) throws IOException {
    // add record for the in block index
    if (shouldAddInBlockIndexEntry()) {
      // The offset is taken before super.addKV writes, so it points at the start of this
      // key-value.
      addInBlockIndexEntry(in, out.size() - encodedStreamStartPos, inBlockIndex);
    }
    return super.addKV(prevKeyOffset, out, in, prevKeyLength);
  }

  /**
   * Add an index entry into inBlockIndex
   * 
   * @param in
   *          input ByteBuffer
   * @param inBlockOffset
   *          inBlockOffset offset
   * @param inBlockIndex
   *          PrefixKeyInBlockIndex
   */
  private void addInBlockIndexEntry(ByteBuffer in, int inBlockOffset, PrefixKeyInBlockIndex inBlockIndex) {
    // The position is restored below so that super.addKV reads this key-value from its start.
    int pos = in.position();
    int keyLength = in.getInt();
    // Skips the 4-byte value length that follows the key length.
    ByteBufferUtils.skip(in, Bytes.SIZEOF_INT);
    byte[] key = new byte[keyLength];
    in.get(key);

    // The key is copied into its own array, so the key offset is 0.
    inBlockIndex.addInBlockIndexEntry(key, keyLength, 0, inBlockOffset);
    in.position(pos);
  }

  /**
   * Write the in block index data to the output stream
   * 
   * @param out
   *          output stream
   * @param indexOffset
   *          in block index offset (relative to the encoded stream start)
   * @param inBlockIndex
   *          PrefixKeyInBlockIndex object for index entries
   * @param encodedStreamStartPos
   * @throws IOException
   */
  private void writeInBlockIndexToStream(DataOutputStream out, int indexOffset,
      PrefixKeyInBlockIndex inBlockIndex, int encodedStreamStartPos) throws IOException {

    int[] indexOffsets = new int[inBlockIndex.size()];

    for (int i = 0; i < inBlockIndex.size(); i++) {
      // add indexOffset for Nth (to stream rebase)
      indexOffsets[i] = out.size() - encodedStreamStartPos;

      PrefixKeyInBlockIndexEntry entry = inBlockIndex.get(i);
      // write inBlockOffset and key
      out.writeInt(entry.inBlockOffset);
      out.write(entry.key, entry.keyOffset, entry.keyLength);
    }

    // write the index entry offset
    for (int pos : indexOffsets) {
      out.writeInt(pos);
    }

    // write size of indexOffset array
    out.writeInt(inBlockIndex.size());
  }

  @Override
  protected ByteBuffer internalDecodeKeyValues(DataInputStream source, int allocateHeaderLength,
      int skipLastBytes, HFileBlockDefaultDecodingContext decodingCtx) throws IOException {

    resetInBlockIndex();

    int totalLen = source.available();
    // read decompressed size
    int decompressedSize = source.readInt();

    // Calculate the first index entry offset in the stream
    int firstIndexEntryOffset = readFirstInBlockIndexEntryOffsetFromStream(source);

    // Room is left for the header before the decoded key-values.
    ByteBuffer buffer = ByteBuffer.allocate(decompressedSize + allocateHeaderLength);
    buffer.position(allocateHeaderLength);
    int prevKeyOffset = 0;

    // totalLen - firstIndexEntryOffset is the size of the index section, so decoding stops where
    // the index begins. With totalLen 1000, firstIndexEntryOffset 800 and skipLastBytes 0, it
    // stops when 200 bytes remain.
    while (source.available() > totalLen - firstIndexEntryOffset + skipLastBytes) {
      prevKeyOffset = decodeKeyValue(source, buffer, prevKeyOffset);
      afterDecodingKeyValue(source, buffer, decodingCtx);
    }

    // Landing anywhere but exactly at the index start means a key-value was read past the end of
    // the key-value section.
    if (source.available() != totalLen - firstIndexEntryOffset + skipLastBytes) {
      throw new IllegalStateException("Read too many bytes.");
    }

    buffer.limit(buffer.position());
    return buffer;
  }

  /**
   * Calculate the first index entry offset in the stream, and reset the stream to
   * where we were.
   * @param source DataInputStream
   * @return first index entry offset
   * @throws IOException
   */
  private int readFirstInBlockIndexEntryOffsetFromStream(DataInputStream source)
      throws IOException {
    // At least the 4-byte entry count must be present.
    if (source.available() < Bytes.SIZEOF_INT) {
      throw new IllegalStateException("Can't get index offset in the stream.");
    }

    if (source.markSupported()) {
      /**
       * Format : [index entries] [index entry offsets array] [size of index
       * entry offsets array (4 bytes)]
       */
      // read the size of index entries array
      int indexEntryLength = readIntegerFromStream(source, Bytes.SIZEOF_INT);
      // read the offset of the first index entry
      return readIntegerFromStream(source, Bytes.SIZEOF_INT * (indexEntryLength + 1));
    } else {
      // mark and reset are needed to peek at the trailer and then continue decoding from the
      // current position.
      throw new UnexpectedException("Data input stream does not support mark");
    }
  }

  /**
   * Read an integer from the stream
   * @param source
   *          DataInputStream
   * @param lastTargetPos
   *          number of bytes before the end of the stream where the integer starts
   * @return the integer read
   * @throws IOException
   */
  private int readIntegerFromStream(DataInputStream source, int lastTargetPos) throws IOException {
    // The readlimit covers everything left, so reset still works after skipping to the end. skip
    // may move fewer bytes than asked, hence the loop. lastTargetPos counts back from the end: the
    // count is at 4, and with 3 entries the first offset is at 16.
    source.mark(source.available());
    while (source.available() > lastTargetPos) {
      source.skip(source.available() - lastTargetPos);
    }
    int value = source.readInt();
    source.reset();
    return value;
  }

  /**
   * Get the first index entry stream offset from buffer
   * @param source
   * @return first index entry offset
   */
  private int readFirstInBlockIndexEntryOffsetFromBuffer(ByteBuffer source) {
    if (source.remaining() < Bytes.SIZEOF_INT) {
      throw new IllegalStateException("Can't get index offset in the stream.");
    }

    // read the size of index entries array
    int indexEntryLength = source.getInt(source.limit() - Bytes.SIZEOF_INT);
    // read the offset of the first index entry, the offsets array
    // (indexEntryLen[4] * indexEntryLen) precedes the count (4 bytes)
    return source.getInt(source.limit() - Bytes.SIZEOF_INT * (indexEntryLength + 1));
  }

  @Override
  public String toString() {
    return IndexedPrefixKeyDeltaEncoder.class.getSimpleName();
  }

  private static class IndexedPrefixSeekerState extends
      BufferedDataBlockEncoder.SeekerState {

    private ByteBuffer indexBuffer;
    private ByteBuffer secondaryIndexBuffer;
    private int indexEntryLength;
    private int firstIndexEntryOffset;
    private PrefixKeyInBlockIndexEntry indexEntry = new PrefixKeyInBlockIndexEntry(null, 0, 0, 0);

    @Override
    protected void copyFromNext(SeekerState that) {
      super.copyFromNext(that);
      IndexedPrefixSeekerState other = (IndexedPrefixSeekerState) that;
      // References are copied, not contents, so both states share the same buffers and the same
      // reusable entry object.
      indexBuffer = other.indexBuffer;
      secondaryIndexBuffer = other.secondaryIndexBuffer;
      indexEntryLength = other.indexEntryLength;
      firstIndexEntryOffset = other.firstIndexEntryOffset;
      indexEntry = other.indexEntry;
    }

    public PrefixKeyInBlockIndexEntry getIndexEntry(int index) {
      if (index >= indexEntryLength || index < 0) {
        throw new IndexOutOfBoundsException("Can't find " + index + "th index, max length is "
            + indexEntryLength);
      }
      // get the inBlockOffset and the key in the entry
      secondaryIndexBuffer.position(index * Bytes.SIZEOF_INT);
      // This getInt advances secondaryIndexBuffer by 4, so the getInt in the else branch reads the
      // following entry's offset.
      int indexEntryOffset = secondaryIndexBuffer.getInt();
      int inBlockOffset = indexBuffer.getInt(indexEntryOffset);

      // get the length of key : the last key ends before the offsets array
      // (indexEntryLen[4] * indexEntryLen) and the count (4 bytes); each entry
      // starts with its 4-byte inBlockOffset
      int keyLength;
      if (index == indexEntryLength - 1) {
        // The last entry's key runs up to the trailer: the offsets array (4 bytes per entry) and
        // the count (4 bytes), plus the entry's own 4-byte inBlockOffset, hence 4 *
        // (indexEntryLength + 2). With 3 entries, limit 200 and the last entry at 150, the key is
        // 200 - 150 - 20 = 30 bytes.
        keyLength = indexBuffer.limit() - indexEntryOffset
            - Bytes.SIZEOF_INT * (indexEntryLength + 2);
      } else {
        int nextIndexEntryOffset = secondaryIndexBuffer.getInt();
        // Keys are stored without a length, so it comes from the gap to the next entry minus its
        // 4-byte inBlockOffset. Entries at 800 and 840 give a 36-byte key.
        keyLength = nextIndexEntryOffset - indexEntryOffset - Bytes.SIZEOF_INT;
      }

      // The same entry object is refilled on every call, so a returned entry is only valid until
      // the next getIndexEntry on this state.
      indexEntry.setKey(indexBuffer.array());
      indexEntry.setKeyLength(keyLength);
      // The key array is the backing array of the slice, so arrayOffset must be added to reach the
      // key bytes.
      indexEntry.setKeyOffset(indexEntryOffset + Bytes.SIZEOF_INT + indexBuffer.arrayOffset());
      indexEntry.setInBlockOffset(inBlockOffset);
      return indexEntry;
    }

  }

  @Override
  public EncodedSeeker createSeeker(KeyValue.KVComparator comparator,
      HFileBlockDecodingContext decodingCtx) {
    return new BufferedDataBlockEncoder.BufferedEncodedSeeker<IndexedPrefixSeekerState>(comparator,
        decodingCtx) {
      @Override
      public boolean next() {
        // Key-values end where the index section starts.
        if (currentBuffer.position() >= current.firstIndexEntryOffset) {
          return false;
        }
        decodeNext();
        previous.invalidate();

        return true;
      }

      @Override
      public void setCurrentBuffer(ByteBuffer buffer) {
        if (this.tagCompressionContext != null) {
          this.tagCompressionContext.clear();
        }
        currentBuffer = buffer;

        // Index fields must be set before any next or seek call, since both are bounded by
        // firstIndexEntryOffset.
        initializeInBlockIndex(buffer);

        decodeFirst();
        previous.invalidate();
      }

      @Override
      protected void decodeNext() {
        current.keyLength = ByteBufferUtils.readCompressedInt(currentBuffer);
        current.valueLength = ByteBufferUtils.readCompressedInt(currentBuffer);
        current.lastCommonPrefix = ByteBufferUtils.readCompressedInt(currentBuffer);
        // The stored length covers only the suffix. The first lastCommonPrefix bytes of keyBuffer
        // are kept from the previous key.
        current.keyLength += current.lastCommonPrefix;
        current.ensureSpaceForKey();
        currentBuffer.get(current.keyBuffer, current.lastCommonPrefix, current.keyLength
            - current.lastCommonPrefix);
        current.valueOffset = currentBuffer.position();
        ByteBufferUtils.skip(currentBuffer, current.valueLength);
        if (includesTags()) {
          decodeTags();
        }
        if (includesMvcc()) {
          current.memstoreTS = ByteBufferUtils.readVLong(currentBuffer);
        } else {
          current.memstoreTS = 0;
        }
        current.nextKvOffset = currentBuffer.position();
      }

      @Override
      protected void decodeFirst() {
        // Skips the 4-byte decompressed size at the start of the block.
        ByteBufferUtils.skip(currentBuffer, Bytes.SIZEOF_INT);
        decodeNext();
      }

      /**
       * Uses the in block index to jump close to the target key, then scans
       * linearly up to the first index entry offset.
       */
      @Override
      public int seekToKeyInBlock(byte[] key, int offset, int length, boolean seekBefore) {
        // Based on the in block index, quickly point to the first
        // PrefixKeyInBlockIndexEntry that is closest to the key
        PrefixKeyInBlockIndexEntry start = binarySearchLower(key, offset, length, !seekBefore);
        // Only jump forward, so a seek never discards progress already made in the block.
        if (start != null && this.currentBuffer.position() < start.inBlockOffset) {
          // only jump forward, never back
          this.currentBuffer.position(start.inBlockOffset);
          // decodeNext only copies the suffix after lastCommonPrefix. The indexed key is the full
          // key of this same key-value, so its leading bytes already match the shared prefix and
          // the rebuilt key is complete. The buffer is grown to the indexed key's length first.
          current.keyLength = start.keyLength;
          current.ensureSpaceForKey();
          System.arraycopy(start.key, start.keyOffset,
              current.keyBuffer, 0, start.keyLength);
          decodeNext();
        }

        int commonPrefix = 0;
        // After a jump the previous key-value is unknown. The chosen entry is never above the
        // target, so the first comparison does not return -2 because of the jump.
        previous.invalidate();
        do {
          int comp;
          if (samePrefixComparator != null) {
            // The shared prefix with the target cannot extend past the bytes this key shares with
            // the previous key.
            commonPrefix = Math.min(commonPrefix, current.lastCommonPrefix);

            // extend commonPrefix
            commonPrefix += ByteBufferUtils.findCommonPrefix(key, offset + commonPrefix, length
                - commonPrefix, current.keyBuffer, commonPrefix, current.keyLength - commonPrefix);

            comp = samePrefixComparator.compareIgnoringPrefix(commonPrefix, key, offset, length,
                current.keyBuffer, 0, current.keyLength);
          } else {
            comp = comparator.compareFlatKey(key, offset, length, current.keyBuffer, 0,
                current.keyLength);
          }
          if (comp == 0) { // exact match
            if (seekBefore) {
              if (!previous.isValid()) {
                // The caller (seekBefore) has to ensure that we are not at the
                // first key in the block.
                throw new IllegalStateException("Cannot seekBefore if "
                    + "positioned at the first key in the block: key="
                    + Bytes.toStringBinary(key, offset, length));
              }
              moveToPrevious();
              return 1;
            }
            return 0;
          }
          if (comp < 0) { // already too large, check previous
            if (previous.isValid()) {
              moveToPrevious();
              return 1;
            } else {
              // The target sorts before the current key, and there is no earlier key to fall back
              // to.
              return -2;
            }
          }

          // The comp > 0
          // If the next currentBuffer position is larger than
          // firstIndexEntryOffset, stop the seek process and return 1
          if (currentBuffer.position() >= current.firstIndexEntryOffset) {
            // This is the last key-value and it is still below the target, so the seeker stays on
            // it.
            return 1;
          }

          // move to next, otherwise
          previous.copyFromNext(current);
          decodeNext();
        } while (true);
      }

      @Override
      protected IndexedPrefixSeekerState createSeekerState() {
        return new IndexedPrefixSeekerState();
      }

      /**
       * Initialize variables related with the in block index for current
       * buffer, slice indexBuffer and secondaryIndexBuffer from the encoded byte
       * stream.
       */
      private void initializeInBlockIndex(ByteBuffer buffer) {
        current.firstIndexEntryOffset = readFirstInBlockIndexEntryOffsetFromBuffer(currentBuffer);
        int pos = buffer.position();

        // The index offsets are resolved against this slice, which starts at the buffer's current
        // position.
        current.indexBuffer = buffer.slice();

        // read the size of index entries array
        buffer.position(buffer.limit() - Bytes.SIZEOF_INT);
        current.indexEntryLength = buffer.getInt();

        // move to the start of the index entry offsets array, which precedes
        // the count (4 bytes)
        buffer.position(buffer.limit() - (current.indexEntryLength + 1) * Bytes.SIZEOF_INT);

        // slice secondaryIndexBuffer
        current.secondaryIndexBuffer = buffer.slice();

        // Restored so decodeFirst starts at the beginning of the block.
        buffer.position(pos);
      }

      /**
       * Get the last entry in the in block index that is smaller than key, or
       * equal to it when includeEqual is set
       * @param targetKey
       * @param targetKeyOffset
       * @param targetKeyLength
       * @param includeEqual
       * @return the entry found, or null if there is none
       */
      private PrefixKeyInBlockIndexEntry binarySearchLower(byte[] targetKey, int targetKeyOffset,
          int targetKeyLength, boolean includeEqual) {
        // A block with no index entries falls back to a pure linear scan.
        if (current.indexEntryLength <= 0) return null;

        int l = 0, h = current.indexEntryLength - 1;
        PrefixKeyInBlockIndexEntry entry = current.getIndexEntry(0);
        int cmp = comparator.compareFlatKey(targetKey, targetKeyOffset, targetKeyLength, entry.key,
            entry.keyOffset, entry.keyLength);
        // No entry qualifies, so the seek scans linearly from the current position.
        if (cmp < 0 || (cmp == 0 && !includeEqual)) {
          return null;
        }

        while (l < h) {
          // The upper midpoint keeps the loop moving when l = m. With l = 2 and h = 3, m is 3,
          // while a lower midpoint would give m = 2 and loop forever.
          int m = l + ((h - l + 1) >> 1);
          entry = current.getIndexEntry(m);
          cmp = comparator.compareFlatKey(targetKey, targetKeyOffset, targetKeyLength, entry.key,
              entry.keyOffset, entry.keyLength);
          if (cmp > 0) {
            l = m;
          } else if (cmp < 0) {
            h = m - 1;
          } else {
            // m is at least 1 here, because the case of index 0 being equal to the target without
            // includeEqual already returned null above.
            return current.getIndexEntry(includeEqual ? m : m - 1);
          }
        }

        // l is now the last entry below the target, or equal to it when includeEqual is set.
        return current.getIndexEntry(l);
      }

    };
  }

  private static class PrefixKeyInBlockIndexEntry {
    private byte[] key;
    private int keyLength;
    private int keyOffset;
    private int inBlockOffset;

    public PrefixKeyInBlockIndexEntry(byte[] key, int keyLength, int keyOffset, int inBlockOffset) {
      this.key = key;
      this.keyLength = keyLength;
      this.keyOffset = keyOffset;
      this.inBlockOffset = inBlockOffset;
    }

    /**
     * @param key
     *          the key to set
     */
    public void setKey(byte[] key) {
      this.key = key;
    }

    /**
     * @param keyLength
     *          the keyLength to set
     */
    public void setKeyLength(int keyLength) {
      this.keyLength = keyLength;
    }

    /**
     * @param keyOffset
     *          the keyOffset to set
     */
    public void setKeyOffset(int keyOffset) {
      this.keyOffset = keyOffset;
    }

    /**
     * @param inBlockOffset
     *          the inBlockOffset to set
     */
    public void setInBlockOffset(int inBlockOffset) {
      this.inBlockOffset = inBlockOffset;
    }
  }

  private static class PrefixKeyInBlockIndex extends ArrayList<PrefixKeyInBlockIndexEntry> {

    private static final long serialVersionUID = 4013137411036569785L;

    public void addInBlockIndexEntry(byte[] key, int keyLength, int keyOffset, int inBlockOffset) {
      super.add(new PrefixKeyInBlockIndexEntry(key, keyLength, keyOffset, inBlockOffset));
    }
  }

}
