/*
 * Tests GeoTiffReader against small map files whose every sample can be recomputed. expected
 * rebuilds the generator's hash value for a pixel and type, and expectedRegion lays those values
 * out row by row, with 0 outside the image, in the form readRegion fills. The nested groups cover
 * whole-image reads across sample types, byte orders, BigTIFF and compressions, then zero padding
 * and band checks, no-data handling in samples and statistics, and failures on open or read. Each
 * test opens its file with try-with-resources so the reader is closed afterwards.
 */
package com.zalrilia.lib.tiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The maps in src/test/resources/maps (made by make_maps.py there with gdal_translate) are 36x20 pixels, 4x4 for the
 * error cases, with the samples of {@link #expected}: strips of 8 rows or tiles of 16x16, so the last strip, the right
 * tile column and the bottom tile row are partial. The height map is Int16 with a flat sea (5) along its west edge,
 * whose runs make the LZW coder reuse the code it is defining.
 */
class GeoTiffReaderTest {
    /**
     * 36 columns make tiles of 16 end in a 4-column tile (16 + 16 + 4), and 20 rows give strips of
     * 8, 8 and 4 and tile rows of 16 and 4.
     */
    private static final int W = 36;
    private static final int H = 20;

    /**
     * Turns the class-path resource into a file-system path string, since open is given a path.
     */
    static String map(String name) throws Exception {
        return Path.of(GeoTiffReaderTest.class.getResource("/maps/" + name).toURI()).toString();
    }

    /** The sample the map generator wrote at (x, y) in band b for the given GDAL type. */
    static float expected(String type, int x, int y, int b) {
        // The sum is at most a few million for these sizes, so the product stays inside long. The
        // remainder is then an unsigned 32-bit value from 0 to 2^32 - 1, which every case below
        // slices.
        long h = ((x * 7919L + y * 104729L + b * 1299709L) * 2654435761L) % (1L << 32);
        switch (type) {
            case "Byte": return h >> 24;
            case "Int8": return (h >> 24) - 128;
            case "UInt16": return h >> 16;
            // Setting bit 31 keeps every UInt32 sample at 2^31 or above, past the int range. Such
            // values and the Int32 ones are rounded to float here, so the exact comparisons need
            // the reader to produce the same floats.
            case "UInt32": return h | (1L << 31);
            // Columns 0 to 7 hold the flat sea of 5; elsewhere the top 16 bits are shifted into
            // the signed range -32768 to 32767.
            case "Height": return x < 8 ? 5 : (h >> 16) - 32768;
            case "Int32": return (float) (h - (1L << 31));
            // The top 16 bits divided by 256 give steps of 1/256 from -128 to just under 128.
            case "Float32": return (h >> 16) / 256f - 128;
            default: throw new IllegalArgumentException(type);
        }
    }

    /**
     * Element (x, y) of the result sits at y * w + x, and any pixel outside 36x20 gets 0, so x0 =
     * -3 puts three zero columns at the start of each row.
     */
    static float[] expectedRegion(String type, int band, int x0, int y0, int w, int h) {
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int gx = x0 + x;
                int gy = y0 + y;
                boolean inside = gx >= 0 && gy >= 0 && gx < W && gy < H;
                out[y * w + x] = inside ? expected(type, gx, gy, band) : 0f;
            }
        }
        return out;
    }

    @Test
    void readsHeightMapRegionByRegion() throws Exception {
        try (GeoTiffReader r = GeoTiffReader.open(map("height_i16_tiles_lzw.tif"))) {
            assertEquals(W, r.getWidth());
            assertEquals(H, r.getHeight());
            assertTrue(r.isTiled());
            // Compression 5 is LZW in the TIFF numbering; the rows below use 1 for none and 8 for
            // Deflate.
            assertEquals(5, r.getCompression());
            int rw = 9;
            int rh = 5;
            // A 9x5 region grid covers the image in 4x4 steps. Regions such as x 9 to 17 or y 15
            // to 19 straddle the tile edge at 16, so each of those reads joins pieces of several
            // tiles.
            for (int y0 = 0; y0 < H; y0 += rh) {
                for (int x0 = 0; x0 < W; x0 += rw) {
                    float[] got = new float[rw * rh];
                    r.readRegion(0, x0, y0, rw, rh, got);
                    assertArrayEquals(expectedRegion("Height", 0, x0, y0, rw, rh), got, "region at " + x0 + "," + y0);
                }
            }
        }
    }

    @Nested
    class Formats {
        @ParameterizedTest(name = "{0}")
        @CsvSource({
            "u16_strips.tif,             UInt16,  1, false, 1",
            "u32_tiles.tif,              UInt32,  1, true,  1",
            "f32_tiles_deflate_be.tif,   Float32, 1, true,  8",
            "i32_strips_lzw_bigtiff.tif, Int32,   1, false, 5",
            "u8_3bands_tiles.tif,        Byte,    3, true,  1",
            "i8_strips_be_bigtiff.tif,   Int8,    1, false, 1",
        })
        void readsEveryBandOfTheWholeImage(String file, String type, int bands, boolean tiled, int compression)
                throws Exception {
            try (GeoTiffReader r = GeoTiffReader.open(map(file))) {
                assertEquals(bands, r.getSamplesPerPixel());
                assertEquals(tiled, r.isTiled());
                // Block height is the tile height of 16 for tiled files and 8 rows per strip
                // otherwise.
                assertEquals(tiled ? 16 : 8, r.getBlockHeight());
                assertEquals(compression, r.getCompression());
                for (int b = 0; b < bands; b++) {
                    float[] got = new float[W * H];
                    r.readRegion(b, 0, 0, W, H, got);
                    assertArrayEquals(expectedRegion(type, b, 0, 0, W, H), got, "band " + b);
                }
            }
        }
    }

    @Nested
    class Bounds {
        @Test
        void padsWithZeroBeyondEveryEdge() throws Exception {
            try (GeoTiffReader r = GeoTiffReader.open(map("height_i16_tiles_lzw.tif"))) {
                float[] got = new float[(W + 7) * (H + 6)];
                // A 43x26 region from (-3, -2) reaches 3 columns past the west edge and 4 past the
                // east (-3 + 43 = 40). It also reaches 2 rows above and 4 below (-2 + 26 = 24).
                r.readRegion(0, -3, -2, W + 7, H + 6, got);
                assertArrayEquals(expectedRegion("Height", 0, -3, -2, W + 7, H + 6), got);
            }
        }

        @Test
        void rejectsBandOutOfRange() throws Exception {
            try (GeoTiffReader r = GeoTiffReader.open(map("u8_3bands_tiles.tif"))) {
                // The file has 3 bands, numbered 0 to 2, so band 3 is out of range.
                assertThrows(IllegalArgumentException.class, () -> r.readRegion(3, 0, 0, 1, 1, new float[1]));
            }
        }
    }

    @Nested
    class NoData {
        /**
         * Pixels where x + y is a multiple of 5 carry the no-data value -9999 in f32_nodata.tif,
         * as the first test below checks.
         */
        private boolean isNoData(int x, int y) {
            return (x + y) % 5 == 0;
        }

        @Test
        void reportsGdalNoDataAndKeepsItInTheSamples() throws Exception {
            try (GeoTiffReader r = GeoTiffReader.open(map("f32_nodata.tif"))) {
                assertEquals(-9999.0, r.getNoDataValue());
                float[] got = new float[W * H];
                r.readRegion(0, 0, 0, W, H, got);
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        // readRegion returns no-data pixels as the stored -9999 rather than
                        // replacing them.
                        float want = isNoData(x, y) ? -9999f : expected("Float32", x, y, 0);
                        assertEquals(want, got[y * W + x], "pixel " + x + "," + y);
                    }
                }
            }
        }

        @Test
        void statisticsSkipNoData() throws Exception {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    if (isNoData(x, y)) continue;
                    min = Math.min(min, expected("Float32", x, y, 0));
                    max = Math.max(max, expected("Float32", x, y, 0));
                }
            }
            try (GeoTiffReader r = GeoTiffReader.open(map("f32_nodata.tif"))) {
                // computeStatistics returns {min, max}. The expected pair is built from valid
                // pixels only, so a -9999 counted by mistake would show up as the min.
                assertArrayEquals(new double[]{min, max}, r.computeStatistics(W * H));
            }
        }

        @Test
        void statisticsSkipTilePaddingBeyondTheWidth() throws Exception {
            double min = Double.POSITIVE_INFINITY;
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) min = Math.min(min, expected("UInt32", x, y, 0));
            }
            try (GeoTiffReader r = GeoTiffReader.open(map("u32_tiles.tif"))) {
                // Every real UInt32 sample is at least 2^31, so a zero from tile padding past
                // column 36 (the last tile column spans 32 to 47) would become the minimum. The
                // argument is far above the image's 720 pixels.
                assertEquals(min, r.computeStatistics(8_000_000)[0]);
            }
        }
    }

    @Nested
    class Errors {
        @Test
        void notATiff(@TempDir Path dir) throws Exception {
            // 64 zero bytes carry no TIFF byte-order header.
            Path f = Files.write(dir.resolve("map.tif"), new byte[64]);
            IOException e = assertThrows(IOException.class, () -> GeoTiffReader.open(f.toString()));
            assertTrue(e.getMessage().startsWith("Not a TIFF file"), e.getMessage());
            // toRealPath matches the form in which /proc shows each descriptor's target.
            assertEquals(0, openHandles(f.toRealPath()), "the failed open left its file open");
        }

        /** How many of this process's file descriptors point at the file (Linux /proc). */
        long openHandles(Path file) throws IOException {
            try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
                return fds.filter(fd -> {
                    // A descriptor can close between listing and reading its link, such as the one
                    // the listing itself used; it then counts as not pointing at the file.
                    try { return Files.readSymbolicLink(fd).equals(file); } catch (IOException gone) { return false; }
                }).count();
            }
        }

        @Test
        void planarLayoutOnOpen() {
            // Planar layout is refused by open itself, before any read.
            IOException e = assertThrows(IOException.class, () -> GeoTiffReader.open(map("planar.tif")));
            assertTrue(e.getMessage().contains("PlanarConfiguration"), e.getMessage());
        }

        @Test
        void unsupportedCompressionOnRead() throws Exception {
            // A PackBits file opens, and its compression, 32773 in the TIFF numbering, is refused
            // only once a region is decoded.
            try (GeoTiffReader r = GeoTiffReader.open(map("packbits.tif"))) {
                IOException e = assertThrows(IOException.class, () -> r.readRegion(0, 0, 0, 4, 4, new float[16]));
                assertTrue(e.getMessage().startsWith("Unsupported TIFF compression 32773"), e.getMessage());
            }
        }
    }
}
