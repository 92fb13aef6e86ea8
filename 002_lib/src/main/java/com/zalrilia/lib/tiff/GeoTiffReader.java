/*
 * Reads single-band pixel windows from a classic TIFF or BigTIFF raster by decoding whole strips
 * or tiles on demand through one positional FileChannel. The constructor parses the header and
 * only the first IFD (through the inner Ifd class), checks that the layout can be decoded, and
 * captures every geometry field before any read. readRegion and computeStatistics both pull pixels
 * through getBlock, which reads raw bytes, decompresses them, de-interleaves the samples into
 * per-band float arrays and keeps them in an access-ordered LinkedHashMap bounded by a byte
 * budget. The public readers and close are synchronized because they share the channel, the cache
 * and cacheBytes; getBlock relies on being called from them.
 */
package com.zalrilia.lib.tiff;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Minimal pure-Java GeoTIFF reader. No native dependencies.
 * <p>
 * Supports: classic TIFF and BigTIFF (64-bit offsets), little/big endian, strips and
 * tiles, chunky (PlanarConfiguration=1) layouts with any number of samples per pixel,
 * uncompressed (1), Deflate (8, 32946) and LZW (5) compression.
 * <p>
 * Values are returned as float[] per band per block, decoded per TIFF SampleFormat
 * (unsigned / signed / IEEE float) and bit depth (8/16/32).
 */
public final class GeoTiffReader implements AutoCloseable {

    // TIFF tag IDs we care about
    private static final int TAG_IMAGE_WIDTH = 256;
    private static final int TAG_IMAGE_LENGTH = 257;
    private static final int TAG_BITS_PER_SAMPLE = 258;
    private static final int TAG_COMPRESSION = 259;
    private static final int TAG_STRIP_OFFSETS = 273;
    private static final int TAG_SAMPLES_PER_PIXEL = 277;
    private static final int TAG_ROWS_PER_STRIP = 278;
    private static final int TAG_STRIP_BYTE_COUNTS = 279;
    private static final int TAG_PLANAR_CONFIG = 284;
    private static final int TAG_TILE_WIDTH = 322;
    private static final int TAG_TILE_LENGTH = 323;
    private static final int TAG_TILE_OFFSETS = 324;
    private static final int TAG_TILE_BYTE_COUNTS = 325;
    private static final int TAG_SAMPLE_FORMAT = 339;
    private static final int TAG_NODATA = 42113; // GDAL_NODATA

    /**
     * Every read uses FileChannel.read(buffer, position), so no channel position is shared between
     * header parsing, IFD parsing and block reads.
     */
    private final FileChannel channel;
    /**
     * Sets the byte order of every buffer returned by readFully and of the decoded sample buffers.
     */
    private final boolean littleEndian;
    /**
     * Switches the IFD entry layout (20-byte entries, 8-byte inline values) and the width of the
     * offset fields.
     */
    private final boolean bigTiff;

    private final int width;
    private final int height;
    private final int samplesPerPixel;
    private final int bitsPerSample;
    private final int sampleFormat; // 1=uint, 2=int, 3=float
    private final int compression;  // 1=none, 8/32946=Deflate, 5=LZW
    /**
     * True only when TileOffsets is present; for strips the block is the full image width and
     * blocks are stacked vertically only.
     */
    private final boolean tiled;
    private final int blockWidth;
    private final int blockHeight;
    /**
     * Indexed row-major as blockRow * blocksAcross + blockCol; for strips the index is simply the
     * strip row.
     */
    private final long[] blockOffsets;
    private final long[] blockByteCounts;

    /**
     * Null when GDAL_NODATA is absent or does not parse as a number.
     */
    private final Double noDataValue;
    private final int bytesPerSample;

    /** Bounded LRU block cache: blockIndex -> per-band float[] of tile/strip pixels. */
    private final LinkedHashMap<Long, float[][]> blockCache;
    /**
     * Estimated as 4 bytes per float per band for every cached block, whatever the on-disk bit
     * depth.
     */
    private long cacheBytes = 0;
    /**
     * A block larger than this budget is still decoded and returned, just never cached.
     */
    private final long cacheMaxBytes;

    public static GeoTiffReader open(String path) throws IOException {
        // Default cache budget is 64 MiB.
        return open(path, 64L * 1024 * 1024);
    }

