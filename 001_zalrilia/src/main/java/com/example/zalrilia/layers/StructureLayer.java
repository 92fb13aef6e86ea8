/*
 * Maps block coordinates onto a GeoTIFF centred on world origin at one pixel per block, to decide
 * whether a structure may be placed and to report the packed colour of the mask there. The
 * constructor opens the reader once, and only for real map names. isStructureAllowed looks only at
 * the map mode and the bounds. getHexColor reads pixels through a cache of 512x512 regions keyed
 * by region origin, loading each region on first use under the instance lock. close releases the
 * reader and empties the cache, after which the layer answers as if no file were loaded.
 */
package com.example.zalrilia.layers;

import com.zalrilia.lib.ZalriLiaLib;
import com.zalrilia.lib.tiff.GeoTiffReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Structure layer backed by a GeoTIFF; decides whether structures may be placed
 * at a world position and exposes the mask colour for visualisation.
 */
public class StructureLayer implements AutoCloseable {
    /**
     * Null for virtual or off modes, an empty path, a missing file, a failed open, or after
     * close(); every query checks it before reading.
     */
    private volatile GeoTiffReader reader;
    private volatile int tiffWidth;
    private volatile int tiffHeight;
    private final String absolutePath;
    private final String mapName;

    private static final int REGION_SIZE = 512;

    private static class CacheEntry {
        final int[][] data;
        volatile long lastAccessTime;

        CacheEntry(int[][] data) {
            this.data = data;
            this.lastAccessTime = System.currentTimeMillis();
        }
    }

    private final Map<Long, CacheEntry> maskCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 15000; // 15 seconds

    public StructureLayer(String mapName, String absolutePath) {
        this.mapName = mapName;
        this.absolutePath = absolutePath;
        // Virtual/off modes never touch a file - skip the open.
        if ("White Map".equalsIgnoreCase(mapName) || "Black Map".equalsIgnoreCase(mapName)
                || "Nothing".equalsIgnoreCase(mapName) || absolutePath == null || absolutePath.isEmpty()) {
            this.reader = null;
            return;
        }
        File tiffFile = new File(ZalriLiaLib.resolveMapPath(absolutePath));
        if (!tiffFile.exists()) {
            this.reader = null;
            return;
        }
        try {
            this.reader = GeoTiffReader.open(tiffFile.getAbsolutePath());
            this.tiffWidth = reader.getWidth();
            this.tiffHeight = reader.getHeight();
        } catch (IOException e) {
            System.err.println("[WMAPGEN] Nepodarilo sa otvori\u0165 \u0161trukt\u00farnu mapu '" + absolutePath + "': " + e.getMessage());
            // If open succeeds but a size query throws, reader is already assigned, so it is
            // closed here; both sizes then stay 0.
            closeQuietly();
            this.reader = null;
        }
    }

    private void closeQuietly() {
        if (reader != null) {
            try { reader.close(); } catch (IOException ignored) {}
        }
    }

    public String getMapName() { return mapName; }
    public String getPath() { return absolutePath; }

    /**
     * Returns true if a structure may be placed at the position.
     *
     *   - "White Map" / "Nothing" -> always true
     *   - "Black Map" -> always false
     *   - no map file loaded -> true
     *   - otherwise true inside the map bounds, false outside
     */
    public boolean isStructureAllowed(int worldX, int worldZ) {
        if ("White Map".equalsIgnoreCase(mapName) || "Nothing".equalsIgnoreCase(mapName)) return true;
        if ("Black Map".equalsIgnoreCase(mapName)) return false;
        if (reader == null) return true;

        // For a 1000-pixel-wide map, worldX -500 maps to pixel 0, 499 maps to 999, and 500 falls
        // outside.
        int pixelX = worldX + tiffWidth / 2;
        int pixelZ = worldZ + tiffHeight / 2;
        if (pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight) {
            return false;
        }
        // Any in-bounds position is allowed, whatever its pixel value.
        return true;
    }

