/*
 * Turns a GeoTIFF height map into block heights for world coordinates. The constructor opens the
 * image once, records its size and no-data value, and fixes the raw value range through
 * updateDataRange. That method either takes Min/Max from the config or samples the image and
 * writes the result back into the config. getHeight centres the image on the world origin and
 * finds the 512-pixel region holding the pixel. It reads that region through a cache of whole
 * regions, which loadRegion fills with already-scaled Y values. While reader is null, every lookup
 * reports out of bounds and a void height of minY - 10.
 */
package com.example.zalrilia.layers.utils;

import com.example.zalrilia.config.ConfigManager;
import com.zalrilia.lib.ZalriLiaLib;
import com.zalrilia.lib.tiff.GeoTiffReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeightMapReader implements AutoCloseable {

    private final String absolutePath;
    private final String mapName;

    /**
     * Null when no map is configured, the file is missing, opening failed or close ran; every
     * public lookup checks it first.
     */
    private volatile GeoTiffReader reader;
    private volatile int tiffWidth;
    private volatile int tiffHeight;
    /**
     * Null when the image declares no no-data value; loadRegion then treats only NaN samples as
     * void.
     */
    private volatile Double noDataValue;

    // Dátový rozsah mapy (automaticky detekovaný alebo z configu)
    private volatile double dataMin = 0;
    private volatile double dataMax = 1000;

    /**
     * Side length in pixels of one cached square; each region holds 512 x 512 ints, about 1 MiB.
     */
    private static final int REGION_SIZE = 512;
    /**
     * Filler for region cells that the image does not cover or that could not be read.
     */
    private static final int DEFAULT_RAW = 64;

    private static class CacheEntry {
        final int[][] data;
        volatile long lastAccessTime;
        CacheEntry(int[][] data) {
            this.data = data;
            this.lastAccessTime = System.currentTimeMillis();
        }
    }

    private final Map<Long, CacheEntry> regionCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 15000;

    public HeightMapReader(String mapName, String absolutePath) {
        this.mapName = mapName;
        this.absolutePath = absolutePath;

        // An empty path or the map name Nothing skips all file access; the object still works and
        // treats every point as void.
        if (absolutePath == null || absolutePath.isEmpty() || "Nothing".equals(mapName)) {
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
            updateDataRange();
        } catch (IOException e) {
            System.err.println("[WMAPGEN] Nepodarilo sa otvoriť výškovú mapu '" + absolutePath + "': " + e.getMessage());
            // Releases the reader if open succeeded but a later call threw, so no file handle
            // stays open.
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
     * Zistí dátový rozsah: buď z configu (ak je nastavený), alebo automaticky
     * na základe min/max hodnôt v mape.
     */
    private void updateDataRange() {
        // Ak sú v configu nastavené konkrétne Min/Max hodnoty (hodnota nie je -999999),
        // použijeme ich ako dátový rozsah pre mapovanie na Min Y/Max Y.
        int cfgMin = ConfigManager.configData.terrainBuilder.mapMinHeight;
        int cfgMax = ConfigManager.configData.terrainBuilder.mapMaxHeight;
        // -999999 in either field means unset, and both fields must be set for the config range to
        // win.
        if (cfgMin != -999999 && cfgMax != -999999) {
            this.dataMin = cfgMin;
            this.dataMax = cfgMax;
            System.out.println("[WMAPGEN] Používame Min/Max z GUI configu: " + dataMin + " - " + dataMax);
        } else {
            // Inak automaticky zisti rozsah
            double[] stats = new double[0];
            try {
                stats = reader.computeStatistics(8000000);
            } catch (IOException e) {
                System.err.println("[WMAPGEN] Štatistiky výškovej mapy zlyhali: " + e.getMessage());
            }
            // Accepts the result only as a two-element pair with max above min; a failed call
            // keeps the zero-length array and falls through to 0 - 255.
            if (stats.length == 2 && stats[1] > stats[0]) {
                this.dataMin = stats[0];
                this.dataMax = stats[1];
                System.out.println("[WMAPGEN] Automaticky zistené Min/Max (vzorkovanie): " + dataMin + " - " + dataMax);

                // Aktualizuj aj konfiguráciu
                ConfigManager.configData.terrainBuilder.mapMinHeight = (int)dataMin;
                ConfigManager.configData.terrainBuilder.mapMaxHeight = (int)dataMax;
            } else {
                // Štandardný rozsah 0-255
                this.dataMin = 0;
                this.dataMax = 255;
                System.out.println("[WMAPGEN] Štatistiky nedostupné. Predvolený rozsah: 0 - 255");

                ConfigManager.configData.terrainBuilder.mapMinHeight = 0;
                ConfigManager.configData.terrainBuilder.mapMaxHeight = 255;
            }
        }
        // Guards the division in loadRegion: a config pair such as 100 and 100 becomes 100 to 101.
        if (dataMax <= dataMin) dataMax = dataMin + 1;
    }

    public boolean isOutOfBounds(int worldX, int worldZ) {
        if (reader == null) return true;
        // The world origin maps to the image centre: with a width of 2000, world X -1000 is pixel
        // 0 and 999 is pixel 1999.
        int pixelX = worldX + tiffWidth / 2;
        int pixelZ = worldZ + tiffHeight / 2;
        return pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight;
    }

    public int getTiffWidth() { return tiffWidth; }
    public int getTiffHeight() { return tiffHeight; }

    public int getHeight(int worldX, int worldZ) {
        if (reader == null) return ConfigManager.configData.terrainBuilder.minY - 10; // Void pre mimo mapy

        int pixelX = worldX + tiffWidth / 2;
        int pixelZ = worldZ + tiffHeight / 2;

        if (pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight) {
            return ConfigManager.configData.terrainBuilder.minY - 10; // Void
        }

        // Rounds down to the region origin, so pixel 1300 gives region 1024 and a local offset of
        // 276.
        int regionX = (pixelX / REGION_SIZE) * REGION_SIZE;
        int regionZ = (pixelZ / REGION_SIZE) * REGION_SIZE;
        if (pixelX < 0 && pixelX % REGION_SIZE != 0) regionX -= REGION_SIZE;
        if (pixelZ < 0 && pixelZ % REGION_SIZE != 0) regionZ -= REGION_SIZE;

        // Region X goes in the high 32 bits and Z in the low 32; the mask keeps a negative Z from
        // spilling into the high bits.
        long cacheKey = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);

        // Rýchly časový cleanup ~každých 1000 prístupov
        if (System.nanoTime() % 1000 == 0) {
            long now = System.currentTimeMillis();
            regionCache.entrySet().removeIf(entry -> (now - entry.getValue().lastAccessTime) > CACHE_TTL_MS);
        }

        CacheEntry entry = regionCache.get(cacheKey);
        if (entry == null) {
            // Re-checks under the lock so two threads that miss the same region load it once;
            // close locks the same instance.
            synchronized (this) {
                entry = regionCache.get(cacheKey);
                if (entry == null) {
                    entry = new CacheEntry(loadRegion(regionX, regionZ));
                    regionCache.put(cacheKey, entry);
                }
            }
        }

        entry.lastAccessTime = System.currentTimeMillis();

        // Vraciame predpočítanú hodnotu
        int localX = pixelX - regionX;
        int localZ = pixelZ - regionZ;
        return entry.data[localX][localZ];
    }

    private int[][] loadRegion(int startX, int startZ) {
        int[][] regionData = new int[REGION_SIZE][REGION_SIZE];
        // minY and maxY are read at load time, so a cached region keeps the range that was in
        // force when it was built.
        int minY = ConfigManager.configData.terrainBuilder.minY;
        int maxY = ConfigManager.configData.terrainBuilder.maxY;

        for (int x = 0; x < REGION_SIZE; x++) {
            for (int z = 0; z < REGION_SIZE; z++) {
                regionData[x][z] = DEFAULT_RAW;
            }
        }

        GeoTiffReader r = reader;
        if (r == null) return regionData;

        // Clips the block at the image edge: width 2000 and startX 1536 read 464 columns, leaving
        // the rest at DEFAULT_RAW.
        int readWidth = Math.min(REGION_SIZE, tiffWidth - startX);
        int readHeight = Math.min(REGION_SIZE, tiffHeight - startZ);
        if (readWidth <= 0 || readHeight <= 0) return regionData;

        // Jedno naraz volanie readRegion pre celý blok
        float[] buffer = new float[readWidth * readHeight];
        try {
            // A failed read returns the region still filled with DEFAULT_RAW, and getHeight caches
            // it like any other.
            r.readRegion(0, startX, startZ, readWidth, readHeight, buffer);
        } catch (IOException e) {
            System.err.println("[WMAPGEN] Čítanie regiónu výškovej mapy zlyhalo: " + e.getMessage());
            return regionData;
        }

        for (int z = 0; z < readHeight; z++) {
            for (int x = 0; x < readWidth; x++) {
                // The buffer is row-major, with readWidth samples per Z row, while regionData is
                // indexed [x][z].
                float rawValue = buffer[z * readWidth + x];
                // NaN, or a value within 0.1 of the no-data value, becomes the same minY - 10 void
                // that getHeight returns outside the map.
                if (Float.isNaN(rawValue) || (noDataValue != null && Math.abs(rawValue - noDataValue) < 0.1)) {
                    regionData[x][z] = minY - 10; // Void
                    continue;
                }

                // Linear scale clamped to 0..1: with range 0 - 1000, minY -64 and maxY 320, raw
                // 500 gives 0.5 and Y = -64 + 0.5 * 384 = 128.
                double normalized = (rawValue - dataMin) / (dataMax - dataMin);
                if (normalized < 0) normalized = 0;
                if (normalized > 1) normalized = 1;

                int worldY = (int) Math.round(minY + normalized * (maxY - minY));
                regionData[x][z] = worldY; // Priame Y (uložené do cache)
            }
        }
        return regionData;
    }

    public String getPath() {
        return absolutePath;
    }

    @Override
    public synchronized void close() {
        closeQuietly();
        reader = null;
        regionCache.clear();
    }
}