    public static GeoTiffReader open(String path, long cacheMaxBytes) throws IOException {
        Path file = Path.of(path);
        FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
        try {
            return new GeoTiffReader(channel, file, cacheMaxBytes);
        } catch (IOException | RuntimeException e) {
            channel.close(); // the reader was never made, so nothing else can close it
            throw e;
        }
    }

    /**
     * Every final field is assigned here, in the order header, IFD, geometry, checks, NoData,
     * cache.
     */
    private GeoTiffReader(FileChannel channel, Path path, long cacheMaxBytes) throws IOException {
        this.cacheMaxBytes = cacheMaxBytes;
        this.channel = channel;

        // --- TIFF header ---
        ByteBuffer header = readFully(16, 0);
        // 'II' and 'MM' are two identical bytes, so this short reads the same before the byte
        // order is known.
        int bom = header.getShort() & 0xFFFF;
        if (bom == 0x4949) {
            littleEndian = true;
        } else if (bom == 0x4D4D) {
            littleEndian = false;
        } else {
            throw new IOException("Not a TIFF file (bad byte order mark): " + path);
        }
        header.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int version = header.getShort() & 0xFFFF;
        long firstIfdOffset;
        if (version == 42) {
            bigTiff = false;
            // Masking keeps classic offsets above 2 GiB positive; only the first 8 of the 16
            // header bytes are used here.
            firstIfdOffset = header.getInt() & 0xFFFFFFFFL;
        } else if (version == 43) {
            bigTiff = true;
            int offsetSize = header.getShort() & 0xFFFF; // always 8
            if (offsetSize != 8) throw new IOException("Unsupported BigTIFF offset size: " + offsetSize);
            header.getShort(); // padding
            // In BigTIFF the first IFD offset is an 8-byte value at byte 8, which is why 16 header
            // bytes are read.
            firstIfdOffset = header.getLong();
        } else {
            throw new IOException("Unsupported TIFF version: " + version);
        }

        // --- Read the first (full-resolution) IFD ---
        Ifd ifd = new Ifd(firstIfdOffset);

        // The -1 default makes a missing tag fail the positive-size check below.
        width = (int) ifd.longValue(TAG_IMAGE_WIDTH, -1);
        height = (int) ifd.longValue(TAG_IMAGE_LENGTH, -1);
        if (width <= 0 || height <= 0) throw new IOException("Missing image dimensions");

        samplesPerPixel = (int) ifd.longValue(TAG_SAMPLES_PER_PIXEL, 1);
        sampleFormat = (int) ifd.longValue(TAG_SAMPLE_FORMAT, 1);
        compression = (int) ifd.longValue(TAG_COMPRESSION, 1);
        bitsPerSample = (int) ifd.longValue(TAG_BITS_PER_SAMPLE, 8);
        if (bitsPerSample != 8 && bitsPerSample != 16 && bitsPerSample != 32) {
            throw new IOException("Unsupported BitsPerSample: " + bitsPerSample);
        }
        // Yields 1, 2 or 4, since only 8, 16 and 32 bits pass the check above.
        bytesPerSample = bitsPerSample / 8;

        int planarConfig = (int) ifd.longValue(TAG_PLANAR_CONFIG, 1);
        if (planarConfig != 1) {
            throw new IOException("Unsupported PlanarConfiguration (only chunky/1 supported, found " + planarConfig + ")");
        }

        tiled = ifd.has(TAG_TILE_OFFSETS);
        if (tiled) {
            blockWidth = (int) ifd.longValue(TAG_TILE_WIDTH, -1);
            blockHeight = (int) ifd.longValue(TAG_TILE_LENGTH, -1);
            blockOffsets = ifd.longArray(TAG_TILE_OFFSETS);
            blockByteCounts = ifd.longArray(TAG_TILE_BYTE_COUNTS);
        } else {
            blockWidth = width;
            // A 4-byte 0xFFFFFFFF is read unsigned as 4294967295, and the min below clamps it;
            // with height 1000, that gives 1000, while RowsPerStrip 16 stays 16.
            long rowsPerStrip = ifd.longValue(TAG_ROWS_PER_STRIP, height);
            // RowsPerStrip may be 0xFFFFFFFF (means "whole image") — treat as full height
            int rps = (int) Math.min(rowsPerStrip <= 0 ? height : rowsPerStrip, height);
            if (rps <= 0) rps = height;
            blockHeight = rps;
            blockOffsets = ifd.longArray(TAG_STRIP_OFFSETS);
            blockByteCounts = ifd.longArray(TAG_STRIP_BYTE_COUNTS);
        }
        // longArray returns null when a tag is absent, which is caught here.
        if (blockOffsets == null || blockByteCounts == null || blockOffsets.length == 0) {
            throw new IOException("Missing strip/tile offset tables");
        }
        if (blockOffsets.length != blockByteCounts.length) {
            throw new IOException("Offset/byte-count table length mismatch");
        }
        if (samplesPerPixel < 1) {
            throw new IOException("Invalid SamplesPerPixel: " + samplesPerPixel);
        }
        if (blockWidth <= 0 || blockHeight <= 0) {
            throw new IOException("Invalid block dimensions: " + blockWidth + "x" + blockHeight);
        }
        // For example, 512x512 tiles with 3 samples of 4 bytes decode to 3,145,728 bytes; this
        // bound keeps the int rawLen in getBlock from overflowing.
        long decodedBlockBytes = (long) blockWidth * blockHeight * samplesPerPixel * bytesPerSample;
        if (decodedBlockBytes > Integer.MAX_VALUE) {
            throw new IOException("Block too large: " + blockWidth + "x" + blockHeight
                    + " with " + samplesPerPixel + " samples per pixel");
        }
        // Ceiling division: height 1000 with blockHeight 256 gives 4 block rows; strips always
        // count 1 block across.
        long blocksDown = ((long) height + blockHeight - 1) / blockHeight;
        long blocksAcrossCount = tiled ? ((long) width + blockWidth - 1) / blockWidth : 1;
        // Guarantees that every index readRegion can compute fits the offset and byte-count
        // tables.
        if (blockOffsets.length < blocksAcrossCount * blocksDown) {
            throw new IOException("Strip/tile offset table too short: " + blockOffsets.length
                    + " < " + (blocksAcrossCount * blocksDown));
        }

        // --- NoData (ASCII tag GDAL_NODATA) ---
        String nodata = ifd.asciiValue(TAG_NODATA);
        // The value comes back with its terminating NUL, which String.trim removes because trim
        // strips characters at or below U+0020.
        Double nd = null;
        if (nodata != null) {
            try {
                nd = Double.parseDouble(nodata.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        noDataValue = nd;

        // Access order (third argument true) makes the map's iteration start at the least recently
        // used block, which the eviction in getBlock relies on.
        this.blockCache = new LinkedHashMap<>(64, 0.75f, true);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getSamplesPerPixel() { return samplesPerPixel; }
    public Double getNoDataValue() { return noDataValue; }
    public boolean isTiled() { return tiled; }
    public int getCompression() { return compression; }
    public int getBlockWidth() { return blockWidth; }
    public int getBlockHeight() { return blockHeight; }

    /**
     * Read a rectangular window from a single band. Pads with 0 beyond image bounds.
     * Synchronized, so concurrent callers are serialized.
     */
    public synchronized void readRegion(int band, int xOff, int yOff, int w, int h, float[] dest) throws IOException {
        if (band < 0 || band >= samplesPerPixel) {
            throw new IllegalArgumentException("Band out of range: " + band);
        }
        // The product is taken as a long so a huge w*h cannot wrap negative and pass the check.
        if (dest.length < (long) w * h) throw new IllegalArgumentException("Destination buffer too small");

        // Strips count as a single block column of full image width, so blockCol is always 0 for
        // them.
        int colBlocksAcross = tiled ? blocksAcross() : 1;
        int colBlockW = tiled ? blockWidth : width;

        for (int row = 0; row < h; row++) {
            int y = yOff + row;
            // Rows above or below the image are zero-filled in full without touching any block.
            if (y < 0 || y >= height) {
                for (int col = 0; col < w; col++) dest[row * w + col] = 0f;
                continue;
            }
            // With blockHeight 256, y=300 falls in block row 1 at inner row 44.
            int blockRow = y / blockHeight;
            int inY = y % blockHeight;

            int col = 0;
            while (col < w) {
                int x = xOff + col;
                // Columns outside the image are zero-filled one at a time.
                if (x < 0 || x >= width) {
                    dest[row * w + col] = 0f;
                    col++;
                    continue;
                }
                int blockCol = x / colBlockW;
                int inX = x % colBlockW;
                // With 256-wide tiles and width 1000 (4 across), x=700 and y=300 give blockCol 2,
                // inX 188 and tileIndex 1*4+2=6.
                int tileIndex = blockRow * colBlocksAcross + blockCol;

                // How many consecutive columns are in this same tile?
                int runLen = Math.min(w - col, colBlockW - inX);
                // clip to image width
                runLen = Math.min(runLen, width - x);

                // An empty (zero byte count) block throws EOFException here, which propagates to
                // the caller.
                float[][] blockData = getBlock(tileIndex);
                float[] bandData = blockData[band];
                // Block pixels are row-major with a stride of the full block width, even for
                // right-edge tiles.
                int srcBase = inY * colBlockW + inX;
                System.arraycopy(bandData, srcBase, dest, row * w + col, runLen);
                col += runLen;
            }
        }
    }

    /**
     * Compute approximate statistics for band 0 by sampling blocks. Returns [min, max],
     * or [0, 0] if no valid sample was found. Unreadable blocks are skipped.
     */
    public synchronized double[] computeStatistics(int maxSamples) throws IOException {
        // Sizes the sampling budget: with maxSamples 1,000,000 and 256x256 tiles, approxVals is
        // 65536, maxBlocks is 15, step is the table length divided by 15, and subsample is
        // 65536/66666=0, raised to 1, so every pixel of about 15 spread blocks is visited.
        int colBlockW = tiled ? blockWidth : width;
        long approxVals = (long) colBlockW * blockHeight;
        long maxBlocks = Math.max(1, maxSamples / Math.max(1, approxVals));
        int step = (int) Math.max(1, blockOffsets.length / maxBlocks);
        long subsample = Math.max(1, approxVals / Math.max(1, (maxSamples / Math.max(1, maxBlocks))));

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        long counted = 0;
        // Blocks are visited at a fixed stride starting from block 0, so sampling is spread over
        // the file rather than its start.
        for (int b = 0; b < blockOffsets.length; b += step) {
            float[][] data;
            try {
                // Any block that fails to read or decode, including empty ones, is skipped instead
                // of aborting the statistics.
                data = getBlock(b);
            } catch (IOException e) {
                continue;
            }
            float[] band = data[0];
            // Uses rowsInBlock so a short last strip or bottom tile is never read past its decoded
            // length.
            int total = colBlockW * rowsInBlock(b);
            // Right-edge tiles are padded beyond the image width: those columns are no samples
            int validCols = Math.min(colBlockW, width - (b % blocksAcross()) * colBlockW);
            for (long i = 0; i < total; i += subsample) {
                // i modulo the block width is the column inside the block, so padded columns are
                // skipped.
                if (i % colBlockW >= validCols) continue;
                float v = band[(int) i];
                // NaN and anything within an absolute 0.1 of the NoData value are excluded from
                // min, max and the count.
                if (Float.isNaN(v) || (noDataValue != null && Math.abs(v - noDataValue) < 0.1)) continue;
                if (v < min) min = v;
                if (v > max) max = v;
                counted++;
            }
            // The limit is checked only after each whole block, so counted can exceed maxSamples
            // by up to one block's samples.
            if (counted >= maxSamples) break;
        }
        if (counted == 0) return new double[]{0, 0};
        return new double[]{min, max};
    }

    private int blocksAcross() {
        // Ceiling division: width 1000 with 256-wide tiles gives 4.
        return tiled ? (width + blockWidth - 1) / blockWidth : 1;
    }

    private int rowsInBlock(int blockIndex) {
        // For strips the block index is the block row itself.
        int blockRow = tiled ? blockIndex / blocksAcross() : blockIndex;
        long startRow = (long) blockRow * blockHeight;
        // The last block row may be short: height 1000, blockHeight 256 and block row 3 give
        // 1000-768=232 rows; the result is never below 1.
        return (int) Math.max(1, Math.min(blockHeight, height - startRow));
    }

    /**
     * Decode one block into per-band float[] of length (colBlockWidth * rowsInBlock).
     * Cached with a simple byte budget.
     */
    private float[][] getBlock(long blockIndex) throws IOException {
        // A hit also moves the block to most-recently-used in the access-ordered map.
        float[][] cached = blockCache.get(blockIndex);
        if (cached != null) return cached;

        int idx = (int) blockIndex;
        long fileOffset = blockOffsets[idx];
        long byteCount = blockByteCounts[idx];
        // A zero byte count marks a sparse block with no stored data; it is reported as
        // EOFException so callers can tell it apart.
        if (byteCount <= 0) {
            // Sparse/empty block
            throw new EOFException("Empty block " + blockIndex);
        }

        int colBlockW = tiled ? blockWidth : width;
        int rows = rowsInBlock(idx);
        int pixelsPerBlock = colBlockW * rows;
        // Decoded size uses rowsInBlock, so a last strip of 232 rows at width 1000, one band of 2
        // bytes, expects 464,000 bytes.
        int rawLen = pixelsPerBlock * samplesPerPixel * bytesPerSample;

        byte[] raw;
        // Uncompressed blocks read only rawLen bytes even if the stored count is larger, and are
        // rejected if it is smaller.
        if (compression == 1) {
            // 1 = no compression; read only the expected decoded size
            if (byteCount < rawLen) throw new EOFException("Block " + blockIndex + " too small: " + byteCount + " < " + rawLen);
            ByteBuffer rawBuf = readFully(rawLen, fileOffset);
            raw = new byte[rawLen];
            rawBuf.get(raw);
        } else if (compression == 8 || compression == 32946) {
            // The whole stored byte count is read, then decoded to exactly rawLen bytes or an
            // exception is thrown.
            raw = inflate(readBytes(byteCount, fileOffset), rawLen);
        } else if (compression == 5) {
            raw = lzwDecode(readBytes(byteCount, fileOffset), rawLen);
        } else {
            throw new IOException("Unsupported TIFF compression " + compression
                    + " (supported: 1=none, 8/32946=Deflate, 5=LZW). Re-save the map uncompressed or Deflate.");
        }

        // De-interleave chunky samples into per-band float arrays, honoring SampleFormat.
        float[][] bands = new float[samplesPerPixel][];
        ByteBuffer buf = ByteBuffer.wrap(raw);
        buf.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

        // Single-band fast path: samples are already in pixel order.
        if (samplesPerPixel == 1) {
            float[] out = new float[pixelsPerBlock];
            for (int i = 0; i < pixelsPerBlock; i++) {
                out[i] = readSample(buf);
            }
            bands[0] = out;
        } else {
            for (int b = 0; b < samplesPerPixel; b++) bands[b] = new float[pixelsPerBlock];
            // Chunky layout stores all samples of a pixel together, so sample b of pixel i is the
            // (i*samplesPerPixel+b)-th value in the buffer.
            for (int i = 0; i < pixelsPerBlock; i++) {
                for (int b = 0; b < samplesPerPixel; b++) {
                    bands[b][i] = readSample(buf);
                }
            }
        }

        // Matches the 4-bytes-per-float accounting used when blocks are evicted below.
        long blockByteSize = (long) pixelsPerBlock * samplesPerPixel * 4L;
        // Evicts least recently used blocks first until the new block fits or the cache is empty.
        while (cacheBytes + blockByteSize > cacheMaxBytes && !blockCache.isEmpty()) {
            Long eldestKey = blockCache.keySet().iterator().next();
            float[][] evicted = blockCache.remove(eldestKey);
            // Every band of a block has the same length, so band 0 gives the evicted block's size.
            cacheBytes -= (long) evicted[0].length * samplesPerPixel * 4L;
        }
        // When one block alone exceeds the budget, the cache ends up empty and the block is
        // returned uncached.
        if (cacheBytes + blockByteSize <= cacheMaxBytes) {
            blockCache.put(blockIndex, bands);
            cacheBytes += blockByteSize;
        }
        return bands;
    }

    /** Read one sample according to bit depth and SampleFormat (uint/int/float). */
    private float readSample(ByteBuffer buf) {
        if (bitsPerSample == 8) {
            int v = buf.get() & 0xFF;
            // For SampleFormat 2 the byte is read as signed, so 0xFF becomes -1; otherwise it is
            // 255. The 16-bit branch works the same way.
            return sampleFormat == 2 ? (float) (byte) v : v;
        } else if (bitsPerSample == 16) {
            int v = buf.getShort() & 0xFFFF;
            return sampleFormat == 2 ? (float) (short) v : v;
        } else { // 32-bit
            if (sampleFormat == 3) return Float.intBitsToFloat(buf.getInt());
            // Unsigned 32-bit values are masked into a long before conversion to float; signed
            // ones stay int.
            return sampleFormat == 2 ? buf.getInt() : buf.getInt() & 0xFFFFFFFFL;
        }
    }

    /** Read exactly {@code byteCount} raw block bytes at {@code fileOffset}. */
    private byte[] readBytes(long byteCount, long fileOffset) throws IOException {
        // Guards the int cast and allocation below.
        if (byteCount > Integer.MAX_VALUE) throw new IOException("Block too large: " + byteCount);
        ByteBuffer buf = readFully((int) byteCount, fileOffset);
        byte[] bytes = new byte[(int) byteCount];
        buf.get(bytes);
        return bytes;
    }

    private static byte[] inflate(byte[] compressed, int expectedLen) throws IOException {
        Inflater inflater = new Inflater(); // TIFF Deflate data is zlib-wrapped
        inflater.setInput(compressed);
        byte[] out = new byte[expectedLen];
        try {
            int totalWritten = 0;
            while (totalWritten < expectedLen) {
                // Fills the output from where the previous call stopped, since inflate may return
                // fewer bytes than asked.
                int n = inflater.inflate(out, totalWritten, expectedLen - totalWritten);
                if (n == 0) {
                    // A call producing no bytes ends the loop when the stream is finished, starved
                    // of input or needs a dictionary, so it cannot spin forever.
                    if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()) break;
                }
                totalWritten += n;
            }
            // Compressed data that stops early is treated as truncated; extra data beyond
            // expectedLen is ignored.
            if (totalWritten < expectedLen) {
                throw new EOFException("Deflate block truncated: " + totalWritten + " < " + expectedLen);
            }
            return out;
        } catch (DataFormatException e) {
            throw new IOException("Corrupt Deflate data", e);
        } finally {
            // Releases the inflater's native zlib state on every path, including errors.
            inflater.end();
        }
    }

    /**
     * Decode a TIFF LZW stream (MSB-first, 9-12 bit codes, clear code 256, end-of-information 257).
     * Returns exactly {@code expectedLen} bytes.
     */
    private static byte[] lzwDecode(byte[] input, int expectedLen) throws IOException {
        byte[] out = new byte[expectedLen];
        int outPos = 0;

        // Each dictionary entry is the byte-string it expands to.
        int[][] dict = new int[4096][];
        // Codes 0 to 255 expand to their own byte; entries are stored as int arrays of byte
        // values.
        for (int i = 0; i < 256; i++) dict[i] = new int[]{i};
        int clear = 256;
        int eoi = 257;
        int nextCode = 258;
        int codeBits = 9;

        int bitPos = 0;
        int prevCode = -1;
        // Stops once the output is full or too few bits remain for another code of the current
        // width.
        while (outPos < expectedLen && (bitPos + codeBits) <= input.length * 8) {
            int code = 0;
            for (int b = 0; b < codeBits; b++) {
                // Reads the code most-significant bit first: the first 9-bit code is all of byte 0
                // followed by the top bit of byte 1.
                int bit = (input[(bitPos + b) >> 3] >> (7 - ((bitPos + b) & 7))) & 1;
                code = (code << 1) | bit;
            }
            bitPos += codeBits;

            if (code == eoi) break;
            // Entries at 258 and above are not cleared, but they become unreachable because
            // lookups require code < nextCode.
            if (code == clear) {
                // Reset dictionary
                nextCode = 258;
                codeBits = 9;
                prevCode = -1;
                continue;
            }

            int[] entry;
            // A known code expands directly from the dictionary.
            if (code < nextCode && dict[code] != null) {
                entry = dict[code];
            } else if (code == nextCode && prevCode >= 0 && dict[prevCode] != null) {
                // KwKwK case: new entry is prev + prev's first char
                int[] prev = dict[prevCode];
                entry = new int[prev.length + 1];
                System.arraycopy(prev, 0, entry, 0, prev.length);
                entry[prev.length] = prev[0];
            } else {
                throw new IOException("Corrupt LZW stream (code " + code + ", next " + nextCode + ")");
            }

            // Output is cut at expectedLen, so a last entry running past the block end is
            // truncated.
            for (int v : entry) {
                if (outPos >= expectedLen) break;
                out[outPos++] = (byte) v;
            }

            // Each new entry is the previous string plus the first byte of the current one; the
            // dictionary stops growing at 4096 entries.
            if (prevCode >= 0 && nextCode < 4096) {
                int[] prev = dict[prevCode];
                int[] newEntry = new int[prev.length + 1];
                System.arraycopy(prev, 0, newEntry, 0, prev.length);
                newEntry[prev.length] = entry[0];
                dict[nextCode++] = newEntry;
                // Early change: widen the code size one code before the current width is full
                if (nextCode + 1 >= (1 << codeBits) && codeBits < 12) codeBits++;
            }
            prevCode = code;
        }
        // Ending on an EOI code or running out of bits before filling the block is reported as
        // truncation.
        if (outPos < expectedLen) {
            throw new EOFException("LZW block truncated: " + outPos + " < " + expectedLen);
        }
        return out;
    }

    /** Read exactly {@code length} bytes at {@code fileOffset} into a ByteBuffer in the file's byte order. */
    private ByteBuffer readFully(int length, long fileOffset) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        int read = 0;
        while (read < length) {
            // The loop handles partial reads; a -1 result means the file ended before the
            // requested range.
            int n = channel.read(buf, fileOffset + read);
            if (n < 0) throw new EOFException("Unexpected end of file at " + (fileOffset + read));
            read += n;
        }
        // Flip makes the filled bytes readable from position 0.
        buf.flip();
        buf.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return buf;
    }

    @Override
    public synchronized void close() throws IOException {
        // Resets the cache accounting along with the cache before releasing the channel.
        blockCache.clear();
        cacheBytes = 0;
        channel.close();
    }

    // -------------------------------------------------------------------
    // IFD parsing
    // -------------------------------------------------------------------

    private final class Ifd {
        /**
         * Parallel arrays with one slot per IFD entry, in file order.
         */
        final long[] tags;
        final long[] counts;
        final long[] types;
        final long[] values;   // raw value field: inline value or offset to value data
        final boolean[] isOffset;

        Ifd(long offset) throws IOException {
            // Entry-count field: BigTIFF uses 8 bytes (LONG8), classic TIFF uses 2 bytes (SHORT).
            int countFieldSize = bigTiff ? 8 : 2;
            ByteBuffer head = readFully(countFieldSize, offset);
            // Classic TIFF counts are unsigned shorts (at most 65535); BigTIFF counts are cast to
            // int and bounded below.
            int numEntries = bigTiff ? (int) head.getLong() : (head.getShort() & 0xFFFF);
            if (numEntries < 0 || numEntries > 100_000) {
                throw new IOException("Implausible IFD entry count: " + numEntries);
            }
            int entrySize = bigTiff ? 20 : 12; // BigTIFF: tag(2)+type(2)+count(8)+value(8)
            // Entries start immediately after the count field, all read in one call.
            ByteBuffer buf = readFully(numEntries * entrySize, offset + countFieldSize);
            tags = new long[numEntries];
            types = new long[numEntries];
            counts = new long[numEntries];
            values = new long[numEntries];
            isOffset = new boolean[numEntries];

            for (int i = 0; i < numEntries; i++) {
                tags[i] = buf.getShort() & 0xFFFF;
                types[i] = buf.getShort() & 0xFFFF;
                // Count and value fields are 8 bytes in BigTIFF and 4 in classic TIFF, the latter
                // masked to unsigned.
                counts[i] = bigTiff ? buf.getLong() : (buf.getInt() & 0xFFFFFFFFL);
                values[i] = bigTiff ? buf.getLong() : (buf.getInt() & 0xFFFFFFFFL);
                // Values larger than 4/8 bytes are stored externally (pointed to by offset).
                long byteSize = counts[i] * typeSize((int) types[i]);
                // For example, 10 StripOffsets of type LONG take 40 bytes, more than the 4-byte
                // field, so the value field holds an offset.
                isOffset[i] = byteSize > (bigTiff ? 8 : 4);
            }
        }

        /**
         * Linear scan; the first entry with a matching tag wins in every lookup method.
         */
        boolean has(int tag) {
            for (int i = 0; i < tags.length; i++) if (tags[i] == tag) return true;
            return false;
        }

        /**
         * Returns only the first element of the tag's value, converted by readScalar.
         */
        long longValue(int tag, long defaultValue) throws IOException {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == tag) {
                    // A zero-count tag is treated as absent.
                    if (counts[i] < 1) return defaultValue;
                    ByteBuffer v = tagBuffer(i, typeSize((int) types[i]));
                    return readScalar(v, (int) types[i]);
                }
            }
            return defaultValue;
        }

        /**
         * Returns null when the tag is absent, which the constructor checks.
         */
        long[] longArray(int tag) throws IOException {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == tag) {
                    int elem = typeSize((int) types[i]);
                    long byteSize = counts[i] * elem;
                    // Catches counts whose byte size overflows or is too big to buffer.
                    if (byteSize > Integer.MAX_VALUE || byteSize < 0) {
                        throw new IOException("Tag " + tag + " too large");
                    }
                    ByteBuffer v = tagBuffer(i, (int) byteSize);
                    long[] out = new long[(int) counts[i]];
                    for (int j = 0; j < counts[i]; j++) {
                        out[j] = readScalar(v, (int) types[i]);
                    }
                    return out;
                }
            }
            return null;
        }

        String asciiValue(int tag) throws IOException {
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == tag) {
                    // length includes the terminating NUL
                    long byteSize = counts[i] * typeSize((int) types[i]);
                    // Oversized values are treated as absent rather than failing.
                    if (byteSize > Integer.MAX_VALUE || byteSize < 0) return null;
                    int bytes = (int) byteSize;
                    ByteBuffer v = tagBuffer(i, bytes);
                    byte[] chars = new byte[bytes];
                    v.get(chars);
                    return new String(chars, StandardCharsets.US_ASCII);
                }
            }
            return null;
        }

        /** Return a ByteBuffer positioned at the tag's value bytes (inline or at external offset). */
        private ByteBuffer tagBuffer(int i, int byteSize) throws IOException {
            if (isOffset[i]) {
                return readFully(byteSize, values[i]);
            }
            // Inline value: rebuild the raw bytes of the (4- or 8-byte) value field.
            byte[] inline = new byte[8];
            ByteBuffer tmp = ByteBuffer.wrap(inline);
            // In little endian the field's bytes are the low-order bytes of the stored long, so
            // writing it little-endian puts them back at indices 0 upward.
            if (littleEndian) {
                tmp.order(ByteOrder.LITTLE_ENDIAN).putLong(values[i]);
            } else {
                // In big-endian classic TIFF the 4 bytes were read into the low 32 bits; shifting
                // them up writes them first, so a SHORT stored as 00 03 00 00 (read as 0x00030000)
                // comes back as 00 03 ..., and reads as 3.
                long shifted = bigTiff ? values[i] : (values[i] << 32);
                tmp.order(ByteOrder.BIG_ENDIAN).putLong(shifted);
            }
            // The view covers only byteSize bytes, in the file's byte order.
            ByteBuffer out = ByteBuffer.wrap(inline, 0, byteSize);
            out.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            return out;
        }

        /**
         * Signed types 6, 8 and 9 are masked as unsigned here; unknown types yield 0.
         */
        private long readScalar(ByteBuffer buf, int type) {
            switch (type) {
                case 1: case 2: case 6: case 7: return buf.get() & 0xFF;
                case 3: case 8: return buf.getShort() & 0xFFFF;
                case 4: case 9: case 13: return buf.getInt() & 0xFFFFFFFFL;
                case 5: case 10: {
                    long num = buf.getInt() & 0xFFFFFFFFL;
                    long den = buf.getInt() & 0xFFFFFFFFL;
                    // Rationals are rounded to the nearest whole number, so 7/2 gives 4; a zero
                    // denominator yields 0.
                    return den == 0 ? 0 : Math.round((double) num / den);
                }
                // FLOAT and DOUBLE values are truncated toward zero by the cast.
                case 11: return (long) buf.getFloat();
                case 12: return (long) buf.getDouble();
                case 16: case 17: case 18: return buf.getLong();
                default: return 0;
            }
        }
    }

    /**
     * Unknown types are sized as 1 byte, matching the 0 readScalar returns for them.
     */
    private static int typeSize(int type) {
        switch (type) {
            case 1: case 2: case 6: case 7: return 1;   // BYTE, ASCII, SBYTE, UNDEFINED
            case 3: case 8: return 2;                    // SHORT, SSHORT
            case 4: case 9: case 11: case 13: return 4; // LONG, SLONG, FLOAT, IFD
            case 5: case 10: case 12: case 16: case 17: case 18: return 8; // RATIONAL, SRATIONAL, DOUBLE, LONG8, SLONG8, IFD8
            default: return 1;
        }
    }
}