    /**
     * Returns the hex colour of the mask pixel for diagnostics/visualisation.
     */
    public String getHexColor(int worldX, int worldZ) {
        if ("White Map".equalsIgnoreCase(mapName)) return "#FFFFFF";
        if ("Black Map".equalsIgnoreCase(mapName)) return "#000000";
        if (reader == null) return "#000000";

        int pixelX = worldX + tiffWidth / 2;
        int pixelZ = worldZ + tiffHeight / 2;

        if (pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight) {
            return "#000000";
        }

        // Region origin, floored for negative pixel coordinates.
        int regionX = (pixelX / REGION_SIZE) * REGION_SIZE;
        int regionZ = (pixelZ / REGION_SIZE) * REGION_SIZE;
        if (pixelX < 0 && (pixelX % REGION_SIZE != 0)) regionX -= REGION_SIZE;
        if (pixelZ < 0 && (pixelZ % REGION_SIZE != 0)) regionZ -= REGION_SIZE;

        // Region X goes in the high 32 bits and Z in the low 32, masked so that Z cannot
        // sign-extend over X; region (512, 1024) gives (512L << 32) | 1024.
        long cacheKey = ((long)regionX << 32) | (regionZ & 0xFFFFFFFFL);

        // Occasionally evict regions not accessed within the TTL.
        if (System.nanoTime() % 1000 == 0) {
            // This sweep runs only when System.nanoTime() happens to be a multiple of 1000, so
            // eviction is sporadic rather than per call.
            long now = System.currentTimeMillis();
            maskCache.entrySet().removeIf(cacheEntry -> now - cacheEntry.getValue().lastAccessTime > CACHE_TTL_MS);
        }

        CacheEntry entry = maskCache.get(cacheKey);

        if (entry == null) {
            // The second get under the lock loads each region only once, even when several threads
            // miss together; all region loads are serialised on this instance.
            synchronized (this) {
                entry = maskCache.get(cacheKey);
                if (entry == null) {
                    entry = new CacheEntry(loadStructureRegion(regionX, regionZ));
                    maskCache.put(cacheKey, entry);
                }
            }
        } else {
            entry.lastAccessTime = System.currentTimeMillis();
        }
        // For example, pixel (700, 30) lies in region (512, 0) and reads data[188][30].
        int rgb = entry.data[pixelX - regionX][pixelZ - regionZ];
        // Values are 0xRRGGBB - render as a plain hex color string.
        return String.format("#%02X%02X%02X", (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    // Loads one 512x512 region as packed 0xRRGGBB values from up to three bands;
    // single-band maps reuse the first band for all channels.
    private int[][] loadStructureRegion(int startX, int startZ) {
        int[][] regionData = new int[REGION_SIZE][REGION_SIZE];
        GeoTiffReader r = this.reader;
        if (r == null) return regionData;

        // Edge regions read only the remainder, so with width 1000 and startX 512, readWidth is
        // 488; the unread cells stay 0 and are never reached.
        int readWidth = Math.min(REGION_SIZE, tiffWidth - startX);
        int readHeight = Math.min(REGION_SIZE, tiffHeight - startZ);

        if (readWidth <= 0 || readHeight <= 0) return regionData;

        int bands = Math.max(1, r.getSamplesPerPixel());
        float[][] buf = new float[Math.min(bands, 3)][];
        for (int b = 0; b < buf.length; b++) {
            buf[b] = new float[readWidth * readHeight];
            try {
                r.readRegion(b, startX, startZ, readWidth, readHeight, buf[b]);
            } catch (IOException e) {
                System.err.println("[WMAPGEN] \u010c\u00edtanie regi\u00f3nu \u0161trukt\u00farnej mapy zlyhalo: " + e.getMessage());
                // The array is still all zero here, and the caller caches it like a loaded region.
                return regionData;
            }
        }

        for (int z = 0; z < readHeight; z++) {
            for (int x = 0; x < readWidth; x++) {
                // The buffer is row-major, so pixel (x, z) sits at z * readWidth + x; the result
                // is stored as [x][z].
                int i = z * readWidth + x;
                // Rounding and clamping keep each channel in 0..255: 12.6 becomes 13, 300 becomes
                // 255 and -2 becomes 0.
                int ri = Math.max(0, Math.min(255, Math.round(buf[0][i])));
                int gi = buf.length > 1 ? Math.max(0, Math.min(255, Math.round(buf[1][i]))) : ri;
                int bi = buf.length > 2 ? Math.max(0, Math.min(255, Math.round(buf[2][i]))) : ri;
                regionData[x][z] = (ri << 16) | (gi << 8) | bi;
            }
        }
        return regionData;
    }

    @Override public void close() {
        closeQuietly();
        this.reader = null;
        maskCache.clear();
    }
}
