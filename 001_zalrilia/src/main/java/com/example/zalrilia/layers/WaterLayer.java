/*
 * Decides whether a block is water by reading band 0 of a GeoTIFF centred on world origin at one
 * pixel per block; samples above 127 count as water. The constructor opens the reader and records
 * the size and the NoData value. isWater maps a position to a pixel, finds its 512x512 region in a
 * cache keyed by region origin, and loads that region as a boolean mask on first use. Regions idle
 * for 15 seconds are dropped by a sporadic sweep. close shares the instance lock with region
 * loading and releases the reader.
 */
package com.example.zalrilia.layers;

import com.zalrilia.lib.ZalriLiaLib;
import com.zalrilia.lib.tiff.GeoTiffReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Water layer backed by a GeoTIFF; a pixel whose first band exceeds 127 is water.
 */
public class WaterLayer implements AutoCloseable {
    private volatile GeoTiffReader reader;
    private volatile int tiffWidth;
    private volatile int tiffHeight;
    /**
     * Samples within 0.1 of this value are never water; null means the file reports no sentinel.
     */
    private volatile Double noDataValue;
    private final String absolutePath;
    private final String mapName;
    
    private static final int REGION_SIZE = 512;
    
    private static class CacheEntry {
        /**
         * Holds the water flags of one region, indexed [x][z].
         */
        final boolean[][] data;
        volatile long lastAccessTime;
        
        CacheEntry(boolean[][] data) {
            this.data = data;
            this.lastAccessTime = System.currentTimeMillis();
        }
    }
    
    private final Map<Long, CacheEntry> maskCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 15000; // 15 seconds

    public WaterLayer(String mapName, String absolutePath) {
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
            this.noDataValue = reader.getNoDataValue();
        } catch (IOException e) {
            System.err.println("[WMAPGEN] Nepodarilo sa otvori\u0165 vodn\u00fa mapu '" + absolutePath + "': " + e.getMessage());
            // If a size or NoData query throws after open, reader is already set, so it is closed
            // here before the field is cleared.
            closeQuietly();
            this.reader = null;
        }
    }

    private void closeQuietly() {
        if (reader != null) {
            try { reader.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Returns true if the given block position is water according to the mask.
     * "White Map" is water everywhere; "Black Map", "Nothing", a missing map
     * and positions outside the map are never water.
     */
    public boolean isWater(int worldX, int worldZ) {
        if ("White Map".equalsIgnoreCase(mapName)) return true;
        if ("Black Map".equalsIgnoreCase(mapName) || "Nothing".equalsIgnoreCase(mapName)) return false;

        GeoTiffReader r = this.reader;
        if (r == null) return false;

        // For a 1000x800 map, world (-500, -400) maps to pixel (0, 0) and (499, 399) maps to (999,
        // 799).
        int pixelX = worldX + tiffWidth / 2;
        int pixelZ = worldZ + tiffHeight / 2;

        if (pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight) {
            return false;
        }

        // Region origin, floored for negative pixel coordinates.
        int regionX = (pixelX / REGION_SIZE) * REGION_SIZE;
        int regionZ = (pixelZ / REGION_SIZE) * REGION_SIZE;
        if (pixelX < 0 && (pixelX % REGION_SIZE != 0)) regionX -= REGION_SIZE;
        if (pixelZ < 0 && (pixelZ % REGION_SIZE != 0)) regionZ -= REGION_SIZE;

        // The key packs X into the high 32 bits and masked Z into the low 32 bits, so each region
        // origin gets its own key.
        long cacheKey = ((long)regionX << 32) | (regionZ & 0xFFFFFFFFL);

        // Occasionally evict regions not accessed within the TTL.
        if (System.nanoTime() % 1000 == 0) {
            long now = System.currentTimeMillis();
            maskCache.entrySet().removeIf(cacheEntry -> now - cacheEntry.getValue().lastAccessTime > CACHE_TTL_MS);
        }

        CacheEntry entry = maskCache.get(cacheKey);

        if (entry == null) {
            // The re-check under this monitor loads each region only once under concurrent misses;
            // because close() uses the same monitor, it waits for any load in progress.
            synchronized (this) {
                entry = maskCache.get(cacheKey);
                if (entry == null) {
                    entry = new CacheEntry(loadWaterRegion(regionX, regionZ));
                    maskCache.put(cacheKey, entry);
                }
            }
        } else {
            entry.lastAccessTime = System.currentTimeMillis();
        }

        // Cells past a partial edge region stay false but cannot be reached, because the bounds
        // check above rejects those pixels.
        return entry.data[pixelX - regionX][pixelZ - regionZ];
    }

    private boolean[][] loadWaterRegion(int startX, int startZ) {
        boolean[][] regionMask = new boolean[REGION_SIZE][REGION_SIZE];
        // Local copy: close() may set the field to null concurrently.
        GeoTiffReader r = this.reader;
        if (r == null) return regionMask;

        // With width 1000 and startX 512, only 488 columns are read.
        int readWidth = Math.min(REGION_SIZE, tiffWidth - startX);
        int readHeight = Math.min(REGION_SIZE, tiffHeight - startZ);

        if (readWidth <= 0 || readHeight <= 0) return regionMask;

        // Only band 0 is read.
        float[] buffer = new float[readWidth * readHeight];
        try {
            r.readRegion(0, startX, startZ, readWidth, readHeight, buffer);
        } catch (IOException e) {
            System.err.println("[WMAPGEN] \u010c\u00edtanie regi\u00f3nu vodnej mapy zlyhalo: " + e.getMessage());
            // The mask stays all false and is cached by the caller like a loaded region.
            return regionMask;
        }

        for (int z = 0; z < readHeight; z++) {
            for (int x = 0; x < readWidth; x++) {
                // The buffer is row-major, so pixel (x, z) sits at z * readWidth + x.
                float value = buffer[z * readWidth + x];

                // With NoData -9999, a sample of -9999.05 is dry; 128 is water and 127 is not.
                if (Float.isNaN(value) || (noDataValue != null && Math.abs(value - noDataValue) < 0.1)) {
                    regionMask[x][z] = false;
                } else {
                    // Values above 127 are water.
                    regionMask[x][z] = value > 127.0f;
                }
            }
        }
        return regionMask;
    }

    public String getMapName() { return mapName; }
    public String getPath() { return absolutePath; }

    @Override public synchronized void close() {
        closeQuietly();
        this.reader = null;
        maskCache.clear();
    }
}
